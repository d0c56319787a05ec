/*
 * Applies the asset patch: the merged APK is added to the app's AssetManager as one more asset
 * path, so its files are found before the installed APK's. prepare looks up the hidden
 * addAssetPath method once; loadPatch adds the APK.
 */
package my.alvinex.moyu.update.loader;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.lang.reflect.Method;

public class PatchLoader {

    private static Method addAssetPath;

    public static void prepare(Context context) throws NoSuchMethodException {
        if (addAssetPath == null) {
            addAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
            addAssetPath.setAccessible(true);
        }
    }

    public static void loadPatch(Context context, String apkPath) throws Exception {
        AssetManager assets = context.getApplicationContext().getAssets();
        // addAssetPath returns 0 when the APK can't be opened.
        if ((Integer) addAssetPath.invoke(assets, apkPath) == 0) {
            throw new IOException("资源补丁加载失败:" + apkPath);
        }
    }
}
