package com.melvatro;

/**
 * Units the page size and margin constructors accept. Lengths are kept in points (1/72 inch); a
 * pixel is 1/1.35 point, the ratio the renderers use between layout pixels and points.
 */
public final class Dimensions {

    public enum Units {
        PT(1f),
        MM(72f / 25.4f),
        PX(1f / 1.35f);

        private final float points;

        Units(float points) {
            this.points = points;
        }

        public float toPoints(float value) {
            return value * points;
        }
    }

    private Dimensions() {
    }
}
