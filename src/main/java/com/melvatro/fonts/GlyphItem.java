/*
 * Holds a glyph's code, position, width and component ints. addGlyphComponent grows chars by
 * copying into an array one element longer on each call, and toString prints at most the first two
 * entries.
 */
package com.melvatro.fonts;

public class GlyphItem {
	public int posx, width, glyphCode, utf32;
	public int[] chars;

	public void addGlyphComponent(int i) {
		if (chars == null) {
			chars = new int[1];
			chars[0] = i;
		} else {
			final int[] buf = new int[chars.length + 1];
			System.arraycopy(chars, 0, buf, 0, chars.length);
			buf[chars.length] = i;
			chars = buf;
		}
	}

	@Override
	public String toString() {
		return "glyph: " + glyphCode + ", posx: " + posx + ", width: " + width + ", chars: "
				+ (chars == null ? "null" : "" + chars[0] + (chars.length > 1 ? "" + chars[1] : ""));
	}
}
