/*
 * Lays out and paints an HTML select control as a single inline box. getMinWidth walks the
 * select's children, takes options directly and one level inside optgroups, and caches their texts
 * in options and the chosen index in firstSelected. It then returns the widest text plus scrollbar
 * space and border/padding. layout uses that width and a height of size lines to size the box.
 * render either paints the closed box or the visible list rows and scrollbar arrows itself, or,
 * for targets that generate forms, hands the options to the context as a form element. dump
 * repeats render's row choice as text, so render and dump depend on getMinWidth and layout having
 * filled options, firstSelected, size and scrollbarWidth.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CSSName;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.OptionElement;
import com.melvatro.html.doc.elements.SelectElement;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.BBox;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlConstants;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * An inline item placed in a row; x is its horizontal position within that row, set through setX
 * and applied as a shift in render.
 */
public final class SelectRenderer extends BoxRenderer implements InlineItem {
    //********************************* Variable Declarations *******************************************************
    private float x;
    /**
     * <code>minWidth</code> is the minimal width of element to be presented.
     */
    private int minWidth=-32768; //UNINITIALIZED
    /**
     * <code>scrollbarWidth</code> is a width reserved for scrollbar.
     */
    private int scrollbarWidth;
    /**
     * Index into options of the option shown in the closed box, or scrolled to in a list box; it
     * is 0 when no option is marked selected.
     */
    private int firstSelected;
    /**
     * Display texts in document order, where optgroup members carry a four-space prefix; it holds
     * one empty string when the select has no options.
     */
    private Vector<String> options;
    /**
     * Number of visible rows, taken from the size attribute and kept at 1 or more.
     */
    private int size;
    /**
     * Copied from the context in layout before getMinWidth runs, and passed to every string-width
     * measurement.
     */
    private boolean useAwt;

    //***************************** Constructor(s) ********************************************************************

    public SelectRenderer(Element el) {
        super(el);
    }

    //***************************** Overridden and Abstract Methods ***************************************************
    @Override
    public int getOuterMinWidth(float base) {
        // Outer minimum is the content minimum plus the horizontal extent for the same base.
        return getMinWidth(base)
                +horizontalExtent(base);
    }

