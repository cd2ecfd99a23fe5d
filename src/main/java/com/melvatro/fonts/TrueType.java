package com.melvatro.fonts;

import com.melvatro.fonts.kerning.KerningData;
import com.melvatro.util.BytesReader;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.Character.UnicodeBlock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Reader for one TrueType or OpenType font (a single font of a collection): metrics, character
 * map, kerning, and the glyph subset that goes into a PDF. Widths and kerning values handed out
 * are in thousandths of an em.
 */
public class TrueType {

	/** Values of the head table. */
	public static class Head {
		public int resolution;
		public int xMin, yMin, xMax, yMax;
		public int mac;
		public int indexToLocFormat;
	}

	/** Values of the OS/2 table, or of hhea and head when the font has no OS/2 table. */
	public static class OS2 {
		public int sTypoAscender;
		public int sTypoDescender;
		public int sCapHeight;
		public int fsSelection;
	}

	public Head head;
	public OS2 os2;
	public boolean cff;
	/** Symbol font: its character map is the (3,0) symbol subtable. */
	public boolean decoFont;
	public boolean isMonospaced;
	public int italicAngle;

	String familyName;
	String subfamilyName;
	String postscriptName;

	private final String uri;
	private final int fontIndex;
	private byte[] data;
	/** table tag -> {offset, length} */
	private final TreeMap<String, int[]> tables = new TreeMap<String, int[]>();

	private int numGlyphs;
	private int[] advances;
	/** glyph id per BMP char, 0 where unmapped */
	private final int[] bmp = new int[0x10000];
	/** glyph id per supplementary code point */
	private HashMap<Integer, Integer> utf32;

	/** stand-in BMP chars that decodeUTF32 gives to supplementary code points */
	private final HashMap<Integer, Character> pseudoChars = new HashMap<Integer, Character>();
	private final HashMap<Character, Integer> pseudoCodes = new HashMap<Character, Integer>();
	private int nextPseudo = 0xE000;

	private KerningData kerning;
	private UnicodeBlock[] languageGroups;

	/**
	 * fontIndex picks the font of a TrueType collection and is ignored otherwise; without
	 * readKerning the kern and GPOS tables are left unread and the font does not kern.
	 */
	public TrueType(String uri, byte[] data, int fontIndex, boolean readKerning) throws IOException {
		this.uri = uri;
		this.fontIndex = fontIndex;
		this.data = data;
		try {
			parse(readKerning);
		} catch (final ArrayIndexOutOfBoundsException e) {
			throw new IOException("truncated font data: " + uri);
		}
	}

