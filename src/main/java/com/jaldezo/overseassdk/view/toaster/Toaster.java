/*
 * Toasts against the Application given to init, from any thread: off the main thread the toast
 * is posted to it.
 */
package com.jaldezo.overseassdk.view.toaster;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Toaster {

    private static Application application;
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void init(Application app) {
        application = app;
    }

    public static void show(Object text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void showLong(Object text) {
        show(text, Toast.LENGTH_LONG);
    }

    private static void show(Object text, int duration) {
        Runnable toast = () -> Toast.makeText(application, String.valueOf(text), duration).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            HANDLER.post(toast);
        }
    }
}
