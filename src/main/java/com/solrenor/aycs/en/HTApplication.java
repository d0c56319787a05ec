/*
 * Boots the app in two layers. attachBaseContext enables logging, points UpdateChecker at the
 * MYApplication class name and has it create that real application. onCreate starts the overseas
 * SDK, notifies UpdateChecker, and then forwards onCreate to the real application, skipping that
 * step when creation returned null.
 */
package com.solrenor.aycs.en;

import android.app.Application;
import android.content.Context;

import com.jaldezo.overseassdk.OverseasSdkManager;
import com.jaldezo.overseassdk.callback.SdkInitCallback;

import my.alvinex.moyu.util.Logger;
import my.alvinex.moyu.update.UpdateChecker;

public class HTApplication extends Application
{
	public String realApplicationName = "com.solrenor.aycs.en.MYApplication";
	Application realApplication;

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		Logger.enabled = true;
		UpdateChecker.init(this, realApplicationName);
		realApplication = UpdateChecker.createRealApplication();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		OverseasSdkManager.getInstance().initSdk(this, "YOUR_APP_ID", "googleplay", "YOUR_APP_TOKEN",new SdkInitCallback() {
			@Override
			public void sdkInitFail() {

			}

			@Override
			public void sdkInitSuccess() {

			}
		});
		UpdateChecker.notifyCreated();
		if (realApplication != null)
			realApplication.onCreate();
	}
}
