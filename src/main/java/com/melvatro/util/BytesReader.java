/*
 * Reads binary data from an in-memory byte array through one cursor, ptr, which each read method
 * advances by the bytes it consumes and seek, skipBytes and close reposition. Multi-byte reads are
 * big-endian unless named LittleEndian; the get methods and equals take explicit offsets and leave
 * the cursor alone. Callers must keep reads inside the array, since reading past its end throws
 * ArrayIndexOutOfBoundsException.
 */
package com.melvatro.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Java's RandomAccessFile for byte array
 *
 */
public class BytesReader {
	public static final String CP1252 = "Cp1252";
	private byte[] data;
	private int ptr = 0;
	
	public BytesReader(byte[] data) {
		this.data = data;
	}
	
	/**
	 * Copies n bytes from the cursor and decodes them as Windows-1252, one char per byte; n of
	 * zero or less returns null and leaves the cursor where it was.
	 */
	public String readString(int n) {
		if (n <=0) {
			return null;
		}
		byte[] tmp = new byte[n];
		System.arraycopy(data, ptr, tmp, 0, n);
		ptr += n;
		try {
			return new String(tmp, CP1252);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * length is a byte count halved to a count of 2-byte chars, so an odd length leaves its last
	 * byte unread; NUL chars are consumed but left out of the result.
	 */
	public String readUnicodeString(int length) throws IOException {
		StringBuilder buf = new StringBuilder();
		length /= 2;
		for (int k = 0; k < length; ++k) {
			char c = readChar();
			if (c != '\0') {
				buf.append(c);
			}
		}
		return buf.toString();
	}
	
	public char readChar() throws IOException {
		int ch1 = 0xff & data[ptr++];
		int ch2 = 0xff & data[ptr++];
		if ((ch1 | ch2) < 0) {
			throw new IOException();
		}
		return (char)((ch1 << 8) + ch2);
	}
	
	public int readInt() throws IOException {
		int ch1 = 0xff & data[ptr++];
		int ch2 = 0xff & data[ptr++];
		int ch3 = 0xff & data[ptr++];
		int ch4 = 0xff & data[ptr++];
		if ((ch1 | ch2 | ch3 | ch4) < 0) {
			throw new IOException();
		}
		// Bytes 0x80,0,0,1 give 0x80000001, a negative int; readUnsignedInt returns the same bits
		// as a positive long.
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4;
	}
	
	public long readUnsignedInt() throws IOException {
		int ch1 = 0xff & data[ptr++];
		int ch2 = 0xff & data[ptr++];
		int ch3 = 0xff & data[ptr++];
		int ch4 = 0xff & data[ptr++];
		if ((ch1 | ch2 | ch3 | ch4) < 0) {
			throw new IOException();
		}
		// Casting the first byte to long before shifting keeps values from 2^31 up positive, so
		// 0x80,0,0,1 gives 2147483649.
		return ((long)ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4;
	}
	
	public void writeInt(int i) throws IOException {
		// Steps back four bytes and overwrites them with i in big-endian order, ending where it
		// began; it replaces the int just read, as after readInt.
		ptr -= 4;
		data[ptr++] = (byte)(0xff & (i >> 24));
		data[ptr++]= (byte)(0xff & (i >> 16));
		data[ptr++] = (byte)(0xff & (i >> 8));
		data[ptr++] = (byte)(0xff & (i >> 0));
	}
	
	public int readUnsignedShort() throws IOException {
		int ch1 = 0xff & data[ptr++];
		int ch2 = 0xff & data[ptr++];
		if ((ch1 | ch2) < 0) {
			throw new IOException();
		}
		return (ch1 << 8) + ch2;
	}
	
	public short readShort() throws IOException {
		int ch1 = 0xff & data[ptr++];
		int ch2 = 0xff & data[ptr++];
		if ((ch1 | ch2) < 0) {
			throw new IOException();
		}
		// The cast keeps the low 16 bits as signed: bytes 0xFF,0xFE give -2, where
		// readUnsignedShort gives 65534.
		return (short)((ch1 << 8) + ch2);
	}
	
	public int readShortBigEndian() {
	    return
	        ((data[ptr++] & 0xff) << 8) |
	         (data[ptr++] & 0xff);
	}

	/**
	 * The low byte comes first: bytes 0x34,0x12 give 0x1234.
	 */
	public int readShortLittleEndian() {
	    return
	         (data[ptr++] & 0xff)        |
	        ((data[ptr++] & 0xff) << 8);
	}

	public int readUnsignedByte() throws IOException {
		int ch = 0xff & data[ptr++];
		if (ch < 0) {
			throw new IOException();
		}
		return ch;
	}
	
	public void readFully(byte[] b) throws IOException {
		int n = b.length;
		System.arraycopy(data, ptr, b, 0, n);
		ptr += n;
	}
	
	public void readFully(byte[] b, int off, int len) throws IOException {
		System.arraycopy(data, ptr, b, off, len);
		ptr += len;
	}
	
	public void skipBytes(int n) {
		if (n > 0) {
			ptr += n;
		}
	}
	
	public void seek(int n) {
		// Negative positions are ignored and leave the cursor where it was.
		if (n >=0) {
			ptr = n;
		}
	}
	
	public void close() {
		// Only rewinds the cursor to 0; the array is kept and can be read again.
		ptr = 0;
	}
	
	public int getPointer() {
		return ptr;
	}
	
	public int getShortBigEndian(int offs) {
	    return
	    		 ((data[offs] & 0xff) << 8) |
				  (data[offs + 1] & 0xff);
	}

	public int getShortLittleEndian(int offs) {
	    return
	    		 (data[offs] & 0xff)        |
				((data[offs + 1] & 0xff) << 8);
	}
	
	/**
	 * Compares num bytes of this array from offs1 with other from offs2 without moving the cursor;
	 * num of zero or less returns true.
	 */
	public boolean equals(int offs1, byte[] other, int offs2, int num) {
		while (num-- > 0) {
			if (data[offs1++] != other[offs2++]) {
				return false;
			}
		}
		return true;
	}
	
}
