/*
 * Copies the downloaded native library files from the source folder into the target folder on
 * its own thread, keeping their relative paths and replacing older copies.
 */
package my.alvinex.moyu.unzip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import my.alvinex.moyu.util.Logger;

/**
 * run fails at once unless the source is a folder, then copy recurses down the tree. Each folder
 * is created in the target, and each file is copied to the same name, truncating any older copy.
 * Any IOException goes to onCopyError; onCopied gets the target only after the whole tree is
 * copied. Files copied before a failure stay in the target.
 */
public class SoCopyTask extends Thread {

    File from;
    File to;
    SoCopyListener listener;

    public SoCopyTask(File from, File to, SoCopyListener listener) {
        this.from = from;
        this.to = to;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            // A missing source, or one that is a plain file, is reported as an error with its path
            // rather than copying nothing.
            if (!from.isDirectory()) {
                throw new FileNotFoundException(from.getPath());
            }
            copy(from, to);
        } catch (IOException e) {
            Logger.error("So拷贝失败", e);
            listener.onCopyError(e);
            return;
        }
        listener.onCopied(to);
    }

    private void copy(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            dst.mkdirs();
            for (File child : src.listFiles()) {
                copy(child, new File(dst, child.getName()));
            }
            return;
        }
        byte[] buf = new byte[8192];
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
    }
}
