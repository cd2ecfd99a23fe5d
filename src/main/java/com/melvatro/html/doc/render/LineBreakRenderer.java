/*
 * Renders an HTML line break: layout computes nothing, and render asks the target context for a
 * line break before running the inherited render.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;

import java.io.IOException;

/**
 * An HTML &lt;BR/&gt; is rendered by this type.
 */
public final class LineBreakRenderer extends Renderer
{

    public LineBreakRenderer(Element element)
    {
        super(element);
    }

    public RStatus layout(Renderer.ReflowPhase phase)
    {
       return null;
    }

    public RStatus render() throws IOException
    {
        final TargetRenderContext context = (TargetRenderContext) getContext();

        context.lineBreak();

        return super.render();
    }

}
