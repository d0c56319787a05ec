/*
 * Runs DownloadTask2 against a local UpdateServer and reduces each run to one outcome string taken
 * from whichever listener method ran last. Together the cases cover a checksum mismatch, a file
 * that is not a zip, an HTTP 404, a refused connection, and an empty target folder afterwards. The
 * server is started once for the class and stopped after all tests.
 */
package my.alvinex.moyu.unzip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.net.SocketException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.UpdateServer;

/** The archive outcomes the managers turn into error codes (x001xxx, xxx5, xxx6). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    static UpdateServer server;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        server = UpdateServer.start(0);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.port() + path;
    }

    /**
     * Binds a free port and closes it on return, so the URL points at a port where nothing listens
     * and connecting fails with a socket error.
     */
    static String closedPortUrl() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/x.zip";
        }
    }

    /**
     * run() is called directly, so all callbacks have arrived before returning. out is an array so
     * the anonymous listener can write to it, and it stays null if no callback fires.
     */
    String archive(String url, File dir) {
        final String[] out = new String[1];
        new DownloadTask2(url, dir.getPath(), new DownloadListener2() {
            public void onProgress(int cur, int total) {}
            public void onFailure(int code) { out[0] = "failure " + code; }
            public void onError(Exception e) { out[0] = e instanceof SocketException ? "socket" : "other"; }
            public void onVerifyFailed(String path) { out[0] = "verify " + new File(path).getName(); }
            public void success() { out[0] = "success"; }
        }).run();
        return out[0];
    }

    @Test
    public void archiveIsVerifiedThenUnzipped() throws Exception {
        File dir = tmp.newFolder();
        String so = "/so/libso_" + UpdateServer.NEW_VERSION + ".zip";
        // The md5 given in the query does not match the served archive, so verification fails and
        // reports that file's name.
        assertEquals("verify libso_1.0.0.18.zip", archive(url(so + "?md5=0123456789abcdef0123456789abcdef"), dir));
        assertEquals("verify game.json", archive(url("/formal/Eng/game.json"), dir)); // not a zip
        assertEquals("failure 404", archive(url("/so/none.zip"), dir));
        assertEquals("socket", archive(closedPortUrl(), dir));
        // None of the four failures leaves anything in the target folder.
        assertArrayEquals(new String[0], dir.list());
    }
}
