/*
 * Builds one page dictionary of a PDF being written, holding its MediaBox, Contents array,
 * Resources (fonts, XObjects, patterns, ProcSet) and Annots, and writes drawing operators into a
 * current content stream. A caller attaches a stream with addContent first, after which print and
 * writeCode append operators to it. startPageMarkupMode and popPaintContext bracket a q…Q section
 * whose clip and transform ignore the header and footer. Layout coordinates start at the top-left
 * of the content area and grow downward; modifyCTM, getMatrix and the translateToPhysical methods
 * map them into PDF space from the same scale, margins and header height. On write the page adds a
 * transparency group and PDF/A colour space as needed, and prepends a clip-and-transform prefix to
 * code written through writeCode.
 */
package com.melvatro.pdf.builder;

import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.cache.img.ImageFileFormatException;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.render.to.Gradient;
import com.melvatro.html.doc.render.to.Point;
import com.melvatro.html.doc.util.BBox;
import com.melvatro.pdf.parser.CountingStream;
import com.melvatro.pdf.parser.Crypto;
import com.melvatro.pdf.parser.InvalidPdfFileFormatException;
import com.melvatro.pdf.parser.Objects;
import com.melvatro.pdf.parser.PdfDoc;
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
import com.melvatro.util.Base;
import com.melvatro.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class PdfPageObject extends DictObject {

    /**
     * Set by writeCode; writeStreamPrefix does nothing until it is true, so output sent only
     * through print never receives the prefix.
     */
    protected boolean dirty;

    /**
     * Page size in PDF user-space units, copied from the PageSize; the MediaBox stores these
     * values truncated to int.
     */
    public float width;
    public float height;

    PdfDoc main;

    public DictObject resources;
    public DictObject fonts;
    public DictObject images;
    public Array procSet;
    /**
     * Current content stream that print and writeCode append to; it is null until addContent runs,
     * so those methods need addContent first.
     */
    public NewStreamObject stream;
    /**
     * Written as the page's StructParents entry.
     */
    public int structID;

    protected PageMargins margins;
    /**
     * Layout-to-page scale factor used in every CTM, pattern matrix and coordinate translation;
     * the three heights below are multiplied by it once in the constructor.
     */
    protected float scale;
    protected boolean rotated;
    protected float headerHeight;
    protected float footerHeight;
    protected float footnotesHeight;
    protected double columnWidth;
    /**
     * While true, the header (and in setClipPath also the footer and footnotes) is left out of
     * clipping and coordinate mapping, so markup can reach the whole area inside the margins.
     */
    protected boolean pageMarkupMode;
    /**
     * When true, write adds a transparency Group entry even when the document and main are both
     * PDF/A-1b.
     */
    public boolean transparencyGroup;

    /**
     * Creates a fresh page and fills in Type, MediaBox, an empty Contents array, StructParents and
     * a Resources dictionary with an empty Font section and a ProcSet. The three reserved heights
     * are stored already scaled: header 20 with scale 0.75 becomes 15.
     */
    public PdfPageObject(Objects xref, PageSize pageSize, PageMargins pageMargins, boolean rotated, float scale, float headerHeight, float footerHeight, float footnotesHeight, int structID, PdfDoc main) {
        super(xref);

        width = pageSize.width;
        height = pageSize.height;
        margins = pageMargins;
        this.scale = scale;
        this.rotated = rotated;
        this.structID = structID;
        this.headerHeight = headerHeight * scale;
        this.footerHeight = footerHeight * scale;
        this.footnotesHeight = footnotesHeight * scale;
        this.main = main;

        addEntry("Type", new Name("Page"));

        Array mediaBox = new Array(xref);
        mediaBox.add(new Int(0));
        mediaBox.add(new Int(0));
        // The cast truncates: a width of 595.28 is written as 595.
        mediaBox.add(new Int((int) width));
        mediaBox.add(new Int((int) height));
        addEntry("MediaBox", mediaBox);

        addEntry("Contents", new Array(xref));
        addEntry("StructParents", new Int(structID));

        resources = new DictObject(xref);
        addEntry("Resources", resources);

        fonts = new DictObject(xref);
        resources.addEntry("Font", fonts);

        procSet = new Array(xref);
        resources.addEntry("ProcSet", procSet);
        procSet.add(new Name("PDF"));
        procSet.add(new Name("Text"));
        procSet.add(new Name("ImageB"));
        procSet.add(new Name("ImageC"));
        procSet.add(new Name("ImageI"));
    }

    /**
     * Wraps a parsed page dictionary and shares its entries map, so entry changes made here show
     * up in that dictionary; geometry fields such as margins and scale keep their default values.
     */
    public PdfPageObject(DictObject dict) {
        super(dict.xref);
        this.entries = dict.entries;
    }

    public PdfPageObject(Objects xref) {
        super(xref);
    }

    /**
     * The Contents entry must be an Array, as the first constructor creates it; any other type
     * makes the cast fail. The new stream is appended and becomes the target of later print and
     * writeCode calls.
     */
    public void addContent(NewStreamObject obj) {
        Array contents = (Array) get("Contents");
        contents.add(new Ref(obj.id, xref));
        stream = obj;
    }

    /**
     * Sets pageMarkupMode before the clip and CTM are written so both use the full area inside the
     * margins. The q pushed here is matched by the Q in popPaintContext. Background mode skips
     * clipping, and in watermark output mode rotation is forced off.
     */
    public void startPageMarkupMode(boolean bgmode, boolean rotated) {
        pageMarkupMode = true;
        pushPaintContext();
        if (!bgmode) setClipPath();
        else
            print("% start background\n");
        modifyCTM(bgmode, main.watermarkOutputMode ? false : rotated);
    }

    /**
     * Emits Q to restore the graphics state saved by pushPaintContext and leaves markup mode; it
     * does not check that a q is open.
     */
    public void popPaintContext() {
        pageMarkupMode = false;
        print("Q % reset paint mode to default\n");
    }

    public void pushPaintContext() {
        print("q\n");
    }

    /**
     * Clips with a rectangle (re W n sets it as the clip without painting). Example: width 595,
     * height 842, margins 36, header 20, footer 10, no footnotes gives 36 46 523 740. In markup
     * mode the header and footer terms are 0, giving 36 36 523 770.
     */
    public void setClipPath() {
        float head = pageMarkupMode ? 0 : headerHeight;
        float foot = pageMarkupMode ? 0 : footerHeight + footnotesHeight;
        StringBuilder buf = new StringBuilder();
        buf.append(margins.left).append(' ');
        buf.append(margins.bottom + foot).append(' ');
        buf.append(width - margins.left - margins.right).append(' ');
        buf.append((height - margins.top - margins.bottom - foot - head)).append(" re W n\n");
        print(buf.toString());
    }

    /**
     * Only affects CTMs, matrices and translations written afterwards; heights scaled in the
     * constructor keep their earlier factor.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public void modifyCTM(boolean fullframe) {
        modifyCTM(fullframe, false);
    }

    /**
     * Flips the y axis (scale 0 0 -scale) and moves the origin to the content area's top-left.
     * With height 842, top margin 36, header 20, scale 1, the origin is at y 786, and layout y 10
     * lands at 776. fullframe drops the margins from the translation. Line join 0 and line cap 2
     * are set after it.
     */
    public void modifyCTM(boolean fullframe, boolean rotated) {
        StringBuilder buf = new StringBuilder();
        if (rotated) {
            // Prepends a quarter-turn rotation for rotated output; it is concatenated before the
            // flip matrix, so the flip applies in the rotated frame.
            buf.append("0 -1 1 0 ").append(width - height).append(" ").append(height).append(" cm\n");
        }
        float marginLeft = !fullframe && margins != null ? margins.left : 0;
        float marginTop = !fullframe && margins != null ? margins.top : 0;
        buf.append(Util.formatDouble(scale)).append(" 0 0 ").append(Util.formatDouble(-scale)).append(" ")
                .append(marginLeft).append(" ").append(height - marginTop - (pageMarkupMode ? 0 : headerHeight)).append(" cm\n");
        buf.append("0 j\n2 J\n");
        print(buf.toString());
    }

    /**
     * Concatenates the six values a b c d e f with cm, so the array needs at least six entries.
     */
    public void applyMatrix(double[] matrix) {
        StringBuilder buf = new StringBuilder();
        buf.append(Util.formatDouble(matrix[0])).append(" ");
        buf.append(Util.formatDouble(matrix[1])).append(" ");
        buf.append(Util.formatDouble(matrix[2])).append(" ");
        buf.append(Util.formatDouble(matrix[3])).append(" ");
        buf.append(Util.formatDouble(matrix[4])).append(" ");
        buf.append(Util.formatDouble(matrix[5])).append(" cm\n");
        print(buf.toString());
    }

    /**
     * Same flip and translation as the modifyCTM matrix, but it always subtracts headerHeight and
     * never adds rotation. Gradient patterns use it so their coordinates share the layout space.
     */
    final Array getMatrix() {
        Array matrix = new Array(xref);
        matrix.add(new Real(scale));
        matrix.add(new Int(0));
        matrix.add(new Int(0));
        matrix.add(new Real(-scale));
        matrix.add(new Real(margins.left));
        matrix.add(new Real(height - margins.top - headerHeight));
        return matrix;
    }

    /**
     * Layout y to page y, matching the modifyCTM origin: height 842, top margin 36, header 20,
     * scale 0.5 maps y 100 to 842 - 36 - 20 - 50 = 736.
     */
    float translateToPhysicalY(float y) {
        return height - margins.top - (pageMarkupMode ? 0 : headerHeight) - y * scale;
    }

    /**
     * Layout x to page x: left margin 36 and scale 0.5 map x 100 to 86.
     */
    float translateToPhysicalX(float x) {
        return margins.left + x * scale;
    }

    /**
     * Decodes the page's content streams as ISO-8859-1, which maps each byte to one char, so the
     * byte values carry through unchanged. Contents may be a single reference or an array; a
     * missing array returns an empty string. Objects that are not streams add nothing.
     */
    public String getContent() throws InvalidPdfFileFormatException {
        StringBuilder sb = new StringBuilder();

        PdfObject po = get("Contents");

        try {
            if (po instanceof Ref) {
                Obj oo = xref.fetchIfRef(po);
                // For a new stream, readyBytes are appended before bytes, and both are taken when
                // both are set.
                if (oo.getType() == Obj.NEWSTREAM && ((NewStreamObject) oo).readyBytes != null)
                    sb.append(new String(((NewStreamObject) oo).readyBytes, "ISO8859_1"));
                if (oo.getType() == Obj.STREAM && ((StreamObject) oo).stream != null) {
                    sb.append(new String(((StreamObject) oo).stream.getBytes(), "ISO8859_1"));
                }
                if (oo.getType() == Obj.NEWSTREAM && ((NewStreamObject) oo).bytes != null)
                    sb.append(new String(((NewStreamObject) oo).bytes, "ISO8859_1"));
            } else {
                Array contents = (Array) po;
                if (contents == null) return "";
                for (int i = 0; i < contents.size(); i++) {
                    Obj oo = xref.fetchIfRef(contents.get(i));
                    if (oo.getType() == Obj.NEWSTREAM && ((NewStreamObject) oo).readyBytes != null)
                        sb.append(new String(((NewStreamObject) oo).readyBytes, "ISO8859_1"));
                    if (oo.getType() == Obj.STREAM && ((StreamObject) oo).stream != null)
                        sb.append(new String(((StreamObject) oo).stream.getBytes(), "ISO8859_1"));
                    if (oo.getType() == Obj.NEWSTREAM && ((NewStreamObject) oo).bytes != null)
                        sb.append(new String(((NewStreamObject) oo).bytes, "ISO8859_1"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // shouldn't happen
        }

        return sb.toString();
    }

    /**
     * Creates the Resources/XObject section if it is missing, then maps imageId to a reference to
     * objId; the ImageObject argument is not read.
     */
    public void addImage(ImageObject obj, Id objId, String imageId) {
        DictObject resources = getResourcesDict();
        DictObject images = (DictObject) resources.get("XObject");
        if (images == null) {
            images = new DictObject(xref);
            resources.set("XObject", images);
        }

        images.set(imageId, new Ref(objId,xref));
    }

    /**
     * Adds the watermark and each of its own annotations to this page's Annots, and marks the page
     * for a transparency group on write.
     */
    public void addWatermark(WatermarkObject watermark) {
        Array annots = getAnnotationsArray();
        annots.add(new Ref(watermark.id, xref));

        //add watermarks annotations to page annots
        Array wa = watermark.getAnnotationsArray();
        if (wa != null) annots.addAll(wa);

        transparencyGroup = true;
    }

    /**
     * Adds a Square annotation directly inside Annots, not as a separate indirect object. Because
     * y is flipped, the first corner is the box's top-left on the page: y 0 and height 50 at scale
     * 1 give page y values 786 and 736 in the modifyCTM example.
     */
    public void addAnnotation(BBox position, String description) {
        Array annots = getAnnotationsArray();

        DictObject anno = new DictObject(xref);
        anno.set("Subtype", new Name("Square"));
        if (description != null && description.length() != 0)
            anno.set("Contents", new Str(description));
        Array rect = new Array(xref);
        rect.add(new Real(translateToPhysicalX(position.x)));
        rect.add(new Real(translateToPhysicalY(position.y)));
        rect.add(new Real(translateToPhysicalX(position.x + position.width)));
        rect.add(new Real(translateToPhysicalY(position.y + position.height)));
        anno.set("Rect", rect);
        anno.set("F", new Int(0x120));

        annots.add(anno);
    }

    /**
     * Builds an embedded file stream, a Filespec pointing at it through EF, a form XObject used as
     * the appearance, and a FileAttachment annotation referencing the Filespec. Each of these is
     * added to xref so that Ref entries can point at it. A null byte array only logs an error and
     * adds nothing.
     */
    public void addAttachment(String name, String desc, BBox position, byte[] bytes) {
        if (bytes == null) {
            main.log(Base.LOG_ERROR, "Cannot load attachment " + name + ":" + desc);
            return;
        }

        Array annots = getAnnotationsArray();

        NewStreamObject content = new NewStreamObject(xref);
        xref.add(content);
        content.set("Type", new Name("EmbeddedFile"));
        content.set("Size", new Int(bytes.length));
        content.print(bytes);

        DictObject fspec = new DictObject(xref);
        xref.add(fspec);
        fspec.set("Type", new Name("Filespec"));
        fspec.set("UF", new Str(name));
        fspec.set("F", new Str(name));
        DictObject ef = new DictObject(xref);
        ef.set("F", new Ref(content.id, xref));
        fspec.set("EF", ef);

        //Appearance Stream
        Array bbox = new Array(xref);
        bbox.add(new Int(0));
        bbox.add(new Int(0));
        // With no position the appearance BBox collapses to 0 by 0.
        bbox.add(new Real(position != null ? position.width : 0));
        bbox.add(new Real(position != null ? position.height : 0));

        NewStreamObject ap1 = new NewStreamObject(xref);
        xref.add(ap1);
        ap1.set("Type", new Name("XObject"));
        ap1.set("Subtype", new Name("Form"));
        ap1.set("FormType", new Int(1));
        ap1.set("BBox", bbox);
        Array procSet = new Array(xref);
        procSet.add(new Name("PDF"));
        DictObject res = new DictObject(xref);
        res.set("ProcSet", procSet);
        ap1.set("Resources", res);
        //content of graph xobject:
        ap1.print("%\n");

        DictObject anno = new DictObject(xref);
        xref.add(anno);
        anno.set("Subtype", new Name("FileAttachment"));
        // The title T is set only together with a non-empty description.
        if (desc != null && desc.length() != 0) {
            anno.set("Contents", new Str(desc));
            anno.set("T", new Str("Attachment"));
        }
        // Without a position the annotation gets no Rect and no AP, although the appearance stream
        // is still created.
        if (position != null) {
            Array rect = new Array(xref);
            rect.add(new Real(translateToPhysicalX(position.x)));
            rect.add(new Real(translateToPhysicalY(position.y)));
            rect.add(new Real(translateToPhysicalX(position.x + position.width)));
            rect.add(new Real(translateToPhysicalY(position.y + position.height)));
            anno.set("Rect", rect);

            DictObject apDict = new DictObject(xref);
            apDict.set("D", new Ref(ap1.id, xref));
            apDict.set("N", new Ref(ap1.id, xref));
            anno.set("AP", apDict);
        }
        anno.set("FS", new Ref(fspec.id, xref));

        annots.add(new Ref(anno.id, xref));
    }

    /**
     * Registers a PatternType 2 shading pattern under gradId in Resources/Pattern. Only the
     * pattern is added to xref; the shading and its functions are written inline. The x, y, width
     * and height arguments are not read.
     */
    public void addGradientObject(String gradId, Gradient gradient, int x, int y, int width, int height) {
        DictObject resources = getResourcesDict();
        DictObject pats = (DictObject) resources.get("Pattern");
        if (pats == null) {
            pats = new DictObject(xref);
            resources.set("Pattern", pats);
        }

        Color color1 = gradient.color1;
        Color color2 = gradient.color2;
        Point point1 = gradient.point1;
        Point point2 = gradient.point2;
        {// radial shading pattern built from a stitching function
            DictObject func1 = new DictObject(xref);
            Array domain = new Array(xref);
            domain.add(new Int(0));
            domain.add(new Int(1));
            func1.set("Domain", domain);
            Array c0 = new Array(xref);
            // Colour channels go from the 0 to 255 range to 0 to 1: 255 becomes 1.0 and 128 about
            // 0.502.
            c0.add(new Real(color1.r / 255f));
            c0.add(new Real(color1.g / 255f));
            c0.add(new Real(color1.b / 255f));
            func1.set("C0", c0);
            Array c1 = new Array(xref);
            c1.add(new Real(color2.r / 255f));
            c1.add(new Real(color2.g / 255f));
            c1.add(new Real(color2.b / 255f));
            func1.set("C1", c1);
            func1.set("FunctionType", new Int(2));
            func1.set("N", new Real(2.8f));

            DictObject func2 = new DictObject(xref);
            domain = new Array(xref);
            domain.add(new Int(0));
            domain.add(new Int(1));
            func2.set("Domain", domain);
            c0 = new Array(xref);
            c0.add(new Real(0.929f));
            c0.add(new Real(0.357f));
            c0.add(new Real(1.0f));
            func2.set("C0", c0);
            c1 = new Array(xref);
            c1.add(new Real(0.941f));
            c1.add(new Real(0.4f));
            c1.add(new Real(1.0f));
            func2.set("C1", c1);
            func2.set("FunctionType", new Int(2));
            func2.set("N", new Real(1.374f));

            // A type 3 stitching function over the domain 0 to 1 that combines the two exponential
            // functions. Bounds [1] splits the domain at 1, and Encode [1 0 0 1] runs the first
            // function's input in reverse.
            DictObject func = new DictObject(xref);
            domain = new Array(xref);
            domain.add(new Int(0));
            domain.add(new Int(1));
            func.set("Domain", domain);
            Array array = new Array(xref);
            array.add(func1);
            array.add(func2);
            func.set("Functions", array);
            array = new Array(xref);
            array.add(new Real(1.f));
            func.set("Bounds", array);
            array = new Array(xref);
            array.add(new Int(1));
            array.add(new Int(0));
            array.add(new Int(0));
            array.add(new Int(1));
            func.set("Encode", array);
            func.set("FunctionType", new Int(3));

            // Radial (type 3) shading. The first circle is centred on point1 with a radius equal
            // to the distance to point2, and the second circle shares that centre with radius 0.
            // Extend true, true keeps painting beyond both circles.
            DictObject shading = new DictObject(xref);
            shading.set("ShadingType", new Int(3));
            shading.set("ColorSpace", new Name("DeviceRGB"));
            shading.set("Function", func);
            array = new Array(xref);
            array.add(new Real(point1.x));
            array.add(new Real(point1.y));
            array.add(new Real(point2.distance(point1)));
            array.add(new Real(point1.x));
            array.add(new Real(point1.y));
            array.add(new Real(0f));
            shading.set("Coords", array);
            array = new Array(xref);
            array.add(new Bool(true));
            array.add(new Bool(true));
            shading.set("Extend", array);


            DictObject pattern = new DictObject(xref);
            pattern.set("Type", new Name("Pattern"));
            pattern.set("PatternType", new Int(2));
            pattern.set("Shading", shading);
            // The pattern uses the page's layout matrix, so point1 and point2 are taken in layout
            // units and follow the same flip as drawn content.
            Array matrix = getMatrix();
            pattern.set("Matrix", matrix);

            xref.add(pattern);

            pats.set(gradId, new Ref(pattern.id, xref));
        }

    }

    /**
     * Creates a tiling pattern (PatternType 1, coloured) whose single cell draws the image through
     * its alias, and registers it as patId in this page's Pattern section; it returns patId
     * unchanged. If the image size cannot be read, width and height stay 0.
     */
    String addPatternObject(String patId, PdfImageObject pio, int x, int y, int shiftX, int shiftY) {
        NewStreamObject nso = new NewStreamObject(xref);
        xref.add(nso);

        int iwidth = 0;
        int iheight = 0;
        try {
            iwidth = pio.img.getWidth();
            iheight = pio.img.getHeight();
        } catch (ImageFileFormatException e) {
        }
        StringBuilder stream = new StringBuilder();
        // The cell draws the image at its pixel size times scale. XStep and YStep use the same
        // values, so the tiles touch: a 100 by 50 image at scale 0.75 gives a 75 by 37.5 cell and
        // step.
        stream.append("q\n" + Util.formatDouble(iwidth * scale) + " 0 0 " + Util.formatDouble(iheight * scale) + " "
                + (0) + " " + (0) + " cm\n" +
                "\t/" + pio.alias + " Do\nQ\n");
        nso.print(stream.toString());
        nso.set("PatternType", new Int(1));
        nso.set("TilingType", new Int(1));
        nso.set("PaintType", new Int(1));
        Array matrix = new Array(xref);
        matrix.add(new Real(1f));
        matrix.add(new Int(0));
        matrix.add(new Int(0));
        matrix.add(new Real(1f));
        // The origin is placed at the physical point of (x + shiftX, y + shiftY) with a unit
        // matrix, so the tile itself is not flipped or scaled by this matrix.
        matrix.add(new Real(translateToPhysicalX(x + shiftX)));
        matrix.add(new Real(translateToPhysicalY(y + shiftY)));
        nso.set("Matrix", matrix);
        if (pio != null) {
            DictObject resources = new DictObject(xref);
            nso.set("Resources", resources);
            DictObject xObjects = new DictObject(xref);
            resources.set("XObject", xObjects);
            xObjects.set(pio.alias, new Ref(pio.id, xref));
            // A mask image is listed next to the image so that the image's reference to its mask
            // resolves inside the pattern's own resources.
            if (pio.maskObject != null) {
                xObjects.set(pio.maskObject.alias, new Ref(pio.maskObject.id, xref));
            }
            // For PDF/A-1b output the pattern gets the document's colour space structure in its
            // resources, as the page does in write.
            if (main != null && main.pdfa1b) {
                DictObject colorspace = main.createColorspaceStruct(xref);
                resources.addEntry("ColorSpace", colorspace);
            }
        }
        Array bbox = new Array(xref);
        bbox.add(new Int(0));
        bbox.add(new Int(0));
        bbox.add(new Int(iwidth));
        bbox.add(new Int(iheight));
        nso.set("BBox", bbox);
        nso.set("XStep", new Real(iwidth * scale));
        nso.set("YStep", new Real(iheight * scale));
        DictObject resources = getResourcesDict();
        DictObject pats = (DictObject) resources.get("Pattern");
        if (pats == null) {
            pats = new DictObject(xref);
            resources.set("Pattern", pats);
        }
        pats.set(patId, new Ref(nso.id, xref));
        return patId;
    }

    /**
     * An alias that is already present keeps its first reference; later fonts with the same alias
     * are not registered.
     */
    public void addFont(PdfFontObject font) {
        DictObject resources = getResourcesDict();
        DictObject fonts = (DictObject) resources.get("Font");
        if (fonts == null) {
            fonts = new DictObject(xref);
            resources.set("Font", fonts);
        }
        Ref ref = (Ref) fonts.get(font.getAlias());
        if (ref == null)
            fonts.set(font.getAlias(), new Ref(font.id, xref));
    }

    /**
     * Resources may be absent (created and stored here), an indirect reference (fetched) or an
     * inline dictionary. Any other type, or a failed fetch, returns null, so callers that
     * dereference the result need one of the first three cases.
     */
    DictObject getResourcesDict() {
        DictObject resources = null;
        PdfObject po = get("Resources");
        if (po == null) {
            resources = new DictObject(xref);
            set("Resources", resources);
        } else if (po.getType() == Obj.REF) {
            try {
                resources = (DictObject) xref.fetchIfRef(po);
            } catch (InvalidPdfFileFormatException e) {
                e.printStackTrace();
            }
        } else if (po.getType() == Obj.DICT) {
            resources = (DictObject) po;
        }
        return resources;
    }

    /**
     * Same lookup as getResourcesDict, applied to the Annots entry; the returned array is the live
     * one, so additions change the page.
     */
    public Array getAnnotationsArray() {
        Array annots = null;
        PdfObject po = get("Annots");
        if (po == null) {
            annots = new Array(xref);
            set("Annots", annots);
        } else if (po.getType() == Obj.REF) {
            try {
                annots = (Array) xref.fetchIfRef(po);
            } catch (InvalidPdfFileFormatException e) {
                e.printStackTrace();
            }
        } else if (po.getType() == Obj.ARRAY) {
            annots = (Array) po;
        }
        return annots;
    }

    /**
     * Same lookup for the XObject section inside Resources, creating an empty section when none
     * exists.
     */
    public DictObject getXObjectsArray() {
        DictObject resDict = getResourcesDict();
        DictObject xobjects = null;
        PdfObject po = resDict.get("XObject");
        if (po == null) {
            xobjects = new DictObject(xref);
            resDict.set("XObject", xobjects);
        } else if (po.getType() == Obj.REF) {
            try {
                xobjects = (DictObject) xref.fetchIfRef(po);
            } catch (InvalidPdfFileFormatException e) {
                e.printStackTrace();
            }
        } else if (po.getType() == Obj.DICT) {
            xobjects = (DictObject) po;
        }
        return xobjects;
    }

    /**
     * Collects the values of the XObject, Pattern and Font sections, fonts included; a fetch
     * failure is printed and the entries collected so far are returned.
     */
    public Collection<Obj> getImages() {
        ArrayList<Obj> result = new ArrayList<>();

        try {
            DictObject resources = getResourcesDict();
            if (resources != null) {
                DictObject images = (DictObject) xref.fetchIfRef(resources.get("XObject"));
                if (images != null) result.addAll(images.values());
                DictObject patterns = (DictObject) xref.fetchIfRef(resources.get("Pattern"));
                if (patterns != null) result.addAll(patterns.values());
                DictObject fonts = (DictObject) xref.fetchIfRef(resources.get("Font"));
                if (fonts != null) result.addAll(fonts.values());
            }
        } catch (InvalidPdfFileFormatException e) {
            e.printStackTrace();
        }

        return result;
    }

    // maps resource refs of this page to equal objects already referenced by the main document
    public void updateImageRefs(HashSet mainRefs, HashMap map) throws InvalidPdfFileFormatException {

        // Only these three resource sections are matched against the main document.
        String[] sections = {"XObject", "Pattern", "Font"};

        DictObject resources = getResourcesDict();
        if (resources != null)
            for (int i = 0; i < sections.length; i++) {
                PdfObject po = resources.get(sections[i]);
                DictObject section = (DictObject) xref.fetchIfRef(po);
                if (section == null) continue;

                Iterator<String> keyIterator = section.entries.keySet().iterator();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    Obj value = section.get(key);
                    // Ref entries whose refid already has a mapping are skipped. For the others,
                    // mainRefs is scanned in iteration order, and the first reference whose
                    // fetched object equals this one is recorded. Each resource can therefore cost
                    // a full pass over mainRefs.
                    if (value instanceof Ref) {
                        Ref srcRef = (Ref) value;
                        Ref mainRef = (Ref) map.get(srcRef.refid);
                        if (mainRef == null) {
                            Dict srcImage = (Dict) xref.fetchIfRef(srcRef);

                            Iterator mainRefsIterator = mainRefs.iterator();
                            while (mainRefsIterator.hasNext()) {
                                value = (Obj) mainRefsIterator.next();

                                // Non-Ref members of mainRefs are skipped.
                                if (!(value instanceof Ref)) continue;
                                mainRef = (Ref) value;
                                Dict mainImage = (Dict) mainRef.xref.fetchIfRef(mainRef);

                                if (mainImage.equals(srcImage)) {
                                    map.put(srcRef.refid, mainRef);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

    }

    /**
     * Appends the text as bytes in the platform's default charset, growing the array by copying.
     * It marks the page dirty so that writeStreamPrefix will prepend the clip and CTM.
     */
    public void writeCode(String commands) {
        if (commands == null || commands.length() == 0) return;
        dirty = true;
        byte[] cmd = commands.getBytes();
        if (stream.bytes == null || stream.bytes.length == 0) {
            stream.bytes = cmd;
            return;
        }

        byte[] newBytes = new byte[stream.bytes.length + cmd.length];
        System.arraycopy(stream.bytes, 0, newBytes, 0, stream.bytes.length);
        System.arraycopy(cmd, 0, newBytes, stream.bytes.length, cmd.length);
        stream.bytes = newBytes;
    }

    /**
     * Delegates to the current stream, so addContent must have run.
     */
    public void print(String string) {
        stream.print(string);
    }

    /**
     * Prepends, once per stream (prefixWritten), a clip rectangle and the flip CTM to the bytes
     * collected by writeCode. Unlike setClipPath, it uses a positive columnWidth as the clip
     * width, leaves out footnotesHeight and never uses markup mode. Any exception, such as a
     * stream whose bytes are null, is printed and the prefix is left out.
     */
    public void writeStreamPrefix() {
        if (!dirty) return;
        try {
            NewStreamObject nso = stream;
            if (nso.prefixWritten) return;
            StringBuilder sb = new StringBuilder();
            sb.append(margins.left).append(' ');
            sb.append(margins.bottom + footerHeight).append(' ');
            if (columnWidth > 0)
                sb.append(columnWidth).append(' ');
            else
                sb.append(width - margins.left - margins.right).append(' ');
            sb.append((height - margins.top - margins.bottom - footerHeight - headerHeight)).append(" re W n\n");
            // modify CTM
            sb.append("% modifyCTM\n");
            // Scale is written with Java's default float text here, unlike modifyCTM, which
            // formats it through Util.formatDouble.
            sb.append(scale).append(" 0 0 ").append(-scale).append(" ")
                    .append(margins.left).append(" ").append(height - margins.top - headerHeight).append(" cm\n");
            byte[] prefixBytes = sb.toString().getBytes();

            byte[] newBytes = new byte[prefixBytes.length + nso.bytes.length];
            System.arraycopy(prefixBytes, 0, newBytes, 0, prefixBytes.length);
            System.arraycopy(nso.bytes, 0, newBytes, prefixBytes.length, nso.bytes.length);
            nso.bytes = newBytes;
            nso.prefixWritten = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the header height with the value as given, without the scale factor the constructor
     * applies.
     */
    public void reserveHeaderSpace(float space) {
        headerHeight = space;
    }

    public void reserveFooterSpace(float space) {
        footerHeight = space;
    }


    /**
     * All entries must be in place before super.write serializes the dictionary, so the Group, the
     * ColorSpace and the stream prefix are handled first. The group is added when main and doc are
     * both set and either of them is not PDF/A-1b, or whenever transparencyGroup is true.
     */
    @Override
    public void write(CountingStream out, PdfDoc doc, HashMap objects, Crypto.CipherTransform cipher) throws IOException {
        if ((main != null && doc != null && (!doc.pdfa1b || !main.pdfa1b)) || transparencyGroup) {
            DictObject group = new DictObject(xref);
            group.addEntry("Type", new Name("Group"));
            group.addEntry("S", new Name("Transparency"));
            group.addEntry("I", new Bool(false));
            group.addEntry("CS", new Name("DeviceRGB"));
            group.addEntry("K", new Bool(false));
            this.addEntry("Group", group);
        }
        if (main != null && main.pdfa1b) {
            DictObject colorspace = main.createColorspaceStruct(xref);
            getResourcesDict().addEntry("ColorSpace", colorspace);
        }

        writeStreamPrefix();

        super.write(out, doc, objects, cipher);
    }
}
