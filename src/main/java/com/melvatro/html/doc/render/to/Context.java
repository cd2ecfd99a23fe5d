/*
 * Holds the mutable state shared by renderers during layout: page size, a stack of container
 * widths, a stack of container positions that moves a running page offset, the list of page
 * breaks, table-of-contents destinations and an object ID counter. Renderers are expected to pair
 * enterContainer with exitContainer and to pair setNewContainerWidth with resetNewContainerWidth,
 * so the tops of the stacks describe the container being laid out. Each page break is a
 * PageBreakRef that works out its vertical offset from its originator renderer and caches it until
 * recalcOffset clears it. sortPageBreaks clears every cache before sorting, and readers such as
 * buildDestinationPageMap and onLastPage rely on that order. Many of the format and graphics
 * methods here are empty or return fixed defaults.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.MELVATRO;
import com.melvatro.PageSize;
import com.melvatro.html.doc.render.AbsolutePositionedRenderer;
import com.melvatro.html.doc.render.BlockRenderer;
import com.melvatro.html.doc.render.BoxBaseRenderer;
import com.melvatro.html.doc.render.BoxRenderer;
import com.melvatro.html.doc.render.PageBreakRenderer;
import com.melvatro.html.doc.render.Renderer;
import com.melvatro.html.doc.render.RowRenderer;
import com.melvatro.html.doc.render.StringRenderer;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.doc.util.Length;
import com.melvatro.util.ProgressMeter;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * The <code>Context</code> class serves as a repository for page and document properties used /recalculated during
 * rendering
 */

public class Context {

  /* Page elements */
  public static enum StructTag {
    Artifact, P, Table, THead, TBody, TFoot, TR, TH, TD, H, H1, H2, H3, H4, H5, H6, L, LI, Lbl, LBody, Figure, Formula,
    Span, Quote, Note, Reference, BibEntry, Code, Link, Annot, Sect, Div, BlockQuote, Caption, TOC, TOCI, Index,
    NonStruct, Private, Layout, Pagination, Page, Document, Part, Art
  };

  /**
   * A break point tied to the renderer that asked for it: attachedToTop puts the break at the top
   * of the originator rather than below its outer height, and shift is added to the computed
   * offset.
   */
  public static class PageBreakRef implements Comparable<PageBreakRef> {
    /**
     * Cached absolute offset; 0 means "not computed", so an offset that really is 0 is recomputed
     * on every getOffset call.
     */
    public int absOffset;
    public BoxBaseRenderer originator;
    public boolean attachedToTop;
    public int shift;

    public boolean rotatePage;
    public boolean resetPageFormatChanges;

    public PageSize newFormat;
    public Length newWidth;

    public int requestedSpace;

    public PageBreakRef(BoxBaseRenderer originator, boolean attachedToTop) {
      this.originator = originator;
      this.attachedToTop = attachedToTop;
    }
    public PageBreakRef(BoxBaseRenderer originator, boolean attachedToTop, int shift) {
      this.originator = originator;
      this.attachedToTop = attachedToTop;
      this.shift = shift;
    }

    /**
     * Walks up from the originator, preferring its row over its parent at each step, and reports
     * whether current is the originator or any of its ancestors.
     */
    public boolean originatedByChildOf(Renderer current) {
      if(current == originator) return true;
      BoxBaseRenderer parent = originator.row != null ? originator.row : originator.getParent();
      while(parent != null) {
        if(current == parent) return true;
        parent = parent.row != null ? parent.row : parent.getParent();
      }
      return false;
    }

    /**
     * Example: absolute position 500, verticalOffset 20 and outer height 40 with attachedToTop
     * false give 480 + 40 = 520, then shift is added. A negative base, or a base of 0 attached to
     * the top, stores 0, which leaves the cache unset.
     */
    public int getOffset() {
      if(absOffset == 0) { //we only recalc it once and establish only if it makes sense
        int ao = originator.getAbsVerticalPosition() - originator.verticalOffset();
        if(ao > 0 || (ao == 0 && !attachedToTop))
          absOffset = ao += (!attachedToTop ? originator.getOuterHeight() : 0);
        else
          absOffset = 0;
      }
      return absOffset + shift;
    }

    public void recalcOffset() {
      absOffset = 0;
    }

    /**
     * Clears the cache first so the printed value reflects current positions; the fresh offset
     * stays cached afterwards.
     */
    public String toString() {
      absOffset = 0;
      return ""+ getOffset();
    }

