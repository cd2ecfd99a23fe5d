/*
 * Passes font properties file generation straight to FontCache, through one static method that
 * writes to a file location and one that writes to a caller-supplied buffered stream.
 */
package org.wellarel.melvatro;

import com.melvatro.fonts.FontCache;

import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * Wrapper for font properties file generation
 */
public class PD4Util {

	public static void generateFontPropertiesFile(String fontsPath, String fontConfigFileLocation) throws IOException {
		FontCache.generateFontPropertiesFile(fontsPath, fontConfigFileLocation);
	}

	/**
	 * The flag is passed through to FontCache unchanged.
	 */
	public static void generateFontPropertiesFile(String fontsPath, BufferedOutputStream bos, boolean addFontDirReference) throws IOException {
		FontCache.generateFontPropertiesFile(fontsPath, bos, addFontDirReference);
	}
}
