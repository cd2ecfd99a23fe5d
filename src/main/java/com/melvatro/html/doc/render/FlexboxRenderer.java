/*
 * Lays out a block as a flexible box and skips layout passes repeated at an unchanged container
 * width, tracking that width in lastRelayoutBase.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;

import java.io.IOException;

public class FlexboxRenderer extends BlockRenderer implements InlineItem
{

    // sentinel: no layout base recorded yet
    float lastRelayoutBase = -163840f;

    public FlexboxRenderer(Element element)
    {
        super(element);
    }

    @Override
    protected boolean isFlexibleBox()
    {
        return true;
    }

    @Override
    public RStatus layout(ReflowPhase phase) throws IOException
    {
        Context context = getContext();
        float base = (int) context.getContainerWidth();

        // Special, ApplyComputed and AlignPercentual passes run even at an unchanged width.
        if (
                base == lastRelayoutBase && phase != ReflowPhase.Special
                        && phase != ReflowPhase.ApplyComputed
                        && phase != ReflowPhase.AlignPercentual
                )
        {
            return RStatus.OK;
}
        // A MinWidth pass clears the record so the next full pass is not skipped.
        if (phase != ReflowPhase.MinWidth)
        {
            lastRelayoutBase = base;
        }
        else
        {
            lastRelayoutBase = -163840f;
        }

        RStatus status = super.layout(phase);

        // A failed layout also clears the record, so the next call retries.
        if (status == RStatus.OK && phase != ReflowPhase.MinWidth)  {lastRelayoutBase = base;}
        else {lastRelayoutBase = -163840f;}
        return status;
    }

    @Override
    public void reLayout(float base) throws ForcedTerminationException
    {
        // Shares the layout record, so reLayout at the width just laid out does nothing.
        if ( base == lastRelayoutBase)
            return;
        super.reLayout(base);
        lastRelayoutBase = base;
    }

    @Override
    public int getMinWidth(float base) throws ForcedTerminationException
    {
            return super.getMinWidth(base);
    }

}
