/*
 * Paints laid-out pages into one raster image per page through Java2D. startNewPage allocates a
 * BufferedImage sized from the page format times scale and the 1.35 factor, fills it white, moves
 * the origin below the top margin and header, clips to the content area, and keeps both the
 * untranslated and the translated transform. Background, markup and watermark modes switch to the
 * untranslated transform, and endCurrentPaintMode returns to the content transform and clip. Each
 * drawing call forwards to the page's Graphics2D and does nothing while idle or before a page
 * image exists. Opacity changes stack composites that resetOpacity pops, and pushGContext and
 * popGContext save and restore clip, transform and paint.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.ImageFileFormatException;
import com.melvatro.fonts.CachedFontMetrics;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.Renderer;
import com.melvatro.html.doc.util.BBox;
import com.melvatro.html.doc.util.LayoutRect;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

/**
 * State is per page: image and g are replaced on each startNewPage that is not idle, while an idle
 * context still updates page sizes and heights so layout can run without drawing.
 */
public class ImageRenderContext extends TargetRenderContext {
    /**
     * BufferedImage type used for every page image; TYPE_BYTE_BINARY also turns on the dotted
     * watermark paint.
     */
    public int type;
    public BufferedImage image;
    /**
     * Stays null until the first startNewPage that is not idle, which is why every drawing method
     * checks it.
     */
    protected Graphics2D g;
    /**
     * Last colour given to setColor; getColor falls back to black while it is null.
     */
    private Color currentColor;
    /**
     * Composites saved by setOpacity, created on first use and popped by resetOpacity.
     */
    private Stack<Composite> currentComposites;
    private boolean dashed;
    private boolean dotted;
    /**
     * Stroke width the current dash pattern was built for; NaN marks the stroke as needing a
     * rebuild.
     */
    private float patternWidth;
    private boolean idle;
    /**
     * Transform of the fresh page graphics, with the origin at the page's top-left pixel.
     */
    private AffineTransform initialTransform;
    /**
     * Transform after the shift past the left margin, top margin and header; endCurrentPaintMode
     * and runHandler use it.
     */
    private AffineTransform pageTransform;
    /**
     * Content area in content coordinates; setClip(int, int, int, int) never lets a clip extend
     * past it.
     */
    public Rectangle pageClip;
    /**
     * Applied to each new page graphics when not null.
     */
    private Map renderingHints;
    /**
     * Set while a watermark is drawn on a one-bit page, where its light colours would turn white:
     * they are drawn as one black pixel in four instead.
     */
    private Paint watermarkDots;

