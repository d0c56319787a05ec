package com.jaldezo.overseassdk.engine;

import static com.jaldezo.overseassdk.constant.GooglePayFailCode.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.jaldezo.overseassdk.OverseasSdkManager;
import com.jaldezo.overseassdk.callback.LogoutCallBack;
import com.jaldezo.overseassdk.callback.UploadGameUserInfoCallback;
import com.jaldezo.overseassdk.engine.apm.ApmEventTypeEnum;
import com.jaldezo.overseassdk.engine.apm.ApmTypeEnum;
import com.jaldezo.overseassdk.engine.user.UserUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.AccountServer;

/** Pay, logout, role upload and reports against the real (unpaid) billing, Google, Facebook and Firebase libraries. */
@RunWith(RobolectricTestRunner.class)
public class PayFlowTest extends SdkTestBase {

    @Test
    public void payEndsUnpaidAndOrderIsOnServer() throws Exception {
        payGem("gem60");
        payGem("gem60"); // within 3 s: refused before any order
        await(() -> !heard.isEmpty());
        assertEquals(List.of(FAIL_CONNECT_ERROR), heard);
        assertEquals(1, server.orders.size());
        AccountServer.Order order = server.orders.values().iterator().next();
        assertEquals("gem60", order.product_id);
        assertEquals(user.uid, order.uid);
        assertFalse(order.verified);
    }

    @Test
    public void refusedOrderAndEmptyIdsFailWithReports() throws Exception {
        payGem("");
        await(() -> heard.size() == 1 && server.errors.size() == 1);
        assertEquals(FAIL_CREATE_FAIL, heard.get(0));
        assertEquals("The product id is empty", FAIL_CREATE_FAIL.getErrorMsg());
        GooglePayUtils.getInstance().startBuy(null, "gem60", "", pay);
        await(() -> server.errors.size() == 2);
        assertEquals(FAIL_EMPTY_PARAMETER, heard.get(1));
        assertEquals("12", server.errors.get(1).get("code"));
    }

    @Test
    public void logoutClearsEverythingAndTellsCaller() {
        Activity game = Robolectric.setupActivity(Activity.class);
        OverseasSdkManager.getInstance().showFloat(game);
        ViewGroup content = game.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        AccessToken.setCurrentAccessToken(new AccessToken("t", "fb100000000000000", "u1", null, null, null, null, null, null, null));
        List<String> told = new ArrayList<>();
        OverseasSdkManager.getInstance().startLogout(new LogoutCallBack() {
            public void logoutSuccess() { told.add("out"); }
            public void logoutFail() { told.add("fail"); }
        });
        assertEquals(List.of("out"), told);
        assertEquals(0, content.getChildCount());
        assertEquals("", UserUtils.getInstance().getUserToken());
        assertTrue(AccessToken.getCurrentAccessToken().isExpired());
    }

    @Test
    public void roleUploadReachesServer() throws Exception {
        List<String> told = new ArrayList<>();
        UploadGameUserInfoCallback callback = new UploadGameUserInfoCallback() {
            public void onSuccess() { told.add("ok"); }
            public void onFail() { told.add("fail"); }
        };
        OverseasSdkManager.getInstance().uploadGameUserInfo("s1", "r1", "Ann", "10", "North", 1, 2, 300, callback);
        await(() -> told.size() == 1);
        Map<String, String> role = server.roles.get(0);
        assertEquals(List.of(user.uid, user.account, "Ann", "300"),
                List.of(role.get("uid"), role.get("account"), role.get("role_name"), role.get("balance")));
        UserUtils.getInstance().saveUserInfo(null); // no user: the server refuses
        OverseasSdkManager.getInstance().uploadGameUserInfo("s1", "r1", "Ann", "10", "North", 1, 2, 300, callback);
        await(() -> told.size() == 2);
        assertEquals(List.of("ok", "fail"), told);
    }

    @Test
    public void reportsReachTheirBackEnds() throws Exception {
        Map<String, String> params = Map.of("event_token", "ab12");
        OverseasSdkManager sdk = OverseasSdkManager.getInstance();
        sdk.startApmReport(ApmTypeEnum.ADJUST_APM, null, params);
        await(() -> !server.adjustEvents.isEmpty());
        assertEquals("{\"event_token\":\"ab12\"}", server.adjustEvents.get(0));
        sdk.startApmReport(ApmTypeEnum.FIREBASE_APM, ApmEventTypeEnum.LOGIN, params);
        sdk.startApmReport(ApmTypeEnum.FACEBOOK_APM, ApmEventTypeEnum.FACEBOOK_LOGIN, params);
        sdk.startApmReport(ApmTypeEnum.FIREBASE_APM, null, params);
        sdk.startApmReport(ApmTypeEnum.FACEBOOK_APM, null, params);
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("Bundle");
        assertEquals(2, logged.size());
        assertTrue(logged.get(1).msg.startsWith("apmReportingfacebook: Bundle[{event_token=ab12}"));
    }
}
