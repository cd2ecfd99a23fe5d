package com.melvatro.html.doc.render;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.ImageFileFormatException;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.EmbeddedElement;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.doc.util.LayoutRect;
import com.melvatro.html.doc.util.LayoutSize;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Embedded elements renderer, used for img, svg, applet.
 *
 * @see Renderer
 */
public final class EmbeddedRenderer extends BoxRenderer implements InlineItem {

  /**
   * Horizontal position inside the row, set through setX; render and dump add it to the layout
   * offset.
   */
  private float x;
  /**
   * element ID for use in TAGGED PDF
   */
  protected int id = -1;

  /**
   * Create objects of this class for img, svg, embed, applet
   *
   * @param element - the  Element for custom object
   */
  public EmbeddedRenderer(Element element) {
    super(element);
  }

  /**
   * @param base the base to resolve relative units against
   * @return min width(margins, padding, border included)
   */
  @Override
  public int getOuterMinWidth(float base) {
    return getMinWidth(base) + horizontalExtent(base);
  }

  /**
   * @param base the base to resolve relative units against
   * @return min width of content
   */
  @Override
  public int getMinWidth(float base) {
    int width = 0;
    // Intrinsic width reported by the handler. The result never goes below it.
    int intrWidth = ((EmbeddedElement) element).getHandler().getWidth((int) base);
    Length wo = getWidthObj();
    // Percent and calculated widths are skipped, because they give no fixed minimum.
    if (!wo.isAuto() && !wo.isPercentOrCalculated()) {
      width = wo.computeIntValue(availableWidth, element);
    }
    // A fixed min-width replaces the fixed width found above rather than being compared with it.
    wo = getMinWidthObj();
    if (!wo.isAuto() && !wo.isPercentOrCalculated()) {
      width = wo.computeIntValue(base, element);
    }
    // For floats, any non-auto width counts, percentages included, and the larger value is kept.
    if (isFloating()) {
      wo = getWidthObj();
      if (!wo.isAuto()) {
        width = Math.max(width, wo.computeIntValue(base, element));
      }
    }
    // Example: intrinsic width 100 and CSS width 80 give 100.
    return Math.max(intrWidth, width);
  }

