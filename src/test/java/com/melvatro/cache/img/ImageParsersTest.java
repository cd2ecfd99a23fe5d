/*
 * Encodes small images with ImageIO, or builds JPEG bytes by hand, and checks what PngParser,
 * JpegParser, BmpParser, TiffParser and BmpConverter report: size, colour space, component count,
 * bit depth, the body or wrapping to embed, and rejection of damaged data. The helpers encode and
 * png turn a BufferedImage into file bytes and then into a parser. PngParser also sets the
 * transparent and translucent flags of a CachedImage passed to it. Each test builds its own data
 * and shares nothing.
 */
package com.melvatro.cache.img;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvatro.util.RandomAccessArray;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.Inflater;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

/**
 * What the parsers tell CachedImage and the PDF builder: size, colour space, components, bits,
 * the embeddable form, and refusal of broken data.
 */
class ImageParsersTest {

    /**
     * ImageIO.write returns false when it has no writer for the format; asserting on it turns a
     * missing codec into a clear failure instead of an empty array.
     */
    private static byte[] encode(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(img, format, out), "no writer for " + format);
        return out.toByteArray();
    }

    private static PngParser png(BufferedImage img) throws IOException {
        // With null as the last argument no CachedImage receives transparency flags.
        return new PngParser(encode(img, "png"), "t.png", (short) 0, null);
    }

    @Test
    void pngTypesDecideEmbeddingColourSpaceAndPredictorColours() throws Exception {
        byte[] r = {0, (byte) 255, 0};
        byte[] g = {0, 0, (byte) 255};
        byte[] b = {0, 0, 0};
        // A three-entry palette of black, red and green.
        BufferedImage indexed = new BufferedImage(7, 5, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 3, r, g, b));
        PngParser pal = png(indexed);
        assertEquals(7, pal.getWidth());
        assertEquals(5, pal.getHeight());
        assertFalse(pal.unsupportedType);
        // An indexed image has a single colour component, the palette index, while its colour
        // space is the palette's RGB.
        assertEquals(1, pal.getColors());
        assertEquals("DeviceRGB", pal.getColorspaceName());
        // Palette bytes run three per entry, so index 3 is the red byte of the second entry.
        assertEquals(0xFF, pal.colorspaceBytes[3] & 0xFF, "second palette entry is red");

        // The body is the zlib stream of filtered rows: one filter byte plus 3 samples per row.
        PngParser rgb = png(new BufferedImage(3, 2, BufferedImage.TYPE_3BYTE_BGR));
        assertNull(rgb.colorspaceBytes);
        assertEquals(3, rgb.getColors());
        Inflater inflater = new Inflater();
        inflater.setInput(rgb.getImageBody());
        // For 3 x 2 RGB each row is 1 filter byte plus 3 pixels x 3 bytes = 10, so two rows
        // inflate to 20 bytes.
        assertEquals(2 * (1 + 3 * 3), inflater.inflate(new byte[100]));
        inflater.end();

        PngParser alpha = png(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB));
        assertTrue(alpha.unsupportedType, "an alpha channel cannot go through the predictor");

        // 16-bit grey embeds as it is, with bitDepth 16.
        PngParser deep = png(new BufferedImage(3, 8, BufferedImage.TYPE_USHORT_GRAY));
        assertFalse(deep.unsupportedType);
        assertEquals(16, deep.bitDepth);
        assertEquals("DeviceGray", deep.getColorspaceName());
    }

    @Test
    void pngPaletteAlphaMarksTheImageForAMask() throws Exception {
        byte[] r = {0, (byte) 255};
        byte[] g = {0, 0};
        byte[] b = {0, 0};
        // The 1 x 1 CachedImage only serves to receive the transparent and translucent flags.
        CachedImage stencil = new CachedImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "s");
        // Alpha 0 on one entry and 255 on the other is fully on or off, which a stencil mask can
        // express, so only transparent is set.
        BufferedImage keyed = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 2, r, g, b, new byte[] {0, (byte) 255}));
        PngParser p = new PngParser(encode(keyed, "png"), "t.png", (short) 0, stencil);
        assertFalse(p.unsupportedType, "palette alpha still embeds, with a mask");
        assertTrue(stencil.transparent);
        assertFalse(stencil.translucent);

        CachedImage soft = new CachedImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "s");
        // Alpha 128 is partial, so the image is marked translucent rather than transparent.
        BufferedImage faded = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 2, r, g, b, new byte[] {(byte) 128, (byte) 255}));
        new PngParser(encode(faded, "png"), "t.png", (short) 0, soft);
        assertTrue(soft.translucent);
        assertFalse(soft.transparent);
    }

    @Test
    void brokenPngIsRefused() throws Exception {
        byte[] data = encode(new BufferedImage(3, 3, BufferedImage.TYPE_BYTE_GRAY), "png");
        // Three kinds of damage must each raise ImageFileFormatException: a flipped bit that
        // breaks a chunk checksum, a file cut by its last 20 bytes, and a changed signature byte.
        byte[] crc = data.clone();
        crc[18] ^= 1; // inside IHDR
        assertThrows(ImageFileFormatException.class, () -> new PngParser(crc, "t.png", (short) 0, null));
        byte[] cut = Arrays.copyOf(data, data.length - 20);
        assertThrows(ImageFileFormatException.class, () -> new PngParser(cut, "t.png", (short) 0, null));
        byte[] notPng = data.clone();
        notPng[1] = 'X';
        assertThrows(ImageFileFormatException.class, () -> new PngParser(notPng, "t.png", (short) 0, null));
    }

    @Test
    void jpegFrameGivesSizeComponentsAndInversion() throws Exception {
        // scaledWidth and scaledHeight carry the frame size, and failed stays false for a readable
        // stream.
        JpegParser grey = new JpegParser(encode(new BufferedImage(11, 6, BufferedImage.TYPE_BYTE_GRAY), "jpg"), null);
        assertFalse(grey.failed);
        assertEquals(11, grey.scaledWidth);
        assertEquals(6, grey.scaledHeight);
        assertEquals(1, grey.colorComponents);
        assertEquals("DeviceGray", grey.getColorspaceName());

        JpegParser rgb = new JpegParser(encode(new BufferedImage(12, 7, BufferedImage.TYPE_INT_RGB), "jpg"), null);
        assertEquals(3, rgb.colorComponents);
        assertEquals("DeviceRGB", rgb.getColorspaceName());
        assertFalse(rgb.isInvert());

        // SOI, APP14 "Adobe", SOF0 30 x 40 with four components, EOI
        byte[] cmyk = {(byte) 0xFF, (byte) 0xD8,
                (byte) 0xFF, (byte) 0xEE, 0, 14, 'A', 'd', 'o', 'b', 'e', 0, 100, 0, 0, 0, 0, 2,
                (byte) 0xFF, (byte) 0xC0, 0, 20, 8, 0, 30, 0, 40, 4, 1, 0x11, 0, 2, 0x11, 0, 3, 0x11, 0, 4, 0x11, 0,
                (byte) 0xFF, (byte) 0xD9};
        // The frame header stores height 30 before width 40; four components with the Adobe
        // segment give CMYK with inverted values.
        JpegParser adobe = new JpegParser(cmyk, null);
        assertFalse(adobe.failed);
        assertEquals(40, adobe.scaledWidth);
        assertEquals(30, adobe.scaledHeight);
        assertEquals("DeviceCMYK", adobe.getColorspaceName());
        assertTrue(adobe.isInvert());

        // Cutting at 25 bytes ends inside the frame header; cutting at 18 leaves only SOI and the
        // Adobe segment, so no frame is found.
        assertTrue(new JpegParser(Arrays.copyOf(cmyk, 25), null).failed, "truncated segment");
        assertTrue(new JpegParser(Arrays.copyOf(cmyk, 18), null).failed, "no frame header");
    }

    @Test
    void jpegExifOrientationIsZeroBased() throws Exception {
        // APP1 Exif with a big-endian TIFF block whose only tag is orientation 6 (turned 90 CW)
        byte[] tiff = {'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0};
        // The Exif segment is spliced in right after the two SOI bytes of an encoded JPEG.
        byte[] jpeg = encode(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "jpg");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(jpeg, 0, 2);
        // The segment length counts its own two length bytes, the six bytes "Exif" plus two zeros,
        // and the TIFF block.
        int len = 2 + 6 + tiff.length;
        out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) (len >> 8), (byte) len, 'E', 'x', 'i', 'f', 0, 0});
        out.write(tiff);
        out.write(jpeg, 2, jpeg.length - 2);
        JpegParser p = new JpegParser(out.toByteArray(), null);
        assertFalse(p.failed);
        // Orientation is kept zero-based, so the Exif value 6 reads as 5.
        assertEquals(5, p.exifOrientation);
    }

    @Test
    void bmpHeaderIsCheckedAndPixelsDecoded() throws Exception {
        byte[] bmp = encode(new BufferedImage(13, 3, BufferedImage.TYPE_INT_RGB), "bmp");
        // loadbitmap decodes the pixels and keeps the 13 x 3 size.
        assertTrue(BmpParser.checkBMP(bmp, null));
        Image img = BmpParser.loadbitmap(new ByteArrayInputStream(bmp), "t.bmp", null);
        assertEquals(13, img.getWidth(null));
        assertEquals(3, img.getHeight(null));

        byte[] planes = bmp.clone();
        // Byte 26 holds the plane count, which must be 1.
        planes[26] = 2;
        assertFalse(BmpParser.checkBMP(planes, null));
        byte[] offset = bmp.clone();
        // An offset of 0xFFFF to the pixel data lies past the end of this small file.
        offset[10] = (byte) 0xFF;
        offset[11] = (byte) 0xFF;
        assertFalse(BmpParser.checkBMP(offset, null), "pixel data beyond the end");
    }

    @Test
    void tiffDirectoryGivesFaxFieldsAndStrips() throws Exception {
        BufferedImage bilevel = new BufferedImage(40, 20, BufferedImage.TYPE_BYTE_BINARY);
        // ImageIO's TIFF writer with explicit CCITT T.6 compression yields a bilevel fax image.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            ImageWriteParam wp = writer.getDefaultWriteParam();
            wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            wp.setCompressionType("CCITT T.6");
            writer.write(null, new IIOImage(bilevel, null, null), wp);
        }
        writer.dispose();
        byte[] data = out.toByteArray();
        // The second argument selects the image directory, 0 for the first one.
        TiffParser dir = new TiffParser(new RandomAccessArray(data), 0);
        assertEquals(4, dir.getFieldAsLong(259));
        assertEquals(40, dir.getFieldAsLong(256));
        assertEquals(20, dir.getFieldAsLong(257));
        // Tag 322 is absent, so isTagPresent is false, getArrayLongShort returns null and
        // getFieldAsLong throws.
        assertFalse(dir.isTagPresent(322));
        // Strip offsets and byte counts must come in equal numbers, and the first strip must end
        // inside the file.
        long[] offsets = TiffParser.getArrayLongShort(dir, 273);
        long[] counts = TiffParser.getArrayLongShort(dir, 279);
        assertEquals(offsets.length, counts.length);
        assertTrue(offsets[0] + counts[0] <= data.length);
        assertNull(TiffParser.getArrayLongShort(dir, 322));
        assertThrows(IllegalArgumentException.class, () -> dir.getFieldAsLong(322));

        assertThrows(ImageFileFormatException.class, () -> new TiffParser(new RandomAccessArray(data), 1),
                "a single image has no second directory");
        // Twelve bytes are too few to read the directory, which surfaces as an IOException.
        assertThrows(IOException.class, () -> new TiffParser(new RandomAccessArray(Arrays.copyOf(data, 12)), 0));
    }

    @Test
    void bmpConverterWrapsTheBitmapInAMetafile() throws Exception {
        BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        // The DIB stores rows bottom up and pixels as blue, green, red, so 0x123456 at the bottom
        // left shows up as 56 34 12 right after the 40-byte header.
        img.setRGB(0, 1, 0x123456); // bottom left: first pixel of the bottom-up DIB
        BmpConverter conv = new BmpConverter();
        conv.convert(img, 2, 2);
        byte[] wmf = conv.getImageBytes();
        // The size field at byte 6 counts 16-bit words; its low three bytes are read here.
        int words = (wmf[6] & 0xFF) | (wmf[7] & 0xFF) << 8 | (wmf[8] & 0xFF) << 16;
        assertEquals(wmf.length, words * 2, "header size in words");
        // The metafile must end with the six-byte record 3, 0, 0, 0, 0, 0.
        assertArrayEquals(new byte[] {3, 0, 0, 0, 0, 0}, Arrays.copyOfRange(wmf, wmf.length - 6, wmf.length));
        // The 16-byte pattern is the start of the DIB header, each field little-endian: header
        // size 40, width 2, height 2, one plane, 24 bits per pixel.
        int dib = indexOf(wmf, new byte[] {40, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 1, 0, 24, 0});
        assertTrue(dib > 0);
        assertArrayEquals(new byte[] {0x56, 0x34, 0x12}, Arrays.copyOfRange(wmf, dib + 40, dib + 43));
    }

    private static int indexOf(byte[] data, byte[] part) {
        // Slides a window of part's length over data and returns the first matching start, or -1
        // when none matches.
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }
}
