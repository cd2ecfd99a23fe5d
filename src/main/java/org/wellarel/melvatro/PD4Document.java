/*
 * Subclass of PdfDocument that only forwards a byte array, stream or URL source, together with a
 * password, to the matching superclass constructor.
 */
package org.wellarel.melvatro;

import com.melvatro.InvokeException;
import com.melvatro.PdfDocument;

import java.io.InputStream;
import java.net.URL;

/**
 * PD4Document is a thin wrapper for the com.melvatro.PdfDocument
 *
 */

public class PD4Document extends PdfDocument {

	public PD4Document(byte[] data, String password) throws InvokeException {
		super(data, password);
	}

	public PD4Document(InputStream in, String password) throws InvokeException {
		super(in, password);
	}

	public PD4Document(URL url, String password) throws InvokeException {
		super(url, password);
	}

}
