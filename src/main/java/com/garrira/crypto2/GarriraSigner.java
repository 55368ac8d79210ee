/*
 * Produces and checks RSA signatures over plain text or over a parameter map flattened into a
 * sorted key=value string. Signing hashes the content's bytes in the configured charset with
 * SHA-256, encrypts the 32-byte digest with the RSA private key through the BouncyCastle provider
 * using PKCS#1 padding, and Base64-encodes the result. The result can optionally be prefixed by
 * the sign type and private-key version, separated by spaces. Validation splits that prefix off,
 * rejects a mismatched type or version, decrypts with the public key, and compares the bytes to a
 * fresh digest of the content. Keys are parsed once in the constructor and held in fields that
 * every later call reads, so no other setup is needed before use.
 */
package com.garrira.crypto2;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class GarriraSigner {
    
    /**
     * Key length in bits; the block limits below and the default sign type are derived from it, so
     * changing it also changes the signature prefix.
     */
    public static final int KEY_SIZE = 2048;
    
    public static final String DEFAULT_CHARSET = "UTF-8";
    
    /**
     * Evaluates to "sha256withrsa2048"; validateSign compares a received prefix with it ignoring
     * case.
     */
    public static final String DEFAULT_SIGN_TYPE = "sha256withrsa" + KEY_SIZE;
    
    /**
     * PKCS#1 v1.5 padding takes 11 bytes of a 256-byte modulus block, leaving 245 bytes of input
     * per RSA operation.
     */
    public static final int MAX_ENCRYPT_BLOCK_SIZE = KEY_SIZE / 8 - 11;

    /**
     * Each RSA output block is the full 256-byte modulus length, so ciphertext is read back in
     * 256-byte chunks.
     */
    public static final int MAX_DECRYPT_BLOCK_SIZE = KEY_SIZE / 8;

    public static final String KEY_SHA_256 = "SHA-256";

    public static final String SECURITY_PROVIDER = "BC";

    public static final String RSA_CRYPT_ALG = "RSA/ECB/PKCS1PADDING";

    public static final String RSA_KEY_ALG = "RSA";
    
    /**
     * Separates sign type, key version and Base64 signature; Base64 text holds no spaces, so
     * splitting at the last space leaves the signature part intact.
     */
    public static final char SEP = ' ';
    
    /**
     * Only checked for presence in sign(Map); a missing one is logged as a warning and signing
     * continues.
     */
    public final static String[] REQUIRED_PARAMS = { "app_id", "request_time" };
    
    /**
     * Removed from a copy of the map before validateSign(Map) rebuilds the content, so a value
     * under this key never contributes to the verified content.
     */
    public final static String[] EXCLUDED_PARAMS = { "sign" };
    
    public static final Log log = LogFactory.getLog(GarriraSigner.class);

    static {
        // 安装BouncyCastle
        Security.addProvider(new BouncyCastleProvider());
    }
    
    /**
     * Written into the prefix when signTypePrefixed is true, and compared against the received
     * prefix during validation.
     */
    private String signType = DEFAULT_SIGN_TYPE;

    /**
     * Turns content into bytes before hashing; signer and verifier must use the same charset or
     * their digests differ.
     */
    private String charset = DEFAULT_CHARSET;

    private String privateKey;

    private String publicKey;

    /**
     * Appended to a prefixed signature only when non-empty.
     */
    private String priKeyVersion;

    /**
     * Compared ignoring case with the version parsed from a signature; when null, any version is
     * accepted.
     */
    private String pubKeyVersion;

    private PrivateKey priKey;

    private PublicKey pubKey;

    /**
     * Builds a signer without key versions, so prefixed signatures carry only the type and version
     * checks are skipped.
     */
    public GarriraSigner(String privateKey, String publicKey) throws GarriraSignException {
        this(privateKey, null, publicKey, null);
    }

    /**
     * Either key may be null: with only a public key the instance can validate, and signing
     * without a private key fails inside sign's try block and surfaces as GarriraSignException.
     */
    public GarriraSigner(String privateKey, String priKeyVersion, String publicKey, String pubKeyVersion)
            throws GarriraSignException {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.priKeyVersion = priKeyVersion;
        this.pubKeyVersion = pubKeyVersion;
        // Parses both keys immediately, so malformed Base64 or key encodings fail construction
        // rather than the first sign or validate call.
        init();
    }

    private void init() throws GarriraSignException {
        try {
            // A null string leaves the matching key field null; otherwise the text must be Base64
            // of a PKCS#8 private key.
            if (privateKey != null) {
                PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey));
                KeyFactory keyFactory = KeyFactory.getInstance(RSA_KEY_ALG, SECURITY_PROVIDER);
                priKey = keyFactory.generatePrivate(pkcs8EncodedKeySpec);
            }
            if (publicKey != null) {
                // The public key text must be Base64 of an X.509 SubjectPublicKeyInfo encoding.
                X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(Base64.decodeBase64(publicKey));
                KeyFactory keyFactory = KeyFactory.getInstance(RSA_KEY_ALG, SECURITY_PROVIDER);
                pubKey = keyFactory.generatePublic(x509EncodedKeySpec);
            }
        } catch (Exception e) {
            // the private key itself is masked so it never ends up in logs
            throw new GarriraSignException(String.format("Failed to init public key [%s], private key [%s].", publicKey,
                privateKey == null ? null : "******"), e);
        }
    }

    public String sign(Map<String, String> parameters) throws GarriraSignException {
        return sign(parameters, false);
    }
    
    /**
     * Missing required parameters only produce warnings; the signature is still computed over
     * whatever the map holds, via buildContent.
     */
    public String sign(Map<String, String> parameters, boolean signTypePrefixed) throws GarriraSignException {

        for (String k : REQUIRED_PARAMS) {
            if (parameters.get(k) == null) {
                log.warn(String.format("The param %s is missing.", k));
            }
        }
        return sign(buildContent(parameters), signTypePrefixed);
    }

    public String sign(String content) throws GarriraSignException {
        return sign(content, false);
    }
    
    /**
     * The private key encrypts the digest, not the content; SHA-256 output is 32 bytes, well under
     * the 245-byte block limit, so exactly one 256-byte block results, which encodes to 344 Base64
     * characters.
     */
    public String sign(String content, boolean signTypePrefixed) throws GarriraSignException {

        try {
            if (log.isDebugEnabled()) {
                log.debug(String.format("The content to be sign is [%s].", content));
            }
            // 签名
            byte[] digest = encryptSHA256(content.getBytes(charset));
            if (log.isDebugEnabled()) {
                log.debug(String.format("The digest is [%s].", Base64.encodeBase64String(digest)));
            }
            byte[] encrypted = encryptWithPrivateKey(digest);
            // 拼装
            StringBuilder buf = new StringBuilder(1024);
            // With key version "1.0" the output reads "sha256withrsa2048 1.0 <base64>"; without a
            // version it reads "sha256withrsa2048 <base64>".
            if (signTypePrefixed) {
                buf.append(signType).append(SEP);
                if (priKeyVersion != null && priKeyVersion.length() > 0) {
                    buf.append(priKeyVersion).append(SEP);
                }
            }
            buf.append(Base64.encodeBase64String(encrypted));
            if (log.isDebugEnabled()) {
                log.debug(String.format("The encryped digest is [%s].", buf));
            }
            return buf.toString();
        } catch (Exception e) {
            // Any failure, including an absent private key or an unsupported charset, is wrapped
            // with the content in the message.
            throw new GarriraSignException(String.format("Failed to sign for content [%s].", content), e);
        }
    }

    public boolean validateSign(Map<String, String> parameters, String sign) throws GarriraSignException {

        // Copies the map so that removing excluded keys never alters the caller's map.
        HashMap<String, String> newParams = new HashMap<String, String>(parameters);
        for (String key : EXCLUDED_PARAMS) {
            if (newParams.get(key) != null) {
                log.warn(String.format("The key %s is excluded.", key));
                newParams.remove(key);
            }
        }

        return validateSign(buildContent(newParams), sign);
    }

    public boolean validateSign(String originContent, String sign) throws GarriraSignException {

        if (log.isDebugEnabled()) {
            log.debug(String.format("The sign is [%s], the content is [%s].", sign, originContent));
        }

        // A null signature is simply invalid, whereas one that cannot be decoded or decrypted
        // throws from the try block below.
        if (sign == null) {
            return false;
        }
        sign = sign.trim();

        // 分离签名类型，签名版本信息
        String type = null;
        String version = null;
        String encrypt = null;
        // Parsing runs from the right: the last space ends the prefix, and an earlier space, if
        // any, splits type from version. For "sha256withrsa2048 1.0 <base64>" this gives type
        // "sha256withrsa2048" and version "1.0". For "sha256withrsa2048 <base64>" the version
        // stays null.
        int pos = sign.lastIndexOf(SEP);
        if (pos < 0) {
            encrypt = sign;
        } else {
            // 获取加密的签名
            encrypt = sign.substring(pos + 1);

            int pos2 = sign.lastIndexOf(SEP, pos - 1);
            if (pos2 > 0) {
                version = sign.substring(pos2 + 1, pos).trim();
                type = sign.substring(0, pos2).trim();
            } else {
                type = sign.substring(0, pos).trim();
            }
        }
        // Each check runs only when both sides are known, so an unprefixed signature skips them
        // and goes straight to the digest comparison.
        if (type != null && signType != null && !type.equalsIgnoreCase(signType)) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("The sign type is not matched [%s : %s].", signType, type));
            }
            return false;
        }
        if (version != null && pubKeyVersion != null && !version.equalsIgnoreCase(pubKeyVersion)) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("The key version is not matched [%s : %s].", pubKeyVersion, version));
            }
            return false;
        }
        try {

            // Decrypting with the public key reverses the private-key encryption and strips the
            // PKCS#1 padding, leaving the digest bytes the signer produced.
            byte[] decryptBytes = decryptWithPublicKey(Base64.decodeBase64(encrypt));
            if (log.isDebugEnabled()) {
                log.debug(String.format("The 64-based decryptOutputStream bytes is [%s].",
                    Base64.encodeBase64String(decryptBytes)));
            }
            byte[] originSHAByte = encryptSHA256(originContent.getBytes(charset));
            if (log.isDebugEnabled()) {
                log.debug(String.format("The 64-based SHA-256 bytes for origin content is [%s].",
                    Base64.encodeBase64String(originSHAByte)));
            }

            // Compares raw digest bytes; any change to the content or charset changes the digest
            // and yields false rather than an exception.
            return Arrays.equals(decryptBytes, originSHAByte);
        } catch (Exception e) {
            throw new GarriraSignException(String.format("Failed to validate the sign: [%s] with content [%s].", sign,
                originContent), e);
        }
    }

    /**
     * Returns the 32-byte SHA-256 hash of data; a new MessageDigest per call means concurrent
     * callers share no digest state.
     */
    protected byte[] encryptSHA256(byte[] data) throws NoSuchAlgorithmException {
        // 获取摘要信息
        MessageDigest sha256 = MessageDigest.getInstance(KEY_SHA_256);
        sha256.update(data);
        return sha256.digest();
    }

    protected byte[] encryptWithPublicKey(byte[] raw) throws Exception {

        // 对数据加密
        Cipher cipher = Cipher.getInstance(RSA_CRYPT_ALG, SECURITY_PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);

        byte[] b = null;
        byte[] dataReturn = null;
        int offset = 0;

        // Encrypts in 245-byte slices, each becoming a 256-byte block; subarray clamps the end to
        // the array length, so 300 input bytes give slices of 245 and 55 and produce 512 bytes
        // out. An empty input skips the loop and returns null.
        while (raw.length - offset > 0) {
            b = cipher.doFinal(ArrayUtils.subarray(raw, offset, offset + MAX_ENCRYPT_BLOCK_SIZE));
            dataReturn = ArrayUtils.addAll(dataReturn, b);
            offset += MAX_ENCRYPT_BLOCK_SIZE;
        }

        return dataReturn;
    }

    protected byte[] encryptWithPrivateKey(byte[] raw) throws Exception {
        
        // 对数据加密
        Cipher cipher = Cipher.getInstance(RSA_CRYPT_ALG, SECURITY_PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, priKey);

        byte[] b = null;
        byte[] dataReturn = null;
        int offset = 0;

        // Same slicing as encryptWithPublicKey but with the private key, which is what sign relies
        // on for its single digest block.
        while (raw.length - offset > 0) {
            b = cipher.doFinal(ArrayUtils.subarray(raw, offset, offset + MAX_ENCRYPT_BLOCK_SIZE));
            dataReturn = ArrayUtils.addAll(dataReturn, b);
            offset += MAX_ENCRYPT_BLOCK_SIZE;
        }

        return dataReturn;
    }

    protected byte[] decryptWithPublicKey(byte[] raw) throws Exception {

        // 对数据解密
        Cipher cipher = Cipher.getInstance(RSA_CRYPT_ALG, SECURITY_PROVIDER);
        cipher.init(Cipher.DECRYPT_MODE, pubKey);

        byte[] b = null;
        byte[] dataReturn = null;
        int offset = 0;

        // Ciphertext is cut into 256-byte chunks matching the blocks produced by encryption, and
        // each decrypted chunk is appended in order.
        while (raw.length - offset > 0) {
            b = cipher.doFinal(ArrayUtils.subarray(raw, offset, offset + MAX_DECRYPT_BLOCK_SIZE));
            dataReturn = ArrayUtils.addAll(dataReturn, b);
            offset += MAX_DECRYPT_BLOCK_SIZE;
        }

        return dataReturn;
    }

    protected byte[] decryptWithPrivateKey(byte[] raw) throws Exception {
        
        // 对数据解密
        Cipher cipher = Cipher.getInstance(RSA_CRYPT_ALG, SECURITY_PROVIDER);
        cipher.init(Cipher.DECRYPT_MODE, priKey);

        byte[] b = null;
        byte[] dataReturn = null;
        int offset = 0;

        // Mirrors decryptWithPublicKey using the private key, for data produced by
        // encryptWithPublicKey.
        while (raw.length - offset > 0) {
            b = cipher.doFinal(ArrayUtils.subarray(raw, offset, offset + MAX_DECRYPT_BLOCK_SIZE));
            dataReturn = ArrayUtils.addAll(dataReturn, b);
            offset += MAX_DECRYPT_BLOCK_SIZE;
        }

        return dataReturn;
    }

    /**
     * Sorting happens on the joined "key=value" strings, and a null value becomes "key=". The map
     * in main therefore yields "1=1&a1=1&b1=2&z0=". Because '1' sorts before '=', key "a1" would
     * come before key "a". An empty map gives an empty string.
     */
    public static String buildContent(Map<String, String> parameters) {

        TreeSet<String> set = new TreeSet<String>();
        for (Map.Entry<String, String> key : parameters.entrySet()) {
            String value = key.getValue();
            set.add(key.getKey() + "=" + (value == null ? "" : value));
        }

        StringBuilder buf = new StringBuilder();
        boolean first = true;
        for (String p : set) {
            if (first) {
                buf.append(p);
                first = false;
            } else {
                buf.append('&').append(p);
            }
        }
        return buf.toString();
    }

    /**
     * Generates a fresh key pair and prints both keys. It then signs and verifies plain text, then
     * a prefixed parameter map, and finally round-trips short byte arrays through private-key
     * encryption and public-key decryption.
     */
    public static void main(String[] args) {
        try {
            KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(RSA_KEY_ALG);
            // 初始化密钥对生成器
            keyPairGen.initialize(KEY_SIZE);
            KeyPair keyPair = keyPairGen.generateKeyPair();
            String privateKey = Base64.encodeBase64String(keyPair.getPrivate().getEncoded());
            String publicKey = Base64.encodeBase64String(keyPair.getPublic().getEncoded());
            String priKeyVersion = "1.0";
            String pubKeyVersion = "1.0";
            
            System.out.println("================ public key =================");
            System.out.println("Public Key: " + publicKey);
            System.out.println("================ private key =================");
            System.out.println("Private Key: " + privateKey);

            GarriraSigner signer = new GarriraSigner(privateKey, priKeyVersion, publicKey, pubKeyVersion);
            String content = "abcdefg";
            String sign = signer.sign(content);
            System.out.println("\nSign: " + sign);
            boolean verify = signer.validateSign(content, sign);
            System.out.println("Verfied: " + verify);

            // test parameters
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("a1", "1");
            params.put("1", "1");
            params.put("b1", "2");
            params.put("z0", null);
            // The true flag adds the type and version prefix, which validateSign then parses and
            // checks against this signer's settings.
            String sign2 = signer.sign(params, true);
            System.out.println("\nSign Parameters: " + sign2);
            boolean verify2 = signer.validateSign(params, sign2);
            System.out.println("Verfied: " + verify2);

            // The three inputs differ only in their number of leading zero bytes; each one's
            // encrypted and decrypted forms are printed in the same order for comparison.
            byte[] b1 = { 0x38, 0x26, 0x2e, 0x7f, 0x00 };
            byte[] b2 = { 0x00, 0x38, 0x26, 0x2e, 0x7f, 0x00 };
            byte[] b3 = { 0x00, 0x00, 0x38, 0x26, 0x2e, 0x7f, 0x00 };

            System.out.println();
            System.out.println(Base64.encodeBase64String(b1));
            System.out.println(Base64.encodeBase64String(b2));
            System.out.println(Base64.encodeBase64String(b3));

            byte[] eb0 = signer.encryptWithPrivateKey(b1);
            byte[] eb1 = signer.encryptWithPrivateKey(b1);
            byte[] eb2 = signer.encryptWithPrivateKey(b2);
            byte[] eb3 = signer.encryptWithPrivateKey(b3);

            System.out.println();
            System.out.println(Base64.encodeBase64String(eb0));
            System.out.println(Base64.encodeBase64String(eb1));
            System.out.println(Base64.encodeBase64String(eb2));
            System.out.println(Base64.encodeBase64String(eb3));
            
            byte[] db0 = signer.decryptWithPublicKey(eb0);
            byte[] db1 = signer.decryptWithPublicKey(eb1);
            byte[] db2 = signer.decryptWithPublicKey(eb2);
            byte[] db3 = signer.decryptWithPublicKey(eb3);

            System.out.println();
            System.out.println(Base64.encodeBase64String(db0));
            System.out.println(Base64.encodeBase64String(db1));
            System.out.println(Base64.encodeBase64String(db2));
            System.out.println(Base64.encodeBase64String(db3));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
