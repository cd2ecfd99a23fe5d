/*
 * Draws the marker of a list item beside the block content that the parent class lays out; the
 * marker is a bullet image, a numbered or lettered label, or a disc, circle or square. layout
 * picks the marker first: it loads any list-style-image, turns the item's position or explicit
 * value into label text held in index, then runs the block layout and gives an empty item a
 * minimum height. render draws the block content, then places the marker outside or inside the
 * content box according to list-style-position, mirrored for right-to-left blocks. RomanNumeral
 * and AlphaNumeral format the labels, and dump writes a text form of the same marker choice.
 */
package com.melvatro.html.doc.render;

import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.ImageFileFormatException;
import com.melvatro.css.CSSName;
import com.melvatro.css.CSSValue;
import com.melvatro.html.doc.css.CssConstants;
import com.melvatro.html.doc.elements.BranchElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.parser.HtmlTag;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.io.IOException;

public final class ListItemRenderer extends BlockRenderer {

    /**
     * Passed as both descriptive texts of the bullet image to drawImage, with EN_US as its
     * language.
     */
    private static final String LIST_BULLET_IMAGE = "list bullet image";
    private static final String EN_US = "en-US";

    /**
     * Label text including its period, e.g. "3." or ".3" in right-to-left blocks; set in layout,
     * and null when no text label applies.
     */
    public String index;
    
    /**
     * Bullet image set in layout only when the cache finds it; when present it replaces any label
     * or shape.
     */
    public CachedImage image;
    
    /**
     * Marked-content ID of the bullet image; -1 until getID first allocates one.
     */
    protected int id = -1;

    public ListItemRenderer(final Element element) {
        super(element);
    }

    /**
     * Must run before render, which reads the image and index fields this method sets.
     */
    @Override
    public RStatus layout(final ReflowPhase reflowPhase) throws IOException {
        //it is necessary to get image before other layout operations - because of it's height affects height of the list item!
        final String imageURI = element == null ? null : element.style().getAttributeValue("list-style-image", null);
        // A missing attribute, a null cache result, an image marked not found, or a format error
        // all leave image as it was, so a text or shape marker is used instead.
        if (imageURI != null) {
            try {
                final CachedImage i = element.getDocument().getDataCache().getImage(imageURI);
                if (i != null && !i.notFound()) {
                    image = i;
                }
            } catch (ImageFileFormatException ex) {
            }
        }

        final boolean unorderedList;
        {
            final CSSValue type = element == null ? null : element.style().getAttribute("list-style-type");
            // Only these four keywords count as unordered; any other value, including a missing
            // one, takes the numbered path.
            unorderedList = type == CSSName.DISC || type == CSSName.CIRCLE || type == CSSName.SQUARE || type == CSSName.NONE;
            if (!unorderedList) {
                final int num = element.style().getIntAttributeValue("value", -1);
                int numberInParentList;
                // An explicit value is 1-based, so value 5 becomes position 4, the 0-based scale
                // the label code below expects.
                if (num >= 0) {
                    numberInParentList = (short) (num - 1);
                } else {
                    numberInParentList = ((BranchElement) element).getPositionInList();
                }
                // With an image marker no label is built, so index keeps its previous value.
                if (image == null) {
                    // A position below 0, e.g. from value 0, has no letter or Roman form and is
                    // written in decimal.
                    if (type != null && numberInParentList >= 0) {
                        // Letters are 0-based: position 0 gives "a", 25 gives "z", 26 gives "aa".
                        if (type == CSSName.LOWER_ALPHA || type == CSSName.a) {
                            final AlphaNumeral an = new AlphaNumeral(numberInParentList, true);
                            index = an.toString();

                        } else if (type == CSSName.UPPER_ALPHA || type == CSSName.A) {
                            final AlphaNumeral an = new AlphaNumeral(numberInParentList, false);
                            index = an.toString();

                        } else if (type == CSSName.LOWER_ROMAN || type == CSSName.i) {
                            // Roman numerals are 1-based, so position 3 becomes RomanNumeral(4)
                            // and the label "iv"; a position above 3998 makes the constructor
                            // throw NumberFormatException out of layout.
                            final RomanNumeral rn = new RomanNumeral(numberInParentList + 1);
                            index = rn.toString().toLowerCase();

                        } else if (type == CSSName.UPPER_ROMAN || type == CSSName.I) {
                            final RomanNumeral rn = new RomanNumeral(numberInParentList + 1);
                            index = rn.toString();

                        } else if (type == CSSName.DECIMAL) {
                            index = "" + (numberInParentList + 1);

                        } else if (type == CSSName.NONE) {
                            index = null;
                        }
                    } else {
                        // A missing list-style-type also lands here and gets decimal numbering,
                        // e.g. position 0 gives "1".
                        index = "" + (numberInParentList + 1);
                    }
                    // The period is appended in left-to-right blocks ("b.") and prepended in
                    // right-to-left ones (".b").
                    if (index != null) {
                        if (element.getBlock().isRTL()) {
                            index = "." + index;
                        } else {
                            index = index + ".";
                        }
                    }
                }
            }
        }

        final RStatus status = super.layout(reflowPhase);

        // An item that laid out to zero height gets a minimum height for its marker, but only when
        // the next block sibling is absent or another list item; otherwise its height is set to 0.
        if (contentHeight == 0 && getParent() != null) {
            final BoxRenderer nextLineItem = getParent().getNextBlockChild(this);
            if (nextLineItem == null || nextLineItem.style().getDisplayType() == CSSName.LIST_ITEM) {
                if (image != null) {
                    try {
                        final int h = image.getHeight();
                        contentHeight = Math.max(contentHeight, h);
                    } catch (ImageFileFormatException ex) {
                    }
                } else if (unorderedList) { // disc, circle, square
                    // Bullets are fontSize/4 in size, so a 16 px font gives a minimum height of 4.
                    contentHeight = Math.max(contentHeight, getFontSize() / 4f);
                } else {
                    contentHeight = Math.max(contentHeight, style().getLineHeight());
                }
            }
            setHeight((int) contentHeight);
        }
        return status;
    }

