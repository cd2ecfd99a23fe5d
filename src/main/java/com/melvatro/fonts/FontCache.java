package com.melvatro.fonts;

import com.melvatro.cache.CachedItem;
import com.melvatro.cache.FileCache;
import com.melvatro.html.doc.util.LengthFactory;
import com.melvatro.util.Base;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.Character.UnicodeBlock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Finds the fonts a document asks for and hands out their metrics. TrueType fonts come from the
 * folder given to useTTF (through its font properties file, see generateFontPropertiesFile) and
 * from the font mapping "java:/defaultfonts" when the class path holds one; the generic and
 * standard names (serif, Times, sans-serif, Helvetica, Arial, monospace, Courier) fall back to the
 * standard Type 1 faces.
 */
public class FontCache extends Base {

	/** The standard Type 1 families: Helvetica, Times and Courier. */
	public enum Family {
		SANS, SERIF, MONO
	}

	/** A run of text whose letters belong to one language group. */
	public static class Substring {
		public String text;
		public UnicodeBlock group;

		public Substring(String text, UnicodeBlock group) {
			this.text = text;
			this.group = group;
		}
	}

	/** Name of the font properties file useTTF looks for in a font folder. */
	private static final String FONT_PROPERTIES = "fonts.properties";
	/** Key of the font folder reference in a font properties file. */
	private static final String FONTS_DIR_KEY = "melvatro.fonts.dir";
	private static final String DEFAULT_FONTS = "java:/defaultfonts";
	private static final String LEGACY_RTL_MODE = "melvatro.legacy.rtl.mode";

	public FileCache fileCache;
	public boolean embedTTFs = true;
	public boolean embedAllGlyphs;
	private boolean applyKerning;

	/** extended name in lower case ("dejavu sans bold") -> font uri */
	private final LinkedHashMap<String, String> ttfFonts = new LinkedHashMap<String, String>();
	/** keys of ttfFonts that come from @font-face rules */
	private final HashSet<String> fontFaces = new HashSet<String>();
	/** family name in lower case -> family name as the font gives it */
	private final LinkedHashMap<String, String> families = new LinkedHashMap<String, String>();
	private boolean defaultsLoaded;

	private final HashMap<String, CachedFontMetrics> metrics = new HashMap<String, CachedFontMetrics>();
	private final HashMap<String, TrueType> trueTypes = new HashMap<String, TrueType>();
	/** font choices by faces, style, size and content, kept until clearTempCache */
	private final HashMap<String, CachedFontMetrics> choices = new HashMap<String, CachedFontMetrics>();

	public FontCache(FileCache fileCache) {
		super(fileCache.getLogLevel(), "FONT CACHE");
		this.fileCache = fileCache;
	}

	public LengthFactory getLengthFactory() {
		return fileCache.getLengthFactory();
	}

	public boolean isApplyKerning() {
		return applyKerning;
	}

	public void setApplyKerning(boolean apply) {
		applyKerning = apply;
	}

	/**
	 * Complex script shaping (ligatures, contextual forms) is on when the legacy RTL mode is
	 * switched off, in the runtime properties or as a system property.
	 */
	public boolean supportComplexScripts() {
		String mode = fileCache.runtimeProperties != null ? fileCache.runtimeProperties.getProperty(LEGACY_RTL_MODE) : null;
		if (mode == null) {
			mode = System.getProperty(LEGACY_RTL_MODE);
		}
		return "false".equalsIgnoreCase(mode);
	}

	/**
	 * "Arial" with BOLD|ITALIC gives "Arial bold italic"; this is the key form of the font
	 * properties file.
	 */
	public static String extendNameWithStyle(String name, int style) {
		if ((style & java.awt.Font.BOLD) != 0) {
			name += " bold";
		}
		if ((style & java.awt.Font.ITALIC) != 0) {
			name += " italic";
		}
		return name;
	}

