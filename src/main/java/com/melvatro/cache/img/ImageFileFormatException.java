/*
 * An IOException subtype carrying only a message, declared by CachedImage's methods.
 */
package com.melvatro.cache.img;

import java.io.IOException;

public class ImageFileFormatException  extends IOException {

	public ImageFileFormatException(String string) {
		super(string);
	}
	
}
