package com.melvatro.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The bytes of a Reader's characters in ISO-8859-1, one byte a character, so a Reader over
 * Latin-1 decoded bytes gives those bytes back. Characters outside Latin-1 become '?'.
 */
public class ReaderInputStream extends InputStream {
	private final Reader reader;
	private char[] buffer;

	public ReaderInputStream(Reader reader) throws IOException {
		if (reader == null) {
			throw new IOException("reader is null");
		}
		this.reader = reader;
	}

	@Override
	public int read() throws IOException {
		int c = reader.read();
		return c < 0 ? -1 : toByte(c);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (buffer == null || buffer.length < len) {
			buffer = new char[Math.min(Math.max(len, 256), 8192)];
		}
		int n = reader.read(buffer, 0, Math.min(len, buffer.length));
		if (n < 0) {
			return -1;
		}
		for (int i = 0; i < n; i++) {
			b[off + i] = (byte) toByte(buffer[i]);
		}
		return n;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	private static int toByte(int c) {
		return c <= 0xff ? c : '?';
	}
}
