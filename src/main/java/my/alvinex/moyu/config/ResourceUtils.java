/*
 * Looks up the app's resource ids by name at run time.
 */
package my.alvinex.moyu.config;

import android.content.Context;

public class ResourceUtils {
    public enum ResType { id }

    public static int getResId(Context context, String name, ResType type) {
        return context.getResources().getIdentifier(name, type.name(), context.getPackageName());
    }
}
