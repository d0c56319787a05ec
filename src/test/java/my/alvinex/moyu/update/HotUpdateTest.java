/*
 * Drives the hot-update flow end to end under Robolectric. FirstActivity is started and
 * HotUpdateMgr.Init points it at a local HTTP server, or at no address. Each test then watches
 * UpdateScreen's windows, started intents, dialogs, files in storage and the messages collected in
 * UnityPlayer.sent. Results arrive asynchronously, so waitFor alternates between advancing the
 * main looper and sleeping in real time. setUp clears the static state the flow keeps, and
 * tearDown stops the server and restores dexMaxSdk. Several tests call one manager from
 * UpdateEngine directly to reach a single failure code without running the full chain.
 */
package my.alvinex.moyu.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.solrenor.aycs.en.FirstActivity;
import com.solrenor.aycs.en.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import my.alvinex.moyu.config.GameConfig;
import my.alvinex.moyu.data.version.model.VersionInfo;
import my.alvinex.moyu.config.PathUtil;
import my.alvinex.moyu.state.VersionState;
import my.alvinex.moyu.ui.UpdateScreen;
import my.alvinex.moyu.update.loader.DexLoader;
import my.alvinex.moyu.update.manager.NecessaryResUpdater;
import my.alvinex.moyu.update.manager.SoLibUpdater;
import my.alvinex.moyu.update.manager.UnzipManager;
import my.alvinex.moyu.update.manager.UpdateProgressDialog;
import my.alvinex.moyu.update.manager.engine.UpdateEngine;
import my.alvinex.moyu.util.CommonUtils2;
import my.alvinex.moyu.util.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.UpdateServer;

