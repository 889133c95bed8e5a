/*
 * Encrypts and decrypts text with a key built from a pass phrase. The constructor derives the key
 * and parameters once, and encrypt and decrypt both go through run, which makes a new Cipher for
 * each call. encrypt turns UTF-8 bytes into Base64 and decrypt reverses it, so both sides need the
 * same phrase.
 */
package ims.mobile.encrypt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Text cipher PBEWithMD5AndDES keyed by a pass phrase (salt: first 8 bytes of its MD5, 19
 * iterations); the encrypted text is Base64 without line wraps. Failures are unchecked.
 */
public class DesEncrypter
{
	private static final String ALGORITHM = "PBEWithMD5AndDES";
	private SecretKey key;
	private PBEParameterSpec params;

	public DesEncrypter(String passPhrase)
	{
		try {
			key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(passPhrase.toCharArray()));
			// The salt comes from the phrase itself, so the same phrase always rebuilds the same
			// key and parameters.
			byte[] salt = Arrays.copyOf(MessageDigest.getInstance("MD5").digest(passPhrase.getBytes(StandardCharsets.UTF_8)), 8);
			params = new PBEParameterSpec(salt, 19);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private byte[] run(int mode, byte[] data)
	{
		try {
			// A new Cipher each time means calls share no cipher state.
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(mode, key, params);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String encrypt(String text)
	{
		return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	public String decrypt(String text)
	{
		// Base64.DEFAULT decoding also reads the NO_WRAP output. A failure in doFinal, such as bad
		// padding, surfaces as IllegalArgumentException.
		return new String(run(Cipher.DECRYPT_MODE, Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
	}
}
