/*
 * Builds a Document element tree from parser callbacks, computing each element's CSS style as the
 * element is opened. For every tag the parser calls tagIn, then addAttribute once per attribute,
 * then tagOut. tagOut repairs malformed markup before it creates or closes elements: it
 * synthesises html, head, body, table rows and sections, and closes paragraphs, cells and
 * misnested inline elements by calling itself with synthetic tags. Text arrives through
 * addContent, style sections through addStyle and custom tags through addCustomTag. Open elements
 * sit on a stack kept in step with the CssRuntime's stack of computed styles. A parse can be ended
 * by an IOException whose message begins "ENCODING_CHANGE: " or "IN_BODY_STYLE: ", after which the
 * caller resets the builder and reads the input again; injected HTML, include code and generated
 * contents rows are instead handed back to the parser as extra input at the body's start or end.
 */
package com.melvatro.html.doc;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.util.Encodings;
import com.melvatro.css.CSSFormatException;
import com.melvatro.css.CSSFunction;
import com.melvatro.css.CSSName;
import com.melvatro.css.CSSParsingError;
import com.melvatro.css.CSSValue;
import com.melvatro.css.util.Attribute;
import com.melvatro.css.util.Attributes;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.css.CssRuntime;
import com.melvatro.html.doc.elements.AbstractElement;
import com.melvatro.html.doc.elements.BlockElement;
import com.melvatro.html.doc.elements.BranchElement;
import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.EmbeddedElement;
import com.melvatro.html.doc.elements.FootnoteElement;
import com.melvatro.html.doc.elements.FootnoteRefElement;
import com.melvatro.html.doc.elements.IFrameElement;
import com.melvatro.html.doc.elements.ImageElement;
import com.melvatro.html.doc.elements.InlineElement;
import com.melvatro.html.doc.elements.InlineElementAppend;
import com.melvatro.html.doc.elements.InputElement;
import com.melvatro.html.doc.elements.LineBreakElement;
import com.melvatro.html.doc.elements.OptionElement;
import com.melvatro.html.doc.elements.PageBreakElement;
import com.melvatro.html.doc.elements.PageNumberElement;
import com.melvatro.html.doc.elements.SelectElement;
import com.melvatro.html.doc.elements.TableCaptionElement;
import com.melvatro.html.doc.elements.TableCellElement;
import com.melvatro.html.doc.elements.TableColElement;
import com.melvatro.html.doc.elements.TableColgroupElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.elements.TableRowElement;
import com.melvatro.html.doc.elements.TableSectionElement;
import com.melvatro.html.doc.elements.TextareaElement;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlConstants;
import com.melvatro.html.parser.HtmlParser;
import com.melvatro.html.parser.HtmlTag;
import com.melvatro.html.parser.tokens.EndTag;
import com.melvatro.html.parser.tokens.StyleSection;
import com.melvatro.html.parser.tokens.Tag;
import com.melvatro.plugins.BatikSvgCustomTag;
import com.melvatro.plugins.MathMLCustomTag;
import com.melvatro.plugins.ORCodeCustomTag;
import com.melvatro.plugins.MELVATROSvgCustomTag;
import com.melvatro.util.Commons;
import com.melvatro.util.HtmlInclude;
import com.melvatro.util.ProgressMeter;
import com.melvatro.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Class for building an abstract DOM-like tree from events generated while the parser deals with HTML tags
 */
public class DocBuilder extends HtmlConstants {

    /**
     * Current parser's instance encoding
     */
    public String currentEncoding = "ISO8859_1";

    /**
     * <code>true</code> if charset directives found in the HTML source are to be ignored
     */
    public boolean ignoreCharsetDirective;

    /**
     * Current HTML tag being processed
     */
    public String tagIn;

    /**
     * <code>true</code> if current tag is an "end tag" (&lt;/TAG_NAME_OUT&gt;)
     */
    private boolean endTag;

    /**
     * Current HTML tag's attributes
     */
    public Attributes attributes;

    /**
     * The internal document representation
     */
    private Document doc;

    /**
     * HTML source's parser instance
     */
    private HtmlParser parser;

    /**
     * True only while tagOut calls itself to open a TR it synthesised for a stray table-cell
     * element, and restored right after that call. Table, row, cell, column and section elements
     * receive it at construction. While it is false, an element written in the source under a
     * synthesised parent triggers the repair that closes or completes that parent.
     */
    private boolean implicit;

    /**
     * Url of the HTML source. Affects how internal URL's are interpreted
     */
    private URL documentBase;

    /**
     * true if the document base must not be overridden by a &lt;base&gt; tag
     */
    private boolean forcedBase;

    /**
     * layers of HTML tags currently open
     */
    private Stack<Element> stack = new Stack<Element>();

    /**
     * Repository used to minimize number of
     * <code>Attribute</code> instances being created
     */
    private HashMap attributesRepository = new HashMap(); // Attributes

    /**
     * Data cache allows to minimize repeated downloads of same
     * HTML pages or graphics referenced by them
     */
    private FileCache dataCache;

    /**
     * fonts wrapper
     */
    private FontCache fontCache;

    /**
     * Additional CSS rules (are not part of HTML code)
     */
    private AdditionalStyle[] moreStyles;

    /**
     * TOC content builder
     */
    public StringBuilder tocCode;

    /**
     * The automatically constructed Table Of Content node
     */
    public TableElement toc;

    /**
     * Length of the TOC page number placeholder
     */
    private int initStuffLen = 3;

    /**
     * Extra runtime properties
     */
    Properties runtimeProperties;

    /**
     * Key-value pairs to be substituted within text
     */
    private Map<String, String> dynamicData;

    /**
     * If set to <code>true</code>, HTML in dynamic data values is enabled
     */
    private boolean enableHtmlInDynamicData;

    /**
     * Set if HTTP errors are enabled
     */
    private boolean enabled404;

    private boolean ignoreCharset;

    /**
     * Scale factor handed to every CssRuntime this builder creates; iframe builders are always
     * created with -1.
     */
    private double scaleFactor = -1;

    /**
     * Media selection for CSS rules comes from the "melvatro.media.type.print" runtime property.
     * "add" enables print rules next to screen rules, "override" enables print and disables
     * screen, and any other value or no value keeps screen only.
     */
    private boolean printMediaEnabled;
    private boolean screenMediaEnabled = true;

    /**
     * Debug level, e.g. detalicity of messages
     */
    public short debug;

    /**
     * Do we profile it?
     */
    public boolean profileOn;
    /**
     * Wall-clock time in milliseconds, taken as the last step of the constructor.
     */
    private long start;

    /**
     * Progress meter
     */
    public ProgressMeter progressMeter;

    /**
     * Set once the AdditionalStyle entries marked afterAll have been parsed, which happens the
     * first time a body is opened or synthesised. reset does not clear it, so a reparse does not
     * add those rules a second time.
     */
    private boolean postStylesAdded;
    /**
     * Number of style sections seen so far. Each section is parsed under the location ":" plus
     * this count, so its errors can be told apart in the log.
     */
    private int styleSectionCounter;

    /**
     * True from the moment a head is opened or synthesised until a body-level tag or the head end
     * tag arrives; while it is set, head-only tags are attached to the stored head element.
     */
    private boolean isHead;
    /**
     * True between the title start and end tags, so tags and text inside the title do not end head
     * mode.
     */
    private boolean isTitle;
    /**
     * Set once the head is closed, either explicitly or by body content; afterwards only link and
     * title tags are still accepted as head content.
     */
    private boolean headDone;
    /**
     * Set when the generated table-of-contents rows are handed to the parser as extra input.
     */
    public boolean tocParsing;
    /**
     * Set by addStyle when a style section appears in the body, or one that styles the root
     * element, and the input can be reread. While it is set, elements other than body get an empty
     * Style and no CSS stack entry. At the body end, doBodyOut turns this first pass into a second
     * one.
     */
    public boolean inStylePass;
    /**
     * Second pass after an in-body style. Style sections and stylesheet links are skipped, because
     * the first pass already parsed them into the kept CssRuntime.
     */
    public boolean inPostStylePass;
    /**
     * Set when the body end tag has been processed; a later body start tag then reopens the
     * existing body instead of creating another.
     */
    private boolean bodyDone;
    /**
     * First HEAD element created. Later head start tags reuse it, and head-only tags are parented
     * to it.
     */
    private BlockElement head;
    private boolean bookmarkTagFound;
    /**
     * HTML fragments to add around the body. Entries with prependContent are fed to the parser
     * when the body opens and the others when it closes; each is removed from the list once fed.
     */
    public ArrayList<HtmlInclude> includes;
    /**
     * Running number for generated heading destination names: "ptoc-0", "ptoc-1" and so on, in
     * document order.
     */
    private int tocLinkCounter;
    /**
     * Footnote numbering. The ctr field holds the last number shown and the index field the
     * zero-based position of each footnote; the endnote pair below works the same way.
     */
    private int footnotectr;
    private int footnoteindex;
    private int endnotectr;
    private int endnoteindex;
    /**
     * Start tag of the style section being read. addStyle takes its media attribute from it, and
     * it is null outside style sections.
     */
    private Tag parentStyleTag;
    /**
     * True when the body was synthesised. An explicit body start tag met afterwards only gives its
     * computed style to that body and pushes it.
     */
    private boolean autoBody;
    private boolean omitDefaultStyle;
    /**
     * True when the parser input can be read again. Only then can charset directives and in-body
     * style sections restart parsing.
     */
    private boolean canResetStream;

    /**
     * Store of parsed rules and stack of computed styles. Its push and pop calls follow the
     * element stack: one entry per open element.
     */
    private CssRuntime cssRuntime;
    /**
     * Renderers keyed by tag name. tagOut ignores these names because their content arrives whole
     * through addCustomTag.
     */
    public Map<String, CustomTag> customTags = new HashMap<String, CustomTag>();

    public HashSet<String> inBodyStyles;

    /**
     * Set when an optional renderer could not be linked, so that the fallback chosen in the
     * constructor is logged.
     */
    private boolean batikNotFound;
    private boolean jeuclidNotFound;
    private boolean qrgenNotFound;

    /**
     * Passed unchanged to CssRuntime, Document and nested iframe builders.
     */
    private boolean keepPhysicalUnitDimensions;

    /**
     * Nesting level of this builder. Iframe documents are built by a new builder with this value
     * plus one, and an iframe is not loaded once the level is already above one.
     */
    private int includeDepth;

    /**
     * Class name given to the generated table-of-contents table, so stylesheet rules can address
     * it.
     */
    private static final String PTOC_TABLE = "ptoc-table";

    /**
     * Attribute of the toc tag that holds an integer page-number correction.
     */
    private static final String PNCORR = "pncorr";

    private static final int MAX_INCLUDE_DEPTH = 1;

    /**
     * Additional stylesheet, given as text or as an URL
     */
    public static class AdditionalStyle {

        /**
         * Create <code>AdditionalStyle<code> based on stylesheet provided as a <code>String</code>
         *
         * @param style CSS text
         * @param after true if the rules are to be applied after the document styles
         */
        public AdditionalStyle(String style, boolean after) {
            this.stylesheet = style;
            this.afterAll = after;
        }

        /**
         * Create <code>AdditionalStyle<code> based on stylesheet provided as an <code>URL</code>
         *
         * @param style URL indicating the stylesheet
         * @param after true if the rules are to be applied after the document styles
         */
        public AdditionalStyle(URL style, boolean after) {
            this.stylesheetUrl = style;
            this.afterAll = after;
        }

        /**
         * A URL entry is fetched through the data cache when addStyles reaches it; a text entry is
         * parsed as given.
         */
        boolean isToBeLoaded() {
            return (null != stylesheetUrl);
        }

        /**
         * True if this additional style is to be applied after the document styles
         */
        public boolean afterAll = false;

        /**
         * Stylesheet as provided in user code
         */
        public String stylesheet;

        /**
         * Stylesheet location as provided in user code
         */
        public URL stylesheetUrl;
    }


