/*
 * Checks the SVG renderer three ways: it paints small documents into in-memory images and reads
 * pixels back, it sizes documents with preparse, and it lays glyphs along lines with TextStroke.
 * Each pixel test first fills a white image or leaves an ARGB image transparent. It then calls
 * SVGParser.render with a parser from MELVATROSvgCustomTag.createSvgParser and compares colours
 * through rgb and assertColour with a per-channel tolerance. Every test builds its own parser,
 * image and stroke, so the tests share no state.
 */
package com.melvatro.svg.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvatro.plugins.MELVATROSvgCustomTag;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The own SVG renderer: document size, painting of shapes, paths, gradients and transforms, and
 * text set along a path.
 */
class SVGParserTest {

    /**
     * Splits a packed pixel into red, green and blue by shifting and masking with 0xFF. The alpha
     * byte is dropped, so RGB and ARGB images compare alike.
     */
    private static int[] rgb(BufferedImage img, int x, int y) {
        int p = img.getRGB(x, y);
        return new int[] {p >> 16 & 0xFF, p >> 8 & 0xFF, p & 0xFF};
    }

    /**
     * Passes only when each channel lies within tolerance of the expected value. A tolerance of 0
     * demands the exact colour, which suits flat fills; gradient samples get a few levels of slack
     * for interpolation and rounding.
     */
    private static void assertColour(int r, int g, int b, int[] actual, int tolerance) {
        assertTrue(Math.abs(actual[0] - r) <= tolerance && Math.abs(actual[1] - g) <= tolerance
                && Math.abs(actual[2] - b) <= tolerance,
                "expected " + r + "," + g + "," + b + " got " + actual[0] + "," + actual[1] + "," + actual[2]);
    }

    @Test
    void paintsGradientPathAndTransformScaledFromTheViewBox() throws Exception {
        // The viewBox of 100 by 50 user units is drawn into 200 by 100 pixels, so every user
        // coordinate doubles: the gradient rect covers pixel rows 0 to 39, and the squares
        // starting at user y 25 start at pixel row 50.
        String svg = "<?xml version='1.0'?>"
                + "<!DOCTYPE svg PUBLIC '-//W3C//DTD SVG 1.1//EN' 'http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd'>"
                + "<svg xmlns='http://www.w3.org/2000/svg' width='200' height='100' viewBox='0 0 100 50'>"
                + "<defs><linearGradient id='lg'><stop offset='0' stop-color='#f00'/>"
                + "<stop offset='100%' stop-color='blue'/></linearGradient>"
                + "<radialGradient id='rg' href='#lg' gradientUnits='userSpaceOnUse' cx='75' cy='37' r='10'/></defs>"
                + "<rect width='100' height='20' fill='url(#lg)'/>"
                // a square with a square hole: evenodd leaves the middle unpainted
                + "<path fill-rule='evenodd' style='fill:lime' d='M0,25 h20 v20 h-20 z m5,5 h10 v10 h-10 z'/>"
                + "<g transform='translate(30 25)'><path d='M0 0L10 0 10 10Z' fill='rgb(0,0,255)'/></g>"
                + "<circle cx='75' cy='37' r='10' fill='url(#rg)'/>"
                + "</svg>";
        BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 100);
        // The target rectangle and the image size both equal the document's width and height, so
        // the only scaling is the factor 2 from the viewBox.
        SVGParser.render(svg, 0, 0, 200, 100, 200, 100, g, MELVATROSvgCustomTag.createSvgParser());
        g.dispose();