    /**
     * Returns the minimum width required to fully display the text of all options
     * @param base float
     * @return int
     */
    @Override
    public int getMinWidth(float base) {
        // The result is cached after the first computation, so later calls return it whatever the
        // base and do not rebuild options.
        if (minWidth >= 0){
            return minWidth;
        }
        int width = 0;
        Length minWidthObj = getMinWidthObj();
        // An explicit min-width counts only when it is an absolute length; auto, percent and calc
        // values are ignored.
        if (!minWidthObj.isAuto() && !minWidthObj.isPercentOrCalculated()){
            width = minWidthObj.computeIntValue(base, element);
        }
        // For a floating select, an explicit width also acts as a floor.
        if (isFloating()){
            minWidthObj = getWidthObj();
            if (!minWidthObj.isAuto()){
                width= Math.max(width,minWidthObj.computeIntValue(base, element));
            }
        }
        firstSelected = -1;
        options = new Vector<String>();
        float maxOptionStringWidth = 0, firstWidth = -1, selectedOptionStringWidth = -1;
        final SelectElement selectElement = (SelectElement) element;
        final boolean allowsMultiselect = selectElement.allowsMultiselect();
        final List<Element> optionElements = selectElement.getChildren();
        float optionWidth;
        String option;
        // Counts options across optgroups, so i is always the index of the next entry in options.
        int i=0;
        if (optionElements != null) {
            for (Element opt : optionElements) {
                if (opt.getTag() == HtmlConstants.OPTGROUP) {
                    // An optgroup with null children is treated as empty.
                    final List<Element> optgroupElements = opt.getChildren() != null ? opt.getChildren() : new ArrayList<Element>();
                    for (Element groupOption : optgroupElements) {
                        if (groupOption.getTag() != HtmlConstants.OPTION) {
                            continue;
                        }
                        // The indent is part of the measured string, so grouped options make the
                        // box wider.
                        option = "    "+groupOption.getContent();
                        optionWidth = element.getFontMetrics().getStringWidth(option,useAwt);
                        maxOptionStringWidth= Math.max(maxOptionStringWidth,optionWidth);
                        if (firstWidth < 0) {
                            firstWidth = optionWidth;
                        }
                        // Without multiselect each selected option overwrites firstSelected, so
                        // the last one wins. With multiselect only the first selected option is
                        // kept.
                        if (groupOption.style().getAttribute("selected") != null && (!allowsMultiselect || firstSelected < 0)) {
                            firstSelected = i;
                            if (selectedOptionStringWidth < 0){
                                selectedOptionStringWidth = optionWidth;
                            }
                        }
                        options.add(option);
                        i++;
                    }
                    continue;
                }
                // Children other than option and optgroup are skipped and do not advance i.
                if (opt.getTag() != HtmlConstants.OPTION) {
                    continue;
                }
                option = opt.getContent();
                optionWidth = element.getFontMetrics().getStringWidth(option,useAwt);
                maxOptionStringWidth= Math.max(maxOptionStringWidth,optionWidth);
                if (firstWidth < 0) {
                    firstWidth = optionWidth;
                }
                if (opt.style().getAttribute("selected") != null && (!allowsMultiselect || firstSelected < 0)) {
                    firstSelected = i;
                    if (selectedOptionStringWidth < 0){
                        selectedOptionStringWidth = optionWidth;
                    }
                }
                options.add(option);
                i++;
            }
        }
        // The placeholder keeps options.get(firstSelected) valid in render and dump even when the
        // select is empty.
        if (i == 0) {
            options.add(""); //adding empty option so the select box has not zero width
        }
        if (firstSelected < 0) {
            firstSelected = 0;
        }
        // A flexible item with auto width is sized to the selected option, or to the first one
        // when none is selected, rather than to the widest option.
        if ( isFlexibleItem() && getWidthObj().isAuto()){
            if (selectedOptionStringWidth < 0){
                selectedOptionStringWidth = Math.max(0,firstWidth);
            }
            maxOptionStringWidth = selectedOptionStringWidth;
        }
        // Either property set to none removes the scrollbar; otherwise one line height is reserved
        // for it.
        boolean noscrollbar = (selectElement.style().getAttribute("scrollbar") == CSSName.NONE ||
                                selectElement.style().getAttribute("scrollbar-width") == CSSName.NONE);
        final int scrollbarSpace = noscrollbar?0:(int)selectElement.getLineHeight();
        // Example: widest text 83.6 rounds to 84, an explicit min-width of 60 loses to it, and a
        // 16px line height gives 100 before verticalBorderAndPaddingExtent(base) is added.
        minWidth = Math.max((int)(maxOptionStringWidth + 0.5f),width)+scrollbarSpace+ verticalBorderAndPaddingExtent(base);
        return minWidth;
    }

    /**
     * Runs a Stretch layout against container width base inside a temporary Context. The finally
     * block always clears the width, copies page breaks back and restores the document's previous
     * context, even when layout throws.
     */
    @Override
    public void reLayout(float base) throws ForcedTerminationException {
        float heightBase =  element.getDocument().getUserSpaceHeight();
        Context savedContext = getContext();
        Context relayoutContext = new Context(
                null,
                null,
                32767,
                heightBase,
                true
                );
        getElement().getDocument().setContext(relayoutContext);
        relayoutContext.setNewContainerWidth(base);
        ReflowPhase phase = ReflowPhase.Stretch;
        try{
            layout(phase);
        }finally {
            relayoutContext.resetNewContainerWidth();
            copyPageBreaks(savedContext, relayoutContext);
            getElement().getDocument().setContext(savedContext);
        }
    }

    /**
     * Truncated container width of the last layout; layout compares against it to skip repeated
     * work.
     */
    float lastRelayoutBase = -163840;
    /**
     * The phase passed to the most recent layout call.
     */
    ReflowPhase lastReflowPhase = null;

