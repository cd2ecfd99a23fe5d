/*
 * Builds an image XObject dictionary from a cached image in the constructor and writes its pixel
 * stream later: embeddable data is copied as is, other images are decoded through AWT into RGB
 * triples. The constructor chooses filter, decode parameters and colour space, and outside PDF/A
 * creates a PdfImageMaskObject that reads back the img field while it is built and written. fail
 * replaces everything with a small placeholder image.
 */
package com.melvatro.pdf.builder;

import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.ImageFileFormatException;
import com.melvatro.pdf.parser.CountingStream;
import com.melvatro.pdf.parser.Crypto;
import com.melvatro.pdf.parser.Objects;
import com.melvatro.pdf.parser.PdfDoc;
import com.melvatro.pdf.parser.obj.Array;
import com.melvatro.pdf.parser.obj.DictObject;
import com.melvatro.pdf.parser.obj.Int;
import com.melvatro.pdf.parser.obj.Name;
import com.melvatro.pdf.parser.obj.NewStreamObject;
import com.melvatro.pdf.parser.obj.Ref;
import com.melvatro.pdf.parser.obj.Str;

import java.awt.Image;
import java.awt.color.ICC_Profile;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.util.HashMap;

public class PdfImageObject extends NewStreamObject implements ImageObject {

    public PdfImageMaskObject maskObject;
    protected String alias;
    public CachedImage img;


    /**
     * Leaves img and alias null, so write emits whatever bytes a subclass sets.
     */
    public PdfImageObject(Objects xref) {
        super(xref);
    }


    public PdfImageObject(Objects xref, String id, CachedImage img, boolean pdfa) throws ImageFileFormatException {
        super(xref);
        this.alias = id;
        this.img = img;

        int height = img.getOrigHeight();
        int width = img.getOrigWidth();

        this.set("Width", new Int(width));
        this.set("Height", new Int(height));
        this.set("Subtype", new Name("Image"));
        this.set("Type", new Name("XObject"));
        this.set("BitsPerComponent", new Int(img.getBitDepth()));

        // JPEG data stays DCT-coded and is not recompressed.
        if (img.type == CachedImage.ImageType.JPEG) {
            set("Filter", new Name("DCTDecode"));
            compress = false;
        }
        // PNGE data is already Flate-compressed with PNG row predictors, so Predictor 15 plus the
        // image's colours, depth and width let readers undo it.
        if ( img.type == CachedImage.ImageType.PNGE) {
            DictObject decodeParams = new DictObject(xref);
            decodeParams.set("Colors", new Int(img.getColors()));
            decodeParams.set("BitsPerComponent", new Int(img.getBitDepth()));
            decodeParams.set("Predictor", new Int(15));
            decodeParams.set("Columns", new Int(width));
            set("DecodeParms", decodeParams);
            set("Filter", new Name("FlateDecode"));
            compress = false;
        }

        ICC_Profile icc = img.getICCprofile();
        // An ICC profile is used only when its component count equals img.getColors(); it is
        // stored as a separate ICCBased stream object.
        if (icc != null && icc.getNumComponents() == img.getColors()) {
            ColorProfile profile = new ColorProfile(xref, icc);
            xref.add(profile);
            Array aa = new Array(xref);
            aa.add(new Name("ICCBased"));
            aa.add(new Ref(profile.id, xref));
            set("ColorSpace", aa);
        } else {
            // Palette images: the high index is entries minus one, e.g. 768 palette bytes give 256
            // RGB entries and 255; the Filter is also set to FlateDecode here.
            if (img.getColorspaceBytes() != null) {
                Array csa = new Array(xref);
                csa.add(new Name("Indexed"));
                csa.add(new Name(img.getColorspaceName()));
                csa.add(new Int(img.getColorspaceBytes().length / 3 - 1));
                csa.add(new Str(img.getColorspaceBytes(), false));
                set("ColorSpace", csa);
                set("Filter", new Name("FlateDecode"));
            } else {
                String cs = img.getColorspaceName();
                // A missing colour space name falls back to DeviceRGB.
                if (cs == null) {
                    cs = "DeviceRGB";
                    set("ColorSpace", new Name(cs));
                } else {
                    set("ColorSpace", new Name(cs));
                }
                // Inverted images get four 1 0 pairs, flipping each of four components.
                if (img.isInvert()) {
                    Array decode = new Array(xref);
                    decode.add(new Int(1));
                    decode.add(new Int(0));
                    decode.add(new Int(1));
                    decode.add(new Int(0));
                    decode.add(new Int(1));
                    decode.add(new Int(0));
                    decode.add(new Int(1));
                    decode.add(new Int(0));
                    set("Decode", decode);
                }
            }
        }


        // Masks are made only outside PDF/A: translucent images get an SMask, otherwise
        // transparent ones a Mask; the mask is built after this dictionary and img are set because
        // it reads parent.img.
        if (!pdfa && (img.translucent || img.transparent)) {
            maskObject = new PdfImageMaskObject(xref, this, pdfa);
            xref.add(maskObject);
            if(img.translucent) {
                this.set("SMask", new Ref(maskObject.id, xref));
            } else {
                this.set("Mask", new Ref(maskObject.id, xref));
            }
        }
    }


