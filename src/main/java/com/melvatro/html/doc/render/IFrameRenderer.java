/*
 * Renders an iframe as a block that filters its children: only children whose element's display
 * type is not none reach the block logic. Layout, rendering and minimum width are passed to
 * BlockRenderer unchanged.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CSSName;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RStatus;

import java.io.IOException;

public final class IFrameRenderer extends BlockRenderer
{
  public IFrameRenderer(Element element)
  {
    super(element);
  }



  public Renderer addChild(Renderer r)
  {
    // A null child, a child without an element, or a display:none child is dropped, and null is
    // returned in its place.
    if (r != null && r.element != null && r.element.getDisplayType() != CSSName.NONE) {
      return super.addChild(r);
    }
    return null;
  }



  public RStatus layout(ReflowPhase phase)
    throws IOException
  {
    return super.layout(phase);
  } // layout()



  public RStatus render()
    throws IOException
  {
    return super.render();
  } // render()



  public int getMinWidth(float base)
    throws ForcedTerminationException
  {
    return super.getMinWidth(base);
  }
} // end of IFrameRenderer