  /**
   * Performs layout operation for all properties of the object.
   *
   * @param phase - layout phase: min width calculation (PREFERRED_WIDTH) or
   *              actual widths(AVAILABLE_WIDTH) of children and position
   *              calculation
   *              Actual width is applied to calculation of contained children.
   * @return layout status: OK, or the width required if the object does not fit
   */
  @Override
  public RStatus layout(ReflowPhase phase) {
    Context context = getContext();
    availableWidth = (int) context.getContainerWidth();
    offset = new LayoutPoint(
            horizontalOffset(availableWidth),
            verticalOffset(availableWidth));
    int hExtent = horizontalExtent(availableWidth);
    // Start from the handler's intrinsic size. CSS values below override it.
    float rw = ((EmbeddedElement) element).getHandler().getWidth(availableWidth);
    float rh = ((EmbeddedElement) element).getHandler().getHeight(availableWidth);
    boolean noWidthGiven = true;
    boolean noHeightGiven = true;
    // Holds the intrinsic width for the comparisons below and is replaced by the final width
    // before returning.
    contentWidth = ((EmbeddedElement) element).getHandler().getWidth(availableWidth);
    float maxWidth = -1;
    float w;
    Length wo = getWidthObj();
    if (!wo.isAuto()) {
      w = wo.computeValue(availableWidth, element);
      // A width above the intrinsic one is accepted only when the container cannot stretch.
      // Otherwise the required outer width is reported, e.g. width 200 plus extent 10 gives
      // RStatus(210).
      if (w > contentWidth) {
        if (context.cannotStretch) {
          rw = w;
        } else {
          return new RStatus(w + hExtent);
        }
      } else if (w > 0) {
        rw = w;
      }
      if (w > 0) {
        noWidthGiven = false;
      }
      // For floats, the width also acts as the max width unless a max-width overrides it.
      if (isFloating()) {
        maxWidth = w;
      }
    }

    wo = getMaxWidthObj();
    if (!wo.isAuto()) {
      maxWidth = wo.computeValue(availableWidth, element);
      // Only a positive max-width clamps.
      if (maxWidth > 0 && rw > maxWidth) {
        rw = maxWidth;
      }
    }

    float minWidth = -1;
    wo = getMinWidthObj();
    if (!wo.isAuto()) {
      minWidth = wo.computeValue(availableWidth, element);
      if (minWidth > 0) {
        if (minWidth > contentWidth) {
          if (context.cannotStretch) {
            rw = minWidth;
          } else {
            return new RStatus(minWidth + hExtent);
          }
        }
        if (rw < minWidth) {
          rw = minWidth;
        }
        // Min-width wins over max-width. Example: min 300 and max 200 give max 300.
        if (maxWidth > 0 && minWidth > maxWidth) {
          maxWidth = minWidth;
        }
        noWidthGiven = false;
      }
    }

    float h;
    // test height
    float maxHeight = -1;
    Length ho = getHeightObj();
    // Percent heights are ignored and the intrinsic height is kept.
    if (!ho.isAuto() && !ho.isPercent()) {
      h = ho.computeValue(availableWidth, element);
      if (h > 0) {
        rh = h;
        noHeightGiven = false;
        if (isFloating()) {
          maxHeight = h;
        }
      }
    }

    ho = getMaxHeightObj();
    // Max-height counts as a given height only when it actually clamps.
    if (!ho.isAuto()) {
      maxHeight = ho.computeValue(availableWidth, element);
      if (maxHeight > 0 && rh > maxHeight) {
        rh = maxHeight;
        noHeightGiven = false;
      }
    }

    float minHeight = -1;
    ho = getMinHeightObj();
    if (!ho.isAuto()) {
      minHeight = ho.computeValue(availableWidth, element);
      if (minHeight > 0) {
        if (minHeight > rh) {
          rh = minHeight;
        }
        noHeightGiven = false;
      }
    }

    // Commits the final content size. Height is truncated to int.
    contentWidth = rw;
    height = (int) rh;

    outerWidth = (int) contentWidth + hExtent;
    // An object wider than its container asks the caller for more room unless stretching is
    // impossible.
    if (outerWidth > availableWidth && !context.cannotStretch) {
      return new RStatus(outerWidth);
    }

    // Runs only after the size is final, since page-break checks depend on it.
    checkForPageBreaks(context);

    CustomTag handler = ((EmbeddedElement) element).getHandler();
    // The handler gets only sizes that came from CSS. Otherwise it keeps its own intrinsic size.
    if (!noWidthGiven) {
      handler.setWidth((int) contentWidth);
    }
    if (!noHeightGiven) {
      handler.setHeight(height);
    }
    return RStatus.OK;
  }

  /**
   * Analog of Context#getNewID()
   *
   * @param context the  Context
   * @return ID for object or -1 if inside an artifact.
   * @see Context
   */
  public int getID(Context context) {
    // Objects in an artifact get no ID, and none is cached for them.
    if (context.inArtifact()) {
      return -1;
    }
    // Allocated once and reused, so repeated rendering keeps the same ID.
    if (id < 0) {
      id = context.getNewID();
    }
    return id;
  }

  /**
   * Renders object at its position in document flow to the
   * renderer's Context.
   *
   * @return rendering status, normally OK.
   */
  @Override
  public RStatus render() {
    TargetRenderContext context = (TargetRenderContext) getContext();
    // Two containers are entered here, offset then shift in row. Both are exited at the end in
    // reverse order.
    context.enterContainer(offset);
    // Vertical shift that puts this object's baseline on the row baseline. Without a row there is
    // no shift.
    LayoutPoint shiftInRow = new LayoutPoint(x, row != null ? row.baseline - getBaseline(context) : 0);
    context.enterContainer(shiftInRow);

    LayoutPoint pos = context.getOffsetOnPage();
    LayoutRect rect = new LayoutRect(pos, new LayoutSize(context.getContainerWidth(), context.getFullPageHeight()));

    fillBackground(context);
    boolean tagCreated = false;
    // Alt text falls back to title, else null.
    String alt = element.style().getAttributeValue("alt",
            element.style().getAttributeValue("title", null));
    if (isTaggedOutput(context)) {
      tagCreated = context.startImage(alt, getOuterWidth(),
              getOuterHeight(), getLang(), null);
    }
    CustomTag handler = ((EmbeddedElement) element).getHandler();
    // For DOCX, SVG source is URL-encoded into a data URI and drawn as a cached image. If that
    // fails, the image is skipped while tagging and borders still complete.
    if (context.isDocx() && element.getTag() == HtmlConstants.SVG) {
      try {
        String svg = URLEncoder.encode(handler.getInnerCode(), "UTF8");
        CachedImage image = element.getDocument().getDataCache().getImage("data:image/svg+xml," + svg);
        context.drawImage(image, (int) pos.x(),
                  (int) pos.y(),
                  (int) getWidth(),
                  getHeight(),
                getID(context),
                getTitle(context),
                alt, getLang(),
                "", isTaggedOutput(context));
      } catch (ImageFileFormatException | UnsupportedEncodingException ignored) {
      }
    } else {
      // The handler may change colour and graphics state, so both are saved and restored around
      // it.
      Color sav = context.getColor();
      context.pushGContext();
      context.runHandler(rect, handler, contentWidth, height);
      context.popGContext();
      context.setColor(sav);
    }
    if (isTaggedOutput(context)) {
      context.endImage(tagCreated);
    }
    drawBorders(context);
    context.exitContainer();
    context.exitContainer();
    return RStatus.OK;
  }

