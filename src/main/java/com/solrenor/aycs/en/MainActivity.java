/*
 * Bridges game-side requests from the base activity to the overseas SDK manager. Login, logout,
 * account switch, payment and user-info reports go out through the SDK manager, and login and
 * logout results come back through sendCallback with UnityBridge method names. submitExtendData
 * turns one parsed ExtendData into up to three reports: an SDK user-info upload, a Firebase event
 * and an Adjust event. login, changeAccount, pay and logoutAccount share one static timestamp, so
 * any of them arriving within 300 ms of the last accepted call is dropped.
 */
package com.solrenor.aycs.en;

import android.util.Log;

import com.jaldezo.overseassdk.OverseasSdkManager;
import com.jaldezo.overseassdk.callback.LogoutCallBack;
import com.jaldezo.overseassdk.callback.PayCallBack;
import com.jaldezo.overseassdk.callback.UploadGameUserInfoCallback;
import com.jaldezo.overseassdk.callback.UserLoginCallBack;
import com.jaldezo.overseassdk.constant.GooglePayFailCode;
import com.jaldezo.overseassdk.engine.apm.ApmEventTypeEnum;
import com.jaldezo.overseassdk.engine.apm.ApmTypeEnum;
import com.web.WebShowManager;

import java.util.HashMap;

import my.alvinex.moyu.MainActivityBase;
import my.alvinex.moyu.model.ExtendData;
import my.alvinex.moyu.model.PayInfo;
import my.alvinex.moyu.bridge.UnityBridge;
import my.alvinex.moyu.util.Logger;

import org.json.JSONObject;

public class MainActivity extends MainActivityBase {

    /**
     * Static and shared by the four throttled calls. Example: login accepted at 1000 ms, then pay
     * at 1200 ms is dropped because 200 < 300, and timeOld stays 1000, so a pay at 1300 ms goes
     * through.
     */
    private static long timeOld = 0;

    public MainActivity()
    {

    }

    @Override
    public void initOnCreate() {
    }

    @Override
    public void initOnCreate2() {
    }


