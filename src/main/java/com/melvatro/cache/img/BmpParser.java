package com.melvatro.cache.img;

import com.melvatro.util.Base;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Windows and OS/2 bitmaps (BMP). checkBMP reads the file and info headers; the pixels are decoded
 * by the JDK's BMP reader.
 */
public class BmpParser {

	/**
	 * Checks the headers of a "BM" file: a known info header size, one plane, a supported bit
	 * count and compression, a non-empty size, and pixel data inside the file.
	 */
	public static boolean checkBMP(byte[] data, CachedImage image) {
		if (data.length < 26 || data[0] != 'B' || data[1] != 'M') {
			return fail(image, "no BMP signature");
		}
		long pixelOffset = u32(data, 10);
		long infoSize = u32(data, 14);
		int width, height, planes, bits;
		long compression = 0;
		if (infoSize == 12) { // OS/2 1.x / Windows 2.x core header
			width = u16(data, 18);
			height = (short) u16(data, 20);
			planes = u16(data, 22);
			bits = u16(data, 24);
		} else if (infoSize == 40 || infoSize == 52 || infoSize == 56 || infoSize == 64 || infoSize == 108
				|| infoSize == 124) { // Windows 3 to 5, their bit field variants and OS/2 2.x
			if (data.length < 14 + 40) {
				return fail(image, "BMP info header truncated");
			}
			width = (int) u32(data, 18);
			height = (int) u32(data, 22);
			planes = u16(data, 26);
			bits = u16(data, 28);
			compression = u32(data, 30);
		} else {
			return fail(image, "unknown BMP info header size " + infoSize);
		}
		if (width <= 0 || height == 0 || height == Integer.MIN_VALUE) {
			return fail(image, "BMP without a size");
		}
		if (planes != 1) {
			return fail(image, "BMP with " + planes + " planes");
		}
		if (bits != 1 && bits != 4 && bits != 8 && bits != 16 && bits != 24 && bits != 32) {
			return fail(image, "BMP with " + bits + " bits per pixel");
		}
		// 0 BI_RGB, 1 BI_RLE8, 2 BI_RLE4, 3 BI_BITFIELDS, 4 BI_JPEG, 5 BI_PNG, 6 BI_ALPHABITFIELDS
		if (compression > 6 || (compression == 1 && bits != 8) || (compression == 2 && bits != 4)) {
			return fail(image, "BMP compression " + compression + " with " + bits + " bits per pixel");
		}
		if (pixelOffset < 14 + infoSize || pixelOffset >= data.length) {
			return fail(image, "BMP pixel data outside the file");
		}
		return true;
	}

	/**
	 * @return the decoded bitmap, or null if it cannot be decoded
	 */
	public static Image loadbitmap(ByteArrayInputStream in, String name, CachedImage image) {
		try {
			Image img = ImageIO.read(in);
			if (img == null) {
				fail(image, name + ": no decoder for this bitmap");
			}
			return img;
		} catch (IOException | RuntimeException e) {
			fail(image, name + ": " + e.getMessage());
			return null;
		}
	}

	private static boolean fail(CachedImage image, String msg) {
		if (image != null) {
			image.log(Base.LOG_WARN, msg);
		}
		return false;
	}

	static int u16(byte[] data, int pos) {
		return (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
	}

	static long u32(byte[] data, int pos) {
		return (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8) | ((data[pos + 2] & 0xFF) << 16)
				| ((long) (data[pos + 3] & 0xFF) << 24);
	}
}
