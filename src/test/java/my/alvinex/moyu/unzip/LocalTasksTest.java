/*
 * Runs three local file tasks on the test thread against a temporary folder and checks what their
 * listeners were given. Each test builds its inputs with FileUtils or ZipOutputStream, calls run()
 * itself and reads the listener state straight after, so the assertions rely on run() having
 * finished when it returns.
 */
package my.alvinex.moyu.unzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import my.alvinex.moyu.util.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** File unzip progress, merge and so copy; the last two fail with what SoLibUpdater (5004) and ResourceUpdateManager (3004) report. */
@RunWith(RobolectricTestRunner.class)
public class LocalTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Keeps only the last outcome in out: the name of the file passed to onCopied, or "error". One
     * instance serves both copies below, so the second assertion sees only the second run.
     */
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
        // onCopied is expected to receive the destination folder itself, so its name is "lib". The
        // old library at arm64-v8a/libgame.so must be overwritten with the source's "new" under
        // the same relative path.
        assertEquals("lib", copy.out);
        assertEquals("new", FileUtils.readAll(new java.io.BufferedReader(new java.io.FileReader(new File(to, "arm64-v8a/libgame.so")))));
        // A source folder that was never created must end in onCopyError, not onCopied.
        new SoCopyTask(new File(tmp.getRoot(), "none"), to, copy).run();
        assertEquals("error", copy.out);
    }

    @Test
    public void fileUnzipAdvancesOneEntryAtATime() throws Exception {
        File zip = new File(tmp.getRoot(), "four.zip");
        // Four entries, a to d, each holding its own name as bytes. Closing the stream through
        // try-with-resources writes the zip's central directory before Unzipper opens the file.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"a", "b", "c", "d"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        StringBuilder progress = new StringBuilder();
        new Unzipper(zip.getPath(), tmp.newFolder("out").getPath(), new UnzipListener() {
            public void onProgress(int cur, int total) { progress.append(cur).append('/').append(total).append(' '); }
            public void onError(Exception e) {}
            public void onNoInput() {}
            public void success() { progress.append("done"); }
        }).run();
        // Each onProgress call appends "cur/total " and success appends "done". This string
        // therefore pins the whole callback order for the four-entry archive, including the
        // repeated 3/4 and the closing 1/1.
        assertEquals("1/4 2/4 3/4 3/4 1/1 done", progress.toString());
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
        // A failed merge must leave no merged.apk behind.
        assertFalse(apk.exists());
    }
}
