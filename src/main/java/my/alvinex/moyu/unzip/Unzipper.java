/*
 * Extracts a zip archive into a target directory on its own thread, reading either from an
 * InputStream or from a file path, depending on which constructor was used. run dispatches to
 * extractFromStream or extractFromFile. Both resolve each entry through resolveEntry so paths stay
 * inside the target directory, and both report progress to the UnzipListener through
 * advanceProgress. Each ends by setting status and calling success or onError. Both paths apply
 * the exclusion list; only the stream path applies stripPrefix and the overwrite flag.
 * setExcludeNames must be called before start for the worker to see the list.
 */
package my.alvinex.moyu.unzip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import my.alvinex.moyu.common.UnzipStatus;
import my.alvinex.moyu.util.FileUtils;
import my.alvinex.moyu.util.Logger;

public class Unzipper extends Thread {

    /**
     * Set by the constructor; run reads it to choose between the stream and file extraction paths.
     */
    boolean fromStream = true;
    /**
     * When true, an existing file is deleted and written again; when false, it is left alone and
     * skipped. Only the stream path reads this flag.
     */
    boolean overwrite = true;
    InputStream inputStream;
    String zipPath;
    String targetDir;
    /**
     * Denominator passed to onProgress: an estimate of stream bytes from available() in stream
     * mode, or the entry count in file mode.
     */
    public int totalSize;
    UnzipListener listener;
    /**
     * 待解压缩包中的路径前缀，解压时忽略该前缀
     */
    private String stripPrefix;
    /**
     * Running progress value, kept below totalSize by advanceProgress.
     */
    private int progress;
    /**
     * 解压缩时排除的文件名
     */
    private List<String> excludeNames = null;
    /**
     * 解压结果
     */
    int status = UnzipStatus.SUCCESS;

    public Unzipper(InputStream inputStream, String targetDir, UnzipListener listener) {
        this.fromStream = true;
        this.inputStream = inputStream;
        this.targetDir = targetDir;
        this.listener = listener;
    }

    public Unzipper(String zipPath, String targetDir, UnzipListener listener) {
        this.fromStream = false;
        this.zipPath = zipPath;
        this.targetDir = targetDir;
        this.listener = listener;
    }

    /**
     * 向前移动进度，进度最多停在总量减一
     */
    private void advanceProgress(int step) {
        this.progress += step;
        int maxCount = this.totalSize;
        // Clamping to one below the total keeps progress short of complete until the final
        // onProgress(1, 1). For example, with a total of 100, a progress of 95 and a step of 10,
        // the sum 105 is stored as 99.
        this.progress = (progress >= maxCount) ? (maxCount - 1) : progress;
        if (listener != null) {
            listener.onProgress(progress, maxCount);
        }
    }

