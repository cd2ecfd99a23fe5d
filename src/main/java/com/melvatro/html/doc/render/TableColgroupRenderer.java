/*
 * Holds the column renderers of one column group, whose parent is the table. addChild accepts only
 * column renderers whose element isn't display none. For each one it records the column, marks the
 * table as having col elements and asks it to recalculate columns, so the group must be attached
 * to its table first. span comes from the "span" attribute, 1 by default.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CSSName;
import com.melvatro.html.doc.elements.Element;

import java.util.ArrayList;
import java.util.Iterator;

public class TableColgroupRenderer extends BoxRenderer {
    ArrayList<TableColumnRenderer> cols;
    public int span = 1;

    public TableColgroupRenderer() {
        this((Element) null);
    }

    public TableColgroupRenderer(Element element) {
        super(element);
        if (this.element != null)
            this.span = element.style().getIntAttributeValue("span", 1);
    }

    public Renderer addChild(Renderer renderer) {
        // Null renderers, display-none elements and anything that isn't a column return null and
        // aren't added.
        if (renderer != null
                && (renderer.element == null || renderer.element.getDisplayType() != CSSName.NONE)) {
            if (!(renderer instanceof TableColumnRenderer))
                return null;
            if (this.cols == null)
                this.cols = new ArrayList<TableColumnRenderer>();
            this.cols.add((TableColumnRenderer) renderer);
            this.table().hasColElements = true;
            this.table().recalcCols(false);
            renderer.setParent(this);
            return renderer;
        }
        return null;
    }

    public TableRenderer table() {
        return (TableRenderer) this.getParent();
    }

    public int getColNumber() {
        return this.cols == null ? 0 : this.cols.size();
    }

    /**
     * The child count is the column count.
     */
    public int getChildrenNumber() {
        return this.getColNumber();
    }


    public TableColumnRenderer firstCol() {
        return this.cols != null && this.cols.size() != 0 ? this.cols
            .get(0) : null;
    }

   public StringBuilder dump(int mode, int indent){
        StringBuilder indentString = this.getIndent(indent);
        StringBuilder res = new StringBuilder(indentString);
        res.append("<").append(element==null?"anonymous":element.getTag()).append(">\n");
        if (this.cols!=null){
            // Each column is dumped one step deeper than the group's own tag line.
            for (Iterator<TableColumnRenderer> ii = this.cols.iterator(); ii.hasNext();) {
                TableColumnRenderer  tsr = ii.next();
                    res.append(tsr.dump(mode, indent + 1));
            }
        }
        return res;
   }   
   
}