	private void parse(boolean readKerning) throws IOException {
		if (data == null || data.length < 12) {
			throw new IOException("not a font: " + uri);
		}
		final BytesReader r = new BytesReader(data);
		int base = 0;
		String tag = r.readString(4);
		if ("ttcf".equals(tag)) {
			r.skipBytes(4);
			final int count = r.readInt();
			if (fontIndex < 0 || fontIndex >= count) {
				throw new IOException("no font " + fontIndex + " in collection " + uri);
			}
			r.skipBytes(4 * fontIndex);
			base = r.readInt();
			r.seek(base);
			tag = r.readString(4);
		}
		cff = "OTTO".equals(tag);
		if (!cff && !"true".equals(tag) && !"\u0000\u0001\u0000\u0000".equals(tag)) {
			throw new IOException("unknown font format: " + uri);
		}
		final int numTables = r.readUnsignedShort();
		r.skipBytes(6);
		for (int i = 0; i < numTables; i++) {
			final String t = r.readString(4);
			r.skipBytes(4);
			final int offset = r.readInt();
			final int length = r.readInt();
			if (offset < 0 || length < 0 || offset + length > data.length) {
				throw new IOException("bad table " + t + " in " + uri);
			}
			tables.put(t, new int[] {offset, length});
		}
		if (!tables.containsKey("head") || !tables.containsKey("hhea") || !tables.containsKey("hmtx")
				|| !tables.containsKey("maxp") || !tables.containsKey("cmap")) {
			throw new IOException("required table missing in " + uri);
		}

		head = new Head();
		seek(r, "head", 18);
		head.resolution = r.readUnsignedShort();
		r.skipBytes(16);
		head.xMin = r.readShort();
		head.yMin = r.readShort();
		head.xMax = r.readShort();
		head.yMax = r.readShort();
		head.mac = r.readUnsignedShort();
		r.skipBytes(4);
		head.indexToLocFormat = r.readShort();
		if (head.resolution == 0) {
			head.resolution = 1000;
		}

		seek(r, "maxp", 4);
		numGlyphs = r.readUnsignedShort();

		seek(r, "hhea", 4);
		final int ascender = r.readShort();
		final int descender = r.readShort();
		seek(r, "hhea", 34);
		final int numberOfHMetrics = Math.max(1, r.readUnsignedShort());

		advances = new int[numGlyphs];
		seek(r, "hmtx", 0);
		int last = 0;
		for (int i = 0; i < numGlyphs; i++) {
			if (i < numberOfHMetrics) {
				last = r.readUnsignedShort();
				r.skipBytes(2);
			}
			advances[i] = last;
		}

		os2 = new OS2();
		os2.sTypoAscender = ascender;
		os2.sTypoDescender = descender;
		os2.sCapHeight = ascender;
		if ((head.mac & 1) != 0) {
			os2.fsSelection |= 32;
		}
		if ((head.mac & 2) != 0) {
			os2.fsSelection |= 1;
		}
		if (tables.containsKey("OS/2") && tables.get("OS/2")[1] >= 78) {
			seek(r, "OS/2", 0);
			final int version = r.readUnsignedShort();
			seek(r, "OS/2", 62);
			os2.fsSelection = r.readUnsignedShort();
			seek(r, "OS/2", 68);
			os2.sTypoAscender = r.readShort();
			os2.sTypoDescender = r.readShort();
			if (version >= 2 && tables.get("OS/2")[1] >= 90) {
				seek(r, "OS/2", 88);
				os2.sCapHeight = r.readShort();
			} else {
				os2.sCapHeight = os2.sTypoAscender;
			}
		}

		if (tables.containsKey("post")) {
			seek(r, "post", 4);
			italicAngle = r.readInt() >> 16;
			seek(r, "post", 12);
			isMonospaced = r.readInt() != 0;
		}

		readNames(r);
		readCmap(r);

		if (!readKerning) {
			return;
		}
		kerning = new KerningData(numGlyphs - 1);
		try {
			if (tables.containsKey("kern")) {
				seek(r, "kern", 0);
				kerning.read(this, r);
			}
			if (tables.containsKey("GPOS")) {
				seek(r, "GPOS", 0);
				kerning.readExt(this, r);
			}
		} catch (final IOException | RuntimeException e) {
			// broken kerning data leaves the font usable without kerning
			kerning = null;
		}
	}

	private void seek(BytesReader r, String table, int offset) {
		r.seek(tables.get(table)[0] + offset);
	}

	private void readNames(BytesReader r) throws IOException {
		if (!tables.containsKey("name")) {
			return;
		}
		final int start = tables.get("name")[0];
		r.seek(start + 2);
		final int count = r.readUnsignedShort();
		final int strings = start + r.readUnsignedShort();
		// Windows Unicode names win over Macintosh Roman ones.
		final String[] win = new String[7];
		final String[] mac = new String[7];
		for (int i = 0; i < count; i++) {
			final int platform = r.readUnsignedShort();
			final int encoding = r.readUnsignedShort();
			final int language = r.readUnsignedShort();
			final int nameId = r.readUnsignedShort();
			final int length = r.readUnsignedShort();
			final int offset = r.readUnsignedShort();
			if (nameId > 6) {
				continue;
			}
			final int ptr = r.getPointer();
			r.seek(strings + offset);
			if (platform == 3 && (encoding == 1 || encoding == 0) && (language == 0x409 || win[nameId] == null)) {
				win[nameId] = r.readUnicodeString(length);
			} else if (platform == 0 && win[nameId] == null) {
				win[nameId] = r.readUnicodeString(length);
			} else if (platform == 1 && encoding == 0 && mac[nameId] == null) {
				mac[nameId] = r.readString(length);
			}
			r.seek(ptr);
		}
		familyName = win[1] != null ? win[1] : mac[1];
		subfamilyName = win[2] != null ? win[2] : mac[2];
		postscriptName = win[6] != null ? win[6] : mac[6];
	}