    /**
     * Equality uses originator identity, attachment side and shift only; the cached offset plays
     * no part.
     */
    public boolean equals(Object obj) {
      if (!(obj instanceof PageBreakRef))
        return false;
      if (originator == ((PageBreakRef) obj).originator && attachedToTop == ((PageBreakRef) obj).attachedToTop && shift == ((PageBreakRef) obj).shift) {
        return true;
      }
      return false;
    }

    /**
     * Orders breaks by offset, which computes and caches any offset not yet known.
     */
    public int compareTo(PageBreakRef o) {
      return getOffset() - o.getOffset();
    }
  }

  /**
   * Pairs a page break with an additional vertical offset; both fields are package-private.
   */
  public static class TableBreakRef {
    PageBreakRef tb;
    int extraOffset;

    public TableBreakRef(PageBreakRef tb, int extraOffset) {
      this.tb = tb;
      this.extraOffset = extraOffset;
    }
  }

  public MELVATRO melvatro;

  protected float pageWidth;
  protected float pageHeight;
  protected float horizontalExtent;
  protected TargetRenderer targetRenderer;

  /**
   * Both flags are cleared by clean().
   */
  public boolean rotated, reset;

  protected float notRotatedPageWidth;
  protected float notRotatedPageHeight;

  protected float notOverriddenPageWidth;
  protected float notOverriddenPageHeight;

  public int currentPageNum;

  /**
   * The top entry is the width of the current container; the constructor pushes the initial width,
   * so the stack starts with one entry.
   */
  public Stack<Float> containerWidths = new Stack<Float>();
  /**
   * Each entry is the shift that enterContainer applied to pageOffset and that exitContainer takes
   * back out.
   */
  public Stack<LayoutPoint> containerPositions = new Stack<LayoutPoint>();
  public float pageBreakPosition;
  /**
   * Running offset on the current page, created lazily at (0, -pageTopY) by enterContainer.
   */
  protected LayoutPoint pageOffset;
  public float pageTopY;
  public float scale = (float)1.35;
  public float initialScale;
  public boolean cannotStretch;
  public int continueFrom;
  public boolean done;
  public boolean hasTocTable;

  public HashMap<String, BlockRenderer> tocDestinations;

  /**
   * Kept sorted by offset by addPageBreak and sortPageBreaks.
   */
  public ArrayList<PageBreakRef> pageBreaks;

  public PageBreakRef currentPageBreak;

  public ArrayList<RowRenderer> pageNumberRendererRows;

  protected boolean useAwt;

  public ProgressMeter progressMeter;

  //for object ID assignment
  private int objectIdCounter;

  protected float remainingSpaceInRow;

  public HashMap<BoxRenderer, AbsolutePositionedRenderer> absWrappers;

  protected boolean flag;

  /**
   * Trimmed, lower-cased lines of the lang.txt resource, filled once when the class loads.
   */
  private static Set<String> countryCodes = new HashSet<String>();

  static {
    // Reads the whole resource into memory, decodes it with the platform default charset and
    // splits it on newlines; trimming also strips a trailing carriage return. Only IOException is
    // caught here.
    try {
      InputStream is = Context.class.getResourceAsStream("lang.txt");
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buffer = new byte[ 1024 ];
      int length = 0;
      while ( (length = is.read(buffer)) != -1) baos.write(buffer, 0, length);
      is.close();
      String content = new String(baos.toByteArray());
      final String[] codes = content.split("\n");
      for (String code : codes) {
        countryCodes.add(code.trim().toLowerCase());
      }
    } catch(IOException e) {
      e.printStackTrace(System.err);
    }

  }

  /**
   * Same ordering as PageBreakRef.compareTo, used for sorting the break list.
   */
  public Comparator<PageBreakRef> comparator = new Comparator<PageBreakRef>() {
    public int compare(PageBreakRef pos1, PageBreakRef pos2) {
      return pos1.getOffset() - pos2.getOffset();
    }
  };

  private boolean needsAnchorsLookup;

  protected boolean pageMarkupMode;

  /**
   * The delegated constructor sets useAwt to true, so the flag has to be assigned after the
   * delegation for the argument to take effect.
   */
  public Context(MELVATRO melvatro, TargetRenderer targetRenderer, float containerWidth, float containerHeight, boolean useAwt) {
    this(melvatro, targetRenderer, containerWidth, containerHeight, 1);
    this.useAwt = useAwt;
  }

  public Context(MELVATRO melvatro, TargetRenderer targetRenderer, float containerWidth, float containerHeight) {
    this(melvatro, targetRenderer, containerWidth, containerHeight, 1);
    useAwt = true;
  }