    /**
     * Rounded-rectangle path whose corner arrays are indexed 0 top-left, 1 top-right, 2
     * bottom-right, 3 bottom-left; each corner is a quadratic curve with its control point on the
     * sharp corner.
     */
    public class RoundRect
        extends Path2D.Float {
        /**
         * Builds the full closed outline clockwise, starting just right of the top-left curve.
         */
        public RoundRect(float x, float y, float width, float height, int[] radiusX, int[] radiusY) {
            this.moveTo(x + radiusX[0], y);
            this.lineTo(x + width - radiusX[1], y);
            this.quadTo(x + width, y, x + width, y + radiusY[1]);
            this.lineTo(x + width, y + height - radiusY[2]);
            this.quadTo(x + width, y + height, x + width - radiusX[2], y + height);
            this.lineTo(x + radiusX[3], y + height);
            this.quadTo(x, y + height, x, y + height - radiusY[3]);
            this.lineTo(x, y + radiusY[0]);
            this.quadTo(x, y, x + radiusX[0], y);
            this.closePath();
        }

        /**
         * Builds the whole outline for side 5 or one border piece: 1 is top-left curve, top edge
         * and top-right curve; 2 the right edge; 3 bottom-right curve, bottom edge and bottom-left
         * curve; 4 the left edge; 200/201 start at the top-right curve down the right edge, 200
         * adding the bottom-right curve; 210 is right edge plus bottom-right curve; 400/401 start
         * at the bottom-left curve up the left edge, 400 adding the top-left curve; 410 is left
         * edge plus top-left curve.
         */
        public RoundRect(int x, int y, int width, int height, int correctionX, int correctionY, int side, int[] radiusX, int[] radiusY, int borderTop, int borderBottom, boolean doubleBorderMode) {
            // A negative correctionX shifts the origin by half the stroke width on both axes, as
            // drawRect does; a negative correctionY alone does nothing.
            if (correctionX < 0) {
                x = (int)((float)x + ImageRenderContext.this.strokeWidth / 2.0F);
                y = (int)((float)y + ImageRenderContext.this.strokeWidth / 2.0F);
            }
            if (correctionX > 0) {
                x += correctionX;
            }
            if (correctionY > 0) {
                y += correctionY;
            }
            // The default start, just right of the top-left curve, is used by side 5 and any code
            // not listed below.
            int startX = x + radiusX[0];
            int startY = y;
            switch (side) {
                case 1:
                    startX = x;
                    startY = y + radiusY[0];
                    break;
                case 2:
                case 210:
                    startX = x + width;
                    startY = y + radiusY[1];
                    break;
                case 3:
                    startX = x + width;
                    startY = y + height - radiusY[2];
                    break;
                case 4:
                case 410:
                    startX = x;
                    startY = y + height - radiusY[3];
                    break;
                case 5:
                    startX = x;
                    startY = y + radiusY[0];
                    break;
                case 200:
                case 201:
                    startX = x + width - radiusX[1];
                    startY = y;
                    break;
                case 400:
                case 401:
                    startX = x + radiusX[3];
                    startY = y + height;
                    break;
            }
            // Outside double-border mode, vertical edges are shortened so they meet the top and
            // bottom border pieces instead of overlapping them. The integer cast binds before the
            // division: with strokeWidth 3 and borderTop 4, side 2 starts 4/2 + 3/2 = 3 pixels
            // lower and loses 3 pixels of height.
            if (!doubleBorderMode) {
                if (side == 4 || side == 410) {
                    startY -= borderBottom / 2 + (int) ImageRenderContext.this.strokeWidth / 2;
                }
                if (side == 2 || side == 210) {
                    startY += borderTop / 2 + (int) ImageRenderContext.this.strokeWidth / 2;
                    height -= (int)(ImageRenderContext.this.strokeWidth + 0.0f);
                }
                // Sides 2 and 201 also end above the bottom border: borderBottom 5 removes (5 + 1)
                // / 2 = 3 more pixels.
                if (side == 2 || side == 201) {
                    height -= (borderBottom + 1) / 2;
                }
            }
            this.moveTo(startX, startY);
            if (side == 5 || side == 1) {
                this.quadTo(x, y, x + radiusX[0], y);
            }
            if (side == 5 || side == 1) {
                this.lineTo(x + width - radiusX[1], y);
            }
            if (side == 5 || side == 1 || side == 201 || side == 200) {
                this.quadTo(x + width, y, x + width, y + radiusY[1]);
            }
            if (side == 5 || side == 2 || side >= 200 && side < 400) {
                this.lineTo(x + width, y + height - radiusY[2]);
            }
            if (side == 5 || side == 3 || side == 200 || side == 210) {
                this.quadTo(x + width, y + height, x + width - radiusX[2], y + height);
            }
            if (side == 5 || side == 3) {
                this.lineTo(x + radiusX[3], y + height);
            }
            if (side == 5 || side == 3 || side == 400 || side == 401) {
                this.quadTo(x, y + height, x, y + height - radiusY[3]);
            }
            // Sides 5, 4 and all codes from 400 draw the left edge up towards the top-left curve.
            if (side == 5 || side == 4 || side >= 400) {
                // For sides 4 and 401 outside double-border mode, the left edge stops short of the
                // top border by half its width plus half the stroke.
                int corr = 0;
                if (!doubleBorderMode && (side == 4 || side == 401)) {
                    corr = borderTop / 2 + (int) ImageRenderContext.this.strokeWidth / 2;
                }
                this.lineTo(x, y + radiusY[0] + corr);
            }
            if (side == 410 || side == 400) {
                this.quadTo(x, y, x + radiusX[0], y);
            }
            // Only the full outline is closed; partial pieces stay open so they can be stroked as
            // separate border sides.
            if (side == 5) {
                this.closePath();
            }
        }
    }

