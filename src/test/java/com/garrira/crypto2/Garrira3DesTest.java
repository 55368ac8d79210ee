/*
 * Tests Garrira3Des with one shared 24-byte key, covering text round trips and rejection of a
 * short key. It also covers stream wrapping in both pairings: an encrypting output stream read
 * back through a decrypting input stream, and an encrypting input stream written into a decrypting
 * output stream.
 */
package com.garrira.crypto2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class Garrira3DesTest {

    /**
     * 24 bytes is the full 3DES key length of three 8-byte DES keys.
     */
    private final Garrira3Des des = new Garrira3Des("0123456789abcdefghijklmn".getBytes());

    @Test
    public void encryptsAndDecryptsText() throws Exception {
        String text = "Grüße, 签名 and 3DES";
        assertEquals(text, new String(des.decrypt(des.encrypt(text)), "UTF-8"));
        // decrypt is also given the ciphertext as a Base64 string and must give the same UTF-8
        // text.
        assertEquals(text, new String(des.decrypt(Base64.encodeBase64String(des.encrypt(text))), "UTF-8"));
    }

    @Test
    public void shortKeyFailsWithoutShowingTheText() throws Exception {
        try {
            // A 10-byte key is too short for 3DES, and the exception message must not include the
            // plaintext.
            new Garrira3Des("0123456789".getBytes()).encrypt("secret text");
            fail();
        } catch (GarriraCryptoException e) {
            assertFalse(e.getMessage().contains("secret text"));
        }
    }

    @Test
    public void streamsRoundTrip() throws Exception {
        byte[] text = "a text longer than one 3DES block of eight bytes".getBytes("UTF-8");

        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        OutputStream os = des.encryptOutputStream(encrypted);
        os.write(text);
        // The stream is closed before its bytes are taken so that all encrypted output, including
        // the last block, is in the buffer.
        os.close();
        InputStream is = des.decryptInputStream(new ByteArrayInputStream(encrypted.toByteArray()));
        assertArrayEquals(text, readAll(is));

        // This is the reverse pairing, where ciphertext is pulled from an encrypting input stream
        // and pushed through a decrypting output stream.
        byte[] read = readAll(des.encryptInputStream(new ByteArrayInputStream(text)));
        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        os = des.decryptOutputStream(decrypted);
        os.write(read);
        os.close();
        assertArrayEquals(text, decrypted.toByteArray());
    }

    private static byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16];
        // The loop reads 16 bytes at a time and ends when read returns -1 at end of stream or 0.
        for (int n; (n = is.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        is.close();
        return out.toByteArray();
    }
}
