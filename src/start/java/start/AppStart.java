/*
 * The start (host glue, not app code; run by `mvn -Pstart test`, outside the test suite). Android
 * is the app's host; here Robolectric is. It starts the stand-in servers on this machine, boots the
 * app from its manifest (HTApplication first), launches SplashActivity and lets the app go its own
 * way: the permissions are granted as a user grants them and the update flow runs against the
 * update server (update.example is this machine, by the hosts file the profile makes). It prints
 * each screen reached and what the update screen shows, and saves a PNG of each screen.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solrenor.aycs.en.FirstActivity;
import com.solrenor.aycs.en.MainActivity;
import com.solrenor.aycs.en.SplashActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.AccountServer;
import stubserver.UpdateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * ConscryptMode OFF keeps the JVM's own security providers instead of installing Conscrypt. NATIVE
 * graphics lets save draw the real pixels of each window rather than a blank bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStart {
    /**
     * The folder must already hold update.p12 when the class starts, and every PNG is written into
     * it.
     */
    private static final File OUT = new File(System.getProperty("startDir", "target/start"));
    /**
     * Both servers are shared by the one test. They are started once before it and stopped once
     * after it.
     */
    private static AccountServer account;
    private static UpdateServer update;
    /** What a user presses when it appears: the update offer, and "restart later" to play now. */
    private static final List<String> PRESSES = Arrays.asList("update", "later");
    /**
     * The last text printed. report prints only when the text differs from this, and screen
     * empties it so a new screen always prints once.
     */
    private String shown = "";
    /**
     * The AlertDialog already accepted. Without it, a dialog still showing on the next 50 ms poll
     * would be clicked again.
     */
    private Dialog answered;
    /**
     * Views seen on the previous poll. A button is pressed only on the poll where it first shows,
     * not on every poll while it stays up; if it hides and shows again, it is pressed again.
     */
    private Set<View> visible = new HashSet<>();

    @BeforeClass
    public static void startServers() throws Exception {
        // The same password opens the PKCS12 store and unlocks its key.
        char[] pass = "launcher".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(OUT, "update.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only the server's own key managers are given; the null trust managers and null random
        // take the defaults.
        tls.init(kmf.getKeyManagers(), null, null);
        account = AccountServer.start(18080);   // the manifest's SERVER_URL
        // Port 443 is the default for https, so the address needs no port.
        update = UpdateServer.start(443, tls);  // https://update.example/ (FirstActivity's address)
        System.out.println("servers: account http://127.0.0.1:18080/, update https://update.example/");
    }

    @AfterClass
    public static void stopServers() {
        account.stop();
        update.stop();
    }

    @Test
    public void start() throws Exception {
        // The application is the one from the manifest, so its own start-up has already run here.
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // The launcher intent from the manifest goes to SplashActivity, so it starts as a launch
        // from the home screen would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = screen(Robolectric.buildActivity(SplashActivity.class, launch).setup().get(), "splash");
        // Robolectric records started activities but does not create them, so each next screen is
        // built from the intent the previous one started. Splash gets 10 s to hand over.
        Activity first = screen(Robolectric.buildActivity(FirstActivity.class, next(splash, 10)).setup().get(), "first");
        // This is null when FirstActivity asked for no permission; the grant step is then skipped.
        ShadowActivity.PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            System.out.println("permissions granted: " + String.join(", ", asked.requestedPermissions));
            // new int[n] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
            // requested permission is answered as granted.
            first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[asked.requestedPermissions.length]);
        }
        // 180 s bounds the whole update flow, downloads and unzipping included, before
        // MainActivity must be started.
        Intent toMain = next(first, 180);
        Activity main = screen(Robolectric.buildActivity(MainActivity.class, toMain).setup().get(), "main");
        // Each recorded message is a String array, printed joined with spaces.
        for (String[] message : UnityPlayer.sent) {
            System.out.println("  game received: " + String.join(" ", message));
        }
        assertEquals(MainActivity.class, main.getClass());
    }

    /** Runs the app (main looper and its own threads) until it starts the next screen. */
    private Intent next(Activity from, int seconds) throws Exception {
        // The deadline is wall-clock time. Each pass takes at least the 50 ms sleep, so 180 s
        // allows at most about 3600 polls.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            // With the main looper paused, posted work runs only when its clock is moved on. The
            // progress, error and toast posts of CommonUtils2's main handler reach UpdateScreen
            // here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A real sleep gives the app's worker threads time to download and unzip. Without it
            // the loop would only spin the looper's clock.
            Thread.sleep(50);
            report(from, true);
            // This removes the intent from the queue, so each started intent is seen once.
            Intent started = shadowOf(from).getNextStartedActivity();
            if (started == null) {
                continue;
            }
            // Only an intent naming a component is taken as the next screen. Others, such as a
            // request for a system screen, are printed and polling goes on.
            if (started.getComponent() != null) {
                return started;
            }
            System.out.println("  asks for: " + started);
        }
        throw new AssertionError("no next screen after " + from.getClass().getSimpleName());
    }

    /** Prints what the screen (and a dialog over it) shows when it changes; accepts a dialog as a user would. */
    private void report(Activity activity, boolean user) throws Exception {
        StringBuilder text = new StringBuilder();
        List<View> views = new ArrayList<>();
        // Only the activity's views are collected for pressing. The dialog's views go to a
        // throwaway list and are handled only through its positive button below.
        texts(activity.getWindow().getDecorView(), text, views);
        // The latest dialog may already be dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append(" | dialog:");
            texts(dialog.getWindow().getDecorView(), text, new ArrayList<>());
        }
        if (!text.toString().equals(shown)) {
            shown = text.toString();
            System.out.println("  " + activity.getClass().getSimpleName() + " shows:" + shown);
            // Every change is saved to the same update.png, which ends up holding the last state
            // shown. The first report from screen passes user false, so nothing is saved or
            // pressed then.
            if (user && !shown.isEmpty()) {
                save(activity, "update");
            }
        }
        for (View view : views) {
            if (user && view instanceof Button && !visible.contains(view)
                    && PRESSES.contains(((Button) view).getText().toString().toLowerCase())) {
                System.out.println("  pressed: " + ((Button) view).getText());
                view.performClick();
            }
        }
        // The set is replaced after pressing, so the next poll compares against this one.
        visible = new HashSet<>(views);
        if (user && dialog instanceof AlertDialog && dialog.isShowing() && dialog != answered) {
            answered = dialog;
            View ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            // A dialog with no visible positive button is only printed, never closed.
            if (ok != null && ok.getVisibility() == View.VISIBLE) {
                System.out.println("  pressed: " + ((TextView) ok).getText());
                ok.performClick();
            }
        }
    }

    /**
     * Walks depth first. A view that is INVISIBLE or GONE cuts off its whole subtree, so hidden
     * panels neither print nor get pressed. A title "Update" above a button "Later" gives "
     * [Update] [Later]".
     */
    private static void texts(View view, StringBuilder out, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        views.add(view);
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out, views);
            }
        }
    }

    private Activity screen(Activity activity, String name) throws Exception {
        assertNotNull(activity);
        System.out.println("screen: " + activity.getClass().getName());
        // idle runs only the tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
        shown = "";
        report(activity, false);
        save(activity, name);
        return activity;
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a window not yet laid out still gets a
        // 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(OUT, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }
}
