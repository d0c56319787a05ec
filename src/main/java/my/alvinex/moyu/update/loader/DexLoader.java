/*
 * Adds a stored dex file to the app's class loader, as a device does: the path goes into the
 * BaseDexClassLoader's dex path list through its addDexPath method (Android 7 to 8.1, the range
 * DexUpdateManager runs in). Each loaded path is kept in loadedPaths.
 */
package my.alvinex.moyu.update.loader;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import dalvik.system.BaseDexClassLoader;
import my.alvinex.moyu.util.Logger;

public class DexLoader {

    public static final List<String> loadedPaths = new ArrayList<String>();

    public static void loadDex(Context context, File dexFile) {
        ClassLoader loader = context.getClassLoader();
        if (loader instanceof BaseDexClassLoader) {
            try {
                Method addDexPath = BaseDexClassLoader.class.getDeclaredMethod("addDexPath", String.class);
                addDexPath.setAccessible(true);
                addDexPath.invoke(loader, dexFile.getAbsolutePath());
            } catch (Exception e) {
                Logger.error("加载dex失败:" + dexFile, e);
                return;
            }
        }
        loadedPaths.add(dexFile.getAbsolutePath());
    }
}
