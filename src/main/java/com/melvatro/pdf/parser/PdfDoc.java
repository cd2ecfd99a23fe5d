/*
 * Loads an existing PDF from bytes or builds a new one page by page, then serializes it, alone,
 * merged with a second document, or with a second document's pages drawn over or under its own. A
 * loaded document goes through loadDocument, which reads the header, locates startxref, parses the
 * cross-reference into xref, and then caches the catalog, info and encryption dictionaries. A new
 * document gets a catalog and an empty page tree at construction and grows through startNewPage.
 * Page lookups share the lazily built pagesArray cache, which deletePage and the write paths rely
 * on. Writing renumbers the objects in use, writes each one while recording its byte offset by
 * number, and builds the xref table and trailer from those offsets.
 */
package com.melvatro.pdf.parser;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.fonts.FontCache;
import com.melvatro.pdf.builder.PdfDocumentBuilder;
import com.melvatro.pdf.builder.PdfPageObject;
import com.melvatro.pdf.builder.PdfPagesObject;
import com.melvatro.pdf.builder.WatermarkObject;
import com.melvatro.pdf.parser.obj.Array;
import com.melvatro.pdf.parser.obj.Bool;
import com.melvatro.pdf.parser.obj.Dict;
import com.melvatro.pdf.parser.obj.DictObject;
import com.melvatro.pdf.parser.obj.Id;
import com.melvatro.pdf.parser.obj.Int;
import com.melvatro.pdf.parser.obj.Name;
import com.melvatro.pdf.parser.obj.NewStreamObject;
import com.melvatro.pdf.parser.obj.Obj;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.Real;
import com.melvatro.pdf.parser.obj.Ref;
import com.melvatro.pdf.parser.obj.Str;
import com.melvatro.pdf.parser.obj.StreamObject;
import com.melvatro.pdf.parser.stream.Stream;
import com.melvatro.util.Base;
import com.melvatro.util.Commons;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;


/**
 * Document version and document header manipulations go here
 * Data may be loaded from an external file or a new PDF is to be created
 */
public class PdfDoc extends Base {

    /**
     * Text literal that finalizePages draws on each page when its eval flag is set. It is embedded
     * as a PDF string operand, so it keeps its enclosing parentheses.
     */
    private static final String WATERMARK = "(melvatro evaluation copy. visit http://vendor.example)";
    /**
     * Object table of this document. It is parsed from the input in loadDocument or built in the
     * new-document constructor, and it serves every fetch, add and renumbering. The write methods
     * also read a second document's table directly through this field.
     */
    public Objects xref;
    /**
     * Raw input bytes of a loaded document, and null for a new one. checkHeader, getStartXRef and
     * getLinearization move its position while scanning.
     */
    private Stream stream;

    /**
     * PDF/A flags. When either is set, both encrypting write methods skip encryption and
     * createColorspaceStruct adds calibrated default colour spaces.
     */
    public boolean pdfa1a, pdfa1b;

    /**
     * Read by getStartXRef and getMainXRefEntriesOffset. When it is null, they fall back to the
     * end-of-file startxref scan and to an offset of 0.
     */
    private Linearization linearization;
    /**
     * Written into the %PDF- header line. checkHeader replaces it with the version read from a
     * loaded file.
     */
    public String pdfFormatVersion = "1.5"; // default value
    /**
     * Catalog dictionary. The constructor creates it for a new document and loadDocument fetches
     * it from the trailer for a loaded one. The written trailer references it as /Root.
     */
    public Dict rootObj;
    /**
     * Document information dictionary, written as /Info in the trailer. setInfo creates it on
     * demand when it is null.
     */
    private Dict infoObj;
    /**
     * Encryption dictionary of the loaded file. loadDocument caches it through getEncrypt, and
     * getPermissions reads its /P entry.
     */
    private Dict encryptor;

    /**
     * Source of runtime properties for the new-document constructor and getRuntimeProperty. It may
     * be null, in which case those lookups give defaults or null.
     */
    public FontCache fontCache;
    /**
     * True only when the melvatro.compression property equals "false", in any letter case. An
     * absent property leaves compression on.
     */
    public boolean noCompress;

    /**
     * Rotation of the page started last. startPageMarkupMode passes this value on to the page.
     */
    protected boolean rotated;
    /**
     * Cache of page dictionaries in document order, filled by the first getNumPages call. getPage
     * indexes into it and deletePage removes entries from it.
     */
    private List pagesArray;
    /**
     * Cached metadata text. Once getMetadata has read it, later calls return this value without
     * reading the stream again.
     */
    public String metadata;
    /**
     * Version string given to the constructor. The overlay write puts it into the Producer entry.
     */
    private String version;

    /**
     * Set by loadDocument after a successful parse, so the parse runs at most once.
     */
    private boolean loaded;
    /**
     * Page that startNewPage created last. The page-level helpers below forward their calls to it.
     */
    protected PdfPageObject currentPage;

    /**
     * Watermark objects whose images getImageRefs adds to this document's image references.
     */
    protected HashMap<String, WatermarkObject> watermarks;

    public boolean watermarkOutputMode;

    /**
     * True for documents built from scratch. loadDocument does nothing for them, and the write
     * methods give them a fresh CreationDate.
     */
    protected boolean newDocument = false;
    /**
     * Structure id handed to each new page. startNewPage post-increments it, so pages get 0, 1, 2
     * and so on.
     */
    protected int pageStructIdCounter;

    /**
     * Wraps the bytes in a Stream and delegates. Parsing happens later, in loadDocument.
     */
    public PdfDoc(byte[] bytes, String password, String version) throws IOException {
        this(new Stream(bytes), password, version);
    }

    /**
     * Only prepares the object table with the password, and leaves the parse to loadDocument. An
     * empty stream is rejected with IOException before any field is set.
     */
    public PdfDoc(Stream stream, String password, String version) throws IOException {
        if (stream.length > 0) {
            this.version = version;
            this.stream = stream;
            xref = new Objects(stream, password);
        } else {
            throw new IOException("stream must have data");
        }
    }

    /**
     * Builds an empty new document without a font cache, so every runtime property takes its
     * default.
     */
    public PdfDoc(String version) {
        this(version, null);
    }

    /**
     * Order matters here. Runtime properties are read first, and the catalog gets Type, PageLayout
     * and Lang. Only then is the object table created around rootObj and infoObj. After that, an
     * empty Pages node is added to the table and referenced from the catalog as /Pages.
     */
    public PdfDoc(String version, FontCache fontCache) {

        newDocument = true;

        // Falls back to an empty Properties object when there is no font cache or it has no
        // properties, so the lookups below return their defaults.
        Properties params = (fontCache != null && fontCache.fileCache.runtimeProperties != null) ?
                fontCache.fileCache.runtimeProperties : new Properties();

        infoObj = new DictObject(xref);
        rootObj = new DictObject(xref);

        noCompress = "false".equalsIgnoreCase(params.getProperty("melvatro.compression"));
        // Page layout defaults to SinglePage. Any value outside the six names below is also
        // replaced by SinglePage, so the catalog always receives one of them.
        String layout = params.getProperty("melvatro.document.view.mode", "SinglePage");
        if (!layout.equals("SinglePage")
                && !layout.equals("OneColumn")
                && !layout.equals("TwoColumnLeft")
                && !layout.equals("TwoColumnRight")
                && !layout.equals("TwoPageLeft")
                && !layout.equals("TwoPageRight")) {
            layout = "SinglePage";
        }

        rootObj.set("Type", new Name("Catalog"));
        rootObj.set("PageLayout", new Name(layout));
        // Field initializers run before this constructor body, so lang already holds "en" here,
        // although it is declared further down.
        rootObj.set("Lang", new Str(lang));


        this.version = version;
        this.fontCache = fontCache;
        // The Pages node is added after Objects exists, so it gets a number in this table. /Pages
        // then points to that number with generation 0.
        xref = new Objects(this, rootObj, infoObj);
        PdfPagesObject po = new PdfPagesObject(xref);
        xref.add(po);
        rootObj.set("Pages", new Ref(xref.getId(po.id.num, 0), xref));
    }

