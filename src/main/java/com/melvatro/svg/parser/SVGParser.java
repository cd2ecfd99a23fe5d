/*
 * Turns SVG markup into drawing calls on a Graphics2D. preparse must run first: it parses the XML,
 * records the first element for each id, gathers simple style-sheet rules and sets width and
 * height; paint then maps the viewBox into the target box and walks the element tree depth first.
 * Each element gets a Context built from its parent's, so fill, stroke, opacity and font settings
 * flow downward, and shapes become Java2D Shapes that are filled, then stroked. Gradients are
 * resolved on first use and cached per id, and text is measured through the subclass's setFont.
 * The root, id map, gradient cache, viewport size and use guard are per-document state, so one
 * instance renders one document at a time.
 */
package com.melvatro.svg.parser;

import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.html.doc.render.to.PdfGraphics2D;
import com.melvatro.svg.parser.paintutil.Jdk16;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The own SVG renderer: preparse reads the document and its size, render paints it on any
 * Graphics2D. It covers the basic shapes, paths, use, nested svg, transforms, fill and stroke
 * (colours, opacity, dashes, caps, joins), linear and radial gradients, text with tspan and
 * textPath, and simple style sheets (element, class and id selectors). Fonts are chosen by the
 * subclass, which knows the target device.
 */
public abstract class SVGParser {

    /** Fill or stroke "none"; compared by identity. */
    static final Color NONE = new Color(0, 0, 0, 0);

    /**
     * Font size used when nothing sets one: the root context starts with it, it is the em base for
     * lengths on the root element in preparse, and the fallback whenever a context has no font
     * size.
     */
    private static final float DEFAULT_FONT_SIZE = 16;

    /** Size of the picture in pixels, known after preparse. */
    public float width;
    public float height;

    /**
     * The svg document element; set by preparse, and paint reads it, so preparse must have run
     * before paint.
     */
    private Element root;
    /**
     * Null when the root has no viewBox or it is unusable: not exactly four numbers, or a width or
     * height that is zero or negative.
     */
    private Rectangle viewBox;
    /**
     * Filled by collect; each id maps to the first element carrying it in document order. use,
     * textPath and url(#id) paints all look up here.
     */
    private final Map<String, Element> ids = new HashMap<String, Element>();
    /**
     * Gradients by id, built on first reference and cleared by each preparse. One Gradient object
     * is shared by every element that uses the id, so fill and shade change it only for the length
     * of a call and then put it back.
     */
    private final Map<String, Gradient> gradients = new HashMap<String, Gradient>();
    /**
     * Selector text such as "rect", ".big" or "#logo" mapped to its merged declarations; property
     * looks a rule up by key, so the order of entries plays no part in the cascade.
     */
    private final Map<String, Map<String, String>> styleRules = new LinkedHashMap<String, Map<String, String>>();
    /** Size percentages of the drawing refer to: the viewBox, or else the picture. */
    private float viewportWidth;
    /**
     * Set by paint before any element is painted; lengths in percent and userSpaceOnUse gradient
     * coordinates are taken of these, and a gradient keeps the values in force when it was first
     * resolved.
     */
    private float viewportHeight;
    /**
     * Elements being expanded by paintUse at this moment; a use that reaches one already in the
     * set is skipped, which ends reference cycles such as a use pointing at its own ancestor
     * group.
     */
    private final Set<Element> inUse = new HashSet<Element>();

    /**
     * Sets the font for the text on the device.
     * @return the metrics of the font set
     */
    public abstract FontMetrics setFont(Graphics2D device, String fontName, Float fontSize, String fontStyle,
            String fontWeight, String text, boolean idleMode);

    /**
     * Strips one pair of matching single or double quotes from a font family name.
     */
    public String dequote(String s) {
        // Null in, null out, so callers can pass an unset family directly.
        if (s == null) {
            return null;
        }
        s = s.trim();
        // Needs two characters and the same quote at both ends: 'My Font' gives My Font, while "My
        // Font' or a lone quote come back unchanged, apart from trimming.
        if (s.length() >= 2) {
            char c = s.charAt(0);
            if ((c == '"' || c == '\'') && s.charAt(s.length() - 1) == c) {
                return s.substring(1, s.length() - 1);
            }
        }
        return s;
    }

