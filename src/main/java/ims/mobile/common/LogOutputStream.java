/*
 * An OutputStream that turns written bytes into log lines for DebugMessage, at ERROR level when
 * built with isError. Bytes collect in a buffer until a newline; bytes after the last newline stay
 * buffered.
 */
package ims.mobile.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LogOutputStream extends OutputStream {

	private ByteArrayOutputStream bos;
	private boolean isError;

	public LogOutputStream(boolean isError) {
		bos = new ByteArrayOutputStream();
		this.isError = isError;
	}

	@Override
	public void write(int b) throws IOException {
		if (b == (int) '\n') {
			// The newline itself is dropped. The bytes are decoded with the platform default
			// charset, and the buffer is replaced so the next line starts empty.
			String line = new String(bos.toByteArray());
			if (isError)
				DebugMessage.println(line, DebugMessage.ERROR);
			else
				DebugMessage.println(line);
			bos = new ByteArrayOutputStream();
		} else
			bos.write(b);
	}
}
