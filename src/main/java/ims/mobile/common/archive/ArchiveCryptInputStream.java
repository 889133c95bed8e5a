/*
 * Decrypts an archive: the constructor reads the IV header from the raw stream, then points the
 * filter at a CipherInputStream so every later read returns plain bytes.
 */
package ims.mobile.common.archive;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Reads what ArchiveCryptOutputStream wrote with the same key.
 */
public class ArchiveCryptInputStream extends FilterInputStream
{
	public ArchiveCryptInputStream(String key, InputStream in) throws IOException
	{
		super(in);
		byte[] iv = new byte[ArchiveCryptOutputStream.IV_LENGTH];
		// A read may return fewer bytes than asked, so this repeats until the whole IV is in; an
		// early end means no header.
		for (int n = 0, r; n < iv.length; n += r)
			if ((r = in.read(iv, n, iv.length - n)) < 0) throw new EOFException("No archive header");
		this.in = new CipherInputStream(in, ArchiveCryptOutputStream.cipher(Cipher.DECRYPT_MODE, key, iv));
	}
}
