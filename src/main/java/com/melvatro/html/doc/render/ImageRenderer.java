/*
 * Lays out and draws an image element as an inline box inside a row. The constructor loads the
 * image from the document's data cache using the `src` attribute. `getMinWidth` and `layout`
 * combine the image's intrinsic size (taken from an `svg` tag handler for SVG images) with the CSS
 * width, height, min and max values. `layout` can return an `RStatus` that asks for a wider
 * container instead of finishing. `render` and `doesNotPrintToPage` make the same page-visibility
 * checks inside nested containers entered at `offset` and at the in-row shift, but only `render`
 * draws. Outside by-page markup, `render` releases the image after drawing, and the next `render`
 * reloads it.
 */
package com.melvatro.html.doc.render;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.ImageFileFormatException;
import com.melvatro.css.CSSValue;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.RtfRenderContext;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.ComputedMarginValues;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.doc.util.LayoutRect;
import com.melvatro.html.doc.util.LayoutSize;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class ImageRenderer extends BoxRenderer implements InlineItem {


    /**
     * Horizontal position inside the row, set through `setX`; `render` and `doesNotPrintToPage`
     * add it to the in-row shift, and `dump` adds it to `offset.x()`.
     */
    private float x;
    /**
     * Null when there is no `src` or loading threw `ImageFileFormatException`; `render` also sets
     * it to null after drawing outside by-page markup.
     */
    private CachedImage image = null;
    /**
     * Created on first use and then reused by `getMinWidth` and `render`; `layout` builds its own
     * local handler instead of using this field.
     */
    private CustomTag svgHandler;

    /**
     * -1 means no ID has been assigned; `getID` allocates one on demand and `render` resets it to
     * -1 after each draw.
     */
    protected int id = -1;


    public ImageRenderer(Element element) throws ForcedTerminationException {
        super(element);
        String uri = element.style().getAttributeValue("src", null);
        if (uri != null) {
            try {
                // A format error leaves `image` null, so `layout` then sizes from an intrinsic 0x0
                // and `render` tries loading again.
                image = element.getDocument().getDataCache().getImage(uri);
            } catch (ImageFileFormatException ignored) {
            }
        }
    }

    public int getOuterMinWidth(float base) {
        return getMinWidth(base) + horizontalExtent(base);
    }

    /**
     * Gives the smallest content width. It starts from the intrinsic width, lets an absolute width
     * replace it, and lets min-width raise it, then subtracts the box extents. For example, a
     * 200px image with width auto, min-width 250px and no box sizing gives max(200, 250) - 0 =
     * 250.
     */
    public int getMinWidth(float base) {
        int width = 0;
        if (image != null) {
            try {
                if (image.getType() == CachedImage.ImageType.SVG) {
                    if (svgHandler == null)
                        svgHandler = image.cache.getTagHandler("svg").getInstance(new String(image.getBytes(), StandardCharsets.UTF_8),
                            getElement().getDocument().getFontCache());
                    // The SVG width is requested for the base width truncated to an int.
                    width = svgHandler.getWidth((int)base);
                } else {
                    width = image.getWidth();
                }
            } catch (ForcedTerminationException | ImageFileFormatException ignored) {

            }
        }
        int hBoxExtent = 0;
        if (isBoxSized()) {
            // The extent is computed from `availableWidth`, the value last stored by `layout`, and
            // not from `base`.
            hBoxExtent = horizontalBoxExtent(availableWidth);
        }
        Length wo = getWidthObj();
        if (wo.isPercentOrCalculated()) {
            // A percentage or calculated width gives 1, because its share cannot count toward a
            // minimum here.
            width = 1;
        } else if (!wo.isAuto() && !wo.isPercentOrCalculated()) {
            width = wo.computeIntValue(base, element);
        }
        wo = getMinWidthObj();
        if (!wo.isAuto() && !wo.isPercentOrCalculated()) {
            width = Math.max(width, wo.computeIntValue(base, element));
        }
        // For floats a non-auto width, including a percentage, is resolved against `base` and acts
        // as a lower bound, overriding the 1 set above.
        if (isFloating()) {
            wo = getWidthObj();
            if (!wo.isAuto()) {
                width = Math.max(width, wo.computeIntValue(base, element));
            }
        }
        // Subtracting the horizontal box extent turns border-box sizes into content sizes; it is 0
        // when the element is not box-sized.
        return width - hBoxExtent;
    }

    /**
     * Works out `contentWidth` and `height` in a fixed order: intrinsic size and aspect ratio,
     * then width constraints, then height constraints, then choosing which dimension to derive
     * from the other, then the RTF clamp, then margins and offset. Whenever the needed width
     * exceeds the room and `cannotStretch` is false, it returns early with an `RStatus` carrying
     * that width, so the caller can lay out again with more space.
     */
    public RStatus layout(Renderer.ReflowPhase phase) throws ForcedTerminationException {
        Context context = getContext();
        availableWidth = (int) context.getContainerWidth();
        // The `AlignPercentual` pass keeps the available height and relative-height base from the
        // earlier pass.
        if (phase != Renderer.ReflowPhase.AlignPercentual) {
            availableHeight = (int) context.getPageHeight();
            updateRelativeHeightCalculationBase(context);
        }
        int hExtent = horizontalExtent(availableWidth);
        int vExtent = verticalExtent(availableWidth);
        try {
            int imgWidth, imgHeight;
            if (image == null) {
                imgWidth = 0;
                imgHeight = 0;
            } else if (image.getType() == CachedImage.ImageType.SVG) {
                CustomTag svgHandler = image.cache.getTagHandler("svg")
                        .getInstance(new String(image.getBytes(), StandardCharsets.UTF_8), getElement().getDocument().getFontCache());
                imgWidth = svgHandler.getWidth(availableWidth - hExtent);
                imgHeight = svgHandler.getHeight(availableWidth - vExtent);
            } else {
                imgWidth = image.getWidth();
                imgHeight = image.getHeight();
            }

            // Height-to-width ratio; for example 400x300 gives 0.75. It stays 1 when the width is
            // 0, so the later `rh / ratio` never divides by zero.
            float ratio = 1;
            if (imgWidth > 0) {
                ratio = (float) imgHeight / imgWidth;
            }

            float rw = imgWidth, rh = imgHeight;
            boolean noWidthGiven = true, noHeightGiven = true;
            int hBoxExtent = horizontalBoxExtent(availableWidth);
            int vBoxExtent = verticalBoxExtent(availableHeight);

            boolean boxSized = isBoxSized();
            // When box-sized, border and padding are inside the specified size, so `hExtent`
            // shrinks to the margins and the box extents are later subtracted from the specified
            // values. Otherwise the box extents are zeroed and the specified values count as
            // content sizes.
            if (boxSized) {
                hExtent = horizontalMargins(availableWidth);
            } else {
                hBoxExtent = vBoxExtent = 0;
            }
            // The room left in the container, but never less than the intrinsic width.
            contentWidth = Math.max(imgWidth, availableWidth - hExtent);

            float maxWidth = -1;
            Length wo = getWidthObj();
            if (!wo.isAuto()) {
                float w = wo.computeValue(availableWidth, element);
                // For example, width 700 with extent 20 in 600px of room returns `RStatus(720)`
                // when stretching is allowed; otherwise `rw` becomes 720 and the box overflows.
                if ((w + hExtent) > contentWidth) {
                    if (!context.cannotStretch) {
                        return new RStatus(w + hExtent);
                    }
                    rw = w + hExtent;
                } else if (w > 0) {
                    rw = w - hBoxExtent;
                }
                if (w > 0)
                    noWidthGiven = false;

                // A float is also capped at its own specified width.
                if (isFloating()) {
                    maxWidth = w - hBoxExtent;
                }
            }
            wo = getMaxWidthObj();
            if (!wo.isAuto()) {
                maxWidth = wo.computeValue(availableWidth, element);
                if (maxWidth > 0 && rw > maxWidth) {
                    rw = maxWidth - hBoxExtent;
                }
            }
            float minWidth = -1;
            wo = getMinWidthObj();
            if (!wo.isAuto()) {
                minWidth = wo.computeValue(availableWidth, element);
                if (minWidth > 0) {
                    // A min-width wider than the room is handled like an oversized width: a
                    // stretch request, or an oversize width when stretching is not allowed.
                    if (minWidth > contentWidth) {
                        if (!context.cannotStretch) {
                            return new RStatus(minWidth + hExtent);
                        }
                        rw = minWidth + hExtent;
                    }
                    if (rw < minWidth) {
                        rw = minWidth - hBoxExtent;
                    }
                    // When min-width and max-width conflict, min-width wins.
                    if (maxWidth > 0 && minWidth > maxWidth) {
                        maxWidth = minWidth - hBoxExtent;
                    }
                    noWidthGiven = false;
                }
            }
            // The height follows the ratio only when the width changed; for example, a 400x300
            // image with width 200 gives `rh` = 0.75 * 200 = 150.
            if (rw != imgWidth) {
                rh = ratio * rw;
            }
            float maxHeight = -1;
            Length ho = getHeightObj();
            if (!ho.isAuto()) {
                // Height values, including percentages, are computed against the available width.
                float h = ho.computeValue(availableWidth, element);
                if (h > 0) {
                    rh = h - vBoxExtent;
                    noHeightGiven = false;
                    if (isFloating()) {
                        maxHeight = h - vBoxExtent;
                    }
                }
            }
            ho = getMaxHeightObj();
            if (!ho.isAuto()) {
                maxHeight = ho.computeValue(availableWidth, element);
                if (maxHeight - vBoxExtent > 0 && rh > (maxHeight - vBoxExtent)) {
                    rh = maxHeight - vBoxExtent;
                    noHeightGiven = false;
                }
            }
            float minHeight = -1;
            ho = getMinHeightObj();
            if (!ho.isAuto()) {
                minHeight = ho.computeValue(availableWidth, element);
                if (minHeight - vBoxExtent > 0) {
                    if (minHeight - vBoxExtent > rh) {
                        rh = minHeight - vBoxExtent;
                    }
                    noHeightGiven = false;
                }
            }
            // Chooses how the final size is set. With no CSS size, the width is fitted to
            // `contentWidth` with a proportional height. With only a width, the height follows the
            // ratio. With only a height, the width follows it; for example, a 400x300 image with
            // height 150 gives width 150 / 0.75 = 200. With both, the two constrained values are
            // used as they are.
            if (noHeightGiven && noWidthGiven) {
                if (contentWidth < rw) {
                    height = (int) (ratio * contentWidth);
                } else {
                    contentWidth = rw;
                    height = (int)rh;
                }
            } else if (noHeightGiven && !noWidthGiven) {
                contentWidth = rw;
                height = (int) (ratio * rw);
            } else if (!noHeightGiven && noWidthGiven) {
                contentWidth = rh / ratio;
                height = (int)rh;
            } else {
                contentWidth = rw;
                height = (int)rh;
            }

            // For RTF the height is limited to 90% of the width scaled by the page's aspect ratio.
            // For example, 600 * (842 / 595) * 0.9 ≈ 764. A taller image shrinks proportionally;
            // otherwise only a width above `availableWidth` is cut, and the height is rescaled to
            // match.
            if (context instanceof RtfRenderContext) {
                float pageRatio = ((RtfRenderContext) context).pageSize.height / ((RtfRenderContext) context).pageSize.width;
                float availableHeight = availableWidth * pageRatio * 0.9f;
                if (height > availableHeight) {
                    height = (int) availableHeight;
                    contentWidth = availableHeight / ratio;
                } else {
                    if (contentWidth > availableWidth) {
                        contentWidth = availableWidth;
                        height = (int) (contentWidth * ratio);
                    }
                }
            }
            outerWidth = (int) contentWidth + hExtent;

            // Margins left from an earlier layout are cleared before the new ones are computed.
            setMarginStart(0);
            setMarginEnd(0);

            ComputedMarginValues marginValues = computeHorizontalMargins(containingBlock(), availableWidth, getWidth());
            setMarginStart(marginValues.start);
            setMarginEnd(marginValues.end);

            offset = new LayoutPoint(horizontalOffset(availableWidth), verticalOffset(availableWidth));

            // A final check on the total width, including margins, against the room.
            if (outerWidth > availableWidth && !context.cannotStretch)
                return new RStatus(outerWidth);

        } catch (ImageFileFormatException ignored) {
        }
        // Page breaks are still checked after an image format error, with whatever sizes were set
        // before it.
        checkForPageBreaks(context);
        return RStatus.OK;
    }


    /**
     * Returns true when drawing would produce nothing: the box starts below the page, ends above
     * it, or has no background colour or image, no border and no image. Every path exits each
     * container it entered, two after the in-row shift and one before it, using the same entry
     * steps as `render`.
     */
    public boolean doesNotPrintToPage() throws IOException {

        TargetRenderContext context = (TargetRenderContext) getContext();
        context.enterContainer(offset);
        // Outside by-page markup, a box starting beyond the page height belongs to a later page.
        if (!context.isByPageMarkup() &&
                context.getYOffsetOnPage() + 1 > context.getPageHeight()) {
            context.exitContainer();
            return true;
        }

        // Moves the box down by the row baseline minus its own baseline, so the baselines line up.
        LayoutPoint shiftInRow = new LayoutPoint(x, row != null ? row.baseline - getBaseline(context) : 0);
        context.enterContainer(shiftInRow);

        LayoutPoint pos = context.getOffsetOnPage();

        // A box whose bottom is at or above the page top is not visible on this page.
        if (pos.y() + getHeight() <= 0) {
            context.exitContainer();
            context.exitContainer();
            return true;
        }

        Color c = element.style().getOwnColorAttributeValue("background-color", null);
        // A background colour counts only if it is not fully transparent.
        if (c != null && c.alpha > 0) {
            context.exitContainer();
            context.exitContainer();
            return false;
        }

        if (element.style().getAttribute("background-image") != null) {
            context.exitContainer();
            context.exitContainer();
            return false;
        }

        if (hasBorder()) {
            context.exitContainer();
            context.exitContainer();
            return false;
        }
        if (image != null) {
            context.exitContainer();
            context.exitContainer();
            return false;
        }
        context.exitContainer();
        context.exitContainer();
        return true;
    }


    /**
     * Draws the layers in order: background, image or SVG, then borders. Each setting is undone in
     * reverse order afterwards: opacity, transform, then the two containers. Each early return
     * exits exactly the containers and transform applied so far.
     */
    public RStatus render() throws ForcedTerminationException {
        TargetRenderContext context = (TargetRenderContext) getContext();
        context.enterContainer(offset);

        if (!context.isByPageMarkup() &&
                context.getYOffsetOnPage() + 1 > context.getPageHeight()) {
            context.exitContainer();
            return RStatus.OK;
        }

        LayoutPoint shiftInRow = new LayoutPoint(x, row != null ? row.baseline - getBaseline(context) : 0);
        context.enterContainer(shiftInRow);
        boolean transformApplied = applyTransform(context);
        LayoutPoint pos = context.getOffsetOnPage();

        if (pos.y() + getHeight() <= 0) {
            if (transformApplied)
                resetTransform(context);
            context.exitContainer();
            context.exitContainer();
            return RStatus.OK;
        }

        float opacity = element.style().getFloatAttributeValue("opacity", 1);
        if (opacity < 1)
            context.setOpacity(opacity);

        fillBackground(context);

        // Reloads the image when a previous `render` released it, so repeated rendering still
        // draws it.
        if (image == null) {
            String uri = element.style().getAttributeValue("src", null);
            if (uri != null) {
                try {
                    image = element.getDocument().getDataCache().getImage(uri);
                } catch (ImageFileFormatException ignored) {}
            }
        }

        if (image != null) {
            boolean hreffed = false;
            // The alt text falls back to the `title` attribute, and the hyperlink title falls back
            // to that alt text.
            String alt = element.style().getAttributeValue("alt", element.style().getAttributeValue("title", null));
            // Hyperlinks are opened only for tagged output and are closed after the image is
            // drawn.
            if (isTaggedOutput(context)) {
                CSSValue href = element.style().getAttribute("href");
                if (href != null) {
                    String title = getTitle(context);
                    if (title == null)
                        title = alt;
                    context.startHyperlink(href.toString(), true, title, getOuterWidth(), getOuterHeight(), -1, getLang(), null);
                    hreffed = true;
                }
            }
            // SVG images are drawn through the tag handler except in DOCX output, where they go
            // through `drawImage` like other images.
            if (!context.isDocx() && image.getType() == CachedImage.ImageType.SVG) {
                try {
                    if (svgHandler == null) {
                        svgHandler = image.cache.getTagHandler("svg").getInstance(new String(image.getBytes(), StandardCharsets.UTF_8),
                                getElement().getDocument().getFontCache());
                    }
                    // The handler gets a square region as wide as the available width, and the
                    // laid-out width and height separately.
                    LayoutRect rect = new LayoutRect(pos, new LayoutSize(availableWidth, availableWidth));
                    context.runHandler(rect, svgHandler, getWidth(), getHeight());
                } catch (ImageFileFormatException ignored) {}
            } else {
                String extras = null;
                if (context.isRtf()) {
                    // For RTF, the `data-rtf-convert` attribute value is passed to `drawImage` as
                    // the extras string.
                    CSSValue type = element.style().getAttribute("data-rtf-convert");
                    if (type != null)
                        extras = type.toString();
                }
                context.drawImage(image, (int) pos.x(), (int) pos.y(), (int) getWidth(), getHeight(), getID(context), getTitle(context), alt, getLang(), extras, isTaggedOutput(context));
            }
            if (hreffed) {
                context.endHyperlink(false, -1);
            }
        }
        context.borderToPrint = -1;
        drawBorders(context);

        if (opacity < 1)
            context.resetOpacity();

        if (transformApplied)
            resetTransform(context);
        context.exitContainer();
        context.exitContainer();

        // Outside by-page markup the image is flushed and dropped after drawing; the next `render`
        // fetches it from the cache again.
        if (!context.isByPageMarkup()) {
            if (image != null)
                image.flush();
            image = null;
        }
        // The next `render` allocates a new ID.
        id = -1;
        return RStatus.OK;
    }


    public float getX() {
        return x;
    }


    /**
     * Returns the baseline as a distance from the box top, used to line the image up in its row.
     * Outside a row, or for bottom, text-bottom and unknown values, it is the outer height. The
     * font baseline comes from the previous row item that has an element, otherwise from this
     * element. For middle and absmiddle with outer height 40 and font baseline 12, it gives (40 +
     * 12) / 2 = 26; if the outer height is not above the font baseline, it gives half the font
     * baseline. For top and text-top it gives the font baseline.
     */
    public int getBaseline(Context context) {
        if (row == null) {
            return getOuterHeight();
        }
        String valign = element.style().getAttributeValue("vertical-align", null);
        Renderer prev;
        float fb;
        if (row != null && (prev = (Renderer) row.getPrevItem(this)) != null && prev.element != null) {
            fb = prev.element.getFontMetrics().getBaseline(context.usesAwt());
        } else {
            fb = element.getFontMetrics().getBaseline(context.usesAwt());
        }
        if ("middle".equalsIgnoreCase(valign) || "absmiddle".equalsIgnoreCase(valign)) {
            if (getOuterHeight() > fb) {
                return (int) ((getOuterHeight() + fb) / 2);
            }
            return (int) (fb / 2);
        }
        if ("bottom".equalsIgnoreCase(valign)) {
            return getOuterHeight();
        }
        if ("text-bottom".equalsIgnoreCase(valign)) {
            return getOuterHeight();
        }
        if ("top".equalsIgnoreCase(valign)) {
            return (int) fb;
        }
        if ("text-top".equalsIgnoreCase(valign)) {
            return (int) fb;
        }
        return getOuterHeight();
    }

    /**
     * Adds the row x, the layout offset x, the absolute wrapper's position when absolutely
     * positioned, and the parent's absolute position; a missing row, offset or wrapper adds 0.
     */
    public int getAbsHorizontalPosition() {
        TargetRenderContext context = (TargetRenderContext) getContext();
        AbsolutePositionedRenderer absWrapper = isAbsPositioned() ? context.getAbsWrapper(this) : null;
        return (row != null ? (int) row.pos.x() : 0) +
                (offset != null ? (int) offset.x() : 0) +
                (absWrapper == null ? 0 : absWrapper.getAbsHorizontalPosition()) +
                getParent().getAbsHorizontalPosition();
    }

    /**
     * The content width from the last `layout`, excluding margins and the other extents.
     */
    public float getWidth() {
        return contentWidth;
    }


    public float getOuterWidth() {
        return outerWidth;
    }

    /**
     * An image has no child renderers: nothing is added, `null` is returned, and the child count
     * is 0.
     */
    public Renderer addChild(Renderer renderer) {
        return null;
    }

    public int getChildrenNumber() {
        return 0;
    }


    /**
     * For a mode above 4 the dump also shows the position, including the in-row x, and the content
     * size.
     */
    public StringBuilder dump(int mode, int indent) {
        StringBuilder indentString = getIndent(indent);
        StringBuilder res = new StringBuilder(indentString);

        res.append("<").append(element==null?"anonymous":(Object) element.getTag());

        if (mode > 4)
            res.append("> ").append(offset.x() + x).append(", ").append(offset.y()).append(" <-")
            .append((int)contentWidth).append("x").append(height).append("->\n");
        else
            res.append(">\n");

        return res;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void assignToRow(RowRenderer row) {
        this.row = row;
    }

    /**
     * Inside an artifact no ID is given and -1 is returned; otherwise one ID is allocated and kept
     * until `render` clears it.
     */
    public int getID(Context context) {
        if (context.inArtifact())
            return -1;
        if (id < 0)
            id = context.getNewID();
        return id;
    }


    /**
     * Counts as a plain space for any text check on the first content character.
     */
    public char getFirstContentChar() {
        return ' ';
    }
}
