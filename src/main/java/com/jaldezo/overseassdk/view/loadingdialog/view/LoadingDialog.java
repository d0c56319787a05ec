/*
 * A small non-cancelable dialog with a spinner and a line of text, shown while a server call
 * runs. show and close may be called from any thread; they run on the main thread.
 */
package com.jaldezo.overseassdk.view.loadingdialog.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingDialog {

    private final Context context;
    private final Dialog dialog;
    private final TextView textView;
    /**
     * Bound to the main looper, so show and close always run there, in the order they were called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LoadingDialog(Context context) {
        this.context = context;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // The padding is in raw pixels, not dp, so the box looks smaller on dense screens.
        layout.setPadding(40, 40, 40, 40);
        // Alpha CC (204 of 255) makes the box about 80% opaque black.
        layout.setBackgroundColor(Color.parseColor("#CC000000"));
        layout.addView(new ProgressBar(context));
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        layout.addView(textView);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(layout);
        if (dialog.getWindow() != null) {
            // A transparent window background leaves only the dark box visible around the spinner.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Runs on the caller's thread, unlike show and close, so call it from the main thread; it
     * returns this so it chains with show.
     */
    public LoadingDialog setLoadingText(String text) {
        textView.setText(text);
        return this;
    }

    public void show() {
        handler.post(() -> {
            // Showing is skipped for an activity that is finishing, since its window is going
            // away; a context that is not an activity is always shown.
            if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                dialog.show();
            }
        });
    }

    public void close() {
        handler.post(() -> {
            // Closing a dialog that never showed does nothing, so close can safely be called
            // twice.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }
}
