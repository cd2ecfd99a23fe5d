/*
 * Block renderer for an iframe that only filters children: null renderers, ones without an element
 * and ones whose element has display none are dropped with null returned, while layout, render and
 * minimum width go straight to the block renderer.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CSSName;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RStatus;

import java.io.IOException;

public final class DocxIFrameRenderer extends DocxBlockRenderer {

    public DocxIFrameRenderer(Element element) {
        super(element);
    }

    public Renderer addChild(Renderer renderer) {
        if (renderer != null && renderer.element != null && renderer.element.getDisplayType() != CSSName.NONE) {
            return super.addChild(renderer);
        } else {
            return null;
        }
    }

    @Override
    public RStatus layout(ReflowPhase phase) throws IOException {
        return super.layout(phase);
    }

    @Override
    public RStatus render() throws IOException {
        return super.render();
    }

    @Override
    public int getMinWidth(float base) throws ForcedTerminationException {
        return super.getMinWidth(base);
    }

}
