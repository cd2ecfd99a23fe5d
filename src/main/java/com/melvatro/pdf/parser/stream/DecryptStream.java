/*
 * Decrypts a parent stream's raw bytes with a cipher transform on first access. The constructor
 * only records the parent and its length. Decode fetches the parent's raw bytes, decrypts them,
 * and sets length and end from the result, falling back to the undecrypted bytes if decryption
 * throws.
 */
package com.melvatro.pdf.parser.stream;

import com.melvatro.pdf.parser.Crypto;
import com.melvatro.pdf.parser.InvalidPdfFileFormatException;

public class DecryptStream extends Stream
{
    Crypto.CipherTransform cipherTransform;

    public DecryptStream(Stream parent, Crypto.CipherTransform cipherTransform) throws InvalidPdfFileFormatException {
        this.cipherTransform = cipherTransform;
        this.parent = parent;
        bytes = null;
        start = 0;
        pos = 0;
        dict = parent.dict;
        length = parent.length;
        end = start + length;
    }


    public byte[] decode() {

        if (!decoded) {
            byte[] buf = new byte[0];
            if (parent != null) {
                buf = parent.getRawBytes();
            }

            try
            {
                bytes = decryptStream(buf, true);
                length = bytes.length;
                end = start + length;
            }
            catch (Exception e)
            {
                bytes = buf;
                length = bytes.length;
                end = start + length;
                e.printStackTrace();
            }

            decoded = true;
        }
        return bytes;
    }


    /**
     * Overridden so that a stream chained on top, whose own getRawBytes defers to its parent,
     * receives decrypted rather than encrypted bytes.
     */
    public byte[] getRawBytes() {
        decode();
        return bytes;
    }


    public byte[] decryptStream(byte[] data, boolean finalize) {
        return cipherTransform.decryptStreamBuffer(data);
    }


}
