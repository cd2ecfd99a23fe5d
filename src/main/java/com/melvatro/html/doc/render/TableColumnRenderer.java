/*
 * Describes one table column, or several through colspan, for width lookups; it refuses children
 * and reports no siblings or next column. A column gets its span and width from a TableColElement
 * or from constructor arguments.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.TableColElement;
import com.melvatro.html.doc.util.Length;

public final class TableColumnRenderer extends BoxRenderer {
    private int colspan = 1;
    private Length width;
    public boolean columnHasCells;

    public TableColumnRenderer(TableColElement element) {
        super(element);
        // The span comes from the element.
        this.colspan = element.span();
    }

    public TableColumnRenderer(int colspan) {
        super((Element) null);
        this.colspan = colspan;
    }

    public TableColumnRenderer(int colspan, Length width) {
        super((Element) null);
        this.colspan = colspan;
        this.width = width;
    }

    /**
     * Columns don't take children: every renderer is rejected with null.
     */
    public Renderer addChild(Renderer renderer) {
        return null;
    }

    public int getChildrenNumber() {
        return 0;
    }

    public int span() {
        return this.colspan;
    }

    public void clearPreferredLogicalWidthsDirtyBits() {
    }

    public boolean isTableColumnGroupWithColumnChildren() {
        return false;
    }

    public Length logicalWidth() {
        // An explicit width given to the constructor comes first, then the col element's width,
        // then UNDEFINED when there is no element.
        if (this.width != null)
            return this.width;
        if (this.element == null)
            return Length.UNDEFINED;
        return ((TableColElement) this.element).getLogicalWidth();
    }

    public Length logicalHeight() {
        if (this.element == null)
            return Length.UNDEFINED;
        return ((TableColElement) this.element).getLogicalHeight();
    }

    public boolean isTableColumn() {
        return true;
    }

    public boolean nextSibling() {
        return false;
    }

    public TableColumnRenderer nextColumn() {
        return null;
    }
}