  /**
   * containerWidths is always empty here because the field initializer has just run, so pageWidth
   * is always set to containerWidth.
   */
  public Context(MELVATRO melvatro, TargetRenderer targetRenderer, float containerWidth, float containerHeight, int pageNum) {
    if(containerWidths.size() == 0) {
      pageWidth = containerWidth;
    }
    this.targetRenderer = targetRenderer;
    cannotStretch = true;
    containerWidths.push(containerWidth);
    pageHeight = containerHeight;
    currentPageNum = pageNum;
    useAwt = true;
    this.melvatro = melvatro;
  }

  public void testTermination() throws IOException {
    if(melvatro != null) melvatro.testTermination();
  }

  /**
   * The first call only creates the map and returns null; later calls look the renderer up in it.
   */
  public AbsolutePositionedRenderer getAbsWrapper(BoxBaseRenderer renderer) {
    if(absWrappers == null) {
      absWrappers = new HashMap<BoxRenderer, AbsolutePositionedRenderer>();
      return null;
    } else {
      return absWrappers.get(renderer);
    }
  }

  public void addAbsWrapper(BoxRenderer renderer, AbsolutePositionedRenderer wrapper) {
    if(absWrappers == null) absWrappers = new HashMap<BoxRenderer, AbsolutePositionedRenderer>();
    absWrappers.put(renderer, wrapper);
  }

  public void setPageHeight(float height) {
    pageHeight = height;
  }

  public void setHorizontalExtent(float extent) {
    horizontalExtent = extent;
  }

  public void setNewHtmlWidth(float htmlWidth) {}

  /**
   * Removes every break whose offset is at or beyond pos, using cached offsets where they exist.
   */
  public void removePagebreaksBelow(int pos) {
    if(pageBreaks == null) return;
    Iterator<PageBreakRef> ii = pageBreaks.iterator();
    while(ii.hasNext()) {
      PageBreakRef ref = ii.next();
      if(ref.getOffset() >= pos)
        ii.remove();
    }
  }

  /**
   * A null argument is ignored; the list is re-sorted without dropping breaks at offset 0.
   */
  public void addPageBreak(PageBreakRef pbreak) {
    if(pbreak == null) return;
    if(pageBreaks == null) pageBreaks = new ArrayList<PageBreakRef>();
    pageBreaks.add(pbreak);
    sortPageBreaks(false);
  }

  /**
   * An existing break matches when it shares pb's originator, or when its originator is a
   * StringRenderer with the same parent. It then counts as a duplicate only if its freshly
   * recomputed offset equals pb's offset.
   */
  public boolean alreadyHasPagebreak(PageBreakRef pb) {
    if(pageBreaks == null) return false;
    Iterator<PageBreakRef> ii = pageBreaks.iterator();
    while(ii.hasNext()) {
      PageBreakRef current = ii.next();
      if(pb.originator == current.originator || (current.originator instanceof StringRenderer && current.originator.getParent() == pb.originator.getParent())) {
        current.recalcOffset();
        if(pb.getOffset() == current.getOffset()) {
          return true;
        }
      }
    }
    return false;
  }

  public void addPageBreak(BoxRenderer originator, boolean attachedToTop, boolean cleanTop) {
    if(pageBreaks == null) pageBreaks = new ArrayList<PageBreakRef>();
    pageBreaks.add(new PageBreakRef(originator, attachedToTop));
    sortPageBreaks(cleanTop);
  }

  /**
   * Clearing every cache first makes the sort use current positions. The pass that follows removes
   * breaks at offset 0 when cleanTop is set, and removes a break equal in originator, side and
   * shift to the one before it when that originator has a parent. Because prev is reset after each
   * removal, three identical breaks in a row keep the first and third.
   */
  public void sortPageBreaks(boolean cleanTop) {
    if(pageBreaks == null) pageBreaks = new ArrayList<PageBreakRef>();
    Iterator<PageBreakRef> ii = pageBreaks.iterator();
    while(ii.hasNext()) {
      PageBreakRef pb = ii.next();
      pb.recalcOffset();
    }
    Collections.sort(pageBreaks, comparator);
    //removing duplicates
    ii = pageBreaks.iterator();
    PageBreakRef prev =  null;
    while(ii.hasNext()) {
      PageBreakRef pb = ii.next();
      if(cleanTop && pb.getOffset() == 0) {
        ii.remove(); prev =  null;
      } else if((prev != null) && prev.originator == pb.originator && prev.attachedToTop == pb.attachedToTop && prev.shift == pb.shift && prev.originator.getParent() != null)  {
        ii.remove(); prev =  null;
      } else {
        prev =  pb;
      }
    }
  }

