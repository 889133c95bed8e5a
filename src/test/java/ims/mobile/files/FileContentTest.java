/*
 * Checks a project's file storage under the app's files dir, plus two encryption helpers.
 * FileContent writes, reads, lists, finds and deletes files by folder and name under
 * results/<project>/. ArchiveCryptOutputStream and ArchiveCryptInputStream wrap its streams in the
 * first test. DesEncrypter and EncryptAuth must give back the text they encrypted.
 */
package ims.mobile.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import ims.mobile.common.archive.ArchiveCryptInputStream;
import ims.mobile.common.archive.ArchiveCryptOutputStream;
import ims.mobile.encrypt.DesEncrypter;
import ims.mobile.encrypt.EncryptAuth;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileContentTest {

	private static final String PROJECT = "5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f";
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void encryptedResultReadsBackEqual() throws Exception {
		// 500 copies of a tab-separated line containing non-ASCII letters make a body of several
		// kilobytes with multi-byte UTF-8 sequences.
		byte[] data = "q1\t\t1\t0\t\tza\u017c\u00f3\u0142\u0107\n".repeat(500).getBytes(StandardCharsets.UTF_8);
		FileContent fc = new FileContent(ctx, PROJECT);
		try (OutputStream os = new ArchiveCryptOutputStream("ARCHIVE_KEY_PLACEHOLDER", fc.getFileOutputStream("data/int", "a.dats"))) {
			os.write(data);
		}
		// The folder name "data/int" may hold a slash, and the file lands two levels below the
		// project folder.
		File file = new File(ctx.getFilesDir(), "results/" + PROJECT + "/data/int/a.dats");
		assertTrue(file.isFile());
		// The stored bytes differ from the plain text, so the stream really changed them.
		assertFalse(Arrays.equals(data, Files.readAllBytes(file.toPath())));
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		try (InputStream is = new ArchiveCryptInputStream("ARCHIVE_KEY_PLACEHOLDER", fc.getFileInputStream("data/int", "a.dats"))) {
			is.transferTo(back);
		}
		assertArrayEquals(data, back.toByteArray());
		// A missing file gives null, not an exception.
		assertNull(fc.getFileInputStream("data/int", "missing.dats"));
	}

	@Test
	public void desEncrypterRoundTrip() {
		// The round trip has to keep a space, '+', '/', '=' and a non-ASCII letter.
		String enc = new DesEncrypter("des-key-placeholder").encrypt("p\u0105ss w0rd+/=");
		assertNotEquals("p\u0105ss w0rd+/=", enc);
		assertEquals("p\u0105ss w0rd+/=", new DesEncrypter("des-key-placeholder").decrypt(enc));
		// The password is encrypted with the user name as key, URL-encoded, and put after pwd=.
		String auth = EncryptAuth.urlEncodedAuth("demo", "demo123");
		assertTrue(auth.startsWith("usr=demo&pwd="));
		// "usr=demo&pwd=" has 13 characters, so substring(13) is the encoded password.
		assertEquals("demo123", new DesEncrypter("demo").decrypt(URLDecoder.decode(auth.substring(13), StandardCharsets.UTF_8)));
	}

	@Test
	public void listDirBySuffix() throws Exception {
		FileContent fc = new FileContent(ctx, PROJECT);
		// int/4.dat creates a file in a subfolder int of data.
		for (String name : new String[] {"1.dat", "2.dats", "3.resume", "last-synchro.sem", "int/4.dat"})
			fc.getFileOutputStream("data", name).close();
		TreeSet<String> names = new TreeSet<>();
		for (DocumentFile f : fc.listDir("data", ".dat", ".dats"))
			names.add(f.getName());
		// Only files directly in data ending in .dat or .dats are listed, so .resume, .sem and the
		// file in int are left out; the TreeSet sorts the names, so listDir's order does not
		// matter.
		assertEquals("[1.dat, 2.dats]", names.toString());
		// Without suffixes every entry comes back: four files and the int folder.
		assertEquals(5, fc.listDir("data").length);
		assertEquals(1, new FileContent(ctx, null).listDir(null).length);
		// A folder that does not exist lists as null, not as an empty array.
		assertNull(fc.listDir("nothing"));
		assertTrue(fc.deleteFile("data", "1.dat"));
		// Once deleteFile succeeds, looking the document up gives null.
		assertNull(fc.getDocumentFile("data", "1.dat"));
		assertEquals("2.dats", fc.listDir("data", ".dat", ".dats")[0].getName());
	}
}
