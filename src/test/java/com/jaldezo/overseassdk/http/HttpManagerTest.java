package com.jaldezo.overseassdk.http;

import static com.jaldezo.overseassdk.http.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jaldezo.overseassdk.base.LiveDataBean;
import com.jaldezo.overseassdk.callback.SdkInitCallback;
import com.jaldezo.overseassdk.engine.BaseViewModle;
import com.jaldezo.overseassdk.engine.user.AutoLoginBean;
import com.jaldezo.overseassdk.engine.user.BindOtherBean;
import com.jaldezo.overseassdk.engine.user.CreatUserBean;
import com.jaldezo.overseassdk.engine.user.ProduceBean;
import com.jaldezo.overseassdk.engine.user.QuickRegiestBean;
import com.jaldezo.overseassdk.engine.user.UpdateBean;
import com.jaldezo.overseassdk.engine.user.UserBean;
import com.jaldezo.overseassdk.engine.user.UserUtils;
import com.jaldezo.overseassdk.engine.user.VerifyPurchaseBean;
import com.jaldezo.overseassdk.view.loadingdialog.view.LoadingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

    private final AccountServer server = AccountServer.start(0);
    private final HttpManager http = HttpManager.getInstance();
    private BaseViewModle vm;

    @Before
    public void setUp() throws Exception {
        assertEquals("success", SdkTestSupport.initSdk(server, "key1"));
        vm = new BaseViewModle(new LoadingDialog(Robolectric.buildActivity(Activity.class).setup().get()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs a view-model call and returns the LiveDataBean it posts. */
    private Object result(Runnable call, String tag) throws Exception {
        LiveDataBean before = vm.getMutableLiveData().getValue();
        call.run();
        await(() -> vm.getMutableLiveData().getValue() != before);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tag, vm.getMutableLiveData().getValue().getTag());
        return vm.getMutableLiveData().getValue().getData();
    }

    @Test
    public void accountCallsComeBackThroughTheViewModel() throws Exception {
        UserBean reg = (UserBean) result(() -> vm.startRegiest("alice1", "secret1", "secret1"), "REGIEST_SUCCESS");
        assertEquals(server.findAccount("alice1").token, reg.getToken());
        assertTrue(ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The account already exists",
                result(() -> vm.startRegiest("alice1", "secret1", "secret1"), "REGIEST_FAIL"));
        assertEquals("Incorrect account or password",
                result(() -> vm.startLogin(1, "alice1", "wrong1", "", "", ""), "LOGIN_FAIL"));
        UserBean user = (UserBean) result(() -> vm.startLogin(1, "alice1", "secret1", "", "", ""), "LOGIN_SUCCESS");
        assertEquals(reg.getUid(), user.getUid());
        UserUtils.getInstance().saveUserInfo(user);

        assertEquals("The old password is incorrect",
                result(() -> vm.startModifPwd("alice1", "wrong1", "newpass1", "newpass1"), "MODIF_PWD_FAIL"));
        result(() -> vm.startModifPwd("alice1", "secret1", "newpass1", "newpass1"), "MODIF_PWD_SUCCESS");
        assertEquals("newpass1", server.findAccount("alice1").password);

        AutoLoginBean auto = (AutoLoginBean) result(() -> vm.setAutoLogin(), "CHANGE_AUTOLOGIN_SUCCESS");
        assertEquals(1, auto.getAuto_login());
        assertEquals(1, UserUtils.getInstance().getUserAutoLogin());
        assertEquals(reg.getUid(), ((UserBean) result(() -> vm.startLogin(4, "", "", user.getToken(), "", ""),
                "LOGIN_SUCCESS")).getUid());
        assertEquals("Login expired, please log in again",
                result(() -> vm.startLogin(4, "", "", "stale", "", ""), "LOGIN_FAIL"));

        QuickRegiestBean quick = (QuickRegiestBean) result(() -> vm.startQuickRegiest(), "QUICK_REGIEST_SUCCESS");
        assertEquals(quick.getPassword(), server.findAccount(quick.getAccount()).password);
    }

    @Test
    public void googleUserGetsBoundAndAnAccount() throws Exception {
        UserBean google = (UserBean) result(() -> vm.startLogin(3, "", "", "", "g-1", "a@b.c"), "LOGIN_SUCCESS");
        assertEquals("", google.getAccount());
        UserUtils.getInstance().saveUserInfo(google);
        BindOtherBean bind = (BindOtherBean) result(() -> vm.bindOtherAccount("facebook", "f-1", ""),
                "BIND_ACOUNT_SUCCESS");
        assertEquals("g-1", bind.getGoogle_id());
        assertEquals(google.getUid(), server.accounts.get(google.getUid()).uid);
        assertEquals("f-1", server.accounts.get(google.getUid()).facebook_id);
        CreatUserBean created = (CreatUserBean) result(() -> vm.setAccount("carol1", "secret1", "secret1"),
                "ADD_ACOUNT_SUCCESS");
        assertEquals("carol1", created.getAccount());
        assertEquals(google.getUid(), server.findAccount("carol1").uid);
    }

    @Test
    public void orderVerifyUpdateAndReportsReachTheServer() throws Exception {
        AccountServer.Account bob = server.addAccount("bob1", "secret1");
        http.addAdjustAdidHeader("adid-1");
        SdkTestSupport.Cb<ProduceBean> order = new SdkTestSupport.Cb<ProduceBean>() {};
        http.creatOrder(1, bob.uid, bob.account, 4.99f, "s1", "gem_1", "r1", "Hero", "", "", "", "", "", order);
        await(() -> order.finished);
        String number = order.ok.getData().getOrder_number();
        assertEquals("gem_1", server.orders.get(number).product_id);
        assertEquals(4.99f, server.orders.get(number).amount, 0);
        assertEquals("adid-1", server.lastHeaders.get("adid"));

        SdkTestSupport.Cb<VerifyPurchaseBean> verify = new SdkTestSupport.Cb<VerifyPurchaseBean>() {};
        http.VerifyPurchase(number, "tok-1", "pkg", "gem_1", verify);
        await(() -> verify.finished);
        assertTrue(server.orders.get(number).verified);

        server.setUpdate("2.0", "http://example.invalid/app", true);
        SdkTestSupport.Cb<UpdateBean> update = new SdkTestSupport.Cb<UpdateBean>() {};
        http.checkUpdate("1.0.1", update);
        SdkTestSupport.Cb<Object> role = new SdkTestSupport.Cb<Object>() {};
        http.roleInfo("s1", bob.uid, bob.account, "r1", "Hero", "7", "S1", 1, 2, 3, role);
        SdkTestSupport.Cb<Object> adjust = new SdkTestSupport.Cb<Object>() {};
        http.adjustload("{\"event\":\"level_up\"}", adjust);
        boolean[] reported = new boolean[1];
        http.errorUpload("12", "boom", new SdkInitCallback() {
            public void sdkInitSuccess() { reported[0] = true; }
            public void sdkInitFail() { }
        });
        await(() -> update.finished && role.finished && adjust.finished && reported[0]);
        assertEquals(1, update.ok.getData().getIs_force());
        assertEquals("Hero", server.roles.get(0).get("role_name"));
        assertEquals("{\"event\":\"level_up\"}", server.adjustEvents.get(0));
        assertEquals("boom", server.errors.get(0).get("msg"));
    }

    @Test
    public void failuresReachOnCallBackError() throws Exception {
        SdkTestSupport.Cb<ProduceBean> order = new SdkTestSupport.Cb<ProduceBean>() {};
        http.creatOrder(1, "nobody", "", 1f, "s1", "gem_1", "r1", "Hero", "", "", "", "", "", order);
        await(() -> order.finished);
        assertEquals("The user does not exist", order.err);

        server.stop();
        SdkTestSupport.Cb<UserBean> login = new SdkTestSupport.Cb<UserBean>() {};
        http.startLogin(1, "alice1", "secret1", "", "", "", login);
        assertTrue(login.started);
        await(() -> login.finished);
        assertEquals("Request error", login.err);
    }
}