    /**
     * No page image exists until startNewPage runs without idle.
     */
    public ImageRenderContext(MELVATRO melvatro, TargetRenderer targetRenderer, float containerWidth, float containerHeight, int type, Map hints, boolean idle, Vector<StatusMessage> statusMessages) {
        super(melvatro, targetRenderer, containerWidth, containerHeight, statusMessages);
        this.type = type;
        this.idle = idle;
        this.renderingHints = hints;
    }

    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    /**
     * Advances to the next page without allocating a page image.
     * Only updates page state, pageSize, pageMargins and the usable page height.
     * */
    public void simulateNewPage(int pageNum, PageSize newFormat, TargetRenderer renderer, float scale, int topY, int pHeight, float headerHeight, float footerHeight, float footnotesHeight) {
        // The page size and margins are then read from the target renderer for this page number
        // and the highest page number, not from the format passed in.
        super.startNewPage(pageNum, newFormat, this.targetRenderer, scale, topY, pHeight, headerHeight, footerHeight, footnotesHeight);
        this.pageSize = this.targetRenderer.getPageFormat(pageNum, this.getMaxPageNum());
        this.pageMargin = this.targetRenderer.getPageMargins(pageNum, this.getMaxPageNum());
        this.scale = scale;
        // Usable height in pixels: content height times scale and 1.35, rounded, minus header,
        // footer and footnotes. A page 842 high with margins of 72 at scale 1 gives 698 * 1.35 =
        // 942.3, rounded to 942, and a 30-pixel header leaves 912.
        this.fullHeight = (int)(((this.pageSize.height - this.pageMargin.top - this.pageMargin.bottom) * scale * 1.35f) + .5f) - headerHeight - footerHeight - footnotesHeight;
    }

    public void startNewPage(int pageNum, PageSize newFormat, TargetRenderer targetRenderer, float scale, int topY, int pHeight, float headerHeight, float footerHeight, float footnotesHeight) {
        super.startNewPage(pageNum, newFormat, targetRenderer, scale, topY, pHeight, headerHeight, footerHeight, footnotesHeight);
        this.scale = scale;
        // Pixel size rounded to nearest: 595 by 842 at scale 1 gives 803 by 1137.
        int width = (int)(this.pageSize.width * scale * 1.35f + .5f);
        int height = (int)(this.pageSize.height * scale * 1.35f + .5f);

        this.fullHeight = (int)(((this.pageSize.height - this.pageMargin.top - this.pageMargin.bottom) * scale * 1.35f) + .5f) - headerHeight - footerHeight - footnotesHeight;
        // The height is computed before the idle check so layout still gets it, while the previous
        // image and graphics stay as they were.
        if (this.idle) {
            return;
        }
        this.image = new BufferedImage(width, height, this.type);
        this.g = this.image.createGraphics();
        // NaN never equals a stroke width, so the next setDottedDashed always builds a stroke for
        // the new graphics.
        this.patternWidth = Float.NaN;
        if (this.renderingHints != null) {
            this.g.setRenderingHints(this.renderingHints);
        }

        // The whole page, margins, header and footer included, starts white.
        this.g.setColor(java.awt.Color.WHITE);
        this.g.fillRect(0, 0, width, height);
        this.g.setColor(java.awt.Color.BLACK);
        // Taken before the translate, so page-wide modes can return to whole-page pixel
        // coordinates.
        this.initialTransform = this.g.getTransform();
        // headerHeight is added unscaled, as it is already in pixels, so content starts below the
        // header.
        this.g.translate((int)(this.pageMargin.left * scale * 1.35f + .5f),(int)(this.pageMargin.top * scale * 1.35f + .5f + headerHeight));
        this.pageClip = new Rectangle(0, 0, (int)((this.pageSize.width - this.pageMargin.left - this.pageMargin.right) * scale * 1.35f + .5f),(int)(this.fullHeight));
        // A Rectangle is a Shape, so this goes to setClip(Shape) and sets the clip directly
        // without intersecting it.
        this.setClip(this.pageClip);
        // Captured after the translate and clip so endCurrentPaintMode can return to content
        // coordinates.
        this.pageTransform = this.g.getTransform();

    }