    @Override
public void write(CountingStream str, PdfDoc pdf, HashMap<Integer, Long> p, Crypto.CipherTransform cipher) throws IOException {
        if (img != null) {
            // Embeddable images supply their stored bytes; others, if an AWT image exists, are
            // decoded to 8-bit RGB triples.
            if (img.embeddable) {
                bytes = img.getBytes();
            } else {
                if (img.getAwtImage() != null) {
                    try {
                        PixelGrabber pg = grabPixels(img.getAwtImage());
                        bytes = extractImageBytes(pg);
                        // Decoded streams under 57 bytes skip compression.
                        if (bytes == null || bytes.length < 57) compress = false;
                    } catch (IOException e) {
                        fail();
                        e.printStackTrace();
                    }
                }
            }
            // The cached image is flushed once its bytes are taken, before the stream is written.
            img.flush();
        }
        super.write(str, pdf, p, cipher);
    }

    /**
     * Same RGB packing as in PD4ImageObject: three bytes per pixel, alpha dropped.
     */
    public static final byte[] extractImageBytes(PixelGrabber pg) throws IOException {
        int size = pg.getHeight() * pg.getWidth();
        byte[] result = new byte[size * 3];
        int pixels[] = (int[]) pg.getPixels();
        for (int j = 0; j < size; j++) {
            result[j * 3] = (byte) ((pixels[j] >> 16) & 0xff);
            result[j * 3 + 1] = (byte) ((pixels[j] >> 8) & 0xff);
            result[j * 3 + 2] = (byte) (pixels[j] & 0xff);
        }
        return result;
    }

    public static final PixelGrabber grabPixels(Image image) throws IOException {
        // Grabs the whole image as default ARGB ints, so getPixels returns int[].
        PixelGrabber pg = new PixelGrabber(image, 0, 0, -1, -1, true);
        try {
            pg.grabPixels();
            return pg;
        } catch (InterruptedException e) {
            throw new IOException("can not extract pixels!");
        }
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Placeholder after a decode failure: a complete 5x5 8-bit DeviceRGB image of 75 bytes, all
     * 0xf9.
     */
    protected void fail() {
        this.set("Width", new Int(5));
        this.set("Height", new Int(5));
        this.set("ColorSpace", new Name("DeviceRGB"));
        this.set("Subtype", new Name("Image"));
        this.set("Type", new Name("XObject"));
        this.set("BitsPerComponent", new Int(8));
        bytes = new byte[5 * 5 * 3];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) 0xf9;
        }
    }
}
