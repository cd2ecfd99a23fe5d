/*
 * Renders inline SVG with the program's own SVGParser. Sizes come from a preparse of the inner
 * code. paint passes the markup, with entities replaced, to SVGParser.render on a clipped and
 * translated device. createSvgParser supplies a fresh parser for each measurement and paint; its
 * font lookup uses the PDF font cache on PdfGraphics2D and AWT fonts otherwise. Stderr output
 * during preparse and render is captured and logged.
 */
package com.melvatro.plugins;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.css.util.StderrRedirector;
import com.melvatro.fonts.CachedFontMetrics;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.SpecialFontMetrics;
import com.melvatro.html.doc.render.to.PdfGraphics2D;
import com.melvatro.svg.parser.SVGParser;
import com.melvatro.util.Commons;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.util.StringTokenizer;

public class MELVATROSvgCustomTag
        extends CustomTag {


    /**
     * Short.MIN_VALUE is below the threshold of 2 tested by getWidth and getHeight, so the first
     * call measures.
     */
    public MELVATROSvgCustomTag() {
        width = Short.MIN_VALUE;
        height = Short.MIN_VALUE;
    }

    public MELVATROSvgCustomTag(String code, FontCache fontCache, CustomTag prime) {
        super(code, fontCache, prime);
        width = Short.MIN_VALUE;
        height = Short.MIN_VALUE;
    }

    @Override
    public CustomTag getInstance(String code, FontCache fontCache) {
        return new MELVATROSvgCustomTag(code, fontCache, this);
    }

    @Override
    public boolean isEmptyTag() {
        return false;
    }

    @Override
    public int getWidth(int base) {
        // Re-measures whenever width is below 2. This covers the unset marker and also a failed or
        // tiny result, so a width of 0 or 1 triggers a fresh preparse on every call.
        if (width < 2) {
            SVGParser parser = createSvgParser();
            StderrRedirector redirector = StderrRedirector.redirect(Thread.currentThread());
            try {
                // The markup is fed as UTF-8 bytes, and base is passed for both size arguments.
                // Both fields are truncated from the parser's float size.
                parser.preparse(new ByteArrayInputStream(getInnerCode().getBytes("UTF-8")), base, base);
                width = (int) parser.width;
                height = (int) parser.height;
            } catch (Exception e) {
                log(LOG_PARSE, e.getMessage());
                // Any failure zeroes both sizes; the captured stderr below is logged in either
                // case.
                width = 0;
                height = 0;
            }
            StringBuilder sb = StderrRedirector.finish(redirector);
            if (sb.length() > 0) {
                log(LOG_PARSE, sb.toString());
            }
        }
        return width;
    }

    @Override
    public int getHeight(int base) {
        // Same as getWidth, keyed on height; either call fills both fields.
        if (height < 2) {
            SVGParser parser = createSvgParser();
            StderrRedirector redirector = StderrRedirector.redirect(Thread.currentThread());
            try {
                parser.preparse(new ByteArrayInputStream(getInnerCode().getBytes("UTF-8")), base, base);
                width = (int) parser.width;
                height = (int) parser.height;
            } catch (Exception e) {
                log(LOG_PARSE, e.getMessage());
                width = 0;
                height = 0;
            }
            StringBuilder sb = StderrRedirector.finish(redirector);
            if (sb.length() > 0) {
                log(LOG_PARSE, sb.toString());
            }
        }
        return height;
    }


    @Override
    public void paint(float x, float y, float width, float height, float containerWidth, float containerHeight, Graphics2D g) {
        StderrRedirector redirector = StderrRedirector.redirect(Thread.currentThread());
        try {
        	if (g instanceof PdfGraphics2D) {
        		((PdfGraphics2D) g).context.pushGContext();
        	}
            // Resets to identity, then clips and translates to the box, so render draws at origin
            // 0,0. x and y are truncated, e.g. 10.7 becomes 10.
            g.setTransform(new AffineTransform());
            g.setClip((int) x, (int) y, (int) width, (int) height);
            g.translate((int) x, (int) y);
            // Entities are replaced before rendering, and the container sizes are truncated to
            // int.
            SVGParser.render(Commons.replaceEntities(getInnerCode(), true), 0, 0, width, height, (int)containerWidth, (int)containerHeight, g, createSvgParser());
        } catch (Exception e) {
            log(LOG_PARSE, e.getMessage());
        } finally {
            StringBuilder sb = StderrRedirector.finish(redirector);
            if (sb.length() > 0) {
                log(LOG_PARSE, sb.toString());
            }

            // Runs in finally, so the clip is cleared and the PDF context pushed above is popped
            // even when render throws.
            g.setClip(null);
        	if (g instanceof PdfGraphics2D) {
        		((PdfGraphics2D) g).context.popGContext();
        	}
        }
    }

    /**
     * Each call builds a new anonymous parser that overrides setFont.
     */
    public static SVGParser createSvgParser() {
        return new SVGParser() {
            @Override
            public FontMetrics setFont(Graphics2D device, String fontName, Float fontSize, String fontStyle, String fontWeight, String text, boolean idleMode) {
                // A missing size defaults to 16; others are truncated, e.g. 12.9 becomes 12.
                int size = fontSize != null ? fontSize.intValue() : 16;
                int style = 0;
                // Only "bold" or "bolder" set bold and only "italic" sets italic; values such as
                // "600" or "oblique" stay plain.
                if (fontWeight != null && (fontWeight.equals("bold") || fontWeight.equals("bolder"))) {
                    style |= Font.BOLD;
                }
                if (fontStyle != null && fontStyle.equals("italic")) {
                    style |= Font.ITALIC;
                }
                // A null or empty family falls back to Times New Roman.
                if (fontName == null || fontName.length() == 0) {
                    fontName = "Times New Roman";
                }
                
                // A comma list becomes trimmed, dequoted faces, e.g. "'Arial', serif" gives
                // {Arial, serif}. A comma at position 0 takes the single-name branch.
                int ind = fontName.indexOf(',');
                String[] faces;
                if (ind > 0) {
                    StringTokenizer st = new StringTokenizer(fontName, ",");
                    faces = new String[st.countTokens()];
                    for (int i = 0; st.hasMoreTokens();) {
                    	String token = st.nextToken().trim();
                        token = dequote(token);
                        faces[i++] = token;;
                    }
                } else {
                	fontName = dequote(fontName);
                    faces = new String[]{fontName};
                }
                // Replaces a null size so the font cache receives a value; size was already
                // computed above.
                if (fontSize == null) {
                    fontSize = new Float(16);
                }
                // For PDF output, sets the face list on the device and builds metrics from the
                // font cache for the given text. A ForcedTerminationException falls through to the
                // AWT path.
                if (device instanceof PdfGraphics2D) {
                    ((PdfGraphics2D) device).setFont(faces, style, size);
                    try {
                        CachedFontMetrics cfm
                                = ((PdfGraphics2D) device).fontCache.getFontMetrics(faces, style, fontSize, text);
                        cfm.initMetrics();
                        return new SpecialFontMetrics(device.getFont(), cfm);
                    } catch (ForcedTerminationException ex) {
                    }
                }
                // The AWT fallback uses only the first face.
                Font font = new Font(faces[0], style, size);
                device.setFont(font);
                return device.getFontMetrics();
            }  
        };
    }

}
