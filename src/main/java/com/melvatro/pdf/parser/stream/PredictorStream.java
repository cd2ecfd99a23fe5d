/*
 * Undoes PNG-style predictors on a parent stream's decoded data. The constructor reads Predictor,
 * Colors, BitsPerComponent and Columns from the parameter dictionary, applies defaults and
 * validates them. Decode first decodes the parent, then decompress reads it row by row, each row
 * preceded by a filter-type byte. It reverses the filter in place using the previous row and
 * concatenates the rows. A failure leaves the parent's output as the result.
 */
package com.melvatro.pdf.parser.stream;

import com.melvatro.pdf.parser.InvalidPdfFileFormatException;
import com.melvatro.pdf.parser.obj.Dict;
import com.melvatro.pdf.parser.obj.Int;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.DataFormatException;

public class PredictorStream extends Stream {

    private int predictor;
    private int colors;
    private int bits;
    private int columns;
    /**
     * Bytes per pixel and per row, each rounded up to whole bytes.
     */
    protected int pixBytes;
    protected int rowBytes;


    public PredictorStream(Stream parent, Dict params) throws Exception {
        Int p = (Int) params.get("Predictor");
        if (p == null)
            predictor = 1;
        else
            predictor = p.value;

        // A missing or 1 predictor is treated as 15, so such data goes through the per-row filter
        // bytes rather than being passed through.
        if (predictor <= 1)
            predictor = 15;

        // Only 2 and 10 to 15 are accepted; anything else throws before the parent or other
        // parameters are read.
        if (predictor != 2 && (predictor < 10 || predictor > 15)) {
            throw new InvalidPdfFileFormatException("unsupported predictor: " + predictor);
        }

        this.parent = parent;
        this.dict = params;

        p = (Int) params.get("Colors");
        if (p == null)
            colors = 1;
        else
            colors = p.value;

        p = (Int) params.get("BitsPerComponent");
        if (p == null)
            bits = 8;
        else
            bits = p.value;

        p = (Int) params.get("Columns");
        if (p == null)
            columns = 1;
        else
            columns = p.value;

        // The long product check keeps columns*colors*bits plus 7 within int range, so the
        // row-size arithmetic below cannot overflow.
        if (colors < 1 || bits < 1 || columns < 1
                || (long) columns * colors * bits > Integer.MAX_VALUE - 7) {
            throw new InvalidPdfFileFormatException("invalid predictor parameters: colors=" + colors
                    + ", bits=" + bits + ", columns=" + columns);
        }

        // For example, Colors 3, BitsPerComponent 8 and Columns 5 give pixBytes 3 and rowBytes 15,
        // while 1-bit gray with 10 columns gives 1 and 2.
        pixBytes = (colors * bits + 7) >> 3;
        rowBytes = (columns * colors * bits + 7) >> 3;

        // Until decode runs, this stream exposes the parent's bytes and length.
        bytes = parent.bytes;
        start = 0;
        length = parent.length;
        end = parent.length;
    }


    public byte[] decode() {

        if (parent != null) {
            bytes = parent.decode();
        }

        if (!decoded) {

            try {
                bytes = decompress();
                length = bytes.length;
                end = start + length;
            } catch (Exception e) {
                // On failure, bytes still holds the parent's decoded output, so that is returned
                // unchanged.
                length = bytes.length;
                end = start + length;
                e.printStackTrace();
            }

            decoded = true;

        }
        return bytes;
    }


    public byte[] decompress() throws IOException, DataFormatException {
        byte[] line;
        byte[] prevLine;

        // Predictor 2 returns the parent's bytes without any per-sample differencing.
        if (predictor == 2) {
            return parent.bytes;
        }

        List rows = new ArrayList();
        line = null;
        prevLine = null;

        // Same value as rowBytes. For example, Columns 4, Colors 1 and 8 bits give 4, so each
        // encoded row takes 5 bytes including its filter byte.
        int size = columns * colors * bits;
        size = (int) Math.ceil(size / 8.0);

        // Rows are consumed only while a full row plus its tag byte remains, so a shorter tail is
        // dropped. Reading advances the parent's position.
        while (parent.remains() >= size + 1) {
            // This per-row tag shadows the predictor field. Tags 1 to 4 select Sub, Up, Average
            // and Paeth, and 0 or any other value leaves the row as read.
            int predictor = parent.getByte() & 0xff;
            line = parent.getBytes(size);

            switch (predictor) {
                case 1 :
                    readSubLine(line);
                    break;
                case 2 :
                    readUpLine(line, prevLine);
                    break;
                case 3 :
                    readAverageLine(line, prevLine);
                    break;
                case 4 :
                    readPaethLine(line, prevLine);
                    break;
                default :
                    break;
            }

            rows.add(line);
            // The reconstructed row, not the encoded one, becomes the reference for the next row,
            // because the filters work in place.
            prevLine = line;

        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        Iterator i;
        for (i = rows.iterator(); i.hasNext(); ) {
            baos.write((byte[]) i.next());
        }

        return baos.toByteArray();
    }


    /**
     * Adds the already reconstructed byte one pixel to the left, with byte addition wrapping
     * modulo 256. The first pixel's bytes have no left neighbour and stay as read.
     */
    protected void readSubLine(byte[] line) {
        int prevIdx,
          sub = (int) Math.ceil((bits * colors) / 8.0);

        for (int i = 0; i < line.length; i++) {
            prevIdx = i - sub;
            if (prevIdx >= 0)
                line[i] += line[prevIdx];
        }
    }


    protected void readUpLine(byte[] line, byte[] previous) {
        // The first row has no row above, so Up leaves it unchanged.
        if (previous == null)
            return;

        for (int i = 0; i < line.length; i++) {
            line[i] += previous[i];
        }
    }


    protected void readAverageLine(byte[] line, byte[] previous) {
        int raw,
          prevIdx,
          prior,
          sub = (int) Math.ceil((bits * colors) / 8.0);

        for (int i = 0; i < line.length; i++) {
            raw = 0;
            prior = 0;
            prevIdx = i - sub;

            if (prevIdx >= 0)
                raw = line[prevIdx] & 0xff;

            if (previous != null)
                prior = previous[i] & 0xff;

            // Left and up are read unsigned and their sum is halved with integer division; for
            // example, left 200 and up 101 add 150.
            line[i] += (byte) Math.floor((raw + prior) / 2);
        }
    }


    protected void readPaethLine(byte[] line, byte[] previous) {
        int prevIdx,
          l,
          u,
          lu,
          sub = (int) Math.ceil((bits * colors) / 8.0);

        for (int i = 0; i < line.length; i++) {
            l = 0;
            u = 0;
            lu = 0;
            prevIdx = i - sub;

            if (prevIdx >= 0)
                l = line[prevIdx] & 0xff;

            if (previous != null)
                u = previous[i] & 0xff;

            if (prevIdx >= 0 && previous != null)
                lu = previous[prevIdx] & 0xff;

            line[i] += (byte) paeth(l, u, lu);
        }
    }


    /**
     * Picks whichever of left, up and upper-left is closest to left+up-upperleft, preferring left,
     * then up, on ties. For example, left 10, up 20 and upper-left 5 give p 25 and distances 15, 5
     * and 20, so up (20) is returned.
     */
    protected int paeth(int left, int up, int lu) {
        int p,
          pa,
          pb,
          pc;

        p = left + up - lu;
        pa = Math.abs(p - left);
        pb = Math.abs(p - up);
        pc = Math.abs(p - lu);

        if (pa <= pb && pa <= pc)
            return left;
        else if (pb <= pc)
            return up;
        else
            return lu;
    }
}