	private void readCmap(BytesReader r) throws IOException {
		final int start = tables.get("cmap")[0];
		r.seek(start + 2);
		final int count = r.readUnsignedShort();
		int unicode = -1;
		int full = -1;
		int symbol = -1;
		for (int i = 0; i < count; i++) {
			final int platform = r.readUnsignedShort();
			final int encoding = r.readUnsignedShort();
			final int offset = start + r.readInt();
			final int format = r.getShortBigEndian(offset);
			if (format == 12 && (platform == 0 || platform == 3 && encoding == 10)) {
				full = offset;
			} else if (platform == 3 && encoding == 1 || platform == 0 && format != 14) {
				if (unicode < 0 || platform == 3) {
					unicode = offset;
				}
			} else if (platform == 3 && encoding == 0) {
				symbol = offset;
			}
		}
		if (unicode >= 0) {
			readCmapSubtable(r, unicode, false);
		} else if (symbol >= 0) {
			decoFont = true;
			readCmapSubtable(r, symbol, true);
		}
		if (full >= 0) {
			readCmapSubtable(r, full, false);
		}
	}

	private void map(int c, int glyph, boolean symbol) {
		if (glyph <= 0 || glyph >= numGlyphs) {
			return;
		}
		if (c < 0x10000) {
			bmp[c] = glyph;
			// symbol fonts map their chars to U+F0xx; the Latin-1 codes reach the same glyphs
			if (symbol && c >= 0xF000 && c <= 0xF0FF && bmp[c - 0xF000] == 0) {
				bmp[c - 0xF000] = glyph;
			}
		} else {
			if (utf32 == null) {
				utf32 = new HashMap<Integer, Integer>();
			}
			utf32.put(c, glyph);
		}
	}

	private void readCmapSubtable(BytesReader r, int offset, boolean symbol) throws IOException {
		r.seek(offset);
		final int format = r.readUnsignedShort();
		switch (format) {
		case 0: {
			r.skipBytes(4);
			for (int c = 0; c < 256; c++) {
				map(c, r.readUnsignedByte(), symbol);
			}
			break;
		}
		case 4: {
			r.skipBytes(4);
			final int segCount = r.readUnsignedShort() / 2;
			r.skipBytes(6);
			final int ends = r.getPointer();
			final int starts = ends + segCount * 2 + 2;
			final int deltas = starts + segCount * 2;
			final int rangeOffsets = deltas + segCount * 2;
			for (int s = 0; s < segCount; s++) {
				final int end = r.getShortBigEndian(ends + s * 2);
				final int begin = r.getShortBigEndian(starts + s * 2);
				final int delta = r.getShortBigEndian(deltas + s * 2);
				final int ro = r.getShortBigEndian(rangeOffsets + s * 2);
				for (int c = begin; c <= end && c != 0xFFFF; c++) {
					int glyph;
					if (ro == 0) {
						glyph = (c + delta) & 0xFFFF;
					} else {
						final int gi = rangeOffsets + s * 2 + ro + (c - begin) * 2;
						glyph = r.getShortBigEndian(gi);
						if (glyph != 0) {
							glyph = (glyph + delta) & 0xFFFF;
						}
					}
					map(c, glyph, symbol);
				}
			}
			break;
		}
		case 6: {
			r.skipBytes(4);
			final int first = r.readUnsignedShort();
			final int count = r.readUnsignedShort();
			for (int i = 0; i < count; i++) {
				map(first + i, r.readUnsignedShort(), symbol);
			}
			break;
		}
		case 12: {
			r.skipBytes(10);
			final long groups = r.readUnsignedInt();
			for (long i = 0; i < groups; i++) {
				final int startChar = r.readInt();
				final int endChar = r.readInt();
				final int startGlyph = r.readInt();
				for (int c = startChar; c <= endChar && c <= 0x10FFFF && c >= 0; c++) {
					map(c, startGlyph + (c - startChar), symbol);
				}
			}
			break;
		}
		}
	}

	/**
	 * Drops the font bytes; getOptimizedFontBytes loads them again when needed.
	 */
	public void cleanup() {
		data = null;
	}

	private byte[] getData(FontCache fontCache) throws IOException {
		if (data == null) {
			data = fontCache.loadFontBytes(uri);
			if (data == null) {
				throw new IOException("cannot reload " + uri);
			}
		}
		return data;
	}