    @Override
    public RStatus render() throws IOException {
        // Returns FAILED when the element or its parent is missing.
        final TargetRenderContext context = (TargetRenderContext) getContext();
        if (element == null || element.getParent() == null) {
            return RStatus.FAILED;
        }
        context.rtlMode(getElement().hasRtlContent(), false);
        final String rtlHint = isRTL() || element.isRTL() ? "rtl" : null;

        // With tagged output two list-item structures are opened: this one before the block
        // content and one with first argument -2 before the marker; the normal path closes both at
        // the end, the early return below closes only this first one.
        if (isTaggedOutput(context)) {
            final CSSValue type = element == null ? null : element.style().getAttribute("list-style-type");
            final boolean unorderedList = type == CSSName.DISC || type == CSSName.CIRCLE || type == CSSName.SQUARE || type == CSSName.NONE;
            context.startListItem(0, !unorderedList, null, 0, getTitle(context), contentWidth, contentHeight, getLang(), rtlHint);
        }
        
        final RStatus status = super.render();
        // The marker is drawn inside a container entered at this box's offset, and every return
        // path below calls exitContainer.
        context.enterContainer(offset);

        float pageBreakShift = 0f;
        // The first row's vertical position inside the item, so the marker lines up with the first
        // line of content even when that row starts below the item top.
        if (rows != null && !rows.isEmpty()) {
            final RowRenderer rr = rows.get(0);
            pageBreakShift = rr.pos.y();
        }
        // When the first row begins below the bottom of the current page, no marker is drawn here;
        // page-by-page markup skips this check.
        if (!context.isByPageMarkup() && context.getYOffsetOnPage() + pageBreakShift + 1 > context.getPageHeight()) {
            if (isTaggedOutput(context)) {
                context.endListItem(null, false);
            }
            context.exitContainer();
            return RStatus.OK;
        }

        final LayoutPoint pos = context.getOffsetOnPage();
        final boolean rtl = element.getBlock().isRTL();
        final CSSValue type = element == null ? null : element.style().getAttribute("list-style-type");
        final CSSValue position = element == null ? null : element.style().getAttribute("list-style-position");
        final boolean unorderedList = type == CSSName.DISC || type == CSSName.CIRCLE || type == CSSName.SQUARE || type == CSSName.NONE;

        if (isTaggedOutput(context)) {
            context.startListItem(-2, !unorderedList, null, 0, getTitle(context), contentWidth, contentHeight, getLang(), rtlHint);
        }

        if (image != null) {
            if (position != CSSName.INSIDE) {
                try {
                    int w = image.getWidth();
                    int h = image.getHeight();
                    // The image is scaled to at most the font size in height with its aspect ratio
                    // kept, e.g. a 40×20 image with a 10 px font has ratio 0.5 and is drawn 20×10;
                    // a zero width keeps ratio 1.
                    float ratio = 1;
                    if (w > 0) {
                        ratio = (float) h / (float) w;
                    }
                    if (h > element.getFontSize()) {
                        h = (int) element.getFontSize();
                        w = (int) ((float) h / ratio);
                    }
                    final int xpos;
                    // Outside placement leaves 6 px beyond border and padding: right of the box in
                    // right-to-left blocks, otherwise left of it, with the image width subtracted
                    // so its right edge sits at that gap.
                    if (rtl) {
                        xpos = (int) (pos.x() + getWidth() + 6 + borderRight(contentWidth) + paddingRight(contentWidth));
                    } else {
                        xpos = (int) (pos.x() - 6 - borderLeft(contentWidth) - paddingLeft(contentWidth) - w);
                    }
                    // Centres the image in the element's line height, shifted down to the first
                    // row.
                    final int ypos = (int) (pos.y() + pageBreakShift + (element.getLineHeight() - h) / 2f);
                    if (image != null) {
                        context.drawImage(image, xpos, ypos, w, h, getID(context), LIST_BULLET_IMAGE, LIST_BULLET_IMAGE, EN_US,
                                null, isTaggedOutput(context));
                    }
                } catch (ImageFileFormatException ex) {
                }
            }
        } else {
            int mcid = -1;
            if (isTaggedOutput(context)) {
                mcid = context.getNewID();
                context.startText(null, getOuterWidth(), getOuterHeight(), mcid, getLang(), rtlHint);
            }
            if (!unorderedList) {
                if (index != null && position != CSSName.INSIDE) {
                    int baseline = element != null ? (int) element.getFontMetrics().getBaseline(context.usesAwt()) : 10;
                    baseline += pageBreakShift;
                    final int indexWidth = (int) element.getFontMetrics().getStringWidth(index, context.usesAwt());
                    // The label ends 7 px plus left border and padding before the content edge,
                    // e.g. at x = 100 with no border or padding a 12 px wide label starts at 81;
                    // in right-to-left blocks it starts that gap past the right edge.
                    final int gap = 7 + borderLeft(contentWidth) + paddingLeft(contentWidth);
                    context.setFont(element.getFontMetrics());
                    context.drawString(index, rtl ? pos.x() + getWidth() + gap : pos.x() - gap - indexWidth, pos.y() + baseline);
                }
            } else {
                if (position != CSSName.INSIDE) {
                    renderBullets(context, position, pos, type);
                }
            }
            if (isTaggedOutput(context)) {
                context.endText(mcid);
            }
        }

        // Inside markers start at the content edge shifted by text-indent; for this position only
        // an image or a bullet shape is drawn here.
        if (position == CSSName.INSIDE) {
            if (image != null) {
                try {
                    int w = image.getWidth();
                    int h = image.getHeight();
                    float ratio = 1;
                    if (w > 0) {
                        ratio = (float) h / (float) w;
                    }
                    if (h > element.getFontSize()) {
                        h = (int) element.getFontSize();
                        w = (int) ((float) h / ratio);
                    }
                    final int ind = element.style().getIntAttributeValue("text-indent", 0);
                    final int xpos;
                    if (rtl) {
                        // Mirrors the left-to-right position pos.x + text-indent by counting back
                        // from the right edge.
                        xpos = (int) (pos.x() + getWidth() - 1 - borderLeft(contentWidth) - paddingLeft(contentWidth) - w - ind);
                    } else {
                        xpos = (int) (pos.x() + ind);
                    }
                    final int ypos = (int) (pos.y() + pageBreakShift + (element.getLineHeight() - h) / 2f);
                    if (image != null) {
                        context.drawImage(image, xpos, ypos, w, h, getID(context), LIST_BULLET_IMAGE, LIST_BULLET_IMAGE, EN_US,
                                null, isTaggedOutput(context));
                    }
                } catch (ImageFileFormatException ex) {
                }
            } else {
                if (unorderedList) {
                    renderBullets(context, position, pos, type);
                }
            }
        }
        context.exitContainer();
        // Closes both list-item structures opened above.
        if (isTaggedOutput(context)) {
            context.endListItem(null, false);
            context.endListItem(null, false);
        }
        return status;
    }

