/*
 * Wraps Android Base64 for byte arrays and strings, mapping null or empty input to an empty result
 * in both directions.
 */
package app.config;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Utils {

    /**
     * 是否 Base64 字符串为空
     */
    private static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Base64 编码的字符串转换为字节数组
     */
    public static byte[] decodeBase64(String base64) {
        if (isEmpty(base64)) {
            return new byte[0];
        } else {
            // Spaces are removed before decoding.
            return Base64.decode(base64.replace(" ", "").getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        }
    }

    /**
     * 字节数组转换为 Base64 编码的字符串
     */
    public static String encodeBase64(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        // DEFAULT inserts line breaks into long output and ends it with a newline.
        return new String(Base64.encode(bytes, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

}
