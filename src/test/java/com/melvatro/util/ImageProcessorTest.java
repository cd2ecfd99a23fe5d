package com.melvatro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melvatro.html.doc.render.to.ImageTargetRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;

/**
 * TIFF output through the JAI codec stand-in, read back by ImageIO.
 */
class ImageProcessorTest {

    @Test
    void multipageTiffIsLittleEndianPackBitsWithTheFaxFields() throws Exception {
        ImageTargetRenderer renderer = new ImageTargetRenderer(BufferedImage.TYPE_BYTE_BINARY, 20, false);
        BufferedImage first = new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = first.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 10, 10);
        g.dispose();
        renderer.images.add(first);
        renderer.images.add(new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_BINARY));

        byte[] tiff = ImageProcessor.encodeImage(renderer, "tiff", true, true, null);
        assertEquals('I', tiff[0]);
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(tiff))) {
            reader.setInput(in);
            assertEquals(2, reader.getNumImages(true));
            BufferedImage back = reader.read(0);
            assertEquals(0xFFFFFFFF, back.getRGB(2, 2));
            assertEquals(0xFF000000, back.getRGB(15, 2));
            TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
            assertEquals(32773, dir.getTIFFField(259).getAsInt(0)); // PackBits
            assertEquals(0, dir.getTIFFField(262).getAsInt(0)); // WhiteIsZero
            assertEquals(200, dir.getTIFFField(282).getAsRational(0)[0]);
            assertEquals(2, dir.getTIFFField(296).getAsInt(0)); // inch
        } finally {
            reader.dispose();
        }
    }

    @Test
    void singleTiffKeepsColoursUncompressed() throws Exception {
        BufferedImage rgb = new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB);
        rgb.setRGB(1, 2, 0xFF0000);
        byte[] tiff = ImageProcessor.encodeImage(null, "tiff", false, false, rgb);
        BufferedImage back = ImageIO.read(new ByteArrayInputStream(tiff));
        assertEquals(5, back.getWidth());
        assertEquals(0xFFFF0000, back.getRGB(1, 2));
        assertEquals(0xFF000000, back.getRGB(0, 0));
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(tiff))) {
            reader.setInput(in);
            assertEquals(1, TIFFDirectory.createFromMetadata(reader.getImageMetadata(0)).getTIFFField(259).getAsInt(0));
        } finally {
            reader.dispose();
        }
    }
}
