/*
 * Measures text for a Type 1 font from built-in width tables and fixed vertical metrics picked by
 * family and style, or from AWT metrics when a caller asks and they are available. Until setFamily
 * runs, widths stays null and ascender and descender stay 0. initMetrics builds the AWT metrics
 * once, and only for items whose MIME type is Type 1; when fm stays null, both getBaseline and
 * getStringWidth fall back to the tables.
 */
package com.melvatro.fonts;

import com.melvatro.cache.CachedItem;
import com.melvatro.fonts.kerning.StaticFontKerningData;
import com.melvatro.util.Commons;
import com.melvatro.util.Util;

import java.awt.Font;
import java.awt.Toolkit;
import java.io.UnsupportedEncodingException;

public class CachedType1FontMetrics extends CachedFontMetrics {

	private double[] widths;
	private int ascender, descender;
	private StaticFontKerningData.KerningTable kerning;

	/**
	 * Both suffixes go through Util.replaceString with an empty replacement, since the style
	 * arrives in its own argument.
	 */
	protected CachedType1FontMetrics(String fontFace, int style, float size, CachedItem fontObj,
			FontCache fontCache) {
		super(fontCache.fileCache.getLogLevel(), "FONT CACHE");
		fontFace = Util.replaceString(fontFace, " bold", "");
		fontFace = Util.replaceString(fontFace, " italic", "");
		this.fontFace = fontFace;
		this.style = style;
		this.size = size;
		this.fontObj = fontObj;
	}

	@Override
	public void initMetrics() {
		if (fm == null && "application/x-font-type1".equals(fontObj.getMime())) {
			final Font f = new Font(fontFace, style, (int) size);
			fm = Toolkit.getDefaultToolkit().getFontMetrics(f);
		}
	}

	@Override
	public void setFamily(FontCache.Family family, FontCache fontCache) {
		super.setFamily(family, fontCache);
		// When kerning is off the table stays null, so getKerning returns null and no correction
		// is added.
		if (fontCache.isApplyKerning()) {
			kerning = StaticFontKerningData.getKerningTable(family, style);
		}
		if (family == FontCache.Family.SANS)
			switch (style) {
			case Font.BOLD:
				widths = StaticFontData.helveticaBoldWidths;
				break;
			case Font.ITALIC:
				widths = StaticFontData.helveticaObliqueWidth;
				break;
			case Font.BOLD | Font.ITALIC:
				widths = StaticFontData.helveticaBoldObliqueWidths;
				break;
			default:
				widths = StaticFontData.helveticaWidths;
				break;
			}
		else if (family == FontCache.Family.MONO) {
			ascender = 629;
			descender = -157;
		} else
			switch (style) {
			case Font.BOLD:
				widths = StaticFontData.timesBoldWidth;
				break;
			case Font.ITALIC:
				widths = StaticFontData.timesItalicWidth;
				break;
			case Font.BOLD | Font.ITALIC:
				widths = StaticFontData.timesBoldItalicWidth;
				break;
			default:
				widths = StaticFontData.timesRomanWidth;
				break;
			}
		if (family == FontCache.Family.SANS) {
			ascender = 718;
			descender = -207;
		} else if (family != FontCache.Family.MONO) {
			ascender = 683;
			descender = -217;
		}
	}

	/**
	 * Checks whether every character of the sample maps to WINDOWS-1252.
	 */
	@Override
	public boolean canDisplay(String sampleText) {
		if (sampleText == null) {
			return true;
		}
		try {
			// Unmappable characters encode as '?', so a '?' byte where the text holds another
			// character marks a failure.
			final byte[] bx = sampleText.getBytes("WINDOWS-1252");
			for (int i = 0; i < bx.length; i++) {
				if (bx[i] == '?' && sampleText.charAt(i) != '?') {
					log(LOG_TRACE, "Type1 font '" + this.fontFace + "' cannot show '" + sampleText + "'");
					return false;
				}
			}
		} catch (final UnsupportedEncodingException e) {
		}
		// An unavailable encoding also ends here, so the text is reported as displayable.
		log(LOG_TRACE, "Type1 font '" + this.fontFace + "' can show '" + sampleText + "'");

		return true;
	}

	@Override
	public float getBaseline(boolean useAwtFontMetrics) {
		if (useAwtFontMetrics) {
			initMetrics();
			if (fm != null) {
				final float fontAscent = fm.getAscent();
				if (fontAscent > 0) {
					return fontAscent;
				}
			}
		}
		// Centres the ascender in a 1200-unit line. For SANS, (1200 - 718 - 207) / 2 = 137 by
		// integer division, plus 718 gives 855, so size 10 yields 8.55.
		return size * ((1200 - ascender + descender) / 2 + ascender) / 1000f;
	}

	@Override
	public boolean isTTF() {
		return false;
	}

	@Override
	public float getStringWidth(String str, boolean useAwtFontMetrics) {

		if (str == null) {
			return 0f;
		}

		// decodeUTF32 is the identity in this class, so this step leaves str unchanged.
		if (tt != null && hasSurrogates(str) && tt.hasUTF32Map()) {
			str = decodeUTF32(str);
		}

		if (useAwtFontMetrics) {
			initMetrics();
			if (fm != null) {
				return fm.stringWidth(str);
			}
		}

		// Each character counts a fixed 0.6 em, so "abc" at size 10 measures 18.
		if (family == FontCache.Family.MONO) {
			return size * str.length() * 0.6f;
		}
		double totalWidth = 0;
		final int len = str.length();
		for (int i = 0; i < len; i++) {
			int ch = str.charAt(i);
			// Without a width table each character counts 0.6 em. Codes above 255 go through
			// Commons.fromUnicode, and a result outside 0..255 also counts 0.6 em.
			if (widths != null && ch >= 0) {
				if (ch > 255) {
					ch = Commons.fromUnicode(ch);
					if (ch >= 0 && ch <= 255) {
						totalWidth += widths[ch];
					} else {
						totalWidth += 0.6;
					}
				} else {
					totalWidth += widths[ch];
				}
			} else {
				totalWidth += 0.6;
			}
		}

		int kerningCorr = 0;
		if (kerning != null) {
			final int[] kerns = getKerning(str);
			if (kerns != null) {
				for (final int i : kerns) {
					kerningCorr += i;
				}
			}
		}
		// Table widths are in ems and kerning is in thousandths of an em, so 1.5 em with kerning
		// -80 at size 10 gives (1.5 - 0.08) * 10 = 14.2.
		return (float) (totalWidth + kerningCorr / 1000f) * size;
	}

	/**
	 * Pairs each character with the next one, or with -1 for the last, since a char is never
	 * negative. Returns null when kerning is off or every pair is 0, so callers must handle null.
	 */
	@Override
	public int[] getKerning(String text) {
		int[] kerns = null;
		boolean notnull = false;
		if (kerning != null) {
			final char[] glyphs = text.toCharArray();
			final int ng = glyphs.length;
			kerns = new int[ng];
			for (int i = 0; i < ng; i++) {
				final int l = glyphs[i];
				int r = -1;
				for (int k = i + 1; k < ng; k++) {
					final int g = glyphs[k];
					if (g >= 0) {
						r = g;
						break;
					}
				}
				kerns[i] = kerning.getKerning(l, r);
				notnull |= kerns[i] != 0;
			}
		}
		return notnull ? kerns : null;		
	}

	@Override
	public String decodeUTF32(String content) {
		return content;
	}
}
