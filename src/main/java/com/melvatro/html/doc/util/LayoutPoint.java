/*
 * Holds an x and y that callers move in place rather than replace; every mutator changes this
 * instance, so anyone sharing one point sees its moves.
 */
package com.melvatro.html.doc.util;

/**
 * A mutable position in layout pixels.
 */
public class LayoutPoint {

    private float x;
    private float y;

    public LayoutPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void shiftX(float dx) {
        x += dx;
    }

    public void shiftY(float dy) {
        y += dy;
    }

    /**
     * If p is this same point, both coordinates double, so (2, 3) becomes (4, 6).
     */
    public void shift(LayoutPoint p) {
        x += p.x;
        y += p.y;
    }

    /**
     * Undoes {@link #shift(LayoutPoint)} with the same point.
     */
    public void unshift(LayoutPoint p) {
        x -= p.x;
        y -= p.y;
    }
}
