/*
 * An empty stream, already decoded, over a zero-length array.
 */
package com.melvatro.pdf.parser.stream;

public class NullStream extends Stream {

    public NullStream() {
        super(new byte[0]);
    }

}
