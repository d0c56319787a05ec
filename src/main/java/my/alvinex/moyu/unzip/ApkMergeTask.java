/*
 * Packs every file under a folder (the unzipped original APK with the downloaded resources over
 * it) into one APK file on its own thread, entry names relative to the folder. A failure deletes
 * the half-written APK and calls onError.
 */
package my.alvinex.moyu.unzip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import my.alvinex.moyu.util.Logger;

/**
 * run first walks the whole folder with collect and only then writes, one entry per plain file.
 * After each entry it reports progress as a count out of the total. success is called only once
 * the zip stream is closed. A folder with no files counts as a failure.
 */
public class ApkMergeTask extends Thread {

    File sourceDir;
    String apkPath;
    ApkMergeListener listener;

    public ApkMergeTask(File sourceDir, String apkPath, ApkMergeListener listener) {
        this.sourceDir = sourceDir;
        this.apkPath = apkPath;
        this.listener = listener;
    }

    @Override
    public void run() {
        File apk = new File(apkPath);
        List<File> files = new ArrayList<File>();
        collect(sourceDir, files);
        // The APK's folder may not exist yet, and FileOutputStream cannot create missing parent
        // folders.
        apk.getParentFile().mkdirs();
        // This is the prefix to cut from each file's path. For sourceDir /d/unzip (8 characters)
        // base is 9, so /d/unzip/res/a.png becomes the entry res/a.png.
        int base = sourceDir.getAbsolutePath().length() + 1;
        byte[] buf = new byte[8192];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            // An empty or unreadable folder gives no files; the throw sends it to the catch block,
            // which deletes the empty APK just created.
            if (files.isEmpty()) {
                throw new IOException("没有可合并的文件:" + sourceDir);
            }
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                out.putNextEntry(new ZipEntry(file.getAbsolutePath().substring(base).replace(File.separatorChar, '/')));
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                }
                out.closeEntry();
                // The count runs 1 to total; with 3 files the listener sees 1/3, 2/3, then 3/3.
                listener.onProgress(i + 1, files.size());
            }
        } catch (IOException e) {
            Logger.error("合并apk失败", e);
            apk.delete();
            listener.onError();
            return;
        }
        // This is reached only after try-with-resources has closed the stream and written the zip
        // directory, so the APK is complete.
        listener.success();
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        // listFiles returns null for a folder that cannot be read, and such a folder is skipped
        // without error.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else {
                files.add(child);
            }
        }
    }
}
