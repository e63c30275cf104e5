/*
 * A single lazily created instance holds a fixed key, a fixed IV and two ciphers, one per
 * direction, each initialised once. The string methods add UTF-8 and Base64 around the shared run
 * helper and pass failures on to the caller; the byte methods return null on failure instead.
 * Every public method is synchronized, because the ciphers are shared state and doFinal must not
 * run on one cipher from two threads at once.
 */
package de.mirorix.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of the app's own data: stored login data, offline map tiles and texts
 * handed between pages. AES in CBC mode with a key and IV derived in code, so the same input always
 * gives the same output; encrypted strings can therefore serve as preference keys. Strings are
 * returned as URL-safe Base64 without padding or line breaks, so they can be put into links and
 * HTML as they are.
 */
public class CryptoUtils {

	/**
	 * PKCS5 padding makes every output a whole number of 16-byte blocks: a 5-byte text gives 16
	 * bytes, and a 16-byte text gives 32.
	 */
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String KEY_SEED = "offline-data/v1:3f9c1e27a4b85d60";
	/**
	 * NO_PADDING drops the trailing '=' characters, so 16 encrypted bytes give 22 characters
	 * instead of 24.
	 */
	private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	/**
	 * Created by the first getInstance and kept for the life of the process.
	 */
	private static CryptoUtils sInstance;

	private SecretKeySpec mKey;
	private IvParameterSpec mIv;
	private Cipher mEncryptCipher;
	private Cipher mDecryptCipher;

	/**
	 * The SHA-256 digest of the seed gives the 128 bit key (first half) and the IV (second half).
	 */
	private CryptoUtils() throws GeneralSecurityException {
		// Hashing the same seed always gives the same 32 bytes, so the key and IV are the same on
		// every launch and device, and data encrypted earlier stays readable.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
		mKey = new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES");
		mIv = new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32));

		mEncryptCipher = Cipher.getInstance(TRANSFORMATION);
		// Initialised here so each call can go straight to doFinal; run initialises a cipher again
		// only after a failure.
		mEncryptCipher.init(Cipher.ENCRYPT_MODE, mKey, mIv);
		mDecryptCipher = Cipher.getInstance(TRANSFORMATION);
		mDecryptCipher.init(Cipher.DECRYPT_MODE, mKey, mIv);
	}

	public static synchronized CryptoUtils getInstance() throws GeneralSecurityException {
		// A constructor failure leaves sInstance null, so the next call tries again.
		if (sInstance == null) {
			sInstance = new CryptoUtils();
		}
		return sInstance;
	}

	/**
	 * Encrypts the UTF-8 bytes of the text and returns them as URL-safe Base64.
	 */
	public synchronized String encryptString(String text) throws GeneralSecurityException {
		// text must not be null, or getBytes throws a NullPointerException.
		byte[] encrypted = run(mEncryptCipher, Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(encrypted, BASE64_FLAGS);
	}

	/**
	 * Reverses encryptString. An empty string gives an empty string; text that was not produced by
	 * encryptString throws.
	 */
	public synchronized String decryptString(String encrypted) throws GeneralSecurityException {
		// Decoding with URL_SAFE matches the '-' and '_' alphabet used by encryptString; damaged
		// input usually fails the padding check in doFinal and throws.
		byte[] decrypted = run(mDecryptCipher, Cipher.DECRYPT_MODE, Base64.decode(encrypted, Base64.URL_SAFE));
		return new String(decrypted, StandardCharsets.UTF_8);
	}

	/**
	 * Returns the encrypted bytes, or null when encryption fails.
	 */
	public synchronized byte[] encryptData(byte[] data) {
		try {
			return run(mEncryptCipher, Cipher.ENCRYPT_MODE, data);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the decrypted bytes, or null when the data cannot be decrypted.
	 */
	public synchronized byte[] decryptData(byte[] data) {
		try {
			return run(mDecryptCipher, Cipher.DECRYPT_MODE, data);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A finished doFinal resets the cipher to its initial state, so every call starts with the same
	 * IV; after a failure the cipher is initialised again for the same reason.
	 */
	private byte[] run(Cipher cipher, int mode, byte[] input) throws GeneralSecurityException {
		try {
			// The whole input is processed in one doFinal call; there is no streaming.
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			// Puts the cipher back into its start state before the exception is passed on, so the
			// failed call does not affect the next one.
			cipher.init(mode, mKey, mIv);
			throw e;
		}
	}
}
