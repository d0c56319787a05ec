package my.alvinex.moyu.unzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import my.alvinex.moyu.util.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Merge and so copy: their failures are what SoLibUpdater (5004) and ResourceUpdateManager (3004) report. */
@RunWith(RobolectricTestRunner.class)
public class LocalTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static class Copy implements SoCopyListener {
        String out;
        public void onCopied(File file) { out = file.getName(); }
        public void onCopyError(Exception e) { out = "error"; }
    }

    @Test
    public void soCopyKeepsTreeAndFailsWithoutSource() throws Exception {
        File from = tmp.newFolder("so");
        FileUtils.writeString("new", new File(from, "arm64-v8a/libgame.so"));
        File to = new File(tmp.getRoot(), "lib");
        FileUtils.writeString("old", new File(to, "arm64-v8a/libgame.so"));
        Copy copy = new Copy();
        new SoCopyTask(from, to, copy).run();
        assertEquals("lib", copy.out);
        assertEquals("new", FileUtils.readAll(new java.io.BufferedReader(new java.io.FileReader(new File(to, "arm64-v8a/libgame.so")))));
        new SoCopyTask(new File(tmp.getRoot(), "none"), to, copy).run();
        assertEquals("error", copy.out);
    }

    @Test
    public void mergeOfEmptyFolderFails() throws Exception {
        final String[] out = new String[1];
        File apk = new File(tmp.getRoot(), "merged.apk");
        new ApkMergeTask(tmp.newFolder("unzip"), apk.getPath(), new ApkMergeListener() {
            public void onProgress(int cur, int total) {}
            public void onError() { out[0] = "error"; }
            public void success() { out[0] = "success"; }
        }).run();
        assertEquals("error", out[0]);
        assertFalse(apk.exists());
    }
}
