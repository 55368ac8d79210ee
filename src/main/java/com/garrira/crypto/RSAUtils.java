/*
 * RSA encryption and decryption with PKCS#1 v1.5 padding through Bouncy Castle, for either key
 * direction. Keys arrive as Base64 text and are parsed as X.509 (public) or PKCS#8 (private)
 * encodings. Input longer than one RSA block is cut into fixed-size chunks, each processed by its
 * own doFinal call, and the results are concatenated. The chunk sizes assume a 2048-bit key.
 */
package com.garrira.crypto;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ArrayUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

final class RSAUtils {

    static {
        // Registering the provider here makes the later getInstance calls with "BC" resolvable
        // before any method runs.
        Security.addProvider(new BouncyCastleProvider());
    }
    
    /**
     * A 2048-bit key has a 256-byte modulus, and PKCS#1 v1.5 padding takes 11 bytes, leaving 245
     * bytes of plaintext per block.
     */
    private static final int max_encrypt_block_size = 245;

    /**
     * Each ciphertext block from a 2048-bit key is exactly 256 bytes, so decryption walks the
     * input in 256-byte steps.
     */
    private static final int max_decrypt_block_size = 256;

    /**
     * encrypt with public key
     * 
     */
    public static byte[] encryptWithPublicKey(String publicKey, byte[] raw)
            throws Exception {
        // A new Cipher is made on every call, so the static methods share no cipher state between
        // threads.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");

        rsa.init(Cipher.ENCRYPT_MODE, getPublicKey(publicKey));

        byte dataReturn[] = null;
        byte[] b;
        // ArrayUtils.subarray clamps the end to the array length. For example, 500 bytes give
        // chunks 0-245, 245-490 and 490-500, producing three 256-byte blocks, 768 bytes in all.
        // Empty input skips the loop and returns null.
        for (int offset = 0; offset < raw.length; offset += max_encrypt_block_size) {
            b = rsa.doFinal(ArrayUtils.subarray(raw, offset, offset
                    + max_encrypt_block_size));
            dataReturn = ArrayUtils.addAll(dataReturn, b);
        }
        return dataReturn;
    }

    /**
     * encrypt with private key
     * 
     */
    public static byte[] encryptWithPrivateKey(String privateKey, byte[] raw)
            throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");

        // Output made with the private key is meant to be recovered by decryptWithPublicKey with
        // the matching public key.
        rsa.init(Cipher.ENCRYPT_MODE, getPrivateKey(privateKey));

        byte dataReturn[] = null;
        byte[] b;
        for (int offset = 0; offset < raw.length; offset += max_encrypt_block_size) {

            b = rsa.doFinal(ArrayUtils.subarray(raw, offset, offset
                    + max_encrypt_block_size));
            dataReturn = ArrayUtils.addAll(dataReturn, b);
        }
        
        return dataReturn;
    }

    /**
     * decrypt use public key.
     * 
     */
    public static byte[] decryptWithPublicKey(String publicKey, byte[] raw)
            throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");

        rsa.init(Cipher.DECRYPT_MODE, getPublicKey(publicKey));

        byte dataReturn[] = null;
        byte[] b;
        // The ciphertext is expected as a run of whole 256-byte blocks, as the encrypt methods
        // produce.
        for (int offset = 0; offset < raw.length; offset += max_decrypt_block_size) {
            b = rsa.doFinal(ArrayUtils.subarray(raw, offset, offset
                    + max_decrypt_block_size));
            dataReturn = ArrayUtils.addAll(dataReturn, b);
        }
        return dataReturn;

    }

    /**
     * decrypt use private key.
     * 
     */
    public static byte[] decryptWithPrivateKey(String privateKey, byte[] raw)
            throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");

        rsa.init(Cipher.DECRYPT_MODE, getPrivateKey(privateKey));

        byte dataReturn[] = null;
        byte[] b;
        for (int offset = 0; offset < raw.length; offset += max_decrypt_block_size) {
            b = rsa.doFinal(ArrayUtils.subarray(raw, offset, offset
                    + max_decrypt_block_size));
            dataReturn = ArrayUtils.addAll(dataReturn, b);
        }
        return dataReturn;
    }

    /**
     * Get public key.
     * 
     */
    private static PublicKey getPublicKey(String publicKey) {
        PublicKey pk = null;
        // Any decoding or parsing failure is logged and rethrown unchecked, so callers see a
        // RuntimeException rather than a null key.
        try {
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(
                    Base64.decodeBase64(publicKey));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
            pk = keyFactory.generatePublic(x509EncodedKeySpec);
        } catch (Exception e) {
            Logger.error(RSAUtils.class, e.getMessage(), e);
            throw new RuntimeException(e);
        } 
        return pk;
    }

    /**
     * Get private key.
     * 
     */
    private static PrivateKey getPrivateKey(String privateKey) {
        PrivateKey pk = null;
        try {
            // Private keys must be PKCS#8-encoded DER after Base64 decoding; an X.509 public key
            // here fails in generatePrivate.
            PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(
                    Base64.decodeBase64(privateKey));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
            pk = keyFactory.generatePrivate(pkcs8EncodedKeySpec);
        } catch (Exception e) {
            Logger.error(RSAUtils.class, e.getMessage(), e);
            throw new RuntimeException(e);
        } 
        return pk;
    }

}
