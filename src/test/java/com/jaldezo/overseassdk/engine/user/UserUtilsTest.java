/*
 * Checks that a tourist account saved through UserUtils reads back unchanged from memory and is
 * written to the overseas_sdk shared-preferences file with the account name in plain text and the
 * password only in its Base64 form.
 */
package com.jaldezo.overseassdk.engine.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UserUtilsTest {

    @Test
    public void touristAccountIsKeptEncodedOnDisk() throws Exception {
        Application app = RuntimeEnvironment.getApplication(); // its onCreate ran initSdk
        UserUtils.getInstance().saveTouristAccount("guest123", "pw123456");
        assertEquals("guest123", UserUtils.getInstance().getTouristAccount());
        assertEquals("pw123456", UserUtils.getInstance().getTouristPwd());

        // what a restarted process reads back
        String stored = new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/overseas_sdk.xml").toPath()));
        // The raw XML file is read instead of going through SharedPreferences, so the check sees
        // the bytes on disk, and the account name must appear there verbatim.
        assertTrue(stored.contains("guest123"));
        // NO_WRAP gives the encoding without a trailing newline, so a plain contains check works.
        // The encoded form must be present and the plain password absent.
        assertTrue(stored.contains(Base64.encodeToString("pw123456".getBytes(), Base64.NO_WRAP)));
        assertFalse(stored.contains("pw123456"));
    }
}