/** The update chain from FirstActivity, against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {
    UpdateServer server;
    /**
     * Kept so a test can drive lifecycle calls such as pause and resume on the same activity.
     */
    ActivityController<FirstActivity> controller;
    Activity activity;
    HotUpdateMgr mgr;
    UpdateScreen ui;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed, and every address is built from server.port(), so no fixed port is
        // assumed. Tests that restart the server reuse the reported port, because the addresses
        // already handed to the flow contain it.
        server = UpdateServer.start(0);
        controller = Robolectric.buildActivity(FirstActivity.class).setup();
        activity = controller.get();
        // getNextStartedActivityForResult takes this request off Robolectric's for-result queue,
        // so later peeks at that queue start after it.
        assertEquals(321, shadowOf(activity).getNextStartedActivityForResult().requestCode); // the permissions
        // The static instance fields are cleared after the activity is set up. The getInstance
        // calls below then build new HotUpdateMgr and UpdateScreen objects instead of reusing
        // whatever those fields held at this point.
        for (Class<?> c : new Class<?>[]{HotUpdateMgr.class, UpdateScreen.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Other static state is reset as well: engine instances, recorded dex paths, the two
        // config flags and the captured Unity messages. Counts such as sent.size() therefore start
        // at zero.
        UpdateEngine.clearInstances();
        DexLoader.loadedPaths.clear();
        GameConfig.useDefaultConfig = GameConfig.localApkOutdated = false;
        UnityPlayer.sent.clear();
        mgr = HotUpdateMgr.getInstance();
        ui = UpdateScreen.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
        // dexMaxSdk is a static field that some tests raise; putting 27 back keeps a raised value
        // from carrying into the next test.
        GameConfig.dexMaxSdk = 27;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.port() + path;
    }

    /**
     * A null path gives Init no update address at all, which is how several tests start the flow
     * with no version list to fetch.
     */
    void init(String path) {
        mgr.Init(activity, MainActivity.class, path == null ? null : url(path), true);
    }

    /**
     * Polls up to 300 times. Each round advances the main looper by 100 ms of virtual time, so
     * posted and delayed callbacks run, then checks cond, then sleeps 20 ms of real time so
     * background work can progress. A wait is thus bounded by 30 s of looper time and about 6 s of
     * sleeping before it fails.
     */
    static void waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the stored JSON as text, so assertions can search it with contains and pass the
     * whole text as the failure message.
     */
    String json(String name) {
        return FileUtils.readJsonFile(new File(CommonUtils2.getStoragePath(activity) + "/version/" + name)).toString();
    }

    /**
     * Waits for the error window, then expects the shown code to end with the given code in
     * parentheses; any text before it is ignored.
     */
    void assertError(String code) throws Exception {
        waitFor(() -> shown(ui.errorTipWnd));
        assertTrue(ui.errorCodeText.getText().toString().endsWith("(" + code + ")"));
    }

    @Test
    public void chainWalksFromVersionCheckIntoTheGame() throws Exception {
        // Raising dexMaxSdk to 99 lets the dex step run, so classes.dex is expected in the dex
        // folder once the restart prompt shows.
        GameConfig.dexMaxSdk = 99;
        init("/formal/Eng/game.json");
        waitFor(() -> shown(ui.restartTipWnd));
        assertTrue(shown(ui.firstWnd) && shown(ui.restartLaterButton));
        assertTrue(new File(PathUtil.getDexDir(activity), "classes.dex").exists());
        // Choosing to restart later lets the chain go on to the update prompt, whose text is
        // expected to end with a size in MB.
        ui.restartLaterButton.performClick();
        waitFor(() -> shown(ui.updateTipWnd));
        assertTrue(ui.updateDescText.getText().toString().endsWith("MB)"));
        ui.updateButton.performClick();
        // idle() runs the work the click posted, so the prompt is already hidden before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(ui.updateTipWnd));
        // getNextStartedActivity removes each intent it returns, so polling walks the started
        // activities until MainActivity appears.
        waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
        // Two game messages are expected, the second being OnUnZIPFinish with 2, and no further
        // activity start may follow.
        waitFor(() -> UnityPlayer.sent.size() == 2);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("OnUnZIPFinish", UnityPlayer.sent.get(1)[1]);
        assertEquals("2", UnityPlayer.sent.get(1)[2]);
        assertTrue(new File(CommonUtils2.getUnzipTarget(activity), "Second/data.txt").exists());
        String wb = json("WBVersion.txt");
        assertFalse(wb, wb.contains("1.0.0.17"));
        String local = json("VersionFile.json");
        assertTrue(local, local.contains("\"specialResVersion\":\"1.0.0.18\""));
        assertTrue(local, local.contains("\"isOriginalAPKUnziped\":true"));
        // The original APK is unpacked into the unzip folder, but its assets/First.zip is not
        // expected to stay there.
        assertTrue(new File(PathUtil.getUnzipDir(activity), "AndroidManifest.xml").exists());
        assertFalse(new File(PathUtil.getUnzipDir(activity), "assets/First.zip").exists());
        // At the next start the stored dex, newer than the APK, is loaded.
        UpdateChecker.init(activity.getApplication(), "com.solrenor.aycs.en.MYApplication");
        // The application class name is passed as at a real start; the check only looks for the
        // dex file name among the recorded paths.
        assertTrue(DexLoader.loadedPaths.toString().contains("classes.dex"));
    }

    @Test
    public void unreachableServerShows1003AndRetryGoesOn() throws Exception {
        // The port is saved before stopping, because the address given to Init contains it and the
        // retry must find the server there again.
        int port = server.port();
        server.stop();
        init("/formal/Eng/game.json");
        assertError("1003");
        assertEquals(activity.getString(com.example.commonlib.R.string.COMMON_NET_ERROR), ui.errorDescText.getText().toString());
        assertEquals(VersionState.Versoin_Download_Failed, GameConfig.versionState);
        server = UpdateServer.start(port);
        // The error button retries the step. With the server back, the chain is expected to reach
        // the restart prompt, hide the error window and store a WB version list holding 1.0.0.18.
        ui.errorButton.performClick();
        waitFor(() -> shown(ui.restartTipWnd));
        assertFalse(shown(ui.errorTipWnd));
        assertTrue(json("WBVersion.txt").contains("1.0.0.18"));
        // Above dexMaxSdk the dex step is skipped.
        assertFalse(new File(PathUtil.getDexDir(activity)).exists());
    }

    @Test
    public void missingListReportsHttpStatusAndBadListReports1002() throws Exception {
        // The server has no file at this path, so the flow fails while fetching the version list.
        init("/formal/Eng/none.json");
        assertError("1001404");
        // Hiding the window first makes the next assertError wait for the new failure to show it
        // again, instead of passing on the window still shown from the old one.
        ui.errorTipWnd.setVisibility(View.INVISIBLE);
        // parseServerConfig is fed Base64 text directly. "{}" is valid JSON but has none of the
        // list's fields, and that is expected to give 1002.
        mgr.apkVersionManager.parseServerConfig(new ByteArrayInputStream(Base64.encode("{}".getBytes(), 0)));
        assertError("1002");
        ui.errorTipWnd.setVisibility(View.INVISIBLE);
        mgr.apkVersionManager.parseServerConfig(new InputStream() { // a body that breaks off
            public int read() throws IOException { throw new IOException("reset"); }
        });
        // A read error in the body is reported as a download failure, 1001, not as a bad list.
        assertError("1001");
        assertEquals(VersionState.Versoin_Download_Failed, GameConfig.versionState);
    }

    @Test
    public void soDownloadFailureReportsAndMarksTheSoStep() throws Exception {
        // Init without an address only sets the flow up. The so updater is then started directly,
        // with an address the server has no file for.
        init(null);
        UpdateEngine.getInstance(SoLibUpdater.class).start(url("/so/none.zip"), "1.0.0.18", true);
        assertError("5001404");
        assertEquals(VersionState.so_Load_Failed, GameConfig.versionState);
    }

    @Test
    public void necessaryResUnzipFromApkThenDownloadFailureReports6001xxx() throws Exception {
        init(null);
        mgr.apkVersionManager.beginCheck(null);
        mgr.apkVersionManager.serverConfig = new VersionInfo(new JSONObject().put("specialResVersion", "1.0.0.18")
                .put("url", url("/formal/Eng/")).put("fileName", "none.zip"));
        // The check is expected to unpack the special resources shipped in the APK
        // (SpecialRes/version.txt) and then fail to download the newer ones.
        UpdateEngine.getInstance(NecessaryResUpdater.class).checkNecessaryRes(false);
        assertError("6001404");
        // The failed download leaves the local special resource version at the APK's 1.0.0.17.
        assertEquals("1.0.0.17", mgr.apkVersionManager.localConfig.specialResVersion);
        assertTrue(new File(CommonUtils2.getUnzipDir(activity), "SpecialRes/version.txt").exists());
        assertEquals(VersionState.NecessaryRes_Load_Failed, GameConfig.versionState);
    }

    @Test
    public void missingOriginalApkReports2002() throws Exception {
        init("/formal/Eng/game.json");
        // The path is set just after Init. The test relies on the chain reading it only later,
        // when it needs the original APK; a path that does not exist gives 2002.
        UpdateChecker.originalApkPath = "/nonexistent/base.apk";
        assertError("2002");
    }

    @Test
    public void noUpdateAddressShowsExitDialog() throws Exception {
        init(null);
        // Without an address there is no version list to fetch, and the flow is expected to show
        // an alert whose message is the config_file_no_exit string.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(com.example.commonlib.R.string.config_file_no_exit),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Fetches the bytes the server serves at a path, to compare them with what the flow wrote to
     * storage.
     */
    byte[] served(String path) throws Exception {
        try (InputStream in = new URL(url(path)).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void newerApkDownloadsWithProgressThenGoesToTheInstaller() throws Exception {
        // Makes the server offer a newer APK, so the chain is expected to download a whole new
        // package.
        server.newerApk = true;
        init("/formal/Eng/game.json");
        // The dialog is caught while its text is still below 100.0% and then followed until it
        // reaches 100.0%. This shows that progress is updated during the download.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView percent = ShadowDialog.getLatestDialog().findViewById(com.example.commonlib.R.id.update_progress_text);
        assertNotEquals("100.0%", percent.getText().toString());
        waitFor(() -> percent.getText().toString().equals("100.0%"));
        // Installs from this app are not allowed yet: their settings page comes first.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Request code 100 carries the unknown-sources settings action. Returning RESULT_OK from
        // it is expected to lead on to the installer, with request code 101, while the dialog
        // stays open.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowActivity.IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, install.requestCode);
        // The installer gets a FileProvider URI for game_1.0.0.18.apk in storage, with the
        // package-archive MIME type. The saved bytes must equal the served ones.
        File apk = new File(CommonUtils2.getStoragePath(activity), "game_1.0.0.18.apk");
        assertEquals(FileProvider.getUriForFile(activity, "com.solrenor.aycs.en.fileprovider", apk), install.intent.getData());
        assertEquals("application/vnd.android.package-archive", install.intent.getType());
        assertArrayEquals(served("/apk/game_1.0.0.18.apk"), Files.readAllBytes(apk.toPath()));
        // Cancelling the install, then passing through pause and resume, is expected to end in an
        // alert asking for a manual restart. Idling 2 s lets any delayed check run first.
        shadowOf(activity).receiveResult(install.intent, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Install failed, please Restart  Manually and try again",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void unreachableApkShows7001RetryDownloadsItAndAnMd5MismatchShows7002() throws Exception {
        // Saved for the restart below, because the address passed to parseUpdateInfo contains this
        // port.
        int port = server.port();
        server.stop();
        init(null);
        // The update info has the form name#address. The part before # names the file stored in
        // storage, as the later check for game.apk shows.
        UpdateEngine.getInstance(UpdateProgressDialog.class).parseUpdateInfo("game.apk#" + url("/apk/game_1.0.0.18.apk"));
        assertError("7001");
        assertEquals(activity.getString(com.example.commonlib.R.string.NEWAPK_NONEXIST), ui.errorDescText.getText().toString());
        server = UpdateServer.start(port);
        ui.errorButton.performClick();
        // The retried download counts as done once the flow starts an activity for result. peek
        // leaves that request in the queue.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertArrayEquals(served("/apk/game_1.0.0.18.apk"),
                Files.readAllBytes(new File(CommonUtils2.getStoragePath(activity), "game.apk").toPath()));
        // A file that does not match the MD5 in its address is damaged: 7002, and it is not kept.
        UpdateEngine.getInstance(UpdateProgressDialog.class).parseUpdateInfo("bad.apk#" + url("/apk/game_1.0.0.18.apk?md5=0"));
        assertError("7002");
        assertFalse(new File(CommonUtils2.getStoragePath(activity), "bad.apk").exists());
    }

    @Test
    public void unzipResumesFromTheSavedCount() throws Exception {
        init(null);
        mgr.apkVersionManager.beginCheck(null);
        // A saved count of 1 marks the first archive as unpacked already. Only the second is
        // expected to run: one game message carrying 2, and no First/data.txt.
        mgr.apkVersionManager.localConfig.unzippedCount = 1;
        GameConfig.useDefaultConfig = false;
        UnzipManager unzip = UpdateEngine.getInstance(UnzipManager.class);
        // setContext comes before startUnzip, as in each direct use of UnzipManager here.
        unzip.setContext(activity);
        unzip.startUnzip(false);
        waitFor(() -> UnityPlayer.sent.size() == 1);
        assertEquals("2", UnityPlayer.sent.get(0)[2]);
        assertFalse(new File(CommonUtils2.getUnzipTarget(activity), "First/data.txt").exists());
    }

    @Test
    public void unzipThatKeepsFailingReports8001AndWaitsForRetry() throws Exception {
        init(null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null); // the chain's own check has run
        File blocker = new File(CommonUtils2.getUnzipTarget(activity), "First"); // a file where a folder goes
        FileUtils.writeString("", blocker);
        UnzipManager unzip = UpdateEngine.getInstance(UnzipManager.class);
        unzip.setContext(activity);
        unzip.startUnzip(false);
        // Unpacking into a path where a file blocks a folder fails with 8001.
        assertError("8001");
        // The real sleep lets the retries in the background finish, and idling runs their posted
        // toasts, so the toast count is final when it is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, ShadowToast.shownToastCount()); // one a failure, then no more tries
        // With the blocker removed, the error button runs the unzip again. It is expected to
        // complete with two game messages, the second carrying 2.
        blocker.delete();
        ui.errorButton.performClick();
        waitFor(() -> UnityPlayer.sent.size() == 2);
        assertEquals("2", UnityPlayer.sent.get(1)[2]);
    }

    @Test
    public void progressShowsOneStepAtATime() {
        init(null);
        // Step "a" is at 40 when "b" reports 20, and the label keeps showing 40%. Only after "a"
        // reports 100 does "b"'s 20% appear.
        ui.onProgress(3, 40, "a");
        ui.onProgress(5, 20, "b");
        assertEquals("40%", ui.progressLabel.getText().toString());
        ui.onProgress(3, 100, "a");
        ui.onProgress(5, 20, "b");
        assertEquals("20%", ui.progressLabel.getText().toString());
    }
}