	public boolean hasUTF32Map() {
		return utf32 != null && !utf32.isEmpty();
	}

	/**
	 * Glyph id for a char, a supplementary code point or a stand-in char made by decodeUTF32;
	 * 0 for an unmapped char and -1 for a negative one (no next char).
	 */
	public int getGlyphCode(int c) {
		if (c < 0) {
			return -1;
		}
		if (c < 0x10000) {
			if (bmp[c] == 0 && !pseudoCodes.isEmpty()) {
				final Integer cp = pseudoCodes.get((char) c);
				if (cp != null) {
					return getGlyphCode(cp);
				}
			}
			return bmp[c];
		}
		if (utf32 == null) {
			return 0;
		}
		final Integer g = utf32.get(c);
		return g == null ? 0 : g;
	}

	/**
	 * Advance width of a glyph in thousandths of an em.
	 */
	int getGlyphWidth(int glyph) {
		if (glyph < 0 || glyph >= numGlyphs) {
			return 0;
		}
		return Math.round(advances[glyph] * 1000f / head.resolution);
	}

	/**
	 * Gives every supplementary code point one stand-in char from the private use area that the
	 * font does not map itself, so one char of the result is one glyph.
	 */
	public synchronized String decodeUTF32(String content) {
		if (content == null || !CachedFontMetrics.hasSurrogates(content)) {
			return content;
		}
		final StringBuilder sb = new StringBuilder(content.length());
		for (int i = 0; i < content.length(); ) {
			final int cp = content.codePointAt(i);
			i += Character.charCount(cp);
			if (cp < 0x10000) {
				sb.append((char) cp);
				continue;
			}
			Character pseudo = pseudoChars.get(cp);
			if (pseudo == null) {
				while (nextPseudo <= 0xF8FF && bmp[nextPseudo] != 0) {
					nextPseudo++;
				}
				if (nextPseudo > 0xF8FF) {
					sb.appendCodePoint(cp);
					continue;
				}
				pseudo = (char) nextPseudo++;
				pseudoChars.put(cp, pseudo);
				pseudoCodes.put(pseudo, cp);
			}
			sb.append(pseudo.charValue());
		}
		return sb.toString();
	}

	/**
	 * One kerning value per char, in thousandths of an em (see KerningData), or null.
	 */
	public int[] getKerning(String text) {
		if (kerning == null || text == null) {
			return null;
		}
		return scale(kerning.getKerning(this, text));
	}

	public int[] getKerning(int[] glyphs) {
		if (kerning == null || glyphs == null) {
			return null;
		}
		return scale(kerning.getKerning(this, glyphs));
	}

	private int[] scale(int[] k) {
		if (k == null) {
			return null;
		}
		boolean any = false;
		for (int i = 0; i < k.length; i++) {
			k[i] = Math.round(k[i] * 1000f / head.resolution);
			any |= k[i] != 0;
		}
		return any ? k : null;
	}

	/**
	 * Width of the text in thousandths of an em; shaped when complex scripts are on and an AWT
	 * font is given, kerned when the font reads kerning.
	 */
	public float getWidth(FontCache fontCache, String text, Font font) {
		if (text == null || text.length() == 0) {
			return 0f;
		}
		if (font != null && fontCache.supportComplexScripts()) {
			final GlyphItem[] items = processLigatures(text, font);
			float w = 0;
			for (final GlyphItem gi : items) {
				w += gi.width - gi.posx;
			}
			return w;
		}
		final String decoded = decodeUTF32(text);
		float w = 0;
		for (int i = 0; i < decoded.length(); i++) {
			w += getGlyphWidth(getGlyphCode(decoded.charAt(i)));
		}
		if (kerning != null) {
			final int[] k = getKerning(decoded);
			if (k != null) {
				for (final int v : k) {
					w += v;
				}
			}
		}
		return w;
	}

