/*
 * Tests RSAUtils round trips with a 2048-bit RSA pair made once per class and passed as Base64
 * strings. Text is encrypted with one key and decrypted with the other, in both directions, and a
 * truncated key must fail.
 */
package com.garrira.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.apache.commons.codec.binary.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

public class RSAUtilsTest {

    private static String privateKey;
    private static String publicKey;

    /**
     * 300 'x' characters plus " several blocks" make 315 ASCII bytes, more than the 256-byte
     * modulus of a 2048-bit key, so the text cannot fit in one RSA block.
     */
    private static final String TEXT = new String(new char[300]).replace('\0', 'x') + " several blocks";

    @BeforeClass
    public static void makeKeyPair() throws Exception {
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
        keyPairGen.initialize(2048);
        KeyPair keyPair = keyPairGen.generateKeyPair();
        // getEncoded gives PKCS#8 bytes for the private key and X.509 bytes for the public key,
        // and both are stored as Base64.
        privateKey = Base64.encodeBase64String(keyPair.getPrivate().getEncoded());
        publicKey = Base64.encodeBase64String(keyPair.getPublic().getEncoded());
    }

    @Test
    public void encryptsWithEitherKeyAcrossBlocks() throws Exception {
        byte[] raw = TEXT.getBytes("UTF-8");
        byte[] viaPublic = RSAUtils.decryptWithPrivateKey(privateKey, RSAUtils.encryptWithPublicKey(publicKey, raw));
        assertEquals(TEXT, new String(viaPublic, "UTF-8"));
        byte[] viaPrivate = RSAUtils.decryptWithPublicKey(publicKey, RSAUtils.encryptWithPrivateKey(privateKey, raw));
        assertEquals(TEXT, new String(viaPrivate, "UTF-8"));

        // Leading zero bytes check that decryption returns the exact original length, not a
        // shorter array with the zeros lost.
        byte[] leadingZeros = { 0x00, 0x00, 0x38, 0x26 };
        assertArrayEquals(leadingZeros, RSAUtils.decryptWithPrivateKey(privateKey,
                RSAUtils.encryptWithPublicKey(publicKey, leadingZeros)));
    }

    @Test(expected = RuntimeException.class)
    public void malformedKeyFails() throws Exception {
        // Keeping only the first 100 Base64 characters leaves an incomplete key, which is expected
        // to surface as a RuntimeException.
        RSAUtils.encryptWithPublicKey(publicKey.substring(0, 100), TEXT.getBytes("UTF-8"));
    }
}
