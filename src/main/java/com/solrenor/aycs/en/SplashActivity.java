/*
 * Shows the splash screen, and after 3000 ms starts FirstActivity and finishes itself, so that
 * Back does not return to the splash screen. The cast to Activity holds because mContext is this
 * activity.
 */
package com.solrenor.aycs.en;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import my.alvinex.moyu.SplashActivityBase;

public class SplashActivity extends SplashActivityBase {
	Context mContext;
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(mContext, FirstActivity.class);
				mContext.startActivity(intent);
				((Activity) mContext).finish();
			}
		}, 3000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A splash left before its 3000 ms opens nothing.
		handler.removeCallbacksAndMessages(null);
	}
}
