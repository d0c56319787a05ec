/*
 * Sets up message handling for a download progress dialog. One Handler reacts to what-codes 2, 16
 * and 8 by refreshing the bar and percentage text, restarting DownloadThread, or dismissing the
 * dialog; a second shows a long Toast for codes 1 and 2. parseUpdateInfo splits an incoming
 * "path#url" string and keeps the path part.
 */
package my.alvinex.moyu.update.manager;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import my.alvinex.moyu.update.manager.engine.UpdateEngine;

/**
 * 更新进度对话框，目前仅解析传入的更新信息
 */
public class UpdateProgressDialog extends UpdateEngine {

    DownloadThread downloadThread;
    private Dialog dialog;
    private ProgressBar progressBar;
    private TextView progressText;
    private float progress;
    private String path = "";


    public UpdateProgressDialog() {

        // Handlers built without an explicit Looper bind to the constructing thread's Looper, so
        // this constructor must run on a thread that has one.
        new Handler(new Handler.Callback() {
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

        new Handler(new Handler.Callback() {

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
            this.prepare();
            String downUrl = items[1];
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private void prepare() {
    }

    public void show2() {
    }

    public void hide() {
    }

    public void reset() {
    }

    private class DownloadThread extends Thread {
        public void run() {
        }
    }
}