    @Override
    public int getBaseline(final Context context) {
        return 0;
    }

    /**
     * Draws a disc, circle or square of side fontSize/4 at the first row, saving and restoring
     * stroke width and the antialiasing hint so later drawing is unaffected; nothing is drawn when
     * getTypeIndex returns -1.
     */
    private void renderBullets(final TargetRenderContext context, final CSSValue position, final LayoutPoint pt, final CSSValue type) {
        final int ind = element.style().getIntAttributeValue("text-indent", 0);
        final int typeIndex = getTypeIndex(type);
        final boolean rtl = element.getBlock().isRTL();
        if (typeIndex >= 0) {
            // Two fifths of the line height in integer arithmetic plus the first row offset, e.g.
            // a 20 px line height gives 8.
            float baseline = (element != null ? (int) element.getLineHeight() * 2 / 5 : 9);
            if (rows != null && !rows.isEmpty()) {
                final RowRenderer rr = rows.get(0);
                baseline += rr.pos.y();
            }
            int size = (int) (getFontSize() / 4f);
            final int xpos;
            if (rtl) {
                // Inside bullets start one bullet size plus text-indent from the content edge;
                // outside ones end 10 px beyond border and padding, e.g. x = 100, size 4 and no
                // border or padding give 86.
                if (position == CSSName.INSIDE) {
                    xpos = (int) (pt.x() + getWidth() - size - ind);
                } else {
                    xpos = (int) (pt.x() + getWidth() + 10 + borderRight(contentWidth) + paddingRight(contentWidth));
                }
            } else {
                if (position == CSSName.INSIDE) {
                    xpos = (int) (pt.x() + size + ind);
                } else {
                    xpos = (int) (pt.x() - 10 - borderLeft(contentWidth) - paddingLeft(contentWidth) - size);
                }
            }
            float strsav = context.getStrokeWidth();
            context.setStroke(new BasicStroke(1));
            if (typeIndex == 0) {
                Object sav = context.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                context.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                context.fillOval(xpos, (int) (pt.y() + baseline), size, size);
                context.setRenderingHint(RenderingHints.KEY_ANTIALIASING, sav);
            } else if (typeIndex == 1) {
                Object sav = context.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                context.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                context.drawOval(xpos, (int) (pt.y() + baseline), size, size);
                context.setRenderingHint(RenderingHints.KEY_ANTIALIASING, sav);
            } else if (typeIndex > 1) {
                // Squares are drawn one pixel larger than the ovals.
                size++;
                context.fillRect(xpos, (int) (pt.y() + baseline), size, size);
            }
            context.setStroke(new BasicStroke(strsav));
        }
    }

