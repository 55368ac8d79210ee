/*
 * Triple-DES in CBC mode with PKCS5 padding via Bouncy Castle, keyed by the password bytes given
 * at construction and a fixed IV from Constants. Every byte, string or stream operation asks
 * getCipher for a freshly initialised Cipher, rebuilding the key each time, so instances keep no
 * cipher state between calls. All failures surface as GarriraCryptoException.
 */
package com.garrira.crypto2;

import com.garrira.crypto.Constants;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The Garrira's 3Des utility implementation.
 */
public class Garrira3Des {

	/**
	 * Stored as given, not copied. DESedeKeySpec needs at least 24 bytes, and a shorter array
	 * fails only when a cipher is requested.
	 */
	private byte[] passwordBytes;

	public static final String KEY_ALGORITHM = "desede";

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	public Garrira3Des(byte[] passwordBytes) {
		this.passwordBytes = passwordBytes;
	}

	protected Cipher getEncryptCipher() throws GarriraCryptoException {
		return getCipher(Cipher.ENCRYPT_MODE);
	}

	protected Cipher getDecryptCipher() throws GarriraCryptoException {
		return getCipher(Cipher.DECRYPT_MODE);
	}

	/**
	 * Any failure in key building or cipher initialisation is wrapped together with the requested
	 * mode.
	 */
	protected Cipher getCipher(Integer mode) throws GarriraCryptoException {
		try {
			Key key = keyGenerator(passwordBytes);

			Cipher cipher = Cipher.getInstance(Constants.CIPHER_ALGORITHM_3DES, Constants.BC_PROVIDER);
			cipher.init(mode, key, new IvParameterSpec(Constants.KEY_IV_3DES));
			return cipher;
		} catch (Exception e) {
			throw new GarriraCryptoException("Failed to get the cipher with passwordBytes [" + passwordBytes
					+ "] keysize + [" + 1 + "] mode [" + mode + "]", e);
		}
	}

	private static Key keyGenerator(byte[] input) throws Exception {
		DESedeKeySpec keySpec = new DESedeKeySpec(input);
		// No provider is named here, so the factory comes from the default provider search order.
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
		return keyFactory.generateSecret(keySpec);
	}

	public byte[] encrypt(String content) throws GarriraCryptoException {

		try {
			// The string is encoded as UTF-8 before encryption.
			byte[] byteContent = content.getBytes(Constants.DEFAULT_CHARSET);
			return encrypt(byteContent);
		} catch (Exception e) {
			throw new GarriraCryptoException("failed to encryptInputStream the content", e);
		}
	}

	public byte[] decrypt(String content) throws GarriraCryptoException {
		try {
			// This expects Base64 text, while encrypt(String) returns raw bytes, so callers must
			// Base64-encode the ciphertext to round-trip.
			byte[] byteContent = Base64.decodeBase64(content);
			return decrypt(byteContent);
		} catch (Exception e) {
			throw new GarriraCryptoException("failed to decryptOutputStream the content [" + content + "]", e);
		}
	}

	public byte[] encrypt(byte[] content) throws GarriraCryptoException {
		try {
			return getEncryptCipher().doFinal(content);
		} catch (Exception e) {
			throw new GarriraCryptoException("failed to encryptInputStream the content [" + content + "]", e);
		}
	}

	public byte[] decrypt(byte[] content) throws GarriraCryptoException {
		try {
			// doFinal strips the PKCS5 padding; a wrong key or damaged input usually fails here
			// and is wrapped.
			return getDecryptCipher().doFinal(content);
		} catch (Exception e) {
			throw new GarriraCryptoException("failed to Decrypt the content [" + content + "]", e);
		}
	}

	/**
	 * Data is transformed lazily as the returned stream is read.
	 */
	public InputStream encryptInputStream(InputStream is) throws GarriraCryptoException {
		return new CipherInputStream(is, getEncryptCipher());
	}

	public InputStream decryptInputStream(InputStream is) throws GarriraCryptoException {
		return new CipherInputStream(is, getDecryptCipher());
	}

	/**
	 * The final padded block is written only when the returned stream is closed.
	 */
	public OutputStream encryptOutputStream(OutputStream os) throws GarriraCryptoException {
		return new CipherOutputStream(os, getEncryptCipher());
	}

	public OutputStream decryptOutputStream(OutputStream os) throws GarriraCryptoException {
		return new CipherOutputStream(os, getDecryptCipher());
	}

}
