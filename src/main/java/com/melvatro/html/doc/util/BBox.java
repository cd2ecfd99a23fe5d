package com.melvatro.html.doc.util;

/**
 * A rectangle given by its corner and its size.
 */
public class BBox {

    public float x;
    public float y;
    public float width;
    public float height;

    public BBox(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
