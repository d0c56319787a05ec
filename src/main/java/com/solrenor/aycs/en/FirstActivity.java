/*
 * Gates game start behind runtime permissions, then hands off to the hot-update manager with
 * MainActivity as the target. onCreate builds the permission list for the running API level and
 * requests any missing ones under code 321. The result handler either calls EnterGame or shows a
 * dialog that sends the user to app settings under code 123, and the return from settings
 * re-checks the same permissions. Results under codes 100 and 101 drive update UI: 100 re-shows
 * the update progress dialog, and 101 sets a flag that onResume turns into an install-failed
 * dialog two seconds later.
 */
package com.solrenor.aycs.en;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.LinkedList;
import java.util.List;

import my.alvinex.moyu.FirstActivityBase;
import my.alvinex.moyu.config.GameConfig;
import my.alvinex.moyu.util.Logger;
import my.alvinex.moyu.update.HotUpdateMgr;
import my.alvinex.moyu.update.manager.UpdateProgressDialog;
import my.alvinex.moyu.update.manager.engine.UpdateEngine;

public class FirstActivity extends FirstActivityBase {
	/**
	 * Last dialog shown, kept so that a successful return from settings can dismiss it before
	 * entering the game.
	 */
	private AlertDialog dialog;

	/**
	 * Filled once by InitPermissionList, then only read by CheckPermissions.
	 */
	protected List<String> PrivacyPermissions = new LinkedList<String>();
	private List<String> permissionList = null;

	/**
	 * Set by a code-101 result and reset by the next onResume, so the failure dialog appears once
	 * per such result.
	 */
	boolean beginInstallNewApk = false;

