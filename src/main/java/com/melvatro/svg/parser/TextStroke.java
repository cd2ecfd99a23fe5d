package com.melvatro.svg.parser;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

/**
 * A stroke that sets a text along the path it strokes (SVG's textPath): the stroked shape is the
 * glyph outlines, each turned to follow the path, so it is filled rather than stroked. Glyphs
 * that run past the end of the path are left out.
 */
public class TextStroke implements Stroke {

    private final String text;
    private final Font font;
    private final float startOffset;

    /**
     * @param startOffset distance along the path where the text begins
     */
    public TextStroke(String text, Font font, float startOffset) {
        this.text = text;
        this.font = font;
        this.startOffset = startOffset;
    }

    public Shape createStrokedShape(Shape shape) {
        GeneralPath result = new GeneralPath();
        FontRenderContext frc = new FontRenderContext(null, true, true);
        GlyphVector glyphs = font.createGlyphVector(frc, text);
        int count = glyphs.getNumGlyphs();
        if (count == 0) {
            return result;
        }
        PathIterator it = shape.getPathIterator(null, 0.5);
        float[] seg = new float[6];
        float moveX = 0, moveY = 0, lastX = 0, lastY = 0;
        // distance along the path where the current segment starts
        float travelled = 0;
        int glyph = 0;
        float next = startOffset;
        while (!it.isDone() && glyph < count) {
            int type = it.currentSegment(seg);
            float x, y;
            if (type == PathIterator.SEG_MOVETO) {
                moveX = lastX = seg[0];
                moveY = lastY = seg[1];
                it.next();
                continue;
            } else if (type == PathIterator.SEG_CLOSE) {
                x = moveX;
                y = moveY;
            } else {
                x = seg[0];
                y = seg[1];
            }
            float dx = x - lastX;
            float dy = y - lastY;
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            // Each glyph goes where its start falls on the path, turned along that segment.
            while (glyph < count && length > 0 && next < travelled + length) {
                float advance = glyphs.getGlyphMetrics(glyph).getAdvance();
                if (next >= travelled) {
                    float t = (next - travelled) / length;
                    Point2D p = glyphs.getGlyphPosition(glyph);
                    AffineTransform at = new AffineTransform();
                    at.translate(lastX + t * dx, lastY + t * dy);
                    at.rotate(Math.atan2(dy, dx));
                    at.translate(-p.getX(), -p.getY());
                    result.append(at.createTransformedShape(glyphs.getGlyphOutline(glyph)), false);
                }
                next += advance;
                glyph++;
            }
            travelled += length;
            lastX = x;
            lastY = y;
            it.next();
        }
        return result;
    }

}
