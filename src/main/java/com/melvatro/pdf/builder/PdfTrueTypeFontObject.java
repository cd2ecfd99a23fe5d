/*
 * Builds a Type0 composite font with Identity-H encoding for a TrueType or CFF font, and when
 * touched writes its dependent objects into the xref: an optional embedded font program, a font
 * descriptor, a CIDFontType2 descendant with glyph widths, a ToUnicode CMap and, for PDF/A-1b, a
 * CIDSet. One glyph map from the cached metrics is fetched in touch and handed to each builder in
 * turn. getCIDFontType2 runs first and strips null entries from that shared map in place, so the
 * later builders see it already cleaned. All entries are set before super.touch is called.
 */
package com.melvatro.pdf.builder;

import com.melvatro.fonts.CachedFontMetrics;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.GlyphItem;
import com.melvatro.fonts.TrueType;
import com.melvatro.pdf.parser.Objects;
import com.melvatro.pdf.parser.obj.Array;
import com.melvatro.pdf.parser.obj.DictObject;
import com.melvatro.pdf.parser.obj.Id;
import com.melvatro.pdf.parser.obj.Int;
import com.melvatro.pdf.parser.obj.Name;
import com.melvatro.pdf.parser.obj.NewStreamObject;
import com.melvatro.pdf.parser.obj.Real;
import com.melvatro.pdf.parser.obj.Ref;
import com.melvatro.pdf.parser.obj.Str;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class PdfTrueTypeFontObject extends PdfFontObject {
  private static final String IDENTITY = "Identity";
  private static final String ADOBE = "Adobe";

  private boolean embedTTFs;
  private boolean embedAllGlyphs;
  private boolean pdfa1b;
  private FontCache fontCache;

  public PdfTrueTypeFontObject(Objects xref, FontCache fontCache, CachedFontMetrics cfm, boolean embed, boolean allGlyphs, boolean pdfa1b) {
    super(xref, cfm);
    // Metrics are loaded lazily; everything below dereferences cfm.tt, so it must be non-null
    // after this line.
    if (cfm.tt == null) cfm.initMetrics();
    set("Subtype", new Name("Type0"));
    set("BaseFont", new Name(cfm.tt.getExternalName(cfm.fontCache, embed, cfm.getAlias())));
    set("Encoding", new Name("Identity-H"));
    embedTTFs = embed;
    embedAllGlyphs = allGlyphs;
    this.pdfa1b = pdfa1b;
    this.fontCache = fontCache;
  }

  public void touch(HashMap<Id, Ref> duplicates) throws IOException {
    if (touched) return;

    // Holds every glyph or only the used ones, depending on embedAllGlyphs; the same map feeds the
    // font subset, widths, ToUnicode and CIDSet.
    HashMap<Integer, GlyphItem> usedGlyphs = cfm.getUsedGlyphs(embedAllGlyphs);

    Ref fontRef = null;
    if (embedTTFs) {
      // The stream is added to the xref before printing so it has an id for the Ref; without
      // embedding fontRef stays null and the descriptor gets no FontFile entry.
      NewStreamObject fontBytes = new NewStreamObject(xref);
      xref.add(fontBytes);
      fontBytes.print(cfm.tt.getOptimizedFontBytes(fontCache, usedGlyphs));
      fontRef = new Ref(fontBytes.id, xref);
    }

    DictObject fontDesc = getFontDescriptor(xref, fontRef);
    xref.add(fontDesc);

    // Returns null when no glyphs remain, in which case DescendantFonts is left unset.
    DictObject cidFont = getCIDFontType2(xref, new Ref(fontDesc.id, xref), usedGlyphs);
    if (cidFont != null) {
      xref.add(cidFont);
      Array a = new Array(xref);
      a.add(new Ref(cidFont.id, xref));
      set("DescendantFonts", a);
    }

    NewStreamObject toUnicode = getToUnicode(xref, usedGlyphs);
    if (toUnicode != null) {
      xref.add(toUnicode);
      set("ToUnicode", new Ref(toUnicode.id, xref));
    }

    if (pdfa1b) {
      // getCIDSet returns an empty stream rather than null when no glyphs are used, so a CIDSet
      // entry is still written in that case.
      NewStreamObject cidSet = getCIDSet(xref, usedGlyphs);
      if (cidSet != null) {
        xref.add(cidSet);
        fontDesc.set("CIDSet", new Ref(cidSet.id, xref));
      }
    }

    super.touch(duplicates);
  }

  public DictObject getFontDescriptor(Objects xref, Ref fontStream) throws IOException {

    DictObject res = new DictObject(xref);
    res.set("Type", new Name("FontDescriptor"));
    // Font units are scaled to 1000-unit glyph space with truncating integer division, e.g.
    // ascender 1638 at resolution 2048 gives 1638000 / 2048 = 799.
    res.set("Ascent", new Int(cfm.tt.os2.sTypoAscender * 1000 / cfm.tt.head.resolution));
    res.set("CapHeight", new Int(cfm.tt.os2.sCapHeight * 1000 / cfm.tt.head.resolution));
    res.set("Descent", new Int(cfm.tt.os2.sTypoDescender * 1000 / cfm.tt.head.resolution));
    res.set("FontName", new Name(cfm.tt.getExternalName(cfm.fontCache, embedTTFs, cfm.getAlias())));
    res.set("ItalicAngle", new Real((float) cfm.tt.italicAngle));
    res.set("StemV", new Int(80));

    Array fontBox = new Array(xref);
    fontBox.add(new Int(cfm.tt.head.xMin * 1000 / cfm.tt.head.resolution));
    fontBox.add(new Int(cfm.tt.head.yMin * 1000 / cfm.tt.head.resolution));
    fontBox.add(new Int(cfm.tt.head.xMax * 1000 / cfm.tt.head.resolution));
    fontBox.add(new Int(cfm.tt.head.yMax * 1000 / cfm.tt.head.resolution));
    res.set("FontBBox", fontBox);

    if (fontStream != null) {
      // CFF outlines go in FontFile3, plain TrueType outlines in FontFile2.
      if (cfm.tt.cff) res.set("FontFile3", fontStream);
      else res.set("FontFile2", fontStream);
    }

    // Descriptor flag bits: 1 FixedPitch, 4 Symbolic, 32 Nonsymbolic (exactly one of these two is
    // set), 64 Italic, 262144 ForceBold. The head macStyle bit with value 2 is italic and value 1
    // is bold; a monospaced, italic, non-decorative font gives 1 | 32 | 64 = 97.
    int flags = 0;
    if (cfm.tt.isMonospaced) flags |= 1;
    flags |= cfm.tt.decoFont ? 4 : 32;
    if ((cfm.tt.head.mac & 2) != 0) flags |= 64;
    if ((cfm.tt.head.mac & 1) != 0) flags |= 262144;
    res.set("Flags", new Int(flags));
    return res;
  }

  public DictObject getCIDFontType2(Objects xref, Ref fontDescriptor, HashMap<Integer, GlyphItem> usedGlyphs) throws IOException {
    DictObject res = new DictObject(xref);
    // values() is a live view of the map, so removing through its iterator deletes the null
    // entries from the caller's map.
    Collection<GlyphItem> c = usedGlyphs.values();
    Iterator<GlyphItem> ii = c.iterator();
    while (ii.hasNext()) {
      Object o = ii.next();
      if (o == null) ii.remove();
    }

    GlyphItem[] xmetrics = c.toArray(new GlyphItem[c.size()]);
    // Ascending glyph order lets consecutive codes be grouped into W runs.
    Arrays.sort(xmetrics, new Comparator<GlyphItem>() {
      public int compare(GlyphItem o1, GlyphItem o2) {
        int m1 = o1.glyphCode;
        int m2 = o2.glyphCode;
        return m1 - m2;
      }
    });

    if (xmetrics.length == 0) return null;

    res.set("Type", new Name("Font"));
    res.set("Subtype", new Name("CIDFontType2"));
    // Identity mapping makes each CID equal to its glyph index, which matches the two-byte glyph
    // codes that Identity-H passes through.
    res.set("CIDToGIDMap", new Name(PdfTrueTypeFontObject.IDENTITY));
    res.set("BaseFont", new Name(cfm.tt.getExternalName(cfm.fontCache, embedTTFs, cfm.getAlias())));

    res.set("FontDescriptor", fontDescriptor);

    // Glyphs whose width is exactly 1000 are covered by this default and left out of W.
    res.set("DW", new Int(1000));
    DictObject cidSystemInfo = new DictObject(xref);
    cidSystemInfo.set("Ordering", new Str(PdfTrueTypeFontObject.IDENTITY));
    cidSystemInfo.set("Registry", new Str(PdfTrueTypeFontObject.ADOBE));
    cidSystemInfo.set("Supplement", new Int(0));
    res.set("CIDSystemInfo", cidSystemInfo);

    Array w = new Array(xref);
    Array current = null;
    // A start of -10 makes the first non-default glyph always open a new run, since its code
    // cannot equal -9.
    int lastNumber = -10;
    for (int k = 0; k < xmetrics.length; ++k) {
      GlyphItem metric = xmetrics[k];
      if (metric.width != 1000) {
        int m = metric.glyphCode;
        // W lists a start code followed by an array of consecutive widths. Glyphs 3 (500), 4 (600)
        // and 7 (250) give [3 [500 600] 7 [250]]. A skipped 1000-wide glyph also breaks a run,
        // because lastNumber is not advanced for it.
        if (m != lastNumber + 1) {
          w.add(new Int(m));
          current = new Array(xref);
          w.add(current);
        }
        current.add(new Int(metric.width));
        lastNumber = m;
      }
    }
    // When every width equals the default, no W entry is written.
    if (w.size() > 0) res.set("W", w);
    return res;
  }


  // bit masks for a CID within its byte, most significant bit first
  private static final byte rotbits[] = {(byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};

  /**
   * Builds a bitmap with one bit per used CID. Byte v / 8 holds code v, using the mask table
   * above.
   */
  public NewStreamObject getCIDSet(Objects xref, HashMap<Integer, GlyphItem> usedGlyphs) throws IOException {
    NewStreamObject nso = new NewStreamObject(xref);

    Collection<GlyphItem> c = usedGlyphs.values();
    Iterator<GlyphItem> ii = c.iterator();
    while (ii.hasNext()) {
      Object o = ii.next();
      if (o == null) ii.remove();
    }

    GlyphItem[] xmetrics = c.toArray(new GlyphItem[c.size()]);
    Arrays.sort(xmetrics, new Comparator<GlyphItem>() {
      public int compare(GlyphItem o1, GlyphItem o2) {
        int m1 = o1.glyphCode;
        int m2 = o2.glyphCode;
        return m1 - m2;
      }
    });

    // Unlike the other builders, an empty glyph set yields an empty stream rather than null.
    if (xmetrics.length == 0) return nso;

    // After sorting, the last code is the highest one, which sizes the array: codes 0 and 9 give
    // top 9, two bytes, 0x80 and 0x40.
    int top = xmetrics[xmetrics.length - 1].glyphCode;
    byte[] bt = new byte[top / 8 + 1];
    for (int k = 0; k < xmetrics.length; ++k) {
      int v = xmetrics[k].glyphCode;
      bt[v / 8] |= rotbits[v % 8];
    }
    nso.print(bt);
    return nso;
  }

  public NewStreamObject getToUnicode(Objects xref, HashMap<Integer, GlyphItem> usedGlyphs) throws IOException {
    Collection<GlyphItem> c = usedGlyphs.values();
    Iterator<GlyphItem> ii = c.iterator();
    while (ii.hasNext()) {
      Object o = ii.next();
      if (o == null) ii.remove();
    }

    GlyphItem[] xmetrics = c.toArray(new GlyphItem[c.size()]);
    Arrays.sort(xmetrics, new Comparator<GlyphItem>() {
      public int compare(GlyphItem o1, GlyphItem o2) {
        int m1 = o1.glyphCode;
        int m2 = o2.glyphCode;
        return m1 - m2;
      }
    });

    // With no glyphs there is no ToUnicode stream, and touch leaves the entry unset.
    if (xmetrics.length == 0) return null;
    NewStreamObject nso = new NewStreamObject(xref);
    StringBuilder buf = new StringBuilder()
            .append("/CIDInit /ProcSet findresource begin\n")
            .append("12 dict begin\n")
            .append("begincmap\n")
            .append("/CIDSystemInfo\n")
            .append("<<\n\t/Registry (Adobe)\n")
            .append("\t/Supplement 0\n")
            .append("\t/Ordering (UCS)\n")
            .append(">> def\n")
            .append("/CMapType 2 def\n")
            .append("/CMapName /Adobe-Identity-UCS def\n")
            .append("1 begincodespacerange\n")
            .append(TrueType.toHex(xmetrics[0].glyphCode) + TrueType.toHex(xmetrics[xmetrics.length - 1].glyphCode) + "\n")
            .append("endcodespacerange\n");
    // Entries go out in bfrange blocks of at most 100, and size counts what is left in the current
    // block; 250 glyphs produce blocks of 100, 100 and 50.
    int size = 0;
    for (int k = 0; k < xmetrics.length; ++k) {
      if (size == 0) {
        // Closes the previous block before opening the next, except at the very first entry.
        if (k != 0) buf.append("endbfrange\n");
        size = Math.min(100, xmetrics.length - k);
        buf.append(size).append(" beginbfrange\n");
      }
      --size;
      GlyphItem metric = xmetrics[k];
      String fromTo = TrueType.toHex(metric.glyphCode);
      // Each entry maps a single code to itself. A code point outside the BMP becomes a surrogate
      // pair, e.g. U+1F600 yields two units, D83D and DE00.
      if (metric.utf32 != 0) {
        String val = "";
        // Each UTF-16BE code unit is left-padded to 4 hex digits, e.g. 0x41 becomes <0041>.
        for (char ch : Character.toChars(metric.utf32)) val += TrueType.asHex(ch);
        val = "<" + val + ">";
        buf.append(fromTo).append(fromTo).append(val).append("\n");
      } else {
        // Without a code point, the glyph's own chars value supplies the mapping.
        buf.append(fromTo).append(fromTo).append(TrueType.toHex(metric.chars)).append("\n");
      }
    }
    // Closes the last block; one is always open here because the glyph list is non-empty.
    buf.append("endbfrange\nendcmap\nCMapName currentdict /CMap defineresource pop\nend end\n");
    nso.print(buf.toString());
    return nso;
  }
}
