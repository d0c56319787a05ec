/*
 * Applies the native library patch: the given folder is put first in the native library search
 * path, as a device does it on Android 8 and later (the BaseDexClassLoader's DexPathList gets the
 * folder at the head of nativeLibraryDirectories and rebuilds nativeLibraryPathElements).
 * searchPath keeps the patched folders, newest first.
 */
package my.alvinex.moyu.update.patch;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import dalvik.system.BaseDexClassLoader;

public class SoPatcher {

    public static final List<File> searchPath = new ArrayList<File>();

    @SuppressWarnings("unchecked")
    public static void apply(Context context, String path) throws Exception {
        File dir = new File(path);
        ClassLoader loader = context.getClassLoader();
        if (loader instanceof BaseDexClassLoader) {
            Object pathList = field(BaseDexClassLoader.class, "pathList").get(loader);
            Class<?> type = pathList.getClass();
            List<File> dirs = (List<File>) field(type, "nativeLibraryDirectories").get(pathList);
            dirs.remove(dir);
            dirs.add(0, dir);
            List<File> all = new ArrayList<File>(dirs);
            all.addAll((List<File>) field(type, "systemNativeLibraryDirectories").get(pathList));
            Method make = type.getDeclaredMethod("makePathElements", List.class);
            make.setAccessible(true);
            field(type, "nativeLibraryPathElements").set(pathList, make.invoke(null, all));
        }
        searchPath.remove(dir);
        searchPath.add(0, dir);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
