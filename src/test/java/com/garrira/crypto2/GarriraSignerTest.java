/*
 * Tests GarriraSigner with a 2048-bit RSA pair made once per class. It covers signing and
 * validation of text and of parameter maps, typed and versioned signs, and rejection of changed
 * content or a mismatched type or version. It also checks masking of malformed keys in error
 * messages and multi-block encryption in both key directions. One test runs main with standard
 * output captured and checks what it prints.
 */
package com.garrira.crypto2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

public class GarriraSignerTest {

    private static String privateKey;
    private static String publicKey;

    @BeforeClass
    public static void makeKeyPair() throws Exception {
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
        keyPairGen.initialize(2048);
        KeyPair keyPair = keyPairGen.generateKeyPair();
        privateKey = Base64.encodeBase64String(keyPair.getPrivate().getEncoded());
        publicKey = Base64.encodeBase64String(keyPair.getPublic().getEncoded());
    }

    @Test
    public void mainVerifiesBothSignsAndDecryptsToTheOriginals() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Standard output is redirected to an in-memory UTF-8 stream and restored in finally, so
        // later tests print normally even if main throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            GarriraSigner.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String printed = out.toString("UTF-8");
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the exact
        // count of the phrase, spelled as main prints it.
        assertEquals(2, printed.split("Verfied: true", -1).length - 1);
        assertFalse(printed.contains("Verfied: false"));
        List<String> lines = Arrays.asList(printed.trim().split("\\R"));
        // The last four printed lines must be these Base64 strings, in this order.
        assertEquals(Arrays.asList("OCYufwA=", "OCYufwA=", "ADgmLn8A", "AAA4Ji5/AA=="),
            lines.subList(lines.size() - 4, lines.size()));
    }

    @Test
    public void signsAndValidatesText() throws Exception {
        GarriraSigner signer = new GarriraSigner(privateKey, publicKey);
        assertTrue(signer.validateSign("abcdefg", signer.sign("abcdefg")));

        // The four-argument constructor takes a key and version for each side; sign with true puts
        // the type and the version in front of the signature.
        String sign = new GarriraSigner(privateKey, "1.0", null, null).sign("abcdefg", true);
        assertTrue(sign.startsWith("sha256withrsa2048 1.0 "));
        // Only the public key and the matching version are needed to validate.
        assertTrue(new GarriraSigner(null, null, publicKey, "1.0").validateSign("abcdefg", sign));
    }

    @Test
    public void rejectsChangedContentMissingSignOtherTypeAndOtherVersion() throws Exception {
        GarriraSigner signer = new GarriraSigner(privateKey, "1.0", publicKey, "1.0");
        String sign = signer.sign("abcdefg", true);
        assertFalse(signer.validateSign("abcdefh", sign));
        assertFalse(signer.validateSign("abcdefg", null));
        // The sign is rejected when its type label differs, even though the signature bytes are
        // unchanged.
        assertFalse(signer.validateSign("abcdefg", sign.replace("sha256withrsa2048", "sha1withrsa1024")));
        // The sign is rejected when the validator expects version 2.0 but the sign carries 1.0.
        assertFalse(new GarriraSigner(null, null, publicKey, "2.0").validateSign("abcdefg", sign));
    }

    @Test
    public void signsAndValidatesParameterMaps() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("b1", "2");
        params.put("1", "1");
        params.put("z0", null);
        // Keys come out sorted as strings ("1" before "b1" before "z0"), and a null value is
        // written as an empty value.
        assertEquals("1=1&b1=2&z0=", GarriraSigner.buildContent(params));

        GarriraSigner signer = new GarriraSigner(privateKey, publicKey);
        String sign = signer.sign(params);
        params.put("sign", sign);
        // Validation still succeeds after the sign itself is added to the map under "sign".
        assertTrue(signer.validateSign(params, sign));
        params.put("b1", "3");
        assertFalse(signer.validateSign(params, sign));
    }

    @Test
    public void malformedKeyFailsWithTheKeyMasked() {
        // The first 100 characters of the Base64 private key form an incomplete key.
        String badKey = privateKey.substring(0, 100);
        try {
            new GarriraSigner(badKey, publicKey);
            fail("a malformed key was accepted");
        } catch (GarriraSignException e) {
            // The message must show the mask and never the key text itself.
            assertTrue(e.getMessage().contains("******"));
            assertFalse(e.getMessage().contains(badKey));
        }
    }

    @Test
    public void encryptsAcrossBlocksAndKeepsLeadingZeros() throws Exception {
        GarriraSigner signer = new GarriraSigner(privateKey, publicKey);
        // 600 bytes span several RSA blocks, and the cast makes the values wrap, so index 128
        // becomes -128 and index 256 becomes 0.
        byte[] raw = new byte[600];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) i;
        }
        assertArrayEquals(raw, signer.decryptWithPrivateKey(signer.encryptWithPublicKey(raw)));

        // Leading and trailing zero bytes must survive the private-to-public round trip unchanged.
        byte[] zeros = { 0, 0, 0x38, 0x26, 0x2e, 0x7f, 0 };
        assertArrayEquals(zeros, signer.decryptWithPublicKey(signer.encryptWithPrivateKey(zeros)));
    }
}