    /**
     * Catalog language. setLang keeps the /Lang entry in step with it.
     */
    protected String lang = "en";

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        // A null or unchanged value leaves the catalog alone, so repeating the same language
        // creates no new /Lang string.
        if (lang != null && !this.lang.equals(lang)) {
            this.lang = lang;
            rootObj.set("Lang", new Str(lang));
        }
    }

    /**
     * Appends a page to the document's Pages node and makes it the drawing target. The previous
     * page's stream is packed first. The new page gets the next structure id, is registered in
     * xref and added to the Pages node, and receives a fresh content stream. Throws when the
     * catalog has no /Pages reference or that reference resolves to nothing.
     */
    public PdfPageObject startNewPage(PageSize pageSize, PageMargins pageMargins, boolean rotated,
                                      float scale, float headerHeight, float footerHeight, float footnotesHeight) throws InvalidPdfFileFormatException {

        this.rotated = rotated;
        Ref r = (Ref) rootObj.get("Pages");

        if (r != null) {
            PdfPagesObject o = (PdfPagesObject) xref.fetchIfRef(r);
            if (o != null) {

                // The current stream is packed only when it holds either a stream or raw bytes. An
                // empty stream is left as it is.
                if (currentStream != null &&
                        ((currentStream.stream != null) || (currentStream.bytes != null))) {
                    currentStream.pack(this);
                }

                PdfPageObject page = new PdfPageObject(xref, pageSize, pageMargins, rotated,
                        scale, headerHeight, footerHeight, footnotesHeight, pageStructIdCounter++, this);
                xref.add(page);
                o.addPage(page);
                currentPage = page;

                NewStreamObject nso = new NewStreamObject(xref);
                xref.add(nso);
                currentPage.addContent(nso);
                // currentStream is read from the page after addContent, so the page decides which
                // stream object later drawing goes to.
                currentStream = currentPage.stream;

                return currentPage;
            }
            // Reached when /Pages resolves to null. The throw below handles a catalog with no
            // /Pages entry at all.
            throw new InvalidPdfFileFormatException("Missing /Pages object");
        }
        throw new InvalidPdfFileFormatException("Missing /Pages object reference");
    }

    /**
     * Pushes a paint context, sets the clip path and modifies the CTM on the current page, in that
     * order. endCurrentPaintMode pops a paint context.
     */
    public void adjustPageScaleParams() {
        currentPage.pushPaintContext();
        currentPage.setClipPath();
        currentPage.modifyCTM(false);
    }

    public void setScale(float scale) {
        if (currentPage != null) {
            currentPage.setScale(scale);
        }
    }

    /**
     * The page receives the rotation stored by the last startNewPage call.
     */
    public void startPageMarkupMode(boolean bgmode, boolean rotated) {
        if (currentPage == null) {
            return;
        }
        currentPage.startPageMarkupMode(bgmode, this.rotated);
    }

    public void endCurrentPaintMode() {
        if (currentPage == null) {
            return;
        }
        currentPage.popPaintContext();
    }

    /**
     * Loads this document, then the other one with its object numbering starting at this
     * document's counter, so the two sets of object numbers do not overlap.
     */
    public void merge(PdfDoc other, boolean append) throws Exception {
        loadDocument(0, false);
        other.loadDocument(this.getObjectCounter(), false);
    }


    /**
     * Loads with object numbering starting at 0.
     */
    public void loadDocument(boolean recovery) throws IOException {
        loadDocument(0, recovery);
    }

    /**
     * Parses a loaded file once, in this order: header, startxref, then the cross-reference
     * starting from startObjectCounter. Afterwards the root and info dictionaries are fetched, an
     * empty info dictionary is created when the file has none, both are registered in xref, and
     * the encryption dictionary is cached. Calls on a new or already loaded document return at
     * once.
     */
    public void loadDocument(int startObjectCounter, boolean recovery) throws IOException {
        if (!loaded && !newDocument) {

            checkHeader();
            parseStartXRef(getStartXRef());
            boolean parseResult = false;
            try {
                // startObjectCounter lets the second document in a merge number its objects after
                // those of the first.
                xref.parse(startObjectCounter, recovery);
                parseResult = true;
            } catch (PasswordException e) {
                // Rethrown unchanged, so callers can tell a wrong password from a damaged file.
                // Every other failure is logged and rethrown as InvalidPdfFileFormatException.
                throw e;
            } catch (Exception e) {
                Util.warn(e.getMessage());
                e.printStackTrace();
                throw new InvalidPdfFileFormatException("cannot read the cross-reference: " + e.getMessage());
            }

            if (parseResult) {
                rootObj = getDocumentRoot();
                infoObj = getDocumentInfo();
                if (infoObj == null) {
                    infoObj = new DictObject(xref);
                }

                // Both dictionaries are added explicitly, which also registers an info dictionary
                // that was created here because the file lacked one.
                xref.add(rootObj);
                xref.add(infoObj);

                encryptor = getEncrypt();

                loaded = true;
            }
        }
    }


    /**
     * @param pageIndex -page number starting from 0  to (number of pages -1)
     * @param boxName   - box name: one of "ArtBox" or "BleedBox" or "TrimBox" or "MediaBox" or "CropBox" or "BBox"
     * @return - array of float[4] containing (llx,lly,urx,ury)
     * @throws InvalidPdfFileFormatException -  if page dict or box definition is not a valid PDF entity
     * @throws IOException                   - in case of IO error
     */
    public float[] getPageBox(int pageIndex, String boxName)
            throws InvalidPdfFileFormatException, IOException {

        String[] allowedNames = new String[]{"ArtBox", "BleedBox", "TrimBox", "MediaBox", "CropBox", "BBox"};

        // result doubles as a flag. It stays null for an unknown box name, which returns null at
        // once. The name check ignores letter case.
        float[] result = null;
        for (String n : allowedNames) {
            if (n.equalsIgnoreCase(boxName)) {
                result = new float[4];
                break;
            }
        }
        if (result == null) {
            return null;
        }

        // An out-of-range page index returns the freshly allocated array, which holds four zeros,
        // not null.
        Dict po = getPage(pageIndex);
        if (po == null) {
            return result;
        }

        PdfObject bbox = po.getObject(boxName);

        // Boxes can be inherited, so the loop climbs Parent links while each ancestor has Type
        // Page or Pages. When the chain ends without the box, the result is null.
        while (bbox == null) {
            po = getPageParent(po);
            if (po == null) {
                result = null;
                break;
            } else {
                bbox = po.getObject(boxName);
            }
        }

        if (result == null) {
            return null;
        }

        // Only an array made entirely of numbers is accepted, and its first four values are
        // copied, so [0 0 612 792] gives {0, 0, 612, 792}. Any other value returns null.
        if (bbox instanceof Array && ((Array) bbox).isAllNumbers()) {
            result[0] = ((com.melvatro.pdf.parser.obj.Number) ((Array) bbox).get(0)).getValue();
            result[1] = ((com.melvatro.pdf.parser.obj.Number) ((Array) bbox).get(1)).getValue();
            result[2] = ((com.melvatro.pdf.parser.obj.Number) ((Array) bbox).get(2)).getValue();
            result[3] = ((com.melvatro.pdf.parser.obj.Number) ((Array) bbox).get(3)).getValue();
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Plain save with no second document, no password and permissions -1, which leaves encryption
     * off.
     */
    public void write(OutputStream out) throws IOException {
        write(out, null, false, null, -1);
    }

    /**
     * Save without a second document. Encryption is turned on when password is non-null or
     * permissions is positive.
     */
    public void write(OutputStream out, String password, int permissions) throws IOException {
        write(out, null, false, password, permissions);
    }

    /**
     * Writes this document with the pages of otherDocument drawn over the pages chosen by
     * overlayScope, or drawn under them when underlay is set. Each overlay page gets a single new
     * content stream and resource dictionaries whose keys are renamed with a short numeric prefix,
     * so they can join a destination page's resources without clashing. Overlay pages are reused
     * in a cycle across the chosen pages. Objects of both documents are then renumbered and
     * written, followed by the xref table and trailer.
     */
    public void write(OutputStream out, PdfDoc otherDocument, boolean[] overlayScope, int overlayOpacity,
                      boolean underlay, String password, int permissions) throws IOException {

        // otherDocument is required here. overlayScope needs an entry for each page of this
        // document, because the merge loop indexes it by page number.
        if (otherDocument == null) {
            throw new IOException("Runtime Error: a document to overlay is missing");
        }

        Crypto.CipherTransform cipher = null;
        byte[] fingerprint = getFingerprint();

        Dict encryptionDict = null;
        boolean strongEncryption = true;

        // Encryption is set up only when a password is given and neither PDF/A flag is set.
        // strongEncryption is fixed to true, so method 2 with a 128-bit key is used. The
        // encryption dictionary is registered before renumbering, so it gets a number like any
        // other object.
        if ((password != null) && !(this.pdfa1a | this.pdfa1b)) {
            int method = 2;
            int keyLength = 128;
            if (!strongEncryption) {
                method = 1;
                keyLength = 40;
            }
            encryptionDict = new DictObject(xref);

            xref.add(encryptionDict);
            xref.newEncrypt = new Crypto.CipherTransformFactory(encryptionDict, fingerprint, password, permissions, method, keyLength);
        }

        if (this.newDocument) {
            setCreationDate();
        }

        String prefix1 = "";
        // Renaming prefix: the millisecond clock plus 500 as decimal text with a trailing hyphen,
        // of which substring(7) keeps the tail. For a 13-digit clock value the text has 14
        // characters, so the prefix is its last 6 digits plus the hyphen, such as 123456-.
        String prefix2 = String.valueOf(System.currentTimeMillis() + 500).concat("-");
        prefix2 = prefix2.substring(7);

        // noPrefix stays true for the whole method, so updateDestinationName leaves destination
        // names unchanged here.
        boolean noPrefix = true;

        // The Producer entry is a fixed label followed by the version given to the constructor.
        setInfo("Producer", "MELVATRO " + version);

        // CountingStream tracks the bytes written, so each object's start offset and the start of
        // the table can be recorded.
        out = new CountingStream(out);
        HashMap<Integer, Long> objects = new HashMap<Integer, Long>();
        try {
            // The header is the %PDF- line with the current format version, followed by a %
            // comment line made of the fixed bytes in sign, which end with a line feed.
            byte[] prx = ("%PDF-" + getPdfFormatVersion() + "\n%").getBytes("ISO8859_1");
            byte[] sign = new byte[]{(byte) 0xC7, (byte) 0xE5, (byte) 0xF4, (byte) 0xE5, (byte) 0xF0, (byte) 0x0A};
            out.write(prx, 0, prx.length);
            out.write(sign, 0, sign.length);
        } catch (UnsupportedEncodingException e1) {
            // ignore
        }

        // duplicates is filled with those images of the overlay document that match image
        // references of this document. The touch calls below receive the same map.
        HashMap duplicates = new HashMap();
        HashSet mainImages = this.getImageRefs();
        if (mainImages.size() > 0) {
            otherDocument.findImageDuplicates(mainImages, duplicates);
        }

        // When this document has no URI base but the other has one, the other's base is adopted:
        // the whole URI dictionary when this catalog has none, otherwise just its Base entry. A
        // failure in this step is only logged.
        try {
            Dict mainRoot = this.getDocumentRoot();
            Dict otherRoot = otherDocument.getDocumentRoot();
            Dict mainUri = (Dict) mainRoot.xref.fetchIfRef(mainRoot.get("URI"));
            Dict otherUri = (Dict) otherRoot.xref.fetchIfRef(otherRoot.get("URI"));
            Str mainBase = null;
            Str otherBase = null;

            if (mainUri != null) {
                mainBase = (Str) mainUri.get("Base");
            }

            if (otherUri != null) {
                otherBase = (Str) otherUri.get("Base");

                if ((mainBase == null) && (otherBase != null)) {
                    if (mainUri == null) {
                        mainRoot.set("URI", otherUri);
                    } else {
                        mainUri.set("Base", otherBase);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Util.info("Cannot get number of pages of merged document");
        }


        try {

            int ovlCount = otherDocument.getNumPages();
            // Fills pagesArray before this document's pages are fetched by index below.
            if (this.pagesArray == null) {
                this.getNumPages();
            }

            // The resource sub-dictionaries and annotations of each overlay page are kept in
            // parallel arrays indexed like the overlay pages, so the second loop can pick them by
            // ptr.
            DictObject[] fontSrc = new DictObject[ovlCount];
            DictObject[] imgSrc = new DictObject[ovlCount];
            DictObject[] gstateSrc = new DictObject[ovlCount];
            DictObject[] shadingSrc = new DictObject[ovlCount];
            DictObject[] patternSrc = new DictObject[ovlCount];
            DictObject[] colorspaceSrc = new DictObject[ovlCount];
            DictObject[] resSrc = new DictObject[ovlCount];
            Array[] annotsSrc = new Array[ovlCount];

            Ref streamSaveObj = null;
            Ref streamRestoreObj = null;
            NewStreamObject ns;

            // For an overlay, two small shared streams holding q and Q are created in the other
            // document's table. They later bracket each destination page's own content, so its
            // graphics-state changes are restored before the overlay is drawn.
            if (!underlay) {
                ns = new NewStreamObject(otherDocument.xref, true);
                otherDocument.xref.add(ns);
                ns.bytes = "q\n".getBytes();
                streamSaveObj = new Ref(ns.id, otherDocument.xref);

                ns = new NewStreamObject(otherDocument.xref, true);
                otherDocument.xref.add(ns);
                ns.bytes = "Q\n".getBytes();
                streamRestoreObj = new Ref(ns.id, otherDocument.xref);
            }

            String ovlContent[] = new String[ovlCount];
            NewStreamObject[] nso = new NewStreamObject[ovlCount];
            Ref[] nsoref = new Ref[ovlCount];

            for (int i = 0; i < ovlCount; i++) {
                PdfPageObject ovl = otherDocument.getPage(i);

                if (ovl == null) {
                    throw new IOException("Runtime Error: overlay data structure is inconsistent");
                }

                // A page without Resources gets an empty dictionary, so the entries added below
                // have a place to go.
                resSrc[i] = (DictObject) ovl.getObject("Resources");

                if (resSrc[i] != null) {
                    PdfObject o = resSrc[i].get("Font");
                    fontSrc[i] = (DictObject) ovl.xref.fetchIfRef(o);

                    o = resSrc[i].get("XObject");
                    imgSrc[i] = (DictObject) ovl.xref.fetchIfRef(o);

                    o = resSrc[i].get("ExtGState");
                    gstateSrc[i] = (DictObject) ovl.xref.fetchIfRef(o);

                    o = resSrc[i].get("Shading");
                    shadingSrc[i] = (DictObject) ovl.xref.fetchIfRef(o);

                    o = resSrc[i].get("Pattern");
                    patternSrc[i] = (DictObject) ovl.xref.fetchIfRef(o);

                    o = resSrc[i].get("ColorSpace");
                    colorspaceSrc[i] = (DictObject) ovl.xref.fetchIfRef(o);

                } else {
                    resSrc[i] = new DictObject(otherDocument.xref);
                    ovl.addEntry("Resources", resSrc[i]);
                }

                // Annots is resolved whether it is stored directly or by reference.
                annotsSrc[i] = (Array) ovl.xref.fetchIfRef(ovl.get("Annots"));

                // ovlContent starts as the page's content as a string. It is wrapped and rewritten
                // step by step before it becomes the page's only content stream.
                ovlContent[i] = ovl.getContent();
                String setOpacity = "";
                String resetOpacity = "";

                // Opacity below 255 wraps the content in two graphics-state switches: CA and ca
                // set to overlayOpacity / 255 before the content, so 128 gives about 0.502, and
                // both reset to 1 after it. The page also gets a transparency group.
                if (overlayOpacity < 255) {
                    if (gstateSrc[i] == null) {
                        gstateSrc[i] = new DictObject(otherDocument.xref);
                        resSrc[i].addEntry("ExtGState", gstateSrc[i]);
                    }

                    DictObject group = (DictObject) ovl.xref.fetchIfRef(ovl.get("Group"));
                    if (group == null) {
                        group = new DictObject(otherDocument.xref);
                        group.addEntry("Type", new Name("Group"));
                        group.addEntry("CS", new Name("DeviceRGB"));
                        ovl.addEntry("Group", group);
                    }

                    group.addEntry("I", new Bool(false));
                    group.addEntry("K", new Bool(false));
                    group.addEntry("S", new Name("Transparency"));

                    DictObject setOpacityDict = new DictObject(otherDocument.xref);
                    Real setValue = new Real((float) overlayOpacity / 255f);
                    setOpacityDict.addEntry("CA", setValue);
                    setOpacityDict.addEntry("ca", setValue);
                    otherDocument.xref.add(setOpacityDict);
                    Ref setOpacityRef = new Ref(setOpacityDict.id, otherDocument.xref);
                    setOpacityRef.touch(duplicates);

                    DictObject resetOpacityDict = new DictObject(otherDocument.xref);
                    Real resetValue = new Real(1f);
                    resetOpacityDict.addEntry("CA", resetValue);
                    resetOpacityDict.addEntry("ca", resetValue);
                    otherDocument.xref.add(resetOpacityDict);
                    Ref resetOpacityRef = new Ref(resetOpacityDict.id, otherDocument.xref);
                    resetOpacityRef.touch(duplicates);

                    setOpacity = "Overlay-Set";
                    resetOpacity = "Overlay-Reset";
                    // The two states are added under plain names. prefixDictKeys renames the whole
                    // ExtGState dictionary later, so writing the operators with prefix2 now makes
                    // them match the renamed keys.
                    gstateSrc[i].addEntry(setOpacity, setOpacityRef);
                    gstateSrc[i].addEntry(resetOpacity, resetOpacityRef);

                    setOpacity = "/".concat(prefix2).concat(setOpacity);
                    resetOpacity = "/".concat(prefix2).concat(resetOpacity);

                    ovlContent[i] = setOpacity + " gs\n" + ovlContent[i] + "\n" + resetOpacity + " gs\n";
                }

                // The shift uses the lower-left corner of this document's first-page CropBox. A
                // crop box starting at (36, 36) wraps the content as q, 1 0 0 1 36.0 36.0 cm,
                // content, Q. Without a crop box, only underlays are wrapped in q and Q.
                float[] cropBox = getPageBox(0, "CropBox");
                if (cropBox != null) {
                    ovlContent[i] = "q\n1 0 0 1 " + cropBox[0] + " " + cropBox[1] + " cm\n" + ovlContent[i] + "\nQ";
                } else if (underlay) {
                    ovlContent[i] = "q\n" + ovlContent[i] + "\nQ";
                }


                // The new stream replaces the page's Contents entirely. Its bytes are filled in at
                // the end of the loop, once all renaming is done.
                nso[i] = new NewStreamObject(otherDocument.xref, true);
                otherDocument.xref.add(nso[i]);
                nsoref[i] = new Ref(nso[i].id, otherDocument.xref);
                nsoref[i].touch(duplicates);
                ovl.addEntry("Contents", nsoref[i]);

                // Each resource kind is copied into a fresh dictionary with prefixed keys, and the
                // content string is rewritten to use the new names. The fresh dictionary replaces
                // the old one both in Resources and in the source array the merge loop reads.
                if (fontSrc[i] != null) {
                    DictObject newDict = new DictObject(otherDocument.xref);
                    ovlContent[i] = prefixDictKeys(prefix2, duplicates, fontSrc[i], ovlContent[i], newDict);
                    resSrc[i].addEntry("Font", newDict);
                    fontSrc[i] = newDict;
                }

                if (imgSrc[i] != null) {
                    DictObject newDict = new DictObject(otherDocument.xref);
                    ovlContent[i] = prefixDictKeys(prefix2, duplicates, imgSrc[i], ovlContent[i], newDict);
                    resSrc[i].addEntry("XObject", newDict);
                    imgSrc[i] = newDict;
                }

                if (shadingSrc[i] != null) {
                    DictObject newDict = new DictObject(otherDocument.xref);
                    ovlContent[i] = prefixDictKeys(prefix2, duplicates, shadingSrc[i], ovlContent[i], newDict);
                    resSrc[i].addEntry("Shading", newDict);
                    shadingSrc[i] = newDict;
                }

                if (gstateSrc[i] != null) {
                    DictObject newDict = new DictObject(otherDocument.xref);
                    ovlContent[i] = prefixDictKeys(prefix2, duplicates, gstateSrc[i], ovlContent[i], newDict);
                    resSrc[i].addEntry("ExtGState", newDict);
                    gstateSrc[i] = newDict;
                }

                if (patternSrc[i] != null) {
                    DictObject newDict = new DictObject(otherDocument.xref);
                    ovlContent[i] = prefixDictKeys(prefix2, duplicates, patternSrc[i], ovlContent[i], newDict);
                    resSrc[i].addEntry("Pattern", newDict);
                    patternSrc[i] = newDict;
                }

                if (colorspaceSrc[i] != null) {
                    DictObject newDict = new DictObject(otherDocument.xref);
                    ovlContent[i] = prefixDictKeys(prefix2, duplicates, colorspaceSrc[i], ovlContent[i], newDict);
                    resSrc[i].addEntry("ColorSpace", newDict);
                    colorspaceSrc[i] = newDict;
                }

                // Only Link annotations held by reference are carried over. Direct annotation
                // dictionaries and all other subtypes are dropped.
                if (annotsSrc[i] != null) {
                    Array newAnnots = new Array(otherDocument.xref);
                    Iterator iter = annotsSrc[i].elements.iterator();
                    while (iter.hasNext()) {
                        Obj v = (Obj) iter.next();
                        // 2: indirect reference
                        if (v.getType() == Obj.REF) {
                            PdfObject o = (PdfObject) otherDocument.xref.fetch((Ref) v);
                            // 10: dictionary
                            if (o.getType() == Obj.DICT) {
                                PdfObject st = ((DictObject) o).get("Subtype");
                                if (st != null && "/Link".equals(st.toString())) {
                                    newAnnots.add(v);
                                }
                            }
                        }
                    }
                    newAnnots.touch(duplicates);
                    ovl.addEntry("Annots", newAnnots);
                    annotsSrc[i] = newAnnots;
                }

                // String.getBytes encodes with the platform default charset.
                nso[i].bytes = ovlContent[i].getBytes();

            }

            // count grows only for destination pages in scope, so ptr = count % ovlCount cycles
            // through the overlay pages. With 2 overlay pages and pages 0, 2 and 3 in scope, those
            // pages get overlay pages 0, 1 and 0.
            int count = 0;
            if (ovlCount > 0) {

                for (int i = 0; i < getNumPages(); i++) {
                    if (!overlayScope[i]) {
                        continue;
                    }
                    int ptr = count % ovlCount;

                    PdfPageObject dest = getPage(i);
                    // Resources is fetched through getObject, so a dictionary held by reference is
                    // used as well. A page without one gets an empty dictionary.
                    DictObject resDest = (DictObject) dest.getObject("Resources");
                    if (resDest == null) {
                        resDest = new DictObject(xref);
                        dest.addEntry("Resources", resDest);
                    }

                    // Renamed overlay entries are merged into the destination's matching resource
                    // dictionary, which is created when missing. Empty source dictionaries are
                    // skipped.
                    if (fontSrc[ptr] != null && !fontSrc[ptr].isEmpty()) {
                        DictObject fontDest = getDict(resDest, "Font");
                        if (fontDest == null) {
                            fontDest = new DictObject(xref);
                            resDest.addEntry("Font", fontDest);
                        }
                        fontDest.addAll(fontSrc[ptr], true);
                    }

                    if (imgSrc[ptr] != null && !imgSrc[ptr].isEmpty()) {
                        DictObject imgDest = getDict(resDest, "XObject");
                        if (imgDest == null) {
                            imgDest = new DictObject(xref);
                            resDest.addEntry("XObject", imgDest);
                        }
                        imgDest.addAll(imgSrc[ptr], true);
                    }

                    if (shadingSrc[ptr] != null && !shadingSrc[ptr].isEmpty()) {
                        DictObject shadingDest = getDict(resDest, "Shading");
                        if (shadingDest == null) {
                            shadingDest = new DictObject(xref);
                            resDest.addEntry("Shading", shadingDest);
                        }
                        shadingDest.addAll(shadingSrc[ptr], true);
                    }

                    if (gstateSrc[ptr] != null && !gstateSrc[ptr].isEmpty()) {
                        DictObject gstateDest = getDict(resDest, "ExtGState");
                        if (gstateDest == null) {
                            gstateDest = new DictObject(xref);
                            resDest.addEntry("ExtGState", gstateDest);
                        }
                        gstateDest.addAll(gstateSrc[ptr], true);
                    }

                    if (patternSrc[ptr] != null && !patternSrc[ptr].isEmpty()) {
                        DictObject patternDest = getDict(resDest, "Pattern");
                        if (patternDest == null) {
                            patternDest = new DictObject(xref);
                            resDest.addEntry("Pattern", patternDest);
                        }
                        patternDest.addAll(patternSrc[ptr], true);
                    }

                    if (colorspaceSrc[ptr] != null && !colorspaceSrc[ptr].isEmpty()) {
                        DictObject colorspaceDest = getDict(resDest, "ColorSpace");
                        if (colorspaceDest == null) {
                            colorspaceDest = new DictObject(xref);
                            resDest.addEntry("ColorSpace", colorspaceDest);
                        }
                        colorspaceDest.addAll(colorspaceSrc[ptr], false);
                    }

                    // Link annotations are appended to the destination's Annots array, which is
                    // created when missing.
                    if (annotsSrc[ptr] != null && annotsSrc[ptr].size() > 0) {
                        Array annotsDest = getArray(dest, "Annots");
                        if (annotsDest == null) {
                            annotsDest = new Array(xref);
                            dest.addEntry("Annots", annotsDest);
                        }
                        annotsDest.addAll(annotsSrc[ptr]);
                    }

                    // The destination page also gets a transparency group when opacity is below
                    // 255. A new group dictionary is created in the other document's table.
                    if (overlayOpacity < 255) {
                        DictObject group = getDict(dest, "Group");
                        if (group == null) {
                            group = new DictObject(otherDocument.xref);
                            group.addEntry("Type", new Name("Group"));
                            group.addEntry("CS", new Name("DeviceRGB"));
                            dest.addEntry("Group", group);
                        }

                        group.addEntry("I", new Bool(false));
                        group.addEntry("K", new Bool(false));
                        group.addEntry("S", new Name("Transparency"));
                    }

                    PdfObject target = dest.get("Contents");

                    // A destination page without Contents gets a new empty Contents array.
                    if (target == null) {
                        target = new Array(xref);
                        dest.set("Contents", target);
                    }

                    // A reference is resolved first. A single stream is replaced by a new array
                    // that holds the original reference, and a referenced array is used directly.
                    // A direct array needs no change.
                    switch (target.getType()) {
                        // indirect reference
                        case Obj.REF: {
                            PdfObject o = dest.getObject("Contents");

                            // 11: stream object
                            if (o.getType() == Obj.STREAM) {
                                Array contentsArray = new Array(o.xref);
                                contentsArray.add(target);
                                dest.set("Contents", contentsArray);
                                target = contentsArray;
                            }

                            // 9: array
                            if (o.getType() == Obj.ARRAY) {
                                target = o;
                            }

                            break;
                        }
                    }

                    // Underlay puts the overlay stream first, so it is drawn before the page's own
                    // content. Overlay puts q first, then appends Q and the overlay stream, giving
                    // q, the original streams, Q, overlay.
                    if (underlay) {
                        ((Array) target).add(0, nsoref[ptr]);
                    } else {
                        ((Array) target).add(0, streamSaveObj);
                        ((Array) target).add(streamRestoreObj);
                        ((Array) target).add(nsoref[ptr]);
                    }

                    count++;
                }

            }

        } catch (InvalidPdfFileFormatException e) {
            // A failure here ends the method after the header only; no objects, table or trailer
            // are written, and the error is passed to the caller.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage(), e);
        }


        // This document is numbered from 1 with root and info touched. The other document
        // continues from the returned counter and leaves out its own root, info and any Catalog,
        // so those get no number.
        int counter = this.reorderObjects(1, duplicates, true);
        counter = otherDocument.reorderObjects(counter, duplicates, false);

        // Only this document's page streams get their prefix in the overlay write.
        this.prefixPageStreams();

        // Objects are written in the key order of xref.ids. Each write records its offset under
        // the object's number in objects.
        Map map = new TreeMap(this.xref.ids);
        Iterator iter = map.entrySet().iterator();

        PdfObject o = null;

        while (iter.hasNext()) {
            Map.Entry item = (Map.Entry) iter.next();
            Id id = (Id) item.getValue();

            if (!id.inUse) {
                continue;
            }

            o = (PdfObject) this.xref.fetch(id, false);

            // An object that cannot be fetched is marked unused and is not written.
            if (o == null) {
                id.inUse = false;
                continue;
            }

            this.updateDestinationName(prefix1, o, noPrefix);
            o.write((CountingStream) out, this, objects, cipher);
        }


        // The other document's objects are written with the same encryption as this one.
        otherDocument.xref.newEncrypt = this.xref.newEncrypt;
        // The other catalog is marked unused, so the loop below skips it.
        otherDocument.rootObj.id.inUse = false;

        Map.Entry item;
        Id id;

        map = new TreeMap(otherDocument.xref.ids);
        iter = map.entrySet().iterator();

        while (iter.hasNext()) {
            item = (Map.Entry) iter.next();
            id = (Id) item.getValue();

            if (!id.inUse) {
                continue;
            }

            o = (PdfObject) otherDocument.xref.fetch(id, false);

            // Only objects that received a new number are written. Objects reorderObjects left
            // out, such as the other document's root and info, are not written.
            if (o != null && o.id != null && o.id.newNum > 0) {

                o.write((CountingStream) out, otherDocument, objects, cipher);
            }
        }

        // The encryption dictionary is written last, with newEncrypt cleared and no cipher.
        if (encryptionDict != null) {
            xref.newEncrypt = null;
            encryptionDict.write((CountingStream) out, this, objects, null);
        }

        // The table starts at the current byte count, and the trailer's startxref points there.
        long xrefStart = ((CountingStream) out).getCount();

        // The table covers numbers 0 up to the highest written number. Numbers with no written
        // object become free entries, so objects 1, 2 and 5 give a header of 0 6, with free
        // entries for 3 and 4.
        map = new TreeMap(objects);
        Set set = map.entrySet();
        Object[] all = set.toArray();
        item = (Map.Entry) all[all.length - 1];

        out.write("xref\n0 ".concat(String.valueOf(((Integer) item.getKey()).intValue() + 1)).concat("\n").getBytes());
        // Entry 0 is the head of the free list, with generation 65535.
        out.write("0000000000 65535 f \n".getBytes());

        Long offset;
        iter = set.iterator();
        Integer key;
        int ind = 1;

        while (iter.hasNext()) {
            item = (Map.Entry) iter.next();
            key = (Integer) item.getKey();
            while (ind < key.intValue()) {
                out.write("0000000016 00000 f \n".getBytes());
                ind++;
            }

            offset = (Long) item.getValue();
            // Offsets are left-padded with zeros to ten digits, so 1234 becomes 0000001234.
            int strlen = offset.toString().length();
            if (strlen < 10) {
                out.write("0000000000".substring(strlen).getBytes());
            }
            out.write(offset.toString().concat(" 00000 n \n").getBytes());
            ind++;
        }

        StringBuilder sb = new StringBuilder();
        // /Size is one more than the number of written objects, since entry 0 is counted too.
        sb.append("trailer\n")
                .append("<<\n")
                .append("/Info ").append(infoObj.id.toString()).append(" R\n")
                .append("/Root ").append(rootObj.id.toString()).append(" R\n")
                .append("/Size ").append(objects.size() + 1).append("\n");
        if (encryptionDict != null) {
            sb.append("/Encrypt ").append(encryptionDict.id.toString()).append(" R\n");
        }
        // Both halves of /ID are the same fingerprint, the one the encryption setup used.
        sb.append("/ID [<").append(Util.toHexString(fingerprint)).append("><")
                .append(Util.toHexString(fingerprint)).append(">]\n");
        sb.append(">>\n")
                .append("startxref\n")
                .append(xrefStart).append("\n")
                .append("%%EOF\n");

        out.write(sb.toString().getBytes());
        out.flush();
    }


    /**
     * Returns the named entry as a dictionary, resolving one level of reference. An absent entry
     * or a value of another type gives null.
     */
    private DictObject getDict(DictObject parent, String name) throws InvalidPdfFileFormatException {
        DictObject result = null;
        PdfObject obj = parent.get(name);

        if (obj == null) {
            return result;
        }

        // 2: indirect reference, 10: dictionary
        if (obj.getType() == Obj.REF) {
            PdfObject o = (PdfObject) obj.xref.fetch((Ref) obj);
            if (o.getType() == Obj.DICT) {
                result = (DictObject) o;
            }
        } else if (obj.getType() == Obj.DICT) {
            result = (DictObject) obj;
        }
        return result;
    }

    /**
     * Returns the named entry as an array, resolving one level of reference. An absent entry or a
     * value of another type gives null.
     */
    private Array getArray(DictObject parent, String name) throws InvalidPdfFileFormatException {
        Array result = null;
        PdfObject obj = parent.get(name);

        if (obj == null) {
            return result;
        }

        // 2: indirect reference, 9: array
        if (obj.getType() == Obj.REF) {
            PdfObject o = (PdfObject) obj.xref.fetch((Ref) obj);
            if (o.getType() == Obj.ARRAY) {
                result = (Array) o;
            }
        } else if (obj.getType() == Obj.ARRAY) {
            result = (Array) obj;
        }
        return result;
    }

    /**
     * Copies each entry of oldDict into newDict under prefix2 plus the key, and replaces each /key
     * in the content with /prefix2key. With prefix 123456-, a font F1 becomes 123456-F1 and /F1 12
     * Tf becomes /123456-F1 12 Tf. newDict is touched with duplicates, and the rewritten content
     * is returned.
     */
    private String prefixDictKeys(String prefix2, HashMap duplicates,
                                  DictObject oldDict, String ovlContent, DictObject newDict) throws IOException {
        Iterator iter = oldDict.entries.keySet().iterator();
        while (iter.hasNext()) {
            Object k = iter.next();
            Object v = oldDict.entries.get(k);
            newDict.addEntry(prefix2.concat(k.toString()), (Obj) v);
            ovlContent = Commons.replaceString(ovlContent, "/"
                    + k.toString(), "/" + prefix2.concat(k.toString()));
        }
        newDict.touch(duplicates);
        return ovlContent;
    }

    /**
     * Returns a fixed test label when the melvatro.document.id runtime property is set, and
     * otherwise a label carrying the library version.
     */
    public String getLogo() {
        String LOGO;

        if (getRuntimeProperty("melvatro.document.id") != null) {
            LOGO = "MELVATRO Test";
        } else {
            LOGO = "MELVATRO v." + MELVATRO.getVersion();
        }
        return LOGO;
    }

    /**
     * Writes this document alone or merged with otherDocument. For a merge, the other document's
     * pages join this page tree and /Count becomes the total. Outlines and named destinations are
     * joined by mergeOutlines, and both object sets are numbered one after the other. The xref
     * table written here expects object numbers 1 to n without gaps.
     */
    public void write(OutputStream out, PdfDoc otherDocument, boolean append, String password,
                      int permissions) throws IOException {

        Crypto.CipherTransform cipher = null;
        byte[] fingerprint = getFingerprint();

        Dict encryptionDict = null;
        boolean strongEncryption = true;

        // Encryption is turned on by a password or a positive permission mask, except for PDF/A
        // output. The fixed strongEncryption selects method 2 with a 128-bit key.
        if (((password != null) || (permissions > 0)) && !(this.pdfa1a | this.pdfa1b)) {
            int method = 2;
            int keyLength = 128;
            if (!strongEncryption) {
                method = 1;
                keyLength = 40;
            }

            // The literal password "empty" is turned into null after the decision to encrypt, so
            // encryption still happens, with a null password.
            if ("empty".equals(password)) {
                password = null;
            }

            encryptionDict = new DictObject(xref);

            xref.add(encryptionDict);
            xref.newEncrypt = new Crypto.CipherTransformFactory(encryptionDict, fingerprint, password, permissions, method, keyLength);
        }

        if (this.newDocument) {
            setCreationDate();
        }

        String prefix1 = "";
        // Prefix for the other document's renamed destinations: the clock value plus 500, followed
        // by a hyphen.
        String prefix2 = String.valueOf(System.currentTimeMillis() + 500) + "-";
        boolean noPrefix = true;

        // The JVM system property melvatro.producer.application overrides the logo. Any error
        // while reading it keeps the logo.
        String pLogo = getLogo();
        try {
            pLogo = System.getProperty("melvatro.producer.application", pLogo);
        } catch (Throwable e) {
            // ignore
        }

        setInfo("Producer", pLogo);

        /* writes document header and updates offset map */
        out = new CountingStream(out);
        HashMap objects = new HashMap();
        try {
            byte[] prx = ("%PDF-" + getPdfFormatVersion() + "\n%").getBytes("ISO8859_1");
            byte[] sign = new byte[]{(byte) 0xC7, (byte) 0xE5, (byte) 0xF4, (byte) 0xE5, (byte) 0xF0, (byte) 0x0A};
            out.write(prx, 0, prx.length);
            out.write(sign, 0, sign.length);
        } catch (UnsupportedEncodingException e1) {
            // ignore
        }

        HashMap duplicates = new HashMap();


        /* let's try to merge two PDF documents: */
        if (otherDocument != null) {

            // Images of the other document that match this document's image references are
            // recorded in duplicates before numbering.
            HashSet mainImages = this.getImageRefs();
            if (mainImages.size() > 0) {
                otherDocument.findImageDuplicates(mainImages, duplicates);
            }

            try {
                Dict thisPages = null;
                Dict mainRoot = this.getDocumentRoot();
                Dict otherRoot = otherDocument.getDocumentRoot();
                Dict mainUri = (Dict) mainRoot.xref.fetchIfRef(mainRoot.get("URI"));
                Dict otherUri = (Dict) otherRoot.xref.fetchIfRef(otherRoot.get("URI"));
                Str mainBase = null;
                Str otherBase = null;

                if (mainUri != null) {
                    mainBase = (Str) mainUri.get("Base");
                }

                if (otherUri != null) {
                    otherBase = (Str) otherUri.get("Base");

                    if ((mainBase == null) && (otherBase != null)) {
                        if (mainUri == null) {
                            mainRoot.set("URI", otherUri);
                        } else {
                            mainUri.set("Base", otherBase);
                        }
                    }
                }

                // The other page tree is attached through addPages, with append passed on. This
                // tree's /Count is then set to the sum of both page counts, both taken before
                // attaching.
                Ref mainPagesObjRef = (Ref) mainRoot.get("Pages");

                if (mainPagesObjRef != null) {
                    thisPages = (Dict) this.xref.fetchIfRef(mainPagesObjRef);
                    if (thisPages != null) {
                        Array mainPageKids = (Array) thisPages.get("Kids");
                        Ref otherPagesObjRef = (Ref) otherRoot.get("Pages");
                        if (otherPagesObjRef != null) {
                            int mainPagesCount = this.getNumPages();
                            int otherPagesCount = otherDocument.getNumPages();
                            mainPageKids.addPages(otherPagesObjRef, mainPagesObjRef, otherDocument, append);
                            mainPagesCount += otherPagesCount;

                            thisPages.set("Count", new Int(mainPagesCount));
                        }
                    }
                }

                // mergeOutlines returns false when both documents had named destinations, which
                // turns on renaming of the other document's destination strings.
                noPrefix = mergeOutlines(otherDocument, append, prefix1, prefix2, noPrefix);
            } catch (Exception e) {
                // Failures in the merge step are only logged, and writing goes on with whatever
                // was merged.
                e.printStackTrace();
                Util.info("Cannot get number of pages of merged document");
            }

        }

        // This document is numbered from 1 and the other continues from the returned counter, with
        // both touching root and info. Ids that already have a new number keep it.
        int counter = this.reorderObjects(1, duplicates, true);
        if (otherDocument != null) {
            counter = otherDocument.reorderObjects(counter, duplicates, true);
            otherDocument.prefixPageStreams();
        }

        // With append false, the other document's objects are written before this document's.
        // Their order in the file does not matter to the table, which is sorted by number.
        if (otherDocument != null && !append) {
            otherDocument.xref.newEncrypt = this.xref.newEncrypt;

            Map map = new TreeMap(otherDocument.xref.ids);
            Iterator iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry item = (Map.Entry) iter.next();
                Id id = (Id) item.getValue();
                // Only ids owned by the other document's table are written here. Ids that belong
                // to this document's table are written by the loop below.
                if ((id.inUse) && (id.xref == otherDocument.xref)) {
                    PdfObject o = (PdfObject) otherDocument.xref.fetch(id, false);
                    // A missing object is written as an empty dictionary under its id, so each
                    // number from 1 to n still gets an offset and the gapless table stays valid.
                    if (o == null) {
                        o = new DictObject(this.xref);
                        o.id = id;
                    }
                    // prefix2 is applied to the other document's Dest and Link destination
                    // strings, unless noPrefix is still true.
                    this.updateDestinationName(prefix2, o, noPrefix);
                    o.write((CountingStream) out, otherDocument, objects, cipher);
                }
            }
        }

        // Page stream prefixes and watermarks are updated right before this document's objects are
        // written.
        this.prefixPageStreams();
        this.xref.updateWatermarks();

        Map map = new TreeMap(xref.ids);
        Iterator iter = map.entrySet().iterator();
        while (iter.hasNext()) {

            Map.Entry item = (Map.Entry) iter.next();
            PdfObject o;
            Id id = (Id) item.getValue();
            if (!id.inUse) {
                continue;
            }
            o = (PdfObject) this.xref.fetch(id, false);
            if (o == null) {
                o = new DictObject(this.xref);
                o.id = id;
            }
            // prefix1 is empty, so this document's destination names stay unchanged.
            this.updateDestinationName(prefix1, o, noPrefix);
            o.write((CountingStream) out, this, objects, cipher);
        }

        if (otherDocument != null && append) {
            otherDocument.xref.newEncrypt = this.xref.newEncrypt;
            Map.Entry item;
            Id id;
            PdfObject o;
            Map map1 = new TreeMap(otherDocument.xref.ids);
            Iterator iter1 = map1.entrySet().iterator();
            while (iter1.hasNext()) {
                item = (Map.Entry) iter1.next();
                id = (Id) item.getValue();
                if ((id.inUse) && (id.xref == otherDocument.xref)) {
                    o = (PdfObject) otherDocument.xref.fetch(id, false);
                    if (o == null) {
                        o = new DictObject(this.xref);
                        o.id = id;
                    }
                    this.updateDestinationName(prefix2, o, noPrefix);
                    o.write((CountingStream) out, otherDocument, objects, cipher);
                }
            }
        }

        if (encryptionDict != null) {
            xref.newEncrypt = null;
            encryptionDict.write((CountingStream) out, this, objects, null);
        }

        /* writes trailer */
        long xrefStart = ((CountingStream) out).getCount();

        // This header is based on the object count. Three written objects numbered 1 to 3 give 0
        // 4, and entries follow in number order without gap fillers.
        out.write("xref\n0 ".concat(String.valueOf(objects.size() + 1)).concat("\n").getBytes());
        out.write("0000000000 65535 f \n".getBytes());

        // Entries are sorted by object number, so each line matches its number as long as the
        // numbering has no gaps.
        Map map1 = new TreeMap(objects);
        Iterator iter1 = map1.entrySet().iterator();
        while (iter1.hasNext()) {
            Map.Entry item = (Map.Entry) iter1.next();
            Long offset = (Long) item.getValue();

            int strlen = offset.toString().length();
            if (strlen < 10) {
                out.write("0000000000".substring(strlen).getBytes());
            }

            out.write(offset.toString().concat(" 00000 n \n").getBytes());
        }

        StringBuilder sb = new StringBuilder();
        sb.append("trailer\n")
                .append("<<\n")
                .append("/Info ").append(infoObj.id.toString()).append(" R\n")
                .append("/Root ").append(rootObj.id.toString()).append(" R\n")
                .append("/Size ").append(objects.size() + 1).append("\n");
        if (encryptionDict != null) {
            sb.append("/Encrypt ").append(encryptionDict.id.toString()).append(" R\n");
        }
        sb.append("/ID [<").append(Util.toHexString(fingerprint)).append("><")
                .append(Util.toHexString(fingerprint)).append(">]\n");
        sb.append(">>\n")
                .append("startxref\n")
                .append(xrefStart).append("\n")
                .append("%%EOF\n");

        out.write(sb.toString().getBytes());
        out.flush();
    }

    /**
     * Appends the titles of an outline item and its following siblings to result, one per line,
     * indented two spaces per level. It descends into the First child before moving to Next, so an
     * item A with child B gives A, then B indented by two spaces.
     */
    private String dumpOutlineLevel(String result, int level, Dict outline) throws InvalidPdfFileFormatException {

        String inset = "";
        for (int i = 0; i < level; i++) {
            inset = inset.concat("  ");
        }

        Dict current = outline;
        // A do-while, so outline must be non-null on entry.
        do {
            Str s = (Str) current.get("Title");
            if (s != null) {
                result = result + inset + s.getString() + "\n";
            }
            Dict firstOutline = (Dict) this.xref.fetchIfRef(current.get("First"));
            if (firstOutline != null) {
                result = dumpOutlineLevel(result, level + 1, firstOutline);
            }
            current = (Dict) this.xref.fetchIfRef(current.get("Next"));
        } while (current != null);

        return result;
    }

    /**
     * Text dump of the outline tree, starting from the First item of the catalog's /Outlines.
     * Returns an empty string when the document has no outlines.
     */
    public String dumpOutlines() throws InvalidPdfFileFormatException {
        String result = "";
        Dict mainRoot = this.getDocumentRoot();
        Dict outlines = mainRoot.getDict(this, "Outlines");
        if (outlines != null) {
            Ref firstRef = (Ref) outlines.get("First");
            Dict firstOutline = (Dict) this.xref.fetchIfRef(firstRef);
            result = dumpOutlineLevel(result, 0, firstOutline);
        }
        return result;
    }

    /**
     * Joins the other document's outline tree into this one and merges named destinations. It
     * returns the noPrefix flag, which turns false only when both documents have a Names/Dests
     * tree.
     */
    private boolean mergeOutlines(PdfDoc otherDocument, boolean append, String prefix1,
                                  String prefix2, boolean noPrefix) throws InvalidPdfFileFormatException {

        Dict mainRoot = this.getDocumentRoot();
        Dict otherRoot = otherDocument.getDocumentRoot();

        Dict otherOutlines = otherRoot.getDict(otherDocument, "Outlines");

        if (otherOutlines != null) {
            Dict mainOutlines = mainRoot.getDict(this, "Outlines");
            if (mainOutlines != null) {

                PdfDoc mainDocument = this;

                // Append links the other chain after this document's last item, and /Last moves to
                // the other's last item.
                if (append) {
                    Ref lastRefM = (Ref) mainOutlines.get("Last");
                    Dict lastOutlineM = (Dict) mainDocument.xref.fetchIfRef(lastRefM);

                    Ref firstRefO = (Ref) otherOutlines.get("First");
                    Dict firstOutlineO = (Dict) otherDocument.xref.fetchIfRef(firstRefO);

                    // Next and Prev are set on both sides before reassignParents re-parents the
                    // other's items under this outlines dictionary.
                    lastOutlineM.set("Next", firstRefO);
                    firstOutlineO.set("Prev", lastRefM);

                    Ref lastRefO = (Ref) otherOutlines.get("Last");
                    Ref mainOutlinesRef = (Ref) mainRoot.get("Outlines");
                    mainOutlines.reassignParents(firstOutlineO, mainOutlinesRef, otherDocument);
                    mainOutlines.set("Last", lastRefO);
                } else {
                    Ref firstRefO = (Ref) otherOutlines.get("First");
                    Dict firstOutlineO = (Dict) otherDocument.xref.fetchIfRef(firstRefO);
                    Ref lastRefO = (Ref) otherOutlines.get("Last");
                    Dict lastOutlineO = (Dict) otherDocument.xref.fetchIfRef(lastRefO);
                    Ref firstRefM = (Ref) mainOutlines.get("First");
                    Dict firstOutlineM = (Dict) mainDocument.xref.fetchIfRef(firstRefM);
                    Ref mainOutlinesRef = (Ref) mainRoot.get("Outlines");
                    mainOutlines.reassignParents(firstOutlineO, mainOutlinesRef, otherDocument);
                    lastOutlineO.set("Next", firstRefM);
                    firstOutlineM.set("Prev", lastRefO);
                    mainOutlines.set("First", firstRefO);
                }

                // Counts are added in place on this document's Int, so 4 and 3 give 7. If either
                // count is missing, the count is left as it is.
                Int mc = (Int) mainOutlines.get("Count");
                Int oc = (Int) otherOutlines.get("Count");
                if (mc != null && oc != null) {
                    mc.value += oc.value;
                }
                // The other catalog loses its outline entry, since its items now belong to this
                // tree.
                otherRoot.remove("Outlines");
            } else {
                // With no outlines of its own, this catalog takes the other's outline reference.
                Ref otherOutlinesRef = (Ref) otherRoot.get("Outlines");
                mainRoot.set("Outlines", otherOutlinesRef);
            }
        }

        Dict otherNames = otherRoot.getDict(otherDocument, "Names");

        if (otherNames != null) {
            Dict mainNames = mainRoot.getDict(this, "Names");
            if (mainNames != null) {
                Dict destsM = mainNames.getDict(this, "Dests");
                Dict destsO = otherNames.getDict(otherDocument, "Dests");
                if (destsM != null && destsO != null) {

                    Array kidsM = (Array) destsM.get("Kids");
                    Array kidsO = (Array) destsO.get("Kids");

                    Array namesM = (Array) destsM.get("Names");
                    Array namesO = (Array) destsO.get("Names");

                    // A tree built from Kids is flattened into a flat Names array. When no Names
                    // array exists, one is created and Kids is removed from the Dests node.
                    if (kidsM != null) {
                        if (namesM == null) {
                            namesM = new Array(this.xref);
                            destsM.set("Names", namesM);
                            destsM.remove("Kids");
                        }
                        kidsM.flattenNames(this, namesM, prefix1);
                        kidsM = null;
                    }

                    if (kidsO != null) {
                        if (namesO == null) {
                            namesO = new Array(this.xref);
                            destsO.set("Names", namesO);
                            destsO.remove("Kids");
                        }
                        kidsO.flattenNames(otherDocument, namesO, null);
                        kidsO = null;
                    }

                    noPrefix = false;

                    // Name tree arrays alternate key and value, so pairs are copied two at a time.
                    // After the Kids trees are flattened, both documents hold flat Names arrays,
                    // and the other document's names are added after this document's, with prefix2
                    // as its renamed destinations have. A value may be a direct array.
                    for (int j = 0; j < namesO.size(); j += 2) {
                        Obj key = namesO.get(j);
                        // Only string keys are prefixed, and other keys are copied unchanged. For
                        // key chap1 and prefix 123456-, the new key is 123456-chap1.
                        namesM.add(key instanceof Str ? new Str(prefix2.concat(((Str) key).getString())) : key);
                        Obj value = namesO.get(j + 1);
                        namesM.add(value);
                    }
                }
            } else {
                // With no Names dictionary of its own, this catalog takes the other's entry as it
                // is.
                PdfObject otherNamesRef = otherRoot.get("Names");
                mainRoot.set("Names", otherNamesRef);
            }
        }

        return noPrefix;
    }

    private void mergeTags(PdfDoc otherDocument, boolean append) throws InvalidPdfFileFormatException {

        Dict mainRoot = this.getDocumentRoot();
        Dict otherRoot = otherDocument.getDocumentRoot();

        Dict otherStructRoot = otherRoot.getDict(otherDocument, "StructTreeRoot");

        if (otherStructRoot != null) {
            Dict mainStructRoot = mainRoot.getDict(this, "StructTreeRoot");
            if (mainStructRoot != null) {

                PdfDoc mainDocument = this;

                Int mc = (Int) mainStructRoot.get("ParentTreeNextKey");
                Int oc = (Int) otherStructRoot.get("ParentTreeNextKey");

                Obj o;

                o = mainStructRoot.get("ParentTree");
                Dict mainParent = (Dict) mainDocument.xref.fetchIfRef(o);

                o = otherStructRoot.get("ParentTree");
                Dict otherParent = (Dict) otherDocument.xref.fetchIfRef(o);

                o = mainStructRoot.get("K");
                Array mainK = (Array) mainParent.xref.fetchIfRef(o);

                o = otherStructRoot.get("K");
                Array otherK = (Array) otherParent.xref.fetchIfRef(o);

                if (!append) { // merge left
                    Dict tmp = mainParent;
                    mainParent = otherParent;
                    otherParent = tmp;
                    Int itmp = mc;
                    mc = oc;
                    oc = itmp;
                    Array atmp = mainK;
                    mainK = otherK;
                    otherK = atmp;
                }

                o = mainParent.get("Nums");
                Array mainNums = (Array) mainParent.xref.fetchIfRef(o);

                o = otherParent.get("Nums");
                Array otherNums = (Array) otherParent.xref.fetchIfRef(o);

                if (mainNums == null) {
                    mainParent.set("Nums", otherNums);
                } else if (otherNums != null) {
                    for (int i = 0; i < otherNums.size(); i += 2) {
                        Int ind = (Int) otherNums.get(i);
                        ind.value += mc.value;
                        mainNums.add(ind);
                        mainNums.add(otherNums.get(i + 1));
                    }
                }

                if (mainK == null) {
                    mainStructRoot.set("K", otherK);
                } else if (otherK != null) {
                    for (int i = 0; i < otherK.size(); i++) {
                        mainK.add(otherK.get(i));
                    }
                }

                if (mc != null && oc != null) {
                    mc.value += oc.value;
                }

                mainStructRoot.set("ParentTreeNextKey", mc);

                otherRoot.remove("StructTreeRoot");
            } else {
                Ref otherOutlinesRef = (Ref) otherRoot.get("StructTreeRoot");
                mainRoot.set("StructTreeRoot", otherOutlinesRef);
            }
        }
    }

    /**
     * Returns the next free number, so a second document can continue where the first stopped.
     * With counter 1 and three unnumbered ids in use, they get 1, 2 and 3 in the map's iteration
     * order, and 4 is returned.
     */
    private int reorderObjects(int counter, HashMap duplicates, boolean touchAll) throws IOException {

        /*
        Objects collects indirect objects in the document after merging
        Those indirect objects are reassigned with sequential numbers here
        Dead references are excluded
        */

        if (touchAll) {
            // With touchAll, root and info are touched with duplicates first. A failure is
            // reported as an unrecoverable corrupt structure.
            try {
                rootObj.touch(duplicates);
                infoObj.touch(duplicates);
            } catch (InvalidPdfFileFormatException ex) {
                throw new InvalidPdfFileFormatException("PDF parsing error: unrecoverable corrupt PDF file structure");
            }
        }

        Id i;
        Iterator iter = this.xref.ids.values().iterator();
        while (iter.hasNext()) {
            i = (Id) iter.next();

            // Unused ids and ids that already hold a new number are skipped, so a second call does
            // not renumber anything.
            if (!i.inUse || i.newNum > 0) {
                continue;
            }

            // Without touchAll, this document's own root and info, objects that cannot be fetched,
            // and any dictionary of Type Catalog get no number.
            if (!touchAll) {
                if (i == rootObj.id || i == infoObj.id) {
                    continue;
                }
                Obj obj = this.xref.fetch(i, false);
                if (obj == null) {
                    continue;
                }
                // 10: dictionary
                if (obj.getType() == Obj.DICT) {
                    Obj o = ((DictObject) obj).get("Type");
                    if (o != null && "/Catalog".equals(o.toString())) {
                        continue;
                    }
                }
            }

            // New numbers always have generation 0.
            i.setNew(counter++, 0);
        }
        return counter;
    }

    /**
     * Prefixes string destinations in place: a dictionary's /Dest string and, for Link
     * annotations, the /D string of a direct action dictionary. With prefix 123456-, destination
     * chap1 becomes 123456-chap1. Does nothing when disable is true or the object is not a
     * dictionary.
     */
    private void updateDestinationName(String prefix, PdfObject o, boolean disable) {
        if (disable) {
            return;
        }
        if (o instanceof Dict) {
            Dict dict = (Dict) o;

            Obj destination = dict.get("Dest");
            if (destination instanceof Str) {
                Str newDestination = new Str(prefix.concat(((Str) destination).getString()));
                dict.set("Dest", newDestination);
            }

            Name st = (Name) dict.get("Subtype");
            if (st != null && "Link".equals(st.getName())) {
                Obj action = dict.get("A");
                if (action instanceof Dict) {
                    destination = ((Dict) action).get("D");
                    if (destination instanceof Str) {
                        Str newDestination = new Str(prefix.concat(((Str) destination).getString()));
                        ((Dict) action).set("D", newDestination);
                    }
                }
            }
        }
    }

    /**
     * Scales each page by scale. MediaBox width and height are multiplied and stored as integers.
     * A new content stream inserted before the existing content applies the same factor with cm,
     * paints an optional background and, with eval, draws the evaluation text.
     */
    public void finalizePages(double scale, Color bg, boolean eval) {

        int numPages = this.getNumPages();

        for (int i = 0; i < numPages; i++) {
            Dict page = this.getPage(i);
            if (page != null) {
                Array mediaBox = (Array) page.get("MediaBox");

                // Entries 2 and 3 of MediaBox are taken as width and height. With scale 0.5 and a
                // width of 612, the stored width is 306.
                PdfObject po = (PdfObject) mediaBox.get(2);

                float mediaWidth;

                // 7: integer
                if (po.getType() == Obj.INT) {
                    mediaWidth = ((Int) po).value;
                } else {
                    mediaWidth = ((Real) po).value;
                }

                mediaWidth = (float) (scale * mediaWidth);
                mediaBox.set(2, new Int((int) mediaWidth));

                po = (PdfObject) mediaBox.get(3);

                float mediaHeight;

                if (po.getType() == Obj.INT) {
                    mediaHeight = ((Int) po).value;
                } else {
                    mediaHeight = ((Real) po).value;
                }

                mediaHeight = (float) (scale * mediaHeight);

                mediaBox.set(3, new Int((int) mediaHeight));

                String background = "";
                // The background rectangle uses the unscaled size, mediaWidth / scale, because the
                // cm at the start of the stream scales it again, so 306 / 0.5 gives 612. The fill
                // colour is reset to white afterwards.
                if (bg != null) {
                    background = Commons.formatDouble(bg.getRed() / 255f)
                            + " " + Commons.formatDouble(bg.getGreen() / 255f)
                            + " " + Commons.formatDouble(bg.getBlue() / 255f)
                            + " rg\n";

                    background = background + "0 0 "
                            + Commons.formatDouble(mediaWidth / scale)
                            + " " + Commons.formatDouble(mediaHeight / scale)
                            + " re f\n";
                    background = background + "1 1 1 rg\n";
                }

                String watermark = "";
                // The Td offsets and the font size are divided by scale, so after the cm they come
                // out at 5 units and 12 points. With scale 0.5, the font size written is 24.
                if (eval) {
                    StringBuilder buf = new StringBuilder();
                    buf.append("q\n\t")
                            .append("0.7 0.7 0.7 RG\n")
                            .append("0.7 0.7 0.7 rg\n")
                            .append("1 0 0 1 0 ").append(5).append(" cm\n\t")
                            .append("BT\n\t")
                            .append(5 / scale).append(" ").append(5 / scale).append(" Td\n\t")
                            .append("/").append("Courier").append(" ").append(12 / scale).append(" Tf\n\t")
                            .append(WATERMARK).append("Tj\n\t")
                            .append("ET\n")
                            .append("Q\n");
                    watermark = buf.toString();
                }

                po = page.get("Contents");

                // The stream begins with the matrix scale 0 0 scale 0 0 cm, followed by the
                // background and the evaluation text.
                byte[] content = (scale + " 0 0 ".concat(String.valueOf(scale)) + " 0 0 cm\n").concat(background).concat(watermark).getBytes();

                DictObject dict = new DictObject(xref);
                dict.addEntry("Length", new Int(content.length));
                StreamObject so = new StreamObject(dict, new Stream(content));
                // The stream is added to xref, and a reference to it is inserted at index 0 of
                // Contents, so it runs before the existing content.
                int num = xref.add(so);

                // 9: array
                if (po.getType() == Obj.ARRAY) {
                    // mediaBox is reused here to hold the Contents array. A single Contents entry
                    // is first wrapped into a new array.
                    mediaBox = (Array) po;
                } else {
                    mediaBox = new Array(xref);
                    mediaBox.add(po);
                    page.set("Contents", mediaBox);
                }

                mediaBox.add(0, new Ref(xref.getId(num, 0), xref));
            }
        }
    }


    /**
     * Returns the /P permission value of the encryption dictionary, or -1 when the file has no
     * encryption dictionary or no /P entry.
     */
    public int getPermissions() {
        if (encryptor != null) {
            Int i = (Int) encryptor.get("P");
            if (i != null) {
                return i.value;
            }
        }
        return -1;
    }

    /**
     * Returns an info entry as text, or null when the key is absent. The entry is cast to a string
     * object.
     */
    public String getInfo(String key) {
        return infoObj.has(key) ? ((Str) infoObj.get(key)).getString() : null;
    }

    /**
     * Null values are ignored. Setting Title also replaces ViewerPreferences with a dictionary
     * whose DisplayDocTitle is true.
     */
    public void setInfo(String key, String value) {
        if (value != null) {
            if (infoObj == null) {
                infoObj = new DictObject(xref);
                xref.add(infoObj);
            }
            infoObj.set(key, new Str(value));
            if ("Title".equals(key)) {
                DictObject vp = new DictObject(xref);
                vp.set("DisplayDocTitle", new Bool(true));
                rootObj.set("ViewerPreferences", vp);
            }

        }
    }

    public String getPdfFormatVersion() {
        return pdfFormatVersion;
    }


    /**
     * Stamps ModDate with the current time from Util.generateDateString.
     */
    public void setModDate() {
        infoObj.set("ModDate", new Str(Util.generateDateString(false)));
    }

    /**
     * A builder may pin the creation date through the melvatro.document.date runtime property,
     * whose text is stored as given. Otherwise the current time is used.
     */
    public void setCreationDate() {
        if (this instanceof PdfDocumentBuilder) {
            String date = getRuntimeProperty("melvatro.document.date");
            if (date != null) {
                infoObj.set("CreationDate", new Str(date));
                return;
            }
        }

        infoObj.set("CreationDate", new Str(Util.generateDateString(false)));
    }

    /**
     * Prints the table summary, then each object from number 1 up to the entry count, to standard
     * output.
     */
    public void dumpDocument() throws Exception {
        System.out.println(xref.toString());
        for (int i = 1; i < xref.getEntryCount(); i++) {
            Ref r = xref.getRef(i);
            if (r != null) {
                Object o = xref.fetch(r);
                System.out.println(r.refid.num + " " + r.refid.gen + " obj");
                System.out.println(o);
                System.out.println();
            }
        }

    }

    /**
     * Searches the next limit bytes from the current position, clipped to the stream end, forward
     * or backward. The position is restored, then moved to the start of a match, so at pos 100 a
     * match 20 bytes into the window leaves pos at 120. A miss returns false without moving.
     */
    private boolean find(Stream stream, String needle, int limit, boolean backwards) {
        int pos = stream.pos;
        int end = stream.end;
        String text = "";
        if (pos + limit > end) {
            limit = end - pos;
        }
        for (int n = 0; n < limit; n++) {
            text += (char) stream.getByte();
        }
        stream.pos = pos;

        int index = backwards ? text.lastIndexOf(needle) : text.indexOf(needle);
        if (index == -1) {
            return false;
        }
        stream.pos += index; // shift stream to the position of the found pattern

        return true;
    }


    /**
     * Builds a Linearization from the stream and keeps it only when its declared length equals the
     * actual stream length. Read errors or a mismatch give null. The result is returned, not
     * stored in the field.
     */
    public Linearization getLinearization() {
        int length = this.stream.length();
        Linearization linearization = null;
        if (length > 0) {
            try {
                linearization = new Linearization(stream, xref);
                if (linearization.getLength() != length) {
                    linearization = null;
                }
            } catch (Exception err) {
                Util.info("The linearization data is not available or unreadable PDF data is found");
                linearization = null;
            }
        }
        return linearization;
    }

    /**
     * Returns the byte offset of the cross-reference, or 0 when it cannot be found or parsed.
     */
    public int getStartXRef() {
        int startXRef = 0;

        // With linearization, the offset is the byte right after the first endobj found in the
        // first 1024 bytes.
        if (linearization != null) {
            // Find end of first obj.
            this.stream.reset();
            if (this.find(this.stream, "endobj", 1024, false)) {
                // The 6 is the length of endobj.
                startXRef = this.stream.pos + 6;
            }
        } else {

            /* Find startxref by scanning backwards from the end of the file. */
            int step = 1024;
            // Windows of 1024 bytes move back 1015 bytes at a time, so neighbouring windows
            // overlap by the 9 characters of startxref and a keyword split across a boundary is
            // still found. For a 3000-byte file, the first window starts at 1985 and the next at
            // 970.
            String str = "startxref";
            boolean found = false;
            int pos = this.stream.end;

            while (!found && pos > 0) {
                pos -= step - str.length();
                if (pos < 0) {
                    pos = 0;
                }
                this.stream.pos = pos;
                found = this.find(this.stream, str, step, true);
            }
            if (found) {
                // Skips the keyword and the whitespace after it, then collects characters from
                // 0x21 to 0x39, a range that includes the digits. Text that does not parse as a
                // number gives 0.
                this.stream.skip(9);
                int ch;
                do {
                    ch = this.stream.getByte();
                } while (Lexer.isSpace(ch));

                String text = "";
                while (ch > 0x20 && ch <= 0x39) {
                    text += (char) ch;
                    ch = this.stream.getByte();
                }
                try {
                    startXRef = Integer.parseInt(text, 10);
                } catch (Exception e) {
                    startXRef = 0;
                }
            }
        }
        return startXRef;
    }


    /**
     * Returns 0 unless linearization data is present.
     */
    public int getMainXRefEntriesOffset() throws InvalidPdfFileFormatException {

        int mainXRefEntriesOffset = 0;
        if (this.linearization != null) {
            mainXRefEntriesOffset = this.linearization.getMainXRefEntriesOffset();
        }

        return mainXRefEntriesOffset;
    }

    /**
     * Finds %PDF- in the first 1024 bytes and reads the following token, up to 12 characters above
     * 0x20. The five-character marker is dropped, so %PDF-1.7 yields 1.7. Without a marker, the
     * current version stays.
     */
    public void checkHeader() {
        this.stream.reset();

        if (this.find(this.stream, "%PDF-", 1024, false)) {
            // read the version token that follows the header marker
            this.stream.moveStart();
            final int MAX_VERSION_LENGTH = 12;
            String version = "";
            int ch;
            while ((ch = this.stream.getByte()) > 0x20 && version.length() < MAX_VERSION_LENGTH) {
                version += (char) ch;
            }
            this.pdfFormatVersion = version.substring(5);
        }
    }

    public void parseStartXRef(int startXRef) {
        xref.setStartXRef(new Int(startXRef));
    }

    /**
     * Object counter of the parsed table. A second document is loaded starting from it during a
     * merge.
     */
    public int getObjectCounter() {
        return xref.objectCounter;
    }

    /**
     * Info must be an indirect reference. A missing or direct Info yields a new empty dictionary,
     * which is not added to xref here. A failed fetch or a result that is not a dictionary gives
     * null.
     */
    public Dict getDocumentInfo() {
        try {
            Obj o = xref.trailer.get("Info");

            // 2: indirect reference
            if (o != null && o.getType() == Obj.REF) {
                try {
                    o = xref.fetchIfRef(o);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                o = new DictObject(xref);
            }

            if (o instanceof Dict) {
                return (Dict) o;
            }

            Util.info("The document information dictionary corrupted.");
            return null;

        } catch (Exception err) {
            err.printStackTrace();
            Util.info("The document information dictionary is invalid.");
            return null;
        }
    }

    /**
     * Resolves /Root from the trailer. Any failure, including a missing entry, is logged and gives
     * null.
     */
    public Dict getDocumentRoot() {
        try {
            Obj o = xref.trailer.get("Root");

            if (o == null) {
                throw new InvalidPdfFileFormatException("Cannot read root object");
            }

            return (Dict) xref.fetchIfRef(o);
        } catch (Exception err) {
            err.printStackTrace();
            Util.info("The document root is invalid.");
            return null;
        }
    }

    /**
     * Returns the cached metadata, or decodes the catalog's /Metadata stream with the platform
     * default charset and caches it. Returns null when the stream is absent or reading fails.
     */
    public String getMetadata() {
        if (metadata != null) {
            return metadata;
        }
        try {
            Dict root = getDocumentRoot();
            Ref r = (Ref) root.get("Metadata");
            if (r == null) {
                return null;
            }
            StreamObject o = (StreamObject) xref.fetchIfRef(r);
            if (o == null) {
                return null;
            }
            byte[] bytes = o.stream.getBytes();
            return metadata = new String(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            Util.info("Cannot get document metadata");
            return null;
        }
    }

    /**
     * Returns the cached dictionary first, then the trailer's /Encrypt, whether it is a reference
     * or a direct dictionary. Returns null when it is absent or not a dictionary.
     */
    public Dict getEncrypt() {
        if (encryptor != null) {
            return encryptor;
        }
        try {
            Obj o = xref.trailer.get("Encrypt");
            if (o == null) {
                return null;
            }
            if (o instanceof Ref) {
                return (Dict) xref.fetchIfRef((Ref) o);
            }

            if (o instanceof Dict) {
                return (Dict) o;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            Util.info("Cannot get document encrypt");
            return null;
        }
    }

    /**
     * Returns null unless the font cache and its file cache both carry runtime properties.
     */
    public String getRuntimeProperty(String key) {
        if (fontCache != null && fontCache.fileCache != null && fontCache.fileCache.runtimeProperties != null) {
            return fontCache.fileCache.runtimeProperties.getProperty(key);
        }
        return null;
    }

    /**
     * Fingerprint used for the trailer /ID and the encryption setup. It is the first /ID string of
     * the loaded trailer. Without one, it is an MD5 digest of melvatro.document.id (JVM property
     * first, then runtime property), or else of the free heap size, a fixed separator and the
     * clock. A configured id thus gives the same digest on every run. Returns null when MD5 is
     * unavailable.
     */
    public byte[] getFingerprint() {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            return null;
        }

        PdfObject v = xref.trailer == null ? null : xref.trailer.get("ID");

        byte[] hash;
        if (v != null) {
            Str id;
            // 9: array
            if (v.getType() == Obj.ARRAY) {
                id = (Str) ((Array) v).get(0);
            } else {
                id = (Str) v;
            }
            hash = id.getBytes();
        } else {
            // no ID found so far: create one, MD5-hash of a configured id or of memory state and time
            String s = null;
            try {
                s = System.getProperty("melvatro.document.id");
            } catch (Throwable e) {
                // ignore
            }
            if (s == null || s.length() == 0) {
                s = getRuntimeProperty("melvatro.document.id");
            }

            if (s == null || s.length() == 0) {
                long timestamp = System.currentTimeMillis();
                long random = Runtime.getRuntime().freeMemory();
                s = String.valueOf(random).concat("320202").concat(String.valueOf(timestamp));
            }

            byte[] bb = s.getBytes();
            hash = md5.digest(bb);
        }
        return hash;
    }

    /**
     * Zero-based lookup in pagesArray. Negative or too large indexes give null.
     */
    public PdfPageObject getPage(int pageIndex) {
        if (pageIndex < 0) {
            return null;
        }
        int num = getNumPages();
        if (pageIndex >= num) {
            return null;
        }
        return (PdfPageObject) pagesArray.get(pageIndex);
    }

    /**
     * Returns the parent of the page at pageIndex only when its Type is Page or Pages, and null
     * otherwise.
     */
    public Dict getPageParent(int pageIndex) throws InvalidPdfFileFormatException {
        if (pageIndex < 0) {
            return null;
        }
        PdfPageObject page = getPage(pageIndex);
        Ref r = (Ref) page.get("Parent");
        if (r == null) {
            return null;
        }
        Dict pp = (Dict) xref.fetchIfRef(r);
        if (pp == null) {
            return null;
        }
        PdfObject typeObj = pp.get("Type");
        if (typeObj != null && ("/Page".equals(typeObj.toString()) || "/Pages".equals(typeObj.toString()))) {
            return pp;
        }
        return null;
    }

    /**
     * Same parent check as the index variant, starting from a page dictionary. getPageBox walks up
     * the tree with it.
     */
    public Dict getPageParent(Dict page) throws InvalidPdfFileFormatException {
        if (page == null) {
            return null;
        }

        Ref r = (Ref) page.get("Parent");
        if (r == null) {
            return null;
        }
        Dict pp = (Dict) xref.fetchIfRef(r);
        if (pp == null) {
            return null;
        }
        PdfObject typeObj = pp.get("Type");
        if (typeObj != null && ("/Page".equals(typeObj.toString()) || "/Pages".equals(typeObj.toString()))) {
            return pp;
        }
        return null;
    }


    public String getPageContent(int pageIndex) throws InvalidPdfFileFormatException {
        PdfPageObject po = getPage(pageIndex);
        if (po == null) {
            return null;
        }
        return po.getContent();
    }

    /**
     * Builds pagesArray once from the catalog's Pages node. Each kid of Type Page is added, and
     * each kid of Type Pages contributes the pages its getPageObjects returns. Later calls return
     * the cached size. On an error 0 is returned, but the partly filled list stays cached and its
     * size is returned next time.
     */
    public int getNumPages() {
        if (pagesArray == null) {
            pagesArray = new ArrayList();
            try {
                Dict root = getDocumentRoot();
                Ref r = (Ref) root.get("Pages");
                if (r == null) {
                    return 0;
                }
                Dict o = (Dict) xref.fetchIfRef(r);
                if (o == null) {
                    return 0;
                }
                Array kids = (Array) xref.fetchIfRef(o.get("Kids"));
                if (kids == null) {
                    return 0;
                }
                for (int i = 0; i < kids.size(); i++) {
                    r = (Ref) kids.get(i);
                    Dict d = (Dict) xref.fetchIfRef(r);
                    PdfObject typeObj = d.get("Type");
                    if (typeObj != null && "/Page".equals(typeObj.toString())) {
                        pagesArray.add(d);
                    }
                    if (typeObj != null && "/Pages".equals(typeObj.toString())) {
                        pagesArray.addAll(d.getPageObjects());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util.info("Cannot index PDF document pages");
                return 0;
            }
        }
        return pagesArray.size();
    }

    /**
     * Calls writeStreamPrefix on each cached page, filling the cache first when needed.
     */
    public void prefixPageStreams() {
        if (pagesArray == null) {
            getNumPages();
        }
        for (int i = 0; i < pagesArray.size(); i++) {
            PdfPageObject po = (PdfPageObject) pagesArray.get(i);
            po.writeStreamPrefix();
        }
    }


    /**
     * Merges two PDFs read from streams. Both are read fully, the second is loaded with numbering
     * after the first, and the result is written with the second document appended. result is
     * closed in all cases, failure included.
     */
    public static void merge(InputStream pdf1, InputStream pdf2, OutputStream result, String version) throws Exception {

        byte[] bb1 = Util.toByteArray(pdf1);
        byte[] bb2 = Util.toByteArray(pdf2);

        try {
            PdfDoc doc = new PdfDoc(bb1, null, version);
            doc.loadDocument(false);
            PdfDoc doc2 = new PdfDoc(bb2, null, version);
            doc2.loadDocument(doc.getObjectCounter(), false);
            doc.write(result, doc2, true, null, -1);
        } finally {
            result.close();
        }
    }

    /**
     * Keys recorded by alreadyReordered. It is a list searched linearly, with room for 200000
     * entries reserved up front.
     */
    private ArrayList reordered = new ArrayList(200000);

    /**
     * Returns true for a key seen before. Otherwise it records the key and returns false, so each
     * key gets false exactly once.
     */
    public boolean alreadyReordered(String key) {
        if (reordered.contains(key)) {
            return true;
        } else {
            reordered.add(key);
            return false;
        }
    }

    /**
     * Content stream of the current page. startNewPage packs it before switching pages.
     */
    protected NewStreamObject currentStream;

    public PdfObject getKid(DictObject obj, int kidNumber) {
        try {
            Array kids = (Array) obj.get("Kids");
            if (kids == null) {
                return null;
            }

            int ctr = 0;
            for (int i = 0; i < kids.size(); i++) {
                Ref ref = (Ref) kids.get(i);
                Dict page = (Dict) xref.fetchIfRef(ref);
                Name name = (Name) page.get("Type");
                if ("Page".equals(name.getName())) {
                    ctr++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Util.info("Cannot get number of pages of merged document");
        }

        return null;
    }


    /**
     * Removes from an outline sibling chain each item whose /Dest is an array starting with
     * pageRef, or is a named destination listed in dests, and recurses into the children of kept
     * items. Returns references to the first and last remaining items. It returns null when the
     * only item is removed, which tells the caller to drop its First and Last.
     */
    private Ref.DoubleRef deletePageOutlines(Dict first, List dests, Ref pageRef) throws InvalidPdfFileFormatException {

        Dict first1 = first;

        Dict current = first;
        Dict last = null;
        do {
            Obj o = xref.fetchIfRef(current.get("Next"));
            // next is read before any unlinking, so the walk can continue past a removed item.
            Dict next = o instanceof Dict ? (Dict) o : null;

            PdfObject dd = current.get("Dest");

            // 9: array
            if (dd != null && (dd.getType() == Obj.ARRAY && pageRef.equals(((Array) dd).get(0)) || dests != null && dests.contains(dd))) {

                o = xref.fetchIfRef(current.get("Prev"));

                if (o == null && next == null) {
                    return null;
                }

                if (o instanceof Dict || o == null) {
                    Dict prev = (Dict) o;

                    // For a middle item, the neighbours are linked to each other. For a first
                    // item, the next one loses Prev and becomes the new first. For a last item,
                    // the previous one loses Next and becomes last, and the walk stops.
                    if (next != null && prev != null) {
                        next.set("Prev", current.get("Prev"));
                        prev.set("Next", current.get("Next"));
                    }

                    if (next != null && prev == null) {
                        next.remove("Prev");
                        first1 = next;
                    }

                    if (next == null && prev != null) {
                        prev.remove("Next");
                        last = prev;
                        break;
                    }
                }

            } else {
                // The children of a kept item are processed recursively, and its First and Last
                // are updated, or removed when no child is left.
                o = xref.fetchIfRef(current.get("First"));
                if (o instanceof Dict) {
                    Dict firstOutline = (Dict) o;

                    if (firstOutline != null) {
                        Ref.DoubleRef dr = deletePageOutlines(firstOutline, dests, pageRef);

                        if (dr == null) {
                            current.remove("First");
                            current.remove("Last");
                        } else {
                            current.set("First", dr.first);
                            current.set("Last", dr.last);
                        }
                    }
                }
            }

            // last follows the walk, so after the loop it names the final item visited.
            last = current;
            current = next;
        } while (current != null);

        return new Ref.DoubleRef(
                new Ref(xref.getId(first1.id.num, first1.id.gen), xref),
                new Ref(xref.getId(last.id.num, last.id.gen), xref));
    }


    /**
     * Collects the names under Root/Names/Dests/Kids whose destinations target pageRef, and
     * removes them from the tree through cleanDestKids. A missing level gives an empty list. A
     * flat Names array held directly on Dests is not read.
     */
    private ArrayList getPageDestinations(Ref pageRef) throws InvalidPdfFileFormatException {

        ArrayList todelete = new ArrayList();
        Dict mainRoot = this.getDocumentRoot();

        PdfObject o = mainRoot.get("Names");
        if (o == null) {
            return todelete;
        }

        // 2: indirect reference
        if (o.getType() == Obj.REF) {
            o = (PdfObject) xref.fetchIfRef(o);
        }

        o = ((Dict) o).get("Dests");
        if (o == null) {
            return todelete;
        }

        if (o.getType() == Obj.REF) {
            o = (PdfObject) xref.fetchIfRef(o);
        }

        o = ((Dict) o).get("Kids");
        if (o == null) {
            return todelete;
        }

        if (o.getType() == Obj.REF) {
            o = (PdfObject) xref.fetchIfRef(o);
        }

        cleanDestKids(pageRef, todelete, (Array) o);

        return todelete;
    }

    /**
     * Name arrays alternate key and value. The loop runs from the end, taking the value and then
     * the key at each step, so removing a pair leaves the indexes still to visit unchanged. For
     * size 4, it visits values at 3 and 1 with keys at 2 and 0. Only dictionary values with a /D
     * array are checked, and Kids are handled recursively.
     */
    private void cleanDestKids(Ref pageRef, ArrayList todelete, Array kids) throws InvalidPdfFileFormatException {
        Dict kid;

        for (int i = 0; i < kids.size(); i++) {
            Ref kidRef = (Ref) kids.get(i);
            kid = (Dict) xref.fetchIfRef(kidRef);
            Array dests = (Array) kid.get("Names");

            if (dests != null) {
                for (int j = dests.size() - 1; j >= 0; j--) {
                    Obj ref = dests.get(j--);
                    Str destID = (Str) dests.get(j);
                    Obj o = xref.fetchIfRef(ref);

                    if (o instanceof Dict) {
                        Dict dest = (Dict) o;

                        Array destArray = (Array) dest.get("D");
                        Ref pRef = (Ref) destArray.get(0);

                        if (pRef.equals(pageRef)) {
                            todelete.add(destID);
                            dests.remove(j + 1);
                            dests.remove(j);
                        }
                    }

                    if (o instanceof Array) {
                    }
                }
            }

            Array kidsArray = (Array) kid.get("Kids");
            if (kidsArray != null) {
                cleanDestKids(pageRef, todelete, kidsArray);
            }
        }
    }


    /**
     * Deletes page pageNumber, counted from 1, and returns the new page count. A document with one
     * page and out-of-range numbers are refused, and the count is returned unchanged. The page
     * leaves the cache and its parent's Kids, outline items and named destinations aimed at it are
     * dropped, ancestor counts go down, and Link annotations on the remaining pages that target it
     * are removed.
     */
    public int deletePage(int pageNumber) throws InvalidPdfFileFormatException {

        int pagenum = this.getNumPages();
        if (pagenum == 1 || pageNumber <= 0 || pageNumber > pagenum) {
            return pagenum;
        }

        Dict mainRoot = this.getDocumentRoot();
        Dict outlines = mainRoot.getDict(this, "Outlines");

        PdfPageObject po = (PdfPageObject) pagesArray.get(pageNumber - 1);
        // The cache is updated first, so the getNumPages calls below already report one page
        // fewer.
        pagesArray.remove(pageNumber - 1);

        Ref pageRef = new Ref(this.xref.getId(po.id.num, po.id.gen), this.xref);

        Ref parentRef = (Ref) po.get("Parent");
        Dict parent = (Dict) this.xref.fetchIfRef(parentRef);

        List pageDestinations = null;

        boolean deleted = false;
        Array kids = (Array) parent.get("Kids");

        for (int i = 0; i < kids.size(); i++) {
            Ref kid = (Ref) kids.get(i);
            if (kid.equals(pageRef)) {

                kids.remove(i);
                // The removed page is marked with a Deleted entry.
                po.set("Deleted", new Str("Aga"));
                deleted = true;

                if (outlines != null) {
                    pageDestinations = getPageDestinations(pageRef);
                    Ref firstRef = (Ref) outlines.get("First");

                    Dict firstOutline = (Dict) this.xref.fetchIfRef(firstRef);

                    if (firstOutline != null) {
                        Ref.DoubleRef dr = deletePageOutlines(firstOutline, pageDestinations, pageRef);

                        if (dr == null) {
                            outlines.remove("First");
                            outlines.remove("Last");
                        } else {
                            outlines.set("First", dr.first);
                            outlines.set("Last", dr.last);
                        }
                    }
                }
                break;
            }
        }

        // Lowers each ancestor's Count by one, following Parent links until a node has no Count or
        // no parent.
        if (deleted) {
            do {
                Int count = (Int) parent.get("Count");
                if (count == null) {
                    break;
                }
                count = new Int(count.value - 1);
                parent.set("Count", count);

                Ref pr = (Ref) parent.get("Parent");
                parent = (Dict) this.xref.fetchIfRef(pr);

            } while (parent != null);
        }

        Iterator iter = pagesArray.iterator();
        int annotIndex;
        while (iter.hasNext()) {
            PdfPageObject page = (PdfPageObject) iter.next();
            Array annots = (Array) xref.fetchIfRef(page.get("Annots"));

            if (annots != null) {
                // Annotations are visited from the end, so a removal does not shift those still to
                // check. A Link is removed when its action's /D is a referenced or direct array
                // whose first element is pageRef, or is a name among the deleted destinations.
                for (annotIndex = annots.size() - 1; annotIndex >= 0; annotIndex--) {
                    Ref r = (Ref) annots.get(annotIndex);
                    Dict anno = (Dict) xref.fetchIfRef(r);

                    if (anno == null) {
                        continue;
                    }

                    Name n = (Name) anno.get("Subtype");
                    if (n != null && "/Link".equals(n.toString())) {
                        Dict a = (Dict) xref.fetchIfRef(anno.get("A"));
                        if (a == null) {
                            continue;
                        }

                        PdfObject px = a.get("D");
                        if (px == null) {
                            continue;
                        }

                        // 2: indirect reference
                        if (px.getType() == Obj.REF) {
                            Obj resolvedDest = xref.fetchIfRef(px);

                            if (resolvedDest instanceof Array) {
                                Array dest = (Array) resolvedDest;

                                if (dest != null) {
                                    resolvedDest = dest.get(0);
                                    if (resolvedDest instanceof Ref) {
                                        r = (Ref) dest.get(0);
                                        if (pageRef.equals(r)) {
                                            annots.remove(annotIndex);
                                        }
                                    }
                                }
                            }

                            if (resolvedDest instanceof Dict) {
                            }
                        } else if (px.getType() == Obj.ARRAY && pageRef.equals(((Array) px).get(0))) {
                            annots.remove(annotIndex);
                        } else if (pageDestinations != null && pageDestinations.contains(px)) {
                            annots.remove(annotIndex);
                        }
                    }
                }
            }
        }

        // The root Pages node's Count is set again from the cache, replacing the decrement made
        // above for that node.
        Ref mainPagesObjRef = (Ref) mainRoot.get("Pages");

        if (mainPagesObjRef != null) {
            Dict thisPages = (Dict) this.xref.fetchIfRef(mainPagesObjRef);
            int mainPagesCount = this.getNumPages();

            thisPages.set("Count", new Int(mainPagesCount));
            return mainPagesCount;
        }


        return this.getNumPages();
    }

    /**
     * Runs on the second document of a write. Each of its pages compares its image references with
     * mainRefs and records the matches in duplicates.
     */
    private void findImageDuplicates(HashSet mainRefs, HashMap duplicates) throws InvalidPdfFileFormatException {
        int pagenum = this.getNumPages();
        for (int i = 0; i < pagenum; i++) {
            PdfPageObject page = this.getPage(i);
            page.updateImageRefs(mainRefs, duplicates);
        }
    }

    /**
     * Collects the image references of all pages and of all watermarks into a set, so a repeated
     * reference counts once.
     */
    private HashSet getImageRefs() {
        ArrayList result = new ArrayList();
        int pagenum = this.getNumPages();
        for (int i = 0; i < pagenum; i++) {
            PdfPageObject page = this.getPage(i);
            result.addAll(page.getImages());
        }
        if (watermarks != null) {
            for (WatermarkObject watermark : watermarks.values()) {
                result.addAll(watermark.getImages());
            }
        }
        return new HashSet(result);
    }

    /**
     * Builds a colour space resource dictionary. For PDF/A, DefaultRGB is a CalRGB with a fixed
     * matrix, gamma 2.2 for each channel and a white point, and DefaultGray is a CalGray sharing
     * that white point. The result always holds PCSp, a Pattern colour space over DeviceRGB.
     */
    public DictObject createColorspaceStruct(Objects xref) {
        DictObject colorspace = new DictObject(xref);

        if (this.pdfa1a | this.pdfa1b) {
            Array wpArray = new Array(xref);
            wpArray.add(new Real(0.9505f));
            wpArray.add(new Real(1.0f));
            wpArray.add(new Real(1.089f));

            Array matrix = new Array(xref);
            matrix.add(new Real(0.4124f));
            matrix.add(new Real(0.2126f));
            matrix.add(new Real(0.0193f));
            matrix.add(new Real(0.3576f));
            matrix.add(new Real(0.7152f));
            matrix.add(new Real(0.1192f));
            matrix.add(new Real(0.1805f));
            matrix.add(new Real(0.0722f));
            matrix.add(new Real(0.9505f));

            Array gamma = new Array(xref);
            gamma.add(new Real(2.2f));
            gamma.add(new Real(2.2f));
            gamma.add(new Real(2.2f));

            Array defaultRGB = new Array(xref);
            colorspace.addEntry("DefaultRGB", defaultRGB);
            defaultRGB.add(new Name("CalRGB"));
            DictObject calRGB = new DictObject(xref);
            calRGB.addEntry("Matrix", matrix);
            calRGB.addEntry("Gamma", gamma);
            calRGB.addEntry("WhitePoint", wpArray);
            defaultRGB.add(calRGB);

            Array defaultGray = new Array(xref);
            DictObject calGray = new DictObject(xref);
            calGray.addEntry("WhitePoint", wpArray);
            defaultGray.add(new Name("CalGray"));
            defaultGray.add(calGray);
            colorspace.addEntry("DefaultGray", defaultGray);
        }

        Array PCSp = new Array(xref);
        colorspace.addEntry("PCSp", PCSp);
        PCSp.add(new Name("Pattern"));
        PCSp.add(new Name("DeviceRGB"));

        return colorspace;
    }


}
