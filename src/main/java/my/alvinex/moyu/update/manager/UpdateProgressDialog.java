/*
 * Downloads a newer APK with a progress dialog and hands it to the system installer. One Handler
 * reacts to what-codes 2, 16 and 8 by refreshing the bar and percentage text, restarting
 * DownloadThread, or dismissing the dialog; a second shows a long Toast for codes 1 and 2.
 * parseUpdateInfo splits an incoming "path#url" string: the APK is saved as path in the storage
 * folder. The installer is started for result 101, after the unknown-sources settings (result
 * 100, which FirstActivity turns into show2) where installs are not yet allowed.
 */
package my.alvinex.moyu.update.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.example.commonlib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import my.alvinex.moyu.config.GameConfig;
import my.alvinex.moyu.config.ResourceUtils;
import my.alvinex.moyu.state.VersionState;
import my.alvinex.moyu.update.manager.engine.UpdateEngine;
import my.alvinex.moyu.util.CommonUtils2;
import my.alvinex.moyu.util.Logger;

/**
 * 更新进度对话框：下载新apk并安装
 */
public class UpdateProgressDialog extends UpdateEngine {

    DownloadThread downloadThread;
    private Dialog dialog;
    private ProgressBar progressBar;
    private TextView progressText;
    private float progress;
    private String path = "";
    private String downUrl;
    private final Handler handler;
    private final Handler toastHandler;


    public UpdateProgressDialog() {

        // Handlers built without an explicit Looper bind to the constructing thread's Looper, so
        // this constructor must run on a thread that has one.
        handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        progressBar.setProgress((int) progress);
                        // Rounds to two decimals: progress 42.678 becomes 4268, then 42.68, shown
                        // as "42.68%", while the bar receives the truncated 42.
                        float r = (float) Math.round(progress * 100) / 100;
                        progressText.setText(r + "%");
                        if (!dialog.isShowing())
                            dialog.show();
                        break;
                    case 16:
                        // Any previous thread is interrupted before a new one starts, so only the
                        // newest DownloadThread stays referenced.
                        if (downloadThread != null) downloadThread.interrupt();
                        downloadThread = new DownloadThread();
                        downloadThread.start();
                        break;
                    case 8:
                        if (dialog.isShowing())
                            dialog.dismiss();
                        break;
                }
                return false;
            }
        });

        toastHandler = new Handler(new Handler.Callback() {

            public boolean handleMessage(Message msg) {
                String message;
                switch (msg.what) {
                    case 1:
                        message = "Download path assecc available";
                        break;
                    case 2:
                        message = "Downloading, please be patient";
                        break;
                    default:
                        // Codes other than 1 and 2 return without showing a Toast, leaving the
                        // message to Handler's own handleMessage.
                        return false;
                }

                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                return false;
            }
        });
    }


    public void parseUpdateInfo(String url) {
        // "a#b" sets path to "a"; a string without "#" leaves path unchanged, and any items after
        // the second are ignored.
        String[] items = url.split("#");
        if (items.length > 1) {
            this.path = items[0];
            Log.d("checkUpdate", path);
            this.downUrl = items[1];
            this.prepare();
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private void prepare() {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.update_progress);
        ResourceUtils.ResType id = ResourceUtils.ResType.id;
        progressBar = (ProgressBar) dialog.findViewById(ResourceUtils.getResId(context, "update_progress_bar", id));
        progressText = (TextView) dialog.findViewById(ResourceUtils.getResId(context, "update_progress_text", id));
        // Backing out only hides the dialog: the download goes on, and its next progress shows it again.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                toastHandler.sendEmptyMessage(2);
            }
        });
        handler.sendEmptyMessage(16);
    }

    /** Back from the unknown-sources settings: shows the dialog again and goes on to the install. */
    public void show2() {
        dialog.show();
        startInstaller();
    }

    public void hide() {
        handler.sendEmptyMessage(8);
    }

    /** Retry from the error panel: downloads the APK again. */
    public void reset() {
        progress = 0;
        handler.sendEmptyMessage(16);
    }

    private File apkFile() {
        return new File(CommonUtils2.getStoragePath(context), path);
    }

    /** From Android 8, installs from this app must be allowed first in its settings page. */
    private void install() {
        if (Build.VERSION.SDK_INT >= 26 && !context.getPackageManager().canRequestPackageInstalls()) {
            ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + context.getPackageName())), 100);
            return;
        }
        startInstaller();
    }

    /** Android 7 and later hand the file to the installer through the app's file provider. */
    private void startInstaller() {
        Uri uri = Build.VERSION.SDK_INT >= 24
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile())
                : Uri.fromFile(apkFile());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ((Activity) context).startActivityForResult(intent, 101);
    }

    private void fail(int code, String msg) {
        handler.sendEmptyMessage(8);
        GameConfig.versionState = VersionState.apkInstallFailed;
        CommonUtils2.reportError(code, msg);
    }

    /**
     * Saves the URL's body as the APK, checking it against the MD5 that the URL's query names
     * (md5=<hex>), if any: no file reports 7001, a damaged one 7002.
     */
    private class DownloadThread extends Thread {
        public void run() {
            File file = apkFile();
            file.getParentFile().mkdirs();
            toastHandler.sendEmptyMessage(1);
            String md5;
            try {
                Logger.info("下载apk:" + downUrl + " 到 " + file);
                HttpURLConnection conn = (HttpURLConnection) new URL(downUrl).openConnection();
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    fail(7001, "HTTP " + code);
                    return;
                }
                MessageDigest digest = MessageDigest.getInstance("MD5");
                long total = conn.getContentLength(), cur = 0;
                byte[] buf = new byte[8192];
                int n;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    while ((n = in.read(buf)) != -1) {
                        if (isInterrupted()) throw new InterruptedIOException();
                        out.write(buf, 0, n);
                        digest.update(buf, 0, n);
                        cur += n;
                        progress = cur * 100f / Math.max(total, cur);
                        handler.sendEmptyMessage(2);
                    }
                }
                md5 = String.format("%032x", new BigInteger(1, digest.digest()));
            } catch (Exception e) {
                if (isInterrupted()) return; // a newer DownloadThread took over
                Logger.warn("apk下载异常:" + downUrl + " " + e);
                fail(7001, null);
                return;
            }
            String expected = Uri.parse(downUrl).getQueryParameter("md5");
            if (file.length() == 0 || (expected != null && !expected.equalsIgnoreCase(md5))) {
                file.delete();
                fail(7002, null);
                return;
            }
            handler.sendEmptyMessage(8);
            handler.post(new Runnable() {
                public void run() {
                    install();
                }
            });
        }
    }
}
