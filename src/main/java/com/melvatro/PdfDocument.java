package com.melvatro;

import com.melvatro.pdf.PdfDocumentBase;
import com.melvatro.pdf.parser.InvalidPdfFileFormatException;
import com.melvatro.pdf.parser.PasswordException;
import com.melvatro.pdf.parser.PdfDoc;
import com.melvatro.pdf.parser.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * An existing PDF document, read from bytes, a stream or a URL; an encrypted one needs its user
 * or owner password.
 */
public class PdfDocument extends PdfDocumentBase {

    public PdfDocument(byte[] bytes, String password) throws InvokeException {
        super(bytes, password);
    }

    public PdfDocument(InputStream stream, String password) throws InvokeException {
        super(stream, password);
    }

    public PdfDocument(URL url, String password) throws InvokeException {
        super(url, password);
    }

    /**
     * Parses the document; its new objects are numbered after objectNumberOffset, so it can be
     * merged into another document. A stream given to the constructor is read to its end and left
     * open.
     *
     * @throws InvalidPasswordException      when the password does not open it
     * @throws InvalidPdfFileFormatException when no document structure can be read
     */
    protected void read(int objectNumberOffset) throws IOException, InvalidPasswordException {
        if (bytes == null) {
            if (stream != null) {
                bytes = Util.toByteArray(stream);
                stream = null;
            } else if (url != null) {
                try (InputStream in = url.openStream()) {
                    bytes = Util.toByteArray(in);
                }
            } else {
                throw new InvokeException("no PDF data to read");
            }
        }
        PdfDoc doc = new PdfDoc(bytes, password, MELVATRO.getVersion());
        try {
            doc.loadDocument(objectNumberOffset, false);
        } catch (PasswordException e) {
            throw new InvalidPasswordException(e.getMessage());
        }
        if (doc.rootObj == null) {
            throw new InvalidPdfFileFormatException("cannot read the document structure");
        }
        pdf = doc;
    }
}