    /**
     * Maps disc, circle and square to 0, 1 and 2, and none to -1. With no type it counts UL and OL
     * elements along the unbroken chain of OL, UL and LI elements from the parent renderer's
     * element upward, minus one: one list gives 0 (disc), two give 1 (circle), more give squares.
     */
    private int getTypeIndex(final CSSValue type) {
        int typeIndex = -1;
        if (type == null) {
            for (Element pp = getParent().element; pp != null; pp = pp.getParent()) {
                final HtmlTag tt = pp.getTag();
                if (tt == CssConstants.OL || tt == CssConstants.UL || tt == CssConstants.LI) {
                    if (tt == CssConstants.UL || tt == CssConstants.OL) {
                        typeIndex++;
                    }
                } else {
                    break;
                }
            }
        } else {
            if (type == CSSName.DISC) {
                typeIndex = 0;
            } else if (type == CSSName.CIRCLE) {
                typeIndex = 1;
            } else if (type == CSSName.SQUARE) {
                typeIndex = 2;
            } else if (type == CSSName.NONE) {
            }
        }
        return typeIndex;
    }

    @Override
    public StringBuilder dump(final int mode, final int indent) {
        final CSSValue type = element == null ? null : element.style().getAttribute("list-style-type");
        final CSSValue position = element == null ? null : element.style().getAttribute("list-style-position");
        final boolean unorderedList = type == CSSName.DISC || type == CSSName.CIRCLE || type == CSSName.SQUARE || type == CSSName.NONE;
        // With bit 8 of mode set, a marker line precedes the block dump: "|" before the marker for
        // inside, "%" for an image, the label for outside ordered items, "*", "o" or "#" for disc,
        // circle and square, and "|" after it for outside; an outside disc gives "*|".
        if ((mode & 8) > 0) {
            final StringBuilder indentString = getIndent(indent);
            final StringBuilder res = new StringBuilder(indentString);
            if (position == CSSName.INSIDE) {
                res.append("|");
            }
            if (image != null) {
                res.append("%");
            } else {
                if (!unorderedList) {
                    if (index != null && position != CSSName.INSIDE) {
                        res.append(index);
                    }
                } else {
                    final int typeIndex = getTypeIndex(type);
                    if (typeIndex == 0) {
                        res.append('*');
                    } else if (typeIndex == 1) {
                        res.append('o');
                    } else if (typeIndex > 1) {
                        res.append('#');
                    }
                }
            }
            if (position == CSSName.OUTSIDE) {
                res.append("|");
            }
            res.append('\n');

            res.append(super.dump(mode, indent));
            return res;
        } else {
            return super.dump(mode, indent);
        }
    }