  /**
   * @return horizontal coordinate relative to parent container.
   */
  @Override
  public float getX() {
    return x;
  }

  /**
   * @return vertical offset of baseline inside the element from top of the element.
   */
  @Override
  public int getBaseline(Context context) {
    // Without a row the baseline is the bottom edge.
    if (row == null) {
      return getOuterHeight();
    }
    String valign = element.style().getAttributeValue("vertical-align", null);
    Renderer prev;
    float fb;
    // The text baseline comes from the previous row item if there is one, else from this element's
    // own font.
    if ((row != null) && ((prev = (Renderer) row.getPrevItem(this)) != null)) {
      fb = prev.element.getFontMetrics().getBaseline(context.usesAwt());
    } else {
      fb = element.getFontMetrics().getBaseline(context.usesAwt());
    }
    // Example: outer height 40 and font baseline 10 give 25. If the object is shorter than the
    // font baseline, fb/2 is used.
    if ("middle".equalsIgnoreCase(valign) || "absmiddle".equalsIgnoreCase(valign)) {
      if (getOuterHeight() > fb) {
        return (int) ((getOuterHeight() + fb) / 2);
      } else {
        return (int) (fb / 2);
      }
    } else if ("bottom".equalsIgnoreCase(valign)) {
      return getOuterHeight();
    } else if ("text-bottom".equalsIgnoreCase(valign)) {
      return getOuterHeight();
    } else if ("top".equalsIgnoreCase(valign)) {
      return (int) fb;
    } else if ("text-top".equalsIgnoreCase(valign)) {
      return (int) fb;
    }
    // Default and bottom alignment put the object's bottom edge on the baseline.
    return getOuterHeight();
  }

  /**
   * @return width of content(without paddings, margins and border)
   */
  @Override
  public float getWidth() {
    return contentWidth;
  }

  /**
   * @return width of element(paddings, margins, border included). The final
   * value depends on layout phase.
   */
  @Override
  public float getOuterWidth() {
    return outerWidth;
  }

  /**
   * @param renderer - child renderer
   * @return null
   */
  @Override
  public Renderer addChild(Renderer renderer) {
    // embedded objects have no child renderers
    return null;
  }

  /**
   * @return 0
   */
  @Override
  public int getChildrenNumber() {
    return 0;
  }

  /**
   * @param mode   amount of details to be provided,
   *               0 - lowest, max info depths
   *               according to class specifics
   * @param indent indentation factor
   * @return textual dump of the renderer
   */
  @Override
  public StringBuilder dump(int mode, int indent) {
    StringBuilder indentString = getIndent(indent);
    StringBuilder res = new StringBuilder(indentString);
    res.append("<").append(element == null ? "anonymous" : element.getTag());
    // Modes above 4 add position and size.
    if (mode > 4) {
      res.append("> ").append(offset.x() + x).append(", ").append(offset.y()).append(" <-").append((int) contentWidth).append("x").append(height).append("->\n");
    } else {
      res.append(">\n");
    }
    return res;
  }

  /**
   * @param x horizontal coordinate relative to parent container.
   */
  @Override
  public void setX(float x) {
    this.x = x;
  }

  @Override
  public void assignToRow(RowRenderer row) {
    this.row = row;
  }

  @Override
  public char getFirstContentChar() {
    return ' ';
  }

}
