/*
 * Holds one block-level item in a row. addItem places an InlineItem at the row's current content
 * width, grows the row's baseline and height to fit it, and keeps it in the item field. Rendering,
 * page-break alignment and page-break search each enter the target context's container at the row
 * position, hand off to the item, then exit, so every enterContainer needs its matching
 * exitContainer. getContext falls back to the parent's context while no item is set.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CSSName;
import com.melvatro.css.CSSValue;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.LayoutRect;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class BlockRowRenderer extends RowRenderer{

    public InlineItem item;

    public BlockRowRenderer(BoxRenderer parent, LayoutRect rect, boolean noStretch, int clearFloats) {
        super(parent, rect, noStretch, clearFloats);
    }

    /**
     * Baseline and height only grow. With row baseline 10 and height 14 (descent 4), and an item
     * with baseline 12 and outer height 20 (descent 8), the baseline becomes 12 and the height
     * becomes 12 + 8 = 20. Descents are truncated to int.
     */
    public RStatus addItem(Renderer renderer, Context context) {
        if(renderer instanceof InlineItem){
            InlineItem item = (InlineItem)renderer;
            float outerWidth = item.getOuterWidth();
            int outerHeight = item.getOuterHeight();
            int bl = item.getBaseline(context);
            float currentDescent = height - baseline;
            float itemDescent = outerHeight - bl;

            if(bl > baseline || outerHeight > height || itemDescent > currentDescent){

                baseline = Math.max(baseline, bl);

                if(currentDescent > itemDescent){
                    height = baseline + (int)currentDescent;
                } else {
                    height = baseline + (int)itemDescent;
                }

            }
            // The item starts where the existing content ends, because its width is added to
            // contentWidth only after this.
            item.setX(contentWidth);

            // Any InlineItem added here is cast to BoxRenderer. For a right-to-left box wider than
            // the remaining space, the row moves left by the overflow: width 120 against 100
            // available shifts x by -20.
            if(((BoxRenderer)renderer).isRTL() && outerWidth > availableSpace){
                pos.setX( pos.x() - (outerWidth - availableSpace));
            }
            availableSpace -= outerWidth;
            contentWidth += outerWidth;

            // With noStretch the content width is clamped to givenSpace, while availableSpace may
            // still go negative.
            if(noStretch && contentWidth > givenSpace)
                contentWidth = givenSpace;

            item.assignToRow(this);
            this.item = item;

            return RStatus.OK;
        }
        // A ContentRenderer that is not an InlineItem goes to the three-argument overload at
        // offset 0. Any other renderer is ignored but still reports OK.
        if (renderer instanceof  ContentRenderer)
            return addItem(renderer, 0, context);
        return RStatus.OK;
    }


    public void getDestinationRenderers(Map<String, Renderer> results){
        if(item != null){
            testForDestinations(results, (Renderer)item);
            ((Renderer)item).getDestinationRenderers(results);
        }
    }

    public RStatus render() throws IOException {
        RStatus res = RStatus.OK;
        TargetRenderContext context;
        // Inside an iframe the parent's context is used and set on the item's document, so the
        // item draws into the parent's target.
        if(getParent() instanceof IFrameRenderer){
            context =  (TargetRenderContext) getParent().getContext();
            if(item != null){
                ((Renderer)item).element.getDocument().setContext(context);
            }
        } else {
            context =  (TargetRenderContext) getContext();
        }

        context.enterContainer(pos.location());
        context.setNewContainerWidth(contentWidth);
        if(item != null){

            // An id becomes a named destination only when the current page offset lies in [0, page
            // height). Its y is raised by the top padding resolved against availableWidth.
            CSSValue anchor = ((Renderer)item).element.style().getAttribute("id");
            if(anchor != null){
                float yy = context.getOffsetOnPage().y();
                if(yy >=0 && yy < context.getPageHeight()){
                    context.addDestination( yy - (float)paddingTop(availableWidth), anchor.toString() );
                }
            }

            res = ((Renderer)item).render();
        }
        context.resetNewContainerWidth();
        context.exitContainer();

        return res;
    }

    public boolean doesNotPrintToPage() throws IOException {
        boolean res = true;
        TargetRenderContext context =  (TargetRenderContext) getContext();
        context.enterContainer( pos.location());
        if(item != null){
            res = ((Renderer)item).doesNotPrintToPage();
        }
        context.exitContainer();

        return res;
    }

    public int alignContentToPageBreaks(Context.PageBreakRef pbreak) throws IOException {

        TargetRenderContext context =  (TargetRenderContext) getContext();
        context.enterContainer( pos.location());

        // The item's bottom edge is measured before and after alignment, and the difference goes
        // into the row height. For example, 100 before and 130 after grows the row by 30.
        int hBefore = (int) ((BoxRenderer)item).offset.y() + ((BoxRenderer)item).getOuterHeight();
        int res;

        // A page-break item is moved so the row starts exactly at the break offset. The result is
        // the context's page-break count, and page offsets are recalculated only if the row
        // actually moved.
        if( item instanceof PageBreakRenderer){
            float y = context.getAbsYOffset();
            int pBreak = pbreak.getOffset();
            int shift =  pBreak - (int) y;
            pos.shiftY(shift );

            res = context.pageBreaksCount();
            if(shift != 0)
                context.forcePageOffsetRecalc();
        } else {
            res = ((BoxRenderer)item).alignContentToPageBreaks(pbreak);
        }

        int hAfter = (int) ((BoxRenderer)item).offset.y() + ((BoxRenderer)item).getOuterHeight();

        context.exitContainer();
        height += hAfter - hBefore;
        return res;
    }

    public RStatus findAutoPageBreaks(List<Context.PageBreakRef> pbreaks, int top, int pheight) throws IOException {

        RStatus status = RStatus.OK;
        if(item == null) return status;
        if(getContext() instanceof TargetRenderContext){
            TargetRenderContext context =  (TargetRenderContext) getContext();
            context.enterContainer( pos.location());

            float y = context.getAbsYOffset();

            // Rows outside the page window are skipped. With top 0 and pheight 800, a row at y 790
            // with height 30 is examined, while one at y 810 is not.
            if(y + getHeight() <= top || y > top + pheight) {
                context.exitContainer();
                return status;
            }

            // An avoid-break item that crosses the page bottom but is shorter than a page gets a
            // break before it. The break is added only if the context lacks it, and the status
            // then carries 1.
            if(((BoxRenderer)item).isAvoidPageBreak() && y + getHeight() > top + pheight
                    && getHeight() < context.getPageHeight()){
                Context.PageBreakRef pb = createAssignedPageBreak( true, 0);
                if(!context.alreadyHasPagebreak(pb)){

                    pbreaks.add(pb);
                    status = new RStatus(1, context);
                }
                context.exitContainer();
                return status;
            }

            status = ((Renderer)item).findAutoPageBreaks(pbreaks, top, pheight);
            context.exitContainer();

        }
        return status;
    }

    public Context getContext(){
        // The item's context wins. Without an item the parent's is used, and null is returned if
        // there is no parent.
        return item == null ? (getParent() == null ? null : getParent().getContext()) : ((Renderer)item).getContext();
    }

    public boolean updateHeights(int h) {
        boolean res = true;
        if(item != null){
            res &= ((Renderer)item).updateHeights(h);
        }
        return res;
    }

    public BoxRenderer getItem(){
        return (BoxRenderer) item;
    }

    public boolean isBlank() {
        // A row that clears floats is never blank, even when it has no item.
        if(clearFloats) return false;
        if(item == null) return true;
        if(((Renderer)item).element.getDisplayType() == CSSName.NONE) return true;
        return false;
    }

    public boolean isLinebreak(RowRenderer prevRow) {
        return false;
    }

    public StringBuilder dump(int mode, int indent) {
        StringBuilder indentString = getIndent(indent);
        StringBuilder res = new StringBuilder(indentString);
        res.append("<row> (").append((int)pos.x()).append(", ").append((int)pos.y()).append(")\n");
        if(item != null){
            res.append(item.dump(mode, indent + 1));
        }
        return res;
    }

    public float getBottomMarginOfBlock(float base) {
        if(item == null) return -1f;
        // Returns -1 when there is no item, so callers can tell that case apart from a zero
        // margin.
        return ((BoxRenderer)item).marginBottom(base);
    }

    public float getTextBaseline(Context context) {
        if(item != null){
            // Tables report their own baseline, other boxes their text baseline, and an empty row
            // its own baseline.
            if(item instanceof TableRenderer)
                return item.getBaseline(context);
            return ((BoxRenderer)item).getTextBaseline(context);
        }
        return baseline;
    }

    public boolean noContent() {
        if (item == null) return true;
        BoxRenderer r = (BoxRenderer)item;
        // A childless item counts as having no content, except a horizontal rule or a page break.
        if (r.getChildrenNumber() == 0 && !(r instanceof HrRenderer) && !(r instanceof PageBreakRenderer))
            return true;
        return false;
    }

    public float computePercentualBase() {
        if(item == null) return 0;
        Length wo = ((Renderer)item).getWidthObj();
        if(wo.isPercent()){
            // For a percentage width, contentWidth is divided by that width resolved against a
            // base of 1. If that value is 0.5, a content width of 300 yields 600.
            return contentWidth /  wo.computeValue(1, element);
        }
        return contentWidth;
    }

    public boolean containsOnlyBlock() {
        return item != null;
    }

    public boolean isPageBreak() {
        return  item == null ? false : item instanceof PageBreakRenderer;
    }

    public void suppressTrailingShy(){}

    public boolean hasAbs() {
        return item != null && item instanceof BlockRenderer && ((BlockRenderer)item).abs != null;
    }

    public boolean isEmpty() {
        return item == null;
    }
}