	/**
	 * Shapes the text with the AWT font (ligatures, contextual forms, positioning) and returns the
	 * glyphs in drawing order. posx is the TJ adjustment before the glyph: positive moves left.
	 * Without a font every char gives its own glyph.
	 */
	public GlyphItem[] processLigatures(String text, Font font) {
		final String decoded = decodeUTF32(text);
		if (font == null) {
			final GlyphItem[] res = new GlyphItem[decoded.length()];
			for (int i = 0; i < res.length; i++) {
				res[i] = item(getGlyphCode(decoded.charAt(i)), new int[] {decoded.charAt(i)});
			}
			return res;
		}
		// The text comes in drawing order. RTL runs are shaped in logical order and AWT gives
		// their glyphs back left to right.
		final boolean rtl = FontCache.isRtlScript(text);
		final String logical = rtl ? new StringBuilder(text).reverse().toString() : text;
		final char[] chars = logical.toCharArray();
		final float size = font.getSize2D();
		final FontRenderContext frc = new FontRenderContext(null, false, true);
		final GlyphVector gv = font.layoutGlyphVector(frc, chars, 0, chars.length,
				rtl ? Font.LAYOUT_RIGHT_TO_LEFT : Font.LAYOUT_LEFT_TO_RIGHT);
		final int n = gv.getNumGlyphs();
		final Integer[] order = new Integer[n];
		final int[] charIndex = new int[n];
		final TreeSet<Integer> starts = new TreeSet<Integer>();
		for (int i = 0; i < n; i++) {
			order[i] = i;
			charIndex[i] = gv.getGlyphCharIndex(i);
			starts.add(charIndex[i]);
		}
		Arrays.sort(order, (a, b) -> Double.compare(gv.getGlyphPosition(a).getX(), gv.getGlyphPosition(b).getX()));
		final ArrayList<GlyphItem> res = new ArrayList<GlyphItem>(n);
		double pen = 0;
		for (final int i : order) {
			final int code = gv.getGlyphCode(i);
			// 0xFFFE and 0xFFFF are AWT's invisible glyphs for format controls
			if (code >= 0xFFFE || code < 0) {
				continue;
			}
			final Integer next = starts.higher(charIndex[i]);
			final int end = next == null ? chars.length : next;
			final int[] comp = new int[Math.max(1, end - charIndex[i])];
			for (int j = 0; j < comp.length; j++) {
				comp[j] = charIndex[i] + j < chars.length ? chars[charIndex[i] + j] : 0;
			}
			final GlyphItem gi = item(code, comp);
			final double x = gv.getGlyphPosition(i).getX();
			gi.posx = (int) Math.round((pen - x) * 1000 / size);
			pen = x + gi.width * size / 1000.0;
			res.add(gi);
		}
		return res.toArray(new GlyphItem[res.size()]);
	}

	private GlyphItem item(int glyph, int[] chars) {
		final GlyphItem gi = new GlyphItem();
		gi.glyphCode = glyph;
		gi.width = getGlyphWidth(glyph);
		for (final int c : chars) {
			final Integer cp = bmp[c] == 0 ? pseudoCodes.get((char) c) : null;
			if (cp != null) {
				// ToUnicode wants UTF-16, so a stand-in char goes back to its surrogate pair
				gi.addGlyphComponent(Character.highSurrogate(cp));
				gi.addGlyphComponent(Character.lowSurrogate(cp));
			} else {
				gi.addGlyphComponent(c);
			}
		}
		return gi;
	}

	/**
	 * Glyphs for the used chars (as decodeUTF32 gave them) plus the shaped glyphs, keyed by glyph
	 * id. With allGlyphs every mapped char of the font is added.
	 */
	public HashMap<Integer, GlyphItem> getUsedGlyphs(String chars, HashSet<GlyphItem> codes, boolean allGlyphs) {
		final HashMap<Integer, GlyphItem> res = new HashMap<Integer, GlyphItem>();
		if (chars != null) {
			for (int i = 0; i < chars.length(); i++) {
				final char c = chars.charAt(i);
				final int g = getGlyphCode(c);
				if (g > 0 && !res.containsKey(g)) {
					res.put(g, item(g, new int[] {c}));
				}
			}
		}
		if (codes != null) {
			for (final GlyphItem gi : codes) {
				if (gi != null && gi.glyphCode > 0 && !res.containsKey(gi.glyphCode)) {
					res.put(gi.glyphCode, gi);
				}
			}
		}
		if (allGlyphs) {
			for (int c = 0; c < bmp.length; c++) {
				if (bmp[c] > 0 && !res.containsKey(bmp[c])) {
					res.put(bmp[c], item(bmp[c], new int[] {c}));
				}
			}
			if (utf32 != null) {
				for (final Map.Entry<Integer, Integer> e : utf32.entrySet()) {
					if (!res.containsKey(e.getValue())) {
						final GlyphItem gi = new GlyphItem();
						gi.glyphCode = e.getValue();
						gi.width = getGlyphWidth(gi.glyphCode);
						gi.addGlyphComponent(Character.highSurrogate(e.getKey()));
						gi.addGlyphComponent(Character.lowSurrogate(e.getKey()));
						res.put(gi.glyphCode, gi);
					}
				}
			}
		}
		return res;
	}