    public void adjustPageScaleParams() {
    }

    /**
     * Hands the custom tag a graphics with identity transform and device coordinates: pos is
     * offset by the content origin's translation, so a pos of (10, 20) under a 50 by 80 page
     * translation paints at (60, 100).
     */
    public void runHandler(LayoutRect pos, CustomTag handler, float width, float height) {
        if (this.idle || this.g == null) {
            return;
        }
        this.pushGContext();
        this.g.setTransform(new AffineTransform());
        handler.paint((int)(pos.x() + this.pageTransform.getTranslateX()), (int)(pos.y() + this.pageTransform.getTranslateY()), width, height, pos.width(),pos.height(), this.g);
        // Restores the clip, transform and paint saved above, so nothing the handler changes to
        // them carries over.
        this.popGContext();
    }

    /**
     * Switches to whole-page pixel coordinates; the clip set earlier is left unchanged.
     */
    public void startPageBackgroundMode() {
        if (this.idle || this.g == null) {
            return;
        }
        this.setPageMarkupMode(true);
        this.g.setTransform(this.initialTransform);
    }

    public void startWatermarkMode(float availableHeight) {
        this.startPageMarkupMode(availableHeight);
    }

    /**
     * Unlike the content transform, this origin ignores the header, and the clip covers the full
     * area between the margins, so header, footer and footnote regions can be drawn.
     */
    public void startPageMarkupMode(float availableHeight) {
        if (this.idle || this.g == null) {
            return;
        }
        this.g.setTransform(this.initialTransform);
        this.g.translate((int)(this.pageMargin.left * this.scale * 1.35f + .5f), (int)(this.pageMargin.top * this.scale * 1.35f + .5f));

        Rectangle clip = new Rectangle(0, 0, (int)((this.pageSize.width - this.pageMargin.left - this.pageMargin.right) * this.scale * 1.35f + .5f),(int)((this.pageSize.height - this.pageMargin.top - this.pageMargin.bottom) * this.scale * 1.35f + .5f));
        this.setClip(clip);
        this.setPageMarkupMode(true);
    }

    /**
     * Returns to content coordinates and the content clip, ending background, markup or watermark
     * drawing.
     */
    public void endCurrentPaintMode() {
        if (this.idle || this.g == null) {
            return;
        }
        this.g.setTransform(this.pageTransform);
        this.setPageMarkupMode(false);

        Rectangle clip = new Rectangle(0,0, (int)((this.pageSize.width - this.pageMargin.left - this.pageMargin.right) * this.scale * 1.35f + .5f),(int)(this.fullHeight));
        this.setClip(clip);

    }

    /**
     * Image output has no interactive form fields.
     */
    public boolean generateForms() {
        return false;
    }

    /**
     * The gradient's points are taken in the current user space, and the previous paint is
     * restored afterwards so later fills keep their colour.
     */
    public void fillRect(Gradient gradient, int x, int y, int w, int h) {
        if (this.idle || this.g == null) {
            return;
        }
        Color color1 = gradient.color1;
        Color color2 = gradient.color2;
        Point point1 = gradient.point1;
        Point point2 = gradient.point2;
        GradientPaint gp = new GradientPaint(point1.x, point1.y, color1.toAWTColor(), point2.x, point2.y, color2.toAWTColor());
        Paint sav = this.g.getPaint();
        this.g.setPaint(gp);
        this.fillRect(x, y, w, h);
        this.g.setPaint(sav);
    }

