package org.wellarel.melvatro;

import com.melvatro.Dimensions;
import com.melvatro.ForcedTerminationException;
import com.melvatro.InvalidPasswordException;
import com.melvatro.InvokeException;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.PdfDocument;
import com.melvatro.cache.FileCache;
import com.melvatro.pdf.parser.InvalidPdfFileFormatException;
import com.melvatro.util.ReaderInputStream;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * MELVATRO entry point.
 */
@SuppressWarnings({"unchecked"})
public class MELVATRO extends PD4Constants {
    private static final String ISO8859_1 = "ISO8859_1";
    private static final String UTF8 = "UTF8";
    private static final String FILE_ENCODING = "file.encoding";
    private static final String MELVATRO_COMPRESSION = "melvatro.compression";

    public com.melvatro.MELVATRO melvatroNew;

    private Reader isr;
    private Reader[] isrs;
    private OutputStream os;
    private URL base;
    private URL[] urls;
    private String encoding;
    // Default HTML width in pixels, mapped onto the usable page width. setHtmlWidth keeps it
    // positive.
    private int userSpaceWidth = 640;
    private Dimension pageSize = MELVATRO.A4;
    // Insets order is top, left, bottom, right, in points.
    private Insets pageInsets = new Insets(25, 50, 25, 25);
    private PD4PageMark header;
    private PD4PageMark footer;
    private Map dynamicParams;
    private static PD4ConfigHandler extraConfiguration;
    private Properties extraProperties;
    private boolean pdfa;
    private static boolean pdfaCapable = true;
    private String outputFormat = "pdf";
    private int initialPageNumber;
    private boolean noHeaderHeightLimit;
    // -1 means the size is derived from the HTML width and the page at render time.
    private int imageWidth = -1;
    private int imageHeight = -1;
    private FileCache reusedCache = null;

    // Call log: each configuring call appends one line prefixed with "% ". Cookie values, action
    // code, passwords and title or author text are not written, only names or lengths.
    private StringBuilder callParameters = new StringBuilder();

    private boolean debug;


    /**
     * Helper method to retrieve "demo" mode of MELVATRO.
     *
     * @return <code>true</code> if MELVATRO runs in "demo" mode, otherwise <code>false</code>
     */
    public final static boolean isDemoMode() {
        return false;
    }

    /**
     * Helper method for licensing verification.
     *
     * @return <code>true</code> if MELVATRO runs as the Pro version
     */
    public final static boolean isPro() {
        // Always true, so every warning guarded by !isPro() in this class stays silent.
        return true;
    }

    /**
     * Retrieve current version of MELVATRO.
     *
     * @return string representation of the version number
     */
    public static String getVersion() {
        return com.melvatro.MELVATRO.getVersion();
    }


    /**
     * Construct an instance of a MELVATRO converter.
     */
    public MELVATRO() {
        melvatroNew = new com.melvatro.MELVATRO();
        // Set before the extra configuration is applied, so a configuration can replace this view
        // mode.
        melvatroNew.setParam("melvatro.document.view.mode", "OneColumn");
        // Any failure while loading, initialising or applying the configuration is swallowed, so
        // construction always completes, possibly without extra configuration.
        try {
            String file = System.getProperty("melvatro.config.file");
            // extraConfiguration is static and is created only while it is still null. The config
            // file is therefore read once per class loader, and the first handler is shared by all
            // later instances.
            if (file != null && extraConfiguration == null) {
                String handlerClass = System.getProperty("melvatro.config.handler.class");
                if (handlerClass != null) {
                    Class c = null;
                    // The handler class is looked up by Class.forName first, then through the
                    // thread context class loader, then through the loader of FileCache.
                    try {
                        c = Class.forName(handlerClass);
                    } catch (ClassNotFoundException e) {
                        try {
                            c = Thread.currentThread().getContextClassLoader().loadClass(handlerClass);
                        } catch (ClassNotFoundException e1) {
                            c = FileCache.class.getClassLoader().loadClass(handlerClass);
                        }
                    }
                    if (c != null) {
                        extraConfiguration = (PD4ConfigHandler) c.newInstance();
                    }
                } else {
                    extraConfiguration = new PD4ConfigHandler();
                }
                if (extraConfiguration != null) {
                    extraConfiguration.init(this, file);
                }
            }
            // Applying the configuration at construction lets every later API call on this
            // instance override it. The overriding case is handled in render() instead.
            if (extraConfiguration != null && !extraConfiguration.overrideApiCalls) {
                callParameters.append("% extra config begin\n");
                extraConfiguration.apply(this);
                callParameters.append("% extra config end\n");
            }
        } catch (Throwable t) {
        }
        reusedCache = null;
        String s = null;
        try {
            s = System.getProperty("melvatro.document.id");
        } catch (Throwable e) {
        }
        // When melvatro.document.id is set, the version, JDK and OS lines are left out of the call
        // log.
        if (s == null) {
            callParameters.append("% MELVATRO version: " + getVersion() + "\n");
            callParameters.append("% JDK version: " + System.getProperty("java.version") + "\n");
            callParameters.append("% OS version: " + System.getProperty("os.name") + " ");
            callParameters.append(System.getProperty("os.version") + "\n");
        }
        try {
            callParameters.append("% File encoding: " + System.getProperty(FILE_ENCODING) + "\n");
        } catch (Throwable e) {
        }
    }

