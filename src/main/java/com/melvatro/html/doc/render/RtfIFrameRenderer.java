/*
 * Block renderer that drops null, element-less and display:none children. Its layout, render and
 * minimum width all pass straight to RtfBlockRenderer unchanged.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CSSName;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RStatus;

import java.io.IOException;

public final class RtfIFrameRenderer extends RtfBlockRenderer {

  public RtfIFrameRenderer(Element element) {
    super(element);
  }

  /**
   * These children are refused with null and never reach the superclass.
   */
  public Renderer addChild(Renderer renderer) {
    if (renderer == null || renderer.element == null || renderer.element.getDisplayType() == CSSName.NONE) {
      return null;
    }
    return super.addChild(renderer);
  }

  public RStatus layout(ReflowPhase phase)
      throws IOException {
    return super.layout(phase);
  }

  public RStatus render()
      throws IOException {
    return super.render();
  }

  public int getMinWidth(float base) throws ForcedTerminationException {
    return super.getMinWidth(base);
  }
}
