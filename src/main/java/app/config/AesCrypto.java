/*
 * Encrypts strings with AES in CBC mode under a fixed key and IV, returning Base64 text, and
 * decrypt reverses it. With no cipher padding, encrypt fills the UTF-8 bytes with zeros up to a
 * whole 16-byte block, and decrypt strips trailing NUL characters, so the two methods only
 * round-trip with each other. Failures are logged and rethrown as IllegalStateException.
 */
package app.config;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import logging.Logger;

public class AesCrypto {

    /**
     * Both methods build the key from these UTF-8 bytes, so changing it leaves earlier ciphertexts
     * unreadable.
     */
    private static final String KEY = "YOUR_AES_KEY_16B"; // 16字节密钥（128位）

    /**
     * The same IV serves every call and must be 16 bytes, one AES block.
     */
    private static final String IV = "ypbtwi4sqt25bgst";    // 16字节IV

    public static byte[] decodeBase64(String s) {
        return Base64Utils.decodeBase64(s);
    }

    public static String encodeBase64(byte[] bytes) {
        return Base64Utils.encodeBase64(bytes);
    }

    /**
     * @param sSrc 源值，即需要加密的明文
     * @return 返回加密后Base64编码的字符串
     */
    public static String encrypt(String sSrc) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            int blockSize = cipher.getBlockSize();
            byte[] dataBytes = sSrc.getBytes(StandardCharsets.UTF_8);

            int plaintextLength = dataBytes.length;
            // Rounds the length up to whole blocks: 20 bytes become 32 and 16 stay 16. The added
            // bytes stay zero from array creation.
            if (plaintextLength % blockSize != 0) {
                plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
            }
            byte[] plaintext = new byte[plaintextLength];
            System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);

            SecretKeySpec keySpec = new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            byte[] encrypted = cipher.doFinal(plaintext);

            // trim drops the trailing newline that Base64.DEFAULT appends.
            String result = Base64Utils.encodeBase64(encrypted).trim();
            Logger.debug(" encryptAES");
            return result;
        } catch (Exception e) {
            Logger.log(" error:" + e);
            throw new IllegalStateException("encryptAES failed", e);
        }
    }

    /**
     * @param sSrc 使用BASE64加密后的字符串
     * @return 解密后的字符串
     */
    public static String decrypt(String sSrc) {
        try {
            byte[] encrypted1 = Base64Utils.decodeBase64(sSrc);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(IV.getBytes("UTF-8"));
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            byte[] original = cipher.doFinal(encrypted1);
            String originalString = new String(original, "UTF-8");
            Logger.debug(" decryptAES");
            // Strips the zero fill added by encrypt; a plaintext that itself ended in NUL
            // characters loses them too.
            return originalString.replaceAll("\0+\\z", "");
        } catch (Exception e) {
            Logger.log(" error:" + e);
            throw new IllegalStateException("decryptAES failed", e);
        }
    }
}
