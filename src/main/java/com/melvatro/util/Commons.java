package com.melvatro.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Text helpers shared by the parser and the renderers: HTML character references, the Windows
 * code page 1252 range and page ranges.
 */
public class Commons {

	/**
	 * The HTML 4 named character references (and apos), as "name code" pairs.
	 */
	private static final String NAMED_REFERENCES =
			  "quot 34 amp 38 apos 39 lt 60 gt 62 nbsp 160 iexcl 161 cent 162 "
			+ "pound 163 curren 164 yen 165 brvbar 166 sect 167 uml 168 copy 169 ordf 170 "
			+ "laquo 171 not 172 shy 173 reg 174 macr 175 deg 176 plusmn 177 sup2 178 "
			+ "sup3 179 acute 180 micro 181 para 182 middot 183 cedil 184 sup1 185 ordm 186 "
			+ "raquo 187 frac14 188 frac12 189 frac34 190 iquest 191 Agrave 192 Aacute 193 Acirc 194 "
			+ "Atilde 195 Auml 196 Aring 197 AElig 198 Ccedil 199 Egrave 200 Eacute 201 Ecirc 202 "
			+ "Euml 203 Igrave 204 Iacute 205 Icirc 206 Iuml 207 ETH 208 Ntilde 209 Ograve 210 "
			+ "Oacute 211 Ocirc 212 Otilde 213 Ouml 214 times 215 Oslash 216 Ugrave 217 Uacute 218 "
			+ "Ucirc 219 Uuml 220 Yacute 221 THORN 222 szlig 223 agrave 224 aacute 225 acirc 226 "
			+ "atilde 227 auml 228 aring 229 aelig 230 ccedil 231 egrave 232 eacute 233 ecirc 234 "
			+ "euml 235 igrave 236 iacute 237 icirc 238 iuml 239 eth 240 ntilde 241 ograve 242 "
			+ "oacute 243 ocirc 244 otilde 245 ouml 246 divide 247 oslash 248 ugrave 249 uacute 250 "
			+ "ucirc 251 uuml 252 yacute 253 thorn 254 yuml 255 OElig 338 oelig 339 Scaron 352 "
			+ "scaron 353 Yuml 376 fnof 402 circ 710 tilde 732 Alpha 913 Beta 914 Gamma 915 "
			+ "Delta 916 Epsilon 917 Zeta 918 Eta 919 Theta 920 Iota 921 Kappa 922 Lambda 923 "
			+ "Mu 924 Nu 925 Xi 926 Omicron 927 Pi 928 Rho 929 Sigma 931 Tau 932 "
			+ "Upsilon 933 Phi 934 Chi 935 Psi 936 Omega 937 alpha 945 beta 946 gamma 947 "
			+ "delta 948 epsilon 949 zeta 950 eta 951 theta 952 iota 953 kappa 954 lambda 955 "
			+ "mu 956 nu 957 xi 958 omicron 959 pi 960 rho 961 sigmaf 962 sigma 963 "
			+ "tau 964 upsilon 965 phi 966 chi 967 psi 968 omega 969 thetasym 977 upsih 978 "
			+ "piv 982 ensp 8194 emsp 8195 thinsp 8201 zwnj 8204 zwj 8205 lrm 8206 rlm 8207 "
			+ "ndash 8211 mdash 8212 lsquo 8216 rsquo 8217 sbquo 8218 ldquo 8220 rdquo 8221 bdquo 8222 "
			+ "dagger 8224 Dagger 8225 bull 8226 hellip 8230 permil 8240 prime 8242 Prime 8243 lsaquo 8249 "
			+ "rsaquo 8250 oline 8254 frasl 8260 euro 8364 image 8465 weierp 8472 real 8476 trade 8482 "
			+ "alefsym 8501 larr 8592 uarr 8593 rarr 8594 darr 8595 harr 8596 crarr 8629 lArr 8656 "
			+ "uArr 8657 rArr 8658 dArr 8659 hArr 8660 forall 8704 part 8706 exist 8707 empty 8709 "
			+ "nabla 8711 isin 8712 notin 8713 ni 8715 prod 8719 sum 8721 minus 8722 lowast 8727 "
			+ "radic 8730 prop 8733 infin 8734 ang 8736 and 8743 or 8744 cap 8745 cup 8746 "
			+ "int 8747 there4 8756 sim 8764 cong 8773 asymp 8776 ne 8800 equiv 8801 le 8804 "
			+ "ge 8805 sub 8834 sup 8835 nsub 8836 sube 8838 supe 8839 oplus 8853 otimes 8855 "
			+ "perp 8869 sdot 8901 lceil 8968 rceil 8969 lfloor 8970 rfloor 8971 lang 9001 rang 9002 "
			+ "loz 9674 spades 9824 clubs 9827 hearts 9829 diams 9830";

