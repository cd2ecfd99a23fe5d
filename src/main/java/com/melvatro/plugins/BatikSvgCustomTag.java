/*
 * Embeds inline SVG by parsing it with Batik into a GVT graphics tree and painting that tree onto
 * the target Graphics2D. Width and height start at Short.MIN_VALUE, which marks them as not yet
 * measured. The first getWidth or getHeight call runs parse, which fills both fields from the
 * document size Batik reports. getInnerCode rewrites the root svg tag before every parse. paint
 * parses again, clips, translates and scales the device, draws the tree, and on PDF output pops
 * any graphics states still open by comparing the document's q counter before and after.
 */
package com.melvatro.plugins;

import com.melvatro.CustomTag;
import com.melvatro.MELVATRO;
import com.melvatro.css.util.StderrRedirector;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.render.to.PdfGraphics2D;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.anim.dom.SVGOMDocument;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.BridgeException;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.svg.SVGDocument;

public class BatikSvgCustomTag
        extends CustomTag {

    /**
     * Graphics tree from the most recent parse; each measuring call or paint replaces it.
     */
    public GraphicsNode doc;
    /**
     * When set, the no-argument constructor refuses to build the prototype; MELVATRO.disableBatik
     * has the same effect.
     */
    public static boolean disable;

    @Override
    public CustomTag getInstance(String code, FontCache fontCache) throws UnsatisfiedLinkError {
        // The prototype acts as a factory: each tag occurrence gets its own instance built from
        // its code, with this prototype passed as prime.
        return new BatikSvgCustomTag(code, fontCache, this);
    }


    /**
     * Throws UnsatisfiedLinkError when either disable flag is set, so no Batik-backed prototype
     * can be created.
     */
    public BatikSvgCustomTag() throws UnsatisfiedLinkError {
        if (disable || MELVATRO.disableBatik) {
            throw new UnsatisfiedLinkError("Batik integration disabled by API");
        }
        // Short.MIN_VALUE is the "unmeasured" marker that getWidth and getHeight test for.
        width = Short.MIN_VALUE;
        height = Short.MIN_VALUE;
    }

    public BatikSvgCustomTag(String code, FontCache fontCache, CustomTag prime) {
        super(code, fontCache, prime);
        width = Short.MIN_VALUE;
        height = Short.MIN_VALUE;
        // Takes the log level from the file cache, so log calls follow the document's setting.
        debugLevel = fontCache.fileCache.getLogLevel();
    }

    @Override
    public boolean isEmptyTag() {
        return false;
    }

    @Override
    public int getWidth(int base) {
        // parse sets both width and height as a side effect, so a prior getHeight call also
        // satisfies this check. The URI passed to parse is the cache base path plus the hash of
        // the markup.
        if (width == Short.MIN_VALUE) {
            try {
                String innerCode = getInnerCode();
                doc = parse(fontCache.fileCache.base + "/" + innerCode.hashCode(), innerCode);
            } catch (IOException ex) {
                log(LOG_PARSE, ex.getMessage());
                // On failure both sizes become 0, which differs from the marker and so stops
                // further parse attempts.
                width = 0;
                height = 0;
            }
        }
        return width;
    }

    @Override
    public int getHeight(int base) {
        // Same lazy measurement as getWidth; either call fills both fields.
        if (height == Short.MIN_VALUE) {
            try {
                String innerCode = getInnerCode();
                doc = parse(fontCache.fileCache.base + "/" + innerCode.hashCode(), innerCode);
            } catch (IOException ex) {
                log(LOG_PARSE, ex.getMessage());
                width = 0;
                height = 0;
            }
        }
        return height;
    }

    @Override
    public String getInnerCode() {
        String innerCode = super.getInnerCode();
        // The rewriting applies only when the SVG came from an HTML element. In that case the
        // inner code begins with the opening svg tag, and idx marks that tag's closing '>'.
        if (element != null) {
            int idx = innerCode.indexOf('>');
            if (idx > 0) {
                String tag = innerCode.substring(0, idx);
                String ltag = tag.toLowerCase();
                int idx2 = ltag.indexOf("style");
                if (idx2 > 0) {
                    // Finds whichever quote comes first after "style" and inserts the declaration
                    // right after it, e.g. <svg style="fill:red"> becomes <svg style="overflow:
                    // visible;fill:red">.
                    idx = ltag.indexOf("\"", idx2);
                    int idx3 = ltag.indexOf("'", idx2);
                    if (idx3 >= 0 && (idx < 0 || idx3 < idx)) {
                        idx = idx3;
                    }
                    innerCode = innerCode.substring(0, idx + 1) + "overflow: visible;" + innerCode.substring(idx + 1);
                } else {
                    // With no style attribute, one is appended before the '>', e.g. <svg
                    // width="10"> becomes <svg width="10" style="overflow: visible;">.
                    innerCode = tag + " style=\"overflow: visible;\"" + innerCode.substring(idx);
                }
                // svg in HTML is in the SVG namespace without saying so; Batik needs it written out
                if (!ltag.matches("(?s).*\\sxmlns\\s*=.*")) {
                    // The first four characters (the "<svg" of the tag) are replaced by the same
                    // name plus the xmlns attribute. The test uses ltag, the tag text before the
                    // style insertion.
                    innerCode = "<svg xmlns=\"http://www.w3.org/2000/svg\"" + innerCode.substring(4);
                }
            }
        }
        return innerCode;
    }

    @Override
    public void paint(float x, float y, float width, float height, float containerWidth, float containerHeight, Graphics2D g) {
        // -1 means the output is not PDF; the finally block then skips the unwinding.
        int startQCount = -1;
        if (g instanceof PdfGraphics2D) {
            // Records the PDF document's q counter before drawing, so that states opened later can
            // be counted.
            startQCount = ((PdfGraphics2D) g).context.doc.getQCounter();
        }
        // Captures this thread's stderr output during parsing and drawing so it can be logged.
        StderrRedirector redirector = StderrRedirector.redirect(Thread.currentThread());
        try {
            // The tree is rebuilt on every paint; parse also resets width and height from the
            // document size.
            doc = null;
            if (doc == null) {
                String innerCode = getInnerCode();
                doc = parse(fontCache.fileCache.base + "/" + innerCode.hashCode(), innerCode);
            }
        	if (g instanceof PdfGraphics2D) {
        		((PdfGraphics2D) g).context.pushGContext();
        	}
            // Resets to identity so the clip, translation and scale below are absolute, not
            // stacked on earlier transforms.
            g.setTransform(new AffineTransform());
            g.setClip((int) x, (int) y, (int) width, (int) height);
            g.translate(x, y);
            float scale = 1;
            if (element == null) {
                // Maps the intrinsic width to the requested width, e.g. this.width 100 and width
                // 50 give scale 0.5.
                scale = width / this.width;
                g.scale(scale, scale);
            } else {
                String viewbox = element.style().getAttributeValue("viewbox", null);
                if (viewbox != null) {
                    // Splits the view box on whitespace or commas, e.g. "0 0 200 100" gives a view
                    // width of 200; with this.width 100 the scale is 0.5.
                    String[] edges = viewbox.trim().split("[\\s,]+");
                    if (edges.length == 4) {
                        try {
                            float viewWidth = Float.parseFloat(edges[2]);
                            if (viewWidth != 0) {
                                scale = (float) this.width / viewWidth;
                                g.scale(scale, scale);
                            }
                        } catch (Exception ex) {}
                    }
                }
            }
            doc.paint(g);
            g.setClip(null);
			// Undoes the scaling after drawing; this is skipped when the scale is 1 or 0.
			if (scale != 0 && scale != 1) {
            	g.scale(1/scale, 1/scale);
			}
        	if (g instanceof PdfGraphics2D) {
        		((PdfGraphics2D) g).context.popGContext();
        	}
            // finish ends the redirection and returns the captured text.
            StringBuilder sb = StderrRedirector.finish(redirector);
            if (sb.length() > 0) {
                log(LOG_PARSE, sb.toString());
            }
        } catch (Exception e) {
            // The redirection is also finished on the error path, so stderr is restored either
            // way.
            StringBuilder sb = StderrRedirector.finish(redirector);
            if (sb.length() > 0) {
                log(LOG_PARSE, sb.toString());
            }
            e.printStackTrace();
            log(LOG_ERROR, e.getMessage());
        } finally {
            // unwind any graphics states left open by the renderer
            if (startQCount >= 0) {
                // Pops one context for each q-counter increase since drawing began, e.g. start 5
                // and current 7 give two pops.
                int currentQCount = ((PdfGraphics2D) g).context.doc.getQCounter();
                for (int i=startQCount; i<currentQCount; i++) {
                	((PdfGraphics2D) g).context.popGContext();
                }
            }
        }
    }


    /**
     * Loads the markup twice: once into a DocumentLoader under uri, which backs the bridge
     * context, and once through the SAX factory into the document that is built. A CSS engine tied
     * to the bridge context is attached before the GVT build. DOM and bridge errors are logged and
     * rethrown as IOException, which the measuring methods catch.
     */
    public GraphicsNode parse(String uri, String svg) throws IOException {
        // Get a factory for creating an SVG document for a particular
        // parser for that document.
        String parser = XMLResourceDescriptor.getXMLParserClassName();
        SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(parser);

        // Validation is off, so the parser does no DTD validity check.
        f.setValidating(false);

        // Load the SVG document
        UserAgentAdapter userAgent = new UserAgentAdapter();
        DocumentLoader loader = new DocumentLoader(userAgent);
        loader.loadDocument(uri, new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)));
        // Builds the bridge context for the SVG DOM
        BridgeContext ctx = new BridgeContext(userAgent, loader);
        // Indicates this is a Dynamic SVG document
        ctx.setDynamicState(BridgeContext.DYNAMIC);
        SVGDocument svgd = f.createSVGDocument("svg", new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)));
        DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
        ((SVGOMDocument) svgd).setCSSEngine(((SVGDOMImplementation) impl).createCSSEngine((SVGOMDocument) svgd, ctx));

        // Creates the GVT tree
        GVTBuilder builder = new GVTBuilder();
        try {
            GraphicsNode doc = builder.build(ctx, svgd);
            // The document size is truncated, e.g. 120.7 becomes 120. This overwrites any earlier
            // width and height.
            width = (int) ctx.getDocumentSize().getWidth();
            height = (int) ctx.getDocumentSize().getHeight();
            return doc;
        } catch (DOMException | BridgeException ex) {
            log(LOG_ERROR, ex.getMessage());
            throw new IOException(ex);
        }
    }

}
