/*
 * Checks that BaseFragment runs its subclass hooks in a fixed order, and that
 * CommonHeathyDialogFragment shows under its tag. Page finds its layout by name through
 * CommonUtils.getLayoutRes and logs each hook call, reading a text from the inflated layout. Once
 * Page is added, the calls must be view, then listener, then data. The dialog is then shown with
 * System.err captured, so the test can tell no ClassNotFoundException was printed. After the
 * looper runs, the dialog must be showing and be found under "tip".
 */
package com.jaldezo.overseassdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.jaldezo.overseassdk.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    /**
     * A fragment must be a public static class with a no-argument constructor, so the
     * FragmentManager can recreate it.
     */
    public static class Page extends BaseFragment {
        final List<String> calls = new ArrayList<>();

        protected int getLayoutId() { return CommonUtils.getLayoutRes(requireContext(), "activity_contact_us"); }
        protected void initView() { calls.add("view " + ((TextView) findViewById("tv_contact_emal")).getText()); }
        protected void initListener() { calls.add("listener"); }
        protected void initData() { calls.add("data"); }
    }

    @Test
    public void fragmentInitsInOrderAndDialogShowsUnderItsTag() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager fm = host.getSupportFragmentManager();
        Page page = new Page();
        // commitNow runs the transaction at once, so all three hooks have run before the
        // assertion.
        fm.beginTransaction().add(android.R.id.content, page).commitNow();
        assertEquals(Arrays.asList("view support@example.com", "listener", "data"), page.calls);

        CommonHeathyDialogFragment dialog = new CommonHeathyDialogFragment();
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed));
        // System.err is put back in finally even if show throws, so later output still reaches the
        // console.
        try {
            dialog.show(fm, "tip");
        } finally {
            System.setErr(err);
        }
        assertFalse(printed.toString().contains("ClassNotFoundException")); // the reflective step found its class
        // Running the posted work lets the dialog fragment create and show its Dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, fm.findFragmentByTag("tip"));
        assertTrue(dialog.getDialog().isShowing());
        // The two fragments are Page and the dialog.
        assertEquals(2, fm.getFragments().size());
    }
}
