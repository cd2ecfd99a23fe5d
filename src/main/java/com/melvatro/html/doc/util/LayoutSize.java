/*
 * Width and height change in place through setters; width has no getter, so code in the same
 * package, such as LayoutRect, reads the package-private field directly.
 */
package com.melvatro.html.doc.util;

/**
 * A mutable width and height in layout pixels.
 */
public class LayoutSize {

    float width;
    float height;

    public LayoutSize() {
    }

    public LayoutSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float height() {
        return height;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }
}
