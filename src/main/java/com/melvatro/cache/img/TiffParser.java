package com.melvatro.cache.img;

import com.melvatro.util.RandomAccessArray;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads one image file directory (IFD) of a TIFF file: the tags and their values, in the byte
 * order the header names.
 */
public class TiffParser {

	/** Byte size of one value of each TIFF field type, indexed by type code (1..13). */
	private static final int[] TYPE_SIZES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 4};

	private static final int TYPE_SHORT = 3;
	private static final int TYPE_LONG = 4;
	private static final int TYPE_RATIONAL = 5;
	private static final int TYPE_SBYTE = 6;
	private static final int TYPE_SSHORT = 8;
	private static final int TYPE_SLONG = 9;
	private static final int TYPE_SRATIONAL = 10;
	private static final int TYPE_FLOAT = 11;
	private static final int TYPE_DOUBLE = 12;
	private static final int TYPE_IFD = 13;

	private final RandomAccessArray stream;
	private boolean littleEndian;
	private final Map<Integer, long[]> fields = new HashMap<Integer, long[]>();
	private final Map<Integer, Integer> types = new HashMap<Integer, Integer>();

	/**
	 * @param stream the whole TIFF file
	 * @param directory 0-based number of the image file directory to read
	 */
	public TiffParser(RandomAccessArray stream, int directory) throws IOException {
		this.stream = stream;
		stream.seek(0L);
		int b1 = stream.readUnsignedByte();
		int b2 = stream.readUnsignedByte();
		if (b1 == 0x49 && b2 == 0x49) {
			littleEndian = true;
		} else if (b1 == 0x4D && b2 == 0x4D) {
			littleEndian = false;
		} else {
			throw new ImageFileFormatException("not a TIFF file: no byte order mark");
		}
		if (readShort() != 42) {
			throw new ImageFileFormatException("not a TIFF file: magic number is not 42");
		}
		long ifd = readLong();
		// Walks the chain of directories; an offset seen twice would loop forever.
		for (int i = 0; i < directory; i++) {
			checkOffset(ifd, 2);
			stream.seek(ifd);
			int n = readShort();
			long next = ifd + 2 + 12L * n;
			checkOffset(next, 4);
			stream.seek(next);
			long following = readLong();
			if (following == 0 || following == ifd) {
				throw new ImageFileFormatException("TIFF directory " + directory + " does not exist");
			}
			ifd = following;
		}
		readDirectory(ifd);
	}

	private void readDirectory(long ifd) throws IOException {
		checkOffset(ifd, 2);
		stream.seek(ifd);
		int count = readShort();
		checkOffset(ifd + 2, 12L * count);
		for (int i = 0; i < count; i++) {
			long entry = ifd + 2 + 12L * i;
			stream.seek(entry);
			int tag = readShort();
			int type = readShort();
			long n = readLong();
			if (type < 1 || type >= TYPE_SIZES.length || n < 0 || n > Integer.MAX_VALUE) {
				continue; // unknown types are skipped, as the specification asks
			}
			long size = TYPE_SIZES[type] * n;
			long valuePos = size <= 4 ? entry + 8 : readLong();
			checkOffset(valuePos, size);
			stream.seek(valuePos);
			fields.put(tag, readValues(type, (int) n));
			types.put(tag, type);
		}
	}

	/**
	 * Every type is read as longs: rationals give numerator and denominator in turn, floating
	 * point values their raw bits.
	 */
	private long[] readValues(int type, int n) throws IOException {
		int perValue = (type == TYPE_RATIONAL || type == TYPE_SRATIONAL) ? 2 : 1;
		long[] values = new long[n * perValue];
		for (int i = 0; i < values.length; i++) {
			switch (type) {
			case TYPE_SHORT:
				values[i] = readShort();
				break;
			case TYPE_SSHORT:
				values[i] = (short) readShort();
				break;
			case TYPE_LONG:
			case TYPE_RATIONAL:
			case TYPE_IFD:
			case TYPE_FLOAT:
				values[i] = readLong();
				break;
			case TYPE_SLONG:
			case TYPE_SRATIONAL:
				values[i] = (int) readLong();
				break;
			case TYPE_SBYTE:
				values[i] = (byte) stream.readUnsignedByte();
				break;
			case TYPE_DOUBLE:
				values[i] = littleEndian ? readLong() | (readLong() << 32) : (readLong() << 32) | readLong();
				break;
			default: // BYTE, ASCII, UNDEFINED
				values[i] = stream.readUnsignedByte();
			}
		}
		return values;
	}

	private void checkOffset(long pos, long size) throws ImageFileFormatException {
		if (pos < 0 || pos + size > stream.length()) {
			throw new ImageFileFormatException("TIFF data truncated at " + pos);
		}
	}

	private int readShort() {
		return littleEndian ? stream.readShortLittleEndian() : stream.readShortBigEndian();
	}

	private long readLong() {
		long a = readShort();
		long b = readShort();
		return littleEndian ? (b << 16) | a : (a << 16) | b;
	}

	public boolean isTagPresent(int tag) {
		return fields.containsKey(tag);
	}

	/**
	 * First value of a field; a rational gives its integer quotient.
	 * @throws IllegalArgumentException if the directory has no such field
	 */
	public long getFieldAsLong(int tag) {
		long[] values = fields.get(tag);
		if (values == null || values.length == 0) {
			throw new IllegalArgumentException("TIFF field " + tag + " is missing");
		}
		int type = types.get(tag);
		if (type == TYPE_RATIONAL || type == TYPE_SRATIONAL) {
			return values[1] == 0 ? 0 : values[0] / values[1];
		}
		return values[0];
	}

	/**
	 * All values of a BYTE, SHORT or LONG field (strip offsets, byte counts ...), or null if the
	 * directory has no such field.
	 */
	public static long[] getArrayLongShort(TiffParser dir, int tag) {
		long[] values = dir.fields.get(tag);
		return values == null ? null : values.clone();
	}
}