	/**
	 * The language groups (see FontCache) of all chars the font maps.
	 */
	public UnicodeBlock[] getLanguageGroups() {
		if (languageGroups == null) {
			final LinkedHashSet<UnicodeBlock> groups = new LinkedHashSet<UnicodeBlock>();
			for (int c = 0; c < bmp.length; c++) {
				if (bmp[c] > 0 && !Character.isSurrogate((char) c)) {
					final UnicodeBlock g = FontCache.languageGroup(c);
					if (g != null) {
						groups.add(g);
					}
				}
			}
			languageGroups = groups.toArray(new UnicodeBlock[groups.size()]);
		}
		return languageGroups;
	}

	/**
	 * Glyph ids of the text as hex, four digits per char, for a PDF string in Identity-H.
	 */
	public String convertToHex(String text) {
		final StringBuilder sb = new StringBuilder(text.length() * 4);
		for (int i = 0; i < text.length(); i++) {
			sb.append(asHex(getGlyphCode(text.charAt(i))));
		}
		return sb.toString();
	}

	/**
	 * Four uppercase hex digits: 65 gives "0041".
	 */
	public static String asHex(int code) {
		final String s = Integer.toHexString(code & 0xFFFF).toUpperCase();
		return "0000".substring(s.length()) + s;
	}

	/**
	 * A PDF hex string of one code: 65 gives "&lt;0041&gt;".
	 */
	public static String toHex(int code) {
		return "<" + asHex(code) + ">";
	}

	public static String toHex(int[] codes) {
		final StringBuilder sb = new StringBuilder("<");
		if (codes != null) {
			for (final int c : codes) {
				sb.append(asHex(c));
			}
		}
		return sb.append('>').toString();
	}