	/**
	 * Named references (String keys) give their code point. Numeric references 0x80..0x9F
	 * (Integer keys) give the character code page 1252 puts there, as browsers read them.
	 */
	public static final Map<Object, Integer> entities = new HashMap<Object, Integer>();

	/**
	 * Length of the longest reference between '&' and ';', named or numeric ("#x10FFFF").
	 */
	public static int maxEntityLen = "#x10FFFF".length();

	private static final Charset CP1252 = Charset.forName("windows-1252");

	static {
		StringTokenizer st = new StringTokenizer(NAMED_REFERENCES);
		while (st.hasMoreTokens()) {
			String name = st.nextToken();
			entities.put(name, Integer.valueOf(st.nextToken()));
			maxEntityLen = Math.max(maxEntityLen, name.length());
		}
		for (int c = 0x80; c <= 0x9f; c++) {
			int cp = charToCodepoint(c);
			if (cp != c) {
				entities.put(Integer.valueOf(c), Integer.valueOf(cp));
			}
		}
	}

	/**
	 * For 0x80..0x9F the character code page 1252 has at that code (0x80 gives the euro sign
	 * 0x20AC); codes it leaves unassigned and any other value come back unchanged.
	 */
	public static int charToCodepoint(int c) {
		if (c < 0x80 || c > 0x9f) {
			return c;
		}
		char decoded = new String(new byte[] {(byte) c}, CP1252).charAt(0);
		return decoded == '\ufffd' ? c : decoded;
	}

	/**
	 * The code page 1252 code of a character, e.g. 0x80 for the euro sign; -1 when the code page
	 * has no such character. Codes below 256 other than 0x80..0x9F are Latin-1 and map to
	 * themselves.
	 */
	public static int fromUnicode(int c) {
		if (c >= 0 && c < 256 && (c < 0x80 || c > 0x9f)) {
			return c;
		}
		if (c < 0 || c > 0xffff) {
			return -1;
		}
		CharsetEncoder encoder = CP1252.newEncoder();
		try {
			ByteBuffer bb = encoder.encode(CharBuffer.wrap(new char[] {(char) c}));
			return bb.get(0) & 0xff;
		} catch (CharacterCodingException e) {
			return -1;
		}
	}

