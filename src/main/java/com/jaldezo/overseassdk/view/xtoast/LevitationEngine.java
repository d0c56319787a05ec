/*
 * The floating ball: a small round view laid over the game's activity after login, which opens
 * the account centre when tapped. dissmissAll takes it away (on logout).
 */
package com.jaldezo.overseassdk.view.xtoast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jaldezo.overseassdk.module.account.AccountManagerActivity;
import com.jaldezo.overseassdk.utils.SizeUtils;

public class LevitationEngine {

    private static volatile LevitationEngine instance;
    /**
     * The one ball on screen, or null; it is read and written on the main thread.
     */
    private View ball;

    private LevitationEngine() {
    }

    public static LevitationEngine getInstance() {
        if (instance == null) {
            synchronized (LevitationEngine.class) {
                if (instance == null) {
                    instance = new LevitationEngine();
                }
            }
        }
        return instance;
    }

    /**
     * Shows the one ball over the activity's content, replacing any ball shown before.
     */
    public void showBall(Activity activity) {
        // Removing first keeps at most one ball; showBall builds views itself, so it must be
        // called on the main thread.
        dissmissAll();
        TextView view = new TextView(activity);
        view.setText("Account");
        view.setTextSize(9);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.parseColor("#CC1E88E5"));
        view.setBackground(background);
        // 48 dp in pixels, e.g. 96 at density 2.0.
        int size = SizeUtils.dp2px(48);
        // Pinned to the start edge and centred vertically inside the activity's content frame.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL);
        // Starts the account screen from the view's own context, the activity it was added to.
        view.setOnClickListener(v -> v.getContext().startActivity(new Intent(v.getContext(), AccountManagerActivity.class)));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, params);
        ball = view;
    }

    public void dissmissAll() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread it re-posts itself there and returns, so views are only touched
            // on the main thread.
            new Handler(Looper.getMainLooper()).post(this::dissmissAll);
            return;
        }
        // The parent check skips removal when the ball is already detached, e.g. when its
        // activity's views are gone.
        if (ball != null && ball.getParent() != null) {
            ((ViewGroup) ball.getParent()).removeView(ball);
        }
        // Cleared in every case, so a later showBall starts fresh.
        ball = null;
    }
}
