/*
 * Draws a page number as a childless inline box within a row. The text starts as "???" and is
 * replaced by updateContent, which also resizes the box. layout measures the text with the
 * element's font metrics and sets the box offset. render pushes a stack of container shifts for
 * relative position, super/sub alignment, horizontal offset and baseline, then draws the
 * background, the string, decoration lines and borders, and pops each shift it pushed. render
 * reads row and x, so assignToRow and setX must have run first.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CSSName;
import com.melvatro.fonts.CachedFontMetrics;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.doc.util.Length;

public final class PageNumberRenderer extends BoxRenderer implements InlineItem {

    /**
     * Position of the box inside its row, set by setX and added to the page x for the background,
     * text, decoration lines and borders.
     */
    private float x;
    /**
     * Copied from the context in layout and passed to the font metrics, so widths measured before
     * the first layout use false.
     */
    private boolean useAwt;
    /**
     * Initial text whose width is measured until updateContent sets the real number.
     */
    private String text = "???";

    public PageNumberRenderer(Element element) {
        super(element);
    }

    @Override
    public int getOuterMinWidth(float base) {
        return getMinWidth(base) + horizontalExtent(base);
    }

    @Override
    public int getMinWidth(float base) {
        // The result is the largest of a fixed min-width, a fixed width (floats only) and the
        // measured text width, plus the border and padding extent. For example, min-width 20 and
        // text width 14 give 20 plus the extent; percent or calc min-widths are ignored.
        int width = 0;
        Length wo = getMinWidthObj();
        if (!wo.isAuto() && !wo.isPercentOrCalculated()) {
            width = wo.computeIntValue(base, element);
        }
        if (isFloating()) {
            wo = getWidthObj();
            if (!wo.isAuto()) {
                width = Math.max(width, wo.computeIntValue(base, element));
            }
        }
        CachedFontMetrics fm = element.getFontMetrics();
        // The cast drops the fraction, so a text width of 14.7 counts as 14.
        width = Math.max(width, (int) fm.getStringWidth(text, useAwt));
        return width + verticalBorderAndPaddingExtent(base);
    }

    @Override
    public RStatus layout(ReflowPhase phase) {
        Context context = getContext();
        useAwt = context.usesAwt();
        availableWidth = (int) context.getContainerWidth();
        float rw = getMinWidth(contentWidth);
        float rh = element.getLineHeight();
        RStatus status = adjustBoxSizes(context, rw, rh, false);
        offset = new LayoutPoint(horizontalOffset(availableWidth), verticalOffset(availableWidth));
        checkForPageBreaks(context);
        return status;
    }

    @Override
    public RStatus render() {
        TargetRenderContext context = (TargetRenderContext) getContext();
        boolean shifted = false;
        // The shift is applied only when the parent is not itself relatively positioned; left and
        // top both resolve against availableWidth.
        if (isRelPositioned() && !element.getParent().isRelPositioned()) {
            Length l = element.style().getLengthAttributeValue("left");
            int left = l.computeIntValue(availableWidth, element);
            l = element.style().getLengthAttributeValue("top");
            int top = l.computeIntValue(availableWidth, element);
            LayoutPoint relShift = new LayoutPoint(left, top);
            context.enterContainer(relShift);
            shifted = true;
        }

        boolean valigned = false;
        CSSName va = element.style().getOwnAttribute("vertical-align");
        if (va == CSSName.SUPER) {
            // Negative y moves up: a 10-unit font raises the text by 4.
            LayoutPoint relShift = new LayoutPoint(0,-getFontSize() * 2 / 5);
            context.enterContainer(relShift);
            valigned = true;
        }
        if (va == CSSName.SUB) {
            // A 12-unit font lowers the text by 4.
            LayoutPoint relShift = new LayoutPoint(0,getFontSize() / 3);
            context.enterContainer(relShift);
            valigned = true;
        }

        // Replaces the layout offset with one that has zero vertical part, so only the horizontal
        // offset is applied here.
        offset = new LayoutPoint(horizontalOffset(availableWidth), 0);
        context.enterContainer(offset);

        // Outside by-page markup, a box shorter than a page whose bottom would pass the page end
        // is not drawn. For example, page height 800, y 790 and height 20 give 810 > 800, so
        // containers are unwound and a non-OK status is returned.
        if (!context.isByPageMarkup()
                && getOuterHeight() < context.getFullPageHeight()
                && context.getOffsetOnPage().y() + getOuterHeight() > context.getFullPageHeight()) {
            RStatus status = new RStatus(1, context, 0);
            context.exitContainer();
            if (isRelPositioned() && !element.getParent().isRelPositioned()) {
                context.exitContainer();
            }
            if (valigned) {
                context.exitContainer();
            }
            return status;
        }

        // Moves the box so its baseline meets the row baseline: row baseline 15 and own baseline
        // 12 shift it down by 3.
        LayoutPoint baselineShift = new LayoutPoint(0, row.getBaseline() - getBaseline(context));
        context.enterContainer(baselineShift);
        LayoutPoint rowOffset = new LayoutPoint(x, 0);
        // The background is painted only when the parent has no display type, and is moved right
        // by x.
        if (element != null && element.getParent() != null && element.getParent().getDisplayType() == null) {
            context.enterContainer(rowOffset);
            fillBackground(context);
            context.exitContainer();
        }
        // A color set on the element replaces the context color for this text only and is restored
        // after the lines are drawn.
        Color color = element.style().getColorAttributeValue("color", null);
        Color savedColor = null;
        if (color != null) {
            savedColor = context.getColor();
            context.setColor(color);
        }
        context.setFont(element.getFontMetrics());
        // A second shift down to the box baseline makes pagePos.y the baseline at which drawString
        // places the text.
        baselineShift = new LayoutPoint(0, getBaseline(context));
        context.enterContainer(baselineShift);
        LayoutPoint pagePos = context.getOffsetOnPage();
        int textRight = (int) (pagePos.x() + x + getWidth());
        context.drawString(
            text,
            (int) (pagePos.x() + x),
            (int) pagePos.y()
        );
        // Decoration lines end one unit before the box's right edge: with x 10 and width 30 they
        // end at page x + 39.
        textRight = (int) (pagePos.x() + x + getWidth() - 1);
        int decoWidth = textRight;
        // text-decoration bit flags: 1, 2 and 4 select lines at different heights relative to the baseline
        int decoStyle = getDecoration();
        if ((decoStyle & 1) > 0) {
            int linepos = (int) (pagePos.y() + 2);
            context.drawLine(
                (int) (pagePos.x() + x),
                linepos,
                decoWidth,
                linepos
            );
        }
        if ((decoStyle & 2) > 0) {
            // Bit 2 draws a line a third of the font size above the baseline, for example 4 above
            // for a 12-unit font.
            int linepos = (int) (pagePos.y() - getFontSize() / 3);
            context.drawLine(
                (int) (pagePos.x() + x),
                linepos,
                decoWidth,
                linepos
            );
        }
        if ((decoStyle & 4) > 0) {
            // Bit 4 draws a line five sixths of the font size plus one above the baseline, for
            // example 11 above for a 12-unit font.
            int linepos = (int) (pagePos.y() - getFontSize() * 5 / 6 - 1);
            context.drawLine(
                (int) (pagePos.x() + x),
                linepos,
                decoWidth,
                linepos
            );
        }
        if (savedColor != null) {
            context.setColor(savedColor);
        }
        // Leaves the text-baseline shift; borders are then drawn at the row offset, and the next
        // two exits undo the row-baseline shift and the horizontal offset, in reverse order of
        // entry.
        context.exitContainer();
        context.enterContainer(rowOffset);
        drawBorders(context);
        context.exitContainer();
        context.exitContainer();
        context.exitContainer();

        if (shifted) {
            context.exitContainer();
        }
        if (valigned) {
            context.exitContainer();
        }

        return RStatus.OK;
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public int getBaseline(Context context) {
        return verticalOffset(contentWidth) + getHeight();
    }

    @Override
    public float getWidth() {
        return contentWidth;
    }

    @Override
    public float getOuterWidth() {
        return outerWidth;
    }

    @Override
    public Renderer addChild(Renderer renderer) {
        return null;
    }

    @Override
    public int getChildrenNumber() {
        return 0;
    }

    @Override
    public StringBuilder dump(int mode, int indent) {
        StringBuilder indentString = getIndent(indent);
        StringBuilder res = new StringBuilder(indentString);
        res
            .append("<")
            .append(element == null ? "anonymous" : element.getTag());
        if (mode > 4) {
            res
                .append("> ")
                .append(offset.x() + x)
                .append(", ")
                .append(offset.y() + row.baseline - getBaseline(null))
                .append(" <-")
                .append((int) contentWidth)
                .append("x")
                .append(height)
                .append("-> ")
                ;
        } else {
            res.append("> ");
        }
        int fontBaseline = (int) element.getFontMetrics().getBaseline(true);
        fontBaseline += (height - fontBaseline) / 2;
        res
            .append(indentString)
            .append(text)
            .append('\n');
        return res;
    }

    @Override
    public void setX(float x) {
        this.x = x;
    }

    @Override
    public void assignToRow(RowRenderer row) {
        this.row = row;
    }

    /**
     * The "of" style attribute names the target whose page number is shown; without it the result
     * is null.
     */
    public String getDestination() {
        CSSName name = element.style().getOwnAttribute("of");
        if (name != null) {
            return name.toString();
        }
        return null;
    }

    /**
     * Sets the text to the decimal number, so 12 becomes "12", and reruns adjustBoxSizes so the
     * box fits the new width; the returned status is discarded and offset is left unchanged.
     */
    public void updateContent(Context context, int pageNumber) {
        text = ""+pageNumber;
        float rw = getMinWidth(contentWidth);
        float rh = element.getLineHeight();
        adjustBoxSizes(context, rw, rh, false);
    }

    @Override
    public char getFirstContentChar() {
        return ' ';
    }
}