    @Override
    public void submitExtendData(String extendData) {

        ExtendData data = ExtendData.parse(extendData);
        // A null parse result sends nothing.
        if (data != null){
            //                    gjmcqs	"创建角色"
            //                    yjjp0n	"完成新手"
            //                    u1n2dl	"玩家升级"
            ApmEventTypeEnum firebaseEvent = null;

            String type = "";
            String adjustevent = "";

            // Type 2 sends all three reports. Type 3 sends the upload and Firebase LOGIN only,
            // since its empty Adjust token skips adjust. Type 4 always uploads "upgrade", but only
            // eventId "49" or "60" also adds Firebase and Adjust events. Any other type leaves
            // every field empty, so nothing is sent.
            if (data.type == 2){
                type = "create";
                firebaseEvent = ApmEventTypeEnum.CHARRCTER_CREATION;
                adjustevent = "gjmcqs";
            }else if (data.type == 3){
                type = "start";
                firebaseEvent = ApmEventTypeEnum.LOGIN;
                adjustevent = "";
            }else if (data.type == 4){
                type = "upgrade";
                if (data.eventId.equals("49")){
                    firebaseEvent = ApmEventTypeEnum.COMPLETE_TUTORIAL;
                    adjustevent = "yjjp0n";
                }else if (data.eventId.equals("60")){
                    firebaseEvent = ApmEventTypeEnum.LEVEL_UP;
                    adjustevent = "u1n2dl";
                }
            }

            if (!type.isEmpty()){
                // Integer.parseInt throws NumberFormatException on a non-numeric eventId, and
                // nothing in this method catches it.
                OverseasSdkManager.getInstance().uploadGameUserInfo(type,data.roleId,data.roleName,String.valueOf(data.level),
                        data.serverId, Integer.parseInt(data.eventId),0, 0, new UploadGameUserInfoCallback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFail() {
                            }
                        });
            }

            if (firebaseEvent != null){
                firebase(firebaseEvent,data.roleId,data.roleName,data.serverId);
            }

            if(!adjustevent.isEmpty()){
                // createUnix is passed on as its decimal string.
                adjust(adjustevent,data.uid, data.roleId ,data.roleName, data.serverId, String.valueOf(data.createUnix));
            }
        }
    }

    @Override
    public void login() {

        long timeNow = System.currentTimeMillis();

        // Throttle: a call within 300 ms of the last accepted one returns without touching the
        // SDK.
        if (timeNow - timeOld < 300) {
            return;
        }
        timeOld = timeNow;
        OverseasSdkManager.getInstance().startLogin(new UserLoginCallBack() {
            @Override
            public void loginSuccess(String userId, String token) {

                // After a successful login the SDK checks for updates and shows its floating view
                // before the game is told.
                OverseasSdkManager.getInstance().checkUpdate();
                OverseasSdkManager.getInstance().showFloat(MainActivity.this);

                JSONObject jsonObject = new JSONObject();
                try {
                    // The first callback argument goes under "userid" and the second under
                    // "token", while "code" and "ext" are always empty. A failed put is swallowed,
                    // so the object built so far is still sent.
                    jsonObject.put("userid", userId);
                    jsonObject.put("code", "");
                    jsonObject.put("token", token);
                    jsonObject.put("ext", "");
                } catch (Exception ignore) {
                }
                sendCallback(UnityBridge.onAndroidLoginSucMethod, jsonObject.toString());
            }

            @Override
            public void loginFail() {
            }

            @Override
            public void loginCancle() {
            }
        });
    }

    @Override
    public void changeAccount() {

        long timeNow = System.currentTimeMillis();

        if (timeNow - timeOld < 300) {
            return;
        }
        timeOld = timeNow;
        // A successful logout is reported to the game with the same logout-account callback that
        // logoutAccount uses.
        OverseasSdkManager.getInstance().startLogout(new LogoutCallBack() {
            @Override
            public void logoutSuccess() {
                sendCallback(UnityBridge.onAndroidLogoutAccountMethod, "");
            }

            @Override
            public void logoutFail() {
            }
        });
    }

    @Override
    public void pay(String payInfo) {

        long timeNow = System.currentTimeMillis();

        if (timeNow - timeOld < 300) {
            return;
        }
        timeOld = timeNow;

        try {
            // Parse errors, including a NumberFormatException from Float.parseFloat (for example,
            // "4.99" gives 4.99f while "abc" throws), end in the catch block and are only logged.
            PayInfo info = PayInfo.parse(payInfo);

            if(info != null){

                float amount = Float.parseFloat(info.amount);


                OverseasSdkManager.getInstance().startPayStep(
                        MainActivity.this,
                        1,
                        amount,
                        info.productId,
                        info.productName,
                        info.roleId,
                        info.roleName,
                        info.serverId,
                        info.serverName,
                        info.notifyUrl,
                        info.orderId,
                        info.extraData,
                        new PayCallBack() {
                            @Override
                            public void paySuccess() {

                            }

                            @Override
                            public void payFail(GooglePayFailCode googlePayFailCode) {

                            }

                            @Override
                            public void canclePay() {

                            }
                        });


            }
        } catch (Exception e){
            Log.e("aycs","pay" + e.toString());
        }

    }
    
    @Override
    public void logout() {

    }
    
    @Override
    public void logoutAccount() {
        long timeNow = System.currentTimeMillis();
        if (timeNow - timeOld < 300) {
            return;
        }
        timeOld = timeNow;
        OverseasSdkManager.getInstance().startLogout(new LogoutCallBack() {
            @Override
            public void logoutSuccess() {
                sendCallback(UnityBridge.onAndroidLogoutAccountMethod, "");
            }

            @Override
            public void logoutFail() {
            }
        });
    }
    
    @Override
    public void login(String s) {
    }

    @Override
    public String getPlatformID() {
        return "3030";
    }

    public int isSpecialLoadSkin() {
        return 1;
    }

    public void showCommunity(String vKey) {
        // Expects exactly three '#'-separated fields, such as "a#b#c". Inputs like "a#b" or
        // "a#b#c#d" only log.
        String[] vKeys = vKey.split("#");
        if (vKeys.length == 3) {
            WebShowManager.getInstance().openStoreActivities(this, "YOUR_APP_ID", "googleplay", vKeys[0], vKeys[1], vKeys[2], "");
        }
        else {
            Logger.log("showCommunity C#传递参数错误");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        OverseasSdkManager.getInstance().googlePayOnResume(this);
    }

    /**
     * Sends the Adjust token under "event_token" with no event enum, so the report is identified
     * by the token alone.
     */
    public void adjust(String name, String uid, String role_id, String role_name, String server_id, String create_unix) {
        HashMap<String, String> info = new HashMap<>();
        info.put("event_token", name);
        info.put("uid", uid);
        info.put("role_id", role_id);
        info.put("role_name", role_name);
        info.put("server_id", server_id);
        info.put("create_unix", create_unix);

        OverseasSdkManager.getInstance().startApmReport(ApmTypeEnum.ADJUST_APM,null,info);
    }

    public void firebase(ApmEventTypeEnum name,String role_id,String role_name,String server_id) {
        HashMap<String, String> info = new HashMap<>();
        info.put("role_id", role_id);
        info.put("role_name", role_name);
        // The server id is sent under the key "server_name".
        info.put("server_name", server_id);

        OverseasSdkManager.getInstance().startApmReport(ApmTypeEnum.FIREBASE_APM,name,info);
    }
}
