package com.melvatro.svg.parser;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * A linear or radial gradient as paintutil.Jdk16 paints it. A coordinate whose p flag is set is
 * a fraction of the painted shape's bounding box; the others are user units.
 */
public class Gradient {

    public boolean isLinear;
    /** gradientUnits="userSpaceOnUse": no coordinate is relative to the bounding box. */
    public boolean userSpace;
    /** gradientTransform, or null. */
    public AffineTransform matrix;

    /** Stop colours (with their opacity as alpha) and their offsets, rising from 0 to 1. */
    public List<Color> colors = new ArrayList<Color>();
    public List<Float> positions = new ArrayList<Float>();

    public Float x1, y1, x2, y2;
    public boolean pX1, pY1, pX2, pY2;

    /** Centre, focus and radius of a radial gradient. */
    public Float x, y, fx, fy, radius;
    public boolean pX, pY, pFX, pFY, pR;

}
