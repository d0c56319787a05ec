/*
 * Resource lookups by name against the host application's package (the SDK ships no R class of
 * its own), small TextView text helpers and the clipboard.
 */
package com.jaldezo.overseassdk.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class CommonUtils {

    public static int getWidgetRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getLayoutRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    /**
     * Returns the colour value itself, ready for setters that take a colour.
     */
    public static int getColorRes(Context context, String name) {
        return ContextCompat.getColor(context, context.getResources().getIdentifier(name, "color", context.getPackageName()));
    }

    /**
     * The text of the view with surrounding blanks removed; never null.
     */
    public static String getEditText(TextView textView) {
        return textView.getText().toString().trim();
    }

    public static void setTextViewText(TextView textView, String text) {
        textView.setText(text == null ? "" : text);
    }

    /**
     * Puts the text on the clipboard; false when there is nothing to copy or no clipboard.
     */
    public static boolean copyStr(Context context, String text) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager == null || text == null || text.isEmpty()) {
            return false;
        }
        manager.setPrimaryClip(ClipData.newPlainText("text", text));
        return true;
    }
}