	/**
	 * Registers the TrueType fonts of a folder: through its font properties file when there is
	 * one, otherwise by reading the font files of a local folder. A null folder adds nothing.
	 * embed is kept in embedTTFs.
	 */
	public synchronized void useTTF(String folder, boolean embed) throws FileNotFoundException {
		embedTTFs = embed;
		if (folder == null) {
			return;
		}
		while (folder.length() > 1 && (folder.endsWith("/") || folder.endsWith("\\"))) {
			folder = folder.substring(0, folder.length() - 1);
		}
		final File dir = localFile(folder);
		byte[] mapping = null;
		if (dir != null && dir.isDirectory()) {
			final File props = new File(dir, FONT_PROPERTIES);
			try {
				if (props.isFile()) {
					mapping = Files.readAllBytes(props.toPath());
				} else {
					final ByteArrayOutputStream bos = new ByteArrayOutputStream();
					final BufferedOutputStream out = new BufferedOutputStream(bos);
					generateFontPropertiesFile(dir.getAbsolutePath(), out, false);
					out.flush();
					mapping = bos.toByteArray();
				}
			} catch (final IOException e) {
				log(LOG_ERROR, "cannot read fonts of " + folder + ": " + e.getMessage());
			}
			folder = dir.toURI().toString();
		} else {
			final CachedItem item = fileCache.getItem(folder + "/" + FONT_PROPERTIES);
			if (item != null) {
				mapping = item.getBytes(fileCache);
			}
		}
		if (mapping == null) {
			throw new FileNotFoundException("no fonts found in " + folder);
		}
		readFontMapping(mapping, folder);
	}

	/**
	 * Registers the font of an @font-face rule: the family in the given style (Font.BOLD,
	 * Font.ITALIC) comes from uri, before a font of the same name from the font folder. Only text
	 * that names the family is set in it.
	 */
	public synchronized void addFontFace(String family, int style, String uri) {
		final String key = extendNameWithStyle(family.trim(), style).toLowerCase();
		ttfFonts.put(key, uri);
		fontFaces.add(key);
		choices.clear();
	}

	private static File localFile(String path) {
		if (path.startsWith("file:")) {
			try {
				return new File(new java.net.URL(path).toURI());
			} catch (final Exception e) {
				return new File(path.substring(5));
			}
		}
		if (path.indexOf(':') > 1 && !new File(path).exists()) {
			return null;
		}
		return new File(path);
	}

	/**
	 * Adds the entries of a font properties file; file names are taken relative to the folder
	 * reference of the file, or else to the folder given.
	 */
	private void readFontMapping(byte[] mapping, String folder) {
		final Properties p = new Properties();
		try {
			p.load(new ByteArrayInputStream(mapping));
		} catch (final IOException | IllegalArgumentException e) {
			log(LOG_ERROR, "invalid font mapping for " + folder);
			return;
		}
		String base = p.getProperty(FONTS_DIR_KEY, folder);
		final File dir = localFile(base);
		if (dir != null && dir.isDirectory()) {
			base = dir.toURI().toString();
		}
		if (!base.endsWith("/")) {
			base += "/";
		}
		final TreeMap<String, String> sorted = new TreeMap<String, String>();
		for (final String key : p.stringPropertyNames()) {
			sorted.put(key, p.getProperty(key));
		}
		for (final Map.Entry<String, String> e : sorted.entrySet()) {
			if (FONTS_DIR_KEY.equals(e.getKey())) {
				continue;
			}
			String file = e.getValue().trim();
			if (file.length() == 0) {
				continue;
			}
			if (file.indexOf(':') < 1 && !file.startsWith("/")) {
				file = base + file;
			} else if (file.startsWith("/") || file.indexOf(':') == 1) {
				file = new File(file).toURI().toString();
			}
			final String key = e.getKey().trim().toLowerCase();
			if (!fontFaces.contains(key)) {
				ttfFonts.put(key, file);
			}
			String family = e.getKey().trim();
			for (final String suffix : new String[] {" italic", " bold"}) {
				if (family.toLowerCase().endsWith(suffix)) {
					family = family.substring(0, family.length() - suffix.length());
				}
			}
			if (!families.containsKey(family.toLowerCase())) {
				families.put(family.toLowerCase(), family);
			}
			log(LOG_FONTS, "font " + key + " -> " + file);
		}
	}

	/**
	 * Loads the mapping of the fonts that ship on the class path, once.
	 */
	private void loadDefaultFonts() {
		if (defaultsLoaded) {
			return;
		}
		defaultsLoaded = true;
		final CachedItem item = fileCache.getItem(DEFAULT_FONTS);
		if (item != null) {
			final byte[] mapping = item.getBytes(fileCache);
			if (mapping != null) {
				readFontMapping(mapping, "java:/");
			}
		}
	}

