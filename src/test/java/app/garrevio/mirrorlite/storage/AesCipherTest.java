/*
 * Checks AesCipher in both directions. encrypt and decrypt take the key and the text as char
 * arrays and return an object whose getData is the resulting string, or null when the key length,
 * the key or the input is bad.
 */
package app.garrevio.mirrorlite.storage;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {
    private static final String KEY16 = "0123456789abcdef";
    /** "hello" encrypted once with KEY16, so a wrong key fails the same way on every run. */
    private static final String STORED = "QUNBOTJGNjVDNEE1RDA2RdaSxu4xNQRoiFbQvNEupv0=";

    @Test
    public void encryptThenDecryptGivesTheTextBack() {
        // Keys of 16, 24 and 32 chars must all round-trip; a 17-char key is expected to fail
        // below.
        for (String key : new String[]{KEY16, KEY16 + "01234567", KEY16 + KEY16}) {
            String sealed = AesCipher.encrypt(key.toCharArray(), "a#b: c".toCharArray()).getData();
            // The sealed string must differ from the plain text.
            assertNotEquals("a#b: c", sealed);
            assertEquals(key, "a#b: c", AesCipher.decrypt(key.toCharArray(), sealed).getData());
        }
        // A stored ciphertext checks decrypt against a fixed value, not only against output from
        // the same run.
        assertEquals("hello", AesCipher.decrypt(KEY16.toCharArray(), STORED).getData());
    }

    @Test
    public void badKeyOrTextGivesNoData() {
        char[] key17 = (KEY16 + "x").toCharArray();
        assertNull(AesCipher.encrypt(key17, "hello".toCharArray()).getData());
        assertNull(AesCipher.decrypt(key17, STORED).getData());
        // A wrong key of the right length must also give null, not garbled text.
        assertNull(AesCipher.decrypt("fedcba9876543210".toCharArray(), STORED).getData());
        assertNull(AesCipher.decrypt(KEY16.toCharArray(), "not base64!").getData());
    }
}
