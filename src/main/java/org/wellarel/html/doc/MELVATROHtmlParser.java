/*
 * Works out a document's character encoding by running the HTML parser over it once and keeping
 * only the encoding. The constructor does all the work. The encoding starts as ISO8859_1 and is
 * replaced by the one the file cache reports when the document is loaded from its URL. It is
 * replaced again if the parser's exception message announces a declared encoding. buildDocument
 * then wraps the final value in a Document.
 */
package org.wellarel.html.doc;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.DocBuilder;
import com.melvatro.html.parser.HtmlParser;
import com.melvatro.util.ReaderInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

/**
 * Parses a document only to find out its encoding.
 */
public class MELVATROHtmlParser {

    /**
     * Stays in effect unless a byte order mark or an encoding declaration names another one.
     */
    private String encoding = "ISO8859_1";

    public MELVATROHtmlParser(URL documentBase, String ttfDir,
            String serif, String sansserif, String monospace, boolean pdfGeneration, String sessionID,
            Object cm, boolean debug, Object cache, Object ctx, double scaleFactor, boolean calledFromTaglib)
	throws ForcedTerminationException {

        // Delegates with no reader, so the document is fetched from documentBase through the file
        // cache.
        this (null, documentBase, ttfDir, serif, sansserif, monospace, pdfGeneration, sessionID,
            cm, debug, cache, ctx, scaleFactor, calledFromTaglib, null);
    }
    
    public MELVATROHtmlParser(Reader isr, URL documentBase, String ttfDir,
            String serif, String sansserif, String monospace, boolean pdfGeneration, String sessionID,
            Object cm, boolean debug, Object cache, Object ctx, double scaleFactor, boolean calledFromTaglib,
            Object extraProperties)
	throws ForcedTerminationException {

    	FileCache fileCache = new FileCache(null, null, null, null, (short) 0);
    	
    	FontCache fontCache = new FontCache(fileCache);
    	
    	// The builder receives the encoding as it stands before any override, which is the
    	// ISO8859_1 default.
    	DocBuilder docHandler =
            new DocBuilder(documentBase, null, fontCache,
                    scaleFactor, null, null, null, (short) 0, false, encoding, false, true, false, 0);
    	try {
    		
    		InputStream inputStream;
            if (isr != null) {
                inputStream = new ReaderInputStream(isr);
            } else {
            	byte[] bytes = fileCache.getBytes(documentBase.toString(), false);
            	// the cache tells the encoding a byte order mark (or the server) gives
            	String found = fileCache.getEncoding(documentBase.toString());
            	if (found != null) {
            		encoding = found;
            	}
            	inputStream = new ByteArrayInputStream(bytes);
            }
	    	HtmlParser parser = new HtmlParser();
	    	parser.setDebugLevel(0);
	    	parser.readDocument(docHandler, inputStream, encoding, false, null);
		} catch(Exception e) {
			// Any exception ends parsing. Only a message starting with the marker changes the
			// encoding, so "ENCODING_CHANGE: UTF-8" yields "UTF-8". Every other failure keeps the
			// value held so far.
			String msg = e.getMessage();
			if(msg != null && msg.startsWith("ENCODING_CHANGE: ")) {
				// the parser reports a declared encoding through this exception message
				encoding = msg.substring("ENCODING_CHANGE: ".length());
			}
		}
    }

    public Document buildDocument(Object obj) {
        return new Document(encoding);
    }
}