	/**
	 * Replaces the character references ("&amp;copy;", "&amp;#169;", "&amp;#xA9;") in s. A reference
	 * must end with ';'; unknown names and malformed numbers stay as written. With keepXml the
	 * references to the five characters XML escapes (&amp; &lt; &gt; &quot; &apos;) stay, so the
	 * result can still be parsed as XML.
	 */
	public static String replaceEntities(String s, boolean keepXml) {
		if (s == null || s.indexOf('&') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		int len = s.length();
		while (i < len) {
			char ch = s.charAt(i);
			int end = ch == '&' ? s.indexOf(';', i + 1) : -1;
			if (end < 0 || end - i - 1 > maxEntityLen) {
				sb.append(ch);
				i++;
				continue;
			}
			int cp = referenceValue(s.substring(i + 1, end));
			if (cp < 0 || keepXml && (cp == '&' || cp == '<' || cp == '>' || cp == '"' || cp == '\'')) {
				sb.append(ch);
				i++;
				continue;
			}
			sb.appendCodePoint(cp);
			i = end + 1;
		}
		return sb.toString();
	}

	// the code point a reference (without '&' and ';') stands for, or -1
	private static int referenceValue(String ref) {
		if (ref.startsWith("#")) {
			int cp;
			try {
				if (ref.startsWith("#x") || ref.startsWith("#X")) {
					cp = Integer.parseInt(ref.substring(2), 16);
				} else {
					cp = Integer.parseInt(ref.substring(1));
				}
			} catch (NumberFormatException e) {
				return -1;
			}
			if (cp < 0 || cp > Character.MAX_CODE_POINT) {
				return -1;
			}
			Integer mapped = entities.get(Integer.valueOf(cp));
			return mapped != null ? mapped.intValue() : cp;
		}
		Integer val = entities.get(ref);
		return val != null ? val.intValue() : -1;
	}

	/**
	 * Writes every character above ASCII as a numeric reference, so the text survives being put
	 * into generated HTML whatever its encoding: "Größe" gives "Gr&amp;#246;&amp;#223;e".
	 */
	public static String escapeNonLatinForHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); ) {
			int cp = s.codePointAt(i);
			if (cp > 0x7f) {
				sb.append("&#").append(cp).append(';');
			} else {
				sb.append((char) cp);
			}
			i += Character.charCount(cp);
		}
		return sb.toString();
	}

	public static String formatDouble(double val) {
		return Util.formatDouble(val);
	}

	public static String replaceString(String pattern, String key, String value) {
		return Util.replaceString(pattern, key, value);
	}

	/**
	 * Whether a page is in a page range. A range is a comma-separated list of page numbers
	 * ("5"), closed ranges ("1-3") and open ones ("7-" or "7+"), plus the filters "odd", "even",
	 * "last" and "skiplast". The pages the numbers select are filtered; without numbers every page
	 * is. A null or blank range holds every page. Tokens that are none of these are ignored.
	 *
	 * @param maxPage the number of pages, or 0 or less when not known yet; "last" then holds no
	 *                page and "skiplast" every page
	 */
	public static boolean pageInRange(int page, int maxPage, String range) {
		if (range == null || range.trim().length() == 0) {
			return true;
		}
		boolean numbered = false;
		boolean selected = false;
		boolean filtered = true;
		StringTokenizer st = new StringTokenizer(range, ",");
		while (st.hasMoreTokens()) {
			String tok = st.nextToken().trim().toLowerCase();
			if ("odd".equals(tok)) {
				filtered &= page % 2 == 1;
			} else if ("even".equals(tok)) {
				filtered &= page % 2 == 0;
			} else if ("last".equals(tok)) {
				filtered &= maxPage > 0 && page == maxPage;
			} else if ("skiplast".equals(tok)) {
				filtered &= maxPage <= 0 || page != maxPage;
			} else {
				int[] bounds = parseRange(tok);
				if (bounds != null) {
					numbered = true;
					selected |= page >= bounds[0] && page <= bounds[1];
				}
			}
		}
		return (!numbered || selected) && filtered;
	}

	/**
	 * The highest page a range can hold: Integer.MAX_VALUE when it is open, null or blank, or
	 * has no page numbers; "1-3,5" gives 5.
	 */
	public static int maxPageNumInRange(String range) {
		if (range == null) {
			return Integer.MAX_VALUE;
		}
		int max = -1;
		StringTokenizer st = new StringTokenizer(range, ",");
		while (st.hasMoreTokens()) {
			int[] bounds = parseRange(st.nextToken().trim());
			if (bounds != null) {
				max = Math.max(max, bounds[1]);
			}
		}
		return max < 0 ? Integer.MAX_VALUE : max;
	}

	// {from, to} of "5", "1-3", "7-" or "7+" (to is Integer.MAX_VALUE when open); null for other
	// tokens and for page numbers below 1
	private static int[] parseRange(String tok) {
		int[] bounds;
		try {
			if (tok.endsWith("+") || tok.endsWith("-")) {
				bounds = new int[] {Integer.parseInt(tok.substring(0, tok.length() - 1).trim()), Integer.MAX_VALUE};
			} else {
				int dash = tok.indexOf('-', 1);
				if (dash > 0) {
					bounds = new int[] {Integer.parseInt(tok.substring(0, dash).trim()),
							Integer.parseInt(tok.substring(dash + 1).trim())};
				} else {
					int page = Integer.parseInt(tok);
					bounds = new int[] {page, page};
				}
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return bounds[0] < 1 || bounds[1] < 1 ? null : bounds;
	}
}
