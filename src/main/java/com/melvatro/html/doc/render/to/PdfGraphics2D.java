/*
 * Adapts Java2D drawing calls onto a PdfRenderContext, passing shapes, text, images, colours,
 * strokes, clips and transforms through to it. Every transform call is applied to the context at
 * once through applyMatrix and also concatenated into currentTransform, so resetTransform and
 * resetClip can later undo it by applying inverses. pushGContext and popGContext keep gStates in
 * step with the context's own state stack, and getTransform rebuilds the full matrix from the
 * saved states plus the current one. Text calls first resolve a font through the FontCache, and
 * images are placed in its file cache, keyed by hash code, before being drawn.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.ImageFileFormatException;
import com.melvatro.fonts.CachedFontMetrics;
import com.melvatro.fonts.FontCache;
import com.melvatro.svg.parser.TextStroke;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class PdfGraphics2D extends Graphics2D {

    public PdfRenderContext context;
    public FontCache fontCache;
    /**
     * When non-null this font wins over the face list below, both in applyCurrentFont and in
     * getFontMetrics.
     */
    private Font currentFont;            // current Java font
    /**
     * Used together with currentFontStyle and currentFontSize only while currentFont is null.
     */
    private String[] currentFontFaces;   // default fonts for command setFont()
    private int currentFontStyle;
    private float currentFontSize;
    private float objWidth;
    private float objHeight;
    /**
     * Holds only the transforms applied since the last pushGContext, not the absolute matrix;
     * getTransform combines it with gStates.
     */
    private AffineTransform currentTransform;

    /**
     * Each entry keeps a clone of currentTransform as it was at the matching pushGContext; only
     * its transform field is filled here.
     */
    protected Stack<TargetRenderContext.GraphicsState> gStates = new Stack<TargetRenderContext.GraphicsState>();

    /**
     * Starts with an identity transform, an empty state stack and no font chosen.
     */
    public PdfGraphics2D(PdfRenderContext context, FontCache fontCache, float w, float h) {
        this.context     = context;
        this.fontCache   = fontCache;
        this.objWidth    = w;
        this.objHeight   = h;
        currentTransform = new AffineTransform();
    }

    /**
     * Each key is cast to RenderingHints.Key, so a map holding keys of another type throws
     * ClassCastException partway through.
     */
    public void addRenderingHints(Map<?,?> hints) {
        for (Object key : hints.keySet())
            context.setRenderingHint((RenderingHints.Key) key, hints.get(key));
    }


    /**
     * resetClip runs first, so the new shape replaces the previous clip instead of narrowing it; a
     * null shape only performs the reset.
     */
    public void clip(Shape s) {
        resetClip();
        if (s != null)
            context.setClip(s);
    }

    public void draw(Shape s) {
        context.draw(s);
    }

    /**
     * Each glyph outline is taken at (x,y) and filled as a path with the current paint, so no font
     * is selected for this text.
     */
    public void drawGlyphVector(GlyphVector gv, float x, float y) {
        int length = gv.getNumGlyphs();
        for (int i = 0; i < length; i++) {
            Shape glyph = gv.getGlyphOutline(i, x, y);
            fill(glyph);
        }
    }

    /**
     * The font is resolved before drawing, and the string is passed in so the font cache lookup
     * can take its characters into account.
     */
    public void drawString(String s, int x, int y) {
        applyCurrentFont(s);
        context.drawString(s, x, y);
    }

    public void drawString(String s, float x, float y) {
        applyCurrentFont(s);
        context.drawString(s, x, y);
    }

    /**
     * iteratorText always restarts at first(), so both calls read the full range whatever the
     * iterator's position was.
     */
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        String s = iteratorText(iterator);
        applyCurrentFont(s);
        context.drawString(iteratorText(iterator), x, y);
    }

    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        String s = iteratorText(iterator);
        applyCurrentFont(s);
        context.drawString(s, x, y);
    }

    // collects the characters of the iterator into a plain string
    private static String iteratorText(AttributedCharacterIterator iterator) {
        // An empty iterator yields an empty string, because first() then returns DONE at once.
        StringBuilder sb = new StringBuilder();
        for (char c = iterator.first(); c != AttributedCharacterIterator.DONE; c = iterator.next())
            sb.append(c);
        return sb.toString();
    }

    public void fill(Shape s) {
        context.fill(s);
    }

    public Color getBackground() {
        return context.getBackground().toAWTColor();
    }

    /**
     * Composite is neither stored nor reported: setComposite ignores its argument and this returns
     * null.
     */
    public Composite getComposite() {
        return null;
    }

    public GraphicsConfiguration getDeviceConfiguration() {
        return null;
    }

    /**
     * Identity transform with antialiasing on and fractional metrics off, built fresh on each
     * call.
     */
    public FontRenderContext getFontRenderContext() {
        return new FontRenderContext(new AffineTransform(), true, false);
    }

    public Paint getPaint() {
        return context.getColor().toAWTColor();
    }

    public Object getRenderingHint(RenderingHints.Key hintKey) {
        return context.getRenderingHint(hintKey);
    }

    /**
     * Always an empty set, whatever hints were passed to setRenderingHint.
     */
    public RenderingHints getRenderingHints() {
        return new RenderingHints(new HashMap<RenderingHints.Key,Object>());
    }

    /**
     * Rebuilt from the width alone, so dash, cap and join settings given to setStroke are not
     * reported back.
     */
    public Stroke getStroke() {
        return new BasicStroke(context.getStrokeWidth());
    }

    public AffineTransform getTransform() {
        AffineTransform result = new AffineTransform();
        // The outermost saved state is applied first. Example: translate(10,0), pushGContext, then
        // scale(2,2) gives translate·scale, mapping (1,1) to (12,2). If an exception is raised
        // midway, the matrix built so far is returned.
        try                          { for (int i = 0; i < gStates.size(); i++)   result.concatenate(gStates.get(i).transform); result.concatenate(currentTransform); }
        catch (Exception pIgnored)   { /* ignore */     }
        return result;
    }

    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        return false;
    }

    public void setBackground(Color color) {
        // Opaque colours use the three-component constructor; anything else carries its alpha
        // through.
        if (color.getAlpha() == 255)   context.setBackground(new com.melvatro.html.doc.Color(color.getRed(), color.getGreen(), color.getBlue()));
        else                           context.setBackground(new com.melvatro.html.doc.Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha()));
    }

    public void setComposite(Composite comp) {
    }

    public void setPaint(Paint paint) {
        // A null paint resets opacity; non-Color paints such as gradients fall through and leave
        // the previous paint in place.
        if (paint == null)                 context.resetOpacity();
        else if (paint instanceof Color) {
            Color color = (Color) paint;
            context.setPaint(new com.melvatro.html.doc.Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha()));
        }
    }

    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        context.setRenderingHint(hintKey, hintValue);
    }

    public void setRenderingHints(Map<?,?> hints) {
        for (Object key : hints.keySet())
            context.setRenderingHint((RenderingHints.Key) key, hints.get(key));
    }

    public void setStroke(Stroke s) {
        // Strokes of any other class are ignored and the context keeps its previous stroke.
        if (s instanceof BasicStroke || s instanceof TextStroke)
            context.setStroke(s);
    }

    public void pushGContext() {

        // The context is pushed first so its state stack and gStates grow together.
        context.pushGContext();

        // Push graphics state
        gStates.push(new TargetRenderContext.GraphicsState(null, (AffineTransform) currentTransform.clone(), null));
        currentTransform = new AffineTransform();

    }

    public void popGContext() {

        // On an empty stack the transform becomes identity, yet the context is still popped below,
        // so an unmatched pop still affects the context.
        if (!gStates.isEmpty()) {
            TargetRenderContext.GraphicsState state = gStates.pop();
            currentTransform = state.transform;
        }
        else
            currentTransform = new AffineTransform();

        context.popGContext();

    }

    /**
     * Because every prior transform is undone first, Tx acts as an absolute matrix rather than
     * being combined with the old one.
     */
    public void setTransform(AffineTransform Tx) {
        resetTransform();
        transform(Tx);
    }

    public void rotate(double theta) {
        // The column-major order is m00, m10, m01, m11; with theta = π/2 the point (1,0) maps to
        // (0,1).
        double[] matrix = new double[] {Math.cos(theta), Math.sin(theta),
                -Math.sin(theta), Math.cos(theta),
                0f, 0f};
        transform(new AffineTransform(matrix));
    }

    public void rotate(double theta, double x, double y) {
        // Concatenation post-multiplies, so this order keeps (x,y) fixed: it is moved to the
        // origin, rotated there and moved back.
        translate(x, y);
        rotate(theta);
        translate(-x, -y);
    }

    public void scale(double sx, double sy) {
        double[] matrix = new double[] {sx, 0.0, 0.0, sy, 0.0, 0.0};
        transform(new AffineTransform(matrix));
    }

    public void shear(double shx, double shy) {
        // Gives x' = x + shx·y and y' = shy·x + y; shear(1,0) maps (0,2) to (2,2).
        double[] matrix = new double[] {1.0, shy, shx, 1.0, 0.0, 0.0};
        transform(new AffineTransform(matrix));
    }

    /**
     * Identity matrix; transform() skips it so no needless matrix reaches the context.
     */
    public static final AffineTransform NO_TRANSFORM = new AffineTransform(new double[] {1,0,0,1,0,0});

    public void transform(AffineTransform Tx) {
        // Skipping null and identity leaves both currentTransform and the context untouched, so
        // the two stay in step.
        if (Tx == null || Tx.equals(NO_TRANSFORM))
            return;
        // Local tracking and the context get the same matrix, which is what lets resetTransform
        // undo it with inverses.
        currentTransform.concatenate(Tx);
        context.applyMatrix(Tx);
    }

    public void translate(int x, int y) { translate((double) x, (double) y); }

    public void translate(double tx, double ty) {
        transform(new AffineTransform(new double[] {1,0,0,1,tx,ty}));
    }

    /**
     * The rectangle is filled with the background colour through the current transform and clip,
     * then the drawing colour is restored.
     */
    public void clearRect(int x, int y, int width, int height) {
        com.melvatro.html.doc.Color sav = context.getColor();
        context.setColor(context.getBackground());
        context.fillRect(x, y, width, height);
        context.setColor(sav);
    }

    public void clipRect(int x, int y, int width, int height) {
        // Like clip(), this replaces any earlier clip rather than intersecting with it.
        resetClip();
        context.setClip(x, y, width, height);
    }

    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
    }

    public Graphics create() {
        // The copy shares the context and font cache. It starts with this object's font and its
        // full transform, saved as the copy's outermost state.
        PdfGraphics2D newG2D = new PdfGraphics2D(context, fontCache, objWidth, objHeight);
        newG2D.currentFont      = currentFont;
        newG2D.currentFontFaces = currentFontFaces;
        newG2D.currentFontStyle = currentFontStyle;
        newG2D.currentFontSize  = currentFontSize;
        newG2D.currentTransform = getTransform();
        // The push saves the copied full transform on the copy's gStates and on the shared
        // context's stack, leaving the copy's own currentTransform at identity; dispose pops that
        // level again.
        newG2D.pushGContext();
        return newG2D;
    }

    /**
     * An empty body stops Graphics.finalize from calling dispose during garbage collection, which
     * would pop the shared context at an unpredictable time.
     */
    public void finalize() {}

    /**
     * Clears the clip, undoes every transform, then pops one level, matching the single push made
     * by create.
     */
    public void dispose() {
        resetClip();
        setTransform(new AffineTransform());
        if (!gStates.isEmpty())
            popGContext();
    }

    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        // xform is applied in a pushed state and undone after the call.
        pushGContext();
        transform(xform);
        // The image is drawn at the origin at its natural size, so xform alone decides its
        // placement and scale.
        CachedImage cachedImage = fontCache.fileCache.cacheImage(img, "" + img.hashCode());
        try { context.drawImage(cachedImage, 0, 0, cachedImage.getWidth(), cachedImage.getHeight(), -1, null, null, null, null, false); }
        catch (ImageFileFormatException e) { /* ignore */ }
        popGContext();
        return true;
    }

    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        // The op argument is not read; the image is drawn at (x,y) at its cached width and height.
        CachedImage cachedImage = fontCache.fileCache.cacheImage(img, "" + img.hashCode());
        try { context.drawImage(cachedImage, x, y, cachedImage.getWidth(), cachedImage.getHeight(), -1, null, null, null, null, false); }
        catch (ImageFileFormatException e) { /* ignore */ }
    }

    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
    }

    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
    }


    /**
     * Returns true even when the draw is skipped by the swallowed format exception, and the
     * observer is never called.
     */
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        CachedImage cachedImage = fontCache.fileCache.cacheImage(img, "" + img.hashCode());
        try { context.drawImage(cachedImage, x, y, cachedImage.getWidth(), cachedImage.getHeight(), -1, null, null, null, null, false);
        } catch (ImageFileFormatException e) { /* ignore */ }
        return true;
    }

    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        CachedImage cachedImage = fontCache.fileCache.cacheImage(img, "" + img.hashCode());
        // The current color is restored after the fill.
        com.melvatro.html.doc.Color sav = context.getColor();
        // The background box matches the image's natural size, and bgcolor's alpha is always
        // passed through.
        context.setColor(new com.melvatro.html.doc.Color(bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue(), bgcolor.getAlpha()));
        try { context.fillRect(x, y, cachedImage.getWidth(), cachedImage.getHeight());
            context.setColor(sav);
            context.drawImage(cachedImage, x, y, cachedImage.getWidth(), cachedImage.getHeight(), -1, null, null, null, null, false); }
        catch (ImageFileFormatException e) { /* ignore */ }
        return true;
    }


    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        CachedImage cachedImage = fontCache.fileCache.cacheImage(img, "" + img.hashCode());
        // There is no catch here, so an ImageFileFormatException from the context propagates to
        // the caller.
        context.drawImage(cachedImage, x, y, width, height, -1, null, null, null, null, false);
        return true;
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        CachedImage cachedImage = fontCache.fileCache.cacheImage(img, "" + img.hashCode());
        com.melvatro.html.doc.Color sav = context.getColor();
        context.setColor(new com.melvatro.html.doc.Color(bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue(), bgcolor.getAlpha()));
        // The background is filled before the image so the image is painted on top of it.
        context.fillRect(x, y, width, height);
        context.setColor(sav);
        context.drawImage(cachedImage, x, y, width, height, -1, null, null, null, null, false);
        return true;
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
                             int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        // The source region is copied out, then scaled into the destination box. For example,
        // dx1=10 and dx2=50 give a width of 40.
        BufferedImage part = new BufferedImage(Math.abs(sx2-sx1), Math.abs(sy2-sy1), BufferedImage.TYPE_INT_ARGB);
        part.createGraphics().drawImage(img, 0, 0, part.getWidth(), part.getHeight(), sx1, sy1, sx2, sy2, observer);
        // The key comes from a freshly made buffer, so repeated calls generally add new cache
        // entries rather than reusing one.
        CachedImage cachedImage = fontCache.fileCache.cacheImage(part, "" + part.hashCode());
        context.drawImage(cachedImage, dx1, dy1, dx2-dx1, dy2-dy1, -1, null, null, null, null, false);
        return true;
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
                             int sx1, int sy1, int sx2, int sy2,  Color bgcolor, ImageObserver observer) {
        BufferedImage part = new BufferedImage(Math.abs(sx2-sx1), Math.abs(sy2-sy1), BufferedImage.TYPE_INT_ARGB);
        part.createGraphics().drawImage(img, 0, 0, part.getWidth(), part.getHeight(), sx1, sy1, sx2, sy2, observer);
        CachedImage cachedImage = fontCache.fileCache.cacheImage(part, "" + part.hashCode());
        com.melvatro.html.doc.Color sav = context.getColor();
        context.setColor(new com.melvatro.html.doc.Color(bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue(), bgcolor.getAlpha()));
        // The fill covers the same destination box the image is then drawn into, with the saved
        // colour restored in between.
        context.fillRect(dx1, dy1, dx2-dx1, dy2-dy1);
        context.setColor(sav);
        context.drawImage(cachedImage, dx1, dy1, dx2-dx1, dy2-dy1, -1, null, null, null, null, false);
        return true;
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        context.drawLine(x1, y1, x2, y2);
    }

    public void drawOval(int x, int y, int width, int height) {
        context.drawOval(x, y, width, height);
    }

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        context.drawPolygon(xPoints, yPoints, nPoints);
    }

    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        context.drawPolyline(xPoints, yPoints, nPoints);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        // The context takes per-corner radii, so the one arc size is repeated for all four
        // corners; r1 holds horizontal and r2 vertical radii.
        int[] r1 = new int[] {arcWidth, arcWidth, arcWidth, arcWidth};
        int[] r2 = new int[] {arcHeight, arcHeight, arcHeight, arcHeight};
        context.drawCustomRect(x, y, width, height, r1, r2, false);
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    }

    public void fillOval(int x, int y, int width, int height) {
        context.fillOval(x, y, width, height);
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        context.fillPolygon(xPoints, yPoints, nPoints);
    }

    public void fillRect(int x, int y, int width, int height) {
        context.fillRect(x, y, width, height);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        // Same per-corner expansion as drawRoundRect, here passed to the fill call.
        int[] r1 = new int[] {arcWidth, arcWidth, arcWidth, arcWidth};
        int[] r2 = new int[] {arcHeight, arcHeight, arcHeight, arcHeight};
        context.fillCustomRec(x, y, width, height, r1, r2);
    }

    /**
     * Always null, even after setClip, because the clip lives only in the context.
     */
    public Shape getClip() {
        return null;
    }

    public Rectangle getClipBounds() {
        return null;
    }

    public java.awt.Color getColor() {
        return context.getColor().toAWTColor();
    }

    public void setFont(Font font) {
        // Setting a Font makes later text ignore the face list until this is set back to null.
        currentFont = font;
    }

    public void setFont(String fontFaces[], int style, float size) {
        // currentFont is not cleared here, so these values take effect only while currentFont is
        // null.
        currentFontFaces = fontFaces;
        currentFontStyle = style;
        currentFontSize  = size;
    }

    public Font getFont() {
        return currentFont;
    }

    private void applyCurrentFont(String txt) {
        try {
            CachedFontMetrics font;
            if (currentFont != null) {
                String[] fontFaces = new String[] {currentFont.getFontName()};
                // The font's name becomes a single-face list, and the text is passed so the cache
                // can choose metrics for those characters.
                font = fontCache.getFontMetrics(fontFaces, currentFont.getStyle(), currentFont.getSize2D(), txt);
                context.setFont(font);
            }
            else {
                // The face branch always passes empty text and calls getFm before handing the
                // metrics to the context.
                font = fontCache.getFontMetrics(currentFontFaces, currentFontStyle, currentFontSize, "");
                font.getFm();
                context.setFont(font);
            }
        }
        catch (ForcedTerminationException e) {
        }
    }

    public FontMetrics getFontMetrics(Font f) {
        // These metrics come from the default AWT toolkit, not from fontCache, so they can differ
        // from those used for drawing.
        return Toolkit.getDefaultToolkit().getFontMetrics(f);
    }

    public FontMetrics getFontMetrics() {
        if (currentFont != null)    return getFontMetrics(currentFont);
        else {
            // Returns null when the lookup is forcibly terminated.
            try                          { return fontCache.getFontMetrics(currentFontFaces, currentFontStyle, currentFontSize, "").getFm(); }
            catch (ForcedTerminationException e) { return null; }
        }
    }

    public void resetClip() {
        // The transform is saved, undone with its inverse, the document context is popped and
        // pushed again, then the saved transform is reapplied and the colour re-sent to the
        // context. A non-invertible transform skips the undo step but still runs the rest.
        AffineTransform sav = (AffineTransform) currentTransform.clone();
        try         { AffineTransform inv = currentTransform.createInverse(); transform(inv); }
        catch (Exception pIgnored)   { /* ignore */ }
        context.doc.popContext();
        context.doc.pushContext();
        transform(sav);
        context.setColor(context.getColor());
    }

    public void resetTransform() {
        try {
            // Inverses run innermost first, current then saved states from the top down, reversing
            // the order the matrices were applied. A non-invertible matrix stops the loop and
            // currentTransform is then left unchanged.
            transform(currentTransform.createInverse());
            for (int i = gStates.size()-1; i >= 0; i--) {
                AffineTransform inv = gStates.get(i).transform.createInverse(); transform(inv);
            }
            // gStates entries are kept, so getTransform afterwards still includes the saved
            // transforms.
            currentTransform = new AffineTransform();
        }
        catch (Exception pIgnored)   { /* ignore */ }
    }

    public void setClip(Shape clip) {
        // A null clip only performs the reset.
        resetClip();
        if (clip != null)
            context.setClip(clip);
    }

    public void setClip(int x, int y, int width, int height) {
        resetClip();
        context.setClip(x, y, width, height);
    }

    public void setColor(java.awt.Color c) {
        // Same opaque versus translucent split as setBackground.
        if (c.getAlpha() == 255)  context.setColor(new com.melvatro.html.doc.Color(c.getRed(), c.getGreen(), c.getBlue()));
        else                      context.setColor(new com.melvatro.html.doc.Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha()));
    }

    /**
     * Paint mode and XOR mode calls have no effect on the output.
     */
    public void setPaintMode() {
    }

    public void setXORMode(java.awt.Color c1) {
    }

}
