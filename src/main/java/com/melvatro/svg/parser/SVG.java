/*
 * Pairs a BufferedImage with a bounds rectangle, and with limits once setLimits has been called.
 * createGraphics draws straight into the held image, so anything painted through it appears in
 * getPicture's result.
 */
package com.melvatro.svg.parser;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class SVG {

    private BufferedImage image;
    private Rectangle bounds;
    private Rectangle limits;


    SVG (BufferedImage picture, Rectangle bounds) {

        image = picture;
        this.bounds = bounds;

    }

    /**
     * limits stays null until this package-private setter is called.
     */
    void setLimits (Rectangle limits) {
        this.limits = limits;
    }

    public Graphics2D createGraphics () {

        return (Graphics2D) image.getGraphics();

    }

    public BufferedImage getPicture () {

        return image;

    }

    public Rectangle getBounds () {

        return bounds;

    }

    public Rectangle getLimits () {

        return limits;

    }

}
