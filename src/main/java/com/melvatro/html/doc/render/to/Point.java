package com.melvatro.html.doc.render.to;

/**
 * A point of a drawing, such as an end of a gradient.
 */
public class Point {

    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float distance(Point p) {
        return (float) Math.hypot(p.x - x, p.y - y);
    }
}
