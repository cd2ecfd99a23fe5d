/*
 * Mask stream paired with a PdfImageObject: the constructor sizes it from the parent image and
 * chooses a 1-bit stencil or an 8-bit DeviceGray soft mask, while write grabs the parent's pixels
 * at output time, builds the mask bytes through extractMask and hands off to the superclass
 * writer.
 */
package com.melvatro.pdf.builder;

import com.melvatro.cache.img.ImageFileFormatException;
import com.melvatro.pdf.parser.CountingStream;
import com.melvatro.pdf.parser.Crypto;
import com.melvatro.pdf.parser.Objects;
import com.melvatro.pdf.parser.PdfDoc;
import com.melvatro.pdf.parser.obj.Array;
import com.melvatro.pdf.parser.obj.Bool;
import com.melvatro.pdf.parser.obj.Int;
import com.melvatro.pdf.parser.obj.Name;

import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class PdfImageMaskObject extends PdfImageObject {

    public PdfImageObject parent;
    public boolean pdfa;

    public PdfImageMaskObject(Objects objects, PdfImageObject parent, boolean pdfa) {
        super(objects);
        this.parent = parent;
        this.pdfa = pdfa;
        // A failed size lookup is ignored here; write sets Width and Height again.
        try {
            int iHeight = parent.img.getHeight();
            int iWidth = parent.img.getWidth();

            set("Width", new Int(iWidth));
            set("Height", new Int(iHeight));
        } catch (ImageFileFormatException e) {
        }
        // just a transparent mask image
        set("Subtype", new Name("Image"));
        set("Type", new Name("XObject"));
        // When the parent isn't translucent the mask is a 1-bit stencil, and Decode [1 0] makes
        // sample 1, a visible pixel, the painted one.
        if (!parent.img.translucent) {
            set("BitsPerComponent", new Int(1));
            set("ImageMask", new Bool(true));
            Array array = new Array(objects);
            array.add(new Int(1));
            array.add(new Int(0));
            set("Decode", array);
        } else {
            set("BitsPerComponent", new Int(8));
            set("ColorSpace", new Name("DeviceGray"));
        }
    }

    @Override
public void write(CountingStream str, PdfDoc pdf, HashMap<Integer, Long> p, Crypto.CipherTransform cipher) throws IOException {
        int iHeight = parent.img.getHeight();
        int iWidth = parent.img.getWidth();

        PixelGrabber pg = null;
        try {
            pg = grabPixels(parent.img.getAwtImage());
        } catch (IOException e) {
            fail();
            e.printStackTrace();
        }
        boolean transparent = parent.img.transparent;
        boolean translucent = parent.img.translucent;
        // In PDF/A mode a translucent image is masked in the 1-bit on/off form instead.
        if (pdfa && translucent) {
            translucent = false;
            transparent = true;
        }
        try {
            // pg is null after a failed grab, which also leads to the 1x1 result below.
            byte[] imgbuf = pg == null ? null : extractMask(pg, transparent, translucent);
            // With no mask needed, a 1x1 mask of one 0xFF byte is written uncompressed.
            if (imgbuf == null) {
                set("Width", new Int(1));
                set("Height", new Int(1));
                bytes = new byte[1];
                bytes[0] = (byte) 0xFF;
                compress = false;
            } else {
                set("Width", new Int(iWidth));
                set("Height", new Int(iHeight));

                bytes = imgbuf;
            }
            if (bytes.length < 57) compress = false;
        } catch (IOException e) {
            fail();
            e.printStackTrace();
        }
        // The one-argument superclass constructor leaves img null, so PdfImageObject.write skips
        // its image branch and writes these bytes.
        super.write(str, pdf, p, cipher);

    }

    /**
     * Returns null when neither flag is set, the packed 1-bit mask when transparent is set, and
     * otherwise one raw alpha byte per pixel.
     */
    public static final byte[] extractMask(PixelGrabber pg, boolean transparent, boolean translucent)
            throws IOException {

        if (!transparent && !translucent) return null;
        if (transparent) return extractMask(pg);
        int size = pg.getHeight() * pg.getWidth();
        int pixels[] = (int[]) pg.getPixels();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (translucent) {
            for (int j = 0; j < size; j++) {
                int alpha = (0x000000ff & (pixels[j] >> 24));
                baos.write(alpha);
            }
        } else {
            byte currentByte = 0;
            for (int j = 0; j < size; j++) {
                int alpha = (0x000000ff & (pixels[j] >> 24));
                currentByte = (byte) (0x000000ff & (0x000000ff & alpha));
                baos.write(currentByte);
            }
        }
        return baos.toByteArray();
    }


    /**
     * Same bit packing as the hex variant in PD4ImageObject but as raw bytes: bit 1 for non-zero
     * alpha, most significant first, rows padded to a byte, e.g. width 3 with alphas 255, 0, 255
     * gives 10100000; null when every pixel has non-zero alpha.
     */
    public static final byte[] extractMask(PixelGrabber pg) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int size = pg.getHeight() * pg.getWidth();
        int pixels[] = (int[]) pg.getPixels();
        boolean allPixelsVisible = true;
        byte currentByte = 0;
        int width = pg.getWidth();
        for (int j = 0, pos = 0, index = 0; j < size; j++, pos++) {
            if (pos % width == 0) pos = 0;
            int bit = ((pixels[j] >> 24) != 0) ? 1 : 0;
            if (bit == 0) allPixelsVisible = false;
            index = (7 - pos % 8);

            currentByte |= (byte) ((bit << index) & 0xFF);
            if (index == 0 || pos % width == width - 1) {
                baos.write(currentByte);
                currentByte = 0;
            }
        }
        if (allPixelsVisible) return null;
        return baos.toByteArray();
    }

}
