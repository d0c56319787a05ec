/*
 * Stand-in for the game's update server (not the real one): serves, on this machine, the version
 * list and the archives it names, all made as small files in a temporary folder at start.
 *
 *   UpdateServer s = UpdateServer.start(0);           plain HTTP on 127.0.0.1 (0 = ephemeral port)
 *   UpdateServer s = UpdateServer.start(443, ssl);    HTTPS with the caller's SSLContext (its
 *                                                     certificate names the host, update.example)
 *   s.port(); s.stop();
 *
 * GET /formal/Eng/game.json gives the version list as Base64 text: {"VersionList":[entry,...]},
 * one entry keyed by the APK version (1.0.0.17) and one keyed "default", both offering version
 * 1.0.0.18 of the native library, dex, resources and SpecialRes. With newerApk set, the first
 * entry is keyed 1.0.0.18 instead: the running APK then takes "default", which offers a newer APK. Archive URLs in it are absolute,
 * made from the request's scheme and Host header, and carry each archive's MD5 as ?md5=<hex>.
 * Entry fields: version, androidAssestVersion, specialResVersion, configVersion, url + fileName
 * (SpecialRes.zip), soVersion, soUrl, dexVersion, dexUrl, assetsUrl, assetsSize (bytes), sourceApk
 * (boolean), apkUrl ("path#url", the APK served at /apk/game_1.0.0.18.apk). The archive paths serve the files of the folder; anything else
 * is 404.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;

public class UpdateServer {

    public static final String APK_VERSION = "1.0.0.17";
    public static final String NEW_VERSION = "1.0.0.18";
    static final String LIST_PATH = "/formal/Eng/game.json";

    private final HttpServer server;
    private final boolean https;
    private final File root;
    /** Archive path -> MD5 of its content, taken when the archive was made. */
    private final Map<String, String> md5s = new LinkedHashMap<String, String>();
    /** The fields of the served entries but "version". */
    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();
    public volatile boolean newerApk;

    public static UpdateServer start(int port) throws IOException {
        return start(port, null);
    }

    public static UpdateServer start(int port, SSLContext ssl) throws IOException {
        return new UpdateServer(port, ssl);
    }

    private UpdateServer(int port, SSLContext ssl) throws IOException {
        root = Files.createTempDirectory("updateserver").toFile();
        archive("/so/libso_" + NEW_VERSION + ".zip", "libgame.so");
        archive("/dex/dex_" + NEW_VERSION + ".zip", "classes.dex");
        archive("/res/HotRes_" + NEW_VERSION + ".zip", "assets/hotres.txt");
        archive("/formal/Eng/SpecialRes.zip", "SpecialRes/version.txt");
        archive("/apk/game_" + NEW_VERSION + ".apk", "assets/version.txt");
        String res = "/res/HotRes_" + NEW_VERSION + ".zip";
        fields.put("androidAssestVersion", NEW_VERSION);
        fields.put("specialResVersion", NEW_VERSION);
        fields.put("configVersion", "1");
        fields.put("url", "{base}/formal/Eng/");
        fields.put("fileName", "SpecialRes.zip?md5=" + md5s.get("/formal/Eng/SpecialRes.zip"));
        fields.put("soVersion", NEW_VERSION);
        fields.put("soUrl", url("/so/libso_" + NEW_VERSION + ".zip"));
        fields.put("dexVersion", NEW_VERSION);
        fields.put("dexUrl", url("/dex/dex_" + NEW_VERSION + ".zip"));
        fields.put("assetsUrl", url(res));
        fields.put("assetsSize", new File(root, res).length());
        fields.put("sourceApk", true);
        fields.put("apkUrl", "game_" + NEW_VERSION + ".apk#" + url("/apk/game_" + NEW_VERSION + ".apk"));
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        https = ssl != null;
        if (https) {
            HttpsServer s = HttpsServer.create(address, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = s;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops serving and deletes the folder of served files. */
    public void stop() {
        server.stop(0);
        delete(root);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private String url(String path) {
        return "{base}" + path + "?md5=" + md5s.get(path);
    }

    /** A zip at path holding one small file named entry; its MD5 is kept for the version list. */
    private void archive(String path, String entry) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write((entry + " " + NEW_VERSION + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            md5s.put(path, String.format("%032x", new BigInteger(1, digest)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** An entry keyed by version; "{base}" stands for the server's address as the client named it. */
    private String entry(String version) {
        StringBuilder sb = new StringBuilder("{\"version\":\"" + version + "\"");
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            Object v = e.getValue();
            sb.append(",\"").append(e.getKey()).append("\":")
                    .append(v instanceof String ? "\"" + v + "\"" : String.valueOf(v));
        }
        return sb.append('}').toString();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = null;
        if (LIST_PATH.equals(path)) {
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = (https ? "https://" : "http://") + (host != null ? host : "127.0.0.1:" + port());
            String list = ("{\"VersionList\":[" + entry(newerApk ? NEW_VERSION : APK_VERSION) + "," + entry("default") + "]}").replace("{base}", base);
            body = Base64.getEncoder().encode(list.getBytes(StandardCharsets.UTF_8));
        } else if (md5s.containsKey(path)) {
            body = Files.readAllBytes(new File(root, path).toPath());
        }
        if (body == null || !"GET".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, body.length);
            // The APK comes in two halves a second apart, as over a slow link, so that its
            // download's progress shows.
            int half = path.startsWith("/apk/") ? body.length / 2 : 0;
            try (OutputStream out = ex.getResponseBody()) {
                if (half > 0) {
                    out.write(body, 0, half);
                    out.flush();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                out.write(body, half, body.length - half);
            }
        }
        ex.close();
    }
}