    public void fillRect(CachedImage tile, int x, int y, int w, int h, int shiftX, int shiftY, int id) {

    }

    /**
     * Returns a fresh black colour while idle or before any colour has been set.
     */
    public Color getColor() {
        if (this.idle || this.currentColor == null) {
            return new Color(0,0,0);
        }
        return this.currentColor;
    }

    /**
     * A null colour is ignored and keeps the current one.
     */
    public void setColor(Color color) {
        if (this.idle || this.g == null || color == null) {
            return;
        }
        this.currentColor = color;
        this.g.setColor(color.toAWTColor());
        // While a one-bit watermark is drawn, a colour whose channels, masked to 0..255, sum to at
        // least 384 is swapped for the dot paint: (200, 200, 200) sums to 600 and is dotted, while
        // (100, 100, 100) sums to 300 and stays solid.
        if (this.watermarkDots != null && (color.r & 0xFF) + (color.g & 0xFF) + (color.b & 0xFF) >= 3 * 128) {
            this.g.setPaint(this.watermarkDots);
        }
    }

    /**
     * The requested rectangle, in content coordinates, is cut to the content area; if they do not
     * overlap, the resulting rectangle is empty.
     */
    public void setClip(int x, int y, int width, int height) {
        if (this.idle || this.g == null) {
            return;
        }
        Rectangle c = new Rectangle(x,y, width, height);
        Rectangle intersect = pageClip.intersection(c);
        this.g.setClip(intersect);
    }

    /**
     * Replaces the clip as given, with no intersection with the content area.
     */
    public void setClip(Shape shape) {
        if (this.idle || this.g== null) {
            return;
        }
            this.g.setClip(shape);
    }

    public void resetClip() {
        if (this.idle || this.g== null) {
            return;
        }
        // A null clip removes clipping, so the whole page image becomes drawable.
        this.g.setClip(null);
    }

    public Object getRenderingHint(RenderingHints.Key key) {
        if (this.idle || this.g == null) {
            return null;
        }
        return this.g.getRenderingHint(key);
    }

    public void setRenderingHint(RenderingHints.Key key, Object value) {
        if (this.idle || this.g == null) {
            return;
        }
        this.g.setRenderingHint(key, value);
    }

    /**
     * Unlike setColor, this neither records the colour for getColor nor skips a null colour.
     */
    public void setPaint(Color color) {
        if (this.idle || this.g == null) {
            return;
        }
        this.g.setPaint(color.toAWTColor());
    }

    /**
     * The width is recorded only for a BasicStroke; RoundRect, drawRect and setDottedDashed read
     * it.
     */
    public void setStroke(Stroke stroke) {
        if (this.idle || this.g == null) {
            return;
        }
        if (stroke instanceof BasicStroke) {
            strokeWidth = ((BasicStroke)stroke).getLineWidth();
        }
        this.g.setStroke(stroke);
        // Forces the next setDottedDashed to rebuild its stroke from the new width.
        this.patternWidth = Float.NaN;
    }

    /**
     * Each call must be matched by resetOpacity. The new alpha replaces the old rather than
     * multiplying it: 0.5 inside 0.5 paints at 0.5, not 0.25. A negative value means fully opaque,
     * and AlphaComposite.getInstance throws IllegalArgumentException for values above 1.
     */
    public void setOpacity(float opacity) {
        if (this.idle || this.g == null) {
            return;
        }
        AlphaComposite composite;
        if (this.currentComposites == null) {
            this.currentComposites = new Stack<Composite>();
        }
        int rule = AlphaComposite.SRC_OVER;
        Composite current = this.g.getComposite();
        if (current == null) {
            current = AlphaComposite.getInstance(rule, 1.0f);
        }
        if (opacity < 0.0f) {
            opacity = 1.0f;
        }

        currentComposites.push(current);
        composite = AlphaComposite.getInstance(rule, opacity);
        this.g.setComposite(composite);
    }