  /**
   * Assumes a sorted list. A break is dropped when it has the same offset as its predecessor,
   * unless it comes from a PageBreakRenderer with a different originator.
   */
  public void normalizePageBreaks() {
    if(pageBreaks == null) return;
    //removing duplicates
    Iterator<PageBreakRef> ii = pageBreaks.iterator();
    PageBreakRef prev =  null;
    while(ii.hasNext()) {
      PageBreakRef pb = ii.next();
      if((prev != null) && prev.getOffset() == pb.getOffset() && (!(pb.originator instanceof PageBreakRenderer) || pb.originator == prev.originator)) {
        ii.remove(); prev =  null;
      } else {
        prev = pb;
      }
    }
  }

  /**
   * Returns 0 when there are no breaks; otherwise the offset of the last, and therefore lowest,
   * break in sorted order.
   */
  public int getLastPageBreakOffset() {
    if(pageBreaks == null || pageBreaks.size() == 0)
      return 0;
    else
      return pageBreaks.get(pageBreaks.size()-1).getOffset();
  }

  public int pageBreaksCount() {
    if(pageBreaks == null) return 0;
    return pageBreaks.size();
  }

  /**
   * Returns the break count itself, not the count plus one.
   */
  public int getMaxPageNum() {
    return pageBreaksCount();
  }

  /**
   * Resets the nesting stacks and per-page state and marks layout done; pageBreaks and pageTopY
   * are kept.
   */
  public void clean() {
    containerWidths = new Stack<Float>();
    containerPositions = new Stack<LayoutPoint>();
    pageOffset = null;
    pageBreakPosition = 0;
    currentPageBreak = null;
    done = true;
    rotated = false;
    reset = false;
  }

  public void cleanAndResetOffset() {
    clean();
    pageTopY = 0;
  }

  public void setNewContainerWidth(float containerWidth) {
    containerWidths.push(containerWidth);
  }

  public void resetNewContainerWidth() {
    if(!containerWidths.empty())
      containerWidths.pop();
  }

  /**
   * Falls back to pageWidth when no container width has been pushed.
   */
  public float getContainerWidth() {
    return containerWidths.size() == 0 ? pageWidth: containerWidths.peek();
  }

  public float getPageWidth() {
    return pageWidth;
  }

  /**
   * Clearing the stack makes the new width its only entry, discarding any nested container widths.
   */
  public void setPageWidth(float width) {
    pageWidth = width;
    containerWidths.clear();
    setNewContainerWidth(width);
  }

  public float getPageHeight() {
    return pageHeight;
  }

  public void decreasePageHeight(float delta) {
    pageHeight -= delta;
  }

  /**
   * A null position is treated as the origin. pageOffset is created from -pageTopY before the
   * first shift, so it tracks the position relative to the top of the current page.
   */
  public void enterContainer(LayoutPoint pos) {
    if(pos == null) pos = new LayoutPoint(0, 0);
    containerPositions.push(pos);
    if(pageOffset == null)
      pageOffset = new LayoutPoint(0, -pageTopY);
    pageOffset.shift(pos);
  }

  public int callDepth() {
    return containerPositions.size();
  }

  /**
   * An unmatched exit prints a message and changes nothing, instead of throwing.
   */
  public void exitContainer() {
    if(containerPositions.size() != 0) {
      LayoutPoint pos = containerPositions.pop();
      if(pageOffset != null)
        pageOffset.unshift(pos);
    } else {
      System.out.println("STACK!");
    }
  }

  /**
   * The next enterContainer rebuilds the offset from pageTopY; in page-markup mode the offset is
   * kept.
   */
  public void forcePageOffsetRecalc() {
    if(!isByPageMarkup()) pageOffset = null;
  }

  public LayoutPoint currentContainer() {
    if(containerPositions.size() == 0) return null;
    return containerPositions.peek();
  }

  public LayoutPoint getOffsetOnPage() {
    return new LayoutPoint(0, -pageTopY);
  }

  /**
   * Adds pageTopY back onto the on-page offset, so with no container entered the result is 0.
   */
  public float getAbsYOffset() {
    return getYOffsetOnPage() + pageTopY;
  }

  public float getAbsYOffsetOfPageTop() {
    return pageTopY;
  }

  /**
   * Always 0 in page-markup mode; it is -pageTopY before any container has been entered.
   */
  public float getYOffsetOnPage() {
    return isByPageMarkup() ? 0 : (pageOffset == null ? - pageTopY : pageOffset.y());
  }

