/*
 * Keeps the cascade of one document as the builder walks its element tree. The constructor reads
 * the default sheet, and parseStyleSheet, @import and @media add author rules in the order read;
 * each rule goes either to streamingRules, whose matcher sees every push and pop, or to
 * indexedRules under the id, class or tag a matching element must carry, where the open elements
 * are replayed to the matcher only when such an element arrives. push and pop must nest as the
 * elements do; the style getters then sort the top frame's matches by specificity and order and
 * apply normal before important declarations. Shorthands are expanded and values typed when read,
 * except those using var(), which are resolved per element against custom properties passed down
 * the frames.
 */
package com.melvatro.html.doc.css;

import com.melvatro.css.CSSFormatException;
import com.melvatro.css.CSSFunction;
import com.melvatro.css.CSSImportant;
import com.melvatro.css.CSSLength;
import com.melvatro.css.CSSName;
import com.melvatro.css.CSSParsingError;
import com.melvatro.css.CSSQuotedString;
import com.melvatro.css.CSSURL;
import com.melvatro.css.CSSValue;
import com.melvatro.css.CSSValueList;
import com.melvatro.css.ElementMatcher;
import com.melvatro.css.MatchResult;
import com.melvatro.css.MediaQuery;
import com.melvatro.css.Selector;
import com.melvatro.css.SelectorParser;
import com.melvatro.css.util.Attribute;
import com.melvatro.css.util.Attributes;
import com.melvatro.css.util.SMap;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.LengthFactory;
import com.melvatro.html.parser.HtmlTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The style engine of one document. It reads style sheets (the default one for HTML elements,
 * &lt;style&gt; sections, linked and imported sheets, and the extra sheets given by the caller) and
 * style attributes, follows the element tree as the document builder enters (push) and leaves
 * (pop) elements, and gives for the current element the declared property values after the
 * cascade: the default sheet through getDefaultStyle, everything else through getStyle. Values
 * come typed: keywords as CSSName, lengths as Length, colours as Color, font families as String[],
 * urls as CSSURL resolved against their sheet, and lists and functions as parsed.
 * Inheritance is left to Style.
 */
public class CssRuntime extends CssConstants
{
    /**
     * Points per layout pixel when the document does not give one: CSS's 0.75.
     */
    private static final double DEFAULT_SCALE = 0.75;
    private static final int MAX_IMPORT_DEPTH = 8;
    /**
     * Bound on each of the two access-ordered caches below.
     */
    private static final int INLINE_CACHE_SIZE = 500;

    /**
     * For the static toLength, which has no document.
     */
    private static final LengthFactory LENGTHS = new LengthFactory();

    /**
     * Text of the default sheet, loaded once per class and shared by every instance; only
     * loadDefaultStyleSheet, which is synchronized, sets it.
     */
    private static String defaultStyleSheet;

    /**
     * The names expandProperty splits into longhands; any other name passes through unchanged.
     */
    private static final Set<String> SHORTHANDS = new HashSet<String>(Arrays.asList(
            "margin", "padding", "border", "border-top", "border-right", "border-bottom", "border-left",
            "border-width", "border-style", "border-color", "border-radius", "border-top-left-radius",
            "border-top-right-radius", "border-bottom-right-radius", "border-bottom-left-radius",
            "border-spacing", "background", "background-position", "background-size", "font", "list-style",
            "text-decoration", "text-decoration-line", "flex", "flex-flow", "inset", "gap", "overflow",
            "break-before", "break-after", "break-inside"));

    /**
     * Accepted as the style part of border shorthands, and skipped inside text-decoration.
     */
    private static final Set<String> BORDER_STYLES = new HashSet<String>(Arrays.asList(
            "none", "hidden", "dotted", "dashed", "solid", "double", "groove", "ridge", "inset", "outset"));

    /**
     * Keywords taken as list-style-type by the list-style shorthand and by the HTML type
     * attribute.
     */
    private static final Set<String> LIST_TYPES = new HashSet<String>(Arrays.asList(
            "disc", "circle", "square", "decimal", "decimal-leading-zero", "lower-roman", "upper-roman",
            "lower-greek", "lower-latin", "upper-latin", "lower-alpha", "upper-alpha", "armenian",
            "georgian", "none"));

    /**
     * Properties whose keywords auto, none, normal and the content sizes become Length constants.
     */
    private static final Set<String> LENGTH_PROPERTIES = new HashSet<String>(Arrays.asList(
            "width", "height", "min-width", "min-height", "max-width", "max-height", "top", "right",
            "bottom", "left", "margin-top", "margin-right", "margin-bottom", "margin-left",
            "margin-block-start", "margin-block-end", "padding-top", "padding-right", "padding-bottom",
            "padding-left", "padding-block-start", "padding-block-end", "text-indent", "line-height",
            "letter-spacing", "word-spacing", "flex-basis", "border-spacing-horizontal",
            "border-spacing-vertical", "row-gap", "column-gap"));

    /**
     * Properties that take keywords only.
     */
    private static final Set<String> KEYWORD_PROPERTIES = new HashSet<String>(Arrays.asList(
            "display", "float", "clear", "position", "visibility", "overflow", "overflow-x", "overflow-y",
            "white-space", "text-align", "text-align-last", "text-transform", "list-style-position",
            "list-style-type", "border-top-style", "border-right-style", "border-bottom-style",
            "border-left-style", "page-break-before", "page-break-after", "page-break-inside", "table-layout",
            "border-collapse", "empty-cells", "caption-side", "direction", "unicode-bidi", "box-sizing",
            "flex-direction", "flex-wrap", "justify-content", "align-items", "align-self", "align-content",
            "font-style", "font-variant", "writing-mode", "word-break", "overflow-wrap", "word-wrap",
            "background-repeat", "background-attachment", "text-overflow"));

    /**
     * Values of these attributes are stored as Integer when they parse as one, else as the text.
     */
    private static final Set<String> INTEGER_ATTRIBUTES = new HashSet<String>(Arrays.asList(
            "colspan", "rowspan", "span", "start", "size", "cols", "rows", "level", "numlen", "maxlength",
            "tabindex", "nr", "index"));

    /**
     * Attributes of the page markup tags that are lengths.
     */
    private static final Set<String> LENGTH_ATTRIBUTES = new HashSet<String>(Arrays.asList(
            "htmlwidth", "if-below-less", "ifspacebelowlessthan"));

    private final FontCache fontCache;
    private final double scaleFactor;
    private final boolean screenMediaEnabled;
    private final boolean printMediaEnabled;
    private final boolean omitDefaultStyle;
    private final boolean keepPhysicalUnits;
    /**
     * The font cache's factory when it has a file cache, else the shared LENGTHS.
     */
    private final LengthFactory lengthFactory;
    /**
     * Splits shorthands in declaration(); it is handed this runtime when built.
     */
    private final CSSValueNormalizerImpl normalizer = new CSSValueNormalizerImpl(this);

    /**
     * The base for url() in style attributes and for sheets given without a location.
     */
    private URL base;

    /**
     * Rules whose matchers follow every element (those with sibling or position tests, or with no
     * key), in the order they were read.
     */
    private final List<Rule> streamingRules = new ArrayList<Rule>();
    /**
     * The other rules, by the key an element must carry to match ("#id", ".class", tag name).
     * Their matchers are only shown an element that carries the key, after its ancestors.
     */
    private final Map<String, List<Rule>> indexedRules = new HashMap<String, List<Rule>>();
    /**
     * How many open elements carry each key.
     */
    private final Map<String, Integer> openKeys = new HashMap<String, Integer>();
    /**
     * Stack of open elements, innermost last; push adds and pop removes.
     */
    private final List<Frame> frames = new ArrayList<Frame>();
    /**
     * Problems from the most recent parseStyleSheet only; it clears the list first.
     */
    private final List<CSSParsingError> errors = new ArrayList<CSSParsingError>();
    /**
     * "location|id" keys of the sheets read so far.
     */
    private final Set<String> parsedSheets = new HashSet<String>();
    /**
     * Parsed style attributes by their exact text; access order (the true argument) plus
     * removeEldestEntry make it an LRU cache that drops the least recently used entry past 500.
     */
    private final Map<String, List<Declaration>> inlineCache = new LinkedHashMap<String, List<Declaration>>(16, 0.75f, true)
    {
        protected boolean removeEldestEntry(Map.Entry<String, List<Declaration>> eldest)
        {
            return size() > INLINE_CACHE_SIZE;
        }
    };
    /**
     * Declarations after var() substitution, keyed by property, substituted text and location,
     * with the same LRU bound.
     */
    private final Map<String, List<Declaration>> resolved = new LinkedHashMap<String, List<Declaration>>(16, 0.75f, true)
    {
        protected boolean removeEldestEntry(Map.Entry<String, List<Declaration>> eldest)
        {
            return size() > INLINE_CACHE_SIZE;
        }
    };
    /**
     * Increases by one per rule added, across the default and author sheets, giving source order
     * as the tie-breaker of CASCADE_ORDER.
     */
    private int ruleCounter;
    /**
     * Set once a custom property has been read; until then elements skip variable bookkeeping.
     */
    private boolean variablesUsed;

    /**
     * One declaration after shorthand expansion: a longhand and its typed value.
     */
    private static class Declaration
    {
        final String name;
        /**
         * A typed value (Length, Color, CSSName, ...), the raw text of a custom property, or a
         * Pending for a value written with var().
         */
        final Object value;
        final boolean important;

        Declaration(String name, Object value, boolean important)
        {
            this.name = name;
            this.value = value;
            this.important = important;
        }
    }

    /**
     * One selector of a rule; all selectors of one group share the same declarations list.
     */
    private static class Rule
    {
        final Selector selector;
        final ElementMatcher matcher;
        final int specificity;
        final int order;
        final boolean defaultSheet;
        final List<Declaration> declarations;
        /**
         * Set only for indexed rules: the keys the selector needs on ancestors; matchIndexed skips
         * the rule while any of them has no open element.
         */
        String[] ancestorKeys;

        Rule(Selector selector, ElementMatcher matcher, int specificity, int order, boolean defaultSheet,
             List<Declaration> declarations)
        {
            this.selector = selector;
            this.matcher = matcher;
            this.specificity = specificity;
            this.order = order;
            this.defaultSheet = defaultSheet;
            this.declarations = declarations;
        }
    }

    /**
     * The value of a declaration written with var(), resolved when an element asks for it.
     */
    private static class Pending
    {
        /**
         * The property name, which after substitution becomes the left side of the reparsed
         * declaration.
         */
        final String name;
        /**
         * The value text with var() still in it.
         */
        final String text;
        /**
         * The sheet location that url() in the substituted value resolves against.
         */
        final URL location;

        Pending(String name, String text, URL location)
        {
            this.name = name;
            this.text = text;
            this.location = location;
        }
    }

    /**
     * A rule that matched an element, with the pseudo-element it styles (null for the element).
     */
    private static class Match
    {
        final Rule rule;
        /**
         * As the matcher reports it for this element; null for the element itself.
         */
        final String pseudoElement;

        Match(Rule rule, String pseudoElement)
        {
            this.rule = rule;
            this.pseudoElement = pseudoElement;
        }
    }

    /**
     * An element currently open.
     */
    private static class Frame
    {
        final String name;
        /**
         * The element's attributes as push copied them; matchers read them and so does the key
         * list.
         */
        final SMap attributes;
        /**
         * Matches from streaming and indexed rules, unsorted; collect filters and sorts them.
         */
        final List<Match> matches = new ArrayList<Match>();
        /**
         * Values from HTML attributes, cell borders and an enclosing link's href;
         * applyHtmlAttributes replaces the map push may have made.
         */
        Map<String, Object> htmlProperties;
        /**
         * Custom properties visible here; stays the shared empty map until defineVariables runs.
         */
        Map<String, String> variables = Collections.emptyMap();
        /**
         * Tag name, "#id" and ".class" entries, used to find indexed rules and to count open keys;
         * pop needs them to undo the counts.
         */
        List<String> keys;
        /**
         * The declarations of its style attribute, once getStyle has read them.
         */
        List<Declaration> local;

        Frame(String name, SMap attributes)
        {
            this.name = name;
            this.attributes = attributes;
        }
    }

    /**
     * Ascending specificity, then ascending order, so applying the sorted list front to back lets
     * the stronger or later rule overwrite: specificity 10, order 5 comes before specificity 100,
     * order 2.
     */
    private static final Comparator<Match> CASCADE_ORDER = new Comparator<Match>()
    {
        public int compare(Match one, Match two)
        {
            if (one.rule.specificity != two.rule.specificity)
            {
                return one.rule.specificity < two.rule.specificity ? -1 : 1;
            }
            return Integer.compare(one.rule.order, two.rule.order);
        }
    };

    /**
     * The default sheet is read here, unless omitted, so its rules come before any author rule and
     * hold the lowest order numbers.
     */
    public CssRuntime(FontCache fontCache, short debug, double scaleFactor, boolean screenMediaEnabled,
                      boolean printMediaEnabled, boolean omitDefaultStyle, boolean keepPhysicalUnits)
    {
        this.fontCache = fontCache;
        this.debugLevel = debug;
        this.scaleFactor = scaleFactor;
        this.screenMediaEnabled = screenMediaEnabled;
        this.printMediaEnabled = printMediaEnabled;
        this.omitDefaultStyle = omitDefaultStyle;
        this.keepPhysicalUnits = keepPhysicalUnits;
        LengthFactory lf = null;
        // fileCache is checked so that only a font cache able to fetch files supplies its own
        // length factory.
        if (fontCache != null && fontCache.fileCache != null)
        {
            lf = fontCache.getLengthFactory();
        }
        this.lengthFactory = lf != null ? lf : LENGTHS;
        if (!omitDefaultStyle)
        {
            String css = loadDefaultStyleSheet();
            if (css != null)
            {
                // Default sheet rules: no location, depth 0, and no error list, so their problems
                // are only logged.
                parseSheet(css, null, true, 0, 0, null);
            }
        }
    }

