/*
 * Converts AWT images into PDF image data with static helpers: grabPixels yields ARGB ints,
 * getTransparency classifies the alpha channel, that class selects which extractMask variant
 * builds a hex-text mask, and extractImageBytes gives RGB triples. The constructor passes only the
 * object table upward and sets no fields.
 */
package com.melvatro.pdf.builder;

import com.melvatro.cache.img.CachedImage;
import com.melvatro.pdf.parser.Objects;
import com.melvatro.pdf.parser.obj.Int;
import com.melvatro.pdf.parser.obj.Name;
import com.melvatro.pdf.parser.obj.NewStreamObject;

import java.awt.Image;
import java.awt.color.ICC_Profile;
import java.awt.image.PixelGrabber;
import java.io.IOException;

public class PD4ImageObject extends NewStreamObject implements ImageObject {
        public String iAlias;
        private CachedImage image;
        private int alpha;
        private boolean mask;
        private boolean interpolateImages = false;
        private boolean pdfa;

        public PD4ImageObject(Objects xref, CachedImage img, int alpha, boolean mask, int counter) {
            super(xref);
        }


        public String getAlias() {
            return iAlias;
        }


        /**
         * Replaces the stream with a 5x5 DeviceRGB image of 75 bytes, every one 0xf9, for when
         * real pixels can't be produced.
         */
        private void fail() {
            this.set("Width", new Int(5));
            this.set("Height", new Int(5));
            this.set("ColorSpace", new Name("DeviceRGB"));
            bytes = new byte[5 * 5 * 3];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) 0xf9;
            }
        }


        // 1: opaque, 2: fully transparent pixels only, 3: partially transparent pixels present
        public static final int getTransparency(PixelGrabber pg) {
            // Counts fully transparent pixels (alpha 0) in c1 and partly transparent ones (alpha 1
            // to 254) in c3; opaque pixels add to neither.
            int size = pg.getHeight() * pg.getWidth();
            int pixels[] = (int[]) pg.getPixels();
            int c1 = 0;
            int c3 = 0;
            for (int j = 0; j < size; j++) {
                short b = (short) (0x000000ff & (pixels[j] >> 24));
                if (b == 0) c1++;
                else if (b != 0xff) c3++;
            }
            // Example: alphas {0, 255} give c1=1, c3=0 and return 2; any alpha such as 128 makes
            // c3 non-zero and returns 3.
            if (c1 + c3 == 0) {
                return 1;
            } else if (c3 == 0) {
                return 2;
            } else {
                return 3;
            }
        }

        /**
         * Packs each ARGB pixel into three bytes R, G, B in row order, dropping alpha, so the
         * buffer holds width*height*3 bytes.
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

        /**
         * transparency is a getTransparency result and opacity a percentage, where a negative
         * value means none is given; an opaque image returns null.
         */
        public static final StringBuilder extractMask(PixelGrabber pg, int transparency, int opacity) throws IOException {
            if (transparency == 1) {
                return null;
            }
            // An 8-bit hex mask is built when partial alpha exists or an opacity is given; with
            // only fully transparent pixels and no opacity the 1-bit form is used.
            if (opacity >= 0 || transparency == 3) {
                StringBuilder sb = new StringBuilder();
                int size = pg.getHeight() * pg.getWidth();
                int pixels[] = (int[]) pg.getPixels();
                byte currentByte = 0;
                int width = pg.getWidth();
                if (transparency == 3) {
                    for (int j = 0; j < size; j++) {
                        byte alpha = (byte) (0x000000ff & (pixels[j] >> 24));
                        // Scales alpha by the opacity percentage, e.g. alpha 200 at opacity 50
                        // gives 100, written as "64".
                        if (opacity >= 0) alpha = (byte) (0x000000ff & (0x000000ff & alpha) * opacity / 100);
                        sb.append(String.format("%02x", alpha & 0xff));
                        if (j % width == width - 1) sb.append("\n");
                    }
                } else {
                    for (int j = 0; j < size; j++) {
                        byte alpha = (byte) (0x000000ff & (pixels[j] >> 24));
                        // Opacity is non-negative on this path, so every alpha is scaled.
                        currentByte = (byte) (0x000000ff & (0x000000ff & alpha) * opacity / 100);
                        sb.append(String.format("%02x", currentByte & 0xff));
                        if (j % width == width - 1) sb.append("\n");
                    }
                }

                // The '>' ends a PDF hex string; no '<' is written here.
                sb.append(">");
                return sb;
            } else {
                return extractMask(pg);
            }
        }


        /**
         * Builds a 1-bit-per-pixel hex mask: a bit is 1 when alpha is non-zero, bits are packed
         * most significant first and each row is padded to a whole byte; null is returned when no
         * pixel is fully transparent.
         */
        public static final StringBuilder extractMask(PixelGrabber pg) throws IOException {
            StringBuilder sb = new StringBuilder();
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
                // A byte is flushed after 8 bits or at row end; e.g. width 10 gives two bytes per
                // row, the second holding columns 8 and 9 in its top two bits.
                if (index == 0 || pos % width == width - 1) {
                    sb.append(String.format("%02x", currentByte & 0xff));
                    currentByte = 0;
                }
                if (j % 256 == 255) sb.append("\n");
            }
            if (allPixelsVisible) return null;
            sb.append(">");
            return sb;
        }

        public static final PixelGrabber grabPixels(Image image) throws IOException {
            // Width and height -1 grab the whole image, and true forces default ARGB ints, so
            // getPixels returns the int[] the helpers cast to.
            PixelGrabber pg = new PixelGrabber(image, 0, 0, -1, -1, true);
            try {
                pg.grabPixels();
                return pg;
            } catch (InterruptedException e) {
                throw new IOException("can not extract pixels!");
            }
        }



        /**
         * ICC profile stream: Alternate is set to the device space for 1, 3 or 4 components and
         * left unset for other counts, N is always recorded, and the raw profile data become the
         * stream bytes.
         */
        protected class ColorProfile extends NewStreamObject {

            public ColorProfile(Objects xref, ICC_Profile profile) {
                super(xref);

                int comps = profile.getNumComponents();

//    Colorspaces can have the following components:
//    Gray: 1
//    RGB: 3
//    CMYK: 4
//    as for what name references the colorspace, the value of Alternate can be:
//    Gray: DeviceGray
//    RGB: DeviceRGB
//    CMYK: DeviceCMYK
                switch (comps) {
                    case 1:
                        this.set("Alternate", new Name("DeviceGray"));
                        break;
                    case 3:
                        set("Alternate", new Name("DeviceRGB"));
                        break;
                    case 4:
                        set("Alternate", new Name("DeviceCMYK"));
                        break;
                }
                set("N", new Int(comps));
                bytes = profile.getData();
            }
        }
    }
