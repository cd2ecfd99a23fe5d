/*
 * A stream dictionary paired with its byte stream. The constructor shares the source dictionary's
 * entries and links the stream back to this object. Write refreshes Length from the stream, writes
 * the dictionary with the inherited writer, then writes the raw stream bytes between stream and
 * endstream, optionally through the cipher. Equality requires matching Length values, equal
 * dictionaries and equal root stream bytes.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.CountingStream;
import com.melvatro.pdf.parser.Crypto;
import com.melvatro.pdf.parser.InvalidPdfFileFormatException;
import com.melvatro.pdf.parser.PdfDoc;
import com.melvatro.pdf.parser.stream.Stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class StreamObject extends DictObject {

    public Stream stream;


    public StreamObject(DictObject d, Stream s) {
        super(d.xref);
        // The entries object is shared, not copied, so changes made through either dictionary show
        // in both.
        entries = d.entries;
        if (s != null) {
            stream = s;
            s.dict = this;
        }
    }


    public boolean equals(Object o) {
        try {
            if (!(o instanceof StreamObject)) {return false;}
            StreamObject other = (StreamObject) o;
            // Length may be an indirect reference, so each value is fetched through its own
            // object's xref before comparing.
            PdfObject o1 = get("Length");
            PdfObject o2 = other.get("Length");
            Int i1 = (Int) xref.fetchIfRef(o1);
            Int i2 = (Int) other.xref.fetchIfRef(o2);
            if (i1 == null || i2 == null || i1.value != i2.value) {
                return false;
            }
            if (!super.equals(other)) {
                return false;
            }
            if (stream.equals(other.stream)) {
                return true;
            }
            return false;
        } catch (InvalidPdfFileFormatException e) {return false;}
    }


    public void setStream(Stream s) {
        stream = s;
    }


    public String toString() {
        return super.toString() + "\n... stream ...";
    }


    /**
     * Writes with an empty offset map and no cipher; Length is still taken from the stream itself.
     */
    public void write(CountingStream out, PdfDoc doc, long length) throws IOException {
        write(out, doc, new HashMap(), null);
    }


    public void write(CountingStream out, PdfDoc doc, HashMap objects, Crypto.CipherTransform cipher) throws IOException {

        if (id != null && id.newNum > 0) {
            Integer i = new Integer(id.newNum);
            storeOffset(i, out, objects);
            out.write((id.toString() + " obj\n").getBytes());
            if (doc.xref.newEncrypt != null) {
                cipher = doc.xref.newEncrypt.createCipherTransform(i, 0);
            }
        }

        // Length is updated before the dictionary text is written, so the written value matches
        // the bytes that follow. A direct Int is changed in place, while any other kind, such as a
        // reference, is replaced by a direct Int.
        if (stream != null) {
            Int i = null;
            Obj o = get("Length");
            if (o.getType() == INT) {
                i = (Int) o;
            }
            if (i != null) {
                i.value = stream.length;
            } else {
                set("Length", new Int(stream.length));
            }
        }

        // The bytes come from getRawBytes, which in Stream defers to the parent chain, rather than
        // from the decoded output.
        byte[] buffer = stream != null ? stream.getRawBytes() : new byte[0];
        if (cipher != null && stream != null) {
            buffer = cipher.decryptStreamBuffer(buffer);
        }

        // Clearing id for the inherited write keeps PdfObject.write from emitting a second header
        // and an endobj before the stream data. The id is restored before the closing endobj.
        Id sav = id;
        id = null;
        super.write(out, doc, objects, cipher);
        out.write("\nstream\n".getBytes());
        out.write(buffer);
        out.write("\nendstream".getBytes());
        id = sav;

        if (id != null) {
            out.write("\nendobj\n".getBytes());
        }
    }


    public int getType() {
        return STREAM;
    }


    public List getPageObjects() throws InvalidPdfFileFormatException {
        return new ArrayList();
    }

}
