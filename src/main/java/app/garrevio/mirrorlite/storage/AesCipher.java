/*
 * AES in CBC mode with PKCS5 padding over Base64 text, keyed directly by the UTF-8 bytes of a 16,
 * 24 or 32 char password. encrypt draws 8 random bytes, turns them into 16 hex characters, and
 * uses those characters' 16 UTF-8 bytes as the IV, writing them in front of the cipher text.
 * decrypt reads the first 16 decoded bytes back as the IV. Both return an AesCipher whose getData
 * gives the resulting text, or null when any step throws.
 */
package app.garrevio.mirrorlite.storage;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private String data;
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex digits, high nibble first; for example, 0x3F gives 3F,
     * so the output is twice as long as the input.
     */
    private static String toHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so both nibble lookups
            // index 0 to 15.
            int byteValue = bytes[j] & 0xFF;
            hex[j * 2] = HEX_DIGITS[byteValue >>> 4];
            hex[j * 2 + 1] = HEX_DIGITS[byteValue & 0x0F];
        }
        return new String(hex);
    }

    /**
     * Decrypts Base64 text whose first 16 bytes are the IV.
     * On failure the result holds no data.
     */
    public static AesCipher decrypt(char[] password, String encryptedText) {
        try {
            if(isInvalidKeyLength(password))
                throw new Exception("Secret key's length must be 128, 192 or 256 bits");
            byte[] encrypted = Base64.decode(encryptedText, Base64.DEFAULT);
            IvParameterSpec ivspec = new IvParameterSpec(encrypted, 0, 16);
            SecretKeySpec secretKey = new SecretKeySpec(AesCipher.toUtf8Bytes(password), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivspec);
            // The cipher text starts after the 16 IV bytes; the decrypted bytes become a String in
            // the platform default charset.
            String decryptedText = new String(cipher.doFinal(encrypted, 16, encrypted.length - 16));
            return new AesCipher(toHex(ivspec.getIV()), decryptedText, null);
        } catch (Throwable t) {
            t.printStackTrace();
            return new AesCipher(null, null, t.getMessage());
        }
    }

    /**
     * Encrypts with a random hex IV, which is put in front of the cipher text
     * before Base64 encoding. On failure the result holds no data.
     */
    public static AesCipher encrypt(char[] password, char[] textToEncrypt) {
        String iv = null;
        try {
            if (isInvalidKeyLength(password))
                throw new Exception("Secret key's length must be 128, 192 or 256 bits");
            SecureRandom random = new SecureRandom();
            // 8 bytes give 16 hex characters, and each ASCII hex character is one UTF-8 byte, so
            // the IV is exactly the 16 bytes that AES-CBC needs.
            byte[] ivBytes = new byte[8];
            random.nextBytes(ivBytes);
            iv = AesCipher.toHex(ivBytes);
            byte[] ivBytesUTF8 = iv.getBytes(StandardCharsets.UTF_8);
            IvParameterSpec ivspec = new IvParameterSpec(ivBytesUTF8);
            SecretKeySpec secretKey = new SecretKeySpec(AesCipher.toUtf8Bytes(password), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivspec);
            byte[] encryptedText = cipher.doFinal(AesCipher.toUtf8Bytes(textToEncrypt));
            ByteBuffer byteBuffer = ByteBuffer.allocate(ivBytesUTF8.length + encryptedText.length);
            byteBuffer.put(ivBytesUTF8);
            byteBuffer.put(encryptedText);
            String encoded = Base64.encodeToString(byteBuffer.array(), Base64.DEFAULT);
            return new AesCipher(iv, encoded, null);
        } catch (Throwable t) {
            t.printStackTrace();
            return new AesCipher(iv, null, t.getMessage());
        }
    }

    private static boolean isInvalidKeyLength(char[] password) {
        // Lengths are counted in chars; for ASCII passwords they equal the key size in bytes, so
        // 16 chars give AES-128.
        return (password.length != 16) && (password.length != 24) && (password.length != 32);
    }

    private static byte[] toUtf8Bytes(char[] input) {
        final CharBuffer cb = CharBuffer.wrap(input);
        final Charset utf8 = Charset.forName("UTF-8");
        ByteBuffer bb = utf8.encode(cb);
        byte[] bytes = Arrays.copyOfRange(bb.array(), bb.position(), bb.limit());
        // The encoder's backing array is zeroed after copying, so the key or text bytes remain
        // only in the returned copy.
        Arrays.fill(bb.array(), (byte) 0);
        return bytes;
    }

    // Only the resulting text is kept; iv and error are not stored.
    private AesCipher(String iv, String text, String error) {
        this.data = text;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return this.getData();
    }
}