    public void resetOpacity() {
        if (this.idle || this.g == null) {
            return;
        }
        // Restores the composite saved by the matching setOpacity, so calls must nest in last-in,
        // first-out order.
        this.g.setComposite(currentComposites.pop());
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        if (this.idle || this.g == null) {
            return;
        }
        this.g.drawLine(x1,y1,x2,y2);
    }

    public void draw(Shape path) {
        if (this.idle || this.g == null) {
            return;
        }
        this.g.draw(path);
    }

    public void drawRect(int x, int y, int width, int height) {
        if (this.idle || this.g == null) {
            return;
        }
        // Shifts the origin by half the stroke width, truncated: strokeWidth 3 moves it by 1
        // pixel. The stroke is centred on the path, so most of its width falls inside the box.
        x = (int)((float)x + this.strokeWidth / 2.0f);
        y = (int)((float)y + this.strokeWidth / 2.0f);
        this.g.drawRect(x, y, width, height);
    }

    public void drawOval(float x, float y, float width, float height) {
        if (this.idle || this.g == null) {
            return;
        }
        // Coordinates and sizes are truncated to whole pixels.
        this.g.drawOval((int)x,(int)y,(int)width,(int)height);
    }

    public void fillPolygon(int[] xpoints, int[] ypoints, int count) {
        if (this.idle || this.g == null) {
            return;
        }
        this.g.fillPolygon(xpoints, ypoints, count);
    }

    public void drawCustomRect(int x, int y, int width, int height, int[] radiusX, int[] radiusY, boolean doubleBorder) {
        if (this.idle || this.g == null) {
            return;
        }
        // Side 5 draws the full closed outline, and correction -1 applies the half-stroke shift
        // used by drawRect.
        this.g.draw(new RoundRect(x, y, width, height, -1, -1, 5, radiusX, radiusY, 0, 0, doubleBorder));


    }

    public void clipCustomRec(int x, int y, int width, int height, int[] radiusX, int[] radiusY) {

    }

    public void fillCustomRec(int x, int y, int width, int height, int[] radiusX, int[] radiusY) {
        if (this.idle || this.g == null) {
            return;
        }
        // No correction is applied, so the fill covers the box exactly.
        this.g.fill(new RoundRect(x, y, width, height, 0, 0, 5, radiusX, radiusY, 0, 0, false));
    }

    public void drawCurvedLine(int x, int y, int width, int height, int side, int correctionX, int correctionY, int[] radiusX, int[] radiusY, int borderTop, int borderBottom, boolean doubleBorder) {
        if (this.idle || this.g == null) {
            return;
        }
        // The side code picks which border piece of the rounded rectangle is stroked; see
        // RoundRect.
        this.g.draw(new RoundRect(x, y, width, height, correctionX, correctionY, side, radiusX, radiusY, borderTop, borderBottom, doubleBorder));


    }

    public void fillRect(int x, int y, int width, int height) {
        if (this.idle || this.g == null) {
            return;
        }
        this.g.fillRect(x, y, width, height);
    }

    public void fillOval(float x, float y, float width, float height) {
        if (this.idle || this.g == null) {
            return;
        }
        // Truncates coordinates like drawOval.
        this.g.fillOval((int)x,(int)y,(int)width,(int)height);
    }



    public void setFont(CachedFontMetrics font) {
        if (this.idle || this.g == null) {
            return;
        }
        // Sets the AWT font that deriveFont builds from the cached metrics.
        this.g.setFont(font.deriveFont());
    }

    public void drawString(String str, int x, int y) {
        if (this.idle || this.g == null) {
            return;
        }
        this.g.drawString(str, x, y);
    }

    /**
     * The float overload keeps sub-pixel positions that the int overload rounds away.
     */
    public void drawString(String str, float x, float y) {
        if (this.idle || this.g == null) {
            return;
        }
        this.g.drawString(str, x, y);
    }

