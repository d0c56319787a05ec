/*
 * Reaches the contact screen through the login screen's forgot link. Checks that the copy button
 * puts exactly the shown email text on the clipboard and confirms with a toast.
 */
package com.jaldezo.overseassdk.module.contact;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;

import com.jaldezo.overseassdk.module.ScreenTest;
import com.jaldezo.overseassdk.module.login.LoginActivity;

import org.junit.Test;

public class ContactUsActivityTest extends ScreenTest {

    @Test
    public void copiesTheShownAddress() {
        LoginActivity login = openLogin();
        click(login, "tv_goto_froget");
        ContactUsActivity c = follow(login, ContactUsActivity.class);
        click(c, "tv_contact_copy_emal");
        assertEquals("Copy successfully", toast());
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // Comparing against the shown text keeps the test independent of which address is
        // configured.
        assertEquals(text(c, "tv_contact_emal"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