    /**
     * Creates a DocBuilder instance
     *
     * @param base        Url of the HTML source. Affects how internal URL's are interpreted
     * @param fontCache   fonts wrapper
     * @param dynamicData Key-value pairs to be substituted within text
     * @param debugLevel  Debug level, e.g. detalicity of messages
     * @param encoding    Current parser's instance encoding
     */
    public DocBuilder(URL base, ArrayList<HtmlInclude> includes, FontCache fontCache, double scaleFactor, Properties extraProperties,
                      Map<String, String> dynamicData, String documentTitle,
                      short debugLevel,
                      boolean omitDefaultStyle,
                      String encoding,
                      boolean ignoreCharset,
                      boolean canResetStream,
                      boolean keepPhysicalUnitDimensions,
                      int includeDepth) {
        // Custom tag renderers are registered before anything else. Each optional renderer is
        // constructed inside a try block. If its library classes cannot be linked, a plain
        // CustomTag takes the qrcode or math name, and svg falls back to the built-in renderer.
        // Either way the tag is still routed to addCustomTag and never built as an ordinary
        // element. The script name always maps to a plain CustomTag.
        this.includeDepth = includeDepth;
        customTags.put("script", new CustomTag());
        try {
            customTags.put("qrcode", new ORCodeCustomTag());
        } catch (NoClassDefFoundError | UnsatisfiedLinkError wrr) {
            if (!qrgenNotFound) {
                log(LOG_INFO, "QRGen renderer not found (or disabled). " + wrr.getMessage());
                qrgenNotFound = true;
            }
            customTags.put("qrcode", new CustomTag());
        }
        try {
            customTags.put("math", new MathMLCustomTag());
        } catch (NoClassDefFoundError | UnsatisfiedLinkError wrr) {
            if (!jeuclidNotFound) {
                log(LOG_INFO, "JEuclid MathML renderer not found (or disabled). " + wrr.getMessage());
                jeuclidNotFound = true;
            }
            customTags.put("math", new CustomTag());
        }
        try {
            customTags.put("svg", new BatikSvgCustomTag());
        } catch (NoClassDefFoundError | UnsatisfiedLinkError wrr) {
            if (!batikNotFound) {
                log(LOG_INFO, "Batik library not found or disabled (" + wrr.getMessage() + "). Using built-in MELVATRO SVG renderer.");
                batikNotFound = true;
            }
            customTags.put("svg", new MELVATROSvgCustomTag());
        }
        // The file cache receives this same map instance, so later additions through setCustomTags
        // are visible to it as well.
        fontCache.fileCache.customTags = customTags;

        debug = debugLevel;
        this.scaleFactor = scaleFactor;

        runtimeProperties = extraProperties;

        this.keepPhysicalUnitDimensions = keepPhysicalUnitDimensions;

        this.fontCache = fontCache;
        this.dataCache = fontCache.fileCache;
        this.currentEncoding = encoding;
        this.ignoreCharsetDirective = ignoreCharset;
        this.omitDefaultStyle = omitDefaultStyle;
        this.canResetStream = canResetStream;
        this.includes = includes;
        this.dynamicData = dynamicData;
        // HTTP error reporting can be switched on by this system property or by the runtime
        // property below; neither can switch it off again. The catch covers environments where
        // reading system properties is forbidden.
        try {
            if ("true".equalsIgnoreCase(System.getProperty("melvatro.enable.http.errors", "false"))) {
                enabled404 = true;
            }
        } catch (Throwable t) {
        }
        if (runtimeProperties != null) {
            // Placeholder values may contain HTML only when this property reads "enable", in any
            // letter case.
            String v = (String) runtimeProperties.get("melvatro.html.in.dynamic.data");
            if ("enable".equalsIgnoreCase(v)) {
                enableHtmlInDynamicData(true);
            }

            String p = runtimeProperties.getProperty("melvatro.media.type.print", "disable");
            if ("add".equals(p)) {
                this.printMediaEnabled = true;
            } else if ("override".equals(p)) {
                this.printMediaEnabled = true;
                this.screenMediaEnabled = false;
            }
            if ("true".equalsIgnoreCase(runtimeProperties.getProperty("melvatro.enable.http.errors", "false"))) {
                this.enabled404 = true;
            }
        }
        try {
            // Without a base, relative addresses resolve against "file:", the working directory.
            documentBase = base == null ? new URL("file:.") : base;
        } catch (MalformedURLException mue) {
            // can't be
        }

        // The CssRuntime is created only after the media flags above are final, because it
        // receives them.
        this.cssRuntime = new CssRuntime(fontCache, debug, scaleFactor, screenMediaEnabled, printMediaEnabled,
                omitDefaultStyle, keepPhysicalUnitDimensions);

        // reset repeats this Document setup step for step; both places have to change together.
        doc = new Document(fontCache);
        doc.setDebugOn(debug);
        doc.setBase(documentBase);
        doc.setProgressMeter(progressMeter);
        doc.setRuntimeProperties(runtimeProperties);
        doc.keepPhysicalUnitDimensions(keepPhysicalUnitDimensions);
        doc.setEncoding(currentEncoding);
        doc.setTitle(documentTitle);

        start = System.currentTimeMillis();
    }

    /**
     * Prepares the builder for parsing the same input again after an ENCODING_CHANGE or
     * IN_BODY_STYLE signal. With keepCss, the parsed rules stay and the CSS stack is popped once
     * per element still on the element stack. Without it, a new CssRuntime starts with no rules.
     * The title survives, and flags such as inPostStylePass and postStylesAdded keep their values.
     */
    public void reset(boolean keepCss) {
        String title = null;
        if (doc != null) {
            title = doc.getTitle();
        }

        if (!keepCss) {
            this.cssRuntime = new CssRuntime(fontCache, debug, scaleFactor, screenMediaEnabled, printMediaEnabled,
                    omitDefaultStyle, keepPhysicalUnitDimensions);
        } else {
            for (int i = 0; i < stack.size(); i++) {
                cssRuntime.pop();
            }
        }

        stack = new Stack<Element>();
        doc = new Document(fontCache);
        doc.setDebugOn(debug);
        doc.setBase(documentBase);
        doc.setProgressMeter(progressMeter);
        doc.setRuntimeProperties(runtimeProperties);
        doc.keepPhysicalUnitDimensions(keepPhysicalUnitDimensions);
        doc.setEncoding(currentEncoding);
        doc.setTitle(title);

        toc = null;
        isHead = false;
        headDone = false;
        head = null;
        attributes = null;
        tagIn = null;
    }

    public boolean isEnabledHtmlInDynamicData() {
        return this.enableHtmlInDynamicData;
    }

    public final void enableHtmlInDynamicData(boolean enableHtmlInDynamicData) {
        this.enableHtmlInDynamicData = enableHtmlInDynamicData;
    }

    public boolean hasDynamicData() {
        return this.dynamicData != null;
    }

    /**
     * Needs dynamic data to be present, because a null map is not checked here; call
     * hasDynamicData first.
     */
    public boolean hasDynamicDataEntry(String key) {
        return this.dynamicData.containsKey(key);
    }

    public String getDynamicData(String key) {
        return this.dynamicData.get(key);
    }

    /**
     * Copies each entry into the existing map, so a given name replaces the default renderer for
     * that tag. A null map changes nothing.
     */
    public void setCustomTags(Map<String, CustomTag> additionalCustomTags) {
        if (additionalCustomTags == null) {
            return;
        }
        for (String key : additionalCustomTags.keySet()) {
            customTags.put(key, additionalCustomTags.get(key));
        }
    }