    public void drawImage(CachedImage img, int x, int y, int scaledWidth, int scaledHeight, int id, String title, String alt, String lang, String extras, boolean taggedOutput) {
        if (this.idle || this.g == null) {
            return;
        }
        try {
            Image image = img.getAwtImage();
            // A 180-degree rotation is applied to the pixels by flipping both axes, not through
            // the graphics transform. The copy is TYPE_INT_ARGB and keeps the alpha channel.
            if (img.rotation() == 180) {
                BufferedImage bufferedImage = new BufferedImage(image.getWidth(null),image.getHeight(null),BufferedImage.TYPE_INT_ARGB);
                Graphics gb = bufferedImage.getGraphics();
                gb.drawImage(image, 0, 0, null);
                gb.dispose();
                AffineTransform tx = AffineTransform.getScaleInstance(-1,-1);
                tx.translate(-image.getWidth(null), -image.getHeight(null));
                AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
                image = op.filter(bufferedImage, null);
            }
            // The mirror flip runs after any 180-degree flip, so both can apply to one image.
            if (img.isMirrored()) {
                BufferedImage bufferedImage = new BufferedImage(image.getWidth(null),image.getHeight(null),BufferedImage.TYPE_INT_ARGB);
                Graphics gb = bufferedImage.getGraphics();
                gb.drawImage(image, 0, 0, null);
                gb.dispose();
                AffineTransform tx = AffineTransform.getScaleInstance(-1,1);
                tx.translate(-image.getWidth(null), 0);
                AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
                image = op.filter(bufferedImage, null);
            }
            if (img.isRotated()) {
                // Rotates about (x + scaledHeight / 2, y + scaledWidth / 2) and draws with width
                // and height swapped. With scaledWidth 100 and scaledHeight 60 the offset is 50 -
                // 30 = 20, so a positive angle draws a 60 by 100 image at (x - 20, y - 20).
                this.g.rotate(Math.toRadians((double)img.rotation()), x + scaledHeight / 2, y + scaledWidth / 2);
                if (img.rotation() > 0) {
                    this.g.drawImage(image, x - ((scaledWidth / 2) - (scaledHeight / 2)), y - ((scaledWidth / 2) - (scaledHeight / 2)), scaledHeight, scaledWidth, null);
                } else if (img.rotation() < 0) {
                    this.g.drawImage(image, x + ((scaledWidth / 2) - (scaledHeight / 2)), y + ((scaledWidth / 2) - (scaledHeight / 2)), scaledHeight, scaledWidth, null);
                }
                // Rotating back by the same angle about the same point restores the transform for
                // later drawing.
                this.g.rotate(Math.toRadians(-(double)img.rotation()), x + scaledHeight / 2, y + scaledWidth / 2);
            } else {
                this.g.drawImage(image, x, y, scaledWidth, scaledHeight, null);
            }
        }
        catch (ForcedTerminationException | ImageFileFormatException e) {
            // the image is skipped
        }
    }

    /**
     * Bookmarks, destinations, annotations, links, scripts and attachments have no raster
     * counterpart here, so these calls do nothing.
     */
    public void addBookmark(int level, String label, String destinationID, Renderer originator) {
    }

    public void addDestination(float y, String destinationID) {

    }

    public void addAnnotation(BBox position, String description) {
    }

    public void addHyperlink(BBox position, String href, URL base, String label) {

    }

    public void addJavaScriptAction(String type, String code) {
    }

    public void embedAttachment(BBox position, CachedItem item, String name, String description) {
    }

    /**
     * Composes the matrix onto the current transform; popGContext after a pushGContext undoes it.
     */
    public final void applyMatrix(AffineTransform matrix) {
        if (this.idle || this.g == null) {
            return;
        }
        this.g.transform(matrix);
    }

    public void pushGContext() {
        if (this.idle || this.g == null) {
            return;
        }
        // Only clip, transform and paint are captured; composite, stroke and font are not.
        this.gStates.push(new GraphicsState(this.g.getClip(), this.g.getTransform(), this.g.getPaint()));
    }