    /**
     * Lays out the select box for the given reflow phase; skipped when the
     * container width is unchanged, except for the special, apply-computed
     * and align-percentual phases.
     *  @return RStatus
     */
    @Override
    public RStatus layout(ReflowPhase phase) {
        Context context = getContext();
        // The width is truncated to an int, so fractional changes compare equal to
        // lastRelayoutBase and do not force a new layout.
        float base = (int)context.getContainerWidth();
        // Repeats at the same width are skipped, except for the Special, ApplyComputed and
        // AlignPercentual phases.
        if (base == lastRelayoutBase && phase != ReflowPhase.Special && phase != ReflowPhase.ApplyComputed && phase != ReflowPhase.AlignPercentual){
            return RStatus.OK;
        }
        // A MinWidth pass resets the remembered width, so the next phase lays out again even at
        // the same width.
        if (phase != ReflowPhase.MinWidth) {
            lastRelayoutBase = base;
        } else {
            lastRelayoutBase = -163840;
        }
        lastReflowPhase = phase;
        useAwt = context.usesAwt();
        final SelectElement selectElement = (SelectElement) element;
        boolean noscrollbar = (selectElement.style().getAttribute("scrollbar") == CSSName.NONE ||
                selectElement.style().getAttribute("scrollbar-width") == CSSName.NONE);
        scrollbarWidth = noscrollbar?0:(int)selectElement.getLineHeight();
    	// A missing size attribute gives 1, and zero or negative values are raised to 1.
    	size = selectElement.style().getIntAttributeValue("size", 1);
    	size=Math.max(1,size);

        availableWidth = (int) context.getContainerWidth();
        float renderWidth = getMinWidth(availableWidth);
        // Example: a 16px line height and size 4 give a 64px content height.
        float renderHeight =  (element.getLineHeight() * size);
        final RStatus adjustBoxSizes = adjustBoxSizes(context, renderWidth, renderHeight, true);
        // The offset is computed after adjustBoxSizes, so it reflects the final box sizes.
        offset = new LayoutPoint(horizontalOffset(availableWidth), verticalOffset(availableWidth));
        checkForPageBreaks(context);
        return adjustBoxSizes;
    }