    /**
     * Rejects a name that holds a quote, an apostrophe, '>', '/', '=' or any character below '!',
     * which covers spaces and control characters. An empty name passes.
     */
    private boolean isTagNameValid(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '\'' || c == '"' || c == '>' || c == '/' || c == '=' || c < '!') {
                return false;
            }
        }
        return true;
    }

    /**
     * First call of each tag event. It records the name and whether it is an end tag; addAttribute
     * then collects attributes, and tagOut acts on both. testTermination lets a requested stop
     * interrupt parsing at a tag boundary.
     */
    public void tagIn(String name, boolean endTag)
            throws ForcedTerminationException {
        dataCache.testTermination();
        this.tagIn = name;
        this.endTag = endTag;
    }

    /**
     * Replays a stored start tag as if it had just been parsed. For a tag kind that takes no
     * content, the matching end tag is sent at once so the element does not stay open on the
     * stack.
     */
    public void repeatTagOut(Tag tag) throws IOException {
        tagIn = tag.tag.toString();
        attributes = tag.attributeList;
        endTag = false;
        tagOut();
        if (tag.tag.isEmpty()) {
            tagIn(tagIn, true);
            tagOut();
        }
    }

    /**
     * Main event handler. For a start tag it repairs the surrounding structure, computes the
     * style, creates the element and pushes it. For an end tag it decides whether to unwind the
     * stack and how far. Many repairs send synthetic start or end tags by setting tagIn and endTag
     * and calling this method again, so the pending attributes are taken and cleared before any
     * such recursion.
     */
    public void tagOut() throws IOException {
        dataCache.testTermination();
        // Charset directives are honoured only for start tags before a body exists, and only when
        // the input can be reread, because a change means parsing again from the start.
        if (canResetStream && doc.getBody() == null && !endTag) {
            if (!ignoreCharsetDirective) {
                if (isHead && "meta".equals(tagIn)) {
                    String encFound = null;
                    // For http-equiv Content-Type, the charset is the text after "charset=". For
                    // example, "text/html; charset=UTF-8" gives "UTF-8".
                    if ("Content-Type".equalsIgnoreCase(getAttribute("http-equiv"))) {
                        String metaValue = getAttribute("content");
                        int ind = -1;
                        if (metaValue != null && (ind = metaValue.indexOf("charset=")) > 0) {
                            String enc = metaValue.substring(ind + "charset=".length()).trim();
                            if (enc != null && enc.length() > 0) {
                                encFound = enc;
                            }
                        } else if (currentEncoding == null) {
                            String defaultEncoding = currentEncoding == null ? "ISO8859_1" : currentEncoding;
                            try {
                                encFound = System.getProperty("file.encoding", defaultEncoding);
                            } catch (Throwable t) { // the system can throw java.security.AccessControlException
                                encFound = defaultEncoding;
                            }
                        }
                    } else {
                        // Any other meta tag is checked for a direct charset attribute.
                        encFound = getAttribute("charset");
                    }
                    if (encFound != null) {
                        // A differing encoding aborts this parse with an IOException whose message
                        // starts with "ENCODING_CHANGE: " and carries the normalised name. The
                        // iframe code below shows the expected reaction: a reset and a reparse
                        // with that encoding.
                        if (currentEncoding == null || !Encodings.charsetsEqual(encFound, currentEncoding)) {
                            throw new IOException("ENCODING_CHANGE: " + Encodings.getEncodingName(encFound));
                        }
                    }
                }
            }
        }
        // Equal attribute sets share one instance through the repository.
        attributes = getAttributesFromRepository(attributes);
        Element parent = !stack.isEmpty() ? stack.peek() : null;
        if (!endTag) {
            Tag tag = new Tag(tagIn, attributes, parent != null ? parent.getTag() : null);
            HtmlTag hTag = tag.tag;
            // A style start tag creates no element. It is remembered so addStyle can read its
            // media attribute.
            if (hTag == STYLE) {
                parentStyleTag = tag;
                attributes = null;
                return;
            }

            // Custom tags are consumed whole by addCustomTag, so their start events create nothing
            // here.
            if (customTags.get(hTag.toString()) != null) {
                return;
            }

            attributes = null;
            // A further html start tag closes everything above the root. The loop stops when one
            // element remains, so the root itself survives.
            if (hTag == HTML && !stack.isEmpty()) {
                while (stack.size() > 1) {
                    Element e = stack.peek();
                    HtmlTag t = e.getTag();
                    this.tagIn = t.toString();
                    this.endTag = true;
                    tagOut();
                    if (t == hTag) {
                        break;
                    }
                }
                parent = !stack.isEmpty() ? stack.peek() : null;
            }
            // A second head start tag, while the first head is not finished, only switches back
            // into head mode.
            if (hTag == HEAD && head != null && !headDone) {
                isHead = true;
                return;
            }
            // A body start tag after the body was closed reopens it. Any similar open body is
            // closed first; then, if the stack was emptied, the root and the body are pushed back
            // with fresh CSS entries, so later content lands in the same body.
            if (hTag == BODY && bodyDone && doc.getBody() != null) {
                if (isSimilarAlreadyOpen(hTag)) {
                    while (!stack.isEmpty()) {
                        Element e = stack.peek();
                        HtmlTag t = e.getTag();
                        this.tagIn = t.toString();
                        this.endTag = true;
                        tagOut();
                        if (t == hTag) {
                            break;
                        }
                    }
                    parent = !stack.isEmpty() ? stack.peek() : null;
                }
                if (stack.size() == 0) {
                    cssRuntime.push(HTML, null);
                    stack.push(doc.getRoot());
                    dumpStackPush(stack);
                }
                if (stack.size() == 1) {
                    cssRuntime.push(BODY, tag.attributeList);
                    stack.push(doc.getBody());
                    dumpStackPush(stack);
                }
                return;
            }
            // Guarantees that html, head and body exist around this tag. A null result means the
            // tag must not produce an element here, either because it was dropped or because the
            // parser was switched to injected input.
            parent = repairDocumentHeadingIfNeeded(parent, tag, hTag, false, null);
            if (parent == null) {
                return;
            }
            if (hTag == TITLE) {
                isTitle = true;
            }
            // Opening the body hands the prepended includes to the parser and applies the
            // after-document additional styles, at most once per builder.
            if (hTag == BODY) {
                isHead = false;
                headDone = true;
                doBodyIn(null, null);
                if (!postStylesAdded) {
                    addStyles(false);
                    postStylesAdded = true;
                }
            }
            // Meta tags in the head that carry both name and content are stored on the document,
            // keyed in lower case.
            if (isHead && hTag == META && tag != null) {
                String key = tag.getValue("name"), value = tag.getValue("content");
                if (key != null && value != null) {
                    doc.addMeta(key.toLowerCase(), value);
                }
            }
            // Only the first head element is created; later head start tags add nothing to the
            // tree.
            if (hTag == HEAD) {
                isHead = true;
                if (head != null) {
                    return;
                }
            }
            // A tag that may not nest closes the earlier open one first. For example, "<p>a<p>b"
            // unwinds the stack up to and including the first paragraph.
            if (isSimilarAlreadyOpen(hTag)) {
                while (!stack.isEmpty()) {
                    Element e = stack.peek();
                    HtmlTag t = e.getTag();
                    this.tagIn = t.toString();
                    this.endTag = true;
                    tagOut();
                    if (t == hTag) {
                        break;
                    }
                }
                parent = !stack.isEmpty() ? stack.peek() : null;
            }
            if (hTag == BOOKMARK && !bookmarkTagFound) {
                log(LOG_PARSE, "bookmarks structure found");
                bookmarkTagFound = true;
                doc.setHasBookmarkStructure(true);
            }
            // A base tag moves both the document base and the data cache base, so later relative
            // links resolve against it. An unparsable href, or a forced base, leaves both
            // unchanged.
            if (hTag == BASE) {
                String href = tag.getValue("href");
                if (href != null && !forcedBase) {
                    try {
                        documentBase = new URL(href);
                        doc.setBase(documentBase);
                        dataCache.base = href;
                    } catch (MalformedURLException mue) {
                    }
                }
            }
            // Stylesheet links are loaded in a normal pass or in the first pass only; the
            // post-style pass already holds their rules.
            if (hTag == LINK && !inPostStylePass) {
                String rel = tag.getValue("rel");
                if (rel != null && rel.equalsIgnoreCase("stylesheet")) {
                    String type = tag.getValue("type");
                    if (type == null || type.equalsIgnoreCase("text/css")) {
                        type = tag.getValue("media");
                        // The media attribute, when present, limits which media the loaded rules
                        // apply to.
                        Set media = cssRuntime.defineMedia(type);
                        String link = tag.getValue("href");
                        if (link != null) {
                            // Protocol-relative addresses such as "//host/a.css" get "http:" put
                            // in front.
                            if (link.startsWith("//")) {
                                link = "http:" + link;
                            }
                            try {
                                // data: and java: addresses have no URL handler; the cache loads them as written.
                                boolean inline = link.startsWith("data:") || link.startsWith("java:");
                                URL location = inline ? documentBase : new URL(documentBase, link);
                                String address = inline ? link : location.toString();
                                // Relative URLs inside the stylesheet resolve against the
                                // stylesheet's own location.
                                cssRuntime.setBase(location);
                                // The cache can ask for a stylesheet to be skipped; then nothing
                                // is loaded or logged.
                                if (!dataCache.ignoreCSS(address, debug)) {
                                    log(LOG_PARSE, "loading CSS file for " + address);
                                    try {
                                        byte[] styleSheet = dataCache.getBytes(address, false);
                                        if (styleSheet == null || styleSheet.length == 0) {
                                            log(LOG_ERROR, "can not read " + address);
                                        } else {
                                            // Linked stylesheet bytes are always decoded as UTF-8,
                                            // whatever charset the document uses.
                                            String css = new String(styleSheet, StandardCharsets.UTF_8);
                                            cssRuntime.parseStyleSheet(css, location, media, inline ? link : null);
                                            // Parsing errors are listed only at debug levels above
                                            // zero, each described against the CSS text.
                                            if (debug > 0) {
                                                Iterator ee = cssRuntime.errors();
                                                if (ee != null && ee.hasNext()) {
                                                    log(LOG_ERROR, "CSS parsing errors (" + location + ")");
                                                    CSSParsingError e;
                                                    while (ee.hasNext()) {
                                                        e = (CSSParsingError) ee.next();
                                                        log(LOG_ERROR, e.getMessage(css));
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Throwable te) {
                                        log(LOG_ERROR, "processing " + address);
                                        log(LOG_ERROR, te.getMessage());
                                    }
                                }
                            } catch (MalformedURLException e) {
                                log(LOG_ERROR, e.getMessage() + "base: " + documentBase + ", link: " + link);
                            }
                        }
                    }
                }
            }
            // A heading without an explicit destination gets "ptoc-" plus a running number; the
            // first two such headings get "ptoc-0" and "ptoc-1". createTocEntry links to these
            // names. doBodyOut resets the counter for a style-pass rerun, so both passes assign
            // the same names.
            if ((hTag == H1 || hTag == H2 || hTag == H3 || hTag == H4 || hTag == H5 || hTag == H6)
                    && tag.getValue("melvatro-destination-name") == null) {
                tag.add(new Attribute("melvatro-destination-name", "ptoc-" + tocLinkCounter++));
            }
            AbstractElement footnoteDest = null;
            BranchElement footnoteRef = null;
            // Each footnote gets an index attribute that counts from 0. An explicit numeric nr
            // resets the counter, so after nr="5" the next unnumbered footnote gets "6". A
            // non-numeric nr is shown as written and leaves the counter alone, and noref gives an
            // empty label.
            if (hTag == FOOTNOTE) {
                tag.add(new Attribute("index", "" + (footnoteindex++)));
                String fnid = tag.getValue("nr");
                if (fnid != null) {
                    try {
                        footnotectr = Integer.parseInt(fnid);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (tag.hasAttribute("noref")) {
                    fnid = "";
                } else {
                    if (fnid == null) {
                        fnid = "" + (++footnotectr);
                        tag.add(new Attribute("nr", fnid));
                    }
                }
                // The reference mark is created in the text flow under the current parent, with
                // href "#fnref" plus the label. Its CSS entry is pushed and popped at once, so the
                // CSS stack ends unchanged.
                Style propsRef;
                {
                    Attributes attrRef = (Attributes) tag.attributeList.clone();
                    attrRef.add(new Attribute("href", "#fnref" + fnid));
                    cssRuntime.push(FOOTNOTEREF, tag.attributeList);
                    propsRef = computeProperties(FOOTNOTEREF, attrRef, parent);
                    cssRuntime.pop();
                    footnoteRef = (BranchElement) create((BranchElement) parent, propsRef, FOOTNOTEREF, doc);
                }
                // The destination mark is created without a parent and given the id "fnref" plus
                // the label. It is attached to the footnote element once that element exists.
                Style propsDest;
                {
                    Attributes attrDest = (Attributes) tag.attributeList.clone();
                    attrDest.add(new Attribute("id", "fnref" + fnid));
                    cssRuntime.push(FOOTNOTEDEST, tag.attributeList);
                    propsDest = computeProperties(FOOTNOTEDEST, attrDest, parent);
                    cssRuntime.pop();
                    footnoteDest = create(null, propsDest, FOOTNOTEDEST, doc);
                }
                // Both marks show the label text, with trailing whitespace trimmed.
                ContentElement footnoteRefContent = new ContentElement(footnoteRef, HtmlConstants.CONTENT, fnid, doc, null);
                footnoteRefContent.trimTrailingWhitespace(null, false);
                ContentElement footnoteDestContent = new ContentElement((BranchElement) footnoteDest, HtmlConstants.CONTENT, fnid, doc, null);
                footnoteDestContent.trimTrailingWhitespace(null, false);
            }
            AbstractElement endnoteDest = null;
            BranchElement endnoteRef = null;
            // Endnotes follow the footnote steps, with their own counters and "enref" as the
            // prefix for both link and id.
            if (hTag == ENDNOTE) {
                tag.add(new Attribute("index", "" + (endnoteindex++)));
                String fnid = tag.getValue("nr");
                if (fnid != null) {
                    try {
                        endnotectr = Integer.parseInt(fnid);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (tag.hasAttribute("noref")) {
                    fnid = "";
                } else {
                    if (fnid == null) {
                        fnid = "" + (++endnotectr);
                        tag.add(new Attribute("nr", fnid));
                    }
                }
                Style propsRef;
                {
                    Attributes attrRef = (Attributes) tag.attributeList.clone();
                    attrRef.add(new Attribute("href", "#enref" + fnid));
                    cssRuntime.push(ENDNOTEREF, tag.attributeList);
                    propsRef = computeProperties(ENDNOTEREF, attrRef, parent);
                    cssRuntime.pop();
                    endnoteRef = (BranchElement) create((BranchElement) parent, propsRef, ENDNOTEREF, doc);
                }
                Style propsDest;
                {
                    Attributes attrDest = (Attributes) tag.attributeList.clone();
                    attrDest.add(new Attribute("id", "enref" + fnid));
                    cssRuntime.push(ENDNOTEDEST, tag.attributeList);
                    propsDest = computeProperties(ENDNOTEDEST, attrDest, parent);
                    cssRuntime.pop();
                    endnoteDest = create(null, propsDest, ENDNOTEDEST, doc);
                }
                ContentElement endnoteRefContent = new ContentElement(endnoteRef, HtmlConstants.CONTENT, fnid, doc, null);
                endnoteRefContent.trimTrailingWhitespace(null, false);
                ContentElement endnoteDestContent = new ContentElement((BranchElement) endnoteDest, HtmlConstants.CONTENT, fnid, doc, null);
                endnoteDestContent.trimTrailingWhitespace(null, false);
            }
            // A table part other than the table itself, met while a table is open but the current
            // element is not a table part, closes the elements in between. It stops at a table
            // part, a page header or footer, a watermark, a page background, or a footnote or
            // endnote container.
            if (parent != null && isTableTag(hTag) && hTag != TABLE && hTag != TOC) {
                if (isInTable() && !isTableTag(parent.getTag())) {
                    while (!stack.isEmpty()) {
                        Element e = stack.peek();
                        HtmlTag t = e.getTag();
                        if (isTableTag(t) || t == PAGE_HEADER || t == PAGE_FOOTER || t == WATERMARK || t == PAGE_BACKGROUND || t == FOOTNOTE || t == ENDNOTE) {
                            break;
                        }
                        this.tagIn = t.toString();
                        this.endTag = true;
                        tagOut();
                        parent = !stack.isEmpty() ? stack.peek() : null;
                    }
                }
            }
            if (parent != null) {
                if (!isInTable()) {
                    // Outside any table, a row start gets a synthesised table and tbody, and a
                    // section start gets a synthesised table, before the tag itself is opened.
                    if (hTag == TR) {
                        this.tagIn = TABLE.toString();
                        this.endTag = false;
                        tagOut();
                        this.tagIn = TBODY.toString();
                        this.endTag = false;
                        tagOut();
                        parent = !stack.isEmpty() ? stack.peek() : null;
                    } else if (hTag == THEAD || hTag == TBODY || hTag == TFOOT) {
                        this.tagIn = TABLE.toString();
                        this.endTag = false;
                        tagOut();
                        parent = !stack.isEmpty() ? stack.peek() : null;
                    }
                }
                // A row start tag whose parent is still a row is dropped.
                if (parent.getTag() == TR && hTag == TR) {
                    return;
                }
                // A new list, dd or dt while a list item, dd or dt is open in the current block
                // first closes everything up to and including that item.
                if ((hTag == OL || hTag == UL || hTag == DD || hTag == DT) && isListItemOpen()) {
                    while (!stack.isEmpty()) {
                        Element e = stack.peek();
                        HtmlTag t = e.getTag();
                        this.tagIn = t.toString();
                        this.endTag = true;
                        tagOut();
                        if (t == LI || t == DD || t == DT) {
                            break;
                        }
                    }
                    parent = !stack.isEmpty() ? stack.peek() : null;
                }
                // A section start tag inside a cell closes the cell, and inside a row closes the
                // row. A colgroup accepts only col children and is closed by anything else.
                if ((parent.getTag() == TD || parent.getTag() == TH) && (hTag == TBODY || hTag == THEAD || hTag == TFOOT)) {
                    this.tagIn = parent.getTag().toString();
                    this.endTag = true;
                    tagOut();
                    parent = stack.peek();
                }
                if (parent.getTag() == TR && (hTag == TBODY || hTag == THEAD || hTag == TFOOT)) {
                    this.tagIn = TR.toString();
                    this.endTag = true;
                    tagOut();
                    parent = stack.peek();
                }
                if (parent.getTag() == COLGROUP && hTag != COL) {
                    this.tagIn = COLGROUP.toString();
                    this.endTag = true;
                    tagOut();
                    parent = stack.peek();
                }
                // A table start tag directly inside a table closes the outer table first.
                if (parent.getTag() == TABLE && hTag == TABLE) {
                    this.tagIn = parent.getTag().toString();
                    this.endTag = true;
                    tagOut();
                    parent = stack.peek();
                }
                // A table start tag inside a row or a section unwinds the stack up to and
                // including the nearest open table.
                if (hTag == TABLE && (parent.getTag() == TR || parent.getTag() == TBODY
                        || parent.getTag() == THEAD || parent.getTag() == TFOOT)) {
                    while (!stack.isEmpty()) {
                        Element e = stack.peek();
                        HtmlTag t = e.getTag();
                        this.tagIn = t.toString();
                        this.endTag = true;
                        tagOut();
                        if (t == hTag) {
                            break;
                        }
                    }
                    parent = !stack.isEmpty() ? stack.peek() : null;
                }
                // Handles a cell whose parent is not a row. Inside another cell, the open cell is
                // closed. When the element below the top is a row, the tag is dropped unless a
                // similar cell is open, in which case the stack is unwound to it. Otherwise a row
                // is synthesised as the cell's parent.
                if (parent.getTag() != TR && (hTag == TD || hTag == TH)) {
                    if (parent.getTag() == TD && (hTag == TD || hTag == TH)) {
                        this.tagIn = TD.toString();
                        this.endTag = true;
                        tagOut();
                        parent = stack.peek();
                    } else if (parent.getTag() == TH && (hTag == TD || hTag == TH)) {
                        this.tagIn = TH.toString();
                        this.endTag = true;
                        tagOut();
                        parent = stack.peek();
                    } else if (stack.size() > 2 && stack.get(stack.size() - 2).getTag() == TR) {
                        if (!isSimilarAlreadyOpen(hTag)) {
                            return;
                        }
                        HtmlTag t;
                        do {
                            if (stack.isEmpty()) {
                                break;
                            }
                            Element e = stack.peek();
                            t = e.getTag();
                            this.tagIn = t.toString();
                            this.endTag = true;
                            tagOut();
                        } while (t != hTag);
                    } else {
                        parent = createElement(parent, TR, null);
                    }
                }
            }
            // The first toc tag becomes a table with no cell spacing and the ptoc-table class.
            if (hTag == TOC && toc == null) {
                tag.add(new Attribute("cellspacing", "0"));
                tag.add(new Attribute("class", PTOC_TABLE));
            }
            // creating the element:
            Style props;
            CSSName cdt = null;
            // In the style pre-pass, only the body gets a computed style and a CSS entry. Other
            // elements get an empty Style and no entry, and the end-tag branch uses the same
            // condition when popping.
            if (!inStylePass || hTag == BODY) {
                cssRuntime.push(tag.tag, tag.attributeList);
                props = computeProperties(hTag, tag.attributeList, parent);
                cdt = props.getDisplayType();
            } else {
                props = new Style();
            }
            // pdt is the parent's display and cdt the new element's; the table and paragraph
            // repairs below compare the two.
            CSSName pdt = (parent == null) ? null : parent.getDisplayType();

            // An element displayed as table-cell directly inside a table-displayed parent gets a
            // synthesised row.
            if (pdt == CSSName.TABLE && cdt == CSSName.TABLE_CELL) {
                parent = createElement(parent, TR, null);
                pdt = CSSName.TABLE_ROW;
            }
            // An element with block-level display (not inline, inline-block, inline-table,
            // inline-flex or none), other than a footnote or endnote, closes an open paragraph
            // through trickyClose, which reopens the inline elements that were inside it. Those
            // closes and reopens move CSS entries around the one just pushed, so the top entry is
            // popped and a fresh one for this tag is pushed, leaving this tag on top of the CSS
            // stack.
            if (null != cdt && cdt != CSSName.NONE && cdt != CSSName.INLINE && cdt != CSSName.INLINE_BLOCK && cdt != CSSName.INLINE_TABLE && cdt != CSSName.INLINE_FLEX &&
                    hTag != HtmlConstants.FOOTNOTE && hTag != HtmlConstants.ENDNOTE && isSimilarAlreadyOpen(P)) {
                if (trickyClose(P) && hTag != P) {
                    cssRuntime.pop();
                    cssRuntime.push(tag.tag, tag.attributeList);
                }
                parent = !stack.isEmpty() ? stack.peek() : null;
            }

            // An explicit body start tag after a synthesised body gives its style to that body and
            // pushes it, instead of creating a second body.
            if (hTag == BODY && doc.getBody() != null && autoBody) {
                doc.getBody().setStyle(props);
                autoBody = false;
                stack.push(doc.getBody());
                return;
            }
            // An element written in the source under a synthesised parent is fitted in only when
            // its float reads auto, the default when none is set. A table under a synthesised row
            // first gets a synthesised cell. An element that cannot sit in the synthesised row,
            // section or table unwinds the stack up to the nearest table.
            if (!implicit && parent != null && parent.isImplicit()) {
                if ("auto".equals(props.getAttributeValue("float", "auto"))) {
                    if (cdt == CSSName.TABLE && pdt == CSSName.TABLE_ROW) {
                        this.tagIn = TD.toString();
                        this.endTag = false;
                        this.tagOut();
                    } else {
                        if (cdt != CSSName.TABLE_CELL && pdt == CSSName.TABLE_ROW
                                || cdt != CSSName.TABLE_ROW && pdt == CSSName.TABLE_ROW_GROUP
                                || cdt != CSSName.TABLE_ROW_GROUP && pdt == CSSName.TABLE) {
                            HtmlTag t;
                            do {
                                if (stack.isEmpty()) {
                                    break;
                                }
                                Element e = stack.peek();
                                t = e.getTag();
                                this.tagIn = t.toString();
                                this.endTag = true;
                                tagOut();
                            } while (t != TABLE);
                        }
                        parent = !stack.isEmpty() ? stack.peek() : null;
                    }
                }
                parent = !stack.isEmpty() ? stack.peek() : null;
            }
            // An element with table-cell display that is not floated, and whose parent is not a
            // row and not display none, gets a synthesised row. The row is opened with implicit
            // set, so it counts as generated.
            if (cdt == CSSName.TABLE_CELL && "none".equals(props.getAttributeValue("float", "none"))
                    && (parent == null || parent.getDisplayType() != CSSName.TABLE_ROW && parent.getDisplayType() != CSSName.NONE)) {
                boolean sav = this.implicit;
                this.tagIn = TR.toString();
                this.endTag = false;
                this.implicit = true;
                this.tagOut();
                this.implicit = sav;
                parent = !stack.isEmpty() ? stack.peek() : null;
            }

            // Pseudo-element rules are read now, while this tag's CSS entry is on top.
            Map beforeElement = cssRuntime.getPseudoElementStyle("before");
            Map afterElement = cssRuntime.getPseudoElementStyle("after");

            // The preceding text loses its trailing whitespace when a new in-flow block follows
            // it; floats and absolutely positioned blocks leave it alone.
            ContentElement lastCont = parent != null ? parent.getLastContentElementOfBlock() : null;

            // Head-only tags are attached to the stored head element, whatever is on top of the
            // stack.
            if (hTag.isHeadElement() && isHead) {
                parent = head;
            }

            AbstractElement element = create((BranchElement) parent, props, hTag, doc);
            if (lastCont != null && element instanceof BlockElement && !element.isFloat() && !element.style().isAbsPositioned()) {
                lastCont.trimTrailingWhitespace(element, false);
            }

            if (hTag == BODY && doc.getBody() == null) {
                doc.setBody((BlockElement) element);
            }

            // The first toc tag becomes the document's table of contents. Its page-number
            // placeholder is numlen '#' characters, 3 by default; numlen="5" gives "#####". A
            // numeric pncorr attribute is stored as the page-number correction, and a non-numeric
            // one is ignored.
            if (hTag == TOC && toc == null && !inStylePass) {
                initStuffLen = element.style().getIntAttributeValue("numlen", initStuffLen);
                String initContent = "";
                for (int i = 0; i < initStuffLen; i++) {
                    initContent += '#';
                }
                doc.setTocNumPlaceholder(initContent);
                toc = (TableElement) element;
                doc.setTocTable(toc);

                String pgs = tag.getValue(PNCORR);
                if (pgs != null) {
                    try {
                        int corr = Integer.parseInt(pgs);
                        doc.setTocPageNumberCorrection(corr);
                    } catch (NumberFormatException nfe) {
                    }
                }
            }

            // Process "before element" rules:
            if (!beforeElement.isEmpty()) {
                // The content value can be attr(name), which takes that attribute's value from
                // this tag. If the tag lacks the attribute, no pseudo-element is made.
                Object o = beforeElement.get("content");
                String content = o == null ? null : o.toString();
                if (o instanceof CSSFunction) {
                    CSSFunction f = (CSSFunction) o;
                    if ("attr".equals(f.ident)) {
                        if (f.params != null && f.params.length > 0) {
                            content = tag.attributeList.getValue(f.params[0].toString());
                        }
                    }
                }
                if (content != null) {
                    content = Commons.replaceEntities(content, false);
                    // The keywords inherit, normal and none produce nothing. Any other content
                    // becomes a span styled by the remaining pseudo-element properties.
                    if (!content.equals("inherit") && !content.equals("normal") && !content.equals("none")) {
                        String uri = content.toLowerCase();
                        Style ep = new Style();
                        beforeElement.remove("content");
                        ep.setStyle(beforeElement);
                        ep = doc.getStyleInstance(ep);
                        InlineElement span = new InlineElement((BranchElement) element, ep, HtmlConstants.SPAN, doc);
                        // Content starting with http:, https:, file: or java:, in any letter case,
                        // is loaded as an image placed in the span; if it cannot be loaded, the
                        // span stays empty. Other content becomes text.
                        if (uri.startsWith("http:") || uri.startsWith("https:") || uri.startsWith("file:") || uri.startsWith("java:")) {
                            try {
                                CachedImage img = fontCache.fileCache.getImage(content);
                                if (img != null) {
                                    ep = new Style();
                                    beforeElement.put("src", content);
                                    ep.setStyle(beforeElement);
                                    ep = doc.getStyleInstance(ep);
                                    new ImageElement(span, ep, HtmlConstants.IMG, doc);
                                }
                            } catch (ForcedTerminationException fte) {
                                //ignore
                            }
                        } else {
                            new ContentElement(span, HtmlConstants.CONTENT, content, doc, null);
                        }
                    }
                }
            }

            // Process "after element" rules:
            if (!afterElement.isEmpty()) {
                // After content follows the same attr() and keyword rules, but it is always text,
                // placed in an InlineElementAppend span.
                Object o = afterElement.get("content");
                String content = o == null ? null : o.toString();
                if (o instanceof CSSFunction) {
                    CSSFunction f = (CSSFunction) o;
                    if ("attr".equals(f.ident)) {
                        if (f.params != null && f.params.length > 0) {
                            content = tag.attributeList.getValue(f.params[0].toString());
                        }
                    }
                }
                if (content != null) {
                    content = Commons.replaceEntities(content, false);
                    if (!content.equals("inherit") && !content.equals("normal") && !content.equals("none")) {
                        Style ep = new Style();
                        afterElement.remove("content");
                        ep.setStyle(afterElement);
                        ep = doc.getStyleInstance(ep);
                        InlineElement span = new InlineElementAppend((BranchElement) element, ep, HtmlConstants.SPAN, doc);
                        new ContentElement(span, HtmlConstants.CONTENT, content, doc, null);
                    }
                }
            }

            if (null != element) {
                // The first element that is not a head element ends head mode, unless a title is
                // open.
                if (isHead && hTag != HEAD && !isTitle && !hTag.isHeadElement()) {
                    isHead = false;
                    headDone = true;
                }
                stack.push(element);
                dumpStackPush(stack);
                // The footnote or endnote element takes its destination mark as a child and is
                // linked both ways with its reference mark.
                if (hTag == FOOTNOTE && footnoteDest != null && footnoteRef != null) {
                    element.addChild(footnoteDest);
                    footnoteDest.setParent((BranchElement) element);
                    ((FootnoteElement) element).setRef(footnoteRef);
                    ((FootnoteRefElement) footnoteRef).setRef((BranchElement) element);
                }
                if (hTag == ENDNOTE && endnoteDest != null && endnoteRef != null) {
                    element.addChild(endnoteDest);
                    endnoteDest.setParent((BranchElement) element);
                    ((FootnoteElement) element).setRef(endnoteRef);
                    ((FootnoteRefElement) endnoteRef).setRef((BranchElement) element);
                }
            }
            footnoteDest = null;
            endnoteDest = null;
        } else { // tagOut
            EndTag tag = new EndTag(tagIn);
            tagIn = null;
            HtmlTag hTag = tag.tag;

            // End tags of custom tags are ignored, matching their start tags.
            if (customTags.get(hTag.toString()) != null) {
                return;
            }

            // The end of a style section clears the remembered style tag.
            if (hTag == STYLE) {
                parentStyleTag = null;
                attributes = null;
                return;
            }

            if (hTag == TITLE) {
                isTitle = false;
            }
            // An end tag met before the head is finished and while not in the head forces the
            // skeleton, including a head, to be built.
            if (!isHead && !headDone) {
                parent = repairDocumentHeadingIfNeeded(parent, null, null, true, null);
            }
            if (hTag == HEAD) {
                isHead = false;
                headDone = true;
                isTitle = false;
            }
            // After the body end, stray end tags that meet an empty stack are ignored.
            if (bodyDone && stack.isEmpty()) {
                return;
            }
            // When doBodyOut hands more input to the parser (include code or contents rows), the
            // body stays open and this end tag is dropped. doBodyOut may also throw to restart
            // parsing after the style pre-pass.
            if (hTag == BODY) {
                if (doBodyOut(tag.toString())) {
                    return;
                }
                bodyDone = true;
            }
            Element currentElement = stack.peek();

            // At the end of a block or absolutely positioned element, its last text loses trailing
            // whitespace, unless an after pseudo-element with content follows it.
            if ((currentElement instanceof BranchElement) && ((currentElement instanceof BlockElement) || currentElement.isAbsPositioned()) &&
                    (cssRuntime.getPseudoElementStyle("after").isEmpty() || cssRuntime.getPseudoElementStyle("after").get("content") == null)) {
                ContentElement last = ((BranchElement) currentElement).getLastContentElementOfBlock();
                if (last != null) {
                    last.trimTrailingWhitespace(null, true);
                }
            }
            // Closing a heading appends its row to the table-of-contents text.
            if (currentElement instanceof BlockElement &&
                    (hTag == H1 || hTag == H2 || hTag == H3 || hTag == H4 || hTag == H5 || hTag == H6)) {
                // add a TOC entry for the heading
                String initContent = doc.getTocNumPlaceholder();
                createTocEntry((BlockElement) currentElement, initContent, debug > 5);
            }
            // When the top element was synthesised and this end tag names something else, the
            // stack is unwound until an element with this tag is closed or the stack is empty.
            if (hTag != currentElement.getTag() && currentElement.isImplicit()) {
                HtmlTag t;
                do {
                    if (stack.isEmpty()) {
                        break;
                    }
                    Element e = stack.peek();
                    t = e.getTag();
                    this.tagIn = t.toString();
                    this.endTag = true;
                    this.tagOut();
                } while (t != hTag);
            }
            // While a table section, a synthesised row or a table is on top, end tags for other
            // elements are ignored. For example, "</b>" with a tbody on top changes nothing.
            if (currentElement.getTag() == TBODY && hTag != TBODY && hTag != TABLE
            || currentElement.getTag() == THEAD && hTag != THEAD && hTag != TABLE
            || currentElement.getTag() == TFOOT && hTag != TFOOT && hTag != TABLE) {
                return;
            }
            if (currentElement.getTag() == TR && currentElement.isImplicit() && hTag != TR && hTag != TBODY
                    && hTag != TFOOT && hTag != THEAD && hTag != TABLE) {
                return;
            }
            if (currentElement.getTag() == TABLE && hTag != TABLE) {
                return;
            }
            // An inline end tag that does not match the top closes its element through
            // trickyClose, which reopens the inline elements opened after it. For example,
            // "<b><i>x</b>y" closes i and b, then reopens i for "y".
            if (hTag != currentElement.getTag() && !hTag.isBlock() && trickyClose(hTag)) {
                return;
            }
            // Otherwise the stack is searched downward. An inline end tag cannot reach past a
            // block element, and only a table end tag reaches past a table. If the tag is found,
            // the stack is unwound up to and including it; if not, the end tag is ignored.
            if (hTag != currentElement.getTag()) {
                boolean found = false;
                for (int i = stack.size() - 2; i >= 0; i--) {
                    Element ee = stack.get(i);
                    if (ee.getTag().isBlock() && !hTag.isBlock()) {
                        break;
                    }
                    if (ee.getTag() == TABLE) {
                        found = hTag == TABLE;
                        break;
                    }
                    if (ee.getTag() == hTag) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    HtmlTag t;
                    do {
                        if (stack.isEmpty()) {
                            break;
                        }
                        Element e = stack.peek();
                        t = e.getTag();
                        this.tagIn = t.toString();
                        this.endTag = true;
                        this.tagOut();

                    } while (t != hTag);
                }
                return;
            }
            // The end tag matches the top element. The element is popped, its empty inline
            // children are removed, and its CSS entry is popped under the same condition that
            // pushed it.
            dumpStackPop(stack);
            currentElement = stack.pop();
            currentElement.removeEmptyInlineChildElements();
            if (!inStylePass || hTag == BODY) {
                cssRuntime.pop();
            }
            // Closing an iframe builds its document with a nested builder. srcdoc takes precedence
            // over src, nothing is loaded beyond nesting level one, and '+' is escaped as "%2B"
            // before the cache lookup.
            if (hTag == IFRAME) {
                String src = currentElement.style().getAttributeValue("src", null);
                src = currentElement.style().getAttributeValue("srcdoc", src);
                if (includeDepth > 1) {
                    src = null;
                }
                if (src != null) {
                    String url = Util.replaceString(src, "+", "%2B");
                    CachedItem item = dataCache.getItem(url);
                    if (item != null) {
                        byte[] html = item.getBytes(fontCache.fileCache, false);
                        URL base = doc.getBase();
                        String basesav = dataCache.base;
                        // Missing content becomes an empty document. After a redirect, both the
                        // cache base and the document base follow the redirect target.
                        if (html == null) {
                            html = "".getBytes();
                        } else if (item.getRedirected() != null) {
                            dataCache.setBase(item.getRedirected());
                            base = new URL(item.getRedirected());
                        }
                        // Parsing starts after any byte order mark. A ByteArrayInputStream's mark
                        // starts at its offset, so the reset below returns to just after the mark.
                        int bl = item.bomLength();
                        String encoding = item.getEncoding();
                        int dlen = html.length - bl;
                        InputStream inputStream = new ByteArrayInputStream(html, bl, dlen);
                        double scaleFactor = -1.0;
                        // The nested builder shares the caches, includes, dynamic data and custom
                        // tags. The iframe's title attribute becomes its title, it gets no scale
                        // factor, and default styles are kept.
                        DocBuilder docHandler = new DocBuilder(base, includes, fontCache, scaleFactor, doc.runtimeProperties,
                                dynamicData,
                                currentElement.style().getAttributeValue("title", null),
                                debug, false, encoding, ignoreCharsetDirective, canResetStream,
                                keepPhysicalUnitDimensions,
                                includeDepth + 1);
                        docHandler.setProgressMeter(progressMeter);
                        docHandler.setProfile(profileOn);
                        docHandler.setCustomTags(customTags);
                        try {
                            HtmlParser p = new HtmlParser();
                            p.setDebugLevel(debug);
                            p.readDocument(docHandler, inputStream, encoding, ignoreCharsetDirective, doc.runtimeProperties);
                        } catch (IOException ioe) {
                            String msg = ioe.getMessage();
                            if (msg != null && msg.startsWith("ENCODING_CHANGE: ")) {
                                String newEncoding = msg.substring("ENCODING_CHANGE: ".length());
                                log(LOG_PARSE, "<iframe> new parsing attempt: " + newEncoding);
                                inputStream = new ByteArrayInputStream(html, bl, dlen);
                                docHandler.reset(false);
                                HtmlParser p = new HtmlParser();
                                p.setDebugLevel(debug);
                                p.readDocument(docHandler, inputStream, newEncoding, true, doc.runtimeProperties);
                            } else if (msg != null && msg.startsWith("IN_BODY_STYLE: ")) {
                                log(LOG_PARSE, "<iframe> new parsing attempt for inbody style");
                                inputStream.reset();
                                docHandler.reset(true);
                                HtmlParser p = new HtmlParser();
                                p.setDebugLevel(debug);
                                p.readDocument(docHandler, inputStream, encoding, true, doc.runtimeProperties);
                            }
                        }
                        // The cache base is restored, so later relative addresses of this document
                        // resolve as before.
                        dataCache.setBase(basesav);
                        Document idoc = docHandler.getDocument();
                        List<Element> children = currentElement.getChildren();
                        if (children != null) {
                            children.clear();
                        }
                        // The iframe's children are replaced by the nested body, retagged as a
                        // DIV.
                        BlockElement body = idoc.getBody();
                        body.tag = DIV;
                        currentElement.addChild(body);
                    }
                }
            }
            // Elements that take content, and the toc table, get their children rearranged, and
            // table elements are normalised once they are complete.
            if (!hTag.isEmpty() || hTag == TOC) {
                if (currentElement instanceof BranchElement) {
                    ((BranchElement) currentElement).rearrangeChildren();
                }
                if (currentElement instanceof TableElement) {
                    ((TableElement) currentElement).normalizeTable();
                }
            }
        }
    }

    /**
     * Looks at the whole stack, not just the top, so an open table part at any depth counts.
     */
    protected boolean isInTable() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Element e = stack.get(i);
            HtmlTag t = e.getTag();
            if (isTableTag(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The toc tag counts as a table tag along with every table part.
     */
    protected boolean isTableTag(HtmlTag hTag) {
        return hTag == TOC || hTag == TABLE || hTag == TBODY || hTag == THEAD || hTag == TFOOT
                || hTag == TR || hTag == TD || hTag == TH
                || hTag == COL || hTag == COLGROUP || hTag == CAPTION;
    }

    /**
     * Writes one table row of HTML text for a heading into tocCode; doBodyOut later feeds all the
     * rows to the parser inside the toc table. The level, 1 to 6, comes from the heading tag and
     * chooses the row and cell classes. The caption is the heading text with non-Latin characters
     * escaped, linked to the heading's destination name. A heading without a destination name gets
     * no row.
     */
    private void createTocEntry(BlockElement be, String initContent, boolean debug) {
        int level = 0;
        if (be.getTag() == H1) {
            level = 1;
        } else if (be.getTag() == H2) {
            level = 2;
        } else if (be.getTag() == H3) {
            level = 3;
        } else if (be.getTag() == H4) {
            level = 4;
        } else if (be.getTag() == H5) {
            level = 5;
        } else if (be.getTag() == H6) {
            level = 6;
        } else {
            return;
        }

        StringBuilder row = new StringBuilder();

        String caption = Commons.escapeNonLatinForHtml(be.getContent());

        String href = be.style().getHtmlAttribute("melvatro-destination-name");
        if (href == null) {
            return;
        }

        row.append("\t<tr class=ptoc" + level + "-row>");
        String options = be.style().getAttributeValue("pd4toc", null);
        if (options == null) {
            options = "";
        }
        // Page numbers are shown unless suppressed. Before a toc table exists, "nopagenum" in the
        // heading's pd4toc value suppresses them; once a toc table exists, only a nopagenum
        // attribute on that table does.
        boolean noNumbering = true;
        if ((options.indexOf("nopagenum") < 0) && (toc == null)) {
            noNumbering = false;
        } else if (toc != null) {
            if (null == toc.style().getHtmlAttribute("nopagenum")) {
                noNumbering = false;
            }
        }
        if (noNumbering) {
            row.append("\t<td style=\"width: 100%\" class=ptoc-left-col-justcaption>");
        } else {
            row.append("\t<td style=\"width: 100%\" class=ptoc-left-col>");
        }
        row.append("<a class=ptoc-link title=\"" + caption + "\" " + "href=\"#" + href + "\">");
        if (noNumbering) {
            row.append("<div class='ptoc" + level + "-style-left' nopagenum=true>" + caption);
        } else {
            row.append("<div class='ptoc" + level + "-style-left'>" + caption + "<melvatro-dots>");
        }
        row.append("</div></a>").append("\n\t</td>\n");
        if (noNumbering) {
            row.append("\t<td class=ptoc-right-col-justcaption>");
        } else {
            row.append("\t<td class=ptoc-right-col>");
        }
        if (!noNumbering) {
            row.append("<a class=ptoc-link title=\"" + caption + "\" " + "href=\"#" + href + "\">");
            // The right cell holds a fixed marker text where the page number will go.
            row.append("<div class=ptoc" + level + "-style-right>").append('X').append('x').append('Y').append('y').append('8').append('4').append("</div></a>");
        }
        row.append("\t</td>\n</tr>").append('\n');
        // tocCode is created on first use and cleared by doBodyOut once consumed.
        if (tocCode == null) {
            tocCode = new StringBuilder();
        }
        tocCode.append(row);
        log(LOG_PARSE, "TOC entry created");
    }

    /**
     * Called when the body opens, whether from an explicit body tag or a synthesised one. With no
     * includes, no pending text and no originating tag, it only marks the body as started and
     * returns false. Otherwise it removes the prepended includes, adds the pending text after
     * them, hands the result to the parser as UTF-8 input together with the originating tag, and
     * returns true.
     */
    private boolean doBodyIn(String preread, Tag originator) throws IOException {
        if (includes == null && preread == null && originator == null) {
            parser.bodyStarted = true;
            return false;
        }
        StringBuilder sb = new StringBuilder();
        if (includes != null) {
            Iterator<HtmlInclude> ii = includes.iterator();
            while (ii.hasNext()) {
                HtmlInclude hi = ii.next();
                if (hi.prependContent) {
                    ii.remove();
                    sb.append(hi.htmlCode);
                }
            }
        }
        if (preread != null) {
            sb.append(preread);
        }
        parser.bodyStarted = true;
        parser.setReader(new ByteArrayInputStream(sb.toString().getBytes("UTF8")), "UTF8", originator);
        return true;
    }

    /**
     * Called at the body end and at the end of the stream. It returns true when it gave the parser
     * more input, which means the body must stay open, and false when parsing may finish.
     */
    private boolean doBodyOut(String preread) throws IOException {
        dataCache.testTermination();
        // If the body never started, an empty body is opened and closed through tagOut.
        if (!parser.bodyStarted) {
            parser.bodyStarted = true;
            this.tagIn(BODY.toString(), false);
            this.tagOut();
            this.tagIn(BODY.toString(), true);
            this.tagOut();
            return false;
        }
        // Ends the first pass of an in-body style. It switches to the post-style pass, clears the
        // contents text and all heading and note counters so the second pass produces the same
        // names and numbers, unwinds the CSS stack and throws "IN_BODY_STYLE: ". The iframe code
        // answers this with reset(true) and a reparse.
        if (inStylePass) {
            inStylePass = false;
            inPostStylePass = true;
            tocCode = null;
            tocLinkCounter = footnoteindex = endnoteindex = footnotectr = endnotectr = 0;
            for (int i = 0; i < stack.size(); i++) {
                cssRuntime.pop();
            }
            throw new IOException("IN_BODY_STYLE: ");
        }
        // Pending contents rows are fed to the parser with a closing "</table>" added, after the
        // toc table has been pushed back on both stacks; tocParsing marks this phase.
        if (toc != null && tocCode != null) {
            cssRuntime.push(toc.tag, null);
            stack.push(this.toc);
            dumpStackPush(stack);
            parser.setReader(new ByteArrayInputStream((tocCode.toString() + "</table>").getBytes("UTF8")), "UTF8", null);
            tocCode = null;
            tocParsing = true;
            return true;
        }
        boolean status = false;
        // Remaining includes, those without prependContent, are consumed and fed to the parser,
        // followed by the pending text and a space. When none remain, the method returns false.
        if (includes == null) {
            return status;
        }
        StringBuilder sb = new StringBuilder();
        Iterator<HtmlInclude> ii = includes.iterator();
        while (ii.hasNext()) {
            HtmlInclude hi = ii.next();
            if (!hi.prependContent) {
                ii.remove();
                sb.append(hi.htmlCode);
                status = true;
            }
        }
        if (!status) {
            return false;
        }
        if (preread != null) {
            sb.append(preread);
            sb.append(" ");
        }
        parser.setReader(new ByteArrayInputStream(sb.toString().getBytes("UTF8")), "UTF8", null);
        return status;
    }

    /**
     * Adds text under the current element. Text that is not blank first goes through the structure
     * repair, which may create html and body or send the text elsewhere.
     */
    public void addContent(String content) throws IOException {
        dataCache.testTermination();

        Element parent = !stack.isEmpty() ? stack.peek() : null;

        if (null == content) {
            return;
        }
        if (content != null && content.trim().length() > 0) {
            if (content.charAt(0) == '\ufeff') {
                content = content.substring(1); //BOM
            }
            // The reader count is taken before the repair. If it grows, doBodyIn handed this text
            // to the parser as new input, so it is not added here and will be read again.
            int savRN = parser.readersNum();
            parent = repairDocumentHeadingIfNeeded(parent, null, null, false, content);
            if (parent == null) {
                return;
            }
            if (parent.getTag() == BODY && parser.readersNum() > savRN) {
                return;
            }
        }
        // Text that arrives before any element exists, or that the repair dropped, is discarded.
        if (parent == null) {
            return; // can be in the "head" section
        }
        if (content != null && content.indexOf('\u00ad') >= 0) { // split by soft hyphen chars
            StringTokenizer st = new StringTokenizer(content, "\u00ad");
            while (st.hasMoreTokens()) {
                String t = st.nextToken();
                if (t.trim().length() == 0) {
                    continue;
                }
                if (st.hasMoreTokens()) {
                    char lc = t.charAt(t.length() - 1);            // keep the soft hyphen after a letter or digit
                    if (Character.isLetterOrDigit(lc)) {
                        t += '\u00ad';
                    }
                }
                String text = t;
                text = substitutePlaceholders(text);
                ContentElement prevContent = parent.getLastContentElementOfBlock();
                // Each text element is linked to the previous text of its block.
                new ContentElement((BranchElement) parent, HtmlConstants.CONTENT, text, doc, prevContent);
            }
        } else {
            String text = content;
            text = substitutePlaceholders(text);
            ContentElement prevContent = parent.getLastContentElementOfBlock();
            new ContentElement((BranchElement) parent, HtmlConstants.CONTENT, text, doc, prevContent);
        }
    }

    /**
     * If the text contains "$[", each "$[key]" is replaced by its dynamic value, except for the
     * page and total keys, which stay as written. "$[title]" is then replaced by the document
     * title or an empty string. For example, with city mapped to "Oslo", "Hi $[city]" becomes "Hi
     * Oslo". Entities are decoded only when the result is no longer the same String object as the
     * input.
     */
    public String substitutePlaceholders(String text) {
        String orig = text;
        if (dynamicData != null && text.indexOf("$[") >= 0) {
            String value;
            for (String key : dynamicData.keySet()) {
                if (!"page".equals(key) && !"total".equals(key)) {
                    value = dynamicData.get(key);
                    text = Util.replaceString(text, "$[" + key + "]", value);
                }
            }
        }
        String title = doc.getTitle();
        if (title == null) {
            title = "";
        }
        text = Util.replaceString(text, "$[title]", title);
        if (text != orig) {
            text = Commons.replaceEntities(text, false);
        }

        return text;
    }

    /**
     * Returns false while doBodyOut is still feeding input, so the parser keeps reading.
     */
    public boolean endOfStream() throws IOException {
        if (doBodyOut(null)) {
            return false;
        }
        return true;
    }

    /**
     * Closes open elements down to and including a head, makes sure a root and a body exist (a
     * body made here is marked as synthesised), closes everything that remains, then clears the
     * CSS style caches.
     */
    public void endOfDoc() throws IOException {
        // fix for unclosed doc elements
        while (!stack.isEmpty()) {
            Element e = stack.peek();
            HtmlTag t = e.getTag();
            this.tagIn = t.toString();
            this.endTag = true;
            tagOut();
            if (e.getTag() == HEAD) {
                break;
            }
        }
        if (doc.getRoot() == null) {
            repairDocumentHeadingIfNeeded(null, null, null, false, null);
        }
        if (doc.getBody() == null) {
            BlockElement body = (BlockElement) createElement(doc.getRoot(), BODY, null);
            doc.setBody(body);
            autoBody = true;
        }
        while (!stack.isEmpty()) {
            Element e = stack.peek();
            HtmlTag t = e.getTag();
            this.tagIn = t.toString();
            this.endTag = true;
            tagOut();
        }

        cssRuntime.resetStyleCaches();
    }

    /**
     * Ensures the html, head and body skeleton around an event and returns the parent to use, or
     * null when the caller must not create anything. tag and hTag describe a start tag, forceHead
     * marks an end tag met before the skeleton is done, and content is pending text.
     */
    private Element repairDocumentHeadingIfNeeded(Element parent, Tag tag, HtmlTag hTag, boolean forceHead, String content) throws IOException {
        Attributes aa = (tag == null) ? null : tag.attributeList;
        // The root is created when it is missing, when the stack is empty, or for an html tag
        // without a parent. For the html tag itself the new root is its element, so null is
        // returned.
        if ((doc.getRoot() == null && hTag != HTML) || (parent == null && hTag == HTML) || stack.isEmpty()) {
            parent = createElement(null, HTML, hTag == HTML ? aa : null);
            doc.setRoot((BlockElement) parent);
            if (hTag == HTML) {
                return null;
            }
        }
        // Handles a head-only tag outside the head, or forceHead. Once the head is done, link and
        // title are still accepted under the current parent and other head tags are dropped.
        // Otherwise a head is created.
        if ((hTag != null && hTag.isHeadElement() && !isHead) || forceHead) {
            if (headDone) {
                if (hTag == LINK || hTag == TITLE) {
                    return parent;
                }
                return null;
            }
            parent = createElement(parent, HEAD, null);
            dumpStackPush(stack);
            isHead = true;
        }
        // A body-level tag inside the head, or text or an end tag with the head on top, closes the
        // head, applies the after-document additional styles once and synthesises a body, unless
        // the tag is body itself. If doBodyIn hands input to the parser, the tag goes with it as
        // originator and null is returned.
        if ((hTag != null && !isTitle && !hTag.isHeadElement() && isHead)
                || (tag == null && parent != null && parent.getTag() == HEAD)) {
            while (!stack.isEmpty()) {
                Element e = stack.peek();
                HtmlTag t = e.getTag();
                this.tagIn = t.toString();
                this.endTag = true;
                tagOut();
                if (t == HEAD) {
                    break;
                }
            }
            parent = !stack.isEmpty() ? stack.peek() : null;
            if (!postStylesAdded) {
                addStyles(false);
                postStylesAdded = true;
            }
            if (hTag == BODY) {
                return parent;
            }
            parent = createElement(parent, BODY, null);
            doc.setBody((BlockElement) parent);
            autoBody = true;
            isHead = false;
            headDone = true;
            if (doBodyIn(content, tag)) {
                return null;
            }
        }
        if (parent == null && hTag != HTML) {
            return null;
        }
        // Content directly under html is redirected into the body. If no body exists yet, one is
        // created; '<' in pending text is escaped as "&lt;" because the text is passed to the
        // parser as markup, and parent becomes null so the caller creates nothing itself.
        if (parent != null && parent.getTag() == HTML && hTag != HEAD && hTag != BODY && !forceHead) {
            if (doc.getBody() != null) {
                parent = doc.getBody();
            } else {
                if (!postStylesAdded) {
                    addStyles(false);
                    postStylesAdded = true;
                }
                parent = createElement(parent, BODY, null);
                doc.setBody((BlockElement) parent);
                autoBody = true;
                if (content != null && content.indexOf('<') >= 0) {
                    content = content.replaceAll("\\<", "&lt;");
                }
                if (doBodyIn(content, tag)) {
                }
                parent = null;
            }
            isHead = false;
            headDone = true;
        }
        return parent;
    }

    /**
     * Opens a synthesised element by pushing a CSS entry and the element, so both stacks move
     * together.
     */
    private Element createElement(Element parent, HtmlTag toCreate, Attributes aa) {
        cssRuntime.push(toCreate, aa);
        Style props = computeProperties(toCreate, aa, parent);
        AbstractElement element = create(parent, props, toCreate, doc);
        stack.push(element);
        dumpStackPush(stack);
        return element;
    }

    /**
     * Searches down from the top for li, dd or dt, and gives up at the first block tag that is not
     * one of them.
     */
    private boolean isListItemOpen() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Element e = stack.get(i);
            HtmlTag tag = e.getTag();
            if (tag == LI || tag == DD || tag == DT) {
                return true;
            }
            if (tag.isBlock()) {
                break;
            }
        }
        return false;
    }

    /**
     * Tells whether an open element with the same non-nestable tag can be reached from the top of
     * the stack. The search stops at a table or toc (unless the tag is body), at any block when
     * the tag is inline, at a span for span, at a bookmark for bookmark, at ol or ul, and at a div
     * when the tag is p. So "<p><div><p>" finds no open p.
     */
    private boolean isSimilarAlreadyOpen(HtmlTag hTag) {
        if (hTag.isNestingAllowed()) {
            return false;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Element e = stack.get(i);
            HtmlTag tag = e.getTag();
            if (((tag == TABLE || tag == TOC) && hTag != BODY)
                    || (tag.isBlock() && !hTag.isBlock())
                    || (tag == SPAN && hTag == SPAN)
                    || (tag == BOOKMARK && hTag == BOOKMARK)
                    || (tag == OL) || (tag == UL)) {
                break;
            }
            if (tag == hTag) {
                return true;
            }
            if (hTag == P && tag == DIV) {
                break;
            }
        }
        return false;
    }


    /**
     * Closes hTag together with the inline elements opened after it, then reopens those inline
     * elements on top. For example, a stack of body, p, b, i with hTag p closes i, b and p, then
     * reopens b and then i. It returns false and changes nothing when a block element, or the
     * bottom of the stack, comes before hTag.
     */
    public boolean trickyClose(HtmlTag hTag) throws IOException {
        ArrayList<Element> toReopen = new ArrayList<Element>();
        int i = stack.size() - 1;
        for (; i >= 0; i--) {
            Element e = stack.get(i);
            HtmlTag tag = e.getTag();
            if (tag == hTag) {
                break;
            } else if (tag.isBlock()) {
                i = -1;
                break;
            }
            toReopen.add(e);
        }
        if (i < 0) {
            return false;
        }
        // stack.size() - i elements are closed, from the top down to and including hTag's
        // position.
        for (int j = stack.size() - 1; !stack.isEmpty() && j >= i; j--) {
            Element e = stack.peek();
            HtmlTag t = e.getTag();
            this.tagIn = t.toString();
            this.endTag = true;
            tagOut();
        }
        Element parent = !stack.isEmpty() ? stack.peek() : null;
        // re-open
        for (i = toReopen.size() - 1; i >= 0; i--) {
            Element e = toReopen.get(i);
            HtmlTag tag = e.getTag();
            cssRuntime.push(tag, null);
            AbstractElement element = create(parent, e.style(), tag, doc);
            stack.push(element);
            dumpStackPush(stack);
            parent = element;
        }
        return true;
    }

    /**
     * Tells whether the top element's tag takes no content; the toc never counts as such.
     */
    public boolean isLastTagEmpty() {
        Element current = !stack.isEmpty() ? stack.peek() : null;
        if (current != null && current.getTag() == TOC) {
            return false;
        }
        return (current != null ? current.getTag().isEmpty() : false);
    }

    /**
     * True only while a contents table exists and is the top element, as while its rows are being
     * fed.
     */
    public boolean isLastTagToc() {
        if (toc == null) {
            return false;
        }

        Element current = !stack.isEmpty() ? stack.peek() : null;
        return (current != null && current.getTag() == TOC);
    }

    /**
     * Queues code to be fed to the parser when the body opens; blank code is ignored.
     */
    public void injectHtml(String htmlCode) {
        if (htmlCode == null || htmlCode.trim().length() == 0) {
            return;
        }
        if (includes == null) {
            includes = new ArrayList<HtmlInclude>();
        }
        includes.add(new HtmlInclude(htmlCode, true));
    }

    public String getCurrentTag() {
        return tagIn;
    }

    /**
     * Reads from the attributes collected for the pending tag; returns null once tagOut has
     * consumed them.
     */
    public String getAttribute(String att) {
        if (attributes == null) {
            return null;
        }
        return attributes.getValue(att);
    }

    /**
     * Returns an already stored equal <code>Attributes</code> instance, or stores the given one
     */
    private Attributes getAttributesFromRepository(Attributes attributes) {
        // Attributes with the same key share the stored instance. The repository is not cleared by
        // this class, so it grows for the builder's lifetime.
        if (attributes == null) {
            return null;
        }
        Object key = attributes.getKey();
        Attributes aa = (Attributes) attributesRepository.get(key);
        if (aa == null) {
            attributesRepository.put(key, attributes);
            return attributes;
        }
        return aa;
    }

    /**
     * A name with forbidden characters is dropped silently, and a null value makes an attribute
     * without a value.
     */
    public void addAttribute(String name, String value) {
        if (isAttributeNameValid(name)) {
            if (this.attributes == null) {
                this.attributes = new Attributes();
            }
            if (value == null) {
                attributes.add(new Attribute(name));
            } else {
                attributes.add(new Attribute(name, value));
            }
        }
    }

    /**
     * Works like the two-argument form, but hands keepCase to the Attribute built for the value.
     */
    public void addAttribute(String name, String value, boolean keepCase) {
        if (isAttributeNameValid(name)) {
            if (this.attributes == null) {
                this.attributes = new Attributes();
            }
            if (value == null) {
                attributes.add(new Attribute(name));
            } else {
                attributes.add(new Attribute(name, value, keepCase));
            }
        }
    }

    /**
     * Applies the same character rules as isTagNameValid.
     */
    private boolean isAttributeNameValid(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '\'' || c == '"' || c == '>' || c == '/' || c == '=' || c < '!') {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles a custom tag that the parser delivers whole, with its inner code. comment and script
     * produce nothing. Any other name becomes an EmbeddedElement holding the renderer's instance
     * for the inner code, placed under the repaired parent. Its CSS entry is popped straight away
     * and the element is not pushed, so neither stack changes. Returns whether the renderer
     * declares the tag empty.
     */
    public boolean addCustomTag(String tagName, String innerCode) {
        attributes = getAttributesFromRepository(attributes);
        Tag tag = new Tag(tagName, attributes, null);
        HtmlTag hTag = tag.tag;
        boolean empty = customTags.get(tagName) == null ? false : customTags.get(tagName).isEmptyTag();
        if ("comment".equals(tagName) || "script".equals(tagName)) {
            ;
        } else {
            BranchElement parent = !stack.isEmpty() ? (BranchElement) stack.peek() : null;
            try {
                BranchElement p = (BranchElement) repairDocumentHeadingIfNeeded(parent, tag, hTag, false, null);
                if (p != null) {
                    parent = p;
                } else if (parent == null) {
                    parent = !stack.isEmpty() ? (BranchElement) stack.peek() : null;
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            cssRuntime.push(tag.tag, tag.attributeList);
            Style props = computeProperties(hTag, tag.attributeList, parent);
            cssRuntime.pop();
            new EmbeddedElement(parent, props, hTag, customTags.get(tagName).getInstance(innerCode, fontCache), doc);
        }
        attributes = null;
        return empty;
    }

    /**
     * Parses a style section's text, except in the post-style pass, where its rules are already
     * known.
     */
    public void addStyle(String styleBody) throws IOException {
        boolean impactsRootHtml = false;
        if (!inPostStylePass) {
            if (parentStyleTag != null) {
                StyleSection style = new StyleSection(styleBody, attributes);
                String css = style.style;
                attributes = null;
                cssRuntime.setBase(documentBase);
                styleSectionCounter++;
                if (css != null) {
                    // Very large sections containing a known marker phrase are skipped.
                    if (css.length() > 64000 && css.indexOf("inserted by AdBlock") > 0) {
                        log(LOG_INFO, "(obviously) ad block styles ignored");
                    } else {
                        String type = parentStyleTag.getValue("media");
                        Set media = cssRuntime.defineMedia(type);
                        try {
                            cssRuntime.parseStyleSheet(css, documentBase, media, ":" + styleSectionCounter);
                            // Outside the style passes, checks whether the new rules give the root
                            // html element any style, by pushing an html entry with no attributes,
                            // reading its style and popping it again.
                            if (!inStylePass && !inPostStylePass) {
                                cssRuntime.push(HTML, new Attributes());
                                Map s = cssRuntime.getStyle("");
                                cssRuntime.pop();
                                impactsRootHtml = (s != null && !s.isEmpty());
                            }
                            if (debug > 0) {
                                Iterator ee = cssRuntime.errors();
                                if (ee != null && ee.hasNext()) {
                                    log(LOG_ERROR, "inline CSS parsing errors (<style> section #" + styleSectionCounter + ")");
                                    CSSParsingError e;
                                    while (ee.hasNext()) {
                                        e = (CSSParsingError) ee.next();
                                        log(LOG_ERROR, e.getMessage(css));
                                    }
                                }
                            }
                        } catch (IOException | CSSFormatException e) {
                            log(LOG_ERROR, "processing " + documentBase + " (<style> section #" + styleSectionCounter + ")");
                            log(LOG_ERROR, e.getMessage());
                        }
                    }
                }
            }
        }
        // A section in the body, or one that styles the root, starts the style pass when the input
        // can be reread, so the document is built again once all rules are known.
        if ((!inPostStylePass) && (!isHead || impactsRootHtml) && canResetStream) {
            inStylePass = true;
        }
    }

    /**
     * Builds the computed Style for a tag; the caller must have pushed the tag's CSS entry first.
     * class attributes are left out of the HTML attribute map. Several style attributes are joined
     * with ';', so "color:red" and "margin:0" give "color:red;margin:0". An attribute without a
     * value is stored as "undefined", and value attributes get placeholder substitution. A
     * CSSFormatException leaves the style as far as it had been filled.
     */
    private Style computeProperties(HtmlTag tag, Attributes attributeList, Element parent) {
        String localStyle = null;
        Style result = new Style();
        try {
            result.setDefaultStyle(cssRuntime.getDefaultStyle());
            HashMap<String, String> htmlAttributes = new HashMap<String, String>(attributeList == null ? 0 : attributeList.getLength());
            if (attributeList != null) {
                for (int i = 0; i < attributeList.getLength(); i++) {
                    String name = attributeList.getQName(i);
                    String value = attributeList.getValue(i);
                    if (value != null) {
                        if (name.equals("id")) {
                            // kept as an HTML attribute
                        } else if (name.equals("class")) {
                            continue;
                        } else if (name.equals("style")) {
                            if (localStyle != null) {
                                if (!localStyle.endsWith(";")) {
                                    localStyle = localStyle + ";";
                                }
                                localStyle = localStyle + value.trim();
                            } else {
                                localStyle = value.trim();
                            }
                            if (tag == SVG) {
                                htmlAttributes.put(attributeList.getQName(i), value);
                            }
                            continue;
                        } else if (name.equals(FONT)) {
                        }
                    } else {
                        value = "undefined";
                    }

                    if (name.equals("value")) {
                        htmlAttributes.put(attributeList.getQName(i), substitutePlaceholders(value));
                    } else {
                        htmlAttributes.put(attributeList.getQName(i), value);
                    }
                }
                cssRuntime.applyHtmlAttributes(tag, htmlAttributes);
            } else if (tag == TH) {
                cssRuntime.applyHtmlAttributes(tag, null);
            }

            result.setAttributes(htmlAttributes);
            Map style = cssRuntime.getStyle(localStyle);
            result.setStyle(style);
        } catch (CSSFormatException ce) {
        }

        // The display value is normalised next, step by step.
        CSSName displayProp = result.getDisplayType();
        if (displayProp != null) {
            result.set("display", displayProp);
        }
        CSSName floatProp = result.getOwnAttribute("float");
        CSSName visibility = result.getOwnAttribute("visibility");
        CSSName parentDisplayProp = parent != null ? parent.style().getDisplayType() : null;

        // visibility:collapse is stored as hidden, with "visibility-extra" set to collapse.
        if (visibility == CSSName.COLLAPSE) {
            displayProp = CSSName.HIDDEN;
            result.set("visibility", displayProp);
            result.set("visibility-extra", CSSName.COLLAPSE);
        }

        // display:inline on a table becomes inline-table. On a block tag, the display and the
        // vertical margins and padding are removed.
        if (displayProp == CSSName.INLINE) {
            if (tag == HtmlConstants.TABLE) {
                displayProp = CSSName.INLINE_TABLE;
                result.set("display", displayProp);
            } else if (tag.isBlock()) {
                result.unset("display");
                result.unset("margin-bottom");
                result.unset("margin-top");
                result.unset("padding-bottom");
                result.unset("padding-top");
            }
        } else if (displayProp != null && displayProp.toString().indexOf("inline") >= 0 && !knownDisplayType(displayProp)) {
            displayProp = CSSName.INLINE_BLOCK;
            result.set("display", displayProp);
        } else if (!knownDisplayType(displayProp) && displayProp != CSSName.NONE) {
            displayProp = CSSName.BLOCK;
            result.set("display", displayProp);
        }
        // Children of flex containers become inline-level: table turns into inline-table, block
        // into inline-block and flex into inline-flex.
        if (parentDisplayProp == CSSName.INLINE_FLEX || parentDisplayProp == CSSName.FLEX) {
            if (tag == HtmlConstants.TABLE) {
                displayProp = CSSName.INLINE_TABLE;
                result.set("display", displayProp);
            } else if (displayProp == CSSName.BLOCK) {
                displayProp = CSSName.INLINE_BLOCK;
                result.set("display", displayProp);
            } else if (displayProp == CSSName.FLEX) {
                displayProp = CSSName.INLINE_FLEX;
                result.set("display", displayProp);
            }
        }
        // Floated inline-level elements other than img become blocks, and floated inline tables
        // become tables.
        if (floatProp == CSSName.LEFT || floatProp == CSSName.RIGHT || floatProp == CSSName.INLINE_START || floatProp == CSSName.INLINE_END) {
            if (displayProp == null || displayProp == CSSName.INLINE || displayProp == CSSName.INLINE_BLOCK || displayProp == CSSName.INLINE_FLEX) {
                if (tag != IMG) { // floated inline elements, except IMG, become blocks
                    displayProp = CSSName.BLOCK;
                    result.set("display", displayProp);
                }
            } else if (displayProp == CSSName.INLINE_TABLE) {
                displayProp = CSSName.TABLE;
                result.set("display", displayProp);
            }
        }

        // Equal styles are shared through the document.
        return doc.getStyleInstance(result);
    }

    /**
     * null counts as known, so a missing display stays missing through the normalisation above.
     */
    private boolean knownDisplayType(CSSName displayProp) {
        if (null == displayProp || CSSName.INLINE == displayProp ||
                CSSName.BLOCK == displayProp || CSSName.FLEX == displayProp ||
                CSSName.TABLE == displayProp ||
                CSSName.TABLE_ROW == displayProp ||
                CSSName.TABLE_CAPTION == displayProp ||
                CSSName.TABLE_COLUMN == displayProp ||
                CSSName.TABLE_COLUMN_GROUP == displayProp ||
                CSSName.TABLE_ROW_GROUP == displayProp ||
                CSSName.TABLE_HEADER_GROUP == displayProp ||
                CSSName.TABLE_FOOTER_GROUP == displayProp ||
                CSSName.TABLE_CELL == displayProp ||
                CSSName.LIST_ITEM == displayProp ||
                CSSName.INLINE_BLOCK == displayProp ||
                CSSName.INLINE_FLEX == displayProp ||
                CSSName.INLINE_TABLE == displayProp) {
            return true;
        }
        return false;
    }

    /**
     * With beforeDocumentStyles true, parses the additional stylesheets whose afterAll is false;
     * with false, those whose afterAll is true. A null entry ends the list.
     */
    private void addStyles(boolean beforeDocumentStyles) throws ForcedTerminationException {
        dataCache.testTermination();
        if (moreStyles == null) {
            return; // no more styles
        }
        for (int i = 0; i < moreStyles.length; i++) {
            AdditionalStyle as = moreStyles[i];
            if (as == null) {
                break;
            }
            if (as.afterAll == beforeDocumentStyles) {
                continue;
            }
            // Text entries are parsed under the location "addStyle[i]", resolved against the base.
            // URL entries are parsed under their own URL and skipped when the cache returns
            // nothing.
            URL locationUrl = documentBase;
            try {
                locationUrl = new URL(documentBase, "addStyle[" + i + "]");
            } catch (MalformedURLException mue) {
                // can't be
            }
            String styleString = null;
            boolean isExternal = false;

            if (as.isToBeLoaded()) {
                locationUrl = as.stylesheetUrl;
                isExternal = true;
                byte[] styleSheet = dataCache.getBytes(locationUrl.toString(), false);
                if (styleSheet == null) {
                    continue;
                }
                styleString = new String(styleSheet, StandardCharsets.UTF_8);
            } else {
                styleString = as.stylesheet;
            }
            try {
                cssRuntime.parseStyleSheet(styleString, locationUrl, null, isExternal ? null : ":" + i);
            } catch (Throwable te) {
                log(LOG_ERROR, "processing " + locationUrl.toString());
                log(LOG_ERROR, te.getMessage());
            }
        }
    }

    /**
     * Sets additional stylesheets and applies those that precede the document styles.
     *
     * @param moreStyles additional styles
     */
    public void setMoreStyles(AdditionalStyle[] moreStyles) throws ForcedTerminationException {
        // Parses the before-document stylesheets at once; the rest wait for the body to open.
        this.moreStyles = moreStyles;
        addStyles(true);
    }

    public void setProgressMeter(ProgressMeter progressMeter) {
        this.progressMeter = progressMeter;
    }

    public void setProfile(boolean value) {
        profileOn = value;
    }

    public Document getDocument() {
        return doc;
    }

    /**
     * True when any of left, top, right or bottom is not auto. create uses it for absolutely
     * positioned elements without a display.
     */
    public boolean hasPosition(Style style) {
        Length l;
        l = style.getLengthAttributeValue("left");
        if (!l.isAuto()) {
            return true;
        }
        l = style.getLengthAttributeValue("top");
        if (!l.isAuto()) {
            return true;
        }
        l = style.getLengthAttributeValue("right");
        if (!l.isAuto()) {
            return true;
        }
        l = style.getLengthAttributeValue("bottom");
        if (!l.isAuto()) {
            return true;
        }
        return false;
    }

    /**
     * Chooses the element class for a tag from its computed display. Without a display, an
     * absolutely positioned element with an offset becomes block and one without becomes inline.
     * Relatively positioned elements, those with flex-basis and those with a positive left or
     * right margin become inline-block; all others become inline. The checks then run in order:
     * head, head-only tags and display none, the first body, list items, table kinds, tag-specific
     * classes, a nested html as a DIV, inline children of flex parents as inline-block blocks, and
     * plain blocks last.
     */
    public AbstractElement create(Element parent, Style style, HtmlTag tag, Document document) {
        Object odisp = null;
        if (style != null) {
            odisp = style.get("display");
            // Once any RTL style is seen, the document stays marked as RTL.
            if (!document.hasRTL()) {
                document.setHasRTL(style.isRTL());
            }
        }
        // Asynchronous caches start fetching background images as soon as the element is created.
        if (fontCache.fileCache.supportsAsync()) {
            CSSValue bgImage = style.getAttribute("background-image");
            if (bgImage != null && bgImage != CSSName.NONE) {
                fontCache.fileCache.getItem(bgImage.toString());
            }
        }
        CSSName disp = null;
        if (odisp == null) {
            if (style != null && style.isAbsPositioned()) {
                if (hasPosition(style)) {
                    odisp = CSSName.BLOCK;
                } else {
                    odisp = CSSName.INLINE;
                }
            } else if (style != null && (style.isRelPositioned() || style.getAttribute("flex-basis") != null ||
                    style.getIntAttributeValue("margin-left", 0) > 0 || style.getIntAttributeValue("margin-right", 0) > 0)) {
                odisp = CSSName.INLINE_BLOCK;
            } else {
                odisp = CSSName.INLINE;
            }
        }

        // Every head start makes a block, but only the first one is remembered.
        if (tag == HEAD) {
            BlockElement h = new BlockElement((BranchElement) parent, style, tag, CSSName.BLOCK, document);
            if (head == null) {
                head = h;
            }
            return h;
        }
        if (tag.isHeadElement() || odisp == CSSName.NONE) {
            return new BlockElement((BranchElement) parent, style, tag, CSSName.NONE, document);
        }
        if (tag == BODY && doc.getBody() == null) {
            BlockElement body = new BlockElement((BranchElement) parent, style, tag, CSSName.BLOCK, document);
            doc.setBody(body);
            return body;
        }

        // A display stored as anything other than a CSSName is logged and looked up by name.
        if (odisp instanceof CSSName) {
            disp = (CSSName) odisp;
        } else {
            log(LOG_WARN, "invalid state: tag " + tag + " defines invalid 'display' property");
            disp = CSSName.getCSSName(odisp.toString());
        }
        if (disp == CSSName.LIST_ITEM) {
            return new BlockElement((BranchElement) parent, style, tag, disp, document);
        } else if (disp == CSSName.TABLE || disp == CSSName.INLINE_TABLE || (disp == CSSName.INLINE && tag == TABLE)) {
            return new TableElement((BranchElement) parent, style, tag, disp, document, implicit);
        } else if (disp == CSSName.TABLE_ROW || tag == TR && parent != null && (parent.getTag() == TABLE || parent.getTag() == THEAD || parent.getTag() == TBODY || parent.getTag() == TFOOT)) {
            return new TableRowElement((BranchElement) parent, style, tag, CSSName.TABLE_ROW, document, implicit);
        } else if (disp == CSSName.TABLE_CELL || (tag == TD || tag == TH) && parent != null && parent.getTag() == TR) {
            return new TableCellElement((BranchElement) parent, style, tag, CSSName.TABLE_CELL, document, implicit);
        } else if (disp == CSSName.TABLE_CAPTION) {
            return new TableCaptionElement((BranchElement) parent, style, tag, disp, document);
        } else if (disp == CSSName.TABLE_COLUMN) {
            return new TableColElement((BranchElement) parent, style, tag, disp, document, implicit);
        } else if (disp == CSSName.TABLE_ROW_GROUP || disp == CSSName.TABLE_HEADER_GROUP || disp == CSSName.TABLE_FOOTER_GROUP ||
                parent instanceof TableElement && (tag == THEAD || tag == TBODY || tag == TFOOT)) {
            return new TableSectionElement((BranchElement) parent, style, tag, disp, document, implicit);
        } else if (disp == CSSName.TABLE_COLUMN_GROUP) {
            return new TableColgroupElement((BranchElement) parent, style, tag, disp, document, implicit);
        } else if (tag == IFRAME) {
            return new IFrameElement((BranchElement) parent, style, tag, disp, document);
        } else if (tag == IMG) {
            // Asynchronous caches start fetching the image source right away.
            if (fontCache.fileCache.supportsAsync()) {
                CSSValue image = style.getAttribute("src");
                if (image != null && image != CSSName.NONE) {
                    fontCache.fileCache.getItem(image.toString());
                }
            }
            return new ImageElement((BranchElement) parent, style, tag, document);
        } else if (tag == INPUT) {
            return new InputElement((BranchElement) parent, style, tag, document);
        } else if (tag == SELECT) {
            return new SelectElement((BranchElement) parent, style, tag, document);
        } else if (tag == OPTION) {
            return new OptionElement((BranchElement) parent, style, tag, document);
        } else if (tag == TEXTAREA) {
            return new TextareaElement((BranchElement) parent, style, tag, document);
        } else if (tag == PAGE_BREAK) {
            return new PageBreakElement((BranchElement) parent, style, document);
        } else if (tag == PAGE_NUMBER) {
            return new PageNumberElement((BranchElement) parent, style, document);
        } else if (tag == FOOTNOTE || tag == ENDNOTE) {
            return new FootnoteElement((BranchElement) parent, style, tag, document);
        } else if (tag == FOOTNOTEREF || tag == ENDNOTEREF) {
            return new FootnoteRefElement((BranchElement) parent, style, tag, document);
        } else if (tag == BR) {
            return new LineBreakElement((BranchElement) parent, style, document);
        } else if (tag == HTML) {
            // An html tag inside another element becomes a DIV block.
            if (parent != null) {
                return new BlockElement((BranchElement) parent, style, DIV, disp, document);
            } else {
                return new BlockElement((BranchElement) parent, style, tag, disp, document);
            }
        } else if (disp == CSSName.INLINE) {
            // An inline element inside a flex or inline-flex parent becomes an inline-block
            // BlockElement.
            if (parent.getDisplayType() == CSSName.FLEX || parent.getDisplayType() == CSSName.INLINE_FLEX) {
                return new BlockElement((BranchElement) parent, style, tag, CSSName.INLINE_BLOCK, document);
            } else {
                return new InlineElement((BranchElement) parent, style, tag, document);
            }
        } else {
            return new BlockElement((BranchElement) parent, style, tag, disp, document);
        }
    }

    /**
     * Must be called before the body is handled, because doBodyIn and doBodyOut read and set the
     * parser.
     */
    public void setParser(HtmlParser parser) {
        this.parser = parser;
    }

    /**
     * Shows the open element stack, which helps when logging parser state.
     */
    @Override
    public String toString() {
        return stack.toString();
    }

    /**
     * At debug levels above 7, prints the top element indented by stack depth, with its style;
     * dumpStackPop prints the matching end marker.
     */
    private void dumpStackPush(Stack stack) {
        if (debug > 7) {
            if (stack == null || stack.isEmpty()) {
                return;
            }
            for (int i = 0; i < stack.size(); i++) {
                System.out.print("  ");
            }
            System.out.println("<" + ((Element) stack.peek()).getTag() + "> " + ((AbstractElement) stack.peek()).style());
        }
    }

    private void dumpStackPop(Stack stack) {
        if (debug > 7) {
            if (stack == null || stack.isEmpty()) {
                return;
            }
            for (int i = 0; i < stack.size(); i++) {
                System.out.print("  ");
            }
            System.out.println("</" + ((Element) stack.peek()).getTag() + ">");
        }
    }

}
