/*
 * Stand-in for the JAI codec API (com.sun.media.jai.codec, not served by Maven Central), written
 * from its callers in this project. Only TIFF encoding is offered; it is handed on to the JDK's
 * own javax.imageio TIFF writer.
 */
package com.sun.media.jai.codec;

import java.io.OutputStream;

public abstract class ImageCodec {

	private ImageCodec() {
	}

	/**
	 * @param name format name; only "TIFF" (any case) is known
	 * @return an encoder writing to out, or null for an unknown format
	 */
	public static ImageEncoder createImageEncoder(String name, OutputStream out, TIFFEncodeParam param) {
		if (!"TIFF".equalsIgnoreCase(name)) {
			return null;
		}
		return new TIFFImageEncoder(out, param != null ? param : new TIFFEncodeParam());
	}
}