	/**
	 * Writes the font properties file of the fonts in fontsPath, with a reference to the folder,
	 * so the file can be kept elsewhere.
	 */
	public static void generateFontPropertiesFile(String fontsPath, String fontConfigFileLocation) throws IOException {
		final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fontConfigFileLocation));
		try {
			generateFontPropertiesFile(fontsPath, bos, true);
		} finally {
			bos.close();
		}
	}

	/**
	 * Lists the TrueType and OpenType fonts (.ttf, .otf, .ttc, .woff, .woff2) of a folder as lines
	 * "Family[ bold][ italic]=file" (a collection font as "file.ttc_N"). Where two files claim one
	 * name, the one with a plain style name (Regular, Bold, Italic...) wins. The stream is flushed,
	 * not closed.
	 */
	public static void generateFontPropertiesFile(String fontsPath, BufferedOutputStream bos, boolean addFontDirReference) throws IOException {
		final File dir = localFile(fontsPath);
		if (dir == null || !dir.isDirectory()) {
			throw new FileNotFoundException(fontsPath + " is not a folder");
		}
		final String[] names = dir.list();
		Arrays.sort(names);
		final TreeMap<String, String> entries = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		final TreeMap<String, Boolean> plain = new TreeMap<String, Boolean>(String.CASE_INSENSITIVE_ORDER);
		for (final String name : names) {
			final String lower = name.toLowerCase();
			if (!lower.endsWith(".ttf") && !lower.endsWith(".otf") && !lower.endsWith(".ttc")
					&& !lower.endsWith(".woff") && !lower.endsWith(".woff2")) {
				continue;
			}
			final File f = new File(dir, name);
			if (!f.isFile()) {
				continue;
			}
			byte[] data;
			try {
				data = Files.readAllBytes(f.toPath());
				if (lower.endsWith(".woff") || lower.endsWith(".woff2")) {
					data = FontConverter.convert(data, lower.endsWith(".woff2"));
				}
			} catch (final IOException e) {
				continue;
			}
			if (data == null) {
				continue;
			}
			int count = 1;
			final boolean ttc = lower.endsWith(".ttc");
			if (ttc && data.length > 12) {
				count = ((data[8] & 0xff) << 24) | ((data[9] & 0xff) << 16) | ((data[10] & 0xff) << 8) | (data[11] & 0xff);
			}
			for (int i = 0; i < count; i++) {
				final String file = ttc ? name + "_" + i : name;
				TrueType tt;
				try {
					tt = new TrueType(file, data, i, false);
				} catch (final IOException e) {
					continue;
				}
				if (tt.familyName == null) {
					continue;
				}
				int style = 0;
				if ((tt.os2.fsSelection & 32) != 0 || (tt.head.mac & 1) != 0) {
					style |= java.awt.Font.BOLD;
				}
				if ((tt.os2.fsSelection & 1) != 0 || (tt.head.mac & 2) != 0) {
					style |= java.awt.Font.ITALIC;
				}
				final String key = extendNameWithStyle(tt.familyName.trim(), style);
				final boolean isPlain = tt.subfamilyName != null
						&& tt.subfamilyName.trim().toLowerCase().matches("regular|normal|book|roman|bold|italic|oblique|bold italic|bold oblique");
				if (!entries.containsKey(key) || isPlain && !plain.get(key)) {
					entries.put(key, file);
					plain.put(key, isPlain);
				}
			}
		}
		final Writer w = new OutputStreamWriter(bos, StandardCharsets.ISO_8859_1);
		w.write("# fonts of " + dir.getAbsolutePath() + "\n");
		if (addFontDirReference) {
			w.write(escape(FONTS_DIR_KEY, true) + "=" + escape(dir.getAbsolutePath(), false) + "\n");
		}
		for (final Map.Entry<String, String> e : entries.entrySet()) {
			w.write(escape(e.getKey(), true) + "=" + escape(e.getValue(), false) + "\n");
		}
		w.flush();
	}

	/**
	 * Escapes a key or value for a properties file (ISO 8859-1 with \\u escapes).
	 */
	private static String escape(String s, boolean key) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c == '\\' || c == '=' || c == ':' || c == '#' || c == '!' || (c == ' ' && (key || i == 0))) {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The font bytes of a uri, with WOFF and WOFF2 data turned into an sfnt.
	 */
	byte[] loadFontBytes(String uri) throws IOException {
		final CachedItem item = fileCache.getItem(uri);
		if (item == null) {
			return null;
		}
		byte[] bytes = item.getBytes(fileCache);
		if (bytes != null && bytes.length > 4 && bytes[0] == 'w' && bytes[1] == 'O' && bytes[2] == 'F') {
			bytes = FontConverter.convert(bytes, bytes[3] == '2');
			if (bytes == null) {
				throw new IOException("invalid or unsupported WOFF data in " + uri);
			}
		}
		return bytes;
	}

	/**
	 * The parsed font of a uri; "x.ttc_2" is the third font of the collection x.ttc.
	 */
	public synchronized TrueType getTrueType(String uri) throws IOException {
		TrueType tt = trueTypes.get(uri);
		if (tt == null) {
			final byte[] bytes = loadFontBytes(uri);
			if (bytes == null) {
				throw new FileNotFoundException(uri);
			}
			int index = 0;
			final int ttc = uri.toLowerCase().lastIndexOf(".ttc_");
			if (ttc > 0) {
				try {
					index = Integer.parseInt(uri.substring(ttc + 5));
				} catch (final NumberFormatException e) {
					throw new IOException("invalid font index in " + uri);
				}
			}
			tt = new TrueType(uri, bytes, index, applyKerning);
			trueTypes.put(uri, tt);
		}
		return tt;
	}

	/**
	 * Forgets the remembered font choices (they hold the texts they were made for); the fonts
	 * and their metrics stay in use.
	 */
	public synchronized void clearTempCache() {
		choices.clear();
	}

	public CachedFontMetrics getFontMetrics(String[] faces, int style, float size, String content) {
		return getFontMetrics(faces, style, Float.valueOf(size), content);
	}

	/**
	 * Tries the faces in order and returns the first whose font can show the content: a TrueType
	 * face in the given style (else its plain face with emulated style), or a standard Type 1
	 * family for a generic or standard name. Then any TrueType font that can show the content,
	 * then the first face found, then Times.
	 */
	public synchronized CachedFontMetrics getFontMetrics(String[] faces, int style, Float size, String content) {
		loadDefaultFonts();
		final float sz = size == null ? 12f : size.floatValue();
		style &= java.awt.Font.BOLD | java.awt.Font.ITALIC;
		final String key = (faces == null ? "" : String.join(",", faces)) + "|" + style + "|" + sz + "|" + content;
		CachedFontMetrics choice = choices.get(key);
		if (choice == null) {
			choice = chooseFont(faces, style, sz, content);
			choices.put(key, choice);
		}
		return choice;
	}

	private CachedFontMetrics chooseFont(String[] faces, int style, float sz, String content) {
		final boolean any = content == null || content.length() == 0;
		CachedFontMetrics first = null;
		if (faces != null) {
			for (final String f : faces) {
				final String face = normalizeFace(f);
				if (face.length() == 0) {
					continue;
				}
				CachedFontMetrics m = getTrueTypeMetrics(face, style, sz);
				short quality = m != null && m.isEmulateStyle() ? CachedFontMetrics.EMULATEDMATCH : CachedFontMetrics.EXACTMATCH;
				if (m == null) {
					final Family family = standardFamily(face);
					if (family == null) {
						continue;
					}
					m = getType1Metrics(family, style, sz);
					quality = CachedFontMetrics.FAMILYMATCH;
				}
				if (first == null) {
					first = m;
				}
				if (any || m.canDisplay(content)) {
					m.setQuality(quality);
					return m;
				}
			}
		}
		if (!any) {
			// text that names no usable face keeps the default serif face while it can show it
			if (first == null) {
				final CachedFontMetrics m = getType1Metrics(Family.SERIF, style, sz);
				if (m.canDisplay(content)) {
					m.setQuality(CachedFontMetrics.FALLBACKMATCH);
					return m;
				}
			}
			for (final String family : new ArrayList<String>(families.keySet())) {
				final CachedFontMetrics m = getTrueTypeMetrics(family, style, sz);
				if (m != null && m.canDisplay(content)) {
					m.setQuality(CachedFontMetrics.LASTRESORTMATCH);
					return m;
				}
			}
		}
		if (first != null) {
			first.setQuality(CachedFontMetrics.FALLBACKMATCH);
			return first;
		}
		final CachedFontMetrics m = getType1Metrics(Family.SERIF, style, sz);
		m.setQuality(CachedFontMetrics.LASTRESORTMATCH);
		return m;
	}

	private static String normalizeFace(String face) {
		if (face == null) {
			return "";
		}
		face = face.trim();
		if (face.length() > 1 && (face.charAt(0) == '"' || face.charAt(0) == '\'') && face.charAt(face.length() - 1) == face.charAt(0)) {
			face = face.substring(1, face.length() - 1).trim();
		}
		return face.toLowerCase();
	}

	private static Family standardFamily(String face) {
		switch (face) {
		case "serif":
		case "times":
		case "times new roman":
		case "times-roman":
			return Family.SERIF;
		case "sans-serif":
		case "sans":
		case "helvetica":
		case "arial":
		case "sansserif":
		case "dialog":
			return Family.SANS;
		case "monospace":
		case "mono":
		case "courier":
		case "courier new":
		case "monospaced":
		case "dialoginput":
			return Family.MONO;
		}
		return null;
	}

	/**
	 * Metrics of a registered TrueType face, or null when the face is unknown or its font
	 * cannot be read.
	 */
	private CachedFontMetrics getTrueTypeMetrics(String face, int style, float size) {
		String uri = ttfFonts.get(extendNameWithStyle(face, style));
		boolean emulate = false;
		if (uri == null) {
			// the nearest style the folder has, with the rest emulated
			for (final int s : new int[] {style & java.awt.Font.BOLD, style & java.awt.Font.ITALIC, 0}) {
				uri = ttfFonts.get(extendNameWithStyle(face, s));
				if (uri != null) {
					emulate = true;
					break;
				}
			}
		}
		if (uri == null) {
			return null;
		}
		final String key = uri + "|" + style + "|" + size + "|" + emulate;
		CachedFontMetrics m = metrics.get(key);
		if (m == null) {
			final CachedItem item = fileCache.getItem(uri);
			if (item == null || item.notFound(fileCache)) {
				return null;
			}
			final String name = families.containsKey(face) ? families.get(face) : face;
			m = new CachedFontMetrics(name, style, size, item, this);
			m.setEmulateStyle(emulate);
			metrics.put(key, m);
		}
		m.initMetrics();
		if (m.tt == null || m.fm == null) {
			return null;
		}
		return m;
	}

	private CachedFontMetrics getType1Metrics(Family family, int style, float size) {
		final String key = family + "|" + style + "|" + size;
		CachedFontMetrics m = metrics.get(key);
		if (m == null) {
			final String face = family == Family.SANS ? "SansSerif" : family == Family.MONO ? "Monospaced" : "Serif";
			final CachedType1Font item = new CachedType1Font(face, style, family, fileCache);
			m = new CachedType1FontMetrics(face, style, size, item, this);
			m.setFamily(family, this);
			metrics.put(key, m);
		}
		return m;
	}

	/**
	 * True when the first char with a strong direction is right-to-left (Hebrew, Arabic...).
	 */
	public static boolean isRtlScript(String text) {
		if (text == null) {
			return false;
		}
		for (int i = 0; i < text.length(); ) {
			final int cp = text.codePointAt(i);
			i += Character.charCount(cp);
			switch (Character.getDirectionality(cp)) {
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
				return true;
			case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
			case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
			case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
				return false;
			}
		}
		return false;
	}

	private static boolean isRtl(int cp) {
		final byte d = Character.getDirectionality(cp);
		return d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
	}

	/**
	 * The language group of a letter: its Unicode block, with the blocks of one script joined
	 * (all Latin blocks give BASIC_LATIN, Japanese and Chinese give CJK_UNIFIED_IDEOGRAPHS...).
	 * A supplementary letter gives the block of its high surrogate. Chars that are not letters
	 * (spaces, digits, punctuation, marks) belong to no group: null.
	 */
	static UnicodeBlock languageGroup(int cp) {
		if (!Character.isLetter(cp)) {
			return null;
		}
		if (cp > 0xFFFF) {
			return UnicodeBlock.of(Character.highSurrogate(cp));
		}
		final UnicodeBlock b = UnicodeBlock.of(cp);
		if (b == UnicodeBlock.LATIN_1_SUPPLEMENT || b == UnicodeBlock.LATIN_EXTENDED_A
				|| b == UnicodeBlock.LATIN_EXTENDED_B || b == UnicodeBlock.LATIN_EXTENDED_ADDITIONAL
				|| b == UnicodeBlock.LATIN_EXTENDED_C || b == UnicodeBlock.LATIN_EXTENDED_D
				|| b == UnicodeBlock.IPA_EXTENSIONS || b == UnicodeBlock.SPACING_MODIFIER_LETTERS
				|| b == UnicodeBlock.PHONETIC_EXTENSIONS || b == UnicodeBlock.LETTERLIKE_SYMBOLS) {
			return UnicodeBlock.BASIC_LATIN;
		}
		if (b == UnicodeBlock.GREEK_EXTENDED) {
			return UnicodeBlock.GREEK;
		}
		if (b == UnicodeBlock.CYRILLIC_SUPPLEMENTARY || b == UnicodeBlock.CYRILLIC_EXTENDED_A
				|| b == UnicodeBlock.CYRILLIC_EXTENDED_B) {
			return UnicodeBlock.CYRILLIC;
		}
		if (b == UnicodeBlock.ARABIC_SUPPLEMENT || b == UnicodeBlock.ARABIC_EXTENDED_A
				|| b == UnicodeBlock.ARABIC_PRESENTATION_FORMS_A || b == UnicodeBlock.ARABIC_PRESENTATION_FORMS_B) {
			return UnicodeBlock.ARABIC;
		}
		if (b == UnicodeBlock.HIRAGANA || b == UnicodeBlock.KATAKANA
				|| b == UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS || b == UnicodeBlock.BOPOMOFO
				|| b == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A || b == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| b == UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION || b == UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
			return UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS;
		}
		if (b == UnicodeBlock.HANGUL_JAMO || b == UnicodeBlock.HANGUL_COMPATIBILITY_JAMO) {
			return UnicodeBlock.HANGUL_SYLLABLES;
		}
		return b;
	}

	/**
	 * True when the letters of the text belong to more than one language group.
	 */
	public static boolean hasMultipleLanguageGroups(String text, boolean rtl) {
		if (text == null) {
			return false;
		}
		UnicodeBlock group = null;
		for (int i = 0; i < text.length(); ) {
			final int cp = text.codePointAt(i);
			i += Character.charCount(cp);
			final UnicodeBlock g = languageGroup(cp);
			if (g != null) {
				if (group == null) {
					group = g;
				} else if (g != group) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Cuts the text where the language group of its letters changes. Chars of no group go with
	 * the run before them; in right-to-left text those between a left-to-right and a
	 * right-to-left run go with the right-to-left one. A text without letters gives one
	 * BASIC_LATIN run.
	 */
	public static Substring[] splitStringByLanguageGroups(String text, boolean rtl) {
		final ArrayList<Substring> parts = new ArrayList<Substring>();
		if (text == null) {
			return new Substring[0];
		}
		StringBuilder current = new StringBuilder();
		final StringBuilder neutral = new StringBuilder();
		UnicodeBlock group = null;
		boolean groupRtl = false;
		for (int i = 0; i < text.length(); ) {
			final int cp = text.codePointAt(i);
			i += Character.charCount(cp);
			final UnicodeBlock g = languageGroup(cp);
			if (g == null) {
				neutral.appendCodePoint(cp);
				continue;
			}
			if (group != null && g != group) {
				final boolean nextRtl = isRtl(cp);
				if (!(rtl && nextRtl && !groupRtl)) {
					current.append(neutral);
					neutral.setLength(0);
				}
				parts.add(new Substring(current.toString(), group));
				current = new StringBuilder();
			}
			current.append(neutral);
			neutral.setLength(0);
			current.appendCodePoint(cp);
			if (g != group) {
				group = g;
				groupRtl = isRtl(cp);
			}
		}
		current.append(neutral);
		parts.add(new Substring(current.toString(), group == null ? UnicodeBlock.BASIC_LATIN : group));
		return parts.toArray(new Substring[parts.size()]);
	}
}
