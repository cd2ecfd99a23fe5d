package com.melvatro.pdf.parser;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes on to another stream and counts them, so that object offsets can be recorded for
 * the cross-reference table.
 */
public class CountingStream extends OutputStream {

    private final OutputStream out;
    private long count;

    public CountingStream(OutputStream out) {
        this.out = out;
    }

    public long getCount() {
        return count;
    }

    public void write(int b) throws IOException {
        out.write(b);
        count++;
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        count += len;
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }
}