    public void popGContext() {
        if (this.idle || this.g == null) {
            return;
        }
        // A pop with nothing saved is ignored.
        if (!this.gStates.isEmpty()) {
            GraphicsState state = this.gStates.pop();
            state.apply(this.g);
        }
    }

    public void addFormElement(Element element, int type, BBox position, String value, String name, boolean checked, List<Option> options, boolean multiselect, boolean readOnly, int size, int align, String formFont, float fontSize, String formFontCharRange, String title, String lang, String extras) {

    }

    public void applyWatermarkToCurrentPage(String watermarkID, boolean rotated, String alt) {

    }

    /**
     * Draws only for screen output and returns null on every path. The transform is replaced, not
     * composed, by translate, rotate in degrees, then scale by watermarkScale / 1.35, so a scale
     * of 1.35 draws at 1:1.
     */
    public String startWatermarkOutput(float x, float y, PageSize pageSize, float watermarkScale, float opacity, float wmscale, float angle, boolean print, boolean screen) {
        if (this.idle || this.g == null || !screen) {
            return null;
        }
        this.pageTopY = 0;
        this.g.setTransform(this.initialTransform);
        // The clip is the whole page from the given size, margins included.
        Rectangle clip = new Rectangle(0, 0, (int)(pageSize.width * this.scale * 1.35f + .5f),(int)(pageSize.height * this.scale * 1.35f + .5f));

        this.setClip(clip);
        AffineTransform transform = new AffineTransform();
        transform.translate(x, y);
        transform.rotate(Math.toRadians((double)angle));
        transform.scale(watermarkScale / 1.35f, watermarkScale / 1.35f);
        this.g.setTransform(transform);
        if (this.type == BufferedImage.TYPE_BYTE_BINARY) {
            // A 2 by 2 texture with one opaque black pixel; the other three stay transparent, so
            // light watermark areas show one dot in four.
            BufferedImage dots = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
            dots.setRGB(0, 0, 0xFF000000);
            // Two device pixels square, whatever the watermark's scale.
            float side = 2 * 1.35f / watermarkScale;
            this.watermarkDots = new TexturePaint(dots, new Rectangle2D.Float(0, 0, side, side));
        }

        return null;
    }

    public void endWatermarkOutput() {
        // Only stops the dot substitution; the transform and clip stay as the watermark set them,
        // and a dot paint already on the graphics remains until the next setColor or setPaint.
        this.watermarkDots = null;
    }

    public void setDottedDashed(boolean dotted, boolean dashed) {
        if (this.idle || this.g == null) {
            return;
        }
        // The stroke is rebuilt only when the style or the stroke width has changed since the
        // stroke was last set.
        if (dotted != this.dotted || dashed != this.dashed || strokeWidth != this.patternWidth) {
            this.dotted = dotted;
            this.dashed = dashed;
            // Recording the width lets a later call with the same style and width skip the
            // rebuild.
            this.patternWidth = strokeWidth;
            float[] dashes = null;
            float phase = 0.0f;
            int capStyle = BasicStroke.CAP_SQUARE;
            int miter = BasicStroke.JOIN_MITER;
            // Dotted uses 0.6-long dashes with round caps spaced at twice the width. Dashed uses
            // square caps, which extend each dash by half the width at both ends: width 2 gives 2
            // on and 5 off, which shows as 4 on and 3 off. Neither gives a solid line, since
            // dashes stays null.
            if (dotted || dashed) {
                if (dotted) {
                    capStyle = BasicStroke.CAP_ROUND;
                    dashes = new float[]{0.6f, strokeWidth * 2.0f};
                } else {
                    dashes = new float[]{strokeWidth, strokeWidth * 2.5f};
                }
            }
            this.g.setStroke(new BasicStroke(strokeWidth, capStyle, miter, 10.0f, dashes, phase));
        }
    }

    public void rtlMode(boolean enable, boolean paragraph) {

    }
}
