/*
 * Lays out and draws MathML formulas with JEuclid. parse turns the inner code into a DOM,
 * prepending a MathML 2.0 DOCTYPE when none is present and resolving the DTD files from JEuclid's
 * bundled resources. measure lays the formula out on a scratch image to get width and ascent
 * height. paint parses again, scales, and draws with the top of the formula at y. On PDF output,
 * paint wraps the drawing in an artifact with a title and language taken from the element, and it
 * ends a paragraph when output is tagged.
 */
package com.melvatro.plugins;

import com.melvatro.CustomTag;
import com.melvatro.MELVATRO;
import com.melvatro.css.util.StderrRedirector;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.PdfGraphics2D;
import com.melvatro.html.parser.HtmlConstants;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sourceforge.jeuclid.context.LayoutContextImpl;
import net.sourceforge.jeuclid.layout.JEuclidView;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MathMLCustomTag
        extends CustomTag {

    /**
     * Throws UnsatisfiedLinkError when either this class's disable flag or MELVATRO.disableMathML
     * is set.
     */
    public MathMLCustomTag() throws UnsatisfiedLinkError {
        if (disable || MELVATRO.disableMathML) {
            throw new UnsatisfiedLinkError("MathML integration disabled by API");
        }
        width = Short.MIN_VALUE;
        height = Short.MIN_VALUE;
    }

    public MathMLCustomTag(String code, FontCache fontCache, CustomTag prime) {
        super(code, fontCache, prime);
        width = Short.MIN_VALUE;
        height = Short.MIN_VALUE;
        // Takes the log level from the file cache, so log calls follow the document's setting.
        debugLevel = fontCache.fileCache.getLogLevel();
    }

    /**
     * Checked only by the no-argument constructor.
     */
    public static boolean disable;

    @Override
    public CustomTag getInstance(String code, FontCache fontCache) throws UnsatisfiedLinkError {
        return new MathMLCustomTag(code, fontCache, this);
    }


    @Override
    public boolean isEmptyTag() {
        return false;
    }

    @Override
    public int getWidth(int base) {
        // measure fills both fields, so it runs once; a parse failure sets 0 and 0, which stops
        // retries.
        if (width == Short.MIN_VALUE) {
            measure();
        }
        return width;
    }

    @Override
    public int getHeight(int base) {
        if (height == Short.MIN_VALUE) {
            measure();
        }
        return height;
    }

    /**
     * The 100x100 image only supplies a Graphics2D for layout. Height takes only the view's ascent
     * height.
     */
    private void measure() {
        Document document = parse(getInnerCode());
        if (document == null) {
            log(LOG_ERROR, "MathML formula could not be parsed");
            width = 0;
            height = 0;
            return;
        }
        BufferedImage bi = new BufferedImage(100, 100, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = bi.createGraphics();
        LayoutContextImpl impl = new LayoutContextImpl(LayoutContextImpl.getDefaultLayoutContext());
        JEuclidView view = new JEuclidView(document, impl, g);
        width = (int) view.getWidth();
        height = (int) view.getAscentHeight();
    }


    @Override
    public void paint(float x, float y, float width, float height, float containerWidth, float containerHeight, Graphics2D g) {
        int startQCount = -1;
        if (g instanceof PdfGraphics2D) {
            startQCount = ((PdfGraphics2D) g).context.doc.getQCounter();
        }
        StderrRedirector redirector = StderrRedirector.redirect(Thread.currentThread());
        try {
            // The DOM is rebuilt on every paint; a null result becomes an IOException, which is
            // logged below.
            Document document = parse(getInnerCode());
            if (document == null) {
                throw new IOException("MathML formula could not be parsed");
            }
            boolean taggedOutput = false;
            if (g instanceof PdfGraphics2D) {
                PdfGraphics2D g2d = (PdfGraphics2D) g;
                // Evaluated before startArtifact, and decides whether endParagraph is called after
                // drawing.
                taggedOutput = isTaggedOutput(g2d.context);
                String title = getTitle(g2d.context);
                if (title == null) {
                    title = "Formula";
                }
                // The title defaults to "Formula" when the element supplies none; the language
                // comes from getLang.
                g2d.context.startArtifact(title, 100F, 100F, getLang(), null);
            	g2d.context.pushGContext();
            }
            float scale = 1;
            if (element == null) {
                // Maps the measured width to the requested width, e.g. this.width 80 and width 40
                // give scale 0.5.
                scale = width / this.width;
                g.scale(scale, scale);
            } else {
                String viewbox = element.style().getAttributeValue("viewbox", null);
                if (viewbox != null) {
                    // Splits only on single spaces: "0 0 200 100" gives a view width of 200, while
                    // a comma-separated box yields one piece and no scaling.
                    String[] edges = viewbox.split(" ");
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
            LayoutContextImpl impl = new LayoutContextImpl(LayoutContextImpl.getDefaultLayoutContext());
            JEuclidView view = new JEuclidView(document, impl, g);
            float ah = view.getAscentHeight();
            // draw takes a baseline position; adding the ascent puts the top at y, e.g. y 50 and
            // ascent 12 give a baseline of 62.
            view.draw(g, x, y + ah);
			// Undoes the scaling; this is skipped when the scale is 1 or 0.
			if (scale != 0 && scale != 1) {
            	g.scale(1/scale, 1/scale);
			}
        	if (g instanceof PdfGraphics2D) {
        		((PdfGraphics2D) g).context.popGContext();
        		if (taggedOutput) {
                    ((PdfGraphics2D) g).context.endParagraph();
                }
        	}
            g.finalize();
            StringBuilder sb = StderrRedirector.finish(redirector);
            if (sb.length() > 0) {
                log(LOG_PARSE, sb.toString());
            }
        } catch (Exception e) {
            StringBuilder sb = StderrRedirector.finish(redirector);
            if (sb.length() > 0) {
                log(LOG_PARSE, sb.toString());
            }
            e.printStackTrace();
            log(LOG_ERROR, e.getMessage());
        }
    }


    /**
     * Tagged output requires an element, no open artifact, and a tagged document.
     */
    public boolean isTaggedOutput(Context context) {
        if (element == null) {
            return false;
        }
        if (context.inArtifact()) return false;
        return element.getDocument().isTagged();
    }

    /**
     * Returns null unless output is tagged. It uses the title attribute, and falls back to the
     * element's content only for a FIGCAPTION element.
     */
    public String getTitle(Context context) {
        if (element == null) {
            return null;
        }
        if (isTaggedOutput(context)) {
            String res = element.style().getAttributeValue("title", null);
            if (res == null) {
                if (element.getTag() == HtmlConstants.FIGCAPTION) {
                    res = element.getContent();
                }
            }
            return res;
        } else {
            return null;
        }
    }

    public String getLang() {
        if (element == null) {
            return null;
        }
        // Reads the element's own lang attribute and returns it only if Context.countryCodeValid
        // accepts it; otherwise it returns null.
        String code = element.style().getOwnAttributeValue("lang", null);
        if (Context.countryCodeValid(code)) {
            return code;
        }
        return null;
    }



    private Document parse(String code) {

        try {
            String prefix = "";
            // Recognises the DOCTYPE only in all-upper or all-lower case. The DTD is what lets
            // named entities beyond XML's five built-in ones resolve.
            if (!code.contains("<!DOCTYPE") && !code.contains("<!doctype")) {
                prefix = "<!DOCTYPE math \r\n"
                + "PUBLIC \"-//W3C//DTD MathML 2.0//EN\"\r\n"
                + "\"http://www.w3.org/Math/DTD/mathml2/mathml2.dtd\">";
            }
            code = prefix+code;
            DocumentBuilderFactory factory =
                    DocumentBuilderFactory.newInstance();
            // Entity references are expanded into text, and validation is off.
            factory.setExpandEntityReferences(true);
            factory.setValidating(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // resolve the MathML DTD and its modules from the bundled JEuclid resources
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                    // A null system id gets empty input, so parsing continues without external
                    // content.
                    if (systemId == null) {
                        return new InputSource(new StringReader(""));
                    }
                    String name = systemId;
                    // Takes the last path segment, e.g. ".../mathml2.dtd" gives "mathml2.dtd".
                    // Each bundled location is then tried in order, the first resource found is
                    // used, and an unknown name gets empty input.
                    int idx = systemId.lastIndexOf("/");
                    if (idx > 0 && idx < systemId.length()) {
                        name = systemId.substring(idx+1);
                    }
                    for (String location:dtdLocations) {
                        InputStream is = getClass().getResourceAsStream(location+name); 
                        if (is != null) {
                            return new InputSource(is);
                        }
                    }
                    return new InputSource(new StringReader(""));
                }
            });
            // Any exception prints a stack trace and returns null; both callers treat null as a
            // parse failure.
            return builder.parse(new InputSource(new StringReader(code)));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Resource folders searched in this order for DTD files named by their last path segment.
     */
    private static String[] dtdLocations = {
        "/net/sourceforge/jeuclid/mathml.2.0/",
        "/net/sourceforge/jeuclid/mathml.2.0/html/",
        "/net/sourceforge/jeuclid/mathml.2.0/iso8879/",
        "/net/sourceforge/jeuclid/mathml.2.0/iso9573-13/",
        "/net/sourceforge/jeuclid/mathml.2.0/mathml/"
    };

}