    /**
     * The first caller reads the resource as UTF-8; a missing resource or a read failure returns
     * null and leaves the field unset, so a later call tries again.
     */
    private static synchronized String loadDefaultStyleSheet()
    {
        if (defaultStyleSheet == null)
        {
            InputStream in = CssRuntime.class.getResourceAsStream(DEFAULT_STYLESHEET);
            if (in == null)
            {
                return null;
            }
            try
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // Reading stops once read gives 0 or -1.
                while ((n = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, n);
                }
                defaultStyleSheet = new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e)
            {
                return null;
            } finally
            {
                try
                {
                    in.close();
                } catch (IOException e)
                {
                    // nothing to do
                }
            }
        }
        return defaultStyleSheet;
    }

    // ------------------------------------------------------------------ the element tree

    /**
     * Enters an element: every rule's matcher sees it, and the rules that match are kept for it.
     */
    public void push(HtmlTag tag, Attributes attributes)
    {
        // The first occurrence of a repeated attribute name wins, and a null value becomes the
        // empty string.
        SMap map = new SMap();
        if (attributes != null)
        {
            for (int i = 0; i < attributes.size(); i++)
            {
                Object o = attributes.get(i);
                if (o instanceof Attribute)
                {
                    Attribute a = (Attribute) o;
                    if (a.name != null && !map.containsKey(a.name))
                    {
                        map.put(a.name, a.value == null ? "" : a.value);
                    }
                }
            }
        }
        // A null tag gives the name "", which no tag-keyed rule uses.
        Frame frame = new Frame(tag == null ? "" : tag.toString(), map);
        // Cells take the border and rules attributes of the nearest open table; frames.size() - 1
        // is the parent because this frame is not on the stack yet.
        if (frame.name.equals("td") || frame.name.equals("th"))
        {
            frame.htmlProperties = new HashMap<String, Object>();
            tableCellBorders(frame.htmlProperties, frames.size() - 1);
        }
        // An element without attributes never reaches applyHtmlAttributes; it takes the href of
        // the link it is in here.
        Frame outer = current();
        if (outer != null && outer.htmlProperties != null && outer.htmlProperties.get("href") != null)
        {
            if (frame.htmlProperties == null)
            {
                frame.htmlProperties = new HashMap<String, Object>();
            }
            frame.htmlProperties.put("href", outer.htmlProperties.get("href"));
        }
        // Streaming matchers see every element, so their state follows the tree; pop undoes each
        // of these pushes.
        for (int i = 0; i < streamingRules.size(); i++)
        {
            matchInto(frame, streamingRules.get(i));
        }
        // The id is trimmed and lowercased, and classes are split at whitespace, lowercased and
        // kept once each: class="A b a" gives ".a" and ".b".
        frame.keys = new ArrayList<String>(4);
        frame.keys.add(frame.name);
        Object id = map.get("id");
        if (id != null)
        {
            frame.keys.add("#" + id.toString().trim().toLowerCase());
        }
        Object classes = map.get("class");
        if (classes != null)
        {
            for (String c : classes.toString().toLowerCase().split("\\s+"))
            {
                if (c.length() > 0 && !frame.keys.contains("." + c))
                {
                    frame.keys.add("." + c);
                }
            }
        }
        // An indexed rule is only tried for an element that carries its key.
        if (!indexedRules.isEmpty())
        {
            for (String key : frame.keys)
            {
                matchIndexed(frame, indexedRules.get(key));
            }
        }
        // Counted after matching, so the ancestor check in matchIndexed sees only the keys of the
        // open ancestors, not the element's own.
        for (String key : frame.keys)
        {
            Integer n = openKeys.get(key);
            openKeys.put(key, n == null ? 1 : n + 1);
        }
        if (variablesUsed)
        {
            // current() is still the parent here, and the style attribute is not read yet, so only
            // rule declarations count until getStyle adds the local ones.
            defineVariables(frame, current(), null);
        }
        // Only now does the frame become current().
        frames.add(frame);
    }

    /**
     * Streaming matchers are pushed here and popped in pop(); a matcher that throws leaves the
     * element without this rule's match, with the error logged.
     */
    private void matchInto(Frame frame, Rule rule)
    {
        try
        {
            MatchResult r = rule.matcher.pushElement(null, frame.name, frame.attributes, 0);
            if (r != null)
            {
                frame.matches.add(new Match(rule, r.getPseudoElement()));
            }
        } catch (CSSFormatException e)
        {
            log(LOG_CSS, "selector " + rule.selector + ": " + e.getMessage());
        }
    }

    /**
     * Shows each rule's matcher the open elements and then the new one, and takes the answer for
     * the new one; the matcher is left as it was.
     */
    private void matchIndexed(Frame frame, List<Rule> candidates)
    {
        if (candidates == null)
        {
            return;
        }
        candidates:
        for (Rule rule : candidates)
        {
            // If any needed ancestor key has no open element the rule cannot match, and the costly
            // replay is skipped.
            for (String key : rule.ancestorKeys)
            {
                if (!openKeys.containsKey(key))
                {
                    continue candidates;
                }
            }
            ElementMatcher m = rule.matcher;
            // Counts the pushes that succeeded, so the finally block pops exactly those even after
            // an exception, leaving the matcher empty for the next element.
            int pushed = 0;
            try
            {
                // The whole open stack is replayed, outermost first, because indexed matchers keep
                // no state between elements.
                for (int i = 0; i < frames.size(); i++)
                {
                    Frame f = frames.get(i);
                    m.pushElement(null, f.name, f.attributes, 0);
                    pushed++;
                }
                MatchResult r = m.pushElement(null, frame.name, frame.attributes, 0);
                pushed++;
                if (r != null)
                {
                    frame.matches.add(new Match(rule, r.getPseudoElement()));
                }
            } catch (CSSFormatException e)
            {
                log(LOG_CSS, "selector " + rule.selector + ": " + e.getMessage());
            } finally
            {
                for (int i = 0; i < pushed; i++)
                {
                    m.popElement();
                }
            }
        }
    }

    /**
     * Leaves the current element. A pop with no element open does nothing.
     */
    public void pop()
    {
        if (frames.isEmpty())
        {
            return;
        }
        // Mirrors the push of every streaming matcher in push(); a rule added while elements were
        // open was brought in step by addRule.
        for (int i = 0; i < streamingRules.size(); i++)
        {
            streamingRules.get(i).matcher.popElement();
        }
        Frame frame = frames.remove(frames.size() - 1);
        // Counts fall by one per key and reach removal at zero, so containsKey alone tells whether
        // an element with the key is open.
        for (String key : frame.keys)
        {
            Integer n = openKeys.get(key);
            if (n == null || n <= 1)
            {
                openKeys.remove(key);
            } else
            {
                openKeys.put(key, n - 1);
            }
        }
    }

    private Frame current()
    {
        return frames.isEmpty() ? null : frames.get(frames.size() - 1);
    }

    // ------------------------------------------------------------------ results

    /**
     * The default sheet's values for the current element, in a new map.
     */
    public Map<String, Object> getDefaultStyle() throws CSSFormatException
    {
        // Normal declarations of the default-sheet matches first, then important ones, so
        // important ones override.
        HashMap<String, Object> result = new HashMap<String, Object>();
        Frame frame = current();
        if (frame == null || omitDefaultStyle)
        {
            return result;
        }
        // collect returns a freshly sorted list on each call.
        apply(result, collect(frame, null, true), false, frame);
        apply(result, collect(frame, null, true), true, frame);
        return result;
    }

    /**
     * The current element's values from its HTML attributes, the document's style sheets and its
     * style attribute (localStyle, may be null), in a new map. Later sources win: attributes,
     * then rules by specificity and order, then the style attribute; !important declarations
     * come after all normal ones, the style attribute's last.
     */
    public Map getStyle(String localStyle) throws CSSFormatException
    {
        HashMap<String, Object> result = new HashMap<String, Object>();
        Frame frame = current();
        if (frame == null)
        {
            return result;
        }
        // Attribute values go in first, so any rule or style attribute declaration overrides them.
        if (frame.htmlProperties != null)
        {
            result.putAll(frame.htmlProperties);
        }
        List<Match> matches = collect(frame, null, false);
        List<Declaration> local = null;
        if (localStyle != null && localStyle.trim().length() > 0)
        {
            // Keyed by the exact attribute text, so elements sharing one style text reuse one
            // parse; parsed against base with no error list.
            local = inlineCache.get(localStyle);
            if (local == null)
            {
                local = parseDeclarations(localStyle, base, 0, null);
                inlineCache.put(localStyle, local);
            }
            // Kept on the frame so addRule can include these declarations when it recomputes
            // variables.
            frame.local = local;
            if (variablesUsed)
            {
                // The parent is the second-to-last frame since this frame is on top; variables are
                // recomputed with the style attribute's declarations overriding those from rules.
                defineVariables(frame, frames.size() > 1 ? frames.get(frames.size() - 2) : null, local);
            }
        }
        // Order: normal rule declarations, normal local ones, important rule ones, important local
        // ones; later puts win.
        apply(result, matches, false, frame);
        if (local != null)
        {
            applyDeclarations(result, local, false, frame);
        }
        apply(result, matches, true, frame);
        if (local != null)
        {
            applyDeclarations(result, local, true, frame);
        }
        return result;
    }

    /**
     * The values for the current element's pseudo-element (before, after, ...), from the default
     * sheet and then the others, in a new map; empty when no rule styles it.
     */
    public Map getPseudoElementStyle(String pseudoElement)
    {
        HashMap<String, Object> result = new HashMap<String, Object>();
        Frame frame = current();
        if (frame == null || pseudoElement == null)
        {
            return result;
        }
        // Default-sheet matches come first at each importance level, so author rules override
        // them.
        List<Match> ua = omitDefaultStyle ? Collections.<Match>emptyList() : collect(frame, pseudoElement, true);
        List<Match> author = collect(frame, pseudoElement, false);
        apply(result, ua, false, frame);
        apply(result, author, false, frame);
        apply(result, ua, true, frame);
        apply(result, author, true, frame);
        return result;
    }

    /**
     * Keeps the matches of one sheet kind for the given pseudo-element (null meaning the element
     * itself) and sorts them by CASCADE_ORDER.
     */
    private List<Match> collect(Frame frame, String pseudoElement, boolean defaultSheet)
    {
        List<Match> result = new ArrayList<Match>();
        for (Match m : frame.matches)
        {
            if (m.rule.defaultSheet == defaultSheet
                    && (pseudoElement == null ? m.pseudoElement == null : pseudoElement.equals(m.pseudoElement)))
            {
                result.add(m);
            }
        }
        Collections.sort(result, CASCADE_ORDER);
        return result;
    }

    private void apply(Map<String, Object> result, List<Match> matches, boolean important, Frame frame)
    {
        for (Match m : matches)
        {
            applyDeclarations(result, m.rule.declarations, important, frame);
        }
    }

    private void applyDeclarations(Map<String, Object> result, List<Declaration> declarations, boolean important,
                                   Frame frame)
    {
        for (Declaration d : declarations)
        {
            // Custom properties never reach the result map; they only feed defineVariables.
            if (d.important != important || d.name.startsWith("--"))
            {
                continue;
            }
            // A var() value is resolved now, for this element's variables, and may give several
            // longhands when it was a shorthand.
            if (d.value instanceof Pending)
            {
                for (Declaration r : resolve((Pending) d.value, frame))
                {
                    result.put(r.name, r.value);
                }
            } else
            {
                result.put(d.name, d.value);
            }
        }
    }

    // ------------------------------------------------------------------ custom properties

    /**
     * The custom properties of the frame: its parent's, overridden by its own from the matched
     * rules (and from its style attribute once getStyle has read it).
     */
    private void defineVariables(Frame frame, Frame parent, List<Declaration> local)
    {
        // The parent's map is shared by reference while the frame defines nothing of its own; a
        // copy is made only at the first own definition.
        Map<String, String> inherited = parent == null ? Collections.<String, String>emptyMap() : parent.variables;
        Map<String, String> own = null;
        List<List<Declaration>> sources = new ArrayList<List<Declaration>>();
        // Sources in cascade order: default-sheet matches, author matches, then the style
        // attribute; a later definition of the same name overwrites.
        for (Match m : collect(frame, null, true))
        {
            sources.add(m.rule.declarations);
        }
        for (Match m : collect(frame, null, false))
        {
            sources.add(m.rule.declarations);
        }
        if (local != null)
        {
            sources.add(local);
        }
        // Pass 0 takes normal and pass 1 important definitions, so an important custom property
        // beats a normal one from any source.
        for (int pass = 0; pass < 2; pass++)
        {
            for (List<Declaration> list : sources)
            {
                for (Declaration d : list)
                {
                    if (d.name.startsWith("--") && d.important == (pass == 1))
                    {
                        if (own == null)
                        {
                            own = new HashMap<String, String>(inherited);
                        }
                        // The raw text declaration() stored, not a parsed value.
                        own.put(d.name, (String) d.value);
                    }
                }
            }
        }
        frame.variables = own != null ? own : inherited;
    }

    /**
     * The declarations a property written with var() comes to for the frame; none when a
     * variable is missing and has no fallback.
     */
    private List<Declaration> resolve(Pending pending, Frame frame)
    {
        // With no frame only fallbacks can supply values.
        String text = substitute(pending.text, frame == null ? Collections.<String, String>emptyMap() : frame.variables, 0);
        if (text == null || text.trim().length() == 0)
        {
            return Collections.emptyList();
        }
        // The location is part of the key because url() in the value resolves against it.
        String key = pending.name + ":" + text + "|" + pending.location;
        List<Declaration> result = resolved.get(key);
        if (result == null)
        {
            result = new ArrayList<Declaration>();
            // Parsed like a written declaration but with no error list; an invalid result is an
            // empty list, which is cached as well.
            declaration(pending.name + ":" + text, pending.location, -1, null, result);
            resolved.put(key, result);
        }
        return result;
    }

    /**
     * Replaces each var(name[, fallback]) with the variable's text, or the fallback, and
     * substitutes inside that text too; gives null when a variable has neither, a parenthesis is
     * not closed, or nesting passes 16, which stops cycles such as --a: var(--a). With --w = 2px,
     * calc(var(--w) * 2) becomes calc(2px * 2).
     */
    private static String substitute(String text, Map<String, String> variables, int depth)
    {
        if (depth > 16)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (true)
        {
            int start = indexOfVar(text, i);
            if (start < 0)
            {
                sb.append(text.substring(i));
                return sb.toString();
            }
            sb.append(text, i, start);
            // open is the index of the '('; scan skips nested parentheses and strings to find the
            // matching ')'.
            int open = start + 3;
            int close = scan(text, open + 1, ")");
            if (close >= text.length())
            {
                return null;
            }
            String inner = text.substring(open + 1, close);
            int comma = scan(inner, 0, ",");
            // The name runs to the first top-level comma, or is the whole inner text when there is
            // none (comma equals its length).
            String name = inner.substring(0, Math.min(comma, inner.length())).trim();
            String value = variables.get(name);
            if (value == null && comma < inner.length())
            {
                // The fallback is everything after that comma, and may itself hold var().
                value = inner.substring(comma + 1);
            }
            if (value == null)
            {
                return null;
            }
            value = substitute(value, variables, depth + 1);
            if (value == null)
            {
                return null;
            }
            sb.append(value.trim());
            i = close + 1;
        }
    }

    private static int indexOfVar(String text, int from)
    {
        // Case-insensitive, and a preceding letter, digit or '-' disqualifies the match, so
        // "somevar(" and "-var(" are not taken.
        for (int i = from; i + 4 <= text.length(); i++)
        {
            if (text.regionMatches(true, i, "var(", 0, 4)
                    && (i == 0 || !(Character.isLetterOrDigit(text.charAt(i - 1)) || text.charAt(i - 1) == '-')))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Drops the parsed style attributes kept for reuse.
     */
    public void resetStyleCaches()
    {
        // Both caches depend only on their keys, so clearing them changes no result, only the time
        // spent parsing again.
        inlineCache.clear();
        resolved.clear();
    }

    /**
     * The problems found by the last parseStyleSheet.
     */
    public Iterator errors()
    {
        // A copy, so a later parse cannot disturb an iteration in progress.
        return new ArrayList<CSSParsingError>(errors).iterator();
    }

    /**
     * The base that url() in style attributes is resolved against.
     */
    public void setBase(URL base)
    {
        this.base = base;
    }

    // ------------------------------------------------------------------ style sheets

    /**
     * The media queries of a media attribute, split at top-level commas and in lower case; null
     * when the attribute is missing or empty, meaning all media.
     */
    public Set defineMedia(String media)
    {
        // Commas inside parentheses do not split: "screen and (min-width: 500px), PRINT" gives
        // "screen and (min-width: 500px)" and "print". The extra step at i == length acts as a
        // final comma that flushes the last query.
        if (media == null || media.trim().length() == 0)
        {
            return null;
        }
        Set<String> result = new LinkedHashSet<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= media.length(); i++)
        {
            char c = i < media.length() ? media.charAt(i) : ',';
            if (c == '(')
            {
                depth++;
            } else if (c == ')')
            {
                depth--;
            } else if (c == ',' && depth <= 0)
            {
                String q = media.substring(start, i).trim().toLowerCase();
                if (q.length() > 0)
                {
                    result.add(q);
                }
                start = i + 1;
            }
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Tests the query against "all" plus screen and print as enabled, at the fixed MEDIA_WIDTH.
     */
    private boolean mediaMatches(String query)
    {
        List<String> media = new ArrayList<String>();
        media.add("all");
        if (screenMediaEnabled)
        {
            media.add("screen");
        }
        if (printMediaEnabled)
        {
            media.add("print");
        }
        return MediaQuery.matches(query.toLowerCase(), media.toArray(new String[media.size()]), MEDIA_WIDTH,
                (debugLevel & LOG_CSS) != 0);
    }

    /**
     * Reads a style sheet and adds its rules after those read before. media is what defineMedia
     * gave for the sheet (null for all media): a sheet for other media is left out. location
     * resolves url() and @import; id tells apart sheets sharing a location (the &lt;style&gt;
     * sections of one page), and a sheet already read under the same location and id is not read
     * again. The problems found are kept for errors().
     */
    public void parseStyleSheet(String css, URL location, Set media, String id) throws IOException, CSSFormatException
    {
        // Cleared before any early return, so errors() reports only this call.
        errors.clear();
        if (css == null)
        {
            return;
        }
        // The media set is joined with ", " and tested as one query list; no match skips the whole
        // sheet.
        if (media != null && !media.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            for (Object q : media)
            {
                if (sb.length() > 0)
                {
                    sb.append(", ");
                }
                sb.append(q);
            }
            if (!mediaMatches(sb.toString()))
            {
                log(LOG_CSS, "style sheet for media '" + sb + "' skipped");
                return;
            }
        }
        // A sheet read before under the same location and id is not read again, so its rules are
        // not duplicated.
        String key = (location == null ? "" : location.toString()) + "|" + (id == null ? "" : id);
        if (!parsedSheets.add(key))
        {
            return;
        }
        // A sheet without a location resolves its url() against the document base.
        parseSheet(css, location == null ? base : location, false, 0, 0, errors);
    }

    /**
     * Reads the rules of css (or of a part of a sheet starting at offset) into the rule list.
     * Errors go to errorList when it is given, and to the log.
     */
    private void parseSheet(String css, URL location, boolean defaultSheet, int depth, int offset,
                            List<CSSParsingError> errorList)
    {
        // Comments are blanked, not removed, so offsets into s are offsets into css. The loop
        // skips "<!--" and "-->" tokens, reports stray '}', hands '@' to atRule and reads
        // everything else as a rule.
        String s = blankComments(css);
        int n = s.length();
        int i = 0;
        // Set by the first qualified rule; from then on @import is refused.
        boolean rulesSeen = false;
        while (i < n)
        {
            i = skipWhitespace(s, i);
            if (i >= n)
            {
                break;
            }
            if (s.startsWith("<!--", i))
            {
                i += 4;
                continue;
            }
            if (s.startsWith("-->", i))
            {
                i += 3;
                continue;
            }
            char c = s.charAt(i);
            if (c == '}')
            {
                error(errorList, "unexpected '}'", offset + i);
                i++;
                continue;
            }
            if (c == '@')
            {
                i = atRule(s, i, location, defaultSheet, depth, offset, errorList, rulesSeen);
                continue;
            }
            // The selector runs to the first top-level '{' or ';'.
            int open = scan(s, i, "{;");
            if (open >= n)
            {
                error(errorList, "rule without declaration block", offset + i);
                break;
            }
            if (s.charAt(open) == ';')
            {
                error(errorList, "unexpected ';' outside a rule", offset + open);
                i = open + 1;
                continue;
            }
            // An unclosed block gives close == n: its declarations run to the end of text, and the
            // loop ends as i passes n.
            int close = blockEnd(s, open);
            if (close >= n)
            {
                error(errorList, "unclosed declaration block", offset + open);
            }
            String selectorText = s.substring(i, open).trim();
            // Set even when the selector then fails to parse, since it is still a rule.
            rulesSeen = true;
            Selector[] selectors;
            try
            {
                selectors = SelectorParser.parseGroup(selectorText);
            } catch (CSSFormatException e)
            {
                error(errorList, e.getMessage(), offset + i);
                i = close + 1;
                continue;
            }
            // One declaration list is parsed for the group and shared by every selector in it.
            List<Declaration> declarations = parseDeclarations(s.substring(open + 1, Math.min(close, n)), location,
                    offset + open + 1, errorList);
            // Each selector of a group becomes its own rule with its own specificity and order.
            for (Selector selector : selectors)
            {
                addRule(selector, declarations, defaultSheet);
            }
            i = close + 1;
        }
    }

    /**
     * Returns the index just past the at-rule, for parseSheet to go on from.
     */
    private int atRule(String s, int i, URL location, boolean defaultSheet, int depth, int offset,
                       List<CSSParsingError> errorList, boolean rulesSeen)
    {
        int n = s.length();
        int j = i + 1;
        // The at-rule name is letters, digits and '-' right after '@'.
        while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '-'))
        {
            j++;
        }
        String name = s.substring(i + 1, j).toLowerCase();
        // The prelude lies between the name and the first top-level '{' or ';'.
        int end = scan(s, j, "{;");
        if (name.equals("media"))
        {
            if (end >= n || s.charAt(end) != '{')
            {
                error(errorList, "@media without a block", offset + i);
                // With no block the prelude up to and including ';' is skipped.
                return end + 1;
            }
            int close = blockEnd(s, end);
            if (close >= n)
            {
                error(errorList, "unclosed @media block", offset + end);
            }
            String query = s.substring(j, end).trim();
            // An empty query counts as a match; the block is read recursively with its offset so
            // errors point into the source.
            if (query.length() == 0 || mediaMatches(query))
            {
                parseSheet(s.substring(end + 1, Math.min(close, n)), location, defaultSheet, depth, offset + end + 1,
                        errorList);
            }
            return close + 1;
        }
        if (name.equals("supports") && end < n && s.charAt(end) == '{')
        {
            // conditions are taken as met, unless negated
            int close = blockEnd(s, end);
            if (close >= n)
            {
                error(errorList, "unclosed @supports block", offset + end);
            }
            // A condition starting with "not" skips the block; any other is taken as met.
            if (!s.substring(j, end).trim().toLowerCase().startsWith("not"))
            {
                parseSheet(s.substring(end + 1, Math.min(close, n)), location, defaultSheet, depth, offset + end + 1,
                        errorList);
            }
            return close + 1;
        }
        if (end < n && s.charAt(end) == '{')
        {
            // @page, @keyframes and the rest: their blocks are skipped
            int close = blockEnd(s, end);
            if (close >= n)
            {
                error(errorList, "unclosed @" + name + " block", offset + end);
            }
            // Only @font-face blocks are read; the text of other blocks is dropped.
            if (name.equals("font-face"))
            {
                fontFace(s.substring(end + 1, Math.min(close, n)), location);
            }
            return close + 1;
        }
        if (name.equals("import"))
        {
            // @import is honoured only before the first qualified rule; offset + j points just
            // past the name.
            if (rulesSeen)
            {
                error(errorList, "@import after rules is ignored", offset + i);
            } else
            {
                importSheet(s.substring(j, Math.min(end, n)).trim(), location, defaultSheet, depth, offset + j, errorList);
            }
        } else if (!name.equals("charset") && !name.equals("namespace"))
        {
            error(errorList, "unknown at-rule @" + name, offset + i);
        }
        // end + 1 also passes the ';'.
        return end + 1;
    }

    /**
     * @font-face: the family in the weight and style of the rule is taken from the first url() of
     * src whose format, if named, is one the font cache reads (TrueType, OpenType, WOFF, WOFF2).
     */
    private void fontFace(String block, URL location)
    {
        String family = null;
        String src = null;
        int style = 0;
        // Declarations are split at top-level ';'; pieces without a colon or a value are skipped.
        for (int i = 0, end; i < block.length(); i = end + 1)
        {
            end = scan(block, i, ";");
            String text = block.substring(i, end);
            int colon = text.indexOf(':');
            if (colon < 0 || text.substring(colon + 1).trim().length() == 0)
            {
                continue;
            }
            String name = text.substring(0, colon).trim().toLowerCase();
            CSSValue value;
            try
            {
                value = parseValue(text.substring(colon + 1).trim(), location);
            } catch (CSSFormatException e)
            {
                continue;
            }
            // Lowercase text of the value, for the weight and style tests.
            String word = value.toString().toLowerCase();
            // A family is taken only when exactly one is named, which is when fontFamilies gives a
            // String.
            if (name.equals("font-family") && fontFamilies(value) instanceof String)
            {
                family = (String) fontFamilies(value);
            } else if (name.equals("font-weight") && (word.equals("bold") || word.matches("[6-9]00")))
            {
                style |= java.awt.Font.BOLD;
            } else if (name.equals("font-style") && (word.equals("italic") || word.startsWith("oblique")))
            {
                style |= java.awt.Font.ITALIC;
            } else if (name.equals("src"))
            {
                CSSValueList sources = value instanceof CSSValueList && ((CSSValueList) value).isCommaSeparated()
                        ? (CSSValueList) value : new CSSValueList(new CSSValue[]{value}, true);
                // Sources are walked from last to first, so the earliest acceptable one is
                // assigned last and wins; a source without format() is taken as TrueType. A url
                // with format "woff2" before a url with format "embedded-opentype" yields the
                // first.
                for (int k = sources.length() - 1; k >= 0; k--)
                {
                    CSSValue[] parts = items(sources.item(k));
                    String format = parts.length > 1 && parts[1] instanceof CSSFunction
                            && ((CSSFunction) parts[1]).params != null && ((CSSFunction) parts[1]).params.length > 0
                            ? ((CSSFunction) parts[1]).params[0].toString().toLowerCase() : "truetype";
                    if (parts[0] instanceof CSSURL && format.matches("truetype|opentype|woff2?"))
                    {
                        src = parts[0].toString();
                    }
                }
            }
        }
        // The face is registered only when a family, a source and a font cache are all present.
        if (family != null && src != null && fontCache != null)
        {
            fontCache.addFontFace(family, style, src);
        }
    }

    /**
     * Takes the sheet from url(...) or a quoted string at the start of text; the rest is a media
     * query list that must match.
     */
    private void importSheet(String text, URL location, boolean defaultSheet, int depth, int offset,
                             List<CSSParsingError> errorList)
    {
        int split;
        if (text.regionMatches(true, 0, "url(", 0, 4))
        {
            // The url( form ends at the first ')'.
            split = text.indexOf(')');
        } else if (text.startsWith("\"") || text.startsWith("'"))
        {
            split = stringEnd(text, 0);
        } else
        {
            split = -1;
        }
        CSSValue value = null;
        // split > 0 needs a recognised form, and split < length excludes an unclosed string, for
        // which stringEnd returns the length.
        if (split > 0 && split < text.length())
        {
            try
            {
                value = parseValue(text.substring(0, split + 1), location);
            } catch (CSSFormatException e)
            {
                value = null;
            }
        }
        String href;
        if (value instanceof CSSURL)
        {
            href = value.toString();
        } else if (value instanceof CSSQuotedString)
        {
            // A quoted string is resolved against the location like a url.
            href = new CSSURL(value.toString(), location).toString();
        } else
        {
            error(errorList, "bad @import", offset);
            return;
        }
        String media = text.substring(split + 1).trim();
        if (media.length() > 0 && !mediaMatches(media))
        {
            return;
        }
        // Refuses once the nesting reaches MAX_IMPORT_DEPTH, which ends chains of sheets importing
        // each other.
        if (depth >= MAX_IMPORT_DEPTH)
        {
            error(errorList, "@import nested too deep: " + href, offset);
            return;
        }
        // Imports are fetched through the font cache's file cache; without one they are skipped
        // without an error.
        if (fontCache == null || fontCache.fileCache == null)
        {
            return;
        }
        byte[] bytes = fontCache.fileCache.getBytes(href, false);
        if (bytes == null || bytes.length == 0)
        {
            error(errorList, "can not read imported style sheet " + href, offset);
            return;
        }
        // The import's own URL becomes the base for its relative urls; a href that does not parse
        // as a URL keeps the importing sheet's location.
        URL importLocation;
        try
        {
            importLocation = new URL(href);
        } catch (MalformedURLException e)
        {
            importLocation = location;
        }
        // Inner offsets point into another text, so inner errors are collected apart and reported
        // with the href and offset -1.
        List<CSSParsingError> inner = new ArrayList<CSSParsingError>();
        parseSheet(new String(bytes, StandardCharsets.UTF_8), importLocation, defaultSheet, depth + 1, 0, inner);
        for (CSSParsingError e : inner)
        {
            error(errorList, href + ": " + e.getMessage(null), -1);
        }
    }

    private void addRule(Selector selector, List<Declaration> declarations, boolean defaultSheet)
    {
        // A selector that cannot match anything adds no rule.
        if (SelectorParser.neverMatches(selector))
        {
            return;
        }
        ElementMatcher matcher;
        int specificity;
        try
        {
            matcher = selector.getElementMatcher();
            specificity = selector.getSpecificity();
        } catch (CSSFormatException e)
        {
            log(LOG_CSS, "selector " + selector + ": " + e.getMessage());
            return;
        }
        // The order number is only taken once the matcher and specificity are known, so failed
        // selectors leave no gaps.
        Rule rule = new Rule(selector, matcher, specificity, ruleCounter++, defaultSheet, declarations);
        // Rules with no key, or ones needing every element (sibling or position tests), must
        // stream; the rest are filed under the key their element carries.
        String key = SelectorParser.indexKey(selector);
        if (key == null || SelectorParser.needsEveryElement(selector))
        {
            streamingRules.add(rule);
            // the new matcher is brought in step with the elements already open
            for (int i = 0; i < frames.size(); i++)
            {
                Frame frame = frames.get(i);
                matchInto(frame, rule);
                // The new rule may define custom properties, so each open frame's variables are
                // recomputed, its style attribute included when getStyle has read it.
                if (variablesUsed)
                {
                    defineVariables(frame, i > 0 ? frames.get(i - 1) : null, frame.local);
                }
            }
        } else
        {
            // Kept as an array for the quick check in matchIndexed.
            List<String> ancestors = SelectorParser.ancestorKeys(selector);
            rule.ancestorKeys = ancestors.toArray(new String[ancestors.size()]);
            List<Rule> list = indexedRules.get(key);
            if (list == null)
            {
                list = new ArrayList<Rule>();
                indexedRules.put(key, list);
            }
            list.add(rule);
        }
    }

    private void error(List<CSSParsingError> errorList, String message, int offset)
    {
        // Errors always reach the log; the list is only filled when the caller wants them back.
        if (errorList != null)
        {
            errorList.add(new CSSParsingError(message, offset));
        }
        log(LOG_CSS, message);
    }

    /**
     * Comments become spaces (newlines kept), so that offsets still point into the source.
     */
    private static String blankComments(String css)
    {
        if (css.indexOf("/*") < 0)
        {
            return css;
        }
        char[] chars = css.toCharArray();
        char quote = 0;
        for (int i = 0; i < chars.length; i++)
        {
            char c = chars[i];
            if (quote != 0)
            {
                if (c == '\\')
                {
                    i++;
                } else if (c == quote || c == '\n')
                {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'')
            {
                quote = c;
            } else if (c == '/' && i + 1 < chars.length && chars[i + 1] == '*')
            {
                int j = i;
                while (j < chars.length && !(chars[j] == '*' && j + 1 < chars.length && chars[j + 1] == '/' && j > i))
                {
                    if (chars[j] != '\n')
                    {
                        chars[j] = ' ';
                    }
                    j++;
                }
                for (int k = j; k < Math.min(j + 2, chars.length); k++)
                {
                    chars[k] = ' ';
                }
                // j + 1 points at the closing '/', and the for loop's i++ moves past it.
                i = j + 1;
            }
        }
        return new String(chars);
    }

    private static int skipWhitespace(String s, int i)
    {
        while (i < s.length() && Character.isWhitespace(s.charAt(i)))
        {
            i++;
        }
        return i;
    }

    /**
     * The index of the first of stops outside strings, parentheses and brackets, or s.length().
     */
    private static int scan(String s, int i, String stops)
    {
        int depth = 0;
        for (; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\\')
            {
                i++;
            } else if (c == '"' || c == '\'')
            {
                i = stringEnd(s, i);
            } else if (c == '(' || c == '[')
            {
                depth++;
            } else if ((c == ')' || c == ']') && depth > 0)
            {
                depth--;
            } else if (depth == 0 && stops.indexOf(c) >= 0)
            {
                return i;
            }
        }
        return s.length();
    }

    private static int stringEnd(String s, int i)
    {
        // Gives the index of the matching quote, or of a newline that ends the string early, or
        // the length when neither comes; escaped chars are skipped.
        char q = s.charAt(i);
        for (i++; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\\')
            {
                i++;
            } else if (c == q || c == '\n')
            {
                return i;
            }
        }
        return s.length();
    }

    /**
     * The index of the '}' closing the block opened at open, or s.length().
     */
    private static int blockEnd(String s, int open)
    {
        // Starts at the '{' itself, which raises depth to 1; braces in strings are ignored:
        // "{a{b}c}" gives 6.
        int depth = 0;
        for (int i = open; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\\')
            {
                i++;
            } else if (c == '"' || c == '\'')
            {
                i = stringEnd(s, i);
            } else if (c == '{')
            {
                depth++;
            } else if (c == '}')
            {
                depth--;
                if (depth == 0)
                {
                    return i;
                }
            }
        }
        return s.length();
    }

    // ------------------------------------------------------------------ declarations

    private List<Declaration> parseDeclarations(String block, URL location, int offset, List<CSSParsingError> errorList)
    {
        // Splits at top-level ';' and passes each non-blank piece to declaration(); a nested '{'
        // block is skipped whole with an error.
        List<Declaration> result = new ArrayList<Declaration>();
        String s = blankComments(block);
        int i = 0;
        while (i < s.length())
        {
            int end = scan(s, i, ";{");
            if (end < s.length() && s.charAt(end) == '{')
            {
                // a nested block has no place in a declaration list
                int close = blockEnd(s, end);
                error(errorList, "unexpected block in declarations", offset + end);
                // An unclosed nested block gives close == length, which ends the loop.
                i = close + 1;
                continue;
            }
            String text = s.substring(i, end);
            if (text.trim().length() > 0)
            {
                declaration(text, location, offset + i, errorList, result);
            }
            i = end + 1;
        }
        return result;
    }

    private void declaration(String text, URL location, int offset, List<CSSParsingError> errorList,
                             List<Declaration> result)
    {
        // The colon must be at top level, so one inside url() or a string does not split.
        int colon = scan(text, 0, ":");
        // Adds the length of leading whitespace, so errors point at the name's first char.
        int start = offset + (text.length() - text.replaceFirst("^\\s+", "").length());
        if (colon >= text.length())
        {
            error(errorList, "':' expected in '" + text.trim() + "'", start);
            return;
        }
        String name = text.substring(0, colon).trim();
        // Custom property names keep their case, since var() looks them up exactly; other names
        // are lowercased.
        if (!name.startsWith("--"))
        {
            name = name.toLowerCase();
        }
        String valueText = text.substring(colon + 1).trim();
        // Custom names are "--" and word chars or hyphens; others are an optional leading '-'
        // (vendor prefix) then a letter or underscore.
        if (name.length() == 0 || !name.matches("--[\\w-]+|-?[a-z_][a-z0-9_-]*"))
        {
            error(errorList, "bad property name '" + name + "'", start);
            return;
        }
        boolean important = false;
        // Only a last '!' followed by nothing but "important" in any case counts; the rest is the
        // value.
        int bang = valueText.lastIndexOf('!');
        if (bang >= 0 && valueText.substring(bang + 1).trim().equalsIgnoreCase("important"))
        {
            important = true;
            valueText = valueText.substring(0, bang).trim();
        }
        if (valueText.length() == 0)
        {
            error(errorList, "no value for " + name, start);
            return;
        }
        if (name.startsWith("--"))
        {
            // Custom property values are kept as raw text, and the flag makes frames start
            // tracking variables.
            variablesUsed = true;
            result.add(new Declaration(name, valueText, important));
            return;
        }
        // Any var() defers the whole property; it is parsed per element once substituted.
        if (indexOfVar(valueText, 0) >= 0)
        {
            variablesUsed = true;
            result.add(new Declaration(name, new Pending(name, valueText, location), important));
            return;
        }
        CSSValue value;
        try
        {
            value = parseValue(valueText, location);
        } catch (CSSFormatException e)
        {
            error(errorList, name + ": " + e.getMessage(), start);
            return;
        }
        // expandProperty only validates here; a null means the value does not fit the shorthand.
        if (expandProperty(name, value) == null)
        {
            error(errorList, "invalid value for " + name + ": " + valueText, start);
            return;
        }
        // The split itself comes from normalizer.expand, as a map of longhands or a single value;
        // the value is wrapped in CSSImportant when important, and addDeclaration reads the flag
        // back from any CSSImportant it gets.
        Object expanded = normalizer.expand(name, important ? new CSSImportant(value) : value);
        if (expanded instanceof Map)
        {
            for (Object e : ((Map) expanded).entrySet())
            {
                Map.Entry entry = (Map.Entry) e;
                addDeclaration((String) entry.getKey(), (CSSValue) entry.getValue(), valueText, start, errorList, result);
            }
        } else if (expanded instanceof CSSValue)
        {
            addDeclaration(name, (CSSValue) expanded, valueText, start, errorList, result);
        }
    }

    private void addDeclaration(String name, CSSValue value, String text, int offset, List<CSSParsingError> errorList,
                                List<Declaration> result)
    {
        // Unwraps CSSImportant and keeps its flag for the Declaration.
        boolean important = value instanceof CSSImportant;
        if (important)
        {
            value = (CSSValue) ((CSSImportant) value).getValue();
        }
        // flattenValue types the value for the longhand; null means it does not fit.
        Object flat = flattenValue(name, value);
        if (flat == null)
        {
            error(errorList, "invalid value for " + name + ": " + text, offset);
            return;
        }
        result.add(new Declaration(name, flat, important));
    }

    // ------------------------------------------------------------------ values

    /**
     * Parses a property value. Top-level commas make a comma-separated CSSValueList of the parts;
     * several space-separated values make a CSSValueList; '/' stands in a list as the name "/".
     */
    private CSSValue parseValue(String text, URL location) throws CSSFormatException
    {
        ValueParser p = new ValueParser(text, location);
        CSSValue result = p.parse();
        if (result == null)
        {
            throw new CSSFormatException("empty value");
        }
        return result;
    }

    /**
     * A recursive-descent reader of one value text, pos moving forward through s.
     */
    private static class ValueParser
    {
        private final String s;
        private final URL location;
        private int pos;

        ValueParser(String s, URL location)
        {
            this.s = s;
            this.location = location;
        }

        CSSValue parse() throws CSSFormatException
        {
            // groups collects the comma-separated parts; group collects the space-separated tokens
            // of the current part.
            List<CSSValue> groups = new ArrayList<CSSValue>();
            List<CSSValue> group = new ArrayList<CSSValue>();
            while (pos < s.length())
            {
                char c = s.charAt(pos);
                if (Character.isWhitespace(c))
                {
                    pos++;
                } else if (c == ',')
                {
                    pos++;
                    // A leading comma, or two in a row, is an error.
                    if (group.isEmpty())
                    {
                        throw new CSSFormatException("unexpected ','");
                    }
                    groups.add(join(group));
                    group = new ArrayList<CSSValue>();
                } else
                {
                    group.add(token());
                }
            }
            if (group.isEmpty())
            {
                if (!groups.isEmpty())
                {
                    throw new CSSFormatException("value ends with ','");
                }
                // Blank text gives null, which parseValue turns into an error.
                return null;
            }
            groups.add(join(group));
            // A single part is returned bare: "1px solid red" gives one space list of three, "a, b
            // c" a comma list of a and the list (b c).
            if (groups.size() == 1)
            {
                return groups.get(0);
            }
            return new CSSValueList(groups.toArray(new CSSValue[groups.size()]), true);
        }

        private static CSSValue join(List<CSSValue> group)
        {
            if (group.size() == 1)
            {
                return group.get(0);
            }
            return new CSSValueList(group.toArray(new CSSValue[group.size()]), false);
        }

        private CSSValue token() throws CSSFormatException
        {
            char c = s.charAt(pos);
            if (c == '"' || c == '\'')
            {
                return new CSSQuotedString(string());
            }
            // + and - are operators only before whitespace or the end, so "-5px" is read as a
            // number and "-moz-x" as a name.
            if (c == '/' || c == '*' || c == '=' || ((c == '+' || c == '-') && (pos + 1 >= s.length()
                    || Character.isWhitespace(s.charAt(pos + 1)))))
            {
                // '/' separates values (font, border-radius); the others are calc() operators
                pos++;
                return CSSName.getCSSName(String.valueOf(c));
            }
            // A hash and the name after it become one lowercased name: "#1A2b3C" gives "#1a2b3c".
            if (c == '#')
            {
                pos++;
                String name = ident(true);
                if (name.length() == 0)
                {
                    throw new CSSFormatException("'#' without a name");
                }
                return CSSName.getCSSName("#" + name.toLowerCase());
            }
            // A number starts with a digit, a '.', or a sign followed by one of them.
            if (Character.isDigit(c) || c == '.'
                    || ((c == '+' || c == '-') && pos + 1 < s.length()
                    && (Character.isDigit(s.charAt(pos + 1)) || s.charAt(pos + 1) == '.')))
            {
                return number();
            }
            // A bare parenthesis becomes a function with an empty name, which calc() takes as a
            // nested group.
            if (c == '(')
            {
                // a parenthesized group, as in calc()
                pos++;
                return function("");
            }
            // A name starts with a letter, '_', a non-ASCII char or an escape, or with '-'
            // followed by one of those or another '-'.
            if (isNameStart(c) || c == '\\' || (c == '-' && pos + 1 < s.length() && (isNameStart(s.charAt(pos + 1)) || s.charAt(pos + 1) == '-')))
            {
                String name = ident(false);
                // A '(' right after the name, with no space, makes a function; url( takes its raw
                // text.
                if (pos < s.length() && s.charAt(pos) == '(')
                {
                    pos++;
                    if (name.equalsIgnoreCase("url"))
                    {
                        return url();
                    }
                    return function(name);
                }
                return CSSName.getCSSName(name.toLowerCase());
            }
            // Anything else, such as '!' or ';', ends the value in an error.
            throw new CSSFormatException("unexpected '" + c + "'");
        }

        /**
         * Reads a sign, digits, a fraction and an exponent, the exponent only when digits follow
         * the e: "1.5e3px" gives 1500 px, while "2em" stops at the e and takes em as the unit.
         */
        private CSSValue number() throws CSSFormatException
        {
            int start = pos;
            if (s.charAt(pos) == '+' || s.charAt(pos) == '-')
            {
                pos++;
            }
            while (pos < s.length() && Character.isDigit(s.charAt(pos)))
            {
                pos++;
            }
            if (pos < s.length() && s.charAt(pos) == '.')
            {
                pos++;
                while (pos < s.length() && Character.isDigit(s.charAt(pos)))
                {
                    pos++;
                }
            }
            if (pos + 1 < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')
                    && (Character.isDigit(s.charAt(pos + 1))
                    || ((s.charAt(pos + 1) == '-' || s.charAt(pos + 1) == '+') && pos + 2 < s.length()
                    && Character.isDigit(s.charAt(pos + 2)))))
            {
                pos += 2;
                while (pos < s.length() && Character.isDigit(s.charAt(pos)))
                {
                    pos++;
                }
            }
            double value;
            try
            {
                value = Double.parseDouble(s.substring(start, pos));
            } catch (NumberFormatException e)
            {
                throw new CSSFormatException("bad number " + s.substring(start, pos));
            }
            // The unit is '%' or a name right after the number; none leaves "".
            String unit = "";
            if (pos < s.length() && s.charAt(pos) == '%')
            {
                pos++;
                unit = "%";
            } else if (pos < s.length() && isNameStart(s.charAt(pos)))
            {
                unit = ident(false);
            }
            return new CSSLength(value, unit);
        }

        /**
         * A quoted url goes through string() with escapes and must then close with ')'; an
         * unquoted one is the text up to the first ')', trimmed, with no escape handling.
         */
        private CSSValue url() throws CSSFormatException
        {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
            {
                pos++;
            }
            String href;
            if (pos < s.length() && (s.charAt(pos) == '"' || s.charAt(pos) == '\''))
            {
                href = string();
                while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
                {
                    pos++;
                }
                if (pos >= s.length() || s.charAt(pos) != ')')
                {
                    throw new CSSFormatException("unclosed url(");
                }
                pos++;
            } else
            {
                int close = s.indexOf(')', pos);
                if (close < 0)
                {
                    throw new CSSFormatException("unclosed url(");
                }
                href = s.substring(pos, close).trim();
                pos = close + 1;
            }
            return new CSSURL(href, location);
        }

        /**
         * pos is just past the '('; the matching ')' is found by depth, skipping strings. The
         * inner text is parsed again: top-level commas give one parameter each, else the whole
         * value is one. rgb(1, 2, 3) has three parameters, calc(1px + 2px) one list.
         */
        private CSSValue function(String name) throws CSSFormatException
        {
            int depth = 1;
            int start = pos;
            for (; pos < s.length(); pos++)
            {
                char c = s.charAt(pos);
                if (c == '\\')
                {
                    pos++;
                } else if (c == '"' || c == '\'')
                {
                    pos = stringEnd(s, pos);
                } else if (c == '(')
                {
                    depth++;
                } else if (c == ')')
                {
                    depth--;
                    if (depth == 0)
                    {
                        break;
                    }
                }
            }
            if (depth != 0)
            {
                throw new CSSFormatException("unclosed " + name + "(");
            }
            String inner = s.substring(start, pos);
            // Moves past the closing ')'.
            pos++;
            CSSValue[] params;
            if (inner.trim().length() == 0)
            {
                params = new CSSValue[0];
            } else
            {
                ValueParser p = new ValueParser(inner, location);
                CSSValue v = p.parse();
                if (v instanceof CSSValueList && ((CSSValueList) v).isCommaSeparated())
                {
                    CSSValueList list = (CSSValueList) v;
                    params = new CSSValue[list.length()];
                    for (int i = 0; i < params.length; i++)
                    {
                        params[i] = list.item(i);
                    }
                } else
                {
                    params = new CSSValue[]{v};
                }
            }
            return new CSSFunction(name, params);
        }

        /**
         * A backslash before a newline joins the lines and is dropped; any other escape goes to
         * escape(); a raw newline or the end of text leaves the string unclosed.
         */
        private String string() throws CSSFormatException
        {
            char q = s.charAt(pos++);
            StringBuilder sb = new StringBuilder();
            while (pos < s.length())
            {
                char c = s.charAt(pos++);
                if (c == q)
                {
                    return sb.toString();
                }
                if (c == '\\')
                {
                    if (pos < s.length() && s.charAt(pos) == '\n')
                    {
                        pos++;
                    } else if (pos < s.length())
                    {
                        escape(sb);
                    }
                } else if (c == '\n')
                {
                    throw new CSSFormatException("unclosed string");
                } else
                {
                    sb.append(c);
                }
            }
            throw new CSSFormatException("unclosed string");
        }

        /**
         * Takes letters, digits, '-', '_', non-ASCII chars and escapes, stopping at anything else.
         */
        private String ident(boolean digitsFirst)
        {
            StringBuilder sb = new StringBuilder();
            while (pos < s.length())
            {
                char c = s.charAt(pos);
                if (c == '\\' && pos + 1 < s.length())
                {
                    pos++;
                    escape(sb);
                } else if (isNameStart(c) || Character.isDigit(c) || c == '-')
                {
                    sb.append(c);
                    pos++;
                } else
                {
                    break;
                }
            }
            return sb.toString();
        }

        /**
         * The escape after a backslash: up to six hex digits (and one space) give a code point,
         * any other character stands for itself.
         */
        private void escape(StringBuilder sb)
        {
            // pos is just past the backslash: up to six hex digits give a code point, with one
            // following whitespace char consumed, so "\41 x" gives "A" and then "x"; zero or an
            // out-of-range code point gives U+FFFD.
            int start = pos;
            while (pos < s.length() && pos - start < 6 && Character.digit(s.charAt(pos), 16) >= 0)
            {
                pos++;
            }
            if (pos == start)
            {
                sb.append(s.charAt(pos++));
                return;
            }
            int cp = Integer.parseInt(s.substring(start, pos), 16);
            sb.appendCodePoint(cp == 0 || cp > Character.MAX_CODE_POINT ? 0xFFFD : cp);
            if (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
            {
                pos++;
            }
        }

        /**
         * Any char above 127 counts, so non-ASCII names read as names.
         */
        private static boolean isNameStart(char c)
        {
            return Character.isLetter(c) || c == '_' || c > 127;
        }
    }

    // ------------------------------------------------------------------ shorthands

    private static CSSValue[] items(CSSValue value)
    {
        // The members of a space-separated list; any other value, a comma list included, as an
        // array of one.
        if (value instanceof CSSValueList && !((CSSValueList) value).isCommaSeparated())
        {
            CSSValueList list = (CSSValueList) value;
            CSSValue[] result = new CSSValue[list.length()];
            for (int i = 0; i < result.length; i++)
            {
                result[i] = list.item(i);
            }
            return result;
        }
        return new CSSValue[]{value};
    }

    /**
     * Only a CSSName can be a global keyword.
     */
    private static boolean isGlobal(CSSValue value)
    {
        if (!(value instanceof CSSName))
        {
            return false;
        }
        String s = value.toString();
        return s.equals("inherit") || s.equals("initial") || s.equals("unset") || s.equals("revert");
    }

    private static boolean isName(CSSValue value, String name)
    {
        return value instanceof CSSName && value.toString().equals(name);
    }

    /**
     * Any CSSLength, including a bare number or a non-length unit, or a calc().
     */
    private static boolean isLengthValue(CSSValue value)
    {
        return value instanceof CSSLength
                || (value instanceof CSSFunction && ((CSSFunction) value).ident.equals("calc"));
    }

    /**
     * Colour functions, names starting with '#', transparent, currentcolor, or a name
     * Color.getColor knows.
     */
    private static boolean isColorValue(CSSValue value)
    {
        if (value instanceof CSSFunction)
        {
            String f = ((CSSFunction) value).ident;
            return f.equals("rgb") || f.equals("rgba") || f.equals("hsl") || f.equals("hsla");
        }
        if (value instanceof CSSName)
        {
            String s = value.toString();
            return s.startsWith("#") || s.equals("transparent") || s.equals("currentcolor")
                    || Color.getColor(s) != null;
        }
        return false;
    }

    /**
     * sides("border-", "-width") gives border-top-width, border-right-width, border-bottom-width,
     * border-left-width.
     */
    private static String[] sides(String prefix, String suffix)
    {
        return new String[]{prefix + "top" + suffix, prefix + "right" + suffix, prefix + "bottom" + suffix,
                prefix + "left" + suffix};
    }

    /**
     * One to four values for top, right, bottom and left.
     */
    private static HashMap<String, CSSValue> box(CSSValue[] values, String[] names)
    {
        // The CSS one-to-four rule: [1px, 2px, 3px] gives top 1px, right 2px, bottom 3px and left
        // 2px, a missing left copying right.
        if (values.length < 1 || values.length > 4)
        {
            return null;
        }
        HashMap<String, CSSValue> result = new HashMap<String, CSSValue>();
        CSSValue top = values[0];
        CSSValue right = values.length > 1 ? values[1] : top;
        CSSValue bottom = values.length > 2 ? values[2] : top;
        CSSValue left = values.length > 3 ? values[3] : right;
        result.put(names[0], top);
        result.put(names[1], right);
        result.put(names[2], bottom);
        result.put(names[3], left);
        return result;
    }

    /**
     * Splits a shorthand into its longhands: a map from longhand name to value, or, for a
     * property that is no shorthand, the value itself; null when the value does not fit the
     * shorthand.
     */
    public Object expandProperty(String name, CSSValue value)
    {
        // The value may arrive wrapped in CSSImportant; the flag does not change the split.
        if (value instanceof CSSImportant)
        {
            value = (CSSValue) ((CSSImportant) value).getValue();
        }
        if (!SHORTHANDS.contains(name))
        {
            return value;
        }
        CSSValue[] v = items(value);
        // A global keyword alone goes to every longhand the shorthand sets.
        if (isGlobal(value))
        {
            HashMap<String, CSSValue> result = new HashMap<String, CSSValue>();
            for (String longhand : longhands(name))
            {
                result.put(longhand, value);
            }
            return result;
        }
        if (name.equals("margin"))
        {
            return box(v, sides("margin-", ""));
        } else if (name.equals("padding"))
        {
            return box(v, sides("padding-", ""));
        } else if (name.equals("inset"))
        {
            return box(v, sides("", ""));
        } else if (name.equals("border-width"))
        {
            return box(v, sides("border-", "-width"));
        } else if (name.equals("border-style"))
        {
            return box(v, sides("border-", "-style"));
        } else if (name.equals("border-color"))
        {
            return box(v, sides("border-", "-color"));
        } else if (name.equals("border"))
        {
            return border(v, new String[]{"top", "right", "bottom", "left"});
        } else if (name.startsWith("border-") && name.endsWith("-radius"))
        {
            return radius(name, v);
        } else if (name.startsWith("border-") && !name.equals("border-spacing"))
        {
            return border(v, new String[]{name.substring("border-".length())});
        } else if (name.equals("border-spacing"))
        {
            // One or two values: horizontal, then vertical, the first repeated when alone.
            if (v.length > 2)
            {
                return null;
            }
            HashMap<String, CSSValue> result = new HashMap<String, CSSValue>();
            result.put("border-spacing-horizontal", v[0]);
            result.put("border-spacing-vertical", v.length > 1 ? v[1] : v[0]);
            return result;
        } else if (name.equals("background"))
        {
            return background(value);
        } else if (name.equals("background-position"))
        {
            HashMap<String, CSSValue> result = new HashMap<String, CSSValue>();
            return position(v, result) ? result : null;
        } else if (name.equals("background-size"))
        {
            HashMap<String, CSSValue> result = new HashMap<String, CSSValue>();
            return size(v, result) ? result : null;
        } else if (name.equals("font"))
        {
            return font(value);
        } else if (name.equals("list-style"))
        {
            return listStyle(v);
        } else if (name.equals("text-decoration") || name.equals("text-decoration-line"))
        {
            return textDecoration(v);
        } else if (name.equals("flex"))
        {
            return flex(v);
        } else if (name.equals("flex-flow"))
        {
            HashMap<String, CSSValue> result = new HashMap<String, CSSValue>();
            for (CSSValue x : v)
            {
                String s = x.toString();
                if (s.startsWith("row") || s.startsWith("column"))
                {
                    result.put("flex-direction", x);
                } else if (s.equals("wrap") || s.equals("nowrap") || s.equals("wrap-reverse"))
                {
                    result.put("flex-wrap", x);
                } else
                {
                    return null;
                }
            }
            return result;
        } else if (name.equals("gap"))
        {
            // One value sets both gaps; two set row then column.
            if (v.length > 2)
            {
                return null;
            }
            HashMap<String, CSSValue> result = new HashMap<String, CSSValue>();
            result.put("row-gap", v[0]);
            result.put("column-gap", v.length > 1 ? v[1] : v[0]);
            return result;
        } else if (name.equals("overflow"))
        {
            if (v.length > 2)
            {
                return null;
            }
            HashMap<String, CSSValue> result = new HashMap<String, CSSValue>();
            result.put("overflow", v[0]);
            result.put("overflow-x", v[0]);
            result.put("overflow-y", v.length > 1 ? v[1] : v[0]);
            return result;
        } else if (name.startsWith("break-"))
        {
            // Maps break-* onto page-break-*: page, always and column give ALWAYS, avoid... gives
            // AVOID, others pass through, so break-after: page becomes page-break-after: always.
            if (v.length != 1 || !(value instanceof CSSName))
            {
                return null;
            }
            String s = value.toString();
            CSSValue mapped;
            if (s.equals("page") || s.equals("always") || s.equals("column"))
            {
                mapped = CSSName.ALWAYS;
            } else if (s.startsWith("avoid"))
            {
                mapped = CSSName.AVOID;
            } else
            {
                mapped = value;
            }
            HashMap<String, CSSValue> result = new HashMap<String, CSSValue>();
            result.put("page-" + name, mapped);
            return result;
        }
        return value;
    }

    /**
     * The longhand names each shorthand sets, used to spread a global keyword; they must match the
     * keys the expansion writes. border gives twelve names, four sides times width, style and
     * colour.
     */
    private static String[] longhands(String name)
    {
        if (name.equals("margin") || name.equals("padding"))
        {
            return sides(name + "-", "");
        } else if (name.equals("inset"))
        {
            return sides("", "");
        } else if (name.equals("border-width") || name.equals("border-style") || name.equals("border-color"))
        {
            return sides("border-", name.substring("border".length()));
        } else if (name.equals("border"))
        {
            List<String> r = new ArrayList<String>();
            for (String suffix : new String[]{"-width", "-style", "-color"})
            {
                r.addAll(Arrays.asList(sides("border-", suffix)));
            }
            return r.toArray(new String[r.size()]);
        } else if (name.equals("border-radius"))
        {
            return new String[]{"border-top-left-radius", "border-top-right-radius", "border-bottom-right-radius",
                    "border-bottom-left-radius"};
        } else if (name.startsWith("border-") && name.endsWith("-radius"))
        {
            return new String[]{name, name + "-2"};
        } else if (name.equals("border-spacing"))
        {
            return new String[]{"border-spacing-horizontal", "border-spacing-vertical"};
        } else if (name.startsWith("border-"))
        {
            return new String[]{name + "-width", name + "-style", name + "-color"};
        } else if (name.equals("background"))
        {
            return new String[]{"background-color", "background-image", "background-repeat",
                    "background-attachment", "background-position-x", "background-position-y"};
        } else if (name.equals("background-position"))
        {
            return new String[]{"background-position-x", "background-position-y"};
        } else if (name.equals("background-size"))
        {
            return new String[]{"background-size-x", "background-size-y"};
        } else if (name.equals("font"))
        {
            return new String[]{"font-style", "font-variant", "font-weight", "font-size", "line-height",
                    "font-family"};
        } else if (name.equals("list-style"))
        {
            return new String[]{"list-style-type", "list-style-position", "list-style-image"};
        } else if (name.startsWith("text-decoration"))
        {
            return new String[]{"text-decoration-u", "text-decoration-s", "text-decoration-o"};
        } else if (name.equals("flex"))
        {
            return new String[]{"flex-grow", "flex-shrink", "flex-basis"};
        } else if (name.equals("flex-flow"))
        {
            return new String[]{"flex-direction", "flex-wrap"};
        } else if (name.equals("gap"))
        {
            return new String[]{"row-gap", "column-gap"};
        } else if (name.equals("overflow"))
        {
            return new String[]{"overflow", "overflow-x", "overflow-y"};
        } else if (name.startsWith("break-"))
        {
            return new String[]{"page-" + name};
        }
        return new String[]{name};
    }

    /**
     * border and border-SIDE: a width, a style and a colour in any order; the ones left out go
     * back to medium, none and currentcolor.
     */
    private static HashMap<String, CSSValue> border(CSSValue[] v, String[] sideNames)
    {
        // Each token is classified once: the first style keyword, one width (a second one rejects
        // the value), the first colour; anything else rejects it. "2px dashed" gives every side
        // width 2px, style dashed and colour currentcolor.
        CSSValue width = null;
        CSSValue style = null;
        CSSValue color = null;
        for (CSSValue x : v)
        {
            if (x instanceof CSSName && BORDER_STYLES.contains(x.toString()) && style == null)
            {
                style = x;
            } else if (isLengthValue(x) || isName(x, "thin") || isName(x, "medium") || isName(x, "thick"))
            {
                if (width != null)
                {
                    return null;
                }
                width = x;
            } else if (isColorValue(x) && color == null)
            {
                color = x;
            } else
            {
                return null;
            }
        }
        HashMap<String, CSSValue> result = new HashMap<String, CSSValue>();
        for (String side : sideNames)
        {
            result.put("border-" + side + "-width", width != null ? width : CSSName.getCSSName("medium"));
            result.put("border-" + side + "-style", style != null ? style : CSSName.NONE);
            result.put("border-" + side + "-color", color != null ? color : CSSName.getCSSName("currentcolor"));
        }
        return result;
    }

    /**
     * border-radius: one to four horizontal radii, then optionally '/' and one to four vertical
     * ones, stored as border-CORNER-radius and border-CORNER-radius-2. A single corner takes one
     * or two values.
     */
    private static HashMap<String, CSSValue> radius(String name, CSSValue[] v)
    {
        // "10px 5px / 20px" gives horizontal radii 10px, 5px, 10px, 5px from top-left round, and
        // 20px as every -2 (vertical) value; a second '/' or a non-length rejects the value.
        List<CSSValue> first = new ArrayList<CSSValue>();
        List<CSSValue> second = new ArrayList<CSSValue>();
        boolean slash = false;
        for (CSSValue x : v)
        {
            if (isName(x, "/"))
            {
                if (slash)
                {
                    return null;
                }
                slash = true;
            } else if (isLengthValue(x))
            {
                (slash ? second : first).add(x);
            } else
            {
                return null;
            }
        }
        HashMap<String, CSSValue> result = new HashMap<String, CSSValue>();
        if (!name.equals("border-radius"))
        {
            // A single corner takes one value for both radii or two for horizontal and vertical; a
            // '/' is refused there.
            if (slash || first.size() < 1 || first.size() > 2)
            {
                return null;
            }
            result.put(name, first.get(0));
            result.put(name + "-2", first.get(first.size() - 1));
            return result;
        }
        if (first.isEmpty() || first.size() > 4 || second.size() > 4 || (slash && second.isEmpty()))
        {
            return null;
        }
        String[] corners = {"border-top-left-radius", "border-top-right-radius", "border-bottom-right-radius",
                "border-bottom-left-radius"};
        HashMap<String, CSSValue> h = box(first.toArray(new CSSValue[first.size()]), corners);
        HashMap<String, CSSValue> vv = slash ? box(second.toArray(new CSSValue[second.size()]), corners) : h;
        for (String c : corners)
        {
            result.put(c, h.get(c));
            result.put(c + "-2", vv.get(c));
        }
        return result;
    }

    /**
     * Colour, image and repeat are reset first, so background: red also clears an earlier image;
     * attachment and position are set only when given.
     */
    private static HashMap<String, CSSValue> background(CSSValue value)
    {
        // with several layers, the image comes from the first one and the colour from the last
        CSSValue layer = value;
        CSSValue last = value;
        if (value instanceof CSSValueList && ((CSSValueList) value).isCommaSeparated())
        {
            CSSValueList list = (CSSValueList) value;
            layer = list.item(0);
            last = list.item(list.length() - 1);
        }
        HashMap<String, CSSValue> result = new HashMap<String, CSSValue>();
        result.put("background-color", CSSName.TRANSPARENT);
        result.put("background-image", CSSName.NONE);
        result.put("background-repeat", CSSName.getCSSName("repeat"));
        List<CSSValue> position = new ArrayList<CSSValue>();
        List<CSSValue> size = new ArrayList<CSSValue>();
        boolean afterSlash = false;
        for (CSSValue x : items(layer))
        {
            String s = x.toString();
            // After '/', lengths and size keywords belong to background-size; before it, lengths
            // are positions.
            if (isName(x, "/"))
            {
                afterSlash = true;
            } else if (x instanceof CSSURL || isName(x, "none")
                    || (x instanceof CSSFunction && ((CSSFunction) x).ident.endsWith("gradient")))
            {
                result.put("background-image", x);
            } else if (x instanceof CSSName && (s.startsWith("repeat") || s.equals("no-repeat") || s.equals("space")
                    || s.equals("round") || s.startsWith("scale-")))
            {
                result.put("background-repeat", x);
            } else if (x instanceof CSSName && (s.equals("scroll") || s.equals("fixed") || s.equals("local")))
            {
                result.put("background-attachment", x);
            } else if (x instanceof CSSName && s.endsWith("-box"))
            {
                // origin and clip are not used
            } else if (afterSlash && (isLengthValue(x) || isName(x, "auto") || isName(x, "cover") || isName(x, "contain")))
            {
                size.add(x);
            } else if (isLengthValue(x) || isName(x, "left") || isName(x, "right") || isName(x, "center")
                    || isName(x, "top") || isName(x, "bottom"))
            {
                position.add(x);
            } else if (isColorValue(x) && layer == last)
            {
                result.put("background-color", x);
            } else
            {
                return null;
            }
        }
        // With several layers the colour is read from the last one's tokens.
        if (layer != last)
        {
            for (CSSValue x : items(last))
            {
                if (isColorValue(x))
                {
                    result.put("background-color", x);
                }
            }
        }
        if (!position.isEmpty() && !position(position.toArray(new CSSValue[position.size()]), result))
        {
            return null;
        }
        if (!size.isEmpty() && !size(size.toArray(new CSSValue[size.size()]), result))
        {
            return null;
        }
        return result;
    }

    /**
     * One or two positions; a lone horizontal one centres vertically, and top or bottom first
     * swaps the axes.
     */
    private static boolean position(CSSValue[] v, HashMap<String, CSSValue> result)
    {
        // top or bottom first, or left or right second, swaps the axes: "top right" gives x right
        // and y top, and a lone "top" gives x center and y top.
        if (v.length < 1 || v.length > 2)
        {
            return false;
        }
        CSSValue x = v[0];
        CSSValue y = v.length > 1 ? v[1] : CSSName.CENTER;
        if (isName(x, "top") || isName(x, "bottom") || isName(y, "left") || isName(y, "right"))
        {
            CSSValue t = x;
            x = y;
            y = t;
        }
        if (v.length == 1 && (isName(v[0], "top") || isName(v[0], "bottom")))
        {
            x = CSSName.CENTER;
        }
        // After the swap a vertical keyword on x or a horizontal one on y, as in "left right",
        // rejects the value.
        if (isName(x, "top") || isName(x, "bottom") || isName(y, "left") || isName(y, "right"))
        {
            return false;
        }
        result.put("background-position-x", x);
        result.put("background-position-y", y);
        return true;
    }

    /**
     * cover or contain stands alone for both axes; otherwise a missing second size is auto.
     */
    private static boolean size(CSSValue[] v, HashMap<String, CSSValue> result)
    {
        if (v.length < 1 || v.length > 2)
        {
            return false;
        }
        if (isName(v[0], "cover") || isName(v[0], "contain"))
        {
            if (v.length > 1)
            {
                return false;
            }
            result.put("background-size-x", v[0]);
            result.put("background-size-y", v[0]);
            return true;
        }
        result.put("background-size-x", v[0]);
        result.put("background-size-y", v.length > 1 ? v[1] : CSSName.AUTO);
        return true;
    }

    /**
     * font: [style] [variant] [weight] size[/line-height] family[, family...]; what is left out
     * goes back to normal. A system font name alone sets nothing.
     */
    private static Object font(CSSValue value)
    {
        // The first comma part holds style, size and the first family; later parts are further
        // families.
        CSSValue[] groups;
        if (value instanceof CSSValueList && ((CSSValueList) value).isCommaSeparated())
        {
            CSSValueList list = (CSSValueList) value;
            groups = new CSSValue[list.length()];
            for (int i = 0; i < groups.length; i++)
            {
                groups[i] = list.item(i);
            }
        } else
        {
            groups = new CSSValue[]{value};
        }
        CSSValue[] v = items(groups[0]);
        HashMap<String, CSSValue> result = new HashMap<String, CSSValue>();
        // A system font keyword alone sets no longhand at all, not even the resets to normal.
        if (v.length == 1 && groups.length == 1 && v[0] instanceof CSSName)
        {
            String s = v[0].toString();
            if (s.equals("caption") || s.equals("icon") || s.equals("menu") || s.equals("message-box")
                    || s.equals("small-caption") || s.equals("status-bar"))
            {
                return result;
            }
        }
        // What the value leaves out goes back to normal.
        CSSName normal = CSSName.getCSSName("normal");
        result.put("font-style", normal);
        result.put("font-variant", normal);
        result.put("font-weight", normal);
        result.put("line-height", normal);
        int i = 0;
        CSSValue size = null;
        for (; i < v.length; i++)
        {
            CSSValue x = v[i];
            String s = x.toString();
            if (isName(x, "italic") || isName(x, "oblique"))
            {
                result.put("font-style", x);
            } else if (isName(x, "small-caps"))
            {
                result.put("font-variant", x);
            } else if (isName(x, "bold") || isName(x, "bolder") || isName(x, "lighter"))
            {
                result.put("font-weight", x);
            } else if (x instanceof CSSLength && ((CSSLength) x).getUnit().length() == 0
                    && ((CSSLength) x).getValue() >= 1 && ((CSSLength) x).getValue() <= 1000)
            {
                result.put("font-weight", x);
            } else if (isName(x, "normal") || s.endsWith("condensed") || s.endsWith("expanded"))
            {
                // normal or a stretch, which is not used
            } else
            {
                // The first token that is no style, variant or weight is the size, and reading
                // moves on past it.
                size = x;
                i++;
                break;
            }
        }
        // The size must be a length, calc() or a keyword fontSizeKeyword knows. "italic bold
        // 12px/1.5 Arial, sans-serif" gives italic, bold, 12px, line-height 1.5 and the families
        // Arial and sans-serif.
        if (size == null || !(isLengthValue(size) || (size instanceof CSSName && fontSizeKeyword(size.toString()) != null)))
        {
            return null;
        }
        result.put("font-size", size);
        // '/' after the size introduces the line height and must be followed by it.
        if (i < v.length && isName(v[i], "/"))
        {
            if (i + 1 >= v.length)
            {
                return null;
            }
            result.put("line-height", v[i + 1]);
            i += 2;
        }
        List<CSSValue> families = new ArrayList<CSSValue>();
        if (i < v.length)
        {
            CSSValue[] rest = Arrays.copyOfRange(v, i, v.length);
            // The rest of the first part is one family, so an unquoted Times New Roman stays one
            // name.
            families.add(rest.length == 1 ? rest[0] : new CSSValueList(rest, false));
        }
        for (int g = 1; g < groups.length; g++)
        {
            families.add(groups[g]);
        }
        if (families.isEmpty())
        {
            return null;
        }
        result.put("font-family", families.size() == 1 ? families.get(0)
                : new CSSValueList(families.toArray(new CSSValue[families.size()]), true));
        return result;
    }

    /**
     * none is ambiguous, so it is counted: the first goes to the type if none was given, the next
     * to the image. "none url(a.png)" gives type none; "square none" gives image none; a third
     * none rejects the value.
     */
    private static HashMap<String, CSSValue> listStyle(CSSValue[] v)
    {
        HashMap<String, CSSValue> result = new HashMap<String, CSSValue>();
        CSSValue type = null;
        CSSValue image = null;
        CSSValue position = null;
        int nones = 0;
        for (CSSValue x : v)
        {
            if (isName(x, "none"))
            {
                nones++;
            } else if (x instanceof CSSURL)
            {
                image = x;
            } else if (isName(x, "inside") || isName(x, "outside"))
            {
                position = x;
            } else if (x instanceof CSSName && LIST_TYPES.contains(x.toString()))
            {
                type = x;
            } else
            {
                return null;
            }
        }
        if (nones > 0 && type == null)
        {
            type = CSSName.NONE;
            nones--;
        }
        if (nones > 0 && image == null)
        {
            image = CSSName.NONE;
            nones--;
        }
        if (nones > 0)
        {
            return null;
        }
        result.put("list-style-type", type != null ? type : CSSName.DISC);
        result.put("list-style-position", position != null ? position : CSSName.OUTSIDE);
        result.put("list-style-image", image != null ? image : CSSName.NONE);
        return result;
    }

    /**
     * Keeps the line keywords: one becomes text-decoration itself, several a list of them; the
     * text-decoration-u, -s and -o flags say which lines are on. Style and colour are dropped.
     */
    private static HashMap<String, CSSValue> textDecoration(CSSValue[] v)
    {
        // Line keywords are compared by identity with the CSSName constants and kept once each;
        // none together with a line keyword rejects the value. "underline red wavy" gives
        // text-decoration underline, -u underline, -s none and -o none.
        List<CSSValue> lines = new ArrayList<CSSValue>();
        boolean none = false;
        for (CSSValue x : v)
        {
            if (x == CSSName.UNDERLINE || x == CSSName.OVERLINE || x == CSSName.LINE_THROUGH)
            {
                if (!lines.contains(x))
                {
                    lines.add(x);
                }
            } else if (x == CSSName.NONE)
            {
                none = true;
            } else if (!(isName(x, "blink") || isColorValue(x) || (x instanceof CSSName && BORDER_STYLES.contains(x.toString()))
                    || isName(x, "wavy") || isLengthValue(x)))
            {
                return null;
            }
        }
        if (none && !lines.isEmpty())
        {
            return null;
        }
        HashMap<String, CSSValue> result = new HashMap<String, CSSValue>();
        if (lines.isEmpty())
        {
            result.put("text-decoration", CSSName.NONE);
        } else if (lines.size() == 1)
        {
            result.put("text-decoration", lines.get(0));
        } else
        {
            result.put("text-decoration", new CSSValueList(lines.toArray(new CSSValue[lines.size()]), false));
        }
        result.put("text-decoration-u", lines.contains(CSSName.UNDERLINE) ? CSSName.UNDERLINE : CSSName.NONE);
        result.put("text-decoration-s", lines.contains(CSSName.LINE_THROUGH) ? CSSName.LINE_THROUGH : CSSName.NONE);
        result.put("text-decoration-o", lines.contains(CSSName.OVERLINE) ? CSSName.OVERLINE : CSSName.NONE);
        return result;
    }

    /**
     * "none" gives 0 0 auto, "auto" 1 1 auto; otherwise bare numbers before any basis are grow
     * then shrink, so "2" gives grow 2, shrink 1, basis 0% and "1 1 200px" gives 1, 1, 200px.
     */
    private static HashMap<String, CSSValue> flex(CSSValue[] v)
    {
        HashMap<String, CSSValue> result = new HashMap<String, CSSValue>();
        CSSLength zero = new CSSLength(0, "");
        CSSLength one = new CSSLength(1, "");
        if (v.length == 1 && isName(v[0], "none"))
        {
            result.put("flex-grow", zero);
            result.put("flex-shrink", zero);
            result.put("flex-basis", CSSName.AUTO);
            return result;
        }
        if (v.length == 1 && isName(v[0], "auto"))
        {
            result.put("flex-grow", one);
            result.put("flex-shrink", one);
            result.put("flex-basis", CSSName.AUTO);
            return result;
        }
        CSSValue grow = null;
        CSSValue shrink = null;
        CSSValue basis = null;
        for (CSSValue x : v)
        {
            // Once a basis is set, a further number matches neither branch and rejects the value,
            // as in "200px 1".
            if (x instanceof CSSLength && ((CSSLength) x).getUnit().length() == 0 && basis == null)
            {
                if (grow == null)
                {
                    grow = x;
                } else if (shrink == null)
                {
                    shrink = x;
                } else
                {
                    return null;
                }
            } else if ((isLengthValue(x) || isName(x, "auto") || isName(x, "content")) && basis == null)
            {
                basis = x;
            } else
            {
                return null;
            }
        }
        result.put("flex-grow", grow != null ? grow : one);
        result.put("flex-shrink", shrink != null ? shrink : one);
        result.put("flex-basis", basis != null ? basis : grow != null ? new CSSLength(0, "%") : CSSName.AUTO);
        return result;
    }

    /**
     * Pixels as text for absolute keywords, em text for the relative ones; font() uses it to
     * accept keyword sizes and flattenValue to build the Length.
     */
    private static String fontSizeKeyword(String s)
    {
        if (s.equals("xx-small"))
        {
            return "9";
        } else if (s.equals("x-small"))
        {
            return "10";
        } else if (s.equals("small"))
        {
            return "13";
        } else if (s.equals("medium"))
        {
            return "16";
        } else if (s.equals("large"))
        {
            return "18";
        } else if (s.equals("x-large"))
        {
            return "24";
        } else if (s.equals("xx-large"))
        {
            return "32";
        } else if (s.equals("xxx-large"))
        {
            return "48";
        } else if (s.equals("smaller"))
        {
            return "0.83em";
        } else if (s.equals("larger"))
        {
            return "1.2em";
        }
        return null;
    }

    // ------------------------------------------------------------------ typed values

    /**
     * Turns a longhand's parsed value into what Style reads: Length for lengths and numbers,
     * Color for colours, String[] for font-family, CSSName for keywords (inherit stays INHERIT,
     * initial and unset become UNSET); urls, strings, functions and lists stay as parsed. null
     * when the value does not fit the property.
     */
    public Object flattenValue(String name, CSSValue value)
    {
        // The checks run in order, so a property falls into the first branch that matches its name
        // and value kind.
        if (value instanceof CSSImportant)
        {
            value = (CSSValue) ((CSSImportant) value).getValue();
        }
        if (value == null)
        {
            return null;
        }
        // inherit is tested by identity before the other global keywords, which all become UNSET.
        if (value == CSSName.INHERIT)
        {
            return CSSName.INHERIT;
        }
        if (isGlobal(value))
        {
            return CSSName.UNSET;
        }
        // Any property named color or ending in -color goes through toColor; an unknown colour
        // gives null and rejects the value.
        if (name.equals("color") || name.endsWith("-color"))
        {
            return toColor(value);
        }
        if (name.equals("display") && value instanceof CSSName)
        {
            // vendor spellings of the display types
            String d = value.toString().replaceFirst("^-(webkit|moz|ms)-", "");
            // "-webkit-box" becomes "box" and "-ms-flexbox" becomes "flex".
            return CSSName.getCSSName(d.equals("flexbox") ? "flex" : d.equals("inline-flexbox") ? "inline-flex" : d);
        }
        if (KEYWORD_PROPERTIES.contains(name))
        {
            // Keyword properties take names or lists only; a number rejects the value.
            return value instanceof CSSName || value instanceof CSSValueList ? value : null;
        }
        if (name.equals("font-family"))
        {
            return fontFamilies(value);
        }
        if (name.equals("font-weight"))
        {
            if (value instanceof CSSLength && ((CSSLength) value).getUnit().length() == 0)
            {
                // A numeric weight becomes the CSSName of its text.
                return CSSName.getCSSName(value.toString());
            }
            return value instanceof CSSName ? value : null;
        }
        if (name.equals("font-size"))
        {
            if (value instanceof CSSName)
            {
                // small gives Fixed 13 and larger gives Relative 1.2, that is 1.2 em.
                String px = fontSizeKeyword(value.toString());
                if (px == null)
                {
                    return null;
                }
                return px.endsWith("em") ? lengthFactory.instance(Length.Type.Relative, Float.parseFloat(px.substring(0, px.length() - 2)))
                        : lengthFactory.instance(Length.Type.Fixed, Float.parseFloat(px));
            }
            return length(value);
        }
        if (name.equals("line-height") && value instanceof CSSLength && ((CSSLength) value).getUnit().length() == 0)
        {
            // A bare line-height number is a relative factor, 1.5 giving Relative 1.5, unlike
            // other bare numbers, which become pixels.
            return lengthFactory.instance(Length.Type.Relative, (float) ((CSSLength) value).getValue());
        }
        if (name.equals("content"))
        {
            return content(value);
        }
        if (name.equals("background-image") || name.equals("list-style-image"))
        {
            // url() is kept; gradients and none go to the branch below.
            if (value instanceof CSSURL)
            {
                return value;
            }
            if (value instanceof CSSFunction || value == CSSName.NONE)
            {
                // a list item reads its image as text, so there none means no value at all
                return name.equals("list-style-image") ? CSSName.UNSET : CSSName.NONE;
            }
            return null;
        }
        if (name.startsWith("border-") && name.endsWith("-width") && value instanceof CSSName)
        {
            String s = value.toString();
            // thin, medium and thick give 1, 3 and 5 pixels; any other name rejects the value.
            int px = s.equals("thin") ? 1 : s.equals("medium") ? 3 : s.equals("thick") ? 5 : -1;
            return px < 0 ? null : lengthFactory.instance(Length.Type.Fixed, (float) px);
        }
        if (LENGTH_PROPERTIES.contains(name) && value instanceof CSSName)
        {
            String s = value.toString();
            // max-width: none gives UNDEFINED like auto; names with no mapping are returned
            // unchanged.
            if (s.equals("auto") || (s.equals("none") && name.startsWith("max-")))
            {
                return Length.UNDEFINED;
            } else if (s.equals("normal"))
            {
                return Length.NORMAL;
            } else if (s.equals("max-content") || s.equals("fit-content"))
            {
                return Length.MAX_CONTENT;
            } else if (s.equals("fill-available") || s.equals("-webkit-fill-available") || s.equals("-moz-available")
                    || s.equals("stretch"))
            {
                return Length.FILL_AVAILABLE_INLINE;
            }
            return value;
        }
        if (value instanceof CSSLength || (value instanceof CSSFunction && ((CSSFunction) value).ident.equals("calc")))
        {
            Length l = length(value);
            // A unit toLength cannot turn into a length stays as written for other properties, so
            // transition-duration: 2s is kept while width: 2s is rejected.
            if (l == null && !LENGTH_PROPERTIES.contains(name) && !name.endsWith("-width") && !name.contains("radius")
                    && !name.startsWith("background-") && !name.startsWith("margin") && !name.startsWith("padding"))
            {
                // a number in a unit that is no length (a time, a resolution) stays as written
                return value;
            }
            return l;
        }
        return value;
    }

    private Length length(CSSValue value)
    {
        Length l = toLength(value, scaleFactor, keepPhysicalUnits, lengthFactory);
        // toLength gives UNDEFINED both for failure and for auto; only an explicit auto keeps it,
        // everything else becomes null.
        return l == Length.UNDEFINED && !(value == CSSName.AUTO) ? null : l;
    }

    /**
     * One family as a String, several as a String[] (Style takes either; form fields read one
     * name as text).
     */
    private static Object fontFamilies(CSSValue value)
    {
        // Names are interned; 'Times New Roman, "Arial", serif' gives the three strings Times New
        // Roman, Arial and serif; any part that is not a name or a string rejects the value.
        List<String> result = new ArrayList<String>();
        CSSValue[] groups;
        if (value instanceof CSSValueList && ((CSSValueList) value).isCommaSeparated())
        {
            CSSValueList list = (CSSValueList) value;
            groups = new CSSValue[list.length()];
            for (int i = 0; i < groups.length; i++)
            {
                groups[i] = list.item(i);
            }
        } else
        {
            groups = new CSSValue[]{value};
        }
        for (CSSValue g : groups)
        {
            if (g instanceof CSSQuotedString || g instanceof CSSName)
            {
                result.add(g.toString().intern());
            } else if (g instanceof CSSValueList)
            {
                // an unquoted name of several words
                StringBuilder sb = new StringBuilder();
                for (CSSValue x : items(g))
                {
                    if (!(x instanceof CSSName || x instanceof CSSQuotedString))
                    {
                        return null;
                    }
                    if (sb.length() > 0)
                    {
                        sb.append(' ');
                    }
                    sb.append(x);
                }
                result.add(sb.toString().intern());
            } else
            {
                return null;
            }
        }
        if (result.size() == 1)
        {
            return result.get(0);
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Strings and quotes are joined into one CSSQuotedString; a lone attr() stays a function;
     * none and normal stay names.
     */
    private static Object content(CSSValue value)
    {
        // A single name, string or url is kept, with open-quote and close-quote becoming a double
        // quote.
        if (value instanceof CSSName || value instanceof CSSQuotedString || value instanceof CSSURL)
        {
            if (isName(value, "open-quote") || isName(value, "close-quote"))
            {
                return new CSSQuotedString("\"");
            }
            return value;
        }
        if (value instanceof CSSFunction)
        {
            // attr() is filled in by the document builder; counters are not kept
            return ((CSSFunction) value).ident.equals("attr") ? value : null;
        }
        // A list is joined into one string: strings appended as text, quotes as '"', other names
        // and functions left out; anything else rejects the value.
        StringBuilder sb = new StringBuilder();
        for (CSSValue x : items(value))
        {
            if (x instanceof CSSQuotedString)
            {
                sb.append(x);
            } else if (isName(x, "open-quote") || isName(x, "close-quote"))
            {
                sb.append('"');
            } else if (!(x instanceof CSSFunction || x instanceof CSSName))
            {
                return null;
            }
        }
        return new CSSQuotedString(sb.toString());
    }

    private static Object toColor(CSSValue value)
    {
        // transparent gives the constant, currentcolor and none stay names, '#' goes to hexColor,
        // and any other name is looked up in Color.getColor, null when unknown.
        if (value instanceof CSSName)
        {
            String s = value.toString();
            if (s.equals("transparent"))
            {
                return CSSName.TRANSPARENT;
            }
            if (s.equals("currentcolor") || s.equals("none"))
            {
                return value;
            }
            if (s.startsWith("#"))
            {
                return hexColor(s.substring(1));
            }
            return Color.getColor(s);
        }
        if (value instanceof CSSFunction)
        {
            CSSFunction f = (CSSFunction) value;
            // Only numbers and '/' may appear, so both rgb(1, 2, 3) and rgb(1 2 3 / 50%) work;
            // three or four numbers are needed.
            List<CSSLength> numbers = new ArrayList<CSSLength>();
            for (CSSValue p : f.params)
            {
                for (CSSValue x : items(p))
                {
                    if (x instanceof CSSLength)
                    {
                        numbers.add((CSSLength) x);
                    } else if (!isName(x, "/"))
                    {
                        return null;
                    }
                }
            }
            if (numbers.size() < 3 || numbers.size() > 4)
            {
                return null;
            }
            int alpha = 255;
            if (numbers.size() == 4)
            {
                CSSLength a = numbers.get(3);
                // Alpha as a fraction or a percentage, clamped to 0..1 and scaled: 50% gives 0.5
                // and Math.round(127.5) = 128.
                double av = a.getUnit().equals("%") ? a.getValue() / 100 : a.getValue();
                alpha = (int) Math.round(Math.max(0, Math.min(1, av)) * 255);
            }
            int r;
            int g;
            int b;
            if (f.ident.startsWith("rgb"))
            {
                r = channel(numbers.get(0));
                g = channel(numbers.get(1));
                b = channel(numbers.get(2));
            } else if (f.ident.startsWith("hsl"))
            {
                // Hue is wrapped into [0, 1), saturation and lightness clamped to 0–100 and made
                // fractions. hsl(120, 100%, 50%): h = 1/3, q = 1, p = 0, giving r 0, g 255, b 0.
                double h = ((numbers.get(0).getValue() % 360) + 360) % 360 / 360;
                double sat = Math.max(0, Math.min(100, numbers.get(1).getValue())) / 100;
                double lig = Math.max(0, Math.min(100, numbers.get(2).getValue())) / 100;
                double q = lig < 0.5 ? lig * (1 + sat) : lig + sat - lig * sat;
                double p = 2 * lig - q;
                r = (int) Math.round(hue(p, q, h + 1.0 / 3) * 255);
                g = (int) Math.round(hue(p, q, h) * 255);
                b = (int) Math.round(hue(p, q, h - 1.0 / 3) * 255);
            } else
            {
                return null;
            }
            // Opaque colours come from Color.getColor with packed RGB; others are new Color
            // objects with alpha.
            return alpha == 255 ? Color.getColor((r << 16) | (g << 8) | b) : new Color(r, g, b, alpha);
        }
        return null;
    }

    /**
     * t is brought back into 0..1, then rises from p to q, holds q, falls back and holds p, one
     * piece per sixth of the circle.
     */
    private static double hue(double p, double q, double t)
    {
        if (t < 0)
        {
            t += 1;
        }
        if (t > 1)
        {
            t -= 1;
        }
        if (t < 1.0 / 6)
        {
            return p + (q - p) * 6 * t;
        }
        if (t < 0.5)
        {
            return q;
        }
        if (t < 2.0 / 3)
        {
            return p + (q - p) * (2.0 / 3 - t) * 6;
        }
        return p;
    }

    private static int channel(CSSLength c)
    {
        // A percentage is scaled to 255 (50% gives 127.5, rounded to 128); values are clamped to
        // 0..255.
        double v = c.getUnit().equals("%") ? c.getValue() * 255 / 100 : c.getValue();
        return (int) Math.round(Math.max(0, Math.min(255, v)));
    }

    private static Color hexColor(String hex)
    {
        // Only lowercase hex is accepted; value tokens arrive lowercased from the parser.
        if (!hex.matches("[0-9a-f]+"))
        {
            return null;
        }
        // Three or four digits are doubled: "f0c" gives "ff00cc".
        if (hex.length() == 3 || hex.length() == 4)
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < hex.length(); i++)
            {
                sb.append(hex.charAt(i)).append(hex.charAt(i));
            }
            hex = sb.toString();
        }
        if (hex.length() == 6)
        {
            return Color.getColor(Integer.parseInt(hex, 16));
        }
        // Eight digits are red, green, blue and alpha; other lengths give null.
        if (hex.length() == 8)
        {
            long v = Long.parseLong(hex, 16);
            return new Color((int) (v >> 24) & 0xFF, (int) (v >> 16) & 0xFF, (int) (v >> 8) & 0xFF, (int) v & 0xFF);
        }
        return null;
    }

    /**
     * A length for a parsed value (or a Length, a Number or a text such as "12pt"): px and bare
     * numbers give fixed lengths, % a percentage, em (ex and ch as half an em) relative and rem
     * root-relative ones; pt, pc, mm, cm, in and q become physical lengths when
     * keepPhysicalUnits is set, else pixels at scaleFactor points per pixel (0.75 when
     * scaleFactor is not positive). Angles come in degrees. Anything else gives UNDEFINED.
     */
    public static Length toLength(Object value, double scaleFactor, boolean keepPhysicalUnits)
    {
        // LENGTHS is static and shared, so this entry point locks it; instances use their own
        // factory without a lock.
        synchronized (LENGTHS)
        {
            return toLength(value, scaleFactor, keepPhysicalUnits, LENGTHS);
        }
    }

    private static Length toLength(Object value, double scaleFactor, boolean keepPhysicalUnits, LengthFactory factory)
    {
        if (value instanceof Length)
        {
            return (Length) value;
        }
        // A Number is taken as pixels.
        if (value instanceof Number)
        {
            return factory.instance(Length.Type.Fixed, ((Number) value).floatValue());
        }
        // Names other than normal and max-content, auto included, give UNDEFINED.
        if (value instanceof CSSName)
        {
            String s = value.toString();
            if (s.equals("normal"))
            {
                return Length.NORMAL;
            }
            if (s.equals("max-content"))
            {
                return Length.MAX_CONTENT;
            }
            return Length.UNDEFINED;
        }
        double number;
        String unit;
        if (value instanceof CSSLength)
        {
            number = ((CSSLength) value).getValue();
            unit = ((CSSLength) value).getUnit();
        } else if (value instanceof CSSFunction && ((CSSFunction) value).ident.equals("calc"))
        {
            return calc((CSSFunction) value, scaleFactor, keepPhysicalUnits, factory);
        } else if (value instanceof String || value instanceof CSSQuotedString)
        {
            // A leading number with an optional sign, then the unit: "12pt" gives 12 and "pt", "50
            // %" gives 50 and "%".
            String s = value.toString().trim().toLowerCase();
            int i = 0;
            while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.' || (i == 0 && (s.charAt(i) == '-' || s.charAt(i) == '+'))))
            {
                i++;
            }
            try
            {
                number = Double.parseDouble(s.substring(0, i));
            } catch (NumberFormatException e)
            {
                return Length.UNDEFINED;
            }
            unit = s.substring(i).trim();
        } else
        {
            return Length.UNDEFINED;
        }
        float v = (float) number;
        // A non-positive scale falls back to DEFAULT_SCALE.
        double scale = scaleFactor > 0 ? scaleFactor : DEFAULT_SCALE;
        if (unit.equals("") || unit.equals("px"))
        {
            return factory.instance(Length.Type.Fixed, v);
        } else if (unit.equals("%"))
        {
            return factory.instance(Length.Type.Percent, v / 100f);
        } else if (unit.equals("em"))
        {
            return factory.instance(Length.Type.Relative, v);
        } else if (unit.equals("ex") || unit.equals("ch"))
        {
            return factory.instance(Length.Type.Relative, v / 2f);
        } else if (unit.equals("rem"))
        {
            return factory.instance(Length.Type.RootRelative, v);
        } else if (unit.equals("vw"))
        {
            // 10vw is 10% of MEDIA_WIDTH, 64 pixels.
            return factory.instance(Length.Type.Fixed, v * MEDIA_WIDTH / 100f);
        } else if (unit.equals("vh"))
        {
            // 10vh gives 10 × 640 × 1.414 / 100 = 90.496 pixels.
            return factory.instance(Length.Type.Fixed, v * MEDIA_WIDTH * 1.414f / 100f);
        } else if (unit.equals("deg"))
        {
            // Angles end up in degrees: 1rad gives about 57.3, 100grad 90, 0.5turn 180.
            return factory.instance(Length.Type.Fixed, v);
        } else if (unit.equals("rad"))
        {
            return factory.instance(Length.Type.Fixed, (float) Math.toDegrees(number));
        } else if (unit.equals("grad"))
        {
            return factory.instance(Length.Type.Fixed, v * 0.9f);
        } else if (unit.equals("turn"))
        {
            return factory.instance(Length.Type.Fixed, v * 360f);
        }
        Length.PhysicalUnit physical;
        double points;
        // Each physical unit is also turned into points: 1pc = 12pt, 1mm = 2.835pt, 1cm = 28.35pt,
        // 1in = 72pt.
        if (unit.equals("pt"))
        {
            physical = Length.PhysicalUnit.PT;
            points = number;
        } else if (unit.equals("pc"))
        {
            physical = Length.PhysicalUnit.PA;
            points = number * 12;
        } else if (unit.equals("mm"))
        {
            physical = Length.PhysicalUnit.MM;
            points = number * 2.835;
        } else if (unit.equals("q"))
        {
            physical = Length.PhysicalUnit.MM;
            // q is a quarter millimetre, so the number itself is made millimetres first.
            number = number / 4;
            points = number * 2.835;
        } else if (unit.equals("cm"))
        {
            physical = Length.PhysicalUnit.CM;
            points = number * 28.35;
        } else if (unit.equals("in"))
        {
            physical = Length.PhysicalUnit.IN;
            points = number * 72;
        } else
        {
            return Length.UNDEFINED;
        }
        // The written number and its unit are kept (q as millimetres).
        if (keepPhysicalUnits)
        {
            return factory.instance(Length.Type.Fixed, number, physical);
        }
        // Points divided by points per pixel: 12pt at 0.75 gives 16 pixels, 1in gives 96.
        return factory.instance(Length.Type.Fixed, points / scale);
    }

    /**
     * calc(): sums, differences, products and quotients of lengths and numbers, with parentheses.
     * The result is a percentage, an em or a rem length when only that kind occurs, else pixels
     * (em and rem counted as 16 pixels); percentages mixed with other kinds give UNDEFINED.
     */
    private static Length calc(CSSFunction f, double scaleFactor, boolean keepPhysicalUnits, LengthFactory factory)
    {
        // calc() holds one expression, parsed as a single parameter.
        if (f.params.length != 1)
        {
            return Length.UNDEFINED;
        }
        Calc c = new Calc(items(f.params[0]), scaleFactor, factory);
        double[] v = c.sum();
        // Leftover terms mean the expression did not parse as a whole.
        if (v == null || c.pos != c.terms.length)
        {
            return Length.UNDEFINED;
        }
        // v: pixels, percent, em, rem, plain number
        boolean px = v[0] != 0 || v[4] != 0;
        // calc(100% - 20px) mixes kinds and gives UNDEFINED; calc(2em + 1em) gives Relative 3;
        // calc(1em + 4px) gives Fixed 20.
        if (v[1] != 0)
        {
            return px || v[2] != 0 || v[3] != 0 ? Length.UNDEFINED : factory.instance(Length.Type.Percent, (float) (v[1] / 100));
        }
        if (!px && v[3] == 0 && v[2] != 0)
        {
            return factory.instance(Length.Type.Relative, (float) v[2]);
        }
        if (!px && v[2] == 0 && v[3] != 0)
        {
            return factory.instance(Length.Type.RootRelative, (float) v[3]);
        }
        return factory.instance(Length.Type.Fixed, (float) (v[0] + v[4] + 16 * (v[2] + v[3])));
    }

    /**
     * Recursive descent over the terms, sum over product over factor, with a shared pos; each
     * value is a five-slot vector of pixels, percent, em, rem and plain number.
     */
    private static class Calc
    {
        final CSSValue[] terms;
        final double scaleFactor;
        final LengthFactory factory;
        int pos;

        Calc(CSSValue[] terms, double scaleFactor, LengthFactory factory)
        {
            this.terms = terms;
            this.scaleFactor = scaleFactor;
            this.factory = factory;
        }

        /**
         * Adds or subtracts whole vectors, left to right.
         */
        double[] sum()
        {
            double[] result = product();
            while (result != null && pos < terms.length && (isName(terms[pos], "+") || isName(terms[pos], "-")))
            {
                double sign = isName(terms[pos++], "-") ? -1 : 1;
                double[] next = product();
                if (next == null)
                {
                    return null;
                }
                for (int i = 0; i < 5; i++)
                {
                    result[i] += sign * next[i];
                }
            }
            return result;
        }

        /**
         * A product needs a plain number on at least one side, and division only by a non-zero
         * number; 2 * 3px gives 6 px, while 2px * 3px gives null.
         */
        double[] product()
        {
            double[] result = factor();
            while (result != null && pos < terms.length && (isName(terms[pos], "*") || isName(terms[pos], "/")))
            {
                boolean divide = isName(terms[pos++], "/");
                double[] next = factor();
                if (next == null)
                {
                    return null;
                }
                boolean resultNumber = result[0] == 0 && result[1] == 0 && result[2] == 0 && result[3] == 0;
                boolean nextNumber = next[0] == 0 && next[1] == 0 && next[2] == 0 && next[3] == 0;
                double k;
                double[] dim;
                if (divide)
                {
                    if (!nextNumber || next[4] == 0)
                    {
                        return null;
                    }
                    k = 1 / next[4];
                    dim = result;
                } else if (nextNumber)
                {
                    k = next[4];
                    dim = result;
                } else if (resultNumber)
                {
                    k = result[4];
                    dim = next;
                } else
                {
                    return null;
                }
                for (int i = 0; i < 5; i++)
                {
                    dim[i] *= k;
                }
                result = dim;
            }
            return result;
        }

        /**
         * Parentheses and nested calc() recurse and must use all their terms; %, em and rem keep
         * their own slots; other units go through toLength without physical units, fixed results
         * into the pixel slot and relative ones (ex and ch as half an em) into the em slot.
         */
        double[] factor()
        {
            if (pos >= terms.length)
            {
                return null;
            }
            CSSValue t = terms[pos++];
            if (t instanceof CSSFunction && (((CSSFunction) t).ident.length() == 0 || ((CSSFunction) t).ident.equals("calc")))
            {
                CSSFunction f = (CSSFunction) t;
                if (f.params.length != 1)
                {
                    return null;
                }
                Calc inner = new Calc(items(f.params[0]), scaleFactor, factory);
                double[] v = inner.sum();
                return inner.pos == inner.terms.length ? v : null;
            }
            if (!(t instanceof CSSLength))
            {
                return null;
            }
            CSSLength l = (CSSLength) t;
            double[] v = new double[5];
            String unit = l.getUnit();
            if (unit.length() == 0)
            {
                v[4] = l.getValue();
            } else if (unit.equals("%"))
            {
                v[1] = l.getValue();
            } else if (unit.equals("em"))
            {
                v[2] = l.getValue();
            } else if (unit.equals("rem"))
            {
                v[3] = l.getValue();
            } else
            {
                Length x = toLength(l, scaleFactor, false, factory);
                if (!x.isFixed())
                {
                    return x.isRelative() ? new double[]{0, 0, x.value(), 0, 0} : null;
                }
                v[0] = x.value();
            }
            return v;
        }
    }

    /**
     * Makes text safe to write as a CSS value: backslashes, quotes, semicolons, braces and
     * control characters are escaped.
     */
    public static String escapeCSS(String text)
    {
        // The builder is only made at the first char needing an escape, so text with none is
        // returned unchanged; a control char becomes a backslash, its hex code and a space, e.g.
        // newline gives "\a ".
        if (text == null)
        {
            return null;
        }
        StringBuilder sb = null;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            String replacement = null;
            if (c == '\\' || c == '"' || c == '\'' || c == ';' || c == '{' || c == '}')
            {
                replacement = "\\" + c;
            } else if (c < 0x20 || c == 0x7F)
            {
                replacement = "\\" + Integer.toHexString(c) + " ";
            }
            if (replacement != null && sb == null)
            {
                sb = new StringBuilder(text.substring(0, i));
            }
            if (sb != null)
            {
                if (replacement != null)
                {
                    sb.append(replacement);
                } else
                {
                    sb.append(c);
                }
            }
        }
        return sb == null ? text : sb.toString();
    }

    // ------------------------------------------------------------------ HTML attributes

    /**
     * Sets the current element's values from its HTML attributes (names to values; null for
     * none). Every attribute is kept under its own name, with counts (colspan, start, size, ...)
     * as Integer; the presentational ones (width, height, align, valign, bgcolor, background,
     * color, face, size of font, border, cellspacing, cellpadding, nowrap, type of lists and
     * inputs, dir, clear, hspace, vspace, hidden) also set the CSS properties they stand for.
     * Style sheet rules override them.
     */
    public void applyHtmlAttributes(HtmlTag tag, HashMap<String, String> attributes)
    {
        Frame frame = current();
        if (frame == null)
        {
            return;
        }
        Map<String, Object> p = new HashMap<String, Object>();
        // Replaces any map push made, so cell borders and the enclosing link's href are set again
        // below.
        frame.htmlProperties = p;
        String name = tag == null ? frame.name : tag.toString();
        if (name.equals("td") || name.equals("th"))
        {
            // frames.size() - 2 is the parent, as this element is already on top of the stack.
            tableCellBorders(p, frames.size() - 2);
        }
        // What a link holds is part of the link: an element inside one takes its href unless it
        // has its own (the page numbers of a table of contents read it from their own style).
        Map<String, Object> outer = frames.size() > 1 ? frames.get(frames.size() - 2).htmlProperties : null;
        if (outer != null && outer.get("href") != null)
        {
            p.put("href", outer.get("href"));
        }
        if (attributes == null)
        {
            return;
        }
        // First pass: every attribute under its lowercased name, counts (and li value) as Integer
        // when they parse, else the text.
        for (Map.Entry<String, String> e : attributes.entrySet())
        {
            String key = e.getKey().toLowerCase();
            String value = e.getValue();
            if (value == null)
            {
                continue;
            }
            Object typed = value;
            if (INTEGER_ATTRIBUTES.contains(key) || (key.equals("value") && name.equals("li")))
            {
                try
                {
                    typed = Integer.valueOf(value.trim());
                } catch (NumberFormatException nfe)
                {
                    typed = value;
                }
            }
            p.put(key, typed);
            if (key.equals("name") && name.equals("a"))
            {
                // An a name is also kept under a key of its own.
                p.put("melvatro-anchor-name", value);
            }
        }
        boolean table = name.equals("table");
        boolean cell = name.equals("td") || name.equals("th");
        // Second pass: presentational attributes set CSS property names, overwriting first-pass
        // entries where the names coincide (width, height, color, size).
        for (Map.Entry<String, String> e : attributes.entrySet())
        {
            String key = e.getKey().toLowerCase();
            String value = e.getValue() == null ? "" : e.getValue().trim();
            String lower = value.toLowerCase();
            if (LENGTH_ATTRIBUTES.contains(key))
            {
                Length l = htmlLength(value);
                if (l != null)
                {
                    p.put(key, l);
                }
            } else if (key.equals("width") || key.equals("height"))
            {
                // width="50%" gives Percent 0.5; a value that is not a length removes the raw
                // entry.
                Length l = htmlLength(value);
                if (l != null)
                {
                    p.put(key, l);
                } else
                {
                    p.remove(key);
                }
            } else if (key.equals("align"))
            {
                CSSName a = CSSName.getCSSName(lower);
                p.put("align", a);
                if (name.equals("img") || name.equals("iframe") || name.equals("object") || name.equals("embed"))
                {
                    // On replaced elements left and right float, and top, middle, bottom and
                    // baseline set vertical alignment.
                    if (a == CSSName.LEFT || a == CSSName.RIGHT)
                    {
                        p.put("float", a);
                    } else if (a == CSSName.TOP || a == CSSName.MIDDLE || a == CSSName.BOTTOM || a == CSSName.BASELINE)
                    {
                        p.put("vertical-align", a);
                    }
                } else if (table || name.equals("hr"))
                {
                    if (a == CSSName.CENTER)
                    {
                        // A centred table or rule gets both side margins UNDEFINED, that is auto.
                        p.put("margin-left", Length.UNDEFINED);
                        p.put("margin-right", Length.UNDEFINED);
                    } else if (a == CSSName.LEFT || a == CSSName.RIGHT)
                    {
                        if (table)
                        {
                            p.put("float", a);
                        } else
                        {
                            // A left-aligned rule gets an auto right margin, a right-aligned one
                            // an auto left margin.
                            p.put(a == CSSName.LEFT ? "margin-right" : "margin-left", Length.UNDEFINED);
                        }
                    }
                } else if (name.equals("caption"))
                {
                    if (a == CSSName.TOP || a == CSSName.BOTTOM)
                    {
                        p.put("caption-side", a);
                    } else
                    {
                        p.put("text-align", a);
                    }
                } else if (a == CSSName.LEFT || a == CSSName.RIGHT || a == CSSName.CENTER || a == CSSName.JUSTIFY
                        || a == CSSName.MIDDLE)
                {
                    // middle is taken as center for text.
                    p.put("text-align", a == CSSName.MIDDLE ? CSSName.CENTER : a);
                }
            } else if (key.equals("valign"))
            {
                p.put("vertical-align", CSSName.getCSSName(lower));
            } else if (key.equals("bgcolor"))
            {
                putColor(p, "background-color", lower);
            } else if (key.equals("background") && lower.length() > 0)
            {
                // The background attribute is an image url resolved against the document base.
                p.put("background-image", new CSSURL(value, base));
            } else if (key.equals("color") || (key.equals("text") && name.equals("body")))
            {
                // The raw text is removed first, so a colour that fails to parse leaves no color
                // entry.
                p.remove("color");
                putColor(p, "color", lower);
            } else if (key.equals("face") && name.equals("font"))
            {
                String[] families = value.split("\\s*,\\s*");
                p.put("font-family", families.length == 1 ? families[0] : families);
            } else if (key.equals("size") && (name.equals("font") || name.equals("basefont")))
            {
                p.remove("size");
                // The raw size is removed and replaced by a font-size, if the text is a number.
                fontSize(p, lower);
            } else if (key.equals("size") && name.equals("hr"))
            {
                Length l = htmlLength(value);
                if (l != null)
                {
                    p.put("height", l);
                }
            } else if (key.equals("border") && (table || name.equals("img") || name.equals("object")))
            {
                // An empty value or "undefined" means 1 pixel; a zero width gives style none,
                // otherwise outset for tables and solid for images and objects.
                Length l = lower.length() == 0 || lower.equals("undefined") ? lengthFactory.instance(Length.Type.Fixed, 1f) : htmlLength(value);
                if (l != null)
                {
                    for (String side : new String[]{"top", "right", "bottom", "left"})
                    {
                        p.put("border-" + side + "-width", l);
                        p.put("border-" + side + "-style", l.isZero() ? CSSName.NONE : CSSName.getCSSName(table ? "outset" : "solid"));
                    }
                }
            } else if (key.equals("cellspacing") && table)
            {
                Length l = htmlLength(value);
                if (l != null)
                {
                    p.put("border-spacing-horizontal", l);
                    p.put("border-spacing-vertical", l);
                }
            } else if (key.equals("cellpadding") && table)
            {
                Length l = htmlLength(value);
                if (l != null)
                {
                    // Kept as a Length under its own name; an invalid value removes the raw entry.
                    p.put("cellpadding", l);
                } else
                {
                    p.remove("cellpadding");
                }
            } else if (key.equals("nowrap") && (cell || name.equals("tr")))
            {
                p.put("white-space", CSSName.NOWRAP);
            } else if (key.equals("type"))
            {
                if (name.equals("ol") || name.equals("ul") || name.equals("li"))
                {
                    CSSName type = listType(value);
                    if (type != null)
                    {
                        p.put("list-style-type", type);
                    }
                }
                p.put("type", CSSName.getCSSName(value.equals("a") || value.equals("A") || value.equals("i")
                        || value.equals("I") ? value : lower));
            } else if (key.equals("dir") && (lower.equals("rtl") || lower.equals("ltr")))
            {
                p.put("direction", CSSName.getCSSName(lower));
            } else if (key.equals("clear") && name.equals("br"))
            {
                // clear="all" means both.
                p.put("clear", lower.equals("all") ? CSSName.BOTH : CSSName.getCSSName(lower));
            } else if ((key.equals("hspace") || key.equals("vspace")) && name.equals("img"))
            {
                Length l = htmlLength(value);
                if (l != null)
                {
                    String[] s = key.equals("hspace") ? new String[]{"margin-left", "margin-right"}
                            : new String[]{"margin-top", "margin-bottom"};
                    p.put(s[0], l);
                    p.put(s[1], l);
                }
            } else if (key.equals("hidden"))
            {
                // The hidden attribute hides the element whatever its value.
                p.put("display", CSSName.NONE);
            }
        }
    }

    /**
     * The borders the border and rules attributes of the nearest table at or below frame index
     * from give its cells.
     */
    private void tableCellBorders(Map<String, Object> p, int from)
    {
        // Walks down from index from to the nearest open table. border="1" with no rules gives the
        // cell all four sides 1px inset; rules="rows" gives top and bottom 1px solid; border="0"
        // with no rules gives none.
        for (int i = from; i >= 0; i--)
        {
            Frame f = frames.get(i);
            if (!f.name.equals("table"))
            {
                continue;
            }
            Map<String, Object> t = f.htmlProperties;
            if (t == null)
            {
                // The nearest table without HTML values ends the search with no borders.
                return;
            }
            Object border = t.get("border");
            Object rules = t.get("rules");
            String r = rules == null ? null : rules.toString().toLowerCase();
            // Any border value other than absent or "0" counts as bordered.
            boolean bordered = border != null && !"0".equals(border.toString().trim());
            String[] sides;
            if (r == null)
            {
                sides = bordered ? new String[]{"top", "right", "bottom", "left"} : new String[0];
            } else if (r.equals("all"))
            {
                sides = new String[]{"top", "right", "bottom", "left"};
            } else if (r.equals("rows"))
            {
                sides = new String[]{"top", "bottom"};
            } else if (r.equals("cols"))
            {
                sides = new String[]{"right", "left"};
            } else
            {
                sides = new String[0];
            }
            Length one = lengthFactory.instance(Length.Type.Fixed, 1f);
            for (String side : sides)
            {
                p.put("border-" + side + "-width", one);
                p.put("border-" + side + "-style", CSSName.getCSSName(rules == null ? "inset" : "solid"));
            }
            return;
        }
    }

    private static CSSName listType(String value)
    {
        if (value.equals("1"))
        {
            return CSSName.DECIMAL;
        }
        if (value.equals("a") || value.equals("A") || value.equals("i") || value.equals("I"))
        {
            return CSSName.getCSSName(value);
        }
        String lower = value.toLowerCase();
        return LIST_TYPES.contains(lower) ? CSSName.getCSSName(lower) : null;
    }

    private void putColor(Map<String, Object> p, String key, String value)
    {
        Object c = null;
        if (value.length() > 0)
        {
            // Bare hex of three or six digits gets a '#': "ff0000" becomes "#ff0000"; a value that
            // does not parse as a colour leaves the key unset.
            if (value.matches("[0-9a-f]{6}|[0-9a-f]{3}"))
            {
                value = "#" + value;
            }
            try
            {
                c = toColor(parseValue(value, base));
            } catch (CSSFormatException e)
            {
                c = null;
            }
        }
        if (c != null)
        {
            p.put(key, c);
        }
    }

    private void fontSize(Map<String, Object> p, String value)
    {
        // Pixels for HTML font sizes 1 to 7. "+2" gives 3 + 2 = 5, 24 pixels; "-1" gives 2, 13
        // pixels; "9" is clamped to 7, 48 pixels.
        int[] px = {10, 13, 16, 18, 24, 32, 48};
        try
        {
            int n;
            if (value.startsWith("+") || value.startsWith("-"))
            {
                n = 3 + Integer.parseInt(value.startsWith("+") ? value.substring(1) : value);
            } else
            {
                n = Integer.parseInt(value);
            }
            n = Math.max(1, Math.min(7, n));
            p.put("font-size", lengthFactory.instance(Length.Type.Fixed, (float) px[n - 1]));
        } catch (NumberFormatException e)
        {
            // not a size
        }
    }

    /**
     * An HTML length: a number of pixels, a percentage or a CSS length; null for anything else.
     */
    private Length htmlLength(String value)
    {
        String v = value.trim().toLowerCase();
        // Accepts an optional sign, a number, and optionally '%' or letters, possibly after
        // spaces; "auto" gives null.
        if (!v.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)\\s*(%|[a-z]+)?"))
        {
            return null;
        }
        // Spaces are removed first, so "12 pt" is read as 12pt; a unit toLength does not know
        // gives null.
        Length l = toLength(v.replace(" ", ""), scaleFactor, keepPhysicalUnits, lengthFactory);
        return l == Length.UNDEFINED ? null : l;
    }
}
