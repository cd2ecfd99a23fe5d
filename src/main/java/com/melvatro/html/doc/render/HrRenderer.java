/*
 * Lays out and paints an HTML horizontal rule as a leaf box that accepts no children. layout reads
 * the container width and page height from the context, sizes the box, sets horizontal margins
 * from the alignment, and then fixes the outer width and the offset. render later enters that
 * offset as its container origin. It paints the background, the rule and the borders, and DOCX
 * targets get a variant that also receives a percentage width and colours. The class also serves
 * as an inline item with its own x position and row.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.ComputedMarginValues;
import com.melvatro.html.doc.util.LayoutPoint;

/**
 * This class renders a horizontal rule. <br /> It is not possible to add any children to a HR element.
 */
public class HrRenderer extends BoxRenderer implements InlineItem
{
  /**
   * Set through setX and shown by getX and dump; layout does not read it.
   */
  public float x;
  public int baseline;


  /**
   * Creates a new HR renderer.
   *
   * @param element the element that shall be rendered
   */
  public HrRenderer(Element element)
  {
    super(element);
  }



  /**
   * Arranges the element.
   */
  @Override
  public RStatus layout(ReflowPhase phase)
  {
    Context context = getContext();
    availableWidth = ( int ) context.getContainerWidth();
    availableHeight = ( int ) context.getPageHeight();

    float rw = 0;
    float rh = 0;
    String align = element.style().align() != null ? element.style().align().toString() : null;

    // Box sizes are adjusted before the margins so that getWidth() below returns the computed
    // content width.
    RStatus status = adjustBoxSizes(context, rw, rh, false);

    // Centring, also used when no align is given: the margins are cleared first so
    // computeHorizontalMargins works from zero, and then the computed start and end are stored.
    if ((align == null) || "center".equalsIgnoreCase(align)) {
      setMarginStart(0);
      setMarginEnd(0);
      ComputedMarginValues marginValues = computeHorizontalMargins(containingBlock(), availableWidth, getWidth());
      setMarginStart(marginValues.start);
      setMarginEnd(marginValues.end);
    }
    else if ((align == null) || "right".equalsIgnoreCase(align)) {
      // Right alignment puts the leftover space into the start margin. With 500 available, width
      // 300, border and padding 10 and right margin 0, the start margin is 190. It is clamped to 0
      // when the rule is wider than the space.
      setMarginStart(Math.max(0, availableWidth-( int ) getWidth()-horizontalBorderAndPaddingExtent(availableWidth)
        -marginRight(availableWidth)));
    }

    // Computed only after the margins are final.
    outerWidth = ( int ) contentWidth+horizontalExtent(availableWidth);

    offset = new LayoutPoint(horizontalOffset(availableWidth), verticalOffset(availableWidth));

    checkForPageBreaks(context);
    return status;
  }



  public float getX()
  {
    return x;
  }



  public int getBaseline(Context c)
  {
    // The reported baseline is the rule's height, not the baseline field.
    return height;
  }



  public float getWidth()
  {
    return contentWidth;
  }



  public int getMinWidth(float base)
    throws ForcedTerminationException
  {
    return 0;
  }



  public int getMaxWidth(float base)
    throws ForcedTerminationException
  {
    // The maximum width is base truncated when base is above 0 and below 0x3FFF (16383), otherwise
    // 0: 600.7 gives 600.
    return (base > 0 && base < 0x3FFF)? ( int ) base:0;
  }



  public RStatus render()
  {
    TargetRenderContext context = ( TargetRenderContext ) getContext();
    context.enterContainer(offset);

    boolean transformApplied = applyTransform(context);
    fillBackground(context);

    if (context.isDocx()) {
      // Width as an integer percentage of the container: content 300 of 600 available gives 50.
      int percentWidth = ( int ) (contentWidth*100f/availableWidth);
      Color c = element.style().getColorAttributeValue("border-top-color", null);
      Color bg = element.style().getColorAttributeValue("background-color", null);
      context.drawHorizontalRule(percentWidth, ( int ) contentWidth, height, element.textAlign(null), c, bg);
    }
    else {
      context.drawHorizontalRule(height, ( int ) contentWidth, element.textAlign(null));
    }
    drawBorders(context);
    // The transform is reset only when one was applied, and before leaving the container that was
    // entered above.
    if (transformApplied) {
      resetTransform(context);
    }
    context.exitContainer();
    return RStatus.OK;
  }



  public String toString()
  {
    return "[HR]";
  }



  public StringBuilder dump(int level, int indentLevel)
  {
    // Dumps below level 5 produce an empty result.
    if (level < 5) {
      return new StringBuilder();
    }

    StringBuilder indent = getIndent(indentLevel);
    String str = toString();

    return (new StringBuilder(indent)).append("\"").append(str).append("\" x=").append(x)
      .append(", w=").append(contentWidth).append("\n");
  }



  public Renderer addChild(Renderer r)
  {
    return null;
  }



  public int getChildrenNumber()
  {
    return 0;
  }



  public void setX(float x)
  {
    this.x = x;
  }



  public void assignToRow(RowRenderer row)
  {
    this.row = row;
  }



  public char getFirstContentChar()
  {
    // A space is reported as the first content character.
    return 0x20;
  }
}