    /**
     * Parses the document and works out its size: the width and height attributes (percentages
     * of the base size), else the viewBox, else the base size itself; one given size with a
     * viewBox keeps the viewBox proportions.
     * @throws SVGParseException when the data is not XML or its root is not svg
     */
    public void preparse(ByteArrayInputStream in, int baseWidth, int baseHeight) throws SVGParseException {
        Document doc;
        try {
            // A new factory per call, so settings made here never leak between documents.
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Namespaces are off, so prefixed names like svg:rect reach the code as written;
            // name() strips the prefix before any tag comparison.
            f.setNamespaceAware(false);
            f.setValidating(false);
            f.setXIncludeAware(false);
            try {
                // Turns on the JAXP secure-processing feature; a parser that rejects it throws
                // ParserConfigurationException, which is caught so the parse still goes ahead.
                f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            } catch (ParserConfigurationException e) {
                // a parser without the limits still reads the document
            }
            DocumentBuilder b = f.newDocumentBuilder();
            // SVG files often name the SVG DTD; it and any other outside entity read as empty.
            b.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // errors come back as the exception, not as lines on stderr
            b.setErrorHandler(new ErrorHandler() {
                // Warnings are dropped; only errors stop the parse.
                public void warning(SAXParseException e) {
                }

                // Rethrowing makes even recoverable parse errors end b.parse, so they reach the
                // catch below and surface as an SVGParseException.
                public void error(SAXParseException e) throws SAXException {
                    throw e;
                }

                public void fatalError(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            doc = b.parse(in);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Configuration, XML syntax and stream failures are all reported the same way, with
            // the cause kept.
            throw new SVGParseException("not an SVG document: " + e.getMessage(), e);
        }
        root = doc.getDocumentElement();
        // Compared without prefix, so a root written as svg:svg is accepted too.
        if (!"svg".equals(name(root))) {
            throw new SVGParseException("root element is " + root.getNodeName() + ", not svg");
        }
        // A parser may be reused; clearing before collect keeps ids, gradients and rules of an
        // earlier document from being found in this one.
        ids.clear();
        gradients.clear();
        styleRules.clear();
        collect(root);

        viewBox = parseViewBox(root.getAttribute("viewBox"));
        String w = root.getAttribute("width");
        String h = root.getAttribute("height");
        // -1 marks an absent attribute for the fallbacks below; a percentage is taken of the base
        // size, so width="50%" with baseWidth 800 gives 400. An attribute present but unreadable
        // yields 0 from length, which stays as the width.
        width = w.length() > 0 ? length(w, baseWidth, DEFAULT_FONT_SIZE) : -1;
        height = h.length() > 0 ? length(h, baseHeight, DEFAULT_FONT_SIZE) : -1;
        if (viewBox != null) {
            // Both sizes absent: the picture takes the viewBox size in user units.
            if (width < 0 && height < 0) {
                width = viewBox.width;
                height = viewBox.height;
            } else if (width < 0) {
                // Only the height given: the width follows the viewBox proportions, e.g. viewBox 0
                // 0 200 100 and height 50 give width 50 * 200 / 100 = 100.
                width = height * viewBox.width / viewBox.height;
            } else if (height < 0) {
                height = width * viewBox.height / viewBox.width;
            }
        }
        // Still below zero (no viewBox and no size, or a negative size given) falls back to the
        // base size.
        if (width < 0) {
            width = baseWidth;
        }
        if (height < 0) {
            height = baseHeight;
        }
    }

    /**
     * Parses the SVG code and paints it into the box (x, y, width, height) of the graphics: the
     * viewBox is fitted into the box as preserveAspectRatio asks; without one, user units are
     * pixels.
     * @param containerWidth base of percentage sizes on the root element
     */
    public static void render(String code, float x, float y, float width, float height, int containerWidth,
            int containerHeight, Graphics2D g, SVGParser parser) throws SVGParseException {
        // The markup is encoded as UTF-8 for the XML parser; a preparse failure propagates before
        // anything is drawn. The x, y, width, height box given here is where the picture goes on
        // the graphics, separate from the parser's own width and height fields.
        parser.preparse(new ByteArrayInputStream(code.getBytes(StandardCharsets.UTF_8)), containerWidth,
                containerHeight);
        parser.paint(g, x, y, width, height);
    }

    private void paint(Graphics2D g, float x, float y, float w, float h) {
        AffineTransform viewport = new AffineTransform();
        // The translation comes first so that the viewBox mapping below works relative to the box
        // corner.
        viewport.translate(x, y);
        if (viewBox != null) {
            // Example: viewBox 0 0 100 50 in a 200 x 200 box with the default xMidYMid meet scales
            // by 2 and moves down by 50, centring the picture vertically.
            viewport.concatenate(fit(viewBox, w, h, root.getAttribute("preserveAspectRatio")));
            // Percentages inside the drawing refer to the viewBox size when there is one,
            // otherwise to the picture size worked out by preparse, not to the box passed in here.
            viewportWidth = viewBox.width;
            viewportHeight = viewBox.height;
        } else {
            viewportWidth = width;
            viewportHeight = height;
        }
        // save and restore cover the transform (or the PdfGraphics2D state stack), so the stroke
        // is saved and put back separately in the finally block.
        Object saved = save(g);
        g.transform(viewport);
        // Root context: black fill, no stroke colour set (so nothing is stroked unless a stroke
        // property appears), default font size.
        Context co = new Context();
        co.fillColor = Color.BLACK;
        co.fontSize = DEFAULT_FONT_SIZE;
        Stroke stroke = g.getStroke();
        try {
            paintChildren(root, co, g);
        } finally {
            g.setStroke(stroke);
            restore(g, saved);
        }
    }

    /**
     * The transform that maps the viewBox into a box of the given size at 0, 0.
     */
    private static AffineTransform fit(Rectangle vb, float w, float h, String preserve) {
        // Independent scales per axis; they remain separate only for preserveAspectRatio="none".
        float sx = w / vb.width;
        float sy = h / vb.height;
        String align = "xMidYMid";
        boolean slice = false;
        // The value is an optional "defer", an alignment, then an optional meet or slice: "defer
        // xMinYMax slice" gives align xMinYMax and slice true.
        if (preserve != null && preserve.trim().length() > 0) {
            String[] parts = preserve.trim().split("\\s+");
            int i = parts[0].equals("defer") && parts.length > 1 ? 1 : 0;
            align = parts[i];
            slice = parts.length > i + 1 && parts[i + 1].equals("slice");
        }
        AffineTransform at = new AffineTransform();
        // With "none" the picture is stretched to the box on each axis and no alignment offset is
        // added.
        if (!align.equals("none")) {
            // meet takes the smaller scale so the whole viewBox fits; slice takes the larger so
            // the box is covered and the overflow is cut by nothing here.
            float s = slice ? Math.max(sx, sy) : Math.min(sx, sy);
            float tx = 0, ty = 0;
            // Only xMid and xMax move the picture; xMin, or any alignment naming neither, keeps tx
            // at 0. Example: viewBox width 100 scaled by 2 into w 300 gives tx = (300 - 200) / 2 =
            // 50 for xMid, 100 for xMax.
            if (align.contains("xMid")) {
                tx = (w - vb.width * s) / 2;
            } else if (align.contains("xMax")) {
                tx = w - vb.width * s;
            }
            if (align.contains("YMid")) {
                ty = (h - vb.height * s) / 2;
            } else if (align.contains("YMax")) {
                ty = h - vb.height * s;
            }
            at.translate(tx, ty);
            sx = sy = s;
        }
        // Applied right to left on a point: first shift by the viewBox origin, then scale, then
        // the alignment offset, so the viewBox corner (vb.x, vb.y) lands at (tx, ty).
        at.scale(sx, sy);
        at.translate(-vb.x, -vb.y);
        return at;
    }

    // ---------------------------------------------------------------- document

    /**
     * Element name without a namespace prefix.
     */
    private static String name(Node n) {
        // "svg:rect" gives "rect"; a name without a colon comes back as is.
        String s = n.getNodeName();
        int colon = s.indexOf(':');
        return colon >= 0 ? s.substring(colon + 1) : s;
    }

    /**
     * Depth-first, pre-order walk of the whole tree, run once per preparse.
     */
    private void collect(Element e) {
        String id = e.getAttribute("id");
        // containsKey keeps the first element in document order when an id is repeated.
        if (id.length() > 0 && !ids.containsKey(id)) {
            ids.put(id, e);
        }
        // Style elements are read wherever they sit, in document order, so a later sheet overrides
        // an earlier one for the same selector.
        if ("style".equals(name(e))) {
            parseStyleSheet(e.getTextContent());
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                collect((Element) n);
            }
        }
    }

    /**
     * Keeps the rules whose selectors are a single element name, .class or #id; later rules win.
     */
    private void parseStyleSheet(String css) {
        // Removes CSS comments, also across lines, before braces are searched, so braces inside
        // comments do not split rules.
        css = css.replaceAll("(?s)/\\*.*?\\*/", "");
        int pos = 0;
        while (true) {
            // The loop ends at the first opening brace without a closing one; any text after the
            // last complete rule is ignored.
            int open = css.indexOf('{', pos);
            int close = open < 0 ? -1 : css.indexOf('}', open);
            if (close < 0) {
                break;
            }
            Map<String, String> decl = declarations(css.substring(open + 1, close));
            // A selector list shares one declaration block: "rect, .a { fill: red }" gives both
            // rect and .a the fill.
            for (String sel : css.substring(pos, open).split(",")) {
                sel = sel.trim();
                // Only a plain element name, .class or #id is kept; selectors such as "g rect",
                // "rect.a" or "a:hover" fail the pattern and are dropped.
                if (sel.matches("[.#]?[A-Za-z_][\\w-]*")) {
                    Map<String, String> rule = styleRules.get(sel);
                    if (rule == null) {
                        styleRules.put(sel, rule = new HashMap<String, String>());
                    }
                    // putAll merges: a later rule for the same selector replaces only the
                    // properties it names and keeps the rest.
                    rule.putAll(decl);
                }
            }
            pos = close + 1;
        }
    }

    /**
     * "fill: red ; Stroke:blue" gives {fill=red, stroke=blue}: names are lowercased, values
     * trimmed with their case kept, and a declaration with no name before the colon is skipped.
     */
    private static Map<String, String> declarations(String text) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String d : text.split(";")) {
            int colon = d.indexOf(':');
            if (colon > 0) {
                // !important is removed from the value and gives it no extra weight in property.
                String value = d.substring(colon + 1).replace("!important", "").trim();
                map.put(d.substring(0, colon).trim().toLowerCase(), value);
            }
        }
        return map;
    }

    /**
     * A style property of the element: its style attribute wins over style sheet rules (id, then
     * class, then element name), which win over the presentation attribute.
     */
    private String property(Element e, String prop) {
        // The style attribute is parsed anew on each lookup; nothing is cached per element.
        String style = e.getAttribute("style");
        if (style.length() > 0) {
            String v = declarations(style).get(prop);
            if (v != null) {
                return v;
            }
        }
        // Without any rules the sheet lookups are skipped and the presentation attribute decides.
        if (!styleRules.isEmpty()) {
            String id = e.getAttribute("id");
            // The #id rule is checked first among sheet rules, so it beats class and element
            // rules.
            Map<String, String> rule = id.length() > 0 ? styleRules.get("#" + id) : null;
            if (rule != null && rule.containsKey(prop)) {
                return rule.get(prop);
            }
            String cls = e.getAttribute("class").trim();
            if (cls.length() > 0) {
                String[] classes = cls.split("\\s+");
                // Classes are tried from last to first: for class="a b" a rule for b that sets the
                // property wins over one for a.
                for (int i = classes.length - 1; i >= 0; i--) {
                    rule = styleRules.get("." + classes[i]);
                    if (rule != null && rule.containsKey(prop)) {
                        return rule.get(prop);
                    }
                }
            }
            rule = styleRules.get(name(e));
            if (rule != null && rule.containsKey(prop)) {
                return rule.get(prop);
            }
        }
        // DOM returns an empty string for an absent attribute, so empty means unset and yields
        // null. Nothing here is inherited; inheritance comes from the parent Context in style or
        // from inherited().
        String attr = e.getAttribute(prop);
        return attr.length() > 0 ? attr.trim() : null;
    }

    private static Rectangle parseViewBox(String s) {
        Numbers n = new Numbers(s);
        // An empty or absent attribute gives no numbers and so null, as do "0 0 100" (three
        // numbers) and "0 0 -5 10" (negative width); commas may separate the values.
        if (n.size() != 4 || n.get(2) <= 0 || n.get(3) <= 0) {
            return null;
        }
        return new Rectangle(n.get(0), n.get(1), n.get(2), n.get(3));
    }

    // ---------------------------------------------------------------- painting

