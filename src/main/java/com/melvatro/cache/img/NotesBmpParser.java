package com.melvatro.cache.img;

import com.melvatro.util.Base;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Bitmaps in the Lotus Notes rich text form: a bitmap header record (signature 0x95 with a long
 * record length), followed by colour table, pattern table and scanline segment records. All
 * numbers are little-endian.
 */
public class NotesBmpParser {

	private static final int SIG_BITMAPHEADER = 0x95;
	private static final int SIG_BITMAPSEGMENT = 0x96;
	private static final int SIG_COLORTABLE = 0x97;
	/** Record header: WORD signature, DWORD length (which counts the header). */
	private static final int LSIG = 6;
	private static final int HEADER_LENGTH = LSIG + 32;

	private int width;
	private int height;
	private int bitsPerPixel;
	private int segmentCount;
	private int colorCount;

	private NotesBmpParser() {
	}

	public static boolean checkBMP(byte[] data, CachedImage image) {
		return readHeader(data, image) != null;
	}

	private static NotesBmpParser readHeader(byte[] data, CachedImage image) {
		if (data.length < HEADER_LENGTH || (data[0] & 0xFF) != SIG_BITMAPHEADER || data[1] != 0) {
			fail(image, "no Notes bitmap header");
			return null;
		}
		long length = BmpParser.u32(data, 2);
		if (length < HEADER_LENGTH || length > data.length) {
			fail(image, "bad Notes bitmap header length " + length);
			return null;
		}
		NotesBmpParser p = new NotesBmpParser();
		// after Dest and Crop sizes (2 x 2 WORDs), Flags, wReserved and lReserved
		int pos = LSIG + 16;
		p.width = BmpParser.u16(data, pos);
		p.height = BmpParser.u16(data, pos + 2);
		p.bitsPerPixel = BmpParser.u16(data, pos + 4);
		p.segmentCount = BmpParser.u16(data, pos + 10);
		p.colorCount = BmpParser.u16(data, pos + 12);
		if (p.width == 0 || p.height == 0) {
			fail(image, "Notes bitmap without a size");
			return null;
		}
		if (p.bitsPerPixel != 1 && p.bitsPerPixel != 8 && p.bitsPerPixel != 16) {
			fail(image, "Notes bitmap with " + p.bitsPerPixel + " bits per pixel");
			return null;
		}
		if (p.colorCount > 256) {
			fail(image, "Notes bitmap with " + p.colorCount + " colours");
			return null;
		}
		return p;
	}

	/**
	 * @return the decoded bitmap, or null if the records are broken
	 */
	public static Image loadbitmap(ByteArrayInputStream in, String name, CachedImage image) {
		byte[] data = new byte[in.available()];
		in.read(data, 0, data.length);
		NotesBmpParser p = readHeader(data, image);
		if (p == null) {
			return null;
		}
		try {
			return p.decode(data);
		} catch (RuntimeException e) {
			fail(image, name + ": broken Notes bitmap");
			return null;
		}
	}

	/** Bytes of one stored scanline; scanlines are padded to whole 16-bit words. */
	private int rowBytes() {
		int bits = width * bitsPerPixel;
		return ((bits + 15) / 16) * 2;
	}

	private BufferedImage decode(byte[] data) {
		int[] palette = null;
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		int segments = 0;
		int pos = (int) BmpParser.u32(data, 2);
		while (pos + LSIG <= data.length && segments < segmentCount) {
			int sig = data[pos] & 0xFF;
			int length = (int) BmpParser.u32(data, pos + 2);
			if (length < LSIG || pos + length > data.length) {
				throw new IllegalArgumentException("record runs past the end");
			}
			if (sig == SIG_COLORTABLE && colorCount > 0) {
				palette = readPalette(data, pos + LSIG, length - LSIG);
			} else if (sig == SIG_BITMAPSEGMENT) {
				// two reserved DWORDs, then the scanline count and the data size
				int lines = BmpParser.u16(data, pos + LSIG + 8);
				int size = BmpParser.u16(data, pos + LSIG + 10);
				int start = pos + LSIG + 12;
				if (start + size > pos + length) {
					throw new IllegalArgumentException("segment data runs past its record");
				}
				int expected = lines * rowBytes();
				if (size == expected) {
					pixels.write(data, start, size);
				} else {
					unpackBits(data, start, size, expected, pixels);
				}
				segments++;
			}
			pos += length + (length & 1); // records start on even offsets
		}
		byte[] raw = pixels.toByteArray();
		if (raw.length < height * rowBytes()) {
			throw new IllegalArgumentException("missing scanlines");
		}
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int stride = rowBytes();
		for (int y = 0; y < height; y++) {
			int row = y * stride;
			for (int x = 0; x < width; x++) {
				int rgb;
				if (bitsPerPixel == 1) {
					int bit = (raw[row + (x >> 3)] >> (7 - (x & 7))) & 1;
					rgb = palette != null && palette.length > bit ? palette[bit] : (bit == 0 ? 0xFFFFFF : 0);
				} else if (bitsPerPixel == 8) {
					int index = raw[row + x] & 0xFF;
					rgb = palette != null && index < palette.length ? palette[index] : (index * 0x010101);
				} else {
					int v = BmpParser.u16(raw, row + x * 2);
					rgb = (expand5(v >> 10) << 16) | (expand5(v >> 5) << 8) | expand5(v);
				}
				img.setRGB(x, y, rgb);
			}
		}
		return img;
	}

	/**
	 * Table entries are red, green, blue bytes, possibly followed by padding; the entry size
	 * follows from the record length.
	 */
	private int[] readPalette(byte[] data, int start, int size) {
		int entry = size / colorCount;
		if (entry < 3) {
			throw new IllegalArgumentException("colour table too short");
		}
		int[] palette = new int[colorCount];
		for (int i = 0; i < colorCount; i++) {
			int p = start + i * entry;
			palette[i] = ((data[p] & 0xFF) << 16) | ((data[p + 1] & 0xFF) << 8) | (data[p + 2] & 0xFF);
		}
		return palette;
	}

	/**
	 * Run-length data in the PackBits scheme: a count byte n, then n+1 literal bytes (n 0..127) or
	 * one byte repeated 1-n times (n -127..-1); -128 is skipped.
	 */
	private static void unpackBits(byte[] data, int start, int size, int expected, ByteArrayOutputStream out) {
		int end = start + size;
		int written = 0;
		int p = start;
		while (p < end && written < expected) {
			int n = data[p++];
			if (n >= 0) {
				int count = Math.min(n + 1, end - p);
				out.write(data, p, count);
				p += count;
				written += count;
			} else if (n != -128 && p < end) {
				byte b = data[p++];
				for (int i = 0; i < 1 - n; i++) {
					out.write(b);
				}
				written += 1 - n;
			}
		}
	}

	private static int expand5(int v) {
		v &= 0x1F;
		return (v << 3) | (v >> 2);
	}

	private static void fail(CachedImage image, String msg) {
		if (image != null) {
			image.log(Base.LOG_WARN, msg);
		}
	}
}
