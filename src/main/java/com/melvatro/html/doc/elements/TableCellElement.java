/*
 * Table cell that resolves its column and row spans on first use, finds its enclosing table and
 * derives default paddings from that table's cellpadding. Spans are cached in int fields where a
 * value below 1 means not yet computed, so storing 0 or less causes a fresh read from the style on
 * the next call. Padding is cached in the inherited paddings field, just as EmptyBlockElement
 * does.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CSSName;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.util.BoxLengths;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlConstants;
import com.melvatro.html.parser.HtmlTag;

public final class TableCellElement extends TablePartElement {
    private int colspan;
    private int rowspan;

    /**
     * Upper bound shared by both spans, which are clamped into the range 1 to 8190.
     */
    private final static int maxColspan = 8190;
    private final static int maxRowspan = 8190;

    public TableCellElement(BranchElement parent, Style props, HtmlTag tag,
            CSSName disp, Document document, boolean implicit) {
        super(parent, props, tag, disp, document, implicit);
    }

    public int colSpan() {
        if (this.colspan < 1) {
            // Example: colspan 0 gives 1, colspan 3 gives 3, and colspan 20000 gives 8190.
            this.colspan = Math.max(1, Math.min(style().getOwnIntAttributeValue("colspan"), maxColspan));
        }
        return this.colspan;
    }

    public int rowSpan() {
        if (this.rowspan < 1) {
            this.rowspan = Math.max(1, Math.min(style().getOwnIntAttributeValue("rowspan"), maxRowspan));
        }
        return this.rowspan;
    }

    /**
     * Stores r without clamping; a value below 1 makes rowSpan read the style again.
     */
    public void setRowSpan(int r) {
        this.rowspan = r;
    }

    /**
     * Counts the earlier TD and TH siblings, so the first cell gets index 0; returns -1 when the
     * parent is missing or is not a TR.
     */
    int cellIndex() {
        int index = 0;
        if (getParent() == null || getParent().getTag() != HtmlConstants.TR)
            return -1;
        for (Element node = previousSibling(); node != null; node = node.previousSibling()) {
            if (node.getTag() == HtmlConstants.TD || node.getTag() == HtmlConstants.TH) {
                index++;
            }
        }
        return index;
    }

    /**
     * Checks this element and at most five ancestors; a table nested deeper than that, or no table
     * at all, yields null.
     */
    private TableElement getTable() {
        BranchElement parent = this;
        int depth = 0;
        while (parent != null) {
            if (parent instanceof TableElement) return (TableElement) parent;
            if (depth++ > 4) return null;
            parent = parent.getParent();
        }
        return null;
    }

    public BoxLengths getPaddings() {
        if (this.paddings == null) {
            TableElement t = getTable();
            // The default padding is Length.DEFAULT_1 only for a TD or TH inside a found table,
            // otherwise DEFAULT_0. A cellpadding attribute on the table replaces that default, and
            // each padding-* value set on the cell replaces it for its own side. Logical padding
            // properties are not read here.
            Length tp = t != null && (getTag() == HtmlConstants.TD || getTag() == HtmlConstants.TH) ? Length.DEFAULT_1 : Length.DEFAULT_0;
            if (t != null) {
                tp = objectToLength(t.style().getAttributeObject("cellpadding", tp), keepPhysicalUnits());
            }
            Object p = style().getAttributeObject("padding-left");
            Length left = p == null ? tp : objectToLength(p, keepPhysicalUnits());
            p = style().getAttributeObject("padding-right");
            Length right = p == null ? tp : objectToLength(p, keepPhysicalUnits());
            p = style().getAttributeObject("padding-top");
            Length top = p == null ? tp : objectToLength(p, keepPhysicalUnits());
            p = style().getAttributeObject("padding-bottom");
            Length bottom = p == null ? tp : objectToLength(p, keepPhysicalUnits());
            this.paddings = BoxLengths.instance(left, top, right, bottom);
        }
        return this.paddings;
    }



    String abbr() {
        return style().getAttributeValue("abbr", null);
    }

    String axis() {
        return style().getHtmlAttribute("axis");
    }

    String headers() {
        return style().getHtmlAttribute("headers");
    }

    /**
     * Clamps into 1 to 8190 like the lazy reader, so a later colSpan call keeps this value.
     */
    void setColSpanForBindings(int n) {
        this.colspan = Math.max(1, Math.min(n, maxColspan));
    }

    void setRowSpanForBindings(int n) {
        this.rowspan = Math.max(1, Math.min(n, maxRowspan));
    }

    String scope() {
        return null;
    }

    void setScope(String text) {
    }

    TableCellElement cellAbove() {
        return null;
    }
}
