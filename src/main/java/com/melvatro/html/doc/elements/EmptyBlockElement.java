/*
 * Base for childless box elements: it reports no children, drops added ones and returns null from
 * getChildren, while resolving its own width, height, borders, margins and paddings from the
 * style. Each box value is computed on first request and cached in a field, so style changes made
 * after that first call are not seen. Subclasses pass the display name through the constructor and
 * may replace getPaddings, which is why paddings, borders and display are protected.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CSSName;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.util.BoxLengths;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlTag;

import java.util.Vector;

public class EmptyBlockElement extends AbstractElement {
    /**
     * Filled on the first getLogicalWidth call; if the style lookup yields null the field stays
     * null and the lookup runs again on the next call.
     */
    private Length width;
    private Length height;
    /**
     * Protected so that subclasses overriding getPaddings, such as TableCellElement, fill and read
     * the same cache.
     */
    protected BoxLengths paddings;


    /**
     * Cached result of getMargins, null until its first call.
     */
    private BoxLengths margins;


    protected CSSName display;
    protected BoxLengths borders;

    public EmptyBlockElement(BranchElement parent, Style props,
            HtmlTag tag, CSSName disp, Document document) {
        super(parent, props, tag, document);
        this.display = disp;
    }

    public boolean isLeaf() {
        return true;
    }




    @Override
    public Element getChildAt(int i) {
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public boolean hasChildTags() {
        return false;
    }

    /**
     * Returns null rather than an empty list, so any caller iterating children must check for null
     * first, as SelectElement.getOption does.
     */
    @Override
    public Vector getChildren() {
        return null;
    }

    /**
     * Added elements are discarded, which keeps getChildCount at 0.
     */
    @Override
    public void addChild(Element e) {
    }

    public Length getLogicalWidth() {
        if (this.width == null) {
            this.width = style().getLengthAttributeValue("width");
        }
        return this.width;
    }

    public Length getLogicalHeight() {
        if (this.height == null) {
            this.height = style().getLengthAttributeValue("height");
        }
        return this.height;
    }

    public String getContent() {
        return "";
    }

    /**
     * Goes through getBorders, so the first call also builds and caches the border box.
     */
    public boolean hasBorders() {
        return !getBorders().undefined();
    }

    public BoxLengths getBorders() {

        // Each side is converted independently from its border-*-width value and passed to
        // BoxLengths.instance in left, top, right, bottom order.
        if (borders == null) {
            Length left = objectToLength(style().getAttributeObject("border-left-width"), keepPhysicalUnits());
            Length right = objectToLength(style().getAttributeObject("border-right-width"), keepPhysicalUnits());
            Length top = objectToLength(style().getAttributeObject("border-top-width"), keepPhysicalUnits());
            Length bottom = objectToLength(style().getAttributeObject("border-bottom-width"), keepPhysicalUnits());
            borders = BoxLengths.instance(
                    left, top, right, bottom
            );
        }
        return borders;
    }


    public BoxLengths getMargins() {

        if (margins == null) {
            // Table cells and rows get BoxLengths.UNDEFINED without reading any margin property.
            if (this instanceof TableCellElement || this instanceof TableRowElement)
                margins = BoxLengths.UNDEFINED;
            else {
                Object end = style().getAttributeObject("margin-inline-end");
                Object start = style().getAttributeObject("margin-inline-start");
                Object left = style().getAttributeObject("margin-left");
                Object right = style().getAttributeObject("margin-right");
                Length mright = null, mleft = null;
                // The checks run in the order inline-start, left, inline-end, right, and a later
                // non-null value replaces an earlier one on the same side. Example, left-to-right:
                // inline-start 5px, margin-left 10px, inline-end 3px gives left 10px and right
                // 3px. In right-to-left text inline-start fills the right side and inline-end the
                // left side.
                if (start != null) {  //logical
                    if (isRTL()) mright = objectToLength(start, keepPhysicalUnits());
                    else mleft = objectToLength(start, keepPhysicalUnits());
                }
                if (left != null) {   //physical
                    mleft = objectToLength(left, keepPhysicalUnits());
                }
                if (end != null) {    //logical
                    if (isRTL()) mleft = objectToLength(end, keepPhysicalUnits());
                    else mright = objectToLength(end, keepPhysicalUnits());
                }
                if (right != null) {  //physical
                    mright = objectToLength(right, keepPhysicalUnits());
                }
                // A side that no property set is converted from null, so it holds whatever
                // objectToLength returns for a missing value instead of staying null.
                if (mleft == null) mleft = objectToLength(null, keepPhysicalUnits());
                if (mright == null) mright = objectToLength(null, keepPhysicalUnits());

                Object mtop = style().getAttributeObject("margin-top");
                Object mbottom = style().getAttributeObject("margin-bottom");
                // For the block axis the physical property wins when present and
                // margin-block-start or margin-block-end is only a fallback; direction plays no
                // part here.
                Length top = objectToLength(
                        mtop != null ? mtop : style().getAttributeObject("margin-block-start"), keepPhysicalUnits()
                );
                Length bottom = objectToLength(
                        mbottom != null ? mbottom : style().getAttributeObject("margin-block-end"), keepPhysicalUnits()
                );

                margins = BoxLengths.instance(mleft, top, mright, bottom);
            }
        }
        return margins;
    }


    /**
     * Goes through getPaddings, so an overriding subclass such as TableCellElement decides the
     * answer.
     */
    public boolean hasPaddings() {
        return !this.getPaddings().undefined();
    }

    /**
     * Same order of precedence as getMargins: logical inline-start and inline-end first, then the
     * physical sides override them.
     */
    public BoxLengths getPaddings() {
        if (this.paddings == null) {
            Length pright = null, pleft = null;
            Object end = style().getAttributeObject("padding-inline-end");
            Object start = style().getAttributeObject("padding-inline-start");
            Object left = style().getAttributeObject("padding-left");
            Object right = style().getAttributeObject("padding-right");

            if (start != null) {  //logical
                if (isRTL()) pright = objectToLength(start, keepPhysicalUnits());
                else pleft = objectToLength(start, keepPhysicalUnits());
            }
            if (left != null) {   //physical
                pleft = objectToLength(left, keepPhysicalUnits());
            }
            if (end != null) {    //logical
                if (isRTL()) pleft = objectToLength(end, keepPhysicalUnits());
                else pright = objectToLength(end, keepPhysicalUnits());
            }
            if (right != null) {  //physical
                pright = objectToLength(right, keepPhysicalUnits());
            }

            if (pleft == null) pleft = objectToLength(null, keepPhysicalUnits());
            if (pright == null) pright = objectToLength(null, keepPhysicalUnits());

            Object ptop = style().getAttributeObject("padding-top");
            Object pbottom = style().getAttributeObject("padding-bottom");
            // Unlike getMargins, the block-axis fallbacks pass Length.UNDEFINED as the default
            // argument to the style lookup.
            Length top = objectToLength(
                    ptop != null ? ptop : style().getAttributeObject("padding-block-start", Length.UNDEFINED), keepPhysicalUnits()
            );
            Length bottom = objectToLength(
                    pbottom != null ? pbottom : style().getAttributeObject("padding-block-end", Length.UNDEFINED), keepPhysicalUnits()
            );

            this.paddings = BoxLengths.instance(pleft, top, pright, bottom);
        }
        return this.paddings;
    }
}
