/*
 * Static text and environment helpers: a Java version check, literal string replacement, escaping
 * for PDF string literals, quoted text and XML, XML tag name cleanup, character range expansion,
 * locale-independent number formatting and a punctuation test. Only formatDouble uses shared
 * state, which is the formatter set up once by the static block.
 */
package com.melvatro.util;

import java.text.DecimalFormat;
import java.util.StringTokenizer;

public class Util {
	
	/**
	 * At most five fraction digits and no grouping, so 3.1415926 prints as 3.14159.
	 */
	private static DecimalFormat df = new DecimalFormat("###.#####");
	static {
		// Makes the minus sign a plain hyphen whatever the locale would use.
		df.setNegativePrefix("-");
	}

	public final static boolean isVersionOlder14() {   		
        return isVersionOlder(4);
	}
	
	public final static boolean isVersionOlder15() {   		
        return isVersionOlder(5);
	}
	  	
	/**
	 * With argument 5, "1.4.2" gives true (4 < 5), "1.8.0_292" gives false (8 >= 5) and "17.0.2"
	 * gives false at the major check. A missing property, a missing minor part or a non-numeric
	 * minor part also gives true.
	 */
	public final static boolean isVersionOlder(int minorVersionNumber) {
		String version = System.getProperty("java.version");
		if(version == null) {
			return true;
		}	
		StringTokenizer st = new StringTokenizer(version, ".-+_");
		if(st.hasMoreTokens()) {
			String major = st.nextToken();
			int majorNumber = Integer.parseInt(major);
			if (majorNumber > 1) return false;
			try {
				if(!st.hasMoreTokens()) return true;
				String minor = st.nextToken();
				int minorNumber = Integer.parseInt(minor);
				if(minorNumber >= minorVersionNumber) return false;
	        } catch (NumberFormatException e) {
	            return true;
	        }
		}
		return true;
	}
	
	/**
	 * The search resumes after the inserted value, so "aXb" with key "X" and value "XX" gives
	 * "aXXb" without replacing inside the inserted text. A null value deletes each occurrence of
	 * the key.
	 */
	public static String replaceString(String pattern, String key, String value) {
		if( pattern == null ) return pattern;
		if( key == null ) return pattern;
		if( value == null ) value = "";
		int index = pattern.indexOf( key );
		while( index != -1 ) {
			pattern = pattern.substring( 0, index ) + value + pattern.substring( index + key.length() );
			index  = index + value.length();
			index = pattern.indexOf( key, index );
		}
		return pattern;
	}
	

	/**
	 * escape pdf string literal
	 */
	public final static String escapePdfString(String text) {
		StringBuilder result = new StringBuilder();
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			switch (c) {
				case '\n':
					result.append("\\n");
					break;
	
				case '\r':
					result.append("\\r");
					break;
	
				case '\t':
					result.append("\\t");
					break;
	
				case '\f':
					result.append("\\f");
					break;
	
				case '\b':
					result.append("\\b");
					break;
	
				// There is no break here: these cases fall through to default, so "(a)" becomes
				// "\(a\)".
				case '\\':
				case '(':
				case ')':
					result.append('\\');
	
				default:
					result.append(c);
			}
		}
		return result.toString();
	}
	
    /**
     * Swaps a comma decimal separator for a dot, so locales that use a comma also yield text like
     * 2.5.
     */
    public static String formatDouble(double val) {
    	String res = df.format(val);
    	return res.replace(',', '.');
    }
		
	/**
	 * Returns "" for null or empty input. A double quote gets a backslash, characters from space
	 * to 0x7F and newline stay, and others, like tab or 'é', become decimal references such as
	 * "&#233;".
	 */
	public static String escape(String data) {
		if (data == null || data.length() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length(); i++) {
			char ch = data.charAt(i);
			if (ch  == '\"') {
				sb.append('\\').append(ch);
			} else if ((ch > 0x1F) && (ch < 0x80) || (ch == '\n')) {
				sb.append(ch);
			} else {
				sb.append("&#" + (int) ch + ";");
			}
		}
		return sb.toString();
	}
	
	public static String escapeXmlTagName(String text) {
		if (text == null) return text;
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// A '_' is prepended, and the first character is still handled below, so "1abc" gives
			// "_1abc" and "-x" gives "__x". A non-ASCII letter skips the prefix but is replaced,
			// so "é" gives "_".
			if (i == 0 && !Character.isLetter(ch)) {
				sb.append('_');
			}
			// Only ASCII letters, digits, ':' and '_' are kept; anything else, such as space, '-',
			// '.' or a non-ASCII letter, becomes '_'.
			if ((ch  >= '0' && ch <= ':') || (ch >= 'A' && ch <= 'Z') || ch == '_' || (ch >= 'a' && ch <= 'z')) {
				sb.append(ch);
			} else {
				sb.append('_');
			}
		}
		return sb.toString();
	}

    /**
     * Returns "" for null input. Quotes and control characters pass through unchanged, and 'é'
     * becomes "&#x00E9;".
     */
    public static String prepareForXML(String string) {
        if(string == null)
            return "";

        StringBuilder builder = new StringBuilder();

        for (char c : string.toCharArray()) {
            if (c == '&')
                builder.append("&amp;");
            else if (c == '<')
                builder.append("&lt;");
            else if (c == '>')
                builder.append("&gt;");
            else if (c > 0x7F) // replace all none US-ASCII chars with their unicode number "&#x1234;"
                builder.append("&#x").append(String.format("%04X", (int) c)).append(';');
            else
                builder.append(c);
        }

        return builder.toString();
    }
    
	// expanding ranges in format "xx-yy" in unicode char set, 
	// like "AB-DEGIL" -> "ABCDEGIL"
    public static String expandCharRange(String formFontCharRange) {
        if (formFontCharRange.length() < 3) return formFontCharRange;
        StringBuilder sb = new StringBuilder();
        char[] chars =  formFontCharRange.toCharArray();
        char prev = chars[0];
        sb.append(chars[0]);
        for (int i = 1; i < chars.length; i++) {
            // A '-' in the last place has no range end and is copied as it is.
            if (chars[i] == '-' && i < chars.length - 1) {
            	char rangeEnd;
            	rangeEnd = chars[++i];
                // A descending or equal range such as "Z-A" or "A-A" keeps its dash and end
                // character literally.
                if (rangeEnd < prev + 1) {
                	sb.append('-');
                	sb.append(rangeEnd);
                	prev = rangeEnd;
                    continue;
                }
                // Adds only the characters strictly between the two ends. The end itself is
                // appended below as chars[i], since ++i moved i onto it.
                for (int j = prev + 1; j < rangeEnd; j++) {
                    sb.append((char) j);
                }
            }
            prev = chars[i];
            sb.append(chars[i]);
        }
        return sb.toString();
    }
    
    /**
     * Brackets, braces, parentheses, '-', '`' and all non-ASCII characters give false.
     */
    public static boolean isPunctuation(char ch) {
    	return (ch == '!' || ch == '"' || ch == '#' || ch == '$' || ch == '%'
    	|| ch == '&' || ch == '\'' || ch == '*' || ch == '+' || ch == ',' 
    	|| ch == '.' || ch == '/' || ch == ':' || ch == ';' || ch == '<' 
    	|| ch == '=' || ch == '>' || ch == '?' || ch == '@' || ch == '\\' 
    	|| ch == '^' || ch == '_' || ch == '|' || ch == '~');
    }

}
