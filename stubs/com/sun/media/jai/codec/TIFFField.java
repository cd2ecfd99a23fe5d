/*
 * Stand-in for the JAI codec API (com.sun.media.jai.codec, not served by Maven Central), written
 * from its callers in this project: one TIFF directory entry.
 */
package com.sun.media.jai.codec;

public class TIFFField {

	private static final int TIFF_SHORT = 3;
	private static final int TIFF_LONG = 4;
	private static final int TIFF_RATIONAL = 5;

	private final int tag;
	private final int type;
	private final int count;
	private final Object data;

	/**
	 * @param data char[] for SHORT, long[] for LONG, long[][] of numerator / denominator pairs
	 * for RATIONAL, with at least count values
	 * @throws IllegalArgumentException when the data does not fit the type
	 */
	public TIFFField(int tag, int type, int count, Object data) {
		int length;
		if (type == TIFF_SHORT && data instanceof char[]) {
			length = ((char[]) data).length;
		} else if (type == TIFF_LONG && data instanceof long[]) {
			length = ((long[]) data).length;
		} else if (type == TIFF_RATIONAL && data instanceof long[][]) {
			length = ((long[][]) data).length;
		} else {
			throw new IllegalArgumentException("TIFF field " + tag + ": data does not match type " + type);
		}
		if (count < 1 || count > length) {
			throw new IllegalArgumentException("TIFF field " + tag + ": count " + count + " of " + length + " values");
		}
		this.tag = tag;
		this.type = type;
		this.count = count;
		this.data = data;
	}

	int getTag() {
		return tag;
	}

	int getType() {
		return type;
	}

	int getCount() {
		return count;
	}

	Object getData() {
		return data;
	}
}
