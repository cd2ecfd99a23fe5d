/*
 * Reserves a fixed width and height in a row without an element or any drawing. layout and render
 * do nothing, every padding, margin and border is zero so outer width equals content width, and
 * the baseline sits at the box bottom. The constructor assigns the row directly, and setX places
 * the box along it.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;

public class PlaceholderRenderer extends BoxRenderer implements InlineItem {

    /**
     * Horizontal position in the row, set by setX and shown by dump.
     */
    public float x;
    public int baseline;

    public PlaceholderRenderer(RowRenderer row, float width, int height) {
        // No element is attached; the size comes only from the constructor arguments.
        super(null);
        this.row = row;
        this.contentWidth = width;
        this.height = height;
    }

    @Override
    public RStatus layout(ReflowPhase phase) {
        return RStatus.OK;
    }

    @Override
    public int getBaseline(Context context) {
        return height;
    }

    @Override
    public float getWidth() {
        return contentWidth;
    }

    @Override
    public float getOuterWidth() {
        return contentWidth;
    }

    @Override
    public RStatus render() {
        return RStatus.OK;
    }

    @Override
    public String toString() {
        return "[ ]";
    }

    @Override
    public StringBuilder dump(int mode, int indent) {
        // Below mode 5 a placeholder adds nothing to a dump; otherwise it prints "[ ]" with its x
        // and width.
        if (mode < 5) {
            return new StringBuilder();
        }
        StringBuilder indentString = getIndent(indent);
        String text = toString();
        return new StringBuilder(indentString)
            .append("\"")
            .append(text)
            .append("\" x=")
            .append(x)
            .append(", w=")
            .append(contentWidth)
            .append("\n");
    }

    @Override
    public Renderer addChild(Renderer renderer) {
        return null;
    }

    @Override
    public int getChildrenNumber() {
        return 0;
    }

    /**
     * All padding, margin and border overrides return 0, so the box takes exactly the given width
     * and height.
     */
    @Override
    protected int paddingLeft(float base) {
        return 0;
    }

    @Override
    protected int paddingRight(float base) {
        return 0;
    }

    @Override
    protected int paddingTop(float base) {
        return 0;
    }

    @Override
    protected int paddingBottom(float base) {
        return 0;
    }

    @Override
    protected int marginLeft(float base) {
        return 0;
    }

    @Override
    protected int marginRight(float base) {
        return 0;
    }

    @Override
    protected int marginTop(float base) {
        return 0;
    }

    @Override
    protected int marginBottom(float base) {
        return 0;
    }

    @Override
    protected int borderLeft(float base) {
        return 0;
    }

    @Override
    protected int borderRight(float base) {
        return 0;
    }

    @Override
    protected int borderTop(float base) {
        return 0;
    }

    @Override
    protected int borderBottom(float base) {
        return 0;
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public void setX(float x) {
        this.x = x;
    }

    @Override
    public void assignToRow(RowRenderer row) {
        this.row = row;
    }

    @Override
    public char getFirstContentChar() {
        return ' ';
    }
}
