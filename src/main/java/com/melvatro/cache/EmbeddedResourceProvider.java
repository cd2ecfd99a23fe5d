package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.cache.util.Mime;
import com.melvatro.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLDecoder;

/** A resource provider to convert data as "data:" URLs into byte 
 * arrays for further consideration in MELVATRO.
 * <p> 
 * Example:
 * <pre> data:image/gif;base64,R0lGODdhHgAeAIABAP8AAP///ywAAAAAHgAeAAACc4yPqcvtD6OctJpUqL17eCyEn/iRX9h5XumxrIhS7CLPpz3rdD/Tu7mdz9IZsnTbqPYFbcqIkbCP5qLoqbGkQqewVnWvYRNDUVBYz1zHSnbiZe6Km1j3KDfIY/6yI+M1UTBX9bdkJAdnUyd4Cfd3qDgIRsSo2CjXx4gUIbm4oPmxKajwGYr6ShORmunp6uvs7e7vuQAAOw== 
 * </pre>
 * Allowed encodings are <code>charset=&lt;charset&gt;</code> or 
 * <code>base64</code> if the data goes as a sequence of octets. 
 * <p>
 * The <code>base64</code>  encoding we still treat as a textual data,
 * so some percent escape fashion may apply
 * to it. Specifically each sequence of three characters - percentage sign 
 * followed by two hex digits will be replaces by a single character code.  
 * <p>
 * Without an encoding parameter the textual data is decoded with the cache charset.
 * <p>
 * The default MIME type is defined by {@link Mime#defaultMime} variable.
 */
public class EmbeddedResourceProvider extends ResourceProvider {

	public boolean canLoad(String url,FileCache cache) {
		if (url!=null && url.startsWith("data:"))
			return true;
		else 
			return false;
	}
	
	public BufferedInputStream getResourceAsStream(String url, FileCache cache) throws IOException {
		byte[] data = getResourceAsBytes(url, cache);
		// The whole decoded payload is held in memory before being wrapped.
		return new BufferedInputStream(new ByteArrayInputStream(data));
	}

	public byte[] getResourceAsBytes(String url, FileCache cache) throws IOException {
		debugLevel = cache.getLogLevel();
		// Reset on every call so the MIME type of a previous URL does not carry over.
		mime = Mime.defaultMime; //- default HTML embedded type. May be overridden below
		// Without a comma there is no data part, and the URL is rejected.
		int index = url.indexOf(',');
		if (index>0){
			// "url" is immediate data
			String prefix = url.substring("data:".length(),index);
			// Everything after the first ';' counts as one parameter. For example,
			// "image/png;base64" gives mime "image/png" and enc "base64".
			int index2 = prefix.indexOf(';');
			if (index2 >= 0) {
				mime = prefix.substring(0, index2);
				if (mime==null || "".equals(mime)) 
					mime = Mime.defaultMime;
				String res = url.substring(index+1);
				String enc = prefix.substring(index2+1).trim();
				if ("base64".equalsIgnoreCase(enc) || enc.regionMatches(true, enc.length()-7, ";base64", 0, 7)) {
					// the data still may have the special symbols escaped
					int percent;
					if ((percent = res.indexOf('%'))>=0){
						StringBuilder newData = new StringBuilder(res.substring(0,percent));
						for (int j = percent; j < res.length(); j++){
							char current = res.charAt(j);
							// An escape needs two more chars, so a trailing "%" or "%4" is copied
							// literally.
							if (j < res.length()-2){
								char next = res.charAt(j+1);
								char afterNext = res.charAt(j+2);
								if (current=='%' && 
									(next>='0' && next<='f') && (afterNext>='0' && afterNext<='f')){
									// For example, "%2B" becomes '+' and "%3D" becomes '='.
									// Together with the loop increment, j+=2 skips all three
									// chars.
									newData.append((char)Integer.parseInt("" + next + afterNext, 16));
									j+=2;
									continue;
								}
							}
							newData.append(current);
						}
						res = newData.toString();
					}
					return Base64.decode(res, debugLevel);
				} else if (enc != null && enc.startsWith("charset")) {
					int ind = enc.indexOf("=");
					// The charset parameter value is used as given (e.g. "charset=UTF-8" gives
					// "UTF-8"); without '=' the cache charset applies.
					String cs = 	ind > 0 
						? enc.substring(ind+1).trim() 
						: cache.charset
					;
					// Percent-decoding and the resulting bytes both use cs.
					return URLDecoder.decode(url.substring(index+1),cs).getBytes(cs);
				} else {
					throw new MalformedURLException(enc + " not supported: " + url.substring(0,index));
				}
			} else {
				// Without ';' the whole prefix is the MIME type. "data:,text" falls back to the
				// default.
				mime = prefix;
				if (mime==null || "".equals(mime)) 
					mime = Mime.defaultMime;
				return URLDecoder.decode(url.substring(index+1),cache.charset).getBytes(cache.charset); 
			}
		} else
			throw new MalformedURLException("invalid embedded image URL: "+ url);
	}

	public boolean dontCache() {
		return true;
	}

	public File localFile() {
		return null;
	}

	public void closeResourceStream() {
	}

}
