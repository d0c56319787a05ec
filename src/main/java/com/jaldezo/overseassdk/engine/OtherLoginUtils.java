/*
 * Sets up Google Sign-In for the app using a server client id read from the manifest meta-data,
 * and lets callers fetch the client or sign out. The client stays null until
 * initGoogleSignInClient finds a non-empty id. Until then getmGoogleSignInClient returns null and
 * googleLogout does nothing.
 */
package com.jaldezo.overseassdk.engine;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public class OtherLoginUtils {

    private static volatile OtherLoginUtils instance;
    private GoogleSignInClient mGoogleSignInClient;
    private final String TAG = getClass().getSimpleName();

    private OtherLoginUtils() {
    }

    public static OtherLoginUtils getInstance() {
        if (instance == null) {
            synchronized (OtherLoginUtils.class) {
                if (instance == null) {
                    instance = new OtherLoginUtils();
                }
            }
        }
        return instance;
    }

    public GoogleSignInClient getmGoogleSignInClient() {
        return mGoogleSignInClient;
    }

    /**
     * Signs out and also revokes access, so the next sign-in asks the user to grant access again.
     */
    public void googleLogout() {
        if (mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut();
            mGoogleSignInClient.revokeAccess();

        }

    }

    /**
     * Reads "com.google.serverClientId" from the application's meta-data. A missing package,
     * missing meta-data or empty value leaves the client unset, and a later successful call
     * replaces it. The sign-in options request the email and an id token for that id.
     */
    public void initGoogleSignInClient(Application application) {

        //获取context的包管理者
        PackageManager packageManager = application.getPackageManager();
        //获取应用信息
        ApplicationInfo applicationInfo = null;
        String serverClientId="";
        try {
            applicationInfo = packageManager.getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            //获取Bundle里面携带的数据
            Bundle bundle = applicationInfo.metaData;
            if (bundle != null) {
                serverClientId=bundle.getString("com.google.serverClientId");
            }
        } catch ( PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(serverClientId)) {
            return;
        }
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(serverClientId)
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(application, gso);


    }

}