    /**
     * Merge pages from a supplied PDF with rendered PDF.
     *
     * @param input    PDF input stream
     * @param fromPage starting page to merge
     * @param toPage   the last page to merge
     * @param append   merge mode flag passed on to the renderer
     */
    public void merge(InputStream input, int fromPage, int toPage, boolean append) {
        // Read and merge failures are printed and swallowed, so callers get no exception.
        try {
            PdfDocument doc = new PdfDocument(input, null);
            doc.read();
            melvatroNew.merge(doc, fromPage, toPage, append);
        } catch (InvokeException | InvalidPdfFileFormatException e) {
            e.printStackTrace();
        } catch (InvalidPasswordException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merge pages from a supplied PDF with rendered PDF.
     *
     * @param input    PDF input stream
     * @param fromPage starting page to merge
     * @param toPage   the last page to merge
     * @param append   merge mode flag passed on to the renderer
     */
    public void merge(Reader input, int fromPage, int toPage, boolean append) {
        if (debug && !isPro())
            System.err.println("WARNING: merge() takes no effect in non-Pro MELVATRO versions");
        try {
            // Wrapped in a ReaderInputStream because PdfDocument reads bytes.
            PdfDocument doc = new PdfDocument(new ReaderInputStream(input), null);
            doc.read();
            melvatroNew.merge(doc, fromPage, toPage, append);
        } catch (InvokeException | InvalidPdfFileFormatException e) {
            e.printStackTrace();
        } catch (InvalidPasswordException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Render InputStreamReader into PDF.
     *
     * @param isr input stream reader
     * @param os  output stream
     * @throws InvalidParameterException
     * @throws IOException
     */
    public void render(InputStreamReader isr, OutputStream os)
            throws InvalidParameterException, IOException {
        if (isr == null) {
            throw new InvalidParameterException("input stream reader is null");
        }
        if (os == null) {
            throw new InvalidParameterException("output stream is null");
        }
        this.isr = isr;
        this.os = os;
        // The reader's own charset is reused, so the text is turned back into bytes in the charset
        // it was decoded from.
        this.encoding = isr.getEncoding();
        render();
    }

    /**
     * Render InputStreamReader into PDF.
     *
     * @param isr input stream reader
     * @param os  output stream
     * @throws InvalidParameterException
     * @throws IOException
     */
    public void render(StringReader isr, OutputStream os) throws InvalidParameterException, IOException {
        if (isr == null) {
            throw new InvalidParameterException("input stream reader is null");
        }
        if (os == null) {
            throw new InvalidParameterException("output stream is null");
        }
        this.isr = isr;
        this.os = os;
        render();
    }

    /**
     * The method performs conversion of a supplied input stream reader
     * into PDF and returns it as an output stream.
     * <p>
     * All relative references in the provided document are resolved
     * relatively the base URL.
     * </p>
     *
     * @param isr  an input stream reader
     * @param base document base URL
     * @param os   an output stream
     * @throws InvalidParameterException
     * @throws IOException
     */
    public void render(InputStreamReader isr, OutputStream os, URL base)
            throws InvalidParameterException, IOException {
        if (base == null) {
            throw new InvalidParameterException("document base is null. use another render() method");
        }
        this.base = base;
        this.encoding = isr.getEncoding();
        render(isr, os);
    }

    /**
     * The method performs conversion of a supplied input stream reader
     * into PDF and returns it as an output stream.
     * <p>
     * All relative references in the provided document are resolved
     * relatively the base URL.
     * </p>
     *
     * @param isr      an input stream reader
     * @param base     document base URL
     * @param os       an output stream
     * @param encoding an encoding of the document, the "default" value causes the method to
     *                 use system default encoding
     * @throws InvalidParameterException
     * @throws IOException
     */
    public void render(StringReader isr, OutputStream os, URL base, String encoding)
            throws InvalidParameterException,
            IOException {
        // "default" picks the platform file.encoding property, falling back to ISO8859_1 when the
        // property is absent or cannot be read. This value survives because the StringReader
        // overloads never overwrite encoding.
        if ("default".equalsIgnoreCase(encoding)) {
            try {
                this.encoding = System.getProperty(FILE_ENCODING, ISO8859_1);
            } catch (Throwable t) {
                this.encoding = ISO8859_1;
            }
        } else {
            this.encoding = encoding;
        }
        render(isr, os, base);
    }

    /**
     * The method performs conversion of a supplied input stream reader
     * into PDF and returns it as an output stream.
     * <p>
     * All relative references in the provided document are resolved
     * relatively the base URL.
     * </p>
     *
     * @param isr  an input stream reader
     * @param base document base URL
     * @param os   an output stream
     * @throws InvalidParameterException
     * @throws IOException
     */
    public void render(StringReader isr, OutputStream os, URL base)
            throws InvalidParameterException,
            IOException {
        if (base == null) {
            throw new InvalidParameterException("document base is null. use another render() method");
        }
        this.base = base;
        render(isr, os);
    }

    /**
     * The method performs conversion of an array of supplied input stream
     * readers into PDF and returns it as an output stream.  Basically,
     * the method's purpose is to provide a certain flexibility for
     * merging of multiple separate html data streams into a single
     * output file.
     * <p>
     * All relative references in the provided documents are resolved
     * relatively the supplied base URL.
     *
     * @param isrs an array of input stream readers producing html byte data
     * @param os   an output stream
     * @throws InvalidParameterException
     * @throws IOException
     */
    public void render(StringReader[] isrs, OutputStream os, URL base)
            throws InvalidParameterException,
            IOException {
        if (isrs == null) {
            throw new InvalidParameterException("input stream reader array is null");
        }
        if (isrs.length < 1) {
            throw new InvalidParameterException("input stream reader array is empty");
        }
        if (os == null) {
            throw new InvalidParameterException("output stream is null");
        }
        // Unlike the single-reader overloads, base may be null here.
        this.base = base;
        this.isrs = isrs;
        this.os = os;
        render();
    }

    /**
     * The method performs conversion of the document provided as an URL
     * to PDF and returns it as an output stream.
     * <p>
     * All relative references in the provided document are resolved
     * relatively the URL the document has been retrieved from.
     *
     * @param textUrl a text form of URL of a document to convert to PDF
     * @param os      an output stream
     * @throws InvalidParameterException
     * @throws IOException
     */
    public void render(String textUrl, OutputStream os) throws MalformedURLException,
            InvalidParameterException, IOException {
        render(new URL(textUrl), os);
    }

    /**
     * The method performs conversion of the document provided as an URL
     * to PDF and returns it as an output stream.
     * <p>
     * All relative references in the provided document are resolved
     * relatively the URL the document has been retrieved from.
     *
     * @param url a URL of a document to convert to PDF
     * @param os  an output stream
     * @throws InvalidParameterException
     * @throws IOException
     */
    public void render(URL url, OutputStream os) throws InvalidParameterException, IOException {
        if (url == null) {
            throw new InvalidParameterException("URL is null");
        }
        if (os == null) {
            throw new InvalidParameterException("output stream is null");
        }
        callParameters.append("% call with URL\n");
        // simulate a single element array
        this.urls = new URL[1];
        this.urls[0] = url;
        // Relative references resolve against the document's own URL.
        this.base = url;
        this.os = os;
        render();
    }

    /**
     * The method performs conversion of the set of documents provided
     * as an array of URLs to a single PDF document, and returns it as
     * an output stream.
     *
     * @param urls an array of URLs of documents to convert to PDF
     * @param os   an output stream
     * @throws InvalidParameterException
     * @throws IOException
     */
    public void render(URL[] urls, OutputStream os) throws InvalidParameterException, IOException {
        if (urls == null || urls.length == 0) {
            throw new InvalidParameterException("array of URLs is null or empty");
        }
        if (os == null) {
            throw new InvalidParameterException("output stream is null");
        }
        // Nulls are rejected up front so that the error message names the index.
        for (int i = 0; i < urls.length; i++) {
            if (urls[i] == null) {
                throw new InvalidParameterException(
                        "array of URLs contains a null value (index=" + i + ")");
            }
        }
        callParameters.append("% call with URL[]\n");
        this.urls = urls;
        this.os = os;
        render();
    }

    /**
     * Enable outputting of debugging information.
     */
    public void enableDebugInfo() {
        debug = true;
        melvatroNew.setLogLevel(1);
    }

    /**
     * The method sets up a path to a folder with TTF files to be used
     * in the rendering process.
     *
     * @param folder path to a folder
     * @param embed  not used
     * @throws FileNotFoundException
     */
    public void useTTF(String folder, boolean embed) throws FileNotFoundException {
        if (debug && !isPro())
            System.err.println("WARNING: useTTF() takes no effect in non-Pro MELVATRO versions");
        callParameters.append("% ttf: " + folder + "\n");
        melvatroNew.useTTF(folder);
    }

    /**
     * The method enables application of kerning information to
     * horizontal coordinates.
     *
     * @param apply specifies if kerning is enabled
     */
    public void applyKerning(boolean apply) {
        melvatroNew.applyKerning(apply);
    }

    /**
     * Generates PDF forms.
     *
     * @param generate <code>true</code> if form fields creation is enabled.
     * @param ttfName  the name of the font to use within the forms.
     */
    public void generatePdfForms(boolean generate, String ttfName) {
        callParameters.append("% pdfforms: " + generate + ", " + ttfName + "\n");
        if (debug && !isPro())
            System.err.println("WARNING: generatePdfForms() takes no effect in non-Pro MELVATRO versions");
        melvatroNew.generateForms(generate, ttfName);
    }

    /**
     * Generate multicolumn layout.
     *
     * @param amount        number of columns
     * @param separatorSpan distance between columns
     * @param inMillimeters if <code>true</code>, the distance is in millimeters, otherwise in points
     */
    public void generateMulticolumn(int amount, int separatorSpan, boolean inMillimeters) {
        callParameters.append("% multicolumn: " + amount + ", "
                + separatorSpan + (inMillimeters ? "mm" : "pt") + "\n");
        if (debug && !isPro())
            System.err.println("WARNING: generateMulticolumn() takes no effect in non-Pro MELVATRO versions");
        melvatroNew.generateMulticolumn(amount, separatorSpan, inMillimeters);
    }

    /**
     * Records the servlet context call; the context itself is not used.
     *
     * @param ctx servlet context
     */
    public void useServletContext(ServletContext ctx) {
        callParameters.append("% useServletContext\n");
    }

    /**
     * Sets the HTTP request and response.
     *
     * @param httpRequest  servlet request
     * @param httpResponse servlet response
     */

    public void useHttpRequest(HttpServletRequest httpRequest,
                               HttpServletResponse httpResponse) {
        melvatroNew.useHttpRequest(httpRequest, httpResponse);
    }

    public void setDefaultTTFs(String serif, String sansserif, String monospaced) {
        if (debug && !isPro())
            System.err.println("WARNING: setDefaultTTFs() takes no effect in non-Pro MELVATRO versions");
        callParameters.append("% defTTF: " + serif + "/" + sansserif + "/" + monospaced + "\n");
        // not applied
    }

    /**
     * Only records the setting; it has no effect on rendering.
     *
     * @param enable patch flag
     */
    public void enableRenderingPatch(boolean enable) {
        callParameters.append("% patch: " + enable + "\n");
    }

    /**
     * Only records the setting; it has no effect on rendering.
     *
     * @param useAdobeFontMetrics
     */
    public void useAdobeFontMetrics(boolean useAdobeFontMetrics) {
        callParameters.append("% metrics: " + useAdobeFontMetrics + "\n");
    }

    /**
     * Generate bookmarks from headings or anchors.
     *
     * @param fromHeadings <code>true</code> for headings; <code>false</code> for anchors
     */
    public void generateOutlines(boolean fromHeadings) {
        callParameters.append("% outlines: " + fromHeadings + "\n");
        if (fromHeadings) {
            melvatroNew.generateBookmarksFromHeadings(true);
        } else {
            melvatroNew.generateBookmarksFromAnchors(true);
        }
    }

    /**
     * Sets the session identifier used for the document being rendered.
     *
     * @param id the session identifier
     */
    public void setSessionID(String id) {
        callParameters.append("% sessionID: " + id + "\n");
        melvatroNew.setSessionID(id);
    }

    /**
     * Override character encoding, a way to impose encoding an application initiates rendering with.
     *
     * @param encoding
     */
    public void overrideDocumentEncoding(String encoding) {
        callParameters.append("% override encoding: " + encoding + "\n");
        this.encoding = encoding;
        melvatroNew.overrideDocumentEncoding(encoding);
    }

    /**
     * Disable hyperlinks in PDF
     */
    public void disableHyperlinks() {
        callParameters.append("% disable hyperlinks\n");
        melvatroNew.enableHyperlinks(false);
    }

    /**
     * Enable or disable splitting images across pages.
     *
     * @param enable <code>true</code> if splitting is allowed; <code>false</code> - disabled
     */
    public void enableImgSplit(boolean enable) {
        callParameters.append("% image split: " + enable + "\n");
        // Only disabling adds a style. Enabling adds nothing and does not remove a rule added
        // earlier, since resetAddedStyles does nothing.
        if (!enable) addStyle("IMG {page-break-inside: avoid}", true);
    }

    /**
     * Enable or disable table breaks avoidance.
     *
     * @param enable <code>true</code> if enabled; <code>false</code> - disabled
     */
    public void enableTableBreaks(boolean enable) {
        callParameters.append("% table breaks: " + enable + "\n");
        // Enabling adds the avoid rule without rewriting the document CSS. enableSmartTableBreaks
        // adds the same rule with rewriting.
        if (enable) {
            addStyle("tr, table { page-break-inside: avoid }", false);
        }
    }

    /**
     * Enables smart table breaking mode.
     *
     * @param enable
     */
    public void enableSmartTableBreaks(boolean enable) {
        callParameters.append("% sm table breaks: " + enable + "\n");
        if (enable) {
            addStyle("tr, table { page-break-inside: avoid }", true);
        }
    }

    /**
     * Sets header object.
     *
     * @param header PD4PageMark object
     * @throws InvalidParameterException
     */
    public void setPageHeader(PD4PageMark header) throws InvalidParameterException {
        if (header == null) {
            throw new InvalidParameterException("invalid header config (null)");
        }
        callParameters.append("% header: " + header.toString() + "\n");
        PD4PageMark tmp = this.header;
        this.header = header;
        try {
            checkPageElementSizes();
        } catch (InvalidParameterException e) {
            this.header = tmp;
            throw e;
        }
        // legacyHeaderToHtml may return null here, for example for a zero-height mark without a
        // watermark.
        melvatroNew.injectHtml(legacyHeaderToHtml(header, true), true);
    }

    /**
     * Sets footer object.
     *
     * @param footer PD4PageMark object
     * @throws InvalidParameterException
     */
    public void setPageFooter(PD4PageMark footer)
            throws InvalidParameterException {
        if (footer == null) {
            throw new InvalidParameterException("invalid footer config (null)");
        }
        callParameters.append("% footer: " + footer.toString() + "\n");
        PD4PageMark tmp = this.footer;
        this.footer = footer;
        try {
            checkPageElementSizes();
        } catch (InvalidParameterException e) {
            this.footer = tmp;
            throw e;
        }
        melvatroNew.injectHtml(legacyHeaderToHtml(footer, false), true);
    }


    /**
     * Sets up the rendered PDF page size.
     *
     * @param pageSize a predefined value (A-series, B-series, other standards)
     *                 of this class, or other Dimension object in millimeters.
     * @throws InvalidParameterException
     */

    public void setPageSizeMM(Dimension pageSize) throws InvalidParameterException {
        if (pageSize == null) {
            throw new InvalidParameterException("invalid page size (null)");
        }
        // Predefined sizes are matched by reference and are already in points, so they are passed
        // through untranslated. An equal Dimension built by the caller is not one of them and is
        // converted from millimeters.
        if (pageSize == A10 || pageSize == A9 || pageSize == A8
                || pageSize == A7 || pageSize == A6 || pageSize == A5
                || pageSize == A4 || pageSize == A3 || pageSize == A2
                || pageSize == A1 || pageSize == A0
                || pageSize == ISOB5
                || pageSize == ISOB4 || pageSize == ISOB3 || pageSize == ISOB2
                || pageSize == ISOB1 || pageSize == ISOB0 || pageSize == HALFLETTER
                || pageSize == LETTER || pageSize == TABLOID
                || pageSize == LEDGER || pageSize == NOTE
                || pageSize == LEGAL) {
            setPageSize(pageSize);
            return;
        }
        Dimension pageSizeTranslated = new Dimension(
                MELVATRO.translate(pageSize.width),
                MELVATRO.translate(pageSize.height));
        setPageSize(pageSizeTranslated);
    }

    // The vertical space left for content must stay positive. It is page height minus top and
    // bottom insets, minus header and footer heights. Those heights count only when the mark has a
    // title or page number template for page 1. For example, 842 − 25 − 25 − 40 − 40 = 712 passes.
    private void checkPageElementSizes()
            throws InvalidParameterException {
        int hght = 0;
        if (header != null
                && (header.getTitleTemplate(1) != null
                || header.getPageNumberTemplate(1) != null)) {
            hght = header.getAreaHeight();
        }
        int fhght = 0;
        if (footer != null
                && (footer.getTitleTemplate(1) != null
                || footer.getPageNumberTemplate(1) != null)) {
            fhght = footer.getAreaHeight();
        }
        if (pageSize.height - hght - fhght
                - pageInsets.top - pageInsets.bottom <= 0) {
            throw new InvalidParameterException(
                    "specified current vertical insets, header and/or footer heights" +
                            " are greater than page height.");
        }
    }

    /**
     * Sets the PDF file encryption parameters.
     *
     * @param userPassword  the user password string
     * @param permissions   a set of permission bits
     * @param ignoredOption
     */
    public void setPermissions(String userPassword, int permissions, boolean ignoredOption) {
        // ignoredOption is not used, and this call is not logged.
        melvatroNew.setPermissions(userPassword, permissions);
    }

    /**
     * Set a cookie value.
     *
     * @param name  the name of the cookie
     * @param value the value of the cookie
     */
    public void setCookie(String name, String value) {
        // The cookie value is passed on but not logged.
        callParameters.append("% setCookie: " + name + "\n");
        melvatroNew.setCookie(name, value);
    }

    /**
     * Adds document action handler into the output doc.
     *
     * @param actionType action type
     * @param paramCode  code for inserting in the PDF, e.g., JavaScript command
     */

    public void addDocumentActionHandler(String actionType, String paramCode) {
        callParameters.append("% setActionHandler: " + actionType + "\n");
        melvatroNew.addDocumentActionHandler(actionType, paramCode);
    }

    /**
     * Sets up the rendered PDF page size.
     *
     * @param pageSize a predefined value (A-series, B-series, other standards)
     *                 of this class, or other Dimension object in points.
     * @throws InvalidParameterException
     */
    public void setPageSize(Dimension pageSize) throws InvalidParameterException {
        // The previous size is restored when the new one leaves no room for header, footer and
        // insets, so a rejected size changes nothing.
        Dimension tmp = this.pageSize;
        this.pageSize = pageSize;
        try {
            checkPageElementSizes();
        } catch (InvalidParameterException e) {
            this.pageSize = tmp;
            throw e;
        }
        melvatroNew.setPageSize(new PageSize((float)pageSize.getWidth(), (float)pageSize.getHeight()));
        return;
    }

    /**
     * Sets up the rendered page insets. All four edges of the html viewport
     * are moved inside accordingly given insets.
     *
     * @param i Insets instance. All values are measured in millimeters.
     * @throws InvalidParameterException
     */
    public void setPageInsetsMM(Insets i) throws InvalidParameterException {
        // The stored insets are in points, while the renderer receives the original millimeters.
        // render() later replaces those margins with the point values.
        Insets pageInsetsTranslated = new Insets(
                MELVATRO.translate(i.top),
                MELVATRO.translate(i.left),
                MELVATRO.translate(i.bottom),
                MELVATRO.translate(i.right));
        setPageInsets(pageInsetsTranslated);
        // Called after setPageInsets so the millimeter margins replace the point margins it set.
        melvatroNew.setPageMargins(new PageMargins(i.left, i.top, i.right, i.bottom, Dimensions.Units.MM));
    }

    /**
     * Sets up the rendered page insets. All four edges of the html viewport
     * are moved inside accordingly given insets.
     *
     * @param i Insets instance. All values are in points.
     * @throws InvalidParameterException
     */
    public void setPageInsets(Insets i) throws InvalidParameterException {
        // i must not be null.
        pageInsets = i;
        melvatroNew.setPageMargins(new PageMargins(i.left, i.top, i.right, i.bottom));
    }

    /**
     * Set the html virtual width of rendered page.
     *
     * @param width
     * @throws InvalidParameterException
     */
    public void setHtmlWidth(int width) throws InvalidParameterException {
        if (width <= 0) {
            throw new InvalidParameterException("invalid width (less or equal 0)");
        }
        callParameters.append("% userspace: " + width + "\n");
        userSpaceWidth = width;
        melvatroNew.setHtmlWidth(width);
    }

    /**
     * Enables adjusting of the HTML width.
     */
    public void adjustHtmlWidth() {
        callParameters.append("% adjustHtmlWidth\n");
        melvatroNew.adjustHtmlWidth(true);
    }

    /**
     * Fits the document vertically to a page.
     */

    public void fitPageVertically() {
        callParameters.append("% fitPageVertically\n");
        melvatroNew.fitPageVertically(1);
    }

    /**
     * Enables PDF/A output.
     *
     * @param enablePDFA  if <code>true</code>, PDF/A is produced, otherwise plain PDF.
     */
    public final void generatePdfa(boolean enablePDFA) {
        if (debug && !pdfaCapable)
            System.err.println("WARNING: generatePdfa() takes effect only in " +
                    " MELVATRO versions, licensed as DMS or Source Code");
        callParameters.append("% pdfa: " + enablePDFA + "\n");
        pdfa = enablePDFA;
        if (enablePDFA) {
            outputFormat = "pdfa";
        } else {
            outputFormat = "pdf";
        }
    }

    public void protectPhysicalUnitDimensions() {
        callParameters.append("% protectPhysicalUnitDimensions\n");
        melvatroNew.protectPhysicalUnitDimensions(true);
    }


    public final void interpolateImages(boolean resampling) {
        callParameters.append("% interpolate: " + resampling + "\n");
    }

    public final void setAuthorName(String author) {
        if (author != null) {
            // Only the length is logged, not the text.
            callParameters.append("% author: " + author.length() + "\n");
        }
        melvatroNew.setAuthorName(author);
    }

    public final void setDocumentTitle(String title) {
        if (title != null) {
            callParameters.append("% title: " + title.length() + "\n");
        }
        melvatroNew.setDocumentTitle(title);
    }

    /**
     * Add a separate style sheet.
     *
     * @param urlStyleSheet       URL to css material
     * @param rewriteDocumentCss
     * @throws InvalidParameterException
     */
    public final void addStyle(URL urlStyleSheet, boolean rewriteDocumentCss)
            throws InvalidParameterException {
        melvatroNew.addStyle(urlStyleSheet, rewriteDocumentCss);
    }

    /**
     * Add stylesheet defined in the string.
     *
     * @param styleInText         stylesheet text
     * @param rewriteDocumentCss
     * @throws InvalidParameterException
     */
    public final void addStyle(String styleInText, boolean rewriteDocumentCss)
            throws InvalidParameterException {
        melvatroNew.addStyle(styleInText, rewriteDocumentCss);
    }


    /**
     * Does nothing; previously added styles are kept.
     */
    public final void resetAddedStyles() {
    }

    /**
     * Renders the input of this call, then clears it, also when the render fails.
     */
    private void render() throws IOException {
        try {
            renderInput();
        } finally {
            cleanupState();
        }
    }

    /**
     * Reads the configured input and writes it in the selected output format.
     */
    private void renderInput() throws IOException {
        // With overrideApiCalls set, the configuration is applied here, after every API call, so
        // its values win. Otherwise it was applied in the constructor, and later API calls win.
        if (extraConfiguration != null && extraConfiguration.overrideApiCalls) {
            callParameters.append("% extra config begin\n");
            extraConfiguration.apply(this);
            callParameters.append("% extra config end\n");
        }
        // A cache set with setCache serves this render's reads; null gives the read its own.
        melvatroNew.setFileCache(reusedCache);
        // Input priority is URLs, then a single reader, then the reader array. With none of them
        // set, nothing is read or written.
        if (urls != null && urls.length > 1) {
            // every URL is read and joined, with relative references resolved against the first
            Reader[] readers = new Reader[urls.length];
            for (int i = 0; i < urls.length; i++) {
                readers[i] = new InputStreamReader(urls[i].openStream(), (encoding == null) ? UTF8 : encoding);
            }
            InputStream ins = readerToStream(readers);
            melvatroNew.readHTML(ins, urls[0], (encoding == null) ? UTF8 : encoding);
        } else
        if (urls != null && urls.length > 0) {
            melvatroNew.readHTML(urls[0], encoding);
        } else if (isr != null) {
            InputStream ins = readerToStream(isr);
            melvatroNew.readHTML(ins, base, (encoding == null) ? UTF8 : encoding);
        } else if (isrs != null && isrs.length > 0) {
            InputStream ins = readerToStream(isrs);
            melvatroNew.readHTML(ins, base, (encoding == null) ? UTF8 : encoding);
        } else {
            return;
        }

        if ("docx".equalsIgnoreCase(outputFormat)) {
            melvatroNew.writeDOCX(os);
            return;
        } else if ("rtf".equalsIgnoreCase(outputFormat)) {
            melvatroNew.writeRTF(os, false);
            return;
        } else if ("rtfwmf".equalsIgnoreCase(outputFormat)) {
            melvatroNew.writeRTF(os, true);
            return;
        } else if ("png24".equalsIgnoreCase(outputFormat) || "tiff".equalsIgnoreCase(outputFormat) || "png8".equalsIgnoreCase(outputFormat)) {
            // Unset image sizes (-1) default to the HTML width and to a height scaled from the
            // page. The defaults are written back to the fields, so later renders on this instance
            // keep them even if the page settings change.
            if (imageWidth < 0) {
                imageWidth = userSpaceWidth;
            }
            if (imageHeight < 0) {
                imageHeight = MELVATRO.predictPageHeight(
                        pageInsets, pageSize, userSpaceWidth);
            }
            // Only the first page is rendered and only that image is written. The stream is closed
            // here, which the PDF path does not do.
            melvatroNew.outputRange("1");
            melvatroNew.setPageSize(new PageSize(imageWidth, imageHeight, Dimensions.Units.PX));
            byte[][] res = melvatroNew.renderAsImages(outputFormat);
            if (res != null && res.length > 0) {
                os.write(res[0]);
                os.flush();
                os.close();
            }
            return;
        }

        // Margins, HTML width and page size are pushed again from the fields right before writing.
        // The PDF therefore reflects the latest setters and replaces the pixel page size an
        // earlier image render left on the renderer.
        melvatroNew.setPageMargins(new PageMargins(pageInsets.left, pageInsets.top, pageInsets.right, pageInsets.bottom));
        melvatroNew.setHtmlWidth(userSpaceWidth );
        melvatroNew.setPageSize(new PageSize((float)pageSize.getWidth(), (float)pageSize.getHeight(), Dimensions.Units.PT));

        // pdfa is set by generatePdfa or by outputFormat("pdfa"). Formats not matched above,
        // including unknown ones, fall through to PDF output.
        melvatroNew.writePDF(os, (pdfa)?"pdfa":"pdf");
        return;
    }

    // Width and height are in pixels. None of this instance's page, inset or format settings are
    // used.
    public BufferedImage[] renderAsImages(URL url, int width, int height) throws IOException {
        melvatroNew.setPageSize(new PageSize(width, height, Dimensions.Units.PX));
        melvatroNew.readHTML(url);
        return melvatroNew.renderAsImages();
    }
    // The bytes are produced in the platform file.encoding, or ISO8859_1 if it cannot be read.
    // This overwrites any encoding set earlier on this instance.
    public BufferedImage[] renderAsImages(StringReader isr, URL base, int width, int height) throws IOException {
        if (isr == null) {
            throw new InvalidParameterException("input stream reader is null");
        }
        try {
            this.encoding = System.getProperty(FILE_ENCODING, ISO8859_1);
        } catch (Throwable e) {
            this.encoding = ISO8859_1;
        }
        InputStream ins = readerToStream(isr);

        melvatroNew.setPageSize(new PageSize(width, height, Dimensions.Units.PX));
        melvatroNew.readHTML(ins, base);
        return melvatroNew.renderAsImages();
    }

    private InputStream readerToStream(Reader isr) throws IOException, UnsupportedEncodingException {
        // Reads 0x2000 = 8192 chars at a time. The whole document is held in memory, first as a
        // string and then as bytes.
        char[] charBuffer = new char[0x2000];
        StringBuilder builder = new StringBuilder();
        int numCharsRead;
        while ((numCharsRead = isr.read(charBuffer, 0, charBuffer.length)) != -1) {
            builder.append(charBuffer, 0, numCharsRead);
        }
        // Characters are re-encoded with the same encoding that is passed to readHTML, or UTF8
        // when none is set. An unsupported name throws UnsupportedEncodingException, and
        // characters the charset cannot map become its replacement bytes.
        InputStream ins = new ByteArrayInputStream(
                builder.toString().getBytes((encoding == null) ? UTF8 : encoding));
        isr.close();
        // Closing a ByteArrayInputStream has no effect, so the returned stream is still readable.
        ins.close();
        return ins;
    }

    private InputStream readerToStream(Reader[] isrs)
            throws IOException, UnsupportedEncodingException {
        char[] charBuffer = new char[0x2000];
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < isrs.length; i++) {
            Reader isr = isrs[i];
            int numCharsRead;
            while ((numCharsRead = isr.read(charBuffer, 0, charBuffer.length)) != -1) {
                builder.append(charBuffer, 0, numCharsRead);
            }
            // Each reader is closed as soon as it is drained.
            isr.close();
            // Markers go only between documents, so three readers get two page breaks.
            if (i < isrs.length - 1) {
                builder.append("<melvatro:page.break>");
            }
        }
        InputStream ins = new ByteArrayInputStream(
                builder.toString().getBytes((encoding == null) ? UTF8 : encoding));
        ins.close();
        return ins;
    }

    /**
     * Returns HTML representation of a legacy header or footer config.
     *
     * @param header if <code>true</code>, constructed HTML is for a header, otherwise
     *               it's for a footer
     * @return an HTML representation of a page mark system object
     */
    public static String legacyHeaderToHtml(PD4PageMark mark, boolean header) {
        // Returns null when there is no mark, or when the mark has zero height and no watermark.
        // In that case a background color or image alone is not emitted.
        if (mark == null || (mark.getAreaHeight() == 0 && mark.getWatermarkUrl() == null)) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        String wm = mark.getWatermarkUrl();
        if (wm != null) {
            String size = "width: 100%; height: 100%; ";
            String box = size + "left: 0px; top: 0; ";
            if (mark.getWatermarkBounds() != null) {
                Rectangle r = mark.getWatermarkBounds();
                // Bounds values are written without units.
                size = "width: " + r.width + "; height: " + r.height + "; ";
                box = size + "left: " + r.x + "; top: " + r.y + "; ";
            }
            String opacity = "";
            // An opacity rule is written only below 100.
            if (mark.getWatermarkOpacity() < 100) {
                opacity = "opacity: " + mark.getWatermarkOpacity() + "%; ";
            }
            result
                    .append("<melvatro:watermark style=\"")
                    .append(opacity)
                    .append(box)
                    .append(
                            " media: screen, print;\" scope=\"1+\">\n")
                    .append("<div style=\"")
                    .append(size)
                    .append("\"><img src=\"")
                    .append(wm)
                    .append("\" width=\"100%\"/></div>\n")
                    .append("</melvatro:watermark>\n");
        }
        String bgurl = mark.getPageBackgroundImageUrl();
        Color c = mark.getPageBackgroundColor();
        if (bgurl != null || c != null) {
            String bg = "";
            if (c != null) {
                bg = "background-color: rgb("
                        + c.getRed() + ", "
                        + c.getGreen() + ", "
                        + c.getBlue() + "); ";
            }
            result.append("<melvatro:page.background>\n<div style='width: 100%; height: 100%;").append(bg).append("'>");
            if (bgurl != null) {
                result.append("<img src=\"").append(bgurl).append("\" width=\"100%\" height=\"100%\"/>");
            }
            result.append("</div>\n</melvatro:page.background>\n");
        }
        // A zero-height mark with a watermark yields only the watermark and background markup,
        // with no header or footer element.
        if (mark.getAreaHeight() == 0) {
            return result.toString();
        }
        // An explicit HTML template from getHtmlTemplate(1) is used as is, without a height
        // attribute.
        String heightAttr = "";
        String tpl = mark.getHtmlTemplate(1);
        if (tpl == null) {
            String title = mark.getTitleTemplate(1);
            String pgnr = mark.getPageNumberTemplate(1);
            int titleAlignment = mark.getTitleAlignment();
            int pgnrAlignment = mark.getPageNumberAlignment();
            Color color = mark.getColor();
            Font font = mark.getFont(1);
            int fontSize = mark.getFontSize();
            int height = mark.getAreaHeight();
            // Zero height has already returned above, so the attribute is added for positive
            // heights only; a negative height gets none.
            if (height >= 0) {
                heightAttr = " style=\"height: " + height + "px;\"";
            }
            // With neither a title nor a page number template, null is returned and any watermark
            // or background markup built above is dropped.
            if (title == null && pgnr == null) {
                return null;
            }
            if (title == null) {
                title = "";
            }
            if (pgnr == null) {
                pgnr = "";
            }
            String left = "";
            String center = "";
            String right = "";
            // alignment: 0 - left, 1 - center, 2 - right
            switch (titleAlignment) {
                case PD4PageMark.CENTER_ALIGN:
                    center += title;
                    break;
                case PD4PageMark.LEFT_ALIGN:
                    left += title;
                    break;
                case PD4PageMark.RIGHT_ALIGN:
                    right += title;
                    break;
            }
            // Alignment values other than 0, 1 and 2 drop the title or page number. The page
            // number is always preceded by a space, even in an otherwise empty cell.
            switch (pgnrAlignment) {
                case PD4PageMark.CENTER_ALIGN:
                    center += " " + pgnr;
                    break;
                case PD4PageMark.LEFT_ALIGN:
                    left += " " + pgnr;
                    break;
                case PD4PageMark.RIGHT_ALIGN:
                    right += " " + pgnr;
                    break;
            }
            String style = "";
            if (font != null) {
                style += "font-family: " + font.getFamily() + "; ";
            }
            if (color != null) {
                // OR-ing in 0x1000000 forces seven hex digits, so dropping the first one keeps the
                // leading zeros. For example, pure blue 0x0000FF becomes "10000ff" and then
                // "0000ff".
                String hexString = Integer.toHexString((color.getRGB() & 0xFFFFFF) | 0x1000000);
                style += "color: #" + hexString.substring(1) + "; ";
            }
            style += "font-size: " + fontSize + "px; ";

            // The three cells take 33 + 33 + 34 = 100% of the width.
            tpl = "<table width=100% border=0 style=\"" + style + "\">\n"
                    + "<tr>\n"
                    + "<td width=33% style=\"" + style + "\">"
                    + left + "</td>"
                    + "<td align=center width=33% style=\"" + style + "\">"
                    + center + "</td>"
                    + "<td width=34% align=right style=\"" + style + "\">"
                    + right + "</td>\n"
                    + "</tr>\n"
                    + "</table>";
        }
        if (header) {
            result.append("<melvatro:page.header" + heightAttr + ">" + tpl + "</melvatro:page.header>");
        } else {
            result.append("<melvatro:page.footer" + heightAttr + ">" + tpl + "</melvatro:page.footer>");
        }
        return result.toString();
    }

    private void cleanupState() {
        isr = null;
        os = null;
        base = null;
        urls = null;
        dynamicParams = null;
        callParameters.append("% .\n");
        encoding = null;
        extraProperties = null;
        // The cache the render read with, set with setCache or its own, may be handed on.
        FileCache readCache = reusedCache != null ? reusedCache : melvatroNew.getFileCache();
        if (readCache != null) {
            readCache.cleanInlineResources();
        }
    }

    /**
     * Does nothing.
     *
     * @param msg debug message
     */
    public static void debug(String msg) {
    }

    // helper methods

    /**
     * Method translates measured in millimeters value into points (1/72").
     *
     * @param millimeters length number
     * @return length in points (rounded to integer)
     */
    public final static int translate(int millimeters) {
        // One millimeter is 72/25.4 ≈ 2.835 points. Adding 0.5 before the cast rounds half up for
        // non-negative input: 210 → 595.35 + 0.5 → 595, and 297 → 841.995 + 0.5 → 842. Negative
        // input truncates toward zero instead.
        return (int) (millimeters * 2.835 + 0.5);
    }

    // Returns a swapped copy only; pass it to setPageSize for it to take effect.
    public Dimension changePageOrientation(Dimension pageSize) {
        return new Dimension(pageSize.height, pageSize.width);
    }

    // Points per HTML pixel across the usable width. For a 595-point page with the default insets
    // (left 50, right 25) and width 640, the scale is 520 / 640 = 0.8125. Usable width is clamped
    // to 1 point so narrow pages still give a positive scale when userSpace is positive.
    public final static float predictScale(Insets pageInsets, Dimension pageSize,
                                           int userSpace) {
        int pageWidthInPoints = pageSize.width;
        int effPageWidth = pageWidthInPoints - pageInsets.left
                - pageInsets.right;
        if (effPageWidth < 1) {
            effPageWidth = 1;
        }
        return effPageWidth / (float) userSpace;
    }

    // HTML height that fills the usable page height at that scale. For an 842-point page with top
    // and bottom insets of 25, it is 792 / 0.8125 = 974.8, which becomes 974. Usable height is
    // clamped to 1 point.
    public final static int predictPageHeight(Insets pageInsets, Dimension pageSize,
                                              int userSpace) {
        int pageHeightInPoints = pageSize.height;
        int effPageHeight = pageHeightInPoints - pageInsets.top
                - pageInsets.bottom;
        if (effPageHeight < 1) {
            effPageHeight = 1;
        }
        float scale = predictScale(pageInsets, pageSize, userSpace);
        if (scale != 0) {
            return (int) (effPageHeight / scale);
        }
        return 0;
    }


    // Known melvatro.* keys are passed to the renderer as strings, and a null value becomes "null".
    // Some keys are dropped, and two set fields of this class. All remaining entries go to
    // setDynamicData, which is called only if at least one remains. legacy.rtl.mode other than
    // "true" and header.height.limit other than "false" also end up there. The header.height.limit
    // test casts its value to String, so a non-String value throws ClassCastException. A null map
    // does nothing.
    public void setDynamicParams(Map params) {
        if (params != null) {
            Map<String,String> map = new HashMap<String,String>();
            Iterator ii = params.keySet().iterator();
            while (ii.hasNext()) {
                Object s = ii.next();
                if ("melvatro.sessionid.append".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                }  else
                if ("melvatro.cache.enable".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                }  else
                if ("melvatro.document.date".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                }  else
                if ("melvatro.document.view.mode".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                }  else
                if ("melvatro.extra.resource.loaders".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                }  else
                if ("melvatro.mobile.device.optimize".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                }  else
                if ("melvatro.mobile.device.width".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                }  else
                if ("melvatro.ids.as.destinations".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                }  else
                if ("melvatro.http.proxy".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                }  else
                if ("melvatro.print.dialog.popup".equals(s)) {
                    // ignored
                }  else
                if ("melvatro.basic.authentication".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                }  else
                if ("melvatro.disable.external.attachments".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                } else
                if ("melvatro.allowed.resource.location".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                } else
                if (MELVATRO_COMPRESSION.equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                } else
                if ("melvatro.html.in.dynamic.data".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                } else
                if ("melvatro.legacy.rtl.mode".equals(s) && "true".equals(params.get(s))) {
                    // ignored.
                } else
                if ("melvatro.generate.tooltips".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                } else
                if ("melvatro.initial.page.number".equals(s)) {
                    // A value that does not parse as an integer leaves initialPageNumber
                    // unchanged.
                    try {
                        String pn = params.get(s).toString();
                        initialPageNumber = Integer.parseInt(pn);
                    } catch (Exception e) {
                        // ignore
                    }
                } else
                if ("melvatro.http.request.dispatcher".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                } else
                if ("melvatro.image.repository".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                } else
                if ("melvatro.cache.images.in.tmp.dir".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                } else
                if ("melvatro.media.type.print".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                } else
                if ("melvatro.fix.20130116".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                } else
                if ("melvatro.css.import.directive".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                } else
                if ("melvatro.force.rtl".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                } else
                if ("melvatro.background.as.patterns".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                } else
                if ("melvatro.stylesheets.to.omit".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                } else
                if ("melvatro.enable.http.errors".equals(s)) {
                    melvatroNew.setParam(""+s,""+params.get(s));
                } else
                if ("melvatro.absolute.address.space".equals(s)) {
                    // ignored
                } else
                if ("melvatro.header.height.limit".equals(s)
                        && "false".equalsIgnoreCase((String) params.get(s))) {
                    noHeaderHeightLimit = true;
                } else {
                    // passed on as dynamic data
                    map.put(""+s,""+params.get(s));
                }
            }
            if (!map.isEmpty()) {
                melvatroNew.setDynamicData(map);
            }
        }
    }


    // null means either that there is no value for the key or that the renderer was terminated.
    public Object getLastRenderInfo(String key) {
        try {
            return melvatroNew.getLastRenderInfo(key);
        } catch (ForcedTerminationException e) {
            return null;
        }
    }

    public void outputRange(String pageRanges) {
        melvatroNew.outputRange(pageRanges);
    }

    public void outputFormat(String format) {
        // Any format other than "pdfa" is stored unchecked. Choosing one does not clear pdfa,
        // which only generatePdfa(false) resets.
        if (!"pdfa".equalsIgnoreCase(format)) {
            if (debug && !isPro())
                System.err.println("WARNING: outputFormat() takes no effect in non-Pro MELVATRO versions");
            this.outputFormat = format;
        }
        if ("pdfa".equalsIgnoreCase(format)) {
            if (debug && !pdfaCapable)
                System.err.println("WARNING: outputFormat(PDFA) takes effect only in " +
                        " MELVATRO versions, licensed as DMS or Source Code");
            this.outputFormat = format;
            this.pdfa = true;
        }
    }

    public void outputFormat(String format, int width, int height) {
        // Image sizes below 32 pixels are raised to 32.
        this.imageWidth = Math.max(32, width);
        this.imageHeight = Math.max(32, height);
        outputFormat(format);
    }

    public void addMetadata(String name, String value, boolean hidden) {
        melvatroNew.addMetadata(name, value, hidden);
    }

    public void clearCache() {
        // FileCache.clearCache is a static call, not tied to this instance.
        FileCache.clearCache();
        melvatroNew.terminate();
        reusedCache = null;
    }

    // The wrapped cache is the one set with setCache, else the one the last render read with
    // (null before the first render).
    public PD4Cache getCache() {
        PD4Cache c = new PD4Cache();
        c.setCache(reusedCache != null ? reusedCache : melvatroNew.getFileCache());
        return c;
    }

    public void setCache(PD4Cache cacheWrapper) {
        // A null wrapper leaves the current cache in place.
        if (cacheWrapper == null)
            return;
        reusedCache = cacheWrapper.getCache();
    }


    public void monitorProgress(PD4ProgressListener listener) {
        melvatroNew.monitorProgressWith(listener);
    }

    public static class StatusMessage extends com.melvatro.StatusMessage {
        public StatusMessage(int stage, int pages, String details) {
            super(stage, pages, details);
        }
    }
}
