/*
 * Downloads a zip archive into a save folder on its own thread, verifies it and unzips it there.
 * The expected MD5 travels in the URL's query as md5=<hex>; a mismatch, or a file that is not a
 * readable zip, calls onVerifyFailed with the archive's path. A reply other than 200 calls
 * onFailure with its status and any other exception calls onError. The archive itself is deleted
 * once it is unzipped or rejected, so only its content stays in the folder.
 */
package my.alvinex.moyu.unzip;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.ZipException;

import my.alvinex.moyu.util.Logger;

public class DownloadTask2 extends Thread {

    String url;
    String saveDir;
    DownloadListener2 listener;

    public DownloadTask2(String url, String saveDir, DownloadListener2 listener) {
        this.url = url;
        this.saveDir = saveDir;
        this.listener = listener;
    }

    @Override
    public void run() {
        Uri uri = Uri.parse(url);
        File zip = new File(saveDir, uri.getLastPathSegment());
        String md5;
        try {
            Logger.info("下载:" + url + " 到 " + zip);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(DownloadTask.TIMEOUT);
            conn.setReadTimeout(DownloadTask.TIMEOUT);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                listener.onFailure(code);
                return;
            }
            md5 = download(conn, zip);
        } catch (Exception e) {
            zip.delete();
            Logger.warn("下载异常:" + url + " " + e);
            listener.onError(e);
            return;
        }
        String expected = uri.getQueryParameter("md5");
        if (expected != null && !expected.equalsIgnoreCase(md5)) {
            zip.delete();
            listener.onVerifyFailed(zip.getPath());
            return;
        }
        final Exception[] unzipError = new Exception[1];
        new Unzipper(zip.getPath(), saveDir, new UnzipListener() {
            public void onProgress(int cur, int total) {
            }

            public void onError(Exception e) {
                unzipError[0] = e;
            }

            public void onNoInput() {
            }

            public void success() {
            }
        }).extractFromFile();
        zip.delete();
        if (unzipError[0] instanceof ZipException) {
            listener.onVerifyFailed(zip.getPath());
        } else if (unzipError[0] != null) {
            listener.onError(unzipError[0]);
        } else {
            listener.success();
        }
    }

    /**
     * Writes the body to the file, reporting progress, and returns its MD5 in hex.
     */
    private String download(HttpURLConnection conn, File file) throws Exception {
        file.getParentFile().mkdirs();
        MessageDigest digest = MessageDigest.getInstance("MD5");
        int total = conn.getContentLength();
        int cur = 0;
        byte[] buf = new byte[8192];
        int n;
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            while ((n = in.read(buf)) != -1) {
                if (isInterrupted()) {
                    throw new InterruptedIOException("下载被中断");
                }
                out.write(buf, 0, n);
                digest.update(buf, 0, n);
                cur += n;
                listener.onProgress(cur, Math.max(total, cur));
            }
        }
        return String.format("%032x", new BigInteger(1, digest.digest()));
    }
}