    private void paintChildren(Element e, Context co, Graphics2D g) {
        // Only element children are painted; text nodes directly inside containers are ignored.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                paintElement((Element) n, co, g);
            }
        }
    }

    private void paintElement(Element e, Context parent, Graphics2D g) {
        String tag = name(e);
        switch (tag) {
        // These elements are never painted where they stand: gradients are reached through url()
        // paints, symbols through use, and the rest produce no output here.
        case "defs": case "title": case "desc": case "metadata": case "style": case "script":
        case "linearGradient": case "radialGradient": case "clipPath": case "mask": case "pattern":
        case "marker": case "symbol": case "filter":
            return;
        default:
        }
        // display none on an element hides its whole subtree, since its children are never
        // visited.
        if ("none".equals(property(e, "display"))) {
            return;
        }
        // The context is built before the transform is applied, and children get it as their
        // parent context.
        Context co = style(e, parent);
        // An empty transform attribute contains no parenthesis and so gives the identity.
        AffineTransform t = transform(e.getAttribute("transform"));
        if ("svg".equals(tag)) {
            // A nested svg's position and viewBox fit come after its own transform attribute; a
            // zero or negative size skips the element and everything in it.
            AffineTransform nested = nestedViewport(e, co);
            if (nested == null) {
                return;
            }
            t.concatenate(nested);
        } else if ("use".equals(tag)) {
            // The use element's x and y are appended after its transform attribute, so they are
            // read in the already transformed system.
            t.translate(length(e, "x", true, co, 0), length(e, "y", false, co, 0));
        }
        Object saved = null;
        // Only a non-identity transform costs a save and restore, which keeps plain elements from
        // pushing graphics state.
        boolean transformed = !t.isIdentity();
        if (transformed) {
            saved = save(g);
            g.transform(t);
        }
        try {
            switch (tag) {
            // Container elements just pass their context on to their children.
            case "g": case "a": case "switch": case "svg":
                paintChildren(e, co, g);
                break;
            case "use":
                paintUse(e, co, g);
                break;
            case "text":
                paintText(e, co, g);
                break;
            default:
                // Every other tag goes through shape(), which returns null for tags it does not
                // draw, so unknown elements paint nothing.
                Shape s = shape(e, tag, co);
                if (s != null) {
                    paintShape(s, co, g);
                }
            }
        } finally {
            // The finally block puts the transform back even when painting a child throws.
            if (transformed) {
                restore(g, saved);
            }
        }
    }

    /**
     * The transform of a nested svg element: its position and its viewBox fitted to its size.
     * Null when its size is zero, which disables it.
     */
    private AffineTransform nestedViewport(Element e, Context co) {
        // Width and height default to the full current viewport, and percentages are taken of it:
        // width="50%" inside a 200 wide viewport gives 100.
        float w = length(e, "width", true, co, viewportWidth);
        float h = length(e, "height", false, co, viewportHeight);
        if (w <= 0 || h <= 0) {
            return null;
        }
        AffineTransform at = AffineTransform.getTranslateInstance(length(e, "x", true, co, 0),
                length(e, "y", false, co, 0));
        Rectangle vb = parseViewBox(e.getAttribute("viewBox"));
        // Without its own viewBox, the nested svg keeps its parent's units and is only moved by x
        // and y.
        if (vb != null) {
            at.concatenate(fit(vb, w, h, e.getAttribute("preserveAspectRatio")));
        }
        return at;
    }

    private void paintUse(Element e, Context co, Graphics2D g) {
        Element target = reference(e);
        // add returns false when the target is already being expanded higher up, so a use that
        // would reach itself draws nothing instead of recursing.
        if (target == null || !inUse.add(target)) {
            return; // missing, or a use that reaches itself
        }
        try {
            // A symbol is styled from the use's context and its children are painted directly,
            // which gets past the rule in paintElement that skips symbol elements.
            if ("symbol".equals(name(target))) {
                Context sc = style(target, co);
                Rectangle vb = parseViewBox(target.getAttribute("viewBox"));
                Object saved = null;
                if (vb != null) {
                    // The use's width and height decide the size, defaulting to the viewBox size,
                    // so a use without them draws the symbol at scale 1.
                    float w = length(e, "width", true, co, vb.width);
                    float h = length(e, "height", false, co, vb.height);
                    saved = save(g);
                    g.transform(fit(vb, w, h, target.getAttribute("preserveAspectRatio")));
                }
                paintChildren(target, sc, g);
                if (vb != null) {
                    restore(g, saved);
                }
            } else {
                // Any other target is painted as if it were a child of the use, so its own style
                // and transform apply on top of the use's context.
                paintElement(target, co, g);
            }
        } finally {
            // Removal in finally lets the same target be used again by a later sibling, also after
            // a failure.
            inUse.remove(target);
        }
    }

    private Element reference(Element e) {
        // With namespaces off the attribute is literally named xlink:href; it is tried before
        // plain href.
        String href = e.getAttribute("xlink:href");
        if (href.length() == 0) {
            href = e.getAttribute("href");
        }
        href = href.trim();
        // Only local fragment references resolve; "#logo" looks up id logo, while anything not
        // starting with # gives null.
        return href.startsWith("#") ? ids.get(href.substring(1)) : null;
    }

    private void paintShape(Shape s, Context co, Graphics2D g) {
        Stroke oldStroke = g.getStroke();
        // Fill goes first, so the stroke is painted on top of it.
        if (fill(s, co, g)) {
            g.fill(s);
        }
        // A null stroke colour means no stroke was ever set, so shapes are only stroked when some
        // element sets one.
        if (co.strokeColor != null && co.strokeColor != NONE) {
            // stroke-width defaults to 1; a width of zero or less turns the stroke off.
            float sw = co.strokeWidth != null ? co.strokeWidth.floatValue() : 1;
            if (sw > 0) {
                g.setColor(opaque(co.strokeColor, co.strokeOpacity));
                g.setStroke(stroke(co, sw));
                g.draw(s);
                // The previous stroke is put back so the next shape or text does not pick up this
                // dash pattern or width.
                g.setStroke(oldStroke);
            }
        }
    }

    /**
     * Sets the fill paint for a shape; false when there is nothing to fill with.
     */
    private boolean fill(Shape s, Context co, Graphics2D g) {
        // A gradient takes precedence: style sets fillColor to null whenever fill names a
        // gradient.
        if (co.gr != null) {
            Gradient gr = co.gr;
            if (gr.colors.size() == 1) { // one stop paints its colour
                g.setColor(opaque(gr.colors.get(0), co.fillOpacity));
                return true;
            }
            // A gradient with no stops fills nothing.
            if (gr.colors.size() < 2) {
                return false;
            }
            // Graphics that cannot paint gradients (the PDF one) keep this colour instead.
            g.setColor(opaque(average(gr.colors), co.fillOpacity));
            // The bounding box in the current user space, before the graphics transform.
            Rectangle2D box = s.getBounds2D();
            if (gr.userSpace) {
                // Nothing is relative to the box; the radial centre must not be moved by it.
                shade(gr, co.fillOpacity, 0, 0, (float) box.getWidth(), (float) box.getHeight(), g);
            } else {
                // A horizontal line has a box height of 0, so a bounding-box gradient cannot be
                // placed on it and nothing is filled.
                if (box.getWidth() <= 0 || box.getHeight() <= 0) {
                    return false; // the bounding box units are undefined
                }
                // Example: for a box at (10, 20) sized 100 x 50, b is the matrix [100 0 0 50 10
                // 20], mapping the unit square onto the box; m = b * G * b^-1 lets the
                // gradientTransform act in box fractions.
                AffineTransform own = gr.matrix;
                if (own != null) {
                    // gradientTransform acts in bounding box units: B * G * B^-1, as Jdk16
                    // maps the points through B itself.
                    AffineTransform b = new AffineTransform(box.getWidth(), 0, 0, box.getHeight(), box.getX(),
                            box.getY());
                    AffineTransform m = new AffineTransform(b);
                    m.concatenate(own);
                    try {
                        m.concatenate(b.createInverse());
                    } catch (NoninvertibleTransformException ex) {
                        return false;
                    }
                    // The cached Gradient is shared by every element using this id, so the
                    // converted matrix is set only for this call and the original is put back in
                    // the finally block; keeping m would compound with the next shape's box.
                    gr.matrix = m;
                }
                try {
                    shade(gr, co.fillOpacity, (float) box.getX(), (float) box.getY(), (float) box.getWidth(),
                            (float) box.getHeight(), g);
                } finally {
                    gr.matrix = own;
                }
            }
            return true;
        }
        if (co.fillColor == null || co.fillColor == NONE) {
            return false;
        }
        g.setColor(opaque(co.fillColor, co.fillOpacity));
        return true;
    }

    /**
     * Only called with two stops or more, so n is never 0. Integer division truncates: red
     * (255,0,0,255) and blue (0,0,255,255) give (127,0,127,255).
     */
    private static Color average(List<Color> colors) {
        int r = 0, g = 0, b = 0, a = 0;
        for (Color c : colors) {
            r += c.getRed();
            g += c.getGreen();
            b += c.getBlue();
            a += c.getAlpha();
        }
        int n = colors.size();
        return new Color(r / n, g / n, b / n, a / n);
    }

    /**
     * Applies the gradient with its stop colours faded by the opacity, then gives them back.
     */
    private static void shade(Gradient gr, Float opacity, float x, float y, float w, float h, Graphics2D g) {
        // A copy of the stop colours, written back in the finally block so the cached gradient
        // keeps its unfaded colours for the next element.
        List<Color> plain = new ArrayList<Color>(gr.colors);
        for (int i = 0; i < plain.size(); i++) {
            // With opacity 0.5 an opaque stop goes from alpha 255 to Math.round(127.5) = 128.
            gr.colors.set(i, opaque(plain.get(i), opacity));
        }
        try {
            Jdk16.applyShader(gr, x, y, w, h, g);
        } finally {
            for (int i = 0; i < plain.size(); i++) {
                gr.colors.set(i, plain.get(i));
            }
        }
    }

    private static Color opaque(Color c, Float opacity) {
        // A null opacity or one of 1 or more returns the same Color object, so NONE passed through
        // here stays identical to NONE for the identity checks.
        if (opacity == null || opacity.floatValue() >= 1) {
            return c;
        }
        // Negative opacity counts as 0; e.g. alpha 200 with opacity 0.25 gives 50.
        int a = Math.round(c.getAlpha() * Math.max(0, opacity.floatValue()));
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
    }

    private static BasicStroke stroke(Context co, float w) {
        float[] dash = null;
        // An unset or empty dash list draws a solid line.
        if (co.dasharray != null && co.dasharray.size() > 0) {
            float[] d = co.dasharray.toArray();
            float sum = 0;
            for (float f : d) {
                // Any negative entry, or all entries zero, leaves sum at 0 and the line solid.
                if (f < 0) {
                    sum = 0;
                    break;
                }
                sum += f;
            }
            if (sum > 0) {
                // An odd count is repeated to make it even.
                dash = d.length % 2 == 0 ? d : new float[d.length * 2];
                if (dash != d) {
                    System.arraycopy(d, 0, dash, 0, d.length);
                    System.arraycopy(d, 0, dash, d.length, d.length);
                }
            }
        }
        // Miter limit 4 and dash phase 0 are passed to BasicStroke in every case; cap and join
        // come from the context.
        return new BasicStroke(w, co.strokeCapStyle, co.strokeJoinStyle, 4, dash, 0);
    }

    /**
     * The outline of a basic shape or path, or null if it has nothing to paint.
     */
    private Shape shape(Element e, String tag, Context co) {
        switch (tag) {
        case "rect": {
            float x = length(e, "x", true, co, 0);
            float y = length(e, "y", false, co, 0);
            float w = length(e, "width", true, co, 0);
            float h = length(e, "height", false, co, 0);
            // A rect with zero or negative width or height draws nothing.
            if (w <= 0 || h <= 0) {
                return null;
            }
            float rx = length(e, "rx", true, co, -1);
            float ry = length(e, "ry", false, co, -1);
            // A missing rx (default -1) takes ry and the reverse; with both missing the corners
            // stay square.
            if (rx < 0) {
                rx = ry;
            }
            if (ry < 0) {
                ry = rx;
            }
            if (rx <= 0 || ry <= 0) {
                return new Rectangle2D.Float(x, y, w, h);
            }
            // RoundRectangle2D takes the corner diameters, hence the factor 2 after clamping each
            // radius to half the side: rx 10 on a 15 wide rect gives min(10, 7.5) * 2 = 15.
            return new RoundRectangle2D.Float(x, y, w, h, Math.min(rx, w / 2) * 2, Math.min(ry, h / 2) * 2);
        }
        case "circle": {
            // A percentage r is taken of diagonal(), because attrLengthOrNull treats attribute
            // names starting with r, other than rx and ry, that way.
            float r = length(e, "r", true, co, 0);
            if (r <= 0) {
                return null;
            }
            float cx = length(e, "cx", true, co, 0);
            float cy = length(e, "cy", false, co, 0);
            return new Ellipse2D.Float(cx - r, cy - r, 2 * r, 2 * r);
        }
        case "ellipse": {
            float rx = length(e, "rx", true, co, 0);
            float ry = length(e, "ry", false, co, 0);
            if (rx <= 0 || ry <= 0) {
                return null;
            }
            float cx = length(e, "cx", true, co, 0);
            float cy = length(e, "cy", false, co, 0);
            return new Ellipse2D.Float(cx - rx, cy - ry, 2 * rx, 2 * ry);
        }
        case "line":
            return new Line2D.Float(length(e, "x1", true, co, 0), length(e, "y1", false, co, 0),
                    length(e, "x2", true, co, 0), length(e, "y2", false, co, 0));
        case "polyline":
        case "polygon": {
            // Fewer than two points draws nothing. A trailing lone number is left out by the pair
            // loop: "0,0 10,0 10" gives a single line to (10, 0).
            float[] p = new Numbers(e.getAttribute("points")).toArray();
            if (p.length < 4) {
                return null;
            }
            Path2D.Float path = new Path2D.Float(windingRule(e));
            path.moveTo(p[0], p[1]);
            for (int i = 2; i + 1 < p.length; i += 2) {
                path.lineTo(p[i], p[i + 1]);
            }
            if (tag.equals("polygon")) {
                // Only a polygon closes back to its first point; a polyline stays open.
                path.closePath();
            }
            return path;
        }
        case "path":
            return path(e.getAttribute("d"), windingRule(e));
        default:
            return null;
        }
    }

    private int windingRule(Element e) {
        // Anything other than evenodd, including no value anywhere up the tree, gives the nonzero
        // rule.
        return "evenodd".equals(inherited(e, "fill-rule")) ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO;
    }

    /**
     * fill-rule is inherited but not kept in the Context: the nearest ancestor setting it wins.
     */
    private String inherited(Element e, String prop) {
        // Walks up through the element's document ancestors, with style sheets included via
        // property; the Document node ends the loop since it is not an Element. For an element
        // drawn through use the chain is its own ancestors, not the use's.
        for (Node n = e; n instanceof Element; n = n.getParentNode()) {
            String v = property((Element) n, prop);
            if (v != null && !v.equals("inherit")) {
                return v;
            }
        }
        return null;
    }

    /**
     * Path data (all commands, including arcs). Reading stops at the first error, keeping what
     * came before, as SVG asks.
     */
    static Path2D path(String d, int rule) {
        // Parsing state: cmd is the command in force (repeated for extra argument groups), last
        // the command of the previous segment, which S and T check before reflecting.
        Path2D.Float p = new Path2D.Float(rule);
        int[] pos = {0};
        char cmd = 0;
        float cx = 0, cy = 0; // current point
        float sx = 0, sy = 0; // start of the sub-path
        float qx = 0, qy = 0; // control point of the last curve, for S and T
        char last = 0;
        int n = d.length();
        boolean started = false;
        while (true) {
            // Skips white space and one comma, then any further white space before the next token.
            int i = Numbers.skipSeparators(d, pos[0]);
            while (i < n && Character.isWhitespace(d.charAt(i))) {
                i++;
            }
            if (i >= n) {
                break;
            }
            char c = d.charAt(i);
            // A letter starts a new command; e and E are never commands, so one standing here goes
            // to the current command's number parse, which fails and ends the data.
            if (Character.isLetter(c) && c != 'e' && c != 'E') {
                cmd = c;
                pos[0] = i + 1;
                // Z takes no numbers: it closes the sub-path if a moveto was seen and returns the
                // current point to the sub-path start.
                if (cmd == 'Z' || cmd == 'z') {
                    if (started) {
                        p.closePath();
                    }
                    cx = sx;
                    cy = sy;
                    last = cmd;
                    continue;
                }
            } else if (cmd == 0 || cmd == 'Z' || cmd == 'z') {
                break;
            }
            boolean rel = Character.isLowerCase(cmd);
            // Relative commands add the current point as it was before this segment; absolute ones
            // add zero.
            float ox = rel ? cx : 0, oy = rel ? cy : 0;
            float[] a;
            switch (Character.toUpperCase(cmd)) {
            // Extra coordinate pairs after M continue as lines: "M 0 0 10 10" draws moveTo(0,0)
            // and lineTo(10,10).
            case 'M':
                if ((a = numbers(d, pos, 2)) == null) {
                    return p;
                }
                cx = ox + a[0];
                cy = oy + a[1];
                p.moveTo(cx, cy);
                started = true;
                sx = cx;
                sy = cy;
                cmd = rel ? 'l' : 'L'; // further pairs are lines
                break;
            case 'L':
                // Drawing commands before any moveto end the path, as do too few numbers.
                if ((a = numbers(d, pos, 2)) == null || !started) {
                    return p;
                }
                cx = ox + a[0];
                cy = oy + a[1];
                p.lineTo(cx, cy);
                break;
            case 'H':
                if ((a = numbers(d, pos, 1)) == null || !started) {
                    return p;
                }
                cx = ox + a[0];
                p.lineTo(cx, cy);
                break;
            case 'V':
                if ((a = numbers(d, pos, 1)) == null || !started) {
                    return p;
                }
                cy = oy + a[0];
                p.lineTo(cx, cy);
                break;
            case 'C':
                if ((a = numbers(d, pos, 6)) == null || !started) {
                    return p;
                }
                // The second control point is kept so that a following S can reflect it.
                qx = ox + a[2];
                qy = oy + a[3];
                p.curveTo(ox + a[0], oy + a[1], qx, qy, cx = ox + a[4], cy = oy + a[5]);
                break;
            case 'S': {
                if ((a = numbers(d, pos, 4)) == null || !started) {
                    return p;
                }
                char lu = Character.toUpperCase(last);
                // Example: a C that ended at (10, 10) with second control point (8, 6) makes the
                // next S start with control (12, 14); after anything else the first control is the
                // current point.
                float x1 = lu == 'C' || lu == 'S' ? 2 * cx - qx : cx;
                float y1 = lu == 'C' || lu == 'S' ? 2 * cy - qy : cy;
                qx = ox + a[0];
                qy = oy + a[1];
                p.curveTo(x1, y1, qx, qy, cx = ox + a[2], cy = oy + a[3]);
                break;
            }
            case 'Q':
                if ((a = numbers(d, pos, 4)) == null || !started) {
                    return p;
                }
                // The control point is kept so that a following T can reflect it.
                qx = ox + a[0];
                qy = oy + a[1];
                p.quadTo(qx, qy, cx = ox + a[2], cy = oy + a[3]);
                break;
            case 'T': {
                if ((a = numbers(d, pos, 2)) == null || !started) {
                    return p;
                }
                char lu = Character.toUpperCase(last);
                // The reflected point is stored as the new control, so a run of T segments keeps
                // reflecting.
                qx = lu == 'Q' || lu == 'T' ? 2 * cx - qx : cx;
                qy = lu == 'Q' || lu == 'T' ? 2 * cy - qy : cy;
                p.quadTo(qx, qy, cx = ox + a[0], cy = oy + a[1]);
                break;
            }
            case 'A': {
                // Three numbers (rx, ry, rotation), two single-digit flags, then the end point;
                // any part missing ends the path.
                float[] r = numbers(d, pos, 3);
                int[] flags = r == null ? null : flags(d, pos);
                float[] end = flags == null ? null : numbers(d, pos, 2);
                if (end == null || !started) {
                    return p;
                }
                float x = ox + end[0], y = oy + end[1];
                arc(p, cx, cy, r[0], r[1], r[2], flags[0] != 0, flags[1] != 0, x, y);
                cx = x;
                cy = y;
                break;
            }
            default:
                return p;
            }
            // After M, cmd already holds L or l here, so an S or T that follows a moveto uses the
            // current point as its first control.
            last = cmd;
        }
        return p;
    }

    /**
     * All count numbers or null; on null, pos may have moved past some of them, which does not
     * matter since the caller stops reading.
     */
    private static float[] numbers(String d, int[] pos, int count) {
        float[] a = new float[count];
        for (int i = 0; i < count; i++) {
            Float f = Numbers.next(d, pos);
            if (f == null) {
                return null;
            }
            a[i] = f.floatValue();
        }
        return a;
    }

    /**
     * The two arc flags, which may be written without separators ("a1 1 0 00 10 10").
     */
    private static int[] flags(String d, int[] pos) {
        int[] f = new int[2];
        for (int k = 0; k < 2; k++) {
            // Each flag is one character, 0 or 1, so "00" reads as two flags; any other character
            // ends the arc.
            int i = Numbers.skipSeparators(d, pos[0]);
            if (i >= d.length() || (d.charAt(i) != '0' && d.charAt(i) != '1')) {
                return null;
            }
            f[k] = d.charAt(i) - '0';
            pos[0] = i + 1;
        }
        return f;
    }

    /**
     * Appends an elliptical arc given by its end points (SVG implementation notes, F.6.5).
     */
    private static void arc(Path2D p, float x0, float y0, float rx, float ry, float angle, boolean large,
            boolean sweep, float x, float y) {
        // An arc that ends where it starts draws nothing.
        if (x0 == x && y0 == y) {
            return;
        }
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        // A zero radius degrades the arc to a straight line to the end point.
        if (rx == 0 || ry == 0) {
            p.lineTo(x, y);
            return;
        }
        double phi = Math.toRadians(angle % 360);
        double cos = Math.cos(phi), sin = Math.sin(phi);
        // Half the chord, rotated into the ellipse's own axes.
        double dx2 = (x0 - x) / 2.0, dy2 = (y0 - y) / 2.0;
        double x1 = cos * dx2 + sin * dy2;
        double y1 = -sin * dx2 + cos * dy2;
        double rxs = rx * rx, rys = ry * ry;
        double lambda = x1 * x1 / rxs + y1 * y1 / rys;
        // Example: rx = ry = 1 from (0,0) to (10,0) gives x1 = -5, y1 = 0 and lambda 25, so both
        // radii grow by 5 to 5 and the arc becomes a half circle.
        if (lambda > 1) { // radii too small: scale them up
            double s = Math.sqrt(lambda);
            rx *= s;
            ry *= s;
            rxs = rx * rx;
            rys = ry * ry;
        }
        double num = rxs * rys - rxs * y1 * y1 - rys * x1 * x1;
        double den = rxs * y1 * y1 + rys * x1 * x1;
        // The flags choose which of the two possible centres is used; Math.max stops a slightly
        // negative ratio from rounding errors turning the root into NaN.
        double coef = (large == sweep ? -1 : 1) * Math.sqrt(Math.max(0, num / den));
        double cx1 = coef * rx * y1 / ry;
        double cy1 = coef * -ry * x1 / rx;
        // The centre is rotated back and moved to the chord midpoint, into user space.
        double cx = cos * cx1 - sin * cy1 + (x0 + x) / 2.0;
        double cy = sin * cx1 + cos * cy1 + (y0 + y) / 2.0;
        double start = angle(1, 0, (x1 - cx1) / rx, (y1 - cy1) / ry);
        double extent = angle((x1 - cx1) / rx, (y1 - cy1) / ry, (-x1 - cx1) / rx, (-y1 - cy1) / ry);
        // The sweep flag decides the direction; the extent is shifted by 360 degrees when its sign
        // disagrees.
        if (!sweep && extent > 0) {
            extent -= 360;
        } else if (sweep && extent < 0) {
            extent += 360;
        }
        // Arc2D angles run counter-clockwise in a y-up sense, so both are negated.
        Arc2D.Double a = new Arc2D.Double(cx - rx, cy - ry, 2 * rx, 2 * ry, -start, -extent, Arc2D.OPEN);
        // The arc is built axis-aligned and then rotated by the ellipse angle about its centre.
        Shape s = AffineTransform.getRotateInstance(phi, cx, cy).createTransformedShape(a);
        // connect = true joins the arc to the current point instead of starting a new sub-path.
        p.append(s, true);
    }

    /**
     * Signed angle in degrees from vector u to vector v.
     */
    private static double angle(double ux, double uy, double vx, double vy) {
        // atan2 of the cross and dot products: from (1,0) to (0,1) gives 90, from (0,1) to (1,0)
        // gives -90.
        return Math.toDegrees(Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy));
    }

    // ---------------------------------------------------------------- text

    private void paintText(Element e, Context co, Graphics2D g) {
        // The text element's context is copied in full, so every span has each property at least
        // from the text element.
        Text text = new Text(textProperties(e, co, true));
        text.textAnchor = co.textAnchor;
        // The text element's own x and y start the cursor; only the first value of a list is used.
        float[] cursor = {length(e, "x", true, co, 0), length(e, "y", false, co, 0)};
        collectSpans(e, co, text, text.props, g);
        // A chunk is the run of spans up to the next absolute position; the anchor shifts each
        // chunk as a whole.
        int i = 0;
        List<TextSpan> spans = text.spans;
        // Spaces are settled before measuring, so the widths below match what drawSpan draws.
        normalizeSpaces(spans);
        while (i < spans.size()) {
            int j = i + 1;
            // A chunk runs until the next span with its own x: spans A, B (x = 50), C give the
            // chunks [A] and [B, C].
            while (j < spans.size() && spans.get(j).props.x == null) {
                j++;
            }
            TextSpan first = spans.get(i);
            if (first.props.x != null) {
                cursor[0] = first.props.x;
            }
            float chunk = 0;
            for (int k = i; k < j; k++) {
                TextSpan s = spans.get(k);
                // Each span's metrics are set up before its width is read.
                s.initFontMetrics(co, g, this, true);
                chunk += s.stringWidth();
            }
            // Example: a chunk 100 wide anchored at x 200 starts at 150 for middle and at 100 for
            // end.
            if ("middle".equals(text.textAnchor)) {
                cursor[0] -= chunk / 2;
            } else if ("end".equals(text.textAnchor)) {
                cursor[0] -= chunk;
            }
            for (int k = i; k < j; k++) {
                TextSpan s = spans.get(k);
                if (s.props.y != null) {
                    // A y applies from its span onward; spans without one keep the last baseline.
                    cursor[1] = s.props.y;
                }
                // drawSpan moves cursor[0] past the span, so the next span follows on.
                drawSpan(s, cursor, co, g);
            }
            i = j;
        }
    }

    /**
     * Text nodes become spans of the text element's properties; tspan and textPath children
     * bring their own. A textPath is painted at once, along its path.
     */
    private void collectSpans(Element e, Context co, Text text, TextProperties inherited, Graphics2D g) {
        // Only the first piece of a tspan jumps to its x and y.
        boolean positioned = false;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Each text node gets its own copy, so clearing x and y below does not touch the
                // shared properties of its tspan.
                TextSpan span = new TextSpan(copy(inherited));
                span.parent = text;
                span.setText(n.getNodeValue());
                // positioned turns true after the first child node of any kind, so a tspan's x and
                // y go only to a text node that is its very first child.
                if (positioned) {
                    span.props.x = null;
                    span.props.y = null;
                }
                positioned = true;
                text.spans.add(span);
            } else if (n instanceof Element) {
                positioned = true;
                Element c = (Element) n;
                // A hidden child drops its text but still counts as the first piece for
                // positioning.
                if ("none".equals(property(c, "display"))) {
                    continue;
                }
                Context cc = style(c, co);
                if ("tspan".equals(name(c))) {
                    // A tspan passes on only the properties it sets itself; the others stay null
                    // in its spans.
                    collectSpans(c, cc, text, textProperties(c, cc, false), g);
                } else if ("textPath".equals(name(c))) {
                    // A textPath is painted at once along its path; it adds no span and does not
                    // move the cursor of the text around it.
                    paintTextPath(c, cc, g);
                }
            }
        }
    }

    private TextProperties textProperties(Element e, Context co, boolean all) {
        TextProperties p = new TextProperties();
        // Only tspans carry x and y; for the text element they are taken into the cursor by
        // paintText instead.
        p.x = all ? null : attrLengthOrNull(e, "x", true, co);
        p.y = all ? null : attrLengthOrNull(e, "y", false, co);
        if (all || property(e, "fill") != null) {
            // A gradient fill shows as its first stop colour without fill-opacity applied; no
            // stops, or no fill colour, give NONE.
            p.fillColor = co.gr != null ? co.gr.colors.isEmpty() ? NONE : co.gr.colors.get(0)
                    : co.fillColor != null ? opaque(co.fillColor, co.fillOpacity) : NONE;
        }
        if (all || property(e, "font-family") != null) {
            p.fontName = co.fontName;
        }
        if (all || property(e, "font-size") != null) {
            p.fontSize = co.fontSize;
        }
        if (all || property(e, "font-style") != null) {
            p.fontStyle = co.fontStyle;
        }
        if (all || property(e, "font-weight") != null) {
            p.fontWeight = co.fontWeight;
        }
        return p;
    }

    private static TextProperties copy(TextProperties p) {
        TextProperties c = new TextProperties();
        c.x = p.x;
        c.y = p.y;
        c.fillColor = p.fillColor;
        c.fontName = p.fontName;
        c.fontSize = p.fontSize;
        c.fontStyle = p.fontStyle;
        c.fontWeight = p.fontWeight;
        return c;
    }

    /**
     * White space at the start and the end of a text element is not shown. Between spans it
     * collapses to one space at the end of the earlier span, since a span's width and drawing
     * leave out its leading white space.
     */
    private static void normalizeSpaces(List<TextSpan> spans) {
        // Only one leading white space character is removed per span: "  x" becomes " x".
        for (int i = 0; i < spans.size(); i++) {
            TextSpan s = spans.get(i);
            if (s.text.length() > 0 && Character.isWhitespace(s.text.charAt(0))) {
                s.text = s.text.substring(1);
                // Example: "Hello" then " world" becomes "Hello " and "world", so the space sits
                // where the width is measured.
                if (i > 0) {
                    TextSpan prev = spans.get(i - 1);
                    if (prev.text.length() > 0 && !Character.isWhitespace(prev.text.charAt(prev.text.length() - 1))) {
                        prev.text = prev.text + " ";
                    }
                }
            }
        }
        if (!spans.isEmpty()) {
            TextSpan last = spans.get(spans.size() - 1);
            // Trailing white space of the last span is removed entirely.
            last.text = last.text.replaceAll("\\s+$", "");
        }
    }

    private void drawSpan(TextSpan s, float[] cursor, Context co, Graphics2D g) {
        // the text stringWidth measures
        String t = s.text == null ? "" : ContentElement.suppressWhitespaces(s.text, false, true);
        if (t.length() == 0) {
            return;
        }
        // The font is set before drawing, so both the fill and the glyph outline below use it.
        setFont(g, s.getFontName(), s.getFontSize(), s.getFontStyle(), s.getFontWeight(), t, false);
        Color fill = s.getFillColor();
        if (fill != null && fill != NONE) {
            g.setColor(fill);
            g.drawString(t, cursor[0], cursor[1]);
        }
        float sw = co.strokeWidth != null ? co.strokeWidth.floatValue() : 1;
        if (co.strokeColor != null && co.strokeColor != NONE && sw > 0) {
            // outlined text: the glyph outlines, stroked
            GlyphVector gv = g.getFont().createGlyphVector(g.getFontRenderContext(), t);
            Stroke old = g.getStroke();
            g.setStroke(stroke(co, sw));
            g.setColor(opaque(co.strokeColor, co.strokeOpacity));
            g.draw(gv.getOutline(cursor[0], cursor[1]));
            g.setStroke(old);
        }
        // The advance comes from the span's measured width, which paintText already summed for the
        // anchor.
        cursor[0] += s.stringWidth();
    }

    private void paintTextPath(Element e, Context co, Graphics2D g) {
        Element target = reference(e);
        // Only a reference to a path element is drawn.
        if (target == null || !"path".equals(name(target))) {
            return;
        }
        String t = e.getTextContent().replaceAll("\\s+", " ").trim();
        // The text needs a plain fill colour; a gradient fill leaves fillColor null and nothing is
        // drawn.
        if (t.length() == 0 || co.fillColor == null || co.fillColor == NONE) {
            return;
        }
        Shape path = path(target.getAttribute("d"), Path2D.WIND_NON_ZERO);
        // The target path's own transform is applied to its outline.
        AffineTransform pt = transform(target.getAttribute("transform"));
        if (!pt.isIdentity()) {
            path = pt.createTransformedShape(path);
        }
        setFont(g, co.fontName, co.fontSize, co.fontStyle, co.fontWeight, t, false);
        Font font = g.getFont();
        float offset = 0;
        String so = e.getAttribute("startOffset").trim();
        if (so.length() > 0) {
            // A percentage startOffset is taken of the flattened path length: "50%" on a 200 long
            // path starts at 100.
            offset = length(so, pathLength(path), co.fontSize != null ? co.fontSize : DEFAULT_FONT_SIZE);
        }
        Stroke old = g.getStroke();
        g.setColor(opaque(co.fillColor, co.fillOpacity));
        // TextStroke lays the text along the path, so drawing the path with it paints the glyphs.
        g.setStroke(new TextStroke(t, font, offset));
        g.draw(path);
        // If the earlier stroke was itself a TextStroke, a default BasicStroke is set instead.
        g.setStroke(old instanceof TextStroke ? new BasicStroke() : old);
    }

    private static float pathLength(Shape s) {
        float len = 0;
        float[] c = new float[6];
        float lx = 0, ly = 0, mx = 0, my = 0;
        // The path is flattened to lines (flatness 0.5) and their lengths are summed, including
        // each closing segment back to its moveto: a closed 10 x 10 square gives 40.
        for (java.awt.geom.PathIterator it = s.getPathIterator(null, 0.5); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == java.awt.geom.PathIterator.SEG_MOVETO) {
                mx = lx = c[0];
                my = ly = c[1];
                continue;
            }
            float x = type == java.awt.geom.PathIterator.SEG_CLOSE ? mx : c[0];
            float y = type == java.awt.geom.PathIterator.SEG_CLOSE ? my : c[1];
            len += (float) Point2D.distance(lx, ly, x, y);
            lx = x;
            ly = y;
        }
        return len;
    }

    // ---------------------------------------------------------------- style

    /**
     * The context of an element: the parent's inherited properties with the element's own on top.
     */
    private Context style(Element e, Context parent) {
        Context co = new Context();
        // Every inherited field is copied first; the element's own properties then replace them
        // one by one.
        co.fillColor = parent.fillColor;
        co.gr = parent.gr;
        co.fillOpacity = parent.fillOpacity;
        co.opacity = parent.opacity;
        co.strokeColor = parent.strokeColor;
        co.strokeOpacity = parent.strokeOpacity;
        co.strokeWidth = parent.strokeWidth;
        co.dasharray = parent.dasharray;
        co.strokeCapStyle = parent.strokeCapStyle;
        co.strokeJoinStyle = parent.strokeJoinStyle;
        co.fontName = parent.fontName;
        co.fontSize = parent.fontSize;
        co.fontStyle = parent.fontStyle;
        co.fontWeight = parent.fontWeight;
        co.textAnchor = parent.textAnchor;

        String v;
        float fontBase = parent.fontSize != null ? parent.fontSize : DEFAULT_FONT_SIZE;
        // font-size is read first because em lengths below, such as stroke-width, need it.
        // Percentages and em refer to the parent size: "150%" of 16 gives 24, "2em" gives 32; zero
        // or less is ignored.
        if ((v = own(e, "font-size")) != null) {
            float fs = length(v, fontBase, fontBase);
            if (fs > 0) {
                co.fontSize = fs;
            }
        }
        if ((v = own(e, "fill")) != null) {
            Gradient gr = paintServer(v);
            // Setting any fill clears an inherited gradient; a url(#id) that is no gradient leaves
            // gr null and goes to color(), which uses the fallback written after the url.
            co.gr = gr;
            co.fillColor = gr != null ? null : color(v, parent.fillColor);
        }
        if ((v = own(e, "stroke")) != null) {
            Gradient gr = paintServer(v);
            // A gradient stroke is drawn in its first stop colour.
            co.strokeColor = gr != null ? (gr.colors.isEmpty() ? NONE : gr.colors.get(0))
                    : color(v, parent.strokeColor);
        }
        float opacity = 1;
        if ((v = own(e, "opacity")) != null) {
            // Group opacity is approximated by fading the fills and strokes inside.
            opacity = fraction(v, 1);
        }
        if ((v = own(e, "fill-opacity")) != null) {
            // fill-opacity is multiplied by the opacity inherited from ancestors, before this
            // element's own opacity is applied below.
            co.fillOpacity = fraction(v, 1) * co.opacity;
        }
        if ((v = own(e, "stroke-opacity")) != null) {
            co.strokeOpacity = fraction(v, 1) * co.opacity;
        }
        // Example: fill-opacity 0.8 with an inherited opacity of 0.5 gives 0.4, and opacity 0.5 on
        // the same element then gives 0.2; the accumulated opacity drops to 0.25 for the children.
        if (opacity < 1) {
            co.fillOpacity = (co.fillOpacity != null ? co.fillOpacity : 1) * opacity;
            co.strokeOpacity = (co.strokeOpacity != null ? co.strokeOpacity : 1) * opacity;
            co.opacity *= opacity;
        }
        if ((v = own(e, "stroke-width")) != null) {
            // Percentages are taken of diagonal(): with a 300 x 400 viewport, "1%" gives about
            // 3.54.
            co.strokeWidth = length(v, diagonal(), co.fontSize);
        }
        if ((v = own(e, "stroke-dasharray")) != null) {
            // "px" is removed so "5px 3px" reads as 5 3; "none" clears an inherited pattern.
            co.dasharray = v.equals("none") ? null : new Numbers(v.replace("px", ""));
        }
        if ((v = own(e, "stroke-linecap")) != null) {
            // Any value other than round or square gives a butt cap; joins likewise fall back to
            // miter.
            co.strokeCapStyle = v.equals("round") ? BasicStroke.CAP_ROUND
                    : v.equals("square") ? BasicStroke.CAP_SQUARE : BasicStroke.CAP_BUTT;
        }
        if ((v = own(e, "stroke-linejoin")) != null) {
            co.strokeJoinStyle = v.equals("round") ? BasicStroke.JOIN_ROUND
                    : v.equals("bevel") ? BasicStroke.JOIN_BEVEL : BasicStroke.JOIN_MITER;
        }
        if ((v = own(e, "font-family")) != null) {
            co.fontName = v;
        }
        if ((v = own(e, "font-style")) != null) {
            co.fontStyle = v;
        }
        if ((v = own(e, "font-weight")) != null) {
            // Weights 600 to 900 become "bold"; other values, such as "normal" or "400", are
            // passed through as written.
            co.fontWeight = v.matches("[6-9]00") ? "bold" : v;
        }
        if ((v = own(e, "text-anchor")) != null) {
            co.textAnchor = v;
        }
        return co;
    }

    /**
     * A property the element sets itself; "inherit" counts as not set.
     */
    private String own(Element e, String prop) {
        String v = property(e, prop);
        // Returning null for inherit makes style keep the parent's value.
        return v == null || v.equals("inherit") ? null : v;
    }

    /**
     * The gradient a url(#id) paint refers to, or null.
     */
    private Gradient paintServer(String v) {
        if (!v.startsWith("url(")) {
            return null;
        }
        int hash = v.indexOf('#');
        int end = v.indexOf(')');
        if (hash < 0 || end < hash) {
            return null;
        }
        // Quotes around the id are removed: url('#g1') and url(#g1) both look up g1.
        String id = v.substring(hash + 1, end).replace("'", "").replace("\"", "").trim();
        return gradient(id);
    }

    private Gradient gradient(String id) {
        Gradient gr = gradients.get(id);
        if (gr == null) {
            Element e = ids.get(id);
            if (e == null) {
                return null;
            }
            String tag = name(e);
            if (!tag.equals("linearGradient") && !tag.equals("radialGradient")) {
                return null;
            }
            gr = new Gradient();
            gr.isLinear = tag.equals("linearGradient");
            // Attributes and stops missing here come from the gradients xlink:href points to.
            List<Element> chain = new ArrayList<Element>();
            // The href chain, starting with this element, stops at a reference that does not
            // resolve or one already in the chain, so a cycle ends.
            for (Element c = e; c != null && !chain.contains(c); c = reference(c)) {
                chain.add(c);
            }
            // Each attribute is taken from the first element in the chain that sets it.
            gr.userSpace = "userSpaceOnUse".equals(chained(chain, "gradientUnits"));
            String t = chained(chain, "gradientTransform");
            if (t != null) {
                gr.matrix = transform(t);
            }
            if (gr.isLinear) {
                gr.x1 = coordinate(gr, chained(chain, "x1"), "0%", true);
                gr.pX1 = !gr.userSpace;
                gr.y1 = coordinate(gr, chained(chain, "y1"), "0%", false);
                gr.pY1 = !gr.userSpace;
                gr.x2 = coordinate(gr, chained(chain, "x2"), "100%", true);
                gr.pX2 = !gr.userSpace;
                gr.y2 = coordinate(gr, chained(chain, "y2"), "0%", false);
                gr.pY2 = !gr.userSpace;
            } else {
                String cx = chained(chain, "cx");
                String cy = chained(chain, "cy");
                gr.x = coordinate(gr, cx, "50%", true);
                gr.y = coordinate(gr, cy, "50%", false);
                // The focus defaults to the centre's text, so an unset fx follows cx as written.
                gr.fx = coordinate(gr, chained(chain, "fx"), cx != null ? cx : "50%", true);
                gr.fy = coordinate(gr, chained(chain, "fy"), cy != null ? cy : "50%", false);
                // r is read with the horizontal base, so with userSpaceOnUse a percentage is taken
                // of the viewport width.
                gr.radius = coordinate(gr, chained(chain, "r"), "50%", true);
                // The p flags mark bounding-box units for paintutil.Jdk16; they are all set or all
                // clear together.
                gr.pX = gr.pY = gr.pFX = gr.pFY = gr.pR = !gr.userSpace;
            }
            for (Element c : chain) {
                // The first element in the chain with any stop supplies all stops; the others are
                // not read.
                if (stops(c, gr)) {
                    break;
                }
            }
            // The cache keeps the gradient for the rest of this document, including coordinates
            // worked out from the viewport in force now.
            gradients.put(id, gr);
        }
        return gr;
    }

    private static String chained(List<Element> chain, String attr) {
        for (Element e : chain) {
            String v = e.getAttribute(attr).trim();
            if (v.length() > 0) {
                return v;
            }
        }
        return null;
    }

    /**
     * A gradient coordinate: a fraction of the bounding box, or user units (percentages of the
     * viewport) with userSpaceOnUse.
     */
    private Float coordinate(Gradient gr, String v, String dflt, boolean horizontal) {
        // Example: in bounding-box units the base is 1, so "50%" gives 0.5 and "0.3" stays 0.3;
        // with userSpaceOnUse "50%" of a 200 wide viewport gives 100.
        if (v == null) {
            v = dflt;
        }
        if (gr.userSpace) {
            float base = horizontal ? viewportWidth : viewportHeight;
            return length(v, base, DEFAULT_FONT_SIZE);
        }
        return length(v, 1, DEFAULT_FONT_SIZE);
    }

    /**
     * Reads the stop elements. Offsets are clamped to 0..1 and made strictly rising, as the AWT
     * gradient paints need.
     * @return false if the element has no stops
     */
    private boolean stops(Element e, Gradient gr) {
        float lastOffset = -1;
        boolean any = false;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !"stop".equals(name(n))) {
                continue;
            }
            Element s = (Element) n;
            any = true;
            String o = s.getAttribute("offset").trim();
            // Percent offsets go through fraction, plain numbers through number; both are then
            // clamped to 0..1.
            float off = o.endsWith("%") ? fraction(o, 0) : number(o, 0);
            off = Math.max(0, Math.min(1, off));
            // A repeated offset is nudged to the next float up: 0.5, 0.5 gives 0.5 and 0.50000006.
            // A stop that would pass 1, such as a second stop at 1, is dropped.
            if (off <= lastOffset) {
                off = Math.nextUp(lastOffset);
                if (off > 1) {
                    continue;
                }
            }
            String sc = property(s, "stop-color");
            // A stop without a colour is black.
            Color c = sc != null ? color(sc, Color.BLACK) : Color.BLACK;
            if (c == NONE) {
                // A new transparent black, so the stop is not identical to NONE.
                c = new Color(0, 0, 0, 0);
            }
            String so = property(s, "stop-opacity");
            if (so != null) {
                // stop-opacity fades the stop colour's alpha.
                c = opaque(c, fraction(so, 1));
            }
            gr.colors.add(c);
            gr.positions.add(off);
            lastOffset = off;
        }
        return any;
    }

    /**
     * A colour value: none, a name, #rgb, #rrggbb, rgb() or rgba(); currentColor and unknown
     * values give the inherited colour.
     */
    static Color color(String v, Color inherited) {
        v = v.trim();
        String lower = v.toLowerCase();
        if (lower.equals("none") || lower.equals("transparent")) {
            return NONE;
        }
        // An url that is no gradient falls back to the colour after it, e.g. "url(#p) red" gives
        // red, or to NONE with no fallback.
        if (lower.startsWith("url(")) {
            // a paint server that is not a gradient: the fallback after it, if any
            int close = v.indexOf(')');
            String fallback = close > 0 ? v.substring(close + 1).trim() : "";
            return fallback.length() > 0 ? color(fallback, inherited) : NONE;
        }
        try {
            if (lower.startsWith("#")) {
                String hex = lower.substring(1);
                // Three hex digits double up: #f80 becomes ff8800. Other lengths than 3 or 6 give
                // the inherited colour.
                if (hex.length() == 3) {
                    hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2)
                            + hex.charAt(2);
                }
                if (hex.length() == 6) {
                    // A bad hex digit throws NumberFormatException, caught below so the value
                    // counts as unknown.
                    return new Color(Integer.parseInt(hex, 16));
                }
                return inherited;
            }
            if (lower.startsWith("rgb")) {
                int open = lower.indexOf('(');
                int close = lower.indexOf(')');
                // Channels may be separated by commas, spaces or a slash; a missing parenthesis or
                // fewer than three parts throws and ends in the inherited colour.
                String[] parts = lower.substring(open + 1, close).split("[,\\s/]+");
                int[] rgb = new int[3];
                for (int i = 0; i < 3; i++) {
                    String p = parts[i].trim();
                    // Channels may be percentages of 255 or numbers, clamped to 0..255: "rgb(100%,
                    // 50%, 300)" gives (255, 128, 255).
                    float f = p.endsWith("%") ? fraction(p, 0) * 255 : Float.parseFloat(p);
                    rgb[i] = Math.max(0, Math.min(255, Math.round(f)));
                }
                // A fourth part is alpha as a fraction or percentage: 0.5 gives Math.round(127.5)
                // = 128.
                int a = parts.length > 3 ? Math.round(fraction(parts[3], 1) * 255) : 255;
                return new Color(rgb[0], rgb[1], rgb[2], Math.max(0, Math.min(255, a)));
            }
        } catch (RuntimeException e) {
            return inherited;
        }
        com.melvatro.html.doc.Color named = com.melvatro.html.doc.Color.getColor(lower);
        // Any name the lookup does not know gives the inherited colour.
        return named != null ? named.toAWTColor() : inherited;
    }

    // ---------------------------------------------------------------- numbers and transforms

    /**
     * A transform list: matrix, translate, scale, rotate, skewX, skewY, applied left to right.
     */
    static AffineTransform transform(String s) {
        AffineTransform at = new AffineTransform();
        if (s == null) {
            return at;
        }
        int pos = 0;
        while (true) {
            // Each step reads a name and its parenthesised arguments; text after the last closing
            // parenthesis is ignored.
            int open = s.indexOf('(', pos);
            int close = open < 0 ? -1 : s.indexOf(')', open);
            if (close < 0) {
                break;
            }
            // The name is the text between the previous function and this parenthesis, with commas
            // removed, so functions may be separated by commas or spaces.
            String fn = s.substring(pos, open).replace(",", " ").trim();
            float[] a = new Numbers(s.substring(open + 1, close)).toArray();
            pos = close + 1;
            // Each function is appended on the right, so for "translate(10) scale(2)" the point
            // (1, 0) is scaled to (2, 0) and then moved to (12, 0).
            switch (fn) {
            case "matrix":
                if (a.length == 6) {
                    // The six values a b c d e f match the order of AffineTransform's array
                    // constructor; any other count skips the function.
                    at.concatenate(new AffineTransform(a));
                }
                break;
            case "translate":
                if (a.length >= 1) {
                    at.translate(a[0], a.length > 1 ? a[1] : 0);
                }
                break;
            case "scale":
                if (a.length >= 1) {
                    at.scale(a[0], a.length > 1 ? a[1] : a[0]);
                }
                break;
            case "rotate":
                if (a.length >= 3) {
                    // rotate(a, cx, cy) turns about that point; with one or two values it turns
                    // about the origin.
                    at.rotate(Math.toRadians(a[0]), a[1], a[2]);
                } else if (a.length >= 1) {
                    at.rotate(Math.toRadians(a[0]));
                }
                break;
            case "skewX":
                if (a.length == 1) {
                    at.shear(Math.tan(Math.toRadians(a[0])), 0);
                }
                break;
            case "skewY":
                if (a.length == 1) {
                    at.shear(0, Math.tan(Math.toRadians(a[0])));
                }
                break;
            default:
                // An unknown or misspelt name stops reading and keeps the functions before it.
                return at; // an unknown function ends the list
            }
        }
        return at;
    }

    /**
     * A length attribute in user units, percentages taken of the viewport width or height.
     */
    private float length(Element e, String attr, boolean horizontal, Context co, float dflt) {
        Float f = attrLengthOrNull(e, attr, horizontal, co);
        return f != null ? f : dflt;
    }

    /**
     * The first of a list of lengths (text x and y may list one per character), or null.
     */
    private Float attrLengthOrNull(Element e, String attr, boolean horizontal, Context co) {
        String v = e.getAttribute(attr).trim();
        if (v.length() == 0) {
            return null;
        }
        // Only the first value of a list such as "10 20 30" is used.
        String first = v.split("[\\s,]+")[0];
        // Attributes whose names start with r, except rx and ry, take percentages of diagonal();
        // all others use the viewport width or height.
        float base = attr.startsWith("r") && !attr.equals("rx") && !attr.equals("ry") ? diagonal()
                : horizontal ? viewportWidth : viewportHeight;
        return length(first, base, co.fontSize != null ? co.fontSize : DEFAULT_FONT_SIZE);
    }

    /**
     * Base of percentages that are neither horizontal nor vertical (r, stroke-width).
     */
    private float diagonal() {
        // The root mean square of the viewport sides: 300 x 400 gives sqrt(125000), about 353.55.
        return (float) Math.sqrt((viewportWidth * viewportWidth + viewportHeight * viewportHeight) / 2);
    }

    /**
     * A CSS length in pixels (96 per inch); a percentage is taken of base, em of the font size.
     * Unreadable values give 0.
     */
    static float length(String v, float base, float fontSize) {
        v = v.trim();
        int[] pos = {0};
        // The number is read first, and the rest of the string is the unit.
        Float f = Numbers.next(v, pos);
        if (f == null) {
            return 0;
        }
        // A unit the switch does not know, including px or none, leaves the number as is.
        String unit = v.substring(pos[0]).trim().toLowerCase();
        float n = f.floatValue();
        switch (unit) {
        case "%": return n * base / 100;
        // At 96 pixels per inch: "12pt" gives 16, "1in" 96, "2em" with a font size of 16 gives 32,
        // and ex counts as half an em.
        case "pt": return n * 96 / 72;
        case "pc": return n * 16;
        case "mm": return n * 96 / 25.4f;
        case "cm": return n * 96 / 2.54f;
        case "in": return n * 96;
        case "em": return n * fontSize;
        case "ex": return n * fontSize / 2;
        default: return n;
        }
    }

    private static float number(String v, float dflt) {
        // Unreadable text, such as "abc", returns the default.
        Float f = Numbers.next(v, new int[] {0});
        return f != null ? f.floatValue() : dflt;
    }

    /**
     * An opacity or offset: a number, or a percentage, clamped to 0..1.
     */
    private static float fraction(String v, float dflt) {
        v = v.trim();
        float f = number(v, dflt);
        if (v.endsWith("%")) {
            // "50%" gives 0.5; afterwards "1.5" is clamped to 1 and "-1" to 0.
            f /= 100;
        }
        return Math.max(0, Math.min(1, f));
    }

    // ---------------------------------------------------------------- graphics state

    /**
     * The PDF graphics keeps its transform in a state stack of its own; other graphics give back
     * their transform.
     */
    private static Object save(Graphics2D g) {
        // Every save needs a matching restore on the same graphics, since the PdfGraphics2D stack
        // is pushed and popped in pairs.
        if (g instanceof PdfGraphics2D) {
            ((PdfGraphics2D) g).pushGContext();
            return null;
        }
        // For other graphics only the transform is kept; colour and stroke are not restored by
        // restore.
        return g.getTransform();
    }

    private static void restore(Graphics2D g, Object saved) {
        if (g instanceof PdfGraphics2D) {
            ((PdfGraphics2D) g).popGContext();
        } else {
            g.setTransform((AffineTransform) saved);
        }
    }

}
