/*
 * Acts as a page-like drawing target whose output is a Watermark annotation, with the drawing held
 * in a Form stream used as its normal appearance. Inherited drawing calls print into that stream,
 * and page-only hooks such as clipping, header and footer space, the stream prefix and nested
 * watermarks are turned off. shareStreamWith links a pair so that print and writeCode on the plain
 * one are repeated on the rotated one, and updateResources lets the rotated one reuse the plain
 * one's Resources and Group. Nothing is written unless setInUse has been called, which also
 * registers the stream and links it as the appearance.
 */
package com.melvatro.pdf.builder;

import com.melvatro.PageSize;
import com.melvatro.pdf.parser.CountingStream;
import com.melvatro.pdf.parser.Crypto;
import com.melvatro.pdf.parser.InvalidPdfFileFormatException;
import com.melvatro.pdf.parser.Objects;
import com.melvatro.pdf.parser.PdfDoc;
import com.melvatro.pdf.parser.obj.Array;
import com.melvatro.pdf.parser.obj.DictObject;
import com.melvatro.pdf.parser.obj.Int;
import com.melvatro.pdf.parser.obj.Name;
import com.melvatro.pdf.parser.obj.NewStreamObject;
import com.melvatro.pdf.parser.obj.Obj;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.Real;
import com.melvatro.pdf.parser.obj.Ref;
import com.melvatro.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public final class WatermarkObject extends PdfPageObject {
  public DictObject ap;
  private DictObject fixedPrint;
  public Array annots;
  private float x, y, angle;
  private float wmscale;

  private WatermarkObject plainWM;
  private WatermarkObject rotatedWM;
  public boolean referenced;

  public WatermarkObject(Objects xref, PageSize pageSize, float scale, boolean rotated,
                         float x, float y, float angle,
                         float wmscale, boolean print, boolean screen, PdfDoc main) {
    super(xref);
    // Annotation flag value 4 is Print and 32 is NoView, so print=true with screen=false gives 36.
    int flags = 0;
    if (print) flags |= 1 << 2;
    if (!screen) flags |= 1 << 5;
    this.width = pageSize.width;
    this.height = pageSize.height;
    this.wmscale = wmscale;
    this.rotated = rotated;
    this.scale = scale;
    this.main = main;
    this.x = x;
    this.y = y;
    this.angle = angle;
    addEntry("Type", new Name("Annot"));
    addEntry("Subtype", new Name("Watermark"));
    addEntry("F", new Int(flags));
    ap = new DictObject(xref);
    addEntry("AP", ap);
    stream = new NewStreamObject(xref);
    stream.addEntry("Subtype", new Name("Form"));
    float w = width;
    float h = height;
    // For a rotated page, width and height are swapped and the matrix 0 -1 1 0 0 width maps a
    // point (x, y) to (y, width - x). This puts portrait drawing inside a box of height by width.
    if (rotated) {
      w = height;
      h = width;
      StringBuilder buf = new StringBuilder();
      buf.append("0 -1 1 0")
              .append(" ")
              .append(0)
              .append(" ")
              .append(width)
              .append(" cm\n");
      print(buf.toString());
    }
    // BBox and Rect are both the page box anchored at the origin, after any swap above.
    Array bbox = new Array(xref);
    bbox.add(new Real(0f));
    bbox.add(new Real(0f));
    bbox.add(new Real(w));
    bbox.add(new Real(h));
    stream.set("BBox", bbox);

    Array rect = new Array(xref);
    rect.add(new Real(0f));
    rect.add(new Real(0f));
    rect.add(new Real(w));
    rect.add(new Real(h));
    addEntry("Rect", rect);

    // A new stream has no Resources yet, so this call creates the dictionary on it.
    DictObject resources = getResourcesDict();
    procSet = new Array(xref);
    resources.addEntry("ProcSet", procSet);
    procSet.add(new Name("PDF"));
    procSet.add(new Name("Text"));
    procSet.add(new Name("ImageB"));
    procSet.add(new Name("ImageC"));
    procSet.add(new Name("ImageI"));
  }

  /**
   * Shares the parsed dictionary's entries map directly; ap and stream stay unset.
   */
  public WatermarkObject(DictObject dict) {
    super(dict.xref);
    this.entries = dict.entries;
  }

  public WatermarkObject(WatermarkObject dict) {
    super(dict.xref);
    // Only the map itself is copied. Its values, along with ap, stream and main, stay shared with
    // the source, so setInUse on either one links the same stream.
    this.entries = new HashMap<>(dict.entries);
    this.ap = dict.ap;
    this.stream = dict.stream;
    this.main = dict.main;
  }

  public void setInUse() {
    referenced = true;
    xref.add(stream);
    // Adding to the xref here gives the stream the id that the /N reference needs.
    ap.addEntry("N", new Ref(stream.id, xref));
  }

  public void shareStreamWith(WatermarkObject other) {
    // Called on the rotated watermark with the plain one as its argument.
    plainWM = other;
    other.rotatedWM = this;
  }

  public final void setClipPath() {
  }

  public void modifyCTM(boolean fullframe, boolean rotated) {
    // The rotated flag is ignored.
    modifyCTM(fullframe);
  }

  public final void modifyCTM(boolean bgmode) {
    double sin = Math.sin(Math.toRadians(angle));
    double cos = Math.cos(Math.toRadians(angle));
    StringBuilder buf = new StringBuilder();
    // The first matrix scales by scale * wmscale, flips the y axis, and moves the origin to (x,
    // height - y), so y is measured from the top.
    buf.append(Util.formatDouble(scale * wmscale)).append(" 0 0 ").append(Util.formatDouble(-scale * wmscale))
            .append(" ").append(Util.formatDouble(x)).append(" ").append(Util.formatDouble(height - y)).append(" cm\n");
    // The second matrix rotates by angle degrees; for 90 it is 0 1 -1 0 0 0.
    buf.append(Util.formatDouble(cos)).append(" ").append(Util.formatDouble(sin)).append(" ")
            .append(Util.formatDouble(-sin)).append(" ").append(Util.formatDouble(cos)).append(" ").append(0)
            .append(" ").append(0).append(" cm\n");
    // Sets miter line joins and projecting square line caps.
    buf.append("0 j\n2 J\n");
    print(buf.toString());
  }

  @Override
  public void addWatermark(WatermarkObject watermark) { // overrides the base method!
  }

  float translateToPhysicalY(float y) {
    // Y is measured down from the top edge, minus the top margin and, outside page markup mode,
    // the header height. Height 842, top margin 36 and y 100 give 706.
    return height - (margins != null ? margins.top : 0f) - (pageMarkupMode ? 0 : headerHeight) - y;
  }

  float translateToPhysicalX(float x) {
    return (margins != null ? margins.left : 0f) + x;
  }

  public String getContent() throws InvalidPdfFileFormatException {
    StringBuilder sb = new StringBuilder();
    try {
      // ISO-8859-1 maps each byte to exactly one char, so the stream bytes round-trip unchanged;
      // if the charset were missing, an empty string would be returned.
      sb.append(new String(stream.bytes, "ISO8859_1"));
    } catch (UnsupportedEncodingException e) {}
    return sb.toString();
  }

  /**
   * Resources may be absent (it is then created), an indirect reference (resolved, and null after
   * a parse error), or a direct dictionary; any other type gives null.
   */
  final DictObject getResourcesDict() {
    DictObject resources = null;
    PdfObject po = stream.get("Resources");
    if (po == null) {
      resources = new DictObject(xref);
      stream.set("Resources", resources);
    } else {
      if (po.getType() == Obj.REF) {
        try {
          resources = (DictObject) xref.fetchIfRef(po);
        } catch (InvalidPdfFileFormatException e) {
          e.printStackTrace();
        }
      } else if (po.getType() == Obj.DICT) {
        resources = (DictObject) po;
      }
    }
    return resources;
  }

  public Array getAnnotationsArray() {
    if (annots == null) annots = new Array(xref);
    return annots;
  }

  public void writeCode(String commands) {
    super.writeCode(commands);
    // Repeats the commands into the linked rotated watermark so both appearance streams get the
    // same drawing.
    if (rotatedWM != null) rotatedWM.writeCode(commands);
  }

  public final void print(String string) {
    super.print(string);
    if (rotatedWM != null) rotatedWM.print(string);
  }

  public void writeStreamPrefix() {
  }

  public void reserveHeaderSpace(float height) {
    // The argument is ignored and no header space is kept, which also zeroes the header term in
    // translateToPhysicalY.
    headerHeight = 0;
  }

  public void reserveFooterSpace(float height) {
    footerHeight = 0;
  }

  public void updateResources() {
    // Only the watermark that has a plain partner copies its Resources and Group, so both streams
    // refer to the same objects.
    if (plainWM != null) {
      stream.set("Resources", plainWM.stream.get("Resources"));
      stream.set("Group", plainWM.stream.get("Group"));
    }
  }

  public void write(CountingStream out, PdfDoc doc, HashMap objects, Crypto.CipherTransform cipher) throws IOException {
    // Unreferenced watermarks produce no output at all.
    if (!referenced) return;
    super.write(out, doc, objects, cipher);
  }
}
