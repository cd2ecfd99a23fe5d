package com.melvatro.util;

import java.io.EOFException;
import java.io.IOException;

/**
 * BytesReader with the long positions of a random access file, as the TIFF reader expects them.
 * Reads past the end throw EOFException.
 */
public class RandomAccessArray extends BytesReader {
	private final byte[] data;

	public RandomAccessArray(byte[] data) {
		super(data);
		this.data = data;
	}

	public long length() {
		return data.length;
	}

	/**
	 * Positions outside the array are refused rather than left for the next read to trip over.
	 */
	public void seek(long pos) throws IOException {
		if (pos < 0 || pos > data.length) {
			throw new EOFException("seek to " + pos + " outside " + data.length + " bytes");
		}
		seek((int) pos);
	}

	@Override
	public void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	@Override
	public void readFully(byte[] b, int off, int len) throws IOException {
		if (getPointer() + len > data.length) {
			throw new EOFException("need " + len + " bytes at " + getPointer() + " of " + data.length);
		}
		super.readFully(b, off, len);
	}
}
