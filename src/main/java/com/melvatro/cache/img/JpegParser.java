package com.melvatro.cache.img;

import com.melvatro.util.Base;
import com.melvatro.util.RandomAccessArray;

import java.io.IOException;

/**
 * Reads the JPEG markers a PDF needs to embed the file as it is under DCTDecode: the frame size,
 * the number of colour components, Adobe's inverted CMYK and the EXIF orientation. The
 * entropy-coded data is not decoded.
 */
public class JpegParser {

	/** Pixel size from the frame header. */
	public int scaledWidth;
	public int scaledHeight;
	public int colorComponents;
	/** EXIF orientation as a 0-based code (EXIF value minus one), 0 when there is none. */
	public int exifOrientation;
	/** Set when the data is not a JPEG a PDF reader can show. */
	public boolean failed;

	private boolean adobe;
	private final CachedImage image;

	public JpegParser(byte[] data, CachedImage image) {
		this.image = image;
		try {
			failed = !parse(data);
		} catch (RuntimeException e) {
			// a length running past the end of the data
			log("truncated JPEG data");
			failed = true;
		}
	}

	private boolean parse(byte[] data) {
		if (data.length < 4 || (data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xD8) {
			log("no JPEG start of image marker");
			return false;
		}
		boolean frame = false;
		int pos = 2;
		while (pos + 1 < data.length) {
			if ((data[pos] & 0xFF) != 0xFF) {
				log("JPEG marker expected at " + pos);
				return false;
			}
			int marker = data[pos + 1] & 0xFF;
			pos += 2;
			if (marker == 0xFF) { // fill byte
				pos--;
				continue;
			}
			if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) { // no length
				continue;
			}
			if (marker == 0xD9 || marker == 0xDA) { // end of image, start of scan
				break;
			}
			int length = u16(data, pos);
			if (length < 2 || pos + length > data.length) {
				log("JPEG segment runs past the end of the data");
				return false;
			}
			int body = pos + 2;
			if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
				if (length < 8) {
					log("JPEG frame header too short");
					return false;
				}
				if (!frame && !readFrame(marker, data, body)) {
					return false;
				}
				frame = true;
			} else if (marker == 0xEE && length >= 14 && startsWith(data, body, "Adobe")) {
				adobe = true;
			} else if (marker == 0xE1 && length > 16 && startsWith(data, body, "Exif\0\0")) {
				readExif(data, body + 6, length - 8);
			}
			pos += length;
		}
		if (!frame) {
			log("JPEG without a frame header");
		}
		return frame;
	}

	private boolean readFrame(int marker, byte[] data, int body) {
		// Lossless frames (SOF3, 7, 11, 15) are not part of PDF's DCTDecode.
		if ((marker & 3) == 3) {
			log("lossless JPEG is not supported");
			return false;
		}
		scaledHeight = u16(data, body + 1);
		scaledWidth = u16(data, body + 3);
		colorComponents = data[body + 5] & 0xFF;
		if (scaledWidth == 0 || scaledHeight == 0) {
			log("JPEG frame without a size");
			return false;
		}
		if (colorComponents != 1 && colorComponents != 3 && colorComponents != 4) {
			log("JPEG with " + colorComponents + " colour components is not supported");
			return false;
		}
		return true;
	}

	/**
	 * The EXIF block is a little TIFF file; the orientation is tag 274 of its first directory.
	 */
	private void readExif(byte[] data, int offset, int length) {
		byte[] tiff = new byte[Math.min(length, data.length - offset)];
		System.arraycopy(data, offset, tiff, 0, tiff.length);
		try {
			TiffParser ifd0 = new TiffParser(new RandomAccessArray(tiff), 0);
			if (ifd0.isTagPresent(274)) {
				int orientation = (int) ifd0.getFieldAsLong(274);
				if (orientation >= 1 && orientation <= 8) {
					exifOrientation = orientation - 1;
				}
			}
		} catch (IOException | RuntimeException e) {
			log("unreadable EXIF data: " + e.getMessage());
		}
	}

	private static int u16(byte[] data, int pos) {
		return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
	}

	private static boolean startsWith(byte[] data, int pos, String id) {
		for (int i = 0; i < id.length(); i++) {
			if (pos + i >= data.length || data[pos + i] != id.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private void log(String msg) {
		if (image != null) {
			image.log(Base.LOG_WARN, msg);
		}
	}

	public String getColorspaceName() {
		switch (colorComponents) {
		case 1: return "DeviceGray";
		case 4: return "DeviceCMYK";
		default: return "DeviceRGB";
		}
	}

	/**
	 * Adobe applications write CMYK JPEGs with inverted samples and mark them with an APP14
	 * "Adobe" segment; the PDF then needs a reversing Decode array.
	 */
	public boolean isInvert() {
		return adobe && colorComponents == 4;
	}
}
