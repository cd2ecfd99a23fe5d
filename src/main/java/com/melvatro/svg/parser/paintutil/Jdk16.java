/*
 * Turns a parsed SVG gradient into a Java2D gradient paint and installs it on the canvas with
 * setPaint. Color stops and offsets are first copied from the gradient's lists into arrays. Each
 * coordinate is then resolved against the shape's bounding box (origin xx, yy and size width,
 * height) when its percent flag is set. The result is a LinearGradientPaint or RadialGradientPaint
 * with no cycling. The gradient's matrix is passed along as the paint transform when present.
 */
package com.melvatro.svg.parser.paintutil;

import com.melvatro.svg.parser.Gradient;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;

public class Jdk16 {

    public static void applyShader(Gradient gr, float xx, float yy, float width, float height, Graphics2D canvas) {
        // Java2D multiple-gradient paints reject fewer than two stops, so the canvas keeps its
        // current paint instead.
        if (gr.colors.size() < 2 || gr.positions.size() < 2) {
            return;
        }
        Color[] colors = new Color[gr.colors.size()];
        for(int i = 0; i < colors.length; i++ ) {
            colors[i] = gr.colors.get(i);
        }

        float[] positions = new float[gr.positions.size()];
        for(int i = 0; i< positions.length; i++) {
            // A null offset leaves that slot at the array default of 0f.
            Object o = gr.positions.get(i);
            if (o != null) {
                positions[i] = ((Float)o).floatValue();
            }
        }

        if (gr.isLinear) {
            // A percent value is a fraction of the box plus the box origin, for example x1 = 0.5,
            // width = 200, xx = 10 gives 110. Otherwise the value is used as an absolute
            // coordinate.
            float x1 = gr.pX1 ? gr.x1.floatValue() * width + xx : gr.x1.floatValue();
            float y1 = gr.pY1 ? gr.y1.floatValue() * height + yy : gr.y1.floatValue();
            float x2 = gr.pX2 ? gr.x2.floatValue() * width + xx : gr.x2.floatValue();
            float y2 = gr.pY2 ? gr.y2.floatValue() * height + yy : gr.y2.floatValue();
            LinearGradientPaint g;
            if (gr.matrix != null) {
                Point2D start = new Point2D.Float(x1, y1);
                Point2D end = new Point2D.Float(x2, y2);
                // Only this constructor accepts a gradient transform, and it also needs the color
                // space, given here as sRGB.
                g = new LinearGradientPaint(start, end, positions, colors, MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB, gr.matrix);
            } else {
                g = new LinearGradientPaint(x1, y1, x2, y2, positions, colors, MultipleGradientPaint.CycleMethod.NO_CYCLE);
            }
            canvas.setPaint(g);
        } else {
            // Radial percent values are scaled by the box size only, because the origin xx, yy is
            // added when the center and focus points are built. That offset applies to absolute
            // values too, so x = 0.5, width = 200, xx = 10 puts the center at 110.
            float x = gr.pX ? gr.x.floatValue() * width : gr.x.floatValue();
            float y = gr.pY ? gr.y.floatValue() * height : gr.y.floatValue();
            float fx = gr.pFX ? gr.fx.floatValue() * width : gr.fx.floatValue();
            float fy = gr.pFY ? gr.fy.floatValue() * height : gr.fy.floatValue();
            // A percent radius is scaled by the width alone, whatever the box height.
            float r = gr.pR ? gr.radius.floatValue() * width : gr.radius.floatValue();
            // RadialGradientPaint rejects a radius that is not positive, so the canvas keeps its
            // current paint.
            if (r <= 0) {
                return;
            }
            RadialGradientPaint g;
            if (gr.matrix != null) {
                Point2D center = new Point2D.Float(xx + x, yy + y);
                Point2D focus = new Point2D.Float(xx + fx, yy + fy);
                g = new RadialGradientPaint(center, r, focus, positions, colors, MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB, gr.matrix);
            } else {
                g = new RadialGradientPaint(xx + x, yy + y, r, xx + fx, yy + fy, positions, colors, MultipleGradientPaint.CycleMethod.NO_CYCLE);
            }
            canvas.setPaint(g);
        }
    }
}
