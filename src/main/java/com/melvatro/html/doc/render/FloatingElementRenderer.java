/*
 * Wraps a floating box renderer and passes sizing, page-break and painting calls on to it. The
 * page-break and painting calls run inside a container entered at the wrapper's offset, so the
 * wrapped box works relative to the float's position. The constructor makes the wrapper the parent
 * of the wrapped renderer and hangs the wrapper on that renderer's former parent, skipping one
 * level when the former parent is itself a float, so float wrappers do not nest directly. It also
 * records the bottom edge of the row the float is attached to. The wrapper reports no children of
 * its own.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.doc.util.LayoutSize;

import java.io.IOException;
import java.util.List;

class FloatingElementRenderer extends BoxRenderer
{
  /**
   * Whatever Renderer the constructor receives is cast to BoxRenderer, so a renderer that is not a
   * box fails there with ClassCastException.
   */
  public BoxRenderer renderer;
  public LayoutSize size;
  public RowRenderer attachTo;
  /**
   * Bottom edge of the attached row, its y position plus its height: a row at y=40 with height 20
   * gives 60. It is 0 when there is no row.
   */
  public float attachToBottomEdge;


  public FloatingElementRenderer(Renderer renderer, RowRenderer attachTo)
  {
    super(renderer.element);

    // When the wrapped renderer already sits in a float wrapper, the new wrapper takes that
    // wrapper's parent instead, so it is never placed inside another float.
    if (renderer.getParent() instanceof FloatingElementRenderer) {
      setParent(renderer.getParent().getParent());
    }
    else {
      setParent(renderer.getParent());
    }
    // This must come after the parent lookup above, because from here on renderer.getParent()
    // returns this wrapper.
    renderer.setParent(this);

    this.renderer = (BoxRenderer) renderer;
    this.attachTo = attachTo;
    size = new LayoutSize();
    // The offset starts at the origin, and every enterContainer call below shifts the wrapped
    // content by this offset.
    offset = new LayoutPoint(0f, 0f);
    attachToBottomEdge = attachTo != null? attachTo.pos.y()+attachTo.getHeight():0;
  }



  @Override
  public int getAbsVerticalPosition()
  {
    if (attachTo != null && !(attachTo instanceof RowRenderer)) {
      return ((offset != null)? (int) offset.y():0)+attachTo.getAbsVerticalPosition();
    }
    else if (getParent() != null) {
      return ((offset != null)? (int) offset.y():0)+getParent().getAbsVerticalPosition();
    }

    // That is, if it does not have any parent and floats by itself

    if (offset == null) {
      return verticalOffset(availableWidth);
    }

    return (int) offset.y();
  }



  @Override
  protected boolean isFlexibleItem()
  {
    return renderer.isFlexibleItem();
  }



  @Override
  protected boolean isFlexibleBox()
  {
    return renderer.isFlexibleBox();
  }



  @Override
  public int alignContentToPageBreaks(Context.PageBreakRef pbObj)
    throws IOException
  {
    TargetRenderContext context = (TargetRenderContext) getContext();
    // There is nothing to align when no break reference is given, or when the break came from the
    // wrapped box itself with no shift. In both cases only the current page-break count is
    // returned.
    if ((pbObj == null) || ((pbObj.originator == renderer) && (pbObj.shift == 0))) {
      return context.pageBreaksCount();
    }

    // enterContainer and exitContainer must stay paired around the delegated call so the context's
    // container state is restored for the next renderer.
    context.enterContainer(offset);
    int res = renderer.alignContentToPageBreaks(pbObj);
    context.exitContainer();
    return res;
  } // alignContentToPageBreaks()



  @Override
  public RStatus findAutoPageBreaks(List<Context.PageBreakRef> pbreaks, int top, int pheight)
    throws IOException
  {
    TargetRenderContext context = (TargetRenderContext) getContext();
    RStatus status = RStatus.OK;
    if (renderer == null) { // recursion from floating child?
      return RStatus.OK;
    }

    context.enterContainer(offset);
    status = renderer.findAutoPageBreaks(pbreaks, top, pheight);
    context.exitContainer();

    return status;
  } // findAutoPageBreaks()



  @Override
  public RStatus render()
    throws IOException
  {
    TargetRenderContext context = (TargetRenderContext) getContext();
    RStatus status = RStatus.OK;
    if (renderer == null) { // recursion from floating child?
      return RStatus.OK;
    }

    context.enterContainer(offset);
    status = renderer.render();
    context.exitContainer();

    return status;
  } //	render()



  @Override
  public boolean doesNotPrintToPage()
    throws IOException
  {
    boolean status = true;
    // Without a wrapped renderer the float counts as printing nothing.
    if (renderer == null) {       // recursion from floating child?
      return true;
    }

    TargetRenderContext context = (TargetRenderContext) getContext();
    context.enterContainer(offset);
    status = renderer.doesNotPrintToPage();
    context.exitContainer();

    return status;
  }



  @Override
  public RStatus layout(ReflowPhase phase)
  {
    return null;
  }



  @Override
  public float getContentWidth()
  {
    // we have to deduct the negative margin
    float corr = 0;
    float ml = renderer.marginLeft(renderer.availableWidth);
    float mr = renderer.marginRight(renderer.availableWidth);
    // Negative margins are added back: an outer width of 200 with margin-left -10 and margin-right
    // 5 gives corr 10 and a content width of 210.
    if (ml < 0) {
      corr -= ml;
    }
    if (mr < 0) {
      corr -= mr;
    }
    return renderer.getOuterWidth()+corr;
  }



  @Override
  public float getOuterWidth()
  {
    return renderer.getOuterWidth();
  }



  @Override
  public int getMinWidth(float base)
    throws ForcedTerminationException
  {
    return renderer.getMinWidth(base);
  }



  @Override
  public int getOuterHeight()
  {
    return renderer.getOuterHeight();
  }



  @Override
  public int getHeight()
  {
    return renderer.getHeight();
  }



  @Override
  public Renderer addChild(Renderer r)
  {
    // The wrapper keeps no child list; the wrapped box is reached only through the renderer field.
    return null;
  }



  @Override
  public int getChildrenNumber()
  {
    return 0;
  }



  @Override
  public int getOffsetInRow()
  {
    return 0;
  }
} // end: class FloatingElementRenderer