	/**
	 * Below API 23 permissions are granted at install, so the game starts at once. Otherwise only
	 * ungranted entries are requested, and an empty list skips the request. Example: on API 33
	 * with only READ_PHONE_STATE missing, one permission is requested under 321.
	 */
	private void CheckPermissions() {
		if (Build.VERSION.SDK_INT >= 23) {
			permissionList = new LinkedList<String>();

			for (int i = 0; i < PrivacyPermissions.size(); i++) {
				String permission = PrivacyPermissions.get(i);
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					permissionList.add(permission);
				}
			}

			if (permissionList.size() <= 0) {
				EnterGame();
				return;
			}

			String[] permiss = new String[permissionList.size()];
			ActivityCompat.requestPermissions(this,
					permissionList.toArray(permiss), 321
			);
		} else {
			EnterGame();
		}
	}

	private void EnterGame()
	{
		GameConfig.applicationId = "com.solrenor.aycs.en";
		// 调用热更管理器
		HotUpdateMgr.getInstance().Init(FirstActivity.this, MainActivity.class,"https://update.example/formal/Eng/game.json",true);
	}

	/**
	 * API 33 and later use the per-media READ_MEDIA_* permissions in place of the external storage
	 * pair, while READ_PHONE_STATE is asked for on every level.
	 */
	private void InitPermissionList() {
		if (Build.VERSION.SDK_INT >= 33) {
			PrivacyPermissions.add(Manifest.permission.READ_MEDIA_IMAGES);
			PrivacyPermissions.add(Manifest.permission.READ_MEDIA_AUDIO);
			PrivacyPermissions.add(Manifest.permission.READ_MEDIA_VIDEO);
		} else {
			PrivacyPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			PrivacyPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		PrivacyPermissions.add(Manifest.permission.READ_PHONE_STATE);
	}

	/**
	 * Reports whether a permission is in the storage group for the running API level, using the
	 * same split as InitPermissionList, so that a denial maps to the "Store" dialog.
	 */
	private boolean checkExteranlStorage(String premission) {
		if (Build.VERSION.SDK_INT < 33) {
			if (premission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
					premission.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				return true;
			}
		} else {
			if (premission.equalsIgnoreCase(Manifest.permission.READ_MEDIA_IMAGES) ||
					premission.equalsIgnoreCase(Manifest.permission.READ_MEDIA_AUDIO) ||
					premission.equalsIgnoreCase(Manifest.permission.READ_MEDIA_VIDEO)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens this app's system details page, and request code 123 routes its return to the re-check
	 * in onActivityResult.
	 */
	private void goToAppSetting() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivityForResult(intent, 123);
	}

	private void showDialogTipApkInstanllFailed() {
		dialog = new AlertDialog.Builder(this)
				.setTitle("Update error")
				.setMessage("Install failed, please Restart  Manually and try again")
				.setNegativeButton("Logout", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				})
				.setCancelable(false)
				.show();
	}

	/**
	 * Non-cancelable, so the user must either open settings or leave through finish.
	 */
	private void showDialogTipUserGoToAppSettting(String title, String message) {
		dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						goToAppSetting();
					}
				}).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 123) {
			if (Build.VERSION.SDK_INT >= 23) {
				String message = "Please Enable";
				String premission = "";
				int granted = PackageManager.PERMISSION_GRANTED;
				// PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum stays 0 only
				// when every storage permission is granted. For example, one denial out of three
				// gives -1.
				if (Build.VERSION.SDK_INT < 33) {
					granted = ContextCompat.checkSelfPermission(FirstActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) +
							ContextCompat.checkSelfPermission(FirstActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
					premission = "Store";
				} else {
					granted = ContextCompat.checkSelfPermission(FirstActivity.this, Manifest.permission.READ_MEDIA_IMAGES) +
							ContextCompat.checkSelfPermission(FirstActivity.this, Manifest.permission.READ_MEDIA_AUDIO) +
							ContextCompat.checkSelfPermission(FirstActivity.this, Manifest.permission.READ_MEDIA_VIDEO);
					premission = "Store";
				}
				if (granted != PackageManager.PERMISSION_GRANTED) {
					message = premission + " access unavailable";
					showDialogTipUserGoToAppSettting(message, "Please enable store access");
					return;
				} else {
					// Phone state is checked only after storage passes, so at most one dialog is
					// shown for each return from settings.
					if (ContextCompat.checkSelfPermission(FirstActivity.this, Manifest.permission.READ_PHONE_STATE) ==
							PackageManager.PERMISSION_GRANTED) {
						if (dialog != null && dialog.isShowing())
							dialog.dismiss();
						EnterGame();
					} else {
						message = "Unable to access Device Stats";
						premission = "Device Stats";
						showDialogTipUserGoToAppSettting(message, "Please " + "enable " + premission + " access");
						return;
					}
				}
			}
		} else if (requestCode == 100) {
			// Re-shows the update progress dialog only when both the hot-update manager and the
			// update engine exist.
			if (HotUpdateMgr.getInstance() == null)
				return;
			if (UpdateEngine.getInstance(UpdateProgressDialog.class) != null) {
				UpdateEngine.getInstance(UpdateProgressDialog.class).show2();
			}
		} else if (requestCode == 101) {
			Logger.log("REQUEST_CODE_UNKNOWN_APP_CANCEL");
			// The flag is set here, and onResume, which runs after this result is delivered, reads
			// it to show the failure dialog.
			beginInstallNewApk = true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// InitPermissionList must run first because CheckPermissions reads the list that it
		// builds.
		try {
			InitPermissionList();
			CheckPermissions();
		} catch (Exception e) {
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 321) {
			if (Build.VERSION.SDK_INT >= 23) {
				// The first denied storage or phone-state entry shows its dialog and stops the
				// loop. Denials of any other permission are ignored, and when no relevant denial
				// is found the game starts.
				for (int i = 0; i < grantResults.length; i++) {
					// 如果拒绝
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						String message = "Please Enable";
						String premission = "";
						if (checkExteranlStorage(permissions[i])) {
							premission = "Store";
							message = premission + " access unavailable";
							showDialogTipUserGoToAppSettting(message, "Please enable store access");
							return;
						} else {
							if (permissions[i].equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
								premission = "Device Stats";
								message = "Unable to access " + premission;
								showDialogTipUserGoToAppSettting(message, "Please " + "enable " + premission + " access");
								return;
							}
						}
					}
				}
				EnterGame();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.log("onResume,beginInstallNewApk:" + beginInstallNewApk);
		if (beginInstallNewApk) {
			beginInstallNewApk = false;
			// The Handler binds to the main looper because onResume runs there, and the dialog
			// appears 2000 ms after the resume.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showDialogTipApkInstanllFailed();
				}
			}, 2000);
		}
	}
}
