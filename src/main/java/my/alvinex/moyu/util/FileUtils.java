/*
 * File helpers used by the version records and the unzip and update code: delete a file or a
 * folder, read and write a whole text file, read a JSON file and report the free internal storage.
 */
package my.alvinex.moyu.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

    /**
     * Deletes a file; a folder is deleted with its contents only when recursive is true.
     */
    public static boolean delete(File file, boolean recursive) {
        if (recursive && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child, true);
                }
            }
        }
        return file.delete();
    }

    /**
     * Free internal storage in MB.
     */
    public static long getFreeMemory(Context context) {
        return context.getFilesDir().getUsableSpace() / (1024 * 1024);
    }

    /**
     * The file's JSON object, or an empty object when it can't be read or parsed.
     */
    public static JSONObject readJsonFile(File file) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            return new JSONObject(readAll(reader));
        } catch (IOException | JSONException e) {
            Logger.error("读取json文件失败:" + file.getPath(), e);
            return new JSONObject();
        }
    }

    public static String readAll(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    public static void writeString(String text, File file) {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.error("写入文件失败:" + file.getPath(), e);
        }
    }
}
