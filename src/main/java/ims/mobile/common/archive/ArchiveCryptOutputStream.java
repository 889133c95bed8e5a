/*
 * Encrypts an archive: the constructor writes a fresh random IV in clear, then routes all later
 * writes through a CipherOutputStream. cipher() builds the matching cipher for both directions,
 * and ArchiveCryptInputStream calls it with DECRYPT_MODE.
 */
package ims.mobile.common.archive;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted file format: a random 16-byte IV, then AES/CBC/PKCS5Padding data keyed by the
 * SHA-256 of the key (UTF-8). close() writes the last block; read back with ArchiveCryptInputStream.
 */
public class ArchiveCryptOutputStream extends FilterOutputStream
{
	static final int IV_LENGTH = 16;

	public ArchiveCryptOutputStream(String key, OutputStream out) throws IOException
	{
		super(out);
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		// The IV must go out unencrypted, because the reader takes the first IV_LENGTH bytes as
		// the IV before decrypting.
		out.write(iv);
		this.out = new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, key, iv));
	}

	static Cipher cipher(int mode, String key, byte[] iv) throws IOException
	{
		try {
			// SHA-256 turns a key of any length into 32 bytes.
			byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/**
	 * FilterOutputStream would write the range one byte at a time; this passes it straight to the
	 * cipher stream.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}
}
