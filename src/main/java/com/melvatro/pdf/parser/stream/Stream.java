/*
 * A byte buffer with a read cursor over a window from start to end, optionally chained to a parent
 * stream. Streams built from an array are already decoded, while those made with the no-argument
 * constructor start undecoded, and each accessor calls decode first so filters run lazily on first
 * use. Readers advance pos with getByte, getBytes and skip, while peekBytes and decode read
 * without moving it. getRawBytes walks up the parent chain to return source bytes.
 */
package com.melvatro.pdf.parser.stream;

import com.melvatro.pdf.parser.obj.Dict;

public class Stream {

    /**
     * The stream this one decodes from; null for a stream holding its own bytes.
     */
    protected Stream parent;
    protected byte[] bytes;
    /**
     * pos is an absolute index into bytes; start and end bound the readable window, and the
     * constructors set length to end minus start.
     */
    public int pos,
      start,
      end,
      length;
    public Dict dict;
    public boolean decoded;


    public Stream() {
    }


    public Stream(byte[] arrayBuffer) {
        this(arrayBuffer, 0, (arrayBuffer != null) ? arrayBuffer.length : 0, null);
    }


    public Stream(byte[] arrayBuffer, int start, int length, Dict dict) {

        // A negative length means up to the end of the array; for example, a 100-byte array from
        // start 20 gives length 80 and end 100.
        if (length < 0) {
            this.length = (arrayBuffer.length - start);
        } else {
            this.length = length;
        }

        bytes = arrayBuffer;
        this.start = start;
        this.pos = this.start;
        this.end = (start + this.length);
        this.dict = dict;
        decoded = true;
    }


    /**
     * The base decode only copies length bytes from pos, clamped to end, then rewinds pos, so the
     * cursor is unchanged.
     */
    public byte[] decode() {
        decoded = true;
        byte[] bytes = getBytes(length);
        this.pos -= bytes.length;
        return bytes;
    }


    public String toString() {
        return (decoded ? "" : "not ") + "decoded stream length=" + length;
    }


    public int length() {
        if (!decoded) {
            decode();
        }

        return (end - start);
    }


    public int remains() {
        if (!decoded) {
            decode();
        }

        return (end - pos);
    }


    public int getByte() {
        if (!decoded) {
            decode();
        }

        // Returns -1 at or past the end, so callers can tell end of data from a byte value, which
        // is masked to the range 0 to 255.
        if (pos >= end) {
            return -1;
        }

        return (0xff & bytes[pos++]);
    }


    public byte[] getBytes(int length) {

        if (!decoded) {
            decode();
        }

        // The request is clamped to what remains in the stream, so asking past the end returns a
        // shorter array instead of throwing.
        if (length > end - pos)
            length = end - pos;

        byte[] res = new byte[length];
        System.arraycopy(bytes, pos, res, 0, length);
        pos += length;
        return res;
    }


    public byte[] getBytes() {
        if (!decoded) {
            decode();
        }

        return peekBytes(end - pos);
    }


    public byte[] getRawBytes() {
        if (parent != null) {
            return parent.getRawBytes();
        }
        if (bytes == null) {
            return null;
        } else {
            // Copies from the current position, so bytes already consumed are not included; a root
            // with no array returns null.
            byte[] res = new byte[end - pos];
            System.arraycopy(bytes, pos, res, 0, end - pos);
            return res;
        }
    }


    public byte[] peekBytes(int length) {
        if (!decoded) {
            decode();
        }

        byte[] bytes = getBytes(length);
        this.pos -= bytes.length;
        return bytes;
    }


    public void skip() {

        if (!decoded) {
            decode();
        }

        ++pos;
    }


    public void skip(int n) {
        if (!decoded) {
            decode();
        }
        // pos can move past end, after which remains is negative and getByte returns -1.
        pos += n;
    }


    public void reset() {
        if (!decoded) {
            decode();
        }
        pos = start;
    }


    /**
     * Rebases the buffer so the current position becomes index 0. For example, pos 10 and end 100
     * become pos 0 and end 90, and length shrinks by the same amount.
     */
    public void moveStart() {
        if (!decoded) {
            decode();
        }
        length -= pos;
        end -= pos;
        byte[] bb = new byte[bytes.length - pos];
        System.arraycopy(bytes, pos, bb, 0, bb.length);
        bytes = bb;
        pos = 0;
    }


    public Stream makeSubStream(int start, int length, Dict dict) {
        if (!decoded) {
            decode();
        }

        // The substream shares this stream's array rather than copying it, and starts decoded with
        // its own cursor at start.
        return new Stream(bytes, start, length, dict);
    }


    /**
     * Compares the root streams' lengths and stored bytes. Filters and dictionaries
     * are ignored.
     */
    public boolean equals(Object o) {
        if (o instanceof Stream) {
            Stream other = (Stream) o;
            Stream mainStream = this;
            // Empty loops step to the end of each parent chain.
            for (; mainStream.parent != null; mainStream = mainStream.parent) {
            }
            Stream otherStream = other;
            for (; otherStream.parent != null; otherStream = otherStream.parent) {
            }
            if (mainStream.length != otherStream.length) {
                return false;
            }
            for (int i = 0; i < mainStream.length; ++i) {
                if (mainStream.bytes[mainStream.start + i] != otherStream.bytes[otherStream.start + i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

}
