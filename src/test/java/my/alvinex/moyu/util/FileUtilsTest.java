package my.alvinex.moyu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Version records: a missing or broken file reads as an empty object, never null. */
    @Test
    public void jsonRecordRoundTripAndFallback() throws Exception {
        File file = new File(tmp.getRoot(), "version/WBVersion.txt");
        assertEquals(0, FileUtils.readJsonFile(file).length());
        FileUtils.writeString("{\"a\":1}", file);
        assertEquals(1, FileUtils.readJsonFile(file).getInt("a"));
        FileUtils.writeString("{broken", file);
        assertEquals(0, FileUtils.readJsonFile(file).length());
    }

    /** The temp folder is cleared recursively; a plain delete leaves a full folder. */
    @Test
    public void deleteRecursiveOnlyWhenAsked() {
        File dir = new File(tmp.getRoot(), "temp");
        FileUtils.writeString("x", new File(dir, "a/b.txt"));
        assertFalse(FileUtils.delete(dir, false));
        assertTrue(FileUtils.delete(dir, true));
        assertFalse(dir.exists());
    }
}
