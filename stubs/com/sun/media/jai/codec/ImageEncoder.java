/*
 * Stand-in for the JAI codec API (com.sun.media.jai.codec, not served by Maven Central), written
 * from its callers in this project: an encoder that writes images to the stream it was made for.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

public interface ImageEncoder {

	/**
	 * Writes the image (and any further images the parameters name) to the output stream.
	 */
	void encode(RenderedImage image) throws IOException;
}