    /**
     * 是否解压到本地，判断文件名是否被排除
     */
    public boolean isWanted(File file) {
        // A null list excludes nothing, so every file is wanted.
        if (excludeNames == null) {
            return true;
        }
        for (int i = 0; i < excludeNames.size(); i++) {
            // Only the last path component is compared, so an excluded name is skipped in every
            // subdirectory of the archive.
            if (file.getName().equals(excludeNames.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 将压缩包条目名解析为目标目录下的文件，条目路径不得超出目标目录
     */
    private File resolveEntry(String base, String name) throws IOException {
        File file = new File(base + name);
        String basePath = new File(base).getCanonicalPath();
        // The trailing separator keeps a sibling such as /data/out2 from passing the prefix test
        // for /data/out.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        // Canonical paths collapse "..": with base /data/out/ and entry ../x the file resolves to
        // /data/x, fails the prefix test and throws. Appending a separator lets an entry that
        // resolves to the base itself pass.
        if (!(file.getCanonicalPath() + File.separator).startsWith(basePath)) {
            throw new IOException("压缩包条目路径超出目标目录: " + name);
        }
        return file;
    }

    /**
     * 设置排除的文件名（不需要解压到本地的文件）
     */
    public void setExcludeNames(List<String> excludeNames) {
        this.excludeNames = excludeNames;
    }

    public void extractFromStream() {
        Logger.info("解压到路径:" + targetDir);
        if (inputStream == null) {
            Logger.warn("输入流为空");
            if (listener != null) {
                listener.onNoInput();
            }
            return;
        }
        ZipInputStream zin = new ZipInputStream(inputStream);
        ZipEntry entry;
        try {
            // available() gives only the bytes readable without blocking, so this total is an
            // estimate. On failure, 1 is used so the clamp still has a positive total.
            this.totalSize = this.inputStream.available();
        } catch (IOException e1) {
            this.totalSize = 1;
            Logger.error("获取输入流大小失败", e1);
        }
        IOException caughtException = null;
        BufferedOutputStream buffer = null;
        FileOutputStream out = null;
        try {
            while ((entry = zin.getNextEntry()) != null) {
                String currentEntry = entry.getName();
                // Directory entries are not created here; the parent mkdirs below creates
                // directories as files need them.
                if (entry.isDirectory() || (currentEntry.isEmpty() || currentEntry == null)) {
                    continue;
                }
                // The prefix is removed only when the name starts with it; other entries keep
                // their full name.
                if (stripPrefix != null && currentEntry.startsWith(stripPrefix)) {
                    currentEntry = currentEntry.substring(stripPrefix.length());
                }
                // The compressed size is the step given to advanceProgress, matching the
                // byte-based totalSize. It is -1 until an entry with a trailing data descriptor
                // has been read, so such an entry counts 0 when skipped.
                int compressedSize = (int) Math.max(entry.getCompressedSize(), 0);
                Logger.info("UNZip解压到   " + targetDir + File.separator + currentEntry + "/n压缩文件大小::" + totalSize);
                // Throws for an entry that escapes targetDir, which stops the whole extraction
                // through the catch below.
                File file = resolveEntry(targetDir + File.separator, currentEntry);
                if (!this.isWanted(file)) {
                    // Excluded entries still advance progress, so skipped bytes count toward the
                    // total.
                    advanceProgress(compressedSize);
                    continue;
                }
                //判断文件父目录是否存在
                File fileParent = file.getParentFile();
                if (!fileParent.exists()) {
                    fileParent.mkdirs();
                }
                if (file.exists()) {
                    if (this.overwrite) {
                        FileUtils.delete(file, false);
                    } else {
                        advanceProgress(compressedSize);
                        continue;
                    }
                }
                file.createNewFile();
                int count;
                byte data[] = new byte[2048];
                out = new FileOutputStream(file);
                buffer = new BufferedOutputStream(out);
                // read returns -1 at the end of the current entry, not of the archive, so this
                // loop copies exactly one file.
                while ((count = zin.read(data, 0, 2048)) != -1) {
                    buffer.write(data, 0, count);
                }
                //每解压完一个文件，进度加上该文件的压缩大小
                compressedSize = (int) entry.getCompressedSize();
                advanceProgress(compressedSize);
                // The streams are closed per entry; if an exception interrupts a copy, the finally
                // block closes the last pair.
                buffer.close();
                out.close();
            }
            // Completion is signalled explicitly because advanceProgress never reaches the total.
            if (listener != null) {
                listener.onProgress(1, 1);
            }
            this.status = UnzipStatus.SUCCESS;
        } catch (IOException e) {
            caughtException = e;
            this.status = UnzipStatus.FAILURE;
            Logger.warn("解压进程异常：" + caughtException);
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e) {
                    Logger.warn("关闭输出流缓冲区buffer异常：" + e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.warn("关闭输出流异常：" + e);
                }
            }
            try {
                zin.close();
            } catch (IOException e) {
                Logger.warn("关闭压缩输入流异常：" + e);
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Logger.warn("关闭输入流异常：" + e);
            }
        }
        // Result callbacks fire only after every stream has been closed.
        if (listener != null) {
            if (status == UnzipStatus.SUCCESS) listener.success();
            if (status == UnzipStatus.FAILURE) listener.onError(caughtException);
        }
    }

    public void extractFromFile() {
        Logger.info("解压到路径:" + targetDir);
        if (zipPath == null) {
            Logger.warn("输入路径为空");
            if (listener != null) {
                listener.onNoInput();
            }
            return;
        }
        IOException caughtException = null;
        // The zip file, and with it every entry stream it opened, is closed on failure too.
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> emu = zipFile.entries();
            // In this mode the total is the number of entries, not bytes.
            this.totalSize = zipFile.size();
            while (emu.hasMoreElements()) {
                ZipEntry entry = emu.nextElement();
                if (entry.isDirectory()) {
                    // Directory entries also go through resolveEntry, so they cannot be created
                    // outside targetDir.
                    resolveEntry(targetDir + "/", entry.getName()).mkdirs();
                    continue;
                }
                advanceProgress(1);
                // The overwrite flag and stripPrefix are not applied on this path, and
                // FileOutputStream truncates any existing file.
                File file = resolveEntry(targetDir + "/", entry.getName());
                if (!this.isWanted(file)) {
                    continue;
                }
                BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
                File parent = file.getParentFile();
                if (parent != null && (!parent.exists())) {
                    parent.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(file);
                BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
                int count;
                byte data[] = new byte[1024];
                //以下是读取zip包内文件内容
                while ((count = bis.read(data, 0, 1024)) != -1) {
                    fos.write(data, 0, count);
                }
                bos.flush();
                bos.close();
                bis.close();
            }
            if (listener != null) {
                listener.onProgress(1, 1);
            }
            this.status = UnzipStatus.SUCCESS;
        } catch (IOException e) {
            caughtException = e;
            this.status = UnzipStatus.FAILURE;
            Logger.warn("解压进程异常：" + caughtException);
        }
        if (listener != null) {
            if (status == UnzipStatus.SUCCESS) listener.success();
            if (status == UnzipStatus.FAILURE) listener.onError(caughtException);
        }
    }

    @Override
    public void run() {
        // Listener methods therefore execute on this worker thread, not on the thread that called
        // start.
        if (fromStream) {
            extractFromStream();
        } else {
            extractFromFile();
        }
    }

}