  /**
   * With fewer than two breaks there is only one page. Otherwise the second-to-last break is
   * compared against the current page top.
   */
  public boolean onLastPage() {
    if(pageBreaks == null || pageBreaks.size() < 2) return true;
    float lastPageY = pageBreaks.get(pageBreaks.size()-2).getOffset();
    float y = getAbsYOffsetOfPageTop();
    return (y >= lastPageY);
  }

  public String toString() {
    return "w: "+getContainerWidth()+", h: "+getPageHeight()+", stack: "+containerPositions+", "+(cannotStretch ? "cannot stretch ":"stretchable ")+(pageBreaks != null ? pageBreaks: "");
  }

  public void pushGContext() {
        //to overwrite upstream
  }

  public void popGContext() {
        //to overwrite upstream
  }

  /**
   * Always null here, so callers must cope with a missing transform.
   */
  public AffineTransform getCurrentTransform() {
    return null;
  }

  public void applyMatrix(AffineTransform matrix) {

  }

  public boolean usesAwt() {
    return useAwt;
  }

  public boolean generateForms() {
    return false;
  }

  public boolean isRtf() {
    return false;
  }

  public boolean isDocx() {
    return false;
  }

  /**
   * Returns true whatever value setHasTocTable stored in the field.
   */
  public boolean hasTocTable() {
    return true;
  }

  public void setHasTocTable(final boolean hasTocTable) {
    this.hasTocTable = hasTocTable;
  }

  /**
   * Registering the same anchor again replaces the earlier renderer.
   */
  public void registerTocDestination(final BlockRenderer renderer, String anchor) {
    if(tocDestinations == null) tocDestinations = new HashMap<String, BlockRenderer>();
    tocDestinations.put(anchor, renderer);
  }

  /**
   * The page number is 1 plus the number of leading breaks at or above the renderer's position,
   * which relies on sorted breaks. Example: breaks at 800 and 1600 and a position of 1000 give
   * page 2.
   */
  public void buildDestinationPageMap(Map<String, String> map) {
    if(tocDestinations != null) {
      for(String key :tocDestinations.keySet()) {
        Renderer r = tocDestinations.get(key);
        int pos = r.getAbsVerticalPosition();
        int page = 1;
        if(pageBreaks != null) {
          for(PageBreakRef pb : pageBreaks) {
            pb.recalcOffset();
            if(pb.getOffset() > pos) {
              break;
            } else {
              ++page;
            }
          }
        }
        map.put(key, ""+page);
      }
    }
  }

  public boolean needsAnchorsLookup() {
    return needsAnchorsLookup;
  }

  public void setNeedsAnchorsLookup(boolean needs) {
     needsAnchorsLookup = needs;
  }

  public void addPageNumberRendererRow(RowRenderer rowRenderer) {
    if(pageNumberRendererRows == null) pageNumberRendererRows = new ArrayList<RowRenderer>();
    pageNumberRendererRows.add(rowRenderer);
  }

  public boolean isByPageMarkup() {
    return pageMarkupMode;
  }

  public void setLang(String lang) {

  }

  /**
   * Rounds fullHeight half-up for non-negative values, e.g. 841.6 becomes 842, and returns the
   * result as a float.
   */
  public float getFullPageHeight() {
    return (int)(fullHeight + 0.5);
  }
  /**
   * Null is rejected; other input is trimmed and lower-cased to match how the set was filled.
   */
  public static boolean countryCodeValid(final String code) {
    if(code == null) return false;
    return countryCodes.contains(code.trim().toLowerCase());
  }

  protected float fullHeight;

  public boolean inArtifact() {
    return false;
  }

  /**
   * Post-increment: the first ID after a reset is 0.
   */
  public int getNewID() {
    return objectIdCounter++;
  }

  public void resetIdCounter() {
      objectIdCounter = 0;    
  }

  public float getRemainingSpaceInRow() {
    return remainingSpaceInRow;
  }

  public void setRemainingSpaceInRow(float remainingSpaceInRow) {
    this.remainingSpaceInRow = remainingSpaceInRow;
  }

  public boolean isFlag() {
    return flag;
  }

  public void setFlag(final boolean flag) {
    this.flag = flag;
  }

  /**
   * Ignores the position and assumes the page that follows the last known break.
   */
  protected int estimatePageNumber(int currentYPos) {
    return pageBreaksCount() + 1;
  }

  public void rotate() throws IOException {

  }

  public void reset() {

  }

  public void setNewWidth(int newWidth) throws IOException {

  }

  public void resetWidth() {

  }
}