    @Override
    public RStatus render() {

        // The context must be a TargetRenderContext here, or the cast throws.
        TargetRenderContext context = (TargetRenderContext) getContext();
        final SelectElement selectElement = (SelectElement) element;
        float base = contentWidth;
        // Two containers are entered, the row shift x and then the layout offset; the two
        // exitContainer calls at the end undo them in reverse.
        LayoutPoint shiftInRow = new LayoutPoint(x,0);
        context.enterContainer(shiftInRow);
        context.enterContainer(offset);
        boolean trmApplied = applyTransform(context);
        // Page position of the content box after both shifts and any transform.
        LayoutPoint pos = context.getOffsetOnPage();
        boolean allowsMultiselect = selectElement.allowsMultiselect();
        float lineHeight = selectElement.getLineHeight();
        Color savedColor = context.getColor();
        Color color = element.style().getColorAttributeValue("color", null);
        context.rtlMode(getElement().hasRtlContent(), false);
        // RTF output wraps the control in brackets, opened here and closed after painting.
        if (context.isRtf()) {
            context.setFont(element.getFontMetrics());
            context.setColor(color);
            context.drawString("[",x,0);
        }
        fillBackground(context);
        if (! context.generateForms()) {
            // The graphics state is pushed and clipped to the padding box so long option texts and
            // partial rows cannot spill out; it is popped after the options are drawn.
            context.pushGContext();
            context.setClip((int)pos.x()-paddingLeft(base),
                    (int)pos.y()-paddingTop(base),
                    (int)contentWidth+paddingLeft(base)+paddingRight(base),
                    height+paddingTop(base)+paddingBottom(base));
            if (color != null) {
                context.setColor(color);
            }
            int baseline = (int) selectElement.getFontMetrics().getBaseline(context.usesAwt());
            context.setFont(element.getFontMetrics());

            // If any option that has an OptionElement is in an RTL script, every drawn row is
            // right-aligned.
            boolean alignRight = false;
            List<int[]> nestLevels = new ArrayList<int[]>();
            for (int i = 0; i< options.size();i++) {
                OptionElement optionElement = selectElement.getOption(i);
                if (optionElement == null){
                    continue;
                }
                if (FontCache.isRtlScript(options.get(i))){
                    alignRight = true;
                    break;
                }
            }

            // Closed drop-down: only the selected text is drawn, centred vertically. Example:
            // height 20, line height 16 and font baseline 12 give (20-16-1)/2+12 = 13.
            if (size == 1) {
                String str = options.get(firstSelected);
                str = processRtl(str);
                baseline = (height - (int) (selectElement.getLineHeight() + 0.5f) - 1) / 2 + baseline;
                float align = 0;
                // Right alignment shifts the text by content width minus text width minus
                // scrollbar, so 100-40-16 = 44.
                if (alignRight) {
                    float stringWidth = element.getFontMetrics().getStringWidth(str, context.usesAwt());
                    if (stringWidth < contentWidth) {
                        align += (contentWidth - stringWidth - scrollbarWidth);
                    }
                }
                context.drawString(str, (int) (pos.x() + align), (int) (pos.y() + baseline));
            } else {
                int yy = 0;
                int firstVisible = firstSelected;
                int visibleCount = size;
                int hh = (int) (((options.size() - firstSelected) ) * lineHeight);
                if (hh < height) {
                    int diff = (int) ((height - hh) / lineHeight);
                    int dx = (height - hh) % (int) lineHeight;
                    // When the gap is not a whole number of rows, drawing starts a partial row
                    // above the top so it gets clipped. Example: height 70 leaves 38, so dx is 6
                    // and yy is -10.
                    if (dx > 0){
                        yy -= (int)(lineHeight - dx);
                    }
                    firstVisible -= diff+1;
                    visibleCount += diff+1;
                    firstVisible = Math.max(0,firstVisible);
                }
                // When size rows are shorter than the box, for example with a larger explicit
                // height, every remaining option is drawn.
                if (size*lineHeight < height){
                    visibleCount = 32767;
                }
                for (int i = 0; i < visibleCount && firstVisible+i< options.size(); i++) {
                    OptionElement optionElement = selectElement.getOption(firstVisible+i);
                    if (optionElement == null){
                        continue;
                    }
                    // Option colours apply to every drawn row with multiselect, and otherwise only
                    // to the selected row.
                    if (allowsMultiselect || firstSelected == firstVisible+i) {
                        Color backgroundColor = optionElement.style().getColorAttributeValue("background-color", null);
                        if (backgroundColor != null) {
                            context.setColor(backgroundColor);
                            // The highlight spans the padding box width minus the scrollbar strip.
                            context.fillRect((int) (pos.x()-paddingLeft(base)),
                                    (int) pos.y() + yy,
                                    (int) contentWidth - scrollbarWidth+paddingLeft(base)+paddingRight(base),
                                    (int) lineHeight);
                        }
                        Color foregroundColor = optionElement.style().getColorAttributeValue("color", null);
                        if (foregroundColor != null) {
                            context.setColor(foregroundColor);
                        }
                    }
                    String str = options.get(firstVisible+i);
                    str = processRtl(str);
                    float align = 0;
                    if (alignRight) {
                        float stringWidth = element.getFontMetrics().getStringWidth(str, context.usesAwt());
                        if (stringWidth < contentWidth){
                            align += (contentWidth - stringWidth - scrollbarWidth);
                        }
                    }
                    context.drawString(str, (int) (pos.x() + align), (int) pos.y() + baseline + yy);
                    // After each row the colour goes back to the select's colour, or to the saved
                    // one, so an option's colour does not carry into the next row.
                    yy += (int) (lineHeight);
                    if (color != null) {
                        context.setColor(color);
                    } else {
                        context.setColor(savedColor);
                    }
                }
            }
            // The transform is dropped before popGContext and applied again afterwards, so the
            // scrollbar is drawn transformed but outside the option clip.
            if (trmApplied) {
                resetTransform(context);
            }
            context.popGContext();
            trmApplied = applyTransform(context);
            if (scrollbarWidth > 0) {
                // Colours default to the inherited scrollbarHighlightColor and scrollbarArrowColor
                // when the properties are absent.
                Color scrollBaseColor = element.style().getColorAttributeValue("scrollbar-highlight-color", new Color(scrollbarHighlightColor));
                Color scrollArrowColor = element.style().getColorAttributeValue("scrollbar-arrow-color", new Color(scrollbarArrowColor));
                // Inset of the arrows: a quarter of the line height, but never below 2.
                int tickSize = Math.max(2,(int)lineHeight/4);
                int xx = (int)pos.x();
                // Offset of the scrollbar strip from the content's left edge, placed at the right
                // edge of the padding box.
                int dx = (int) contentWidth + paddingRight(base) - scrollbarWidth;
                int yy = (int)pos.y()-paddingTop(base);
                context.setColor(scrollBaseColor);
                context.fillRect(xx + dx, yy, scrollbarWidth, height+paddingTop(base)+paddingBottom(base));
                // Antialiasing is turned on for the arrows and restored to its saved value
                // afterwards.
                final Object savedAntialiasing = context.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                context.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                context.setColor(scrollArrowColor);
                context.setPaint(scrollArrowColor);
                context.setStroke(new BasicStroke(lineHeight/12));
                int[] xPoints;
                int[] yPoints;
                // A single chevron whose middle point is lower when the select is not checked, so
                // it points down, and higher when it is checked, so it points up.
                if (size == 1) {
                    int dy = height/4+verticalOffset(contentWidth);
                    dx += tickSize;
                    int h = (int)lineHeight;
                    h -= tickSize*2;
                    h >>= 1;
                    h <<= 1;
                    xPoints = new int[]{dx, h/2+dx, h+dx};
                    yPoints = !selectElement.isChecked()
                            ? new int[]{dy, h / 2 + dy, dy}
                            : new int[]{h / 2 + dy, dy, h / 2 + dy};
                    final GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, xPoints.length);
                    path.moveTo(xx + xPoints[0], yy + yPoints[0]);
                    for (int i = 1; i < xPoints.length; i++) {
                        path.lineTo(xx + xPoints[i], yy + yPoints[i]);
                    }
                    context.draw(path);
                } else {
                    // A list box gets an upward arrow at the top and a downward arrow at the
                    // bottom of the strip.
                    dx += tickSize;
                    int h = (int)lineHeight;
                    h -= tickSize*2;
                    h >>= 1;
                    h <<= 1;
                    int dy = tickSize + verticalOffset(contentWidth);
                    xPoints = new int[]{dx, h / 2 + dx, h + dx};
                    yPoints = new int[]{h/2 + dy, dy, h/2 + dy};
                    GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, xPoints.length);
                    path.moveTo(xx + xPoints[0], yy + yPoints[0]);
                    for (int i = 1; i < xPoints.length; i++) {
                        path.lineTo(xx + xPoints[i], yy + yPoints[i]);
                    }
                    context.draw(path);

                    // This amounts to dy = height - h - 1. Example: height 64 and h 8 give 55,
                    // with the tip at 59.
                    dy += (height - h-1) - dy;
                    yPoints = new int[]{dy, h / 2 + dy, dy};
                    path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, xPoints.length);
                    path.moveTo(xx + xPoints[0], yy + yPoints[0]);
                    for (int i = 1; i < xPoints.length; i++) {
                        path.lineTo(xx + xPoints[i], yy + yPoints[i]);
                    }
                    context.draw(path);
                }
                context.setRenderingHint(RenderingHints.KEY_ANTIALIASING,savedAntialiasing);
            }
        } else {
            // Form output: the target builds its own control from the collected options.
            final CSSName readOnly = element.style().getOwnAttribute("readonly");
            final CSSName name = element.style().getOwnAttribute("name");
            // The form field covers the padding box.
            final BBox position = new BBox(pos.x() - paddingLeft(base),pos.y() - paddingTop(base),contentWidth+paddingLeft(base)+paddingRight(base),height+paddingTop(base)+paddingBottom(base));
            int align = 0;
            List<TargetRenderContext.Option> items = new ArrayList<TargetRenderContext.Option>();
            for (int i = 0; i< options.size();i++) {
                OptionElement optionElement = selectElement.getOption(i);
                if (optionElement == null){
                    continue;
                }
                CSSName val = optionElement.style().getOwnAttribute("value");
                // Each entry carries the display text, the value attribute or null when it is
                // absent, and the option's selected state.
                items.add(new TargetRenderContext.Option(processRtlWordOrder(options.get(i)),val == null ? null : processRtlWordOrder(val.toString()),optionElement.isSelected()));
                // One RTL option is enough to set align to 2 for the whole field.
                if (FontCache.isRtlScript(options.get(i))){
                    align = 2;
                }
            }

            boolean multiselect = element.style().getAttribute("multiple") != null;
            // Form kind 8 is passed for list boxes (size > 1) and 9 for drop-downs.
            context.addFormElement(element, size > 1 ? 8 : 9, 
                                    position, 
                                    null,
                                    name != null ? name.toString() : null,
                                    false,
                                    items,
                                    multiselect,
                                    readOnly != null,
                                    size,
                                    align,
                                    element.getDocument().getFormFont(),
                                    element == null?0:element.getFontSize(),
                                    element.getDocument().getFormFontCharRange(),
                                    getTitle(context),
                                    getLang(),
                                    null
            );
        }
        if (context.isRtf()) {
            context.drawString(" ]",x,0);
        }
        // The stroke is reset to width 1 because the arrows use a stroke of lineHeight/12, and
        // borders must not inherit it.
        context.setStroke(new BasicStroke(1));
        drawBorders(context);
        context.setColor(savedColor);
        if (trmApplied) {
            resetTransform(context);
        }
        context.exitContainer();
        context.exitContainer();
        return RStatus.OK;
    }

    //***************************** Overridden and Abstract Methods ***************************************************
    @Override
    public float getX() {
        return x;
    }

    @Override
    public int getBaseline(Context context) {
        // The bottom of the box serves as its baseline within the row.
        return verticalOffset(contentWidth)+getHeight();
    }

    @Override
    public float getWidth() {
        // Content width only; getOuterWidth returns the width including extents.
        return contentWidth;
    }


    @Override
    public float getOuterWidth() {
        return outerWidth;
    }
    @Override
    public Renderer addChild(Renderer renderer){
        // A select renders its options itself, so child renderers are refused with null.
        return null;
    }

    @Override
    public int getChildrenNumber(){
        return 0;
    }

    /**
     * Text dump for inspection. Mode above 4 adds position and size, and list boxes use the same
     * visible-row calculation as render.
     */
    @Override
    public StringBuilder dump(int mode, int indent) {
        final SelectElement selectElement = (SelectElement) element;
        float lineHeight = selectElement.getLineHeight();
        boolean allowsMultiselect = selectElement.allowsMultiselect();
        final StringBuilder indentString = getIndent(indent);
        StringBuilder res = new StringBuilder(indentString);
        res.append("<").append(element==null?"anonymous":element.getTag());
        if (mode > 4) {
            res.append("> ").append(offset.x()+x+"").append(", ")
                    .append(offset.y()+row.baseline-getBaseline(null)).append(" <-").append((int)contentWidth).append("x").append(height).append("->\n");
        }else{
            res.append(">\n");
        }
        String str;
        int baseline = (int) selectElement.getFontMetrics().getBaseline(true);
        if (size == 1) {
            str = options.get(firstSelected);
            baseline = (height - baseline) / 2 + baseline;
            res.append(indentString).append("  <option> \"").append(str).append("\" x=").append(x+"").append(" y=").append("0").append("\n");
        } else {
            OptionElement optionElement;
            int yy = 0;
            int firstVisible = firstSelected;
            int visibleCount = size;
            int hh = (int) (((options.size() - firstSelected)) * lineHeight);
            if (hh < height) {
                int diff = (int) ((height - hh) / lineHeight);
                int dx = (height - hh) % (int) lineHeight;
                if (dx > 0){
                    yy -= (int)(lineHeight - dx);
                }
                firstVisible -= diff+1;
                visibleCount += diff+1;
                firstVisible = Math.max(0,firstVisible);
            }
            if (size*lineHeight < height){
                visibleCount = 32767;
            }
            for (int i = 0; i < visibleCount && firstVisible+i< options.size(); i++) {
                optionElement = selectElement.getOption(firstVisible+i);
                if (optionElement == null){
                    continue;
                }
                str = options.get(firstVisible+i);
                res.append(indentString).append("  <option> \"").append(str).append("\" x=").append(x+"").append(" y=").append(yy);
                yy += (int) (lineHeight);
                // SELECTED is printed only for highlighted rows that also define a background
                // colour.
                if (allowsMultiselect || firstSelected == firstVisible+i) {
                    Color backgroundColor = optionElement.style().getColorAttributeValue("background-color", null);
                    if (backgroundColor != null) {
                        res.append("  SELECTED");
                    }
                }
                res.append("\n");
            }
        }
        return res;
    }

    @Override
    public void setX(float x) {
        this.x = x;
    }

    @Override
    public void assignToRow(RowRenderer r){
        // The row is read by dump for its baseline when mode is above 4.
        row = r;
    }

    @Override
    public char getFirstContentChar() {
        // The box reports a space as its first character, so it has no real text start.
        return ' ';
    }
}
