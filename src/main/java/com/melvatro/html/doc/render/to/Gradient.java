/*
 * Holds the two end points and two colors of a gradient in public fields that callers read and
 * change directly.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.html.doc.Color;

public class Gradient {
    public Point point1;
    public Point point2;

    public Color color1;
    public Color color2;

    public Gradient(Point point1, Point point2, Color color1, Color color2) {
        this.point1 = point1;
        this.point2 = point2;
        this.color1 = color1;
        this.color2 = color2;
    }
}
