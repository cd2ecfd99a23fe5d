/*
 * Stand-in for the JAI codec API (com.sun.media.jai.codec, not served by Maven Central), written
 * from its callers in this project: the settings of a TIFF encoding.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.util.Iterator;

public class TIFFEncodeParam {

	/** TIFF compression codes (tag 259). */
	public static final int COMPRESSION_NONE = 1;
	public static final int COMPRESSION_PACKBITS = 32773;

	private int compression = COMPRESSION_NONE;
	private boolean littleEndian;
	private boolean writeTiled;
	private TIFFField[] extraFields;
	private Iterator<? extends RenderedImage> extraImages;

	/**
	 * @throws IllegalArgumentException for a compression other than none and PackBits
	 */
	public void setCompression(int compression) {
		if (compression != COMPRESSION_NONE && compression != COMPRESSION_PACKBITS) {
			throw new IllegalArgumentException("unsupported TIFF compression " + compression);
		}
		this.compression = compression;
	}

	int getCompression() {
		return compression;
	}

	public void setLittleEndian(boolean littleEndian) {
		this.littleEndian = littleEndian;
	}

	boolean isLittleEndian() {
		return littleEndian;
	}

	public void setWriteTiled(boolean writeTiled) {
		this.writeTiled = writeTiled;
	}

	boolean isWriteTiled() {
		return writeTiled;
	}

	/**
	 * Fields written into every image directory besides those the encoder derives from the image.
	 */
	public void setExtraFields(TIFFField[] extraFields) {
		this.extraFields = extraFields;
	}

	TIFFField[] getExtraFields() {
		return extraFields;
	}

	/**
	 * Images written as further pages after the one given to the encoder.
	 */
	public void setExtraImages(Iterator<? extends RenderedImage> extraImages) {
		this.extraImages = extraImages;
	}

	Iterator<? extends RenderedImage> getExtraImages() {
		return extraImages;
	}
}
