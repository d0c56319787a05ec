/*
 * Undoes the transport encoding of the server's version list: the list travels as Base64 text.
 */
package my.alvinex.moyu.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import my.alvinex.moyu.util.Logger;

public class ContentDecoder {

    /**
     * The decoded text; text that is not Base64 gives "", which the JSON parser then rejects.
     */
    public static String decode(String content) {
        try {
            return new String(Base64.decode(content.trim(), Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            Logger.error("版本列表解码失败", e);
            return "";
        }
    }
}