	/**
	 * PostScript name of the font; an embedded subset gets a six-letter tag taken from the name,
	 * the font location and the subset's own name among the subsets of the font (in a PDF its font
	 * alias), e.g. "KLMNOP+DejaVuSans".
	 */
	public String getExternalName(FontCache fontCache, boolean embed, String subset) {
		String name = postscriptName;
		if (name == null || name.trim().length() == 0) {
			name = (familyName == null ? "Font" : familyName)
					+ ((head.mac & 3) == 0 ? "" : ((head.mac & 1) != 0 ? "-Bold" : "-") + ((head.mac & 2) != 0 ? "Italic" : ""));
		}
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			final char c = name.charAt(i);
			if (c > 32 && c < 127 && "()<>[]{}/%#".indexOf(c) < 0) {
				sb.append(c);
			}
		}
		name = sb.toString();
		if (embed && !fontCache.embedAllGlyphs) {
			int h = (name + "|" + uri + "|" + subset).hashCode();
			final char[] tag = new char[6];
			for (int i = 0; i < 6; i++) {
				tag[i] = (char) ('A' + Math.floorMod(h, 26));
				h /= 26;
			}
			name = new String(tag) + "+" + name;
		}
		return name;
	}

	/**
	 * Glyph ids a glyph needs: itself and, for a composite, its components, recursively.
	 */
	private void addWithComponents(BytesReader r, int[] loca, int glyph, HashSet<Integer> keep) throws IOException {
		if (glyph < 0 || glyph >= numGlyphs || !keep.add(glyph)) {
			return;
		}
		final int start = loca[glyph];
		if (loca[glyph + 1] - start < 10) {
			return;
		}
		final int glyf = tables.get("glyf")[0];
		r.seek(glyf + start);
		if (r.readShort() >= 0) {
			return;
		}
		r.skipBytes(8);
		int flags;
		do {
			flags = r.readUnsignedShort();
			final int component = r.readUnsignedShort();
			r.skipBytes((flags & 1) != 0 ? 4 : 2);
			if ((flags & 8) != 0) {
				r.skipBytes(2);
			} else if ((flags & 0x40) != 0) {
				r.skipBytes(4);
			} else if ((flags & 0x80) != 0) {
				r.skipBytes(8);
			}
			final int ptr = r.getPointer();
			addWithComponents(r, loca, component, keep);
			r.seek(ptr);
		} while ((flags & 0x20) != 0);
	}

	private int[] readLoca(BytesReader r) throws IOException {
		final int[] loca = new int[numGlyphs + 1];
		seek(r, "loca", 0);
		for (int i = 0; i <= numGlyphs; i++) {
			loca[i] = head.indexToLocFormat == 0 ? r.readUnsignedShort() * 2 : r.readInt();
		}
		return loca;
	}

	/**
	 * The font program for the PDF: a TrueType font that keeps the glyph ids but holds outlines
	 * only for glyph 0, the used glyphs and their components (all glyphs when the cache embeds
	 * all). CFF fonts are returned whole.
	 */
	public byte[] getOptimizedFontBytes(FontCache fontCache, HashMap<Integer, GlyphItem> usedGlyphs) throws IOException {
		final byte[] font = getData(fontCache);
		if (cff || !tables.containsKey("glyf") || !tables.containsKey("loca")) {
			return font;
		}
		final BytesReader r = new BytesReader(font);
		final int[] loca = readLoca(r);
		final HashSet<Integer> keep = new HashSet<Integer>();
		if (fontCache.embedAllGlyphs) {
			for (int g = 0; g < numGlyphs; g++) {
				keep.add(g);
			}
		} else {
			addWithComponents(r, loca, 0, keep);
			if (usedGlyphs != null) {
				for (final Iterator<Integer> ii = usedGlyphs.keySet().iterator(); ii.hasNext(); ) {
					addWithComponents(r, loca, ii.next(), keep);
				}
			}
		}

		final int glyfStart = tables.get("glyf")[0];
		final ByteArrayOutputStream glyf = new ByteArrayOutputStream();
		final byte[] newLoca = new byte[(numGlyphs + 1) * 4];
		for (int g = 0; g < numGlyphs; g++) {
			putInt(newLoca, g * 4, glyf.size());
			if (keep.contains(g) && loca[g + 1] > loca[g]) {
				glyf.write(font, glyfStart + loca[g], loca[g + 1] - loca[g]);
				while (glyf.size() % 4 != 0) {
					glyf.write(0);
				}
			}
		}
		putInt(newLoca, numGlyphs * 4, glyf.size());

		final TreeMap<String, byte[]> out = new TreeMap<String, byte[]>();
		for (final String t : new String[] {"cvt ", "fpgm", "prep", "hhea", "hmtx", "maxp", "OS/2"}) {
			if (tables.containsKey(t)) {
				out.put(t, copy(font, t));
			}
		}
		final byte[] newHead = copy(font, "head");
		// checkSumAdjustment is set at the end; loca is written in the long format
		putInt(newHead, 8, 0);
		newHead[50] = 0;
		newHead[51] = 1;
		out.put("head", newHead);
		out.put("cmap", subsetCmap(usedGlyphs));
		out.put("loca", newLoca);
		out.put("glyf", glyf.toByteArray());
		if (tables.containsKey("post") && tables.get("post")[1] >= 32) {
			// version 3: no glyph names
			final byte[] post = Arrays.copyOf(copy(font, "post"), 32);
			putInt(post, 0, 0x00030000);
			out.put("post", post);
		}
		return writeSfnt(0x00010000, out);
	}

	/**
	 * A (3,1) format 4 character map of the used BMP chars, so the subset stays a complete font.
	 */
	private byte[] subsetCmap(HashMap<Integer, GlyphItem> usedGlyphs) {
		final TreeMap<Integer, Integer> map = new TreeMap<Integer, Integer>();
		if (usedGlyphs != null) {
			for (final GlyphItem gi : usedGlyphs.values()) {
				if (gi != null && gi.chars != null && gi.chars.length == 1 && gi.chars[0] > 0 && gi.chars[0] < 0xFFFF
						&& !Character.isSurrogate((char) gi.chars[0])) {
					map.put(gi.chars[0], gi.glyphCode);
				}
			}
		}
		// runs of chars with consecutive glyphs share a segment
		final ArrayList<int[]> segments = new ArrayList<int[]>();
		for (final Map.Entry<Integer, Integer> e : map.entrySet()) {
			final int[] last = segments.isEmpty() ? null : segments.get(segments.size() - 1);
			if (last != null && last[1] + 1 == e.getKey() && e.getValue() - e.getKey() == last[2]) {
				last[1] = e.getKey();
			} else {
				segments.add(new int[] {e.getKey(), e.getKey(), e.getValue() - e.getKey()});
			}
		}
		segments.add(new int[] {0xFFFF, 0xFFFF, 1});
		final int segCount = segments.size();
		int searchRange = 2;
		int entrySelector = 0;
		while (searchRange * 2 <= segCount * 2) {
			searchRange *= 2;
			entrySelector++;
		}
		final int length = 16 + segCount * 8;
		final byte[] res = new byte[12 + length];
		putShort(res, 2, 1);
		putShort(res, 4, 3);
		putShort(res, 6, 1);
		putInt(res, 8, 12);
		putShort(res, 12, 4);
		putShort(res, 14, length);
		putShort(res, 18, segCount * 2);
		putShort(res, 20, searchRange);
		putShort(res, 22, entrySelector);
		putShort(res, 24, segCount * 2 - searchRange);
		for (int i = 0; i < segCount; i++) {
			final int[] seg = segments.get(i);
			putShort(res, 26 + 2 * i, seg[1]);
			putShort(res, 28 + 2 * segCount + 2 * i, seg[0]);
			putShort(res, 28 + 4 * segCount + 2 * i, seg[2]);
		}
		return res;
	}

	private static void putShort(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 8);
		b[off + 1] = (byte) v;
	}

	private byte[] copy(byte[] font, String table) {
		final int[] t = tables.get(table);
		return Arrays.copyOfRange(font, t[0], t[0] + t[1]);
	}

	private static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}

	private static int checksum(byte[] b, int off, int len) {
		int sum = 0;
		for (int i = 0; i < len; i += 4) {
			int v = 0;
			for (int j = 0; j < 4; j++) {
				v = (v << 8) | (off + i + j < off + len ? b[off + i + j] & 0xff : 0);
			}
			sum += v;
		}
		return sum;
	}

	/**
	 * Writes an sfnt of the given flavor (0x00010000 for TrueType outlines, "OTTO" for CFF) with
	 * the tables in tag order, each on a four-byte boundary, with table checksums and the head
	 * checkSumAdjustment.
	 */
	public static byte[] writeSfnt(int flavor, TreeMap<String, byte[]> out) {
		final int n = out.size();
		int size = 12 + 16 * n;
		for (final byte[] t : out.values()) {
			size += (t.length + 3) & ~3;
		}
		final byte[] res = new byte[size];
		putInt(res, 0, flavor);
		int pow = 1;
		int log = 0;
		while (pow * 2 <= n) {
			pow *= 2;
			log++;
		}
		res[4] = (byte) (n >> 8);
		res[5] = (byte) n;
		res[6] = (byte) ((pow * 16) >> 8);
		res[7] = (byte) (pow * 16);
		res[8] = 0;
		res[9] = (byte) log;
		res[10] = (byte) ((n * 16 - pow * 16) >> 8);
		res[11] = (byte) (n * 16 - pow * 16);
		int dir = 12;
		int pos = 12 + 16 * n;
		int headPos = -1;
		for (final Map.Entry<String, byte[]> e : out.entrySet()) {
			final byte[] t = e.getValue();
			for (int i = 0; i < 4; i++) {
				res[dir + i] = (byte) e.getKey().charAt(i);
			}
			putInt(res, dir + 4, checksum(t, 0, t.length));
			putInt(res, dir + 8, pos);
			putInt(res, dir + 12, t.length);
			System.arraycopy(t, 0, res, pos, t.length);
			if ("head".equals(e.getKey())) {
				headPos = pos;
			}
			dir += 16;
			pos += (t.length + 3) & ~3;
		}
		if (headPos >= 0) {
			putInt(res, headPos + 8, 0xB1B0AFBA - checksum(res, 0, res.length));
		}
		return res;
	}
}
