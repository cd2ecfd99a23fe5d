package com.melvatro.html.doc.util;

/**
 * A mutable rectangle in layout pixels: its top left corner and its size.
 */
public class LayoutRect {

    private float x;
    private float y;
    private float width;
    private float height;

    public LayoutRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public LayoutRect(LayoutPoint location, LayoutSize size) {
        this(location.x(), location.y(), size.width, size.height);
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    /**
     * A copy of the top left corner; moving it does not move the rectangle.
     */
    public LayoutPoint location() {
        return new LayoutPoint(x, y);
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void shiftX(float dx) {
        x += dx;
    }

    public void shiftY(float dy) {
        y += dy;
    }
}
