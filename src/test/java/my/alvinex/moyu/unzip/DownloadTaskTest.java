package my.alvinex.moyu.unzip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.SocketException;

import my.alvinex.moyu.codec.ContentDecoder;
import my.alvinex.moyu.util.FileUtils;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.UpdateServer;

/** The outcomes the managers turn into error codes (1001xxx/1003, x001xxx, xxx5/xxx6). */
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

    static String closedPortUrl() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/x.zip";
        }
    }

    String list(String url) {
        final String[] out = new String[1];
        new DownloadTask(url, new DownloadListener() {
            public void onSuccess(InputStream ins) {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(ins))) {
                    out[0] = ContentDecoder.decode(FileUtils.readAll(r));
                } catch (Exception e) {
                    out[0] = e.toString();
                }
            }
            public void onFailure(int code) { out[0] = "failure " + code; }
            public void onException(Exception ex) { out[0] = ex instanceof SocketException ? "socket" : "other"; }
        }).run();
        return out[0];
    }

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
    public void versionListOutcomes() throws Exception {
        JSONObject entry = new JSONObject(list(url("/formal/Eng/game.json"))).getJSONArray("VersionList").getJSONObject(0);
        assertEquals(UpdateServer.APK_VERSION, entry.getString("version"));
        File dir = tmp.newFolder();
        assertEquals("success", archive(entry.getString("soUrl"), dir)); // its md5 matches
        assertArrayEquals(new String[] {"libgame.so"}, dir.list());
        assertEquals("failure 404", list(url("/formal/Eng/none.json")));
        assertEquals("socket", list(closedPortUrl()));
    }

    @Test
    public void archiveIsVerifiedThenUnzipped() throws Exception {
        File dir = tmp.newFolder();
        String so = "/so/libso_" + UpdateServer.NEW_VERSION + ".zip";
        assertEquals("verify libso_1.0.0.18.zip", archive(url(so + "?md5=0123456789abcdef0123456789abcdef"), dir));
        assertEquals("verify game.json", archive(url("/formal/Eng/game.json"), dir)); // not a zip
        assertEquals("failure 404", archive(url("/so/none.zip"), dir));
        assertEquals("socket", archive(closedPortUrl(), dir));
        assertArrayEquals(new String[0], dir.list());
    }
}
