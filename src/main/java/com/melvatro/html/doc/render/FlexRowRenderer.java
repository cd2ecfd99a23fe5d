/*
 * Lays out one row of a flex container. Children are appended through addItem, which measures each
 * child's outer width and refuses it, with a status carrying that width, when it does not fit and
 * the row may not take it. finalizeRow then calls resolveFlexibleLengths to split free space by
 * flex-grow and flex-shrink weights and to set height and baseline. It next stretches heights per
 * align-items and reorders and positions items for right-to-left content, row-reverse and
 * justify-content. The inherited items, availableSpace, contentWidth, height and baseline are
 * shared: addItem fills them and resolveFlexibleLengths rewrites them.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CSSName;
import com.melvatro.css.CSSValue;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.doc.util.LayoutRect;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class FlexRowRenderer extends RowRenderer
{

    /**
     * Pairs a child box with a size computed for it.
     */
    public class Violation
    {
        public BoxRenderer child;
        public float childSize;

        public Violation(BoxRenderer child, float childSize)
        {
            this.child = child;
            this.childSize = childSize;
        }
    }

    public FlexRowRenderer(BoxRenderer parent, LayoutRect rect, boolean noStretch, int clearFloats)
    {
        super(parent, rect, noStretch, clearFloats);
    }
    @Override
    public void finalizeRow(Renderer following)
    {

        // The rowFinalized guard keeps a second call from resolving lengths again and shifting the
        // positions already set.
        if (rowFinalized) return;

        rowFinalized = true;
        if (items == null || items.size() == 0)
            return;

        // A row whose only item is a DOTS-tagged block is emptied and collapsed to zero height.
        if (items.size() == 1
                && items.get(0) instanceof BlockRenderer
                && ((BoxRenderer)items.get(0)).getElement().getTag() == HtmlConstants.DOTS )
        {
            items.remove(0);
            setHeight(0);
            return;
        }

        // A lone token takes its own line height when nothing follows, otherwise the following
        // element's line height; flex resolution and justification are skipped for it.
        if (items.size()==1 && items.get(0) instanceof TokenRenderer)
        {
            if (following == null || following.getElement() == null)
            {
                setHeight(((TokenRenderer) items.get(0)).getLineHeight());
                ((TokenRenderer) items.get(0)).useLineHeight();
            }
            else
            {
                setHeight((int) following.getElement().getLineHeight());
            }
            return;
        }

        try
        {
            // Besides widths, this sets each x, the height and the baseline, and resets
            // availableSpace to the leftover width that justification below distributes.
            resolveFlexibleLengths();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        Style.ItemPosition ip = getParent().style().alignItems();
        // With stretch or normal alignment every box except anchors takes the row height just
        // computed.
        if ( ip == Style.ItemPosition.ItemPositionStretch || ip == Style.ItemPosition.ItemPositionNormal)
        {
            int h = height;
            for (InlineItem item : items)
            {
                if (item instanceof BoxRenderer && !( item instanceof AnchorRenderer))
                    ((BoxRenderer)item).setOuterHeight(h);
            }
        }


        // When the block has RTL content, the early return below is bypassed and the reorder path
        // always runs.
        boolean reverse = getParent().getElement().getBlock().hasRtlContent();
        Style.EFlexDirection fd = getParent().style().flexDirection();
        Style.ContentPosition position = getParent().style().justifyContentPosition();
        if (!reverse)
        {
            // In an RTL block without RTL content, a leading placeholder or token is moved to the
            // end and all items are repacked from x=0 in list order.
            if (items != null && items.size()>0 && getParent().getElement().getBlock().isRTL())
            {
                InlineItem item = items.get(0);
                if (item instanceof PlaceholderRenderer || (item instanceof TokenRenderer))
                {
                    items.remove(0);
                    items.add(item);
                    float offset = 0;
                    for ( InlineItem it : items)
                    {
                        it.setX(offset);
                        offset += it.getOuterWidth();
                    }
                }
            }

            // Without row-reverse and with normal justification, the positions from
            // resolveFlexibleLengths stand.
            if ( fd != Style.EFlexDirection.FlowRowReverse
                    && position == Style.ContentPosition.ContentPositionNormal)
                return;
        }

        // Only non-anchor items are counted, since only they receive gaps.
        int count = 0;
        ArrayList<InlineItem> newOrder = new ArrayList<InlineItem>(items.size());
        // RTL items go to the front, so they end up reversed among themselves; a non-RTL item goes
        // just before the first RTL item, or at the end if there is none. Example: A, B non-RTL, C
        // RTL, D non-RTL gives D, C, A, B.
        for (InlineItem item : items)
        {
            if ( ! ( item instanceof AnchorRenderer ) )
                count++;
            if (item.isRTL())
            {
                newOrder.add(0, item);
                continue;
            }
            int i;
            for (i = 0; i < newOrder.size() && !newOrder.get(i).isRTL(); i++)
                ;
            newOrder.add(i, item);
        }

        // In an RTL block with RTL content, a placeholder or token that ends up first is moved to
        // the end.
        if (reverse && getParent().getElement().getBlock().isRTL())
        {
            InlineItem item = newOrder.get(0);
            if (item instanceof PlaceholderRenderer || item instanceof TokenRenderer )
            {
                newOrder.remove(0);
                newOrder.add(item);
            }
        }

        // Row-reverse reverses the built order, and normal, left or flex-start justification turns
        // into right so the reversed items pack at the far edge.
        if ( fd == Style.EFlexDirection.FlowRowReverse )
        {
            ArrayList<InlineItem> newFlexOrder = new ArrayList<InlineItem>(items.size());
            for (InlineItem item : newOrder)
            {
                newFlexOrder.add(0, item);
            }
            newOrder = newFlexOrder;
            if ( position == Style.ContentPosition.ContentPositionNormal || position == Style.ContentPosition.ContentPositionLeft || position == Style.ContentPosition.ContentPositionFlexStart )
                position = Style.ContentPosition.ContentPositionRight;
        }



        float offset = 0 ;
        float spaces = 0 ;
        // offset is the first item's x and spaces is the gap after each item. Example:
        // availableSpace 90 and three items with space-around give spaces 30 and offset 15; with
        // center, offset 45.
        switch( position )
        {
            case ContentPositionCenter:
                // availableSpace is an int, so this is integer division: 91 gives 45.
                offset = (float)(availableSpace / 2);
                break;
            case ContentPositionRight:
            case ContentPositionFlexEnd:
                offset = (float)availableSpace;
                break;
            case ContentDistributionSpaceAround:
                if (count > 0)
                    spaces = (float)(availableSpace / count);
                offset = spaces / 2;
                break;
            case ContentDistributionSpaceBetween:
                // anchors take no space, so only counted items share the gaps
                if (count > 1)
                    spaces = (float)(availableSpace / (count - 1));
                break;
            default:
        }
        // Anchors keep their earlier x and do not advance offset.
        for (InlineItem item : newOrder)
        {
            if ( item instanceof AnchorRenderer )
            {
                continue;
            }
            item.setX(offset);
            offset += item.getOuterWidth() + spaces;
        }
        items = newOrder;
    }


    @Override
    public RStatus addItem(Renderer renderer, Context context)
    {
        // In column direction a row holds one item: once it has one, every further renderer is
        // refused with RStatus(0, true).
        Style.EFlexDirection fd = getParent().style().flexDirection();
        if (!items.isEmpty() && (fd == Style.EFlexDirection.FlowColumn || fd == Style.EFlexDirection.FlowColumnReverse))
            return new RStatus(0, true);

        // Each InlineItem reaching this branch is treated as a BoxBaseRenderer.
        if ( renderer instanceof InlineItem)
        {
            InlineItem item = (InlineItem)renderer;
            BoxBaseRenderer child = ((BoxBaseRenderer) renderer);

            float hExtent = child.horizontalExtent(availableWidth);
            float outerWidth ;

            try
            {
                // Percentage-width children take their current outer width minus hExtent as
                // preferred width, raised by getChildWidth to min-width and flex-basis; other
                // children use their max width.
                if ( child.hasPercentualWidth())
                {
                    float pref = child.hasPercentualWidth() ?
                            child.getOuterWidth() - hExtent :
                            (float) child.getMaxWidth(availableWidth);
                    float min = (float) child.getMinWidth(availableWidth);
                    outerWidth = getChildWidth(child, min, pref, availableWidth) + hExtent;
                }
                else
                {
                    outerWidth = (float) child.getMaxWidth(availableWidth) + hExtent;
                }
            }
            catch (Exception e)
            {
                // If measuring throws, the item's current outer width is used instead.
                outerWidth = item.getOuterWidth();
            }

            // A child wider than the whole row is refused when stretching is allowed, reporting
            // its width.
            if ( outerWidth > availableWidth && ! noStretch )
            {
                return new RStatus(outerWidth);
            }
            // With wrapping enabled, refuse a child that fits an empty row but exceeds the
            // remaining space by more than 2, or one at least as wide as the row when the row
            // already has content. Example: availableWidth 500, availableSpace 100: 103 is
            // refused, 102 accepted.
            if ( ( outerWidth <= availableWidth && outerWidth > availableSpace + 2
                    || outerWidth >= availableWidth && contentWidth > 0 )
                    && getParent().style().flexWrap() != Style.EFlexWrap.FlexNoWrap
                    )
            {
                return new RStatus(outerWidth);
            }

            if (item instanceof TableRenderer)
            {
                ((TableRenderer)item).row = this;
            }

            // Page numbers keep a back-reference and register this row with the context; one with
            // a destination also requests an anchor lookup.
            if (item instanceof PageNumberRenderer)
            {
                ((PageNumberRenderer) item).row = this;
                context.addPageNumberRendererRow(this);
                if ( ( ( PageNumberRenderer ) item ).getDestination() != null )
                {
                    context.setNeedsAnchorsLookup(true);
                }
            }

            // The item is placed at the current content edge; availableSpace drops by the
            // truncated width while contentWidth grows by the exact float.
            item.setX(contentWidth);
            availableSpace -= (int) outerWidth;
            contentWidth += outerWidth;
            item.assignToRow(this);
            items.add(item);
            return RStatus.OK;
        }

        if ( renderer instanceof ContentRenderer )
            return addItem(renderer, 0, context);

        return RStatus.OK;
    }


    @Override
    public RStatus addItem(Renderer item, int fromPos, Context context)
    {
        // Inline items are placed whole, so fromPos does not apply to them.
        if ( item instanceof InlineItem )
            return addItem(item, context );
        if ( item instanceof ContentRenderer)
        {
            ContentRenderer content = (ContentRenderer)item;
            // Content with no nested text is accepted without adding anything.
            if (content.getElement().getNestedContentLength() == 0)
                return RStatus.OK;
            // Takes the portion starting at fromPos that fits availableSpace, telling getPortion
            // whether the row is still empty.
            StringRenderer substring = content.getPortion(this, fromPos, availableSpace, items.isEmpty(), context);
            RStatus status = addItem(substring, context);
            if (status != RStatus.OK) return status;
            if (substring.lastToken)
                return RStatus.OK;
            // Text remains, so the returned status carries continueFrom for the caller to resume
            // in the next row.
            return new RStatus(substring.continueFrom, true);
        }
        return RStatus.OK;
    }

    /**
     * Working values for resolveFlexibleLengths. After setup min, pref and w include hExtent;
     * width is the resolved outer width; noConstrains holds when width, max-width and flex-basis
     * are all auto.
     */
    public class FlexItemMetrics
    {
        public float min;
        public float pref;
        public float max;
        public float w;
        public boolean noConstrains;
        public float shrink;
        public float grow;
        public int hExtent;
        public float width;
    }


    @Override
    public RStatus render() throws IOException
    {
        RStatus status = RStatus.OK;
        TargetRenderContext context = (TargetRenderContext)getContext();
        // Each return path below calls exitContainer to balance this call.
        context.enterContainer(this.pos.location());

        LayoutPoint pos = context.getOffsetOnPage();
        // When not laying out by page markup, a row starting at or below the page height is not
        // drawn; a status built from the context is returned.
        if (!context.isByPageMarkup() && pos.y() >= context.getPageHeight())
        {
            RStatus stx = new RStatus(context);
            context.exitContainer();
            return stx;
        }

        // A row lying wholly above the page is skipped with OK.
        if ( pos.y() + getParent().height < 0 )
        {
            context.exitContainer();
            return RStatus.OK;
        }

        if (items != null)
        {
            Iterator<InlineItem> ii = items.iterator();
            while( ii.hasNext() )
            {
                InlineItem child = ii.next();
                // Anchors and children without an element carry no destinations and are not drawn
                // here.
                if (child instanceof AnchorRenderer || ((Renderer) child).element == null )
                    continue;

                CSSValue anchor = ((Renderer) child).element.style().getAttribute("melvatro-anchor-name");
                if (anchor != null)
                {
                    // The destination is placed at the row's y less the top padding; a bookmark
                    // uses the element's text, or the anchor name when that text is blank.
                    context.addDestination(pos.y() - paddingTop(availableWidth), anchor.toString());
                    if (context.generateBookmarksFromAnchors())
                    {
                        String label = ((Renderer) child).element.getContent();
                        if (label.trim().length() == 0)
                            label = anchor.toString();
                        context.addBookmark(1, label, "#"+anchor.toString(), this);
                    }
                }

                anchor = ((Renderer) child).element.style().getAttribute("id");
                if (anchor != null)
                {
                    context.addDestination(pos.y() - paddingTop(availableWidth), anchor.toString());
                }

                RStatus res = ((Renderer) child).render();
                // The first non-OK status stops drawing the remaining children and is returned.
                if (res != RStatus.OK)
                {
                    status = res;
                    break;
                }
            }
        }

        context.exitContainer();
        return status;
    }

    private void resolveFlexibleLengths() throws IOException
    {

        double totalFlexGrow = 0;
        double totalWeightedFlexShrink = 0;
        boolean columnDirection = getParent().style().flexDirection() == Style.EFlexDirection.FlowColumn;
        // True only when justify-content is none of the listed values; growth is then suppressed.
        boolean noStretch = getParent().style().justifyContentPosition() != Style.ContentPosition.ContentPositionNormal
                && getParent().style().justifyContentPosition() != Style.ContentPosition.ContentDistributionStretch
                && getParent().style().justifyContentPosition() != Style.ContentPosition.ContentPositionCenter
                && getParent().style().justifyContentPosition() != Style.ContentPosition.ContentPositionFlexStart
                && getParent().style().justifyContentPosition() != Style.ContentPosition.ContentPositionFlexEnd
                && getParent().style().justifyContentPosition() != Style.ContentPosition.ContentDistributionSpaceBetween
                && getParent().style().justifyContentPosition() != Style.ContentPosition.ContentDistributionSpaceAround;

        boolean forceShrink = false;
        FlexItemMetrics mm[] = new FlexItemMetrics[items.size()];

        float totalPref = 0;
        for (int i = 0; i < items.size(); i++)
        {
            // Anchors keep a null entry, and every later pass skips null entries.
            mm[i] = null;
            InlineItem item = items.get(i);
            BoxBaseRenderer child = ( (BoxBaseRenderer) item);
            if (child instanceof AnchorRenderer)
                continue;

            mm[i] = new FlexItemMetrics();
            mm[i].noConstrains = child.getWidthObj().isAuto()
                    && child.getMaxWidthObj().isAuto()
                    && child.style().flexBasis().isAuto();
            // flex-shrink and flex-grow are computed with 1 as the base.
            mm[i].shrink = child.style().flexShrink().computeValue(1, element);
            mm[i].grow = child.style().flexGrow().computeValue(1, element);
            mm[i].hExtent = child.horizontalExtent(availableWidth);
            mm[i].max = (float)child.getMaxWidth(availableWidth);
            mm[i].pref = mm[i].max;
            // P elements use their current width as preferred; percentage widths use the smaller
            // of max and current width.
            if (child.getElement().getTag() == HtmlConstants.P)
            {
                mm[i].pref = child.getOuterWidth() - mm[i].hExtent;
            }
            else
            if (child.hasPercentualWidth())
                    mm[i].pref = Math.min(mm[i].max, child.getOuterWidth() - mm[i].hExtent);

            mm[i].min = (float)child.getMinWidth(availableWidth);
            mm[i].w = getChildWidth(child, mm[i].min, mm[i].pref, availableWidth) + mm[i].hExtent;
            // From here min and pref are outer sizes, as w already is.
            mm[i].pref += mm[i].hExtent;
            mm[i].min += mm[i].hExtent;
            // By precedence this is (w < 16383 and percentage width) or a P element; pref is then
            // raised to w.
            if (mm[i].w < 16383 && child.hasPercentualWidth() || child.getElement().getTag() == HtmlConstants.P )
                mm[i].pref = Math.max(mm[i].pref, mm[i].w);
            // Keeping pref at least 1 keeps the divisions by pref below finite.
            mm[i].pref = Math.max( 1, mm[i].pref );
            // Only items that can lose width add shrink weight: shrink times pref, or pref alone
            // for unconstrained items with zero shrink.
            if (mm[i].pref > mm[i].min)
            {
                if (mm[i].shrink > 0)
                {
                    totalWeightedFlexShrink += child.style()
                            .flexShrink()
                            .computeValue(1, element)
                            * mm[i].pref;
                }
                else if (mm[i].noConstrains)
                {
                    totalWeightedFlexShrink += mm[i].pref;
                }
            }
            if (mm[i].grow > 0)
            {
                totalFlexGrow += mm[i].grow;
            }
            else if (mm[i].noConstrains
                    && (mm[i].w > mm[i].min || columnDirection ))
            {
                totalFlexGrow += 1;
            }
            totalPref += mm[i].pref;
        }
        // If preferred widths less the total shrink weight still exceed the row and wrapping is
        // on, totals are rebuilt with forceShrink, so every item adds shrink weight whether or not
        // its pref exceeds its min.
        if ( totalPref - totalWeightedFlexShrink > availableWidth
                && getParent().style().flexWrap() != Style.EFlexWrap.FlexNoWrap
                )
        {
            forceShrink = true;
            totalWeightedFlexShrink = 0;
            totalFlexGrow = 0;
            totalPref = 0;
            for (int i = 0; i < items.size(); i++)
            {
                InlineItem item = items.get(i);
                BoxRenderer child = ( (BoxRenderer) item);
                if ( mm[i] == null )
                    continue;
                if (mm[i].shrink > 0)
                {
                    totalWeightedFlexShrink += child.style()
                            .flexShrink()
                            .computeValue(1, element)
                            * mm[i].pref;
                }
                else if (mm[i].noConstrains || forceShrink)
                {
                    totalWeightedFlexShrink += mm[i].pref;
                }
                if (mm[i].grow > 0)
                {
                    totalFlexGrow += mm[i].grow;
                }
                else if ((mm[i].noConstrains || columnDirection ) && mm[i].w > mm[i].min)
                {
                    totalFlexGrow += 1;
                }
                totalPref += mm[i].pref;
            }
        }

        // Negative when the items overflow the row.
        availableSpace = (int) (availableWidth - totalPref);
        float availableFreeSpace = availableSpace;

        // Sums totalWeightedFlexShrink over shrink times pref for each shrinking item; dividing by
        // this sum makes the shrink amounts add up to the overflow.
        float revWeightBase = 0;

        for (int i = 0; i < items.size(); i++)
        {
            if ( mm[i] == null )
                continue;

            if (mm[i].shrink > 0 )
            {
                revWeightBase += ! forceShrink && mm[i].pref <= mm[i].min
                        ? 0
                        : totalWeightedFlexShrink / ( ((BoxBaseRenderer)items.get(i)).style().flexShrink().computeValue(1, element)
                        * mm[i].pref )
                ;
            }
            else if ( mm[i].noConstrains || forceShrink )
            {
                revWeightBase += totalWeightedFlexShrink / mm[i].pref;
            }
        }
        for (int i = 0; i < items.size(); i++)
        {
            if ( mm[i] == null )
                continue;
            boolean goShrink = false;
            boolean goGrow = false;
            if (mm[i].shrink > 0
                    || mm[i].noConstrains
                    || forceShrink)
            {
                goShrink = true;
            }
            if (mm[i].grow > 0)
            {
                goGrow = true;
            }
            else if (mm[i].noConstrains
                    && (mm[i].w > mm[i].min || columnDirection) )
            {
                goGrow = true;
                mm[i].grow = 1;
            }
            double x = 0;
            float childSize = mm[i].pref;

            // Growth splits free space by grow weight. Example: 120 free, grow 1 and 2: x is 40
            // and 80.
            if (availableFreeSpace > 0 && goGrow && totalFlexGrow > 0 )
            {
                if (!noStretch)
                    x = availableFreeSpace * mm[i].grow / totalFlexGrow;
            }
            else if (availableFreeSpace < 0 && goShrink && totalWeightedFlexShrink > 0)
            {
                // Each shrink share is inverse to shrink times pref. Example: shrink 1, prefs 100
                // and 300, free space -40: total weight 400, revWeightBase 4 + 1.33 = 5.33, so x
                // is -30 and -10.
                if (mm[i].shrink > 0 )
                    x = ! forceShrink && (mm[i].pref <= mm[i].min)
                            ? 0
                            : availableFreeSpace * totalWeightedFlexShrink / ( mm[i].pref * mm[i].shrink ) / revWeightBase;
                else if ( mm[i].noConstrains || forceShrink )
                    x = availableFreeSpace * totalWeightedFlexShrink / mm[i].pref / revWeightBase;
            }
            childSize += x;
            mm[i].width = childSize;
        }


        float pos = 0;
        // height is not reset, so it only grows from its value before this call.
        baseline = 0;
        Style.ItemPosition ip = getParent().style().alignItems();
        for (int i = 0; i < items.size(); i++)
        {
            InlineItem item = items.get(i);
            BoxBaseRenderer child = ( (BoxBaseRenderer) item);
            if (child instanceof AnchorRenderer)
                continue;

            int w = (int)mm[i].width;

            child.reLayout(w);

            // An unconstrained item keeps a laid-out width wider than the resolved one.
            if (mm[i].noConstrains)
                w = Math.max((int)child.getOuterWidth(), w);

            child.setOuterWidth(w);

            item.setX(pos);
            pos += (float) w;
            int outerHeight = item.getOuterHeight();


            // The baseline is the largest item baseline and height is baseline plus the largest
            // descent. Example: from 0, an item 30 high with baseline 20 gives baseline 20, height
            // 30; then one 40 high with baseline 10 gives height 20 + 30 = 50.
            if (ip == Style.ItemPosition.ItemPositionBaseline)
            {
                Context context = child.getContext();
                int bl = item.getBaseline(context);
                float currentDescent = height - baseline;
                float itemDescent = outerHeight - bl;
                if (bl > baseline || outerHeight > height || itemDescent > currentDescent )
                {
                    baseline = Math.max(baseline, bl);
                    if ( currentDescent > itemDescent )
                        height = baseline +  (int)currentDescent;
                    else
                        height = baseline +  (int)itemDescent;
                }
            }
            else
            {
                // Without baseline alignment, height is the tallest item and the baseline sits at
                // the bottom.
                height = Math.max(height, outerHeight);
                baseline = height;
            }
        }
        contentWidth = pos;
        // finalizeRow's justification distributes this leftover.
        availableSpace = availableWidth - (int) pos;
        updateHeights(height);
    }

    @Override
    protected int computeAllocatedVSpace(InlineItem item, Context context)
    {
        // Vertical space is the item's outer height, with no line-height adjustment.
        return item.getOuterHeight();
    }

    @Override
    public boolean updateHeights(int h)
    {
        // Heights change only when the parent's box-align is stretch.
        if ( getParent().style().boxAlign() != Style.EBoxAlignment.BSTRETCH )
            return false;
        Style.ItemPosition ip = getParent().style().alignContent();
        Style.ItemPosition ai = getParent().style().alignItems();
        // Inline-blocks stretch only when align-content and align-items are both stretch or
        // normal; other boxes stretch regardless.
        boolean stretch = ip == Style.ItemPosition.ItemPositionStretch || ip == Style.ItemPosition.ItemPositionNormal;
        if (ai != Style.ItemPosition.ItemPositionStretch && ai != Style.ItemPosition.ItemPositionNormal)
            stretch = false;

        boolean updated = false;
        if (items != null)
        {
            Iterator<InlineItem> ii = items.iterator();
            while( ii.hasNext() )
            {
                InlineItem child = ii.next();
                if ( ! ( child instanceof BoxRenderer) || child instanceof AnchorRenderer)
                {
                    continue;
                }

                if ( ( stretch || ( (BoxRenderer) child ).getDisplayType() != CSSName.INLINE_BLOCK ) )
                {
                    Style style = ( ( BoxRenderer ) child).style();
                    // Only boxes with auto height whose max-height is auto or at least h take h.
                    if ( style.logicalHeight().isAuto()
                            && ( style.logicalMaxHeight().isAuto()
                            || style.logicalMaxHeight().computeValue(availableHeight, getParent().getElement()) >= h
                    ) )
                    {
                        ((BoxRenderer)child).setOuterHeight(h);
                        updated = true;
                    }
                }
            }
            // After any change the baseline is recomputed as the largest item baseline and the row
            // takes height h.
            if ( updated )
            {
                baseline = 0;
                for (InlineItem item : items)
                {
                    int bl = item.getBaseline(getParent().getContext());
                    baseline = Math.max(baseline, bl);
                }
                height = h;
            }
        }
        return updated;
    }

    @Override
    public StringBuilder dump(int mode, int indent)
    {
        StringBuilder indentString = getIndent(indent);
        StringBuilder res = new StringBuilder( indentString );
        res.append( "<flexrow> (" ).append( (int) pos.x() ).append( ", " ).append( (int) pos.y() ).append( ")\n" );

        if (items != null)
        {
            Iterator<InlineItem> ii = items.iterator();
            while( ii.hasNext() )
            {
                InlineItem child = ii.next();
                res.append(indentString);
                // Each child's x and the row height precede that child's dump.
                res.append( "  x:" + (int)child.getX() + " h:" + getHeight() + "\n");
                res.append(child.dump(mode, indent + 1));
            }
        }
        return res;
    }

    public float getChildWidth(BoxBaseRenderer child, float min, float pref, float base) throws ForcedTerminationException
    {
        // Only blocks and inputs are sized from width, flex-basis and min-width; others get min.
        if ( ! ( child instanceof BlockRenderer || child instanceof InputRenderer ) )
            return min;

        int hBoxExtent = child.isBoxSized() ? child.horizontalBoxExtent(base) : 0;
        float computedWidth = 0;
        Length wo = child.getWidthObj();
        Length fb = child.style().flexBasis();
        // A non-auto flex-basis replaces width, and a zero basis is replaced by a length of 0.001.
        if ( !fb.isAuto() )
        {
            if (fb.isZero())
                fb = getLengthFactory().instance(0.001f);
            wo = fb;
        }
        if ( !wo.isAuto() )
            computedWidth = wo.computeValue(base, child.element);
        wo = child.getMinWidthObj();
        if ( ! wo.isAuto() )
            computedWidth = (int)Math.max(computedWidth, wo.computeValue(base, child.element));
        // Box-sized children have their box extent removed; the result is never below min.
        // Example: basis 200, min-width 250, box extent 20, min 100 gives 230.
        return Math.max(min, computedWidth - hBoxExtent);
    }


}
