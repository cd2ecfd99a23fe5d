package com.melvatro.cache.img;

import com.melvatro.util.Base;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads the chunks of a PNG file. A PNG without an alpha channel, colour key or interlace can go
 * into a PDF as it is: its IDAT data is a Flate stream whose rows carry PNG predictor bytes, which
 * PDF's FlateDecode undoes with /Predictor 15. Any other PNG is flagged as unsupportedType and is
 * decoded through AWT instead.
 */
public class PngParser extends Base {

	private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};

	private static final int GRAY = 0;
	private static final int RGB = 2;
	private static final int PALETTE = 3;
	private static final int GRAY_ALPHA = 4;
	private static final int RGB_ALPHA = 6;

	public int bitDepth;
	/** The PLTE entries (RGB triplets) of a palette image, null for the other colour types. */
	public byte[] colorspaceBytes;
	/** Embedded ICC profile (iCCP chunk), or null. */
	public ICC_Profile icc_profile;
	/** The image needs decoding through AWT rather than embedding. */
	public boolean unsupportedType;

	private int width;
	private int height;
	private int colorType;
	private byte[] imageBody;
	private final String fileName;

	/**
	 * @param image receives the transparent / translucent flags a tRNS chunk implies; may be null
	 * @throws ImageFileFormatException when the data is not a well-formed PNG
	 */
	public PngParser(byte[] data, String fileName, short debugLevel, CachedImage image) throws ImageFileFormatException {
		super(debugLevel, "PNG PARSER");
		this.fileName = fileName;
		if (data.length < SIGNATURE.length + 12) {
			throw new ImageFileFormatException(fileName + ": too short for a PNG");
		}
		for (int i = 0; i < SIGNATURE.length; i++) {
			if (data[i] != SIGNATURE[i]) {
				throw new ImageFileFormatException(fileName + ": no PNG signature");
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] trns = null;
		boolean header = false;
		boolean end = false;
		int interlace = 0;
		int pos = SIGNATURE.length;
		CRC32 crc = new CRC32();
		while (!end) {
			if (pos + 12 > data.length) {
				throw new ImageFileFormatException(fileName + ": PNG ends without IEND");
			}
			long length = readInt(data, pos);
			if (length < 0 || pos + 12 + length > data.length) {
				throw new ImageFileFormatException(fileName + ": PNG chunk runs past the end of the data");
			}
			int len = (int) length;
			String type = new String(data, pos + 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
			int start = pos + 8;
			crc.reset();
			crc.update(data, pos + 4, len + 4);
			boolean critical = Character.isUpperCase(type.charAt(0));
			if (crc.getValue() != readInt(data, start + len)) {
				if (critical) {
					throw new ImageFileFormatException(fileName + ": CRC error in PNG chunk " + type);
				}
				log(LOG_WARN, fileName + ": CRC error in PNG chunk " + type + ", chunk ignored");
				pos = start + len + 4;
				continue;
			}
			if (!header && !type.equals("IHDR")) {
				throw new ImageFileFormatException(fileName + ": PNG does not begin with IHDR");
			}
			switch (type) {
			case "IHDR":
				if (len != 13) {
					throw new ImageFileFormatException(fileName + ": bad PNG header");
				}
				width = (int) readInt(data, start);
				height = (int) readInt(data, start + 4);
				bitDepth = data[start + 8] & 0xFF;
				colorType = data[start + 9] & 0xFF;
				interlace = data[start + 12] & 0xFF;
				checkHeader(data[start + 10], data[start + 11]);
				header = true;
				break;
			case "PLTE":
				if (len % 3 != 0 || len == 0 || len > 768) {
					throw new ImageFileFormatException(fileName + ": bad PNG palette");
				}
				colorspaceBytes = new byte[len];
				System.arraycopy(data, start, colorspaceBytes, 0, len);
				break;
			case "tRNS":
				trns = new byte[len];
				System.arraycopy(data, start, trns, 0, len);
				break;
			case "iCCP":
				icc_profile = readProfile(data, start, len);
				break;
			case "IDAT":
				body.write(data, start, len);
				break;
			case "IEND":
				end = true;
				break;
			default:
				if (critical) {
					throw new ImageFileFormatException(fileName + ": unknown critical PNG chunk " + type);
				}
			}
			pos = start + len + 4;
		}
		if (body.size() == 0) {
			throw new ImageFileFormatException(fileName + ": PNG without image data");
		}
		if (colorType == PALETTE && colorspaceBytes == null) {
			throw new ImageFileFormatException(fileName + ": palette PNG without palette");
		}
		if (colorType != PALETTE) {
			colorspaceBytes = null; // a suggested palette of a true colour image is not its colour space
		}
		imageBody = body.toByteArray();
		if (colorType == GRAY_ALPHA || colorType == RGB_ALPHA) {
			unsupportedType = true;
		} else if (interlace != 0) {
			// Adam7 rows are not in the order a PDF predictor reads them.
			unsupportedType = true;
		} else if (trns != null && image != null) {
			markTransparency(trns, image);
		}
		log(LOG_DEBUG, fileName + ": PNG " + width + "x" + height + ", colour type " + colorType + ", " + bitDepth
				+ " bits" + (unsupportedType ? ", decoded through AWT" : ""));
	}

	private void checkHeader(byte compression, byte filter) throws ImageFileFormatException {
		if (width <= 0 || height <= 0) {
			throw new ImageFileFormatException(fileName + ": PNG without a size");
		}
		boolean depthOk;
		switch (colorType) {
		case GRAY:
			depthOk = bitDepth == 1 || bitDepth == 2 || bitDepth == 4 || bitDepth == 8 || bitDepth == 16;
			break;
		case PALETTE:
			depthOk = bitDepth == 1 || bitDepth == 2 || bitDepth == 4 || bitDepth == 8;
			break;
		case RGB:
		case GRAY_ALPHA:
		case RGB_ALPHA:
			depthOk = bitDepth == 8 || bitDepth == 16;
			break;
		default:
			throw new ImageFileFormatException(fileName + ": unknown PNG colour type " + colorType);
		}
		if (!depthOk || compression != 0 || filter != 0) {
			throw new ImageFileFormatException(fileName + ": bad PNG header");
		}
	}

	/**
	 * A colour key (grey or RGB) or palette alphas of only 0 and 255 make the image transparent,
	 * which a stencil mask can show; any other palette alpha makes it translucent.
	 */
	private void markTransparency(byte[] trns, CachedImage image) {
		if (colorType == PALETTE) {
			for (byte a : trns) {
				int alpha = a & 0xFF;
				if (alpha != 0 && alpha != 0xFF) {
					image.translucent = true;
					image.transparent = false;
					return;
				}
				if (alpha == 0) {
					image.transparent = true;
				}
			}
		} else {
			image.transparent = true;
		}
	}

	/**
	 * iCCP holds a profile name, a compression method byte and the zlib-compressed profile. A
	 * profile that AWT cannot read is dropped.
	 */
	private ICC_Profile readProfile(byte[] data, int start, int len) {
		int p = start;
		while (p < start + len && data[p] != 0) {
			p++;
		}
		p += 2; // NUL and compression method
		if (p >= start + len) {
			return null;
		}
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data, p, start + len - p);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				out.write(buf, 0, n);
			}
			return ICC_Profile.getInstance(out.toByteArray());
		} catch (DataFormatException | IllegalArgumentException e) {
			log(LOG_WARN, fileName + ": unreadable ICC profile ignored");
			return null;
		} finally {
			inflater.end();
		}
	}

	private static long readInt(byte[] data, int pos) {
		return ((long) (data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8)
				| (data[pos + 3] & 0xFF);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Samples per pixel in the image body, as /Colors of the predictor: a palette index is one.
	 */
	public int getColors() {
		switch (colorType) {
		case RGB: return 3;
		case GRAY_ALPHA: return 2;
		case RGB_ALPHA: return 4;
		default: return 1;
		}
	}

	/**
	 * Device colour space of the pixels, or the base colour space of the palette.
	 */
	public String getColorspaceName() {
		return colorType == GRAY || colorType == GRAY_ALPHA ? "DeviceGray" : "DeviceRGB";
	}

	/**
	 * The concatenated IDAT data, still Flate-compressed with the PNG row filters.
	 */
	public byte[] getImageBody() {
		return imageBody;
	}
}