        // Pixel x 1 sits at the start of the red-to-blue gradient and x 198 near its end; at x
        // 100, half way, red and blue are each about 128.
        assertColour(255, 0, 0, rgb(img, 1, 20), 8);
        assertColour(0, 0, 255, rgb(img, 198, 20), 8);
        assertColour(128, 0, 127, rgb(img, 100, 20), 8);
        // Pixel (4,54) is user (2,27), inside the outer square but outside the hole, which spans
        // user 5 to 15 in both directions (pixels 10 to 30 across, 60 to 80 down).
        assertColour(0, 255, 0, rgb(img, 4, 54), 0);
        assertColour(255, 255, 255, rgb(img, 20, 70), 0); // the hole
        // After translate(30 25) the triangle's corners are user (30,25), (40,25) and (40,35).
        // Pixel (78,52) is user (39,26), on the filled side of the diagonal, and (62,68) is user
        // (31,34), on the empty side.
        assertColour(0, 0, 255, rgb(img, 78, 52), 0); // above the diagonal of the triangle
        assertColour(255, 255, 255, rgb(img, 62, 68), 0); // below it
        // the radial gradient inherits the stops; user space puts its centre on the circle's
        assertColour(255, 0, 0, rgb(img, 150, 74), 12);
        // Pixel (190,95) is user (95,47.5), about 22.6 units from the circle's centre (75,37),
        // well past its radius of 10, so nothing is painted there.
        assertColour(255, 255, 255, rgb(img, 190, 95), 0);
    }

    @Test
    void preparseWorksOutTheSizeAndRefusesWhatIsNotSvg() throws Exception {
        // One parser is reused for all the size checks; each preparse call sets width and height
        // afresh. A percentage width is taken of 400, and a missing width falls back to all of it.
        SVGParser p = MELVATROSvgCustomTag.createSvgParser();
        // With no width or height given, the viewBox's 40 by 20 becomes the size.
        p.preparse(stream("<svg viewBox='0 0 40 20'/>"), 400, 300);
        assertEquals(40, p.width);
        assertEquals(20, p.height);
        // 50% of 400 is 200, and the viewBox's 2:1 ratio turns that into a height of 100.
        p.preparse(stream("<svg width='50%' viewBox='0 0 40 20'/>"), 400, 300);
        assertEquals(200, p.width);
        assertEquals(100, p.height, "the viewBox keeps the proportions");
        // One inch is 96 pixels at the CSS ratio; with no viewBox to scale by, the width takes the
        // full 400.
        p.preparse(stream("<svg height='1in'/>"), 400, 300);
        assertEquals(400, p.width);
        assertEquals(96, p.height);

        // A root that is not svg and markup that is not well formed both end in SVGParseException.
        assertThrows(SVGParseException.class, () -> p.preparse(stream("<html><body/></html>"), 400, 300));
        assertThrows(SVGParseException.class, () -> p.preparse(stream("<svg><rect></svg>"), 400, 300));
    }

    @Test
    void groupOpacityFadesAnElementWithItsOwnFillOpacity() throws Exception {
        // The group's opacity of 0.5 must reach children whose own fill-opacity and stroke-opacity
        // are 1. The vertical line at x 15 with stroke width 10 covers x 10 to 20, the right half
        // of the image.
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='20' height='10'><g opacity='0.5'>"
                + "<rect width='10' height='10' fill='blue' fill-opacity='1'/>"
                + "<line x1='15' x2='15' y2='10' stroke='blue' stroke-width='10' stroke-opacity='1'/></g></svg>";
        // An ARGB image starts fully transparent, so a painted pixel's alpha shows the opacity
        // actually applied: half of 255 rounds to 128, and the assertions allow 1 either way.
        BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
        SVGParser.render(svg, 0, 0, 20, 10, 20, 10, img.createGraphics(), MELVATROSvgCustomTag.createSvgParser());
        // half covered: the fill and the stroke keep the group's alpha
        assertEquals(128, img.getRGB(5, 5) >>> 24, 1);
        assertEquals(128, img.getRGB(15, 5) >>> 24, 1);
    }

    @Test
    void textStrokeSetsTheGlyphsAlongThePath() {
        // The glyphs are set along whatever shape createStrokedShape is given, so the bounds of
        // the stroked result show where the text landed.
        TextStroke stroke = new TextStroke("IIII", new Font(Font.SANS_SERIF, Font.PLAIN, 20), 0);
        Rectangle2D across = stroke.createStrokedShape(new Line2D.Float(10, 10, 300, 10)).getBounds2D();
        Rectangle2D down = stroke.createStrokedShape(new Line2D.Float(10, 10, 10, 300)).getBounds2D();
        // turned a quarter: the line of text runs downwards, the glyph heights lie across
        assertEquals(across.getWidth(), down.getHeight(), 0.5);
        assertEquals(across.getHeight(), down.getWidth(), 0.5);
        // The turned glyphs start no earlier than the path's start at y 10 (give or take one
        // unit), end before its end at y 300, and lie at or right of its x 10.
        assertTrue(down.getMinY() >= 9 && down.getMaxY() < 300 && down.getMinX() >= 9);

        // A path 6 units long cannot hold four glyphs at 20 points. The bound below 12 shows that
        // the glyphs that do not fit are dropped rather than drawn past the end.
        Shape tooShort = stroke.createStrokedShape(new Line2D.Float(0, 0, 6, 0));
        Rectangle2D b = tooShort.getBounds2D();
        assertTrue(b.getMaxX() < 12, "glyphs past the end of the path are left out: " + b);
    }

    private static ByteArrayInputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}