    /**
     * Formats 1 to 3999 as upper-case Roman numerals; the constructor throws NumberFormatException
     * outside that range.
     */
    public static class RomanNumeral {

        private final int num;
        /**
         * Parallel to letters, largest value first, including subtractive pairs such as 900 for
         * "CM".
         */
        private static int[] numbers = {
            1000, 900, 500, 400,
            100, 90, 50, 40,
            10, 9, 5, 4, 1
        };

        private static String[] letters = {
            "M", "CM", "D", "CD",
            "C", "XC", "L", "XL",
            "X", "IX", "V", "IV", "I"
        };

        public RomanNumeral(final int arabic)
                throws NumberFormatException {
            if (arabic < 1) {
                throw
                        new NumberFormatException(
                                "Value of RomanNumeral must be positive.");
            }

            if (arabic > 3999) {
                throw
                        new NumberFormatException(
                                "Maximum number of list items " + 3999 + " is exceeded.");
            }

            num = arabic;
        }

        @Override
        public String toString() {
            String roman = "";
            int N = num;
            // Greedy: each value is taken as often as it fits, e.g. 1994 gives M, CM, XC, IV, so
            // "MCMXCIV".
            for (int i = 0; i < numbers.length; i++) {
                while (N >= numbers[i]) {
                    roman += letters[i];
                    N -= numbers[i];
                }
            }
            return roman;
        }
    }

    /**
     * Formats a 0-based index as one to three letters: 0 is "a", 25 "z", 26 "aa", 701 "zz", 702
     * "aaa"; upper case when lower is false.
     */
    public static class AlphaNumeral {

        private final int num;
        private final boolean lower;

        private static final int range = 1 + 'z' - 'a';

        public AlphaNumeral(final int arabic, final boolean lower)
                throws NumberFormatException {
            // Negative values throw, and so do values above 26³ = 17576.
            if (arabic < 0) {
                throw
                        new NumberFormatException(
                                "Value of AlphaNumeral must be positive.");
            }

            if (arabic > range * range * range) {
                throw
                        new NumberFormatException(
                                "Maximum number of list items " + range * range * range + " is exceeded.");
            }

            num = arabic;
            this.lower = lower;
        }

        @Override
        public String toString() {
            String res = "";
            if (num < range) {
                res += (char) ('a' + (num));
            } else if (num < range * range + range) {
                int num1 = num % range;
                final int num2 = (num / range) - 1;
                res += (char) ('a' + (num2));
                res += (char) ('a' + (num1));
            } else {
                // From 702 three letters: 702 gives num3 = 676/676 − 1 = 0, num2 = (27 − 1) % 26 =
                // 0 and num1 = 0, so "aaa".
                final int num1 = num % range;
                final int num2 = ((num / range) - 1) % range;
                final int num3 = ((num - range) / (range * range)) - 1;
                res += (char) ('a' + (num3));
                res += (char) ('a' + (num2));
                res += (char) ('a' + (num1));
            }
            if (!lower) {
                res = res.toUpperCase();
            }
            return res;
        }
    }

    /**
     * Inside an artifact returns -1 without allocating; otherwise allocates an ID on the first
     * call and returns that same ID afterwards, so each draw of the bullet image shares it.
     */
    public int getID(final Context context) {
        if (context.inArtifact()) {
            return -1;
        }
        if (id < 0) {
            id = context.getNewID();
        }
        return id;
    }
}
