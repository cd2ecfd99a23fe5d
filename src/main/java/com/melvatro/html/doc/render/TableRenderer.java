/*
 * Lays out, paginates and paints an HTML table as a renderer. As children arrive, it sorts
 * captions, header, body and footer sections and column groups into separate fields, and wraps
 * stray rows, cells, nested tables and bare columns in anonymous sections or column groups. Width
 * comes from a TableLayout strategy chosen once in the constructor; the minimum and maximum
 * preferred widths are cached until cleanup or a Special layout puts back the -32768 sentinel.
 * Layout, page-break search, break alignment and painting all walk the sections as thead, then
 * bodies, then tfoot, stacked downwards with vertical border spacing between them. Every
 * enterContainer call is paired with an exitContainer call on each path, including early returns.
 * In collapsed-border mode, painting runs one pass that collects border widths and then one pass
 * for each collected width above 1.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CSSName;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.EmptyBlockElement;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.ComputedMarginValues;
import com.melvatro.html.doc.util.LayoutLengths;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlConstants;

import java.awt.BasicStroke;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class TableRenderer extends BoxRenderer implements InlineItem {

    
    /**
     * Captions in insertion order; created lazily, so null until the first visible caption
     * arrives. A caption with visibility hidden is never stored.
     */
    private ArrayList<TableCaptionRenderer> captions;
    /**
     * The single header section. A later header group passed to addChild is replaced by this one,
     * so a table never has two.
     */
    TableSectionRenderer thead;
    /**
     * Body sections in document order. The list is created only when a section is about to be
     * added, so it is null or non-empty.
     */
    private ArrayList<TableSectionRenderer> tbodies;
    private TableSectionRenderer tfoot;

    /**
     * Anonymous section that receives stray rows and cells. It is reset to null whenever an
     * explicit section is added, so the next stray row opens a new anonymous section after it.
     */
    private TableSectionRenderer currentSection;
    private ArrayList<TableColgroupRenderer> colgroups;
    /**
     * Anonymous column group for bare column renderers. It is reset when an explicit colgroup
     * arrives, so later bare columns start a fresh group after it.
     */
    private TableColgroupRenderer currentColgroup;
    private TableLayout tableLayout;
    
    /**
     * Width left for the columns once margins, borders, padding, spacing and collapsed extra space
     * are taken off. Recomputed by setWidth, setOuterWidth, setContentWidth and the expandMargin
     * methods.
     */
    public int tableNettoWidth;
    /**
     * -32768 marks the value as not computed. getMinWidth and getMaxWidth compute both values only
     * when both still hold the sentinel.
     */
    public int maxPrefWidth = -32768;
    public int minPrefWidth = -32768;
    /**
     * Total outer height of the captions placed above the table, found at the end of layout. It
     * pushes the table's vertical offset down and is added to getOuterHeight.
     */
    private int captionHeightBefore;
    private int captionHeightAfter;
    boolean hasColElements;
    /**
     * Read from the element's own border-collapse value. When true, border spacing is zero,
     * padding is ignored and borders are split half inside and half outside the box.
     */
    private boolean borderCollapse;
    /**
     * Extra horizontal or vertical room reserved around a collapsed table. The expandMargin
     * methods only ever raise these values through Math.max, so they never shrink during a layout.
     */
    protected int collapsedBorderExtraSpaceLeft;
    protected int collapsedBorderExtraSpaceRight;
    protected int collapsedBorderExtraSpaceTop;
    protected int collapsedBorderExtraSpaceBottom;
    /**
     * Rounded left edge of each effective column, with one extra slot for the right edge. The last
     * entry, plus spacing on both sides, becomes the content width in layout.
     */
    int[] columnPos;
    /**
     * One entry per column renderer, rebuilt from the column groups by recalcCols.
     */
    Vector<ColumnStruct> columns;
    /**
     * Cached sum of the column spans; -1 means stale and is set again by recalcCols.
     */
    int numEffCols = -1;
    /**
     * Horizontal shift inside an inline row, set through setX and applied before the offset in
     * render and doesNotPrintToPage.
     */
    private float x;
    
    public boolean childAvoidsPageBreak;
    public boolean pageBrokenChildren;
    /**
     * Cached total row count; 0 means it must be recounted.
     */
    private int rowsNumber;
    /**
     * Cached once found by getFirstNonHeaderRow and not cleared anywhere in this class.
     */
    private TableRowRenderer firstNonHeaderRow;
    
    /**
     * Container width used by the last layout. A later layout with the same width returns at once
     * unless the phase forces the work.
     */
    float lastRelayoutBase = -163840f;

    /**
     * Pairs a column renderer with the span read from it when the struct was built.
     * numEffectiveCols adds up these spans.
     */
    public class ColumnStruct {
        public int span;
        
        public com.melvatro.html.doc.render.TableColumnRenderer col;

        public ColumnStruct(com.melvatro.html.doc.render.TableColumnRenderer col) {
            super();
            this.span = col.span();
            this.col = col;

        }
    }
    
    /**
     * Vertical start, height and top and bottom border widths of one bordered strip.
     */
    public class BorderLimits {
        int y;
        int height;
        float bt, bb;

        public BorderLimits(int y, int height, float bt, float bb) {
            this.y = y;
            this.height = height;
            this.bt = bt;
            this.bb = bb;
        }
    }

    /**
     * Fixed layout is used only when the element's own table-layout is fixed and the width is not
     * auto; any other case uses auto layout. Example: table-layout fixed with width auto still
     * gets AutoTableLayout.
     */
    public TableRenderer(Element element) {
        super(element);
        
        if (com.melvatro.css.CSSName.FIXED == element.style().getOwnAttribute("table-layout") && !this.getWidthObj().isAuto()) {
            tableLayout = new com.melvatro.html.doc.render.FixedTableLayout(this);
        } else {
            tableLayout = new AutoTableLayout(this);
        }
        
        this.borderCollapse = element.style().getOwnAttribute("border-collapse") == CSSName.COLLAPSE;
    }

    
    /**
     * Clears only the cached widths through cleanup; sections, rows and columns stay in place.
     */
    public void resetLayout() {
        cleanup();
    }
    
    /**
     * Forwards to each section in thead, bodies, tfoot order, so later width passes recompute cell
     * minimums.
     */
    public void resetMinWidth() {
        Iterator<TableSectionRenderer> ii = sections().iterator();
        while (ii.hasNext()) {
            ii.next().resetMinWidth();
        }
    }
    
    /**
     * Maximum over all sections, starting from 0, so a table without sections reports 0.
     */
    public int getAbsPositionedBottomEdge() {
        int bottomEdge = 0;
        Iterator<TableSectionRenderer> ii = sections().iterator();
        while (ii.hasNext()) {
            bottomEdge = Math.max(bottomEdge, ii.next().getAbsPositionedBottomEdge());
        }
        
        return bottomEdge;
    }
    
    @Override
    public void cleanup() {
        // Putting back the sentinels makes the next getMinWidth or getMaxWidth call run
        // computePreferredLogicalWidths again.
        this.tableNettoWidth = 0;
        this.maxPrefWidth  = -32768;
        this.minPrefWidth = -32768;
    }

    /**
     * Returns the renderer actually kept: null when the child is dropped, the existing thead for a
     * duplicate header group, or whatever the receiving section or colgroup returns. Example: a TH
     * cell that arrives with no open section while a thead exists is added to that thead and does
     * not open a new section.
     */
    public Renderer addChild(Renderer renderer) {

        if (renderer == null || renderer.element.getDisplayType() == CSSName.NONE) return null;

        if (renderer instanceof TableCaptionRenderer) {
            // A hidden caption is handed back but not stored or parented, so it is never laid out
            // or painted as part of this table.
            if (renderer.element.style().getAttribute("visibility") == CSSName.HIDDEN) return renderer;
            if (captions == null) captions = new ArrayList<TableCaptionRenderer>();
            captions.add((TableCaptionRenderer) renderer);
            renderer.setParent(this);
        } else if (renderer instanceof TableSectionRenderer) {
            if (thead != null  && renderer.getElement().getDisplayType() == CSSName.TABLE_HEADER_GROUP) {
                // ignore dup THEAD
                renderer = thead;
            } else {
                TableSectionRenderer section = (TableSectionRenderer) renderer;
                // The row count is recounted before it is used, because rows added to earlier
                // sections since the last count would leave the cached value stale.
                section.setFirstRowno(recalcRowsNumber());
                section.setParent(this);
                
                if (section.getElement().getDisplayType() == CSSName.TABLE_HEADER_GROUP) {
                    thead = section;
                } else if (section.getElement().getDisplayType() == CSSName.TABLE_FOOTER_GROUP) {
                    tfoot = section;
                } else {
                    if (tbodies == null) tbodies = new ArrayList<TableSectionRenderer>();
                    tbodies.add(section);
                }
                
                // Closes any anonymous section, so a stray row after this explicit section does
                // not join rows placed before it.
                currentSection = null;
            }
        } else if (renderer instanceof TableRowRenderer) {
            // With no open section, a row with header cells gets a new anonymous section that
            // becomes thead, and any other row gets one that is appended to the bodies. With an
            // open section, a body row in a table without bodies opens a new body section, and a
            // header row in a table with no bodies and no thead opens a header section. Otherwise
            // the row joins the open section.
            boolean headerRow = ((TableRowRenderer) renderer).hasHeaderCells();
            if (currentSection == null) {
                // create new section
                createNewSection();
                if (headerRow) {
                    thead = currentSection;
                } else {
                    if (tbodies == null) tbodies = new ArrayList<TableSectionRenderer>();
                    tbodies.add(currentSection);
                }
            } else if (tbodies == null && !headerRow) {
                tbodies = new ArrayList<TableSectionRenderer>();
                createNewSection();
                tbodies.add(currentSection);
            } else if (tbodies == null && thead == null && headerRow) {
                createNewSection();
                thead = currentSection;
            }

            renderer = currentSection.addChild(renderer);
        } else if (renderer instanceof com.melvatro.html.doc.render.TableCellRenderer || renderer instanceof PageBreakRenderer) {
            // A loose cell or page break with no open section makes one: a TH reuses the existing
            // thead if there is one, and anything else gets a new section. TH sections are stored
            // as thead and the rest are appended to the bodies.
            Renderer cell = renderer;
            if (currentSection == null) {
                // create new section with one row
                if (cell.getElement().getTag() == HtmlConstants.TH && thead != null) {
                    // ignore dup TH
                    currentSection = thead;
                } else {
                    createNewSection();
                }
                if (cell.getElement().getTag() == HtmlConstants.TH) {
                    thead = currentSection;
                } else {
                    if (tbodies == null) tbodies = new ArrayList<TableSectionRenderer>();
                    tbodies.add(currentSection);
                }
            } 
            renderer = currentSection.addChild(renderer);
        } else if (renderer instanceof TableRenderer) {
            // A nested table placed directly inside the table is wrapped in an anonymous body
            // section.
            if (currentSection == null) {
                // create new section with one row
                createNewSection();
                if (tbodies == null) tbodies = new ArrayList<TableSectionRenderer>();
                tbodies.add(currentSection);
            } 
            renderer = currentSection.addChild(renderer);
        } else if (renderer instanceof BlockRenderer || renderer instanceof ContentRenderer) {
            // block element directly inside table is ignored
            return null;
        } else if (renderer instanceof TableColgroupRenderer) {
            TableColgroupRenderer colgroup = (TableColgroupRenderer) renderer;
            // An explicit colgroup closes the anonymous one, so bare columns that follow get a new
            // group after it.
            colgroup.setParent(this);
            if (colgroups == null) colgroups = new ArrayList<TableColgroupRenderer>();
            colgroups.add(colgroup);
            currentColgroup = null;
        } else if (renderer instanceof TableColumnRenderer) {
            TableColumnRenderer column = (TableColumnRenderer) renderer;
            if (colgroups == null) colgroups = new ArrayList<TableColgroupRenderer>();
            // The anonymous column group is created and parented on the first bare column only.
            if (currentColgroup == null) {
                currentColgroup = new TableColgroupRenderer();
                colgroups.add(currentColgroup);
                currentColgroup.setParent(this);
            }
            renderer = currentColgroup.addChild(column);

        }
        return renderer;
    }
    
    public void createNewSection() {
        // The new section's first row number is the current total row count. The caller decides
        // whether it becomes thead or a body.
        currentSection = new TableSectionRenderer();
        currentSection.setFirstRowno(recalcRowsNumber());
        currentSection.setParent(this);
    }
    
    
    public void endOfTable() {
        // The last row is taken from tfoot first, then from the last body, then from thead;
        // section follows whichever one supplied it.
        TableRowRenderer lastRow = null;
        TableSectionRenderer section = null;
        if (tfoot != null) {
            lastRow = (section = tfoot).lastRow();
        }
        if (lastRow == null && tbodies != null) {
            lastRow = (section = tbodies.get(tbodies.size() - 1)).lastRow();
        }
        if (lastRow == null  && thead != null) {
            lastRow = (section = thead).lastRow();
        }
        

        boolean rowspansAligned = alignRowspans(lastRow);
        // If no rows were appended for rowspans and the last row has no cells, that empty row is
        // removed and the new last row takes its place. Rows appended by alignRowspans are kept
        // even when empty.
        if (!rowspansAligned && lastRow != null && null != section
                && (lastRow.cells == null || lastRow.cells.size() == 0)) {
            section.removeLastRow();
            lastRow = section.lastRow();
        }
        
        // Only the final last row, after any removal, receives endOfRows.
        if (lastRow != null) lastRow.endOfRows();
    }
    

    //
    // make a row which contains rowspan cells up to this row
    //
    private boolean alignRowspans(TableRowRenderer lastRow) {
        // Appends empty rows until every cell in the last row that spans downwards fits, then
        // stretches the shorter spans to the new end. Example: five rows in total, the last row
        // has rowno 4, and a cell in that row with rowspan 3 ends at index 7. Rows 5 and 6 are
        // appended; then another cell in row 4 with rowspan 1 ends at 5 and grows to rowspan 3.
        // Returns true when rows were added or when there is no last row.
        if (lastRow == null) return true;
        boolean aligned = false;
        TableSectionRenderer section = lastRow.section();
        // cellAt takes an index within the section, so the section's first row number is
        // subtracted from the table-wide row number.
        int rowIdx = lastRow.rowno - section.firstRowNo;
        
        int rowsNumber = recalcRowsNumber();
        for (int j = 0; j < numEffectiveCols(); j++) {
            TableSectionRenderer.CellStruct cs = section.cellAt(rowIdx, j);
            TableCellRenderer cell = cs.primaryCell();
            // Empty slots and slots covered by a column span are skipped, so each spanning cell is
            // measured through its primary slot only.
            if (cell == null || cs.inColSpan) continue;
            // Index of the first row after the span: the owning row's number plus the cell's
            // rowspan.
            int nextRowIdx = ((TableRowRenderer) cell.getParent()).rowno + cell.rowSpan();

            while (rowsNumber < nextRowIdx) {
                TableRowRenderer nrow = new TableRowRenderer(lastRow.element);
                nrow.setParent(section);
                nrow.setRowno(rowsNumber);
                section.rows.add(nrow);
                rowsNumber++;
                aligned = true;
            }
        }

        // No rows were appended, so every span already fits and the second pass is not needed.
        if (!aligned) return aligned;
        
        for (int j = 0; j < numEffectiveCols(); j++) {
            TableSectionRenderer.CellStruct cs = section.cellAt(rowIdx, j);
            TableCellRenderer cell = cs.primaryCell();
            if (cell == null || cs.inColSpan) continue;
            int nextRowIdx = ((TableRowRenderer) cell.getParent()).rowno + cell.rowSpan();
            if (nextRowIdx < rowsNumber) {
                // Grows the span by the number of rows that now follow its current end, so it
                // reaches the new last row.
                cell.setRowSpan(cell.rowSpan() + rowsNumber - nextRowIdx);
            }
        }
        
        return aligned;
    }
    
    
    int adjustContentBoxLogicalWidthForBoxSizing(int width)
    {
        // Subtracts horizontal borders and padding and clamps at 0. Example: 100 with 12 of
        // borders and padding gives 88; 8 gives 0.
        return Math.max(0, width - bordersAndPadding());
    }
    
    void computePreferredLogicalWidths(float base) throws ForcedTerminationException {
        // Columns are rebuilt before the intrinsic widths are asked for, so the layout sees the
        // current column set.
        recalcCols(true);

        LayoutLengths sizes = tableLayout.computeIntrinsicLogicalWidths(base);
        this.minPrefWidth = sizes.min();
        this.maxPrefWidth = sizes.max();
        // Intrinsic widths cover the columns only; borders, padding and spacing are added on top.
        // Example: 200/400 with 10 extra gives 210/410.
        float bordersPaddingAndSpacing = bordersPaddingAndSpacing();
        this.minPrefWidth += bordersPaddingAndSpacing;
        this.maxPrefWidth += bordersPaddingAndSpacing;

        sizes = tableLayout.applyPreferredLogicalWidthQuirks(this.minPrefWidth, this.maxPrefWidth);
        this.minPrefWidth = sizes.min();
        this.maxPrefWidth = sizes.max();

        Style styleToUse = element.style();
        // Only a fixed min-width with a positive value raises both widths.
        if (styleToUse.logicalMinWidth().isFixed() && styleToUse.logicalMinWidth().computeValue(this.availableWidth, this.element) > 0) {
            this.maxPrefWidth = Math.max(this.maxPrefWidth, 
                    adjustContentBoxLogicalWidthForBoxSizing(styleToUse.logicalMinWidth().computeIntValue(availableWidth, element)));
            this.minPrefWidth = Math.max(this.minPrefWidth, 
                    adjustContentBoxLogicalWidthForBoxSizing(styleToUse.logicalMinWidth().computeIntValue(availableWidth, element)));
        }

        // Max-width is applied after min-width, so on a conflict max-width wins. Example: 210/410
        // with max-width 300 and 10 of borders and padding: both are capped at 290, giving
        // 210/290.
        if (styleToUse.logicalMaxWidth().isFixed()) {
            this.maxPrefWidth = Math.min(this.maxPrefWidth, 
                    adjustContentBoxLogicalWidthForBoxSizing(styleToUse.logicalMaxWidth().computeIntValue(availableWidth, element)));
            this.minPrefWidth = Math.min(this.minPrefWidth, 
                    adjustContentBoxLogicalWidthForBoxSizing(styleToUse.logicalMaxWidth().computeIntValue(availableWidth, element)));
        }
    }
    
    
    public int getMaxWidth(float base) throws ForcedTerminationException {
        // Computed lazily and then cached; a new computation happens only after cleanup or a
        // Special layout puts back both sentinels.
        if (maxPrefWidth == -32768 && minPrefWidth == -32768) computePreferredLogicalWidths(base);
        return maxPrefWidth;
    }
    
    
    public int getMinWidth(float base) throws ForcedTerminationException {
        if (maxPrefWidth == -32768 && minPrefWidth == -32768) computePreferredLogicalWidths(base);
        return minPrefWidth;
    }

    public int getOuterMinWidth(float base) throws ForcedTerminationException {
        // Adds the margins and collapsed extra space to the preferred minimum, which already
        // includes borders, padding and spacing.
        return getMinWidth(base) + marginLeft(base) + marginRight(base)
                + collapsedBorderExtraSpaceLeft + collapsedBorderExtraSpaceRight;                
    }
    

    public RStatus layout(ReflowPhase phase) throws IOException {

        Context context = getContext();
        int vsp = vBorderSpacing();
        context.testTermination();

        // divide table content width by column positions
        availableWidth = (int) context.getContainerWidth();

        // A Special pass throws away all cached widths and runs a full column recalculation. Its
        // base is the previous netto width, read before tableNettoWidth is cleared.
        if (phase == com.melvatro.html.doc.render.Renderer.ReflowPhase.Special) {

            float base = nettoWidth();

            maxPrefWidth  = -32768;
            minPrefWidth = -32768;
            contentWidth = 0;
            outerWidth = 0;
            tableNettoWidth = 0;
            
            // force reset of children min-widths
            this.resetMinWidth();
            this.tableLayout.resetColumnLayouts();
            this.tableLayout.fullRecalc(base);
        } else if (availableWidth == this.lastRelayoutBase && phase != ReflowPhase.ApplyComputed && phase != ReflowPhase.AlignPercentual) {
            return RStatus.OK;
        }

        this.lastRelayoutBase = availableWidth;
        

        // Height starts at 0. Whatever height updateRelativeHeightCalculationBase leaves becomes
        // the target for row stretching, with vertical spacing added twice when positive.
        height = 0;
        
        updateRelativeHeightCalculationBase(context);

        if (height > 0) height += 2 * vsp;
        int computedLogicalHeight = height;
        
        this.recalcCols(true);

        // reset auto margins
        if (this.getElement().style().marginLeft().isAuto()) computedLeftMargin = 0;
        if (this.getElement().style().marginRight().isAuto()) computedRightMargin = 0;

        // TOC elements are sized against 2 less than the container width.
        this.updateLogicalWidth(availableWidth + (this.element.getTag() == HtmlConstants.TOC ? -2 : 0));

        float base = availableWidth;
        float vbase = availableHeight;

        // This offset still uses the caption height from the previous layout, which is why the
        // offset is rebuilt again at the end of the method.
        offset = new LayoutPoint(horizontalOffset(base), verticalOffset(vbase) + captionHeightBefore);
        
        tableLayout.computeIntrinsicLogicalWidths(base);
        
        // The table layout sets column positions before any section is laid out, because the
        // sections place their cells from columnPos.
        tableLayout.layout(phase, context);  
        
        context.enterContainer(offset);

        int calcHeight = 0;

        if (this.thead != null) {
            context.testTermination();
            this.thead.offset = new LayoutPoint(0, calcHeight);
            context.enterContainer(this.thead.offset);
            // Sections get the table's phase only for MaxWidth or Special; every other phase is
            // passed on as ApplyComputed.
            this.thead.layout(phase == com.melvatro.html.doc.render.Renderer.ReflowPhase.MaxWidth || phase == ReflowPhase.Special
                    ? phase : ReflowPhase.ApplyComputed); 
            context.exitContainer();
            // Each section adds its height plus vertical spacing. Example: a 30-high thead with
            // spacing 2 puts the first body at 32.
            calcHeight += this.thead.getHeight() +  vsp;
        }

        
        // release outdated position
        context.exitContainer();
        
        // set fresh
        offset = new LayoutPoint(horizontalOffset(base), verticalOffset(vbase) + captionHeightBefore);
        
        
        // re-enter with the fresh position
        context.enterContainer(offset);

        if (this.tbodies != null) {
            Iterator<TableSectionRenderer> ii = this.tbodies.iterator();
            while (ii.hasNext()) {
                context.testTermination();
                TableSectionRenderer tsr = ii.next();
                tsr.offset = new LayoutPoint(0, calcHeight);
                context.enterContainer(tsr.offset);
                tsr.layout(phase == com.melvatro.html.doc.render.Renderer.ReflowPhase.MaxWidth || phase == ReflowPhase.Special ? phase : ReflowPhase.ApplyComputed); 
                context.exitContainer();
                calcHeight += tsr.getHeight() +  vsp;
            }
        }

        if (this.tfoot != null) {
            context.testTermination();
            tfoot.offset = new LayoutPoint(0, calcHeight);
            context.enterContainer(tfoot.offset);
            tfoot.layout(phase == com.melvatro.html.doc.render.Renderer.ReflowPhase.MaxWidth || phase == ReflowPhase.Special ? phase : ReflowPhase.ApplyComputed);
            context.exitContainer();
            calcHeight += tfoot.getHeight() +  vsp;
        }

        // Content width is the right edge of the last column plus horizontal spacing on both
        // sides.
        setContentWidth(this.columnPos[this.columnPos.length - 1] + 2 * this.hBorderSpacing());
        
        // A style height taller than the stacked sections plus the vertical extent is spread over
        // the rows. Example: target 200, stacked 150, extent 10 gives 40 extra. If the rows take
        // all 40, remains is 0 and the height becomes 150 + 40 + vsp; applyRowPositionChanges then
        // restacks the grown sections.
        if (computedLogicalHeight > calcHeight + this.verticalExtent(base)) {
            int dif = computedLogicalHeight - calcHeight - this.verticalExtent(base);
            int remains = this.distributeExtraLogicalHeight(dif, context);
            this.applyRowPositionChanges();
            this.setHeight(calcHeight + dif - remains + vsp);
        } else {
            this.setHeight(calcHeight + vsp);
        }

        context.exitContainer();
        
        if (captions != null) {
            captionHeightBefore = 0;
            captionHeightAfter = 0;
            // Captions are laid out at the table's border-box width with stretching turned off.
            // The previous cannotStretch flag and container width are restored afterwards.
            boolean noStretch = context.cannotStretch;
            context.cannotStretch = true;
            context.setNewContainerWidth(this.getOuterWidth() - this.marginLeft(base) - this.marginRight(base) 
                    - collapsedBorderExtraSpaceLeft - collapsedBorderExtraSpaceRight);
            Iterator ii = captions.iterator();
            while (ii.hasNext()) {
                context.testTermination();
                TableCaptionRenderer caption = (TableCaptionRenderer) ii.next();
                caption.layout(phase);
                // Caption heights are summed separately for captions above and below the table;
                // both totals feed getOuterHeight and the final offset.
                if (caption.belowTable()) captionHeightAfter += caption.getOuterHeight();
                else captionHeightBefore += caption.getOuterHeight();
            }
            context.resetNewContainerWidth();
            context.cannotStretch = noStretch;
        }

        // set fresh for saving
        offset = new LayoutPoint(horizontalOffset(base), verticalOffset(vbase) + captionHeightBefore);

        // If the table came out wider than the available width and stretching is allowed, the
        // needed outer width is returned in the status and the remaining steps are skipped.
        if (!context.cannotStretch && getOuterWidth() > availableWidth) {
            return new RStatus(getOuterWidth());
        }

        // Cell content is not finalized during the AlignPercentual phase.
        if (phase != com.melvatro.html.doc.render.Renderer.ReflowPhase.AlignPercentual) {
            finalizeCellContent(context);
        }

        checkForPageBreaks(context);
        
        // When the table sits in an inline row, the row's baseline is set to the table's baseline.
        if (row != null) {
            row.baseline = getBaseline(context);
        }

        computeMargins(base);
        this.offset = new LayoutPoint(horizontalOffset(base), verticalOffset(vbase) + captionHeightBefore);
        
        // Re-derives outerWidth and the netto width from the current content width using the
        // margins just recomputed.
        setContentWidth((int)this.contentWidth());

        return RStatus.OK;
    }
    
    
    public int applyRowPositionChanges() {
        // Restacks the bodies and tfoot below thead's current offset without laying them out
        // again. Returns the stacked height including a trailing vsp. Example: thead at 0, 30
        // high, vsp 2, one 100-high body: body at 32, result 134.
        int calcHeight = 0;
        int vsp = vBorderSpacing();
        if (this.thead != null) {            
            calcHeight = (int) this.thead.offset.y() + this.thead.getHeight() + vsp;
        }

        if (this.tbodies != null) {
            Iterator<TableSectionRenderer> ii = this.tbodies.iterator();
            while (ii.hasNext()) {
                TableSectionRenderer tsr = ii.next();
                tsr.offset = new LayoutPoint(0, calcHeight);
                calcHeight = (int) tsr.offset.y() + tsr.getHeight() + vsp;
            }
        }


        if (this.tfoot != null) {
            tfoot.offset = new LayoutPoint(0, calcHeight);
            calcHeight = (int) tfoot.offset.y() + tfoot.getHeight() + vsp;
        }
         return calcHeight;
    }
    
    @Override
    public int getExtraBottomOffset() {
        // The table reports no extra space below itself.
        return 0;
    }
    
    public int alignContentToPageBreaks(Context.PageBreakRef pbObj) throws IOException {
    
        TargetRenderContext context = (TargetRenderContext) getContext();
        // Breaks that are missing or that this table itself caused are ignored; the method just
        // reports the current break count.
        if (pbObj == null || pbObj.originator == this) return context.pageBreaksCount();
        int vsp = vBorderSpacing();
        if (this.captions != null) {
            Iterator<TableCaptionRenderer> ii = captions.iterator();
            while (ii.hasNext()) {
                context.testTermination();
                TableCaptionRenderer caption = ii.next();
                caption.alignContentToPageBreaks(pbObj);
            }
        }

        context.enterContainer(this.offset);

        int pBreak = pbObj.getOffset();
        
        LayoutPoint spacingShift = new LayoutPoint(0,  vsp);
        context.enterContainer(spacingShift);
        // yy is the absolute top of the first section, below the vertical spacing shift.
        float yy = context.getAbsYOffset();

        int calcHeight = 0;
        int hh = 0;
        if (this.thead != null) {
            context.testTermination();
            hh = getHeaderHeight(false);
            
            // If a break that no child caused falls inside the header, the first body row avoids
            // breaks, that row is shorter than the break offset, and header plus row fit on one
            // page, then the whole table moves below the break. Example: yy 700, hh 40, break at
            // 720 moves the table down by 21. Both containers are left before the early return.
            if (!pbObj.originatedByChildOf(this)) {
                TableRowRenderer fnhr = getFirstNonHeaderRow();
                
                boolean avpb = fnhr == null ? false : fnhr.isAvoidPageBreak();
                int frh = fnhr == null ? 0 : fnhr.getOuterHeight();
                
                if (avpb && pBreak > yy && pBreak < yy + hh + vsp && frh < pBreak && hh + frh < context.getPageHeight() ) {
                    this.offset.shiftY(pBreak - yy + 1);
                    context.exitContainer();
                    context.exitContainer();
                    context.forcePageOffsetRecalc();
                    return context.pageBreaksCount();
                }
            }

            thead.alignContentToPageBreaks(pbObj);
            calcHeight = (int) thead.offset.y() + hh +  vsp;
        }

        if (this.tbodies != null) {
            Iterator<TableSectionRenderer> ii = this.tbodies.iterator();
            while (ii.hasNext()) {
                context.testTermination();
                TableSectionRenderer tsr = ii.next();
                tsr.offset = new LayoutPoint(0, calcHeight);
                // Every body is restacked, but only a body whose vertical range contains the break
                // aligns its content to it.
                boolean brokenInside = pBreak >= yy + tsr.offset.y() && pBreak <= yy + tsr.offset.y() + tsr.getHeight();
                if (brokenInside) {
                    tsr.alignContentToPageBreaks(pbObj);
                }
                calcHeight = (int) tsr.offset.y() + tsr.getHeight() +  vsp;
            }
        }

        if (this.tfoot != null) {
            context.testTermination();
            tfoot.offset = new LayoutPoint(0, calcHeight);
            tfoot.alignContentToPageBreaks(pbObj);
            calcHeight = (int) tfoot.offset.y() + tfoot.getHeight() +  vsp;
        }

        context.exitContainer();
        context.exitContainer();
        // A trailing vsp is added only when something was stacked, so a table without sections
        // keeps height 0.
        if (calcHeight > 0) calcHeight += vsp;
        setHeight(calcHeight);
        
        // The table is marked page-broken when the break falls strictly inside its outer height.
        if (pBreak > yy && pBreak < yy + getOuterHeight()) {
            setPageBroken(true);
        }
        
        if (row != null) {
            row.baseline = getBaseline(context);
        }

        return context.pageBreaksCount();
    }
    
    public RStatus findAutoPageBreaks(List<Context.PageBreakRef> pbreaks, int top, int pheight) throws IOException {
        // Returns OK when no break was added; otherwise returns the first status that is not OK,
        // either from the table's own checks or from a caption or section.
        RStatus status = RStatus.OK;
        TargetRenderContext context = (TargetRenderContext) getContext();
        
        context.testTermination();
        
        
        if (isAvoidPageBreak()) {
            context.enterContainer(this.offset);
            float y = context.getAbsYOffset();
            // A table that avoids page breaks, runs past the page bottom (top + pheight) and fits
            // on one page gets a single break before it. If the context already has that break,
            // nothing is added and the status stays OK.
            if (y + getOuterHeight() > top + pheight && getOuterHeight() < context.getPageHeight()) {
                Context.PageBreakRef pb = createAssignedPageBreak(true, 0);
                if (!context.alreadyHasPagebreak(pb)) {
                    pbreaks.add(pb);
                    status = new RStatus(1, context);
                }
                context.exitContainer();
                return status;
            }
            context.exitContainer();
        }
        
        TableRowRenderer fnhr = getFirstNonHeaderRow();
        if (fnhr != null && fnhr.isAvoidPageBreak()) {
            // Header, first body row with its rowspans, and spacing are treated as a block that
            // should not be split.
            int hh = getHeaderHeight(true);
            if (hh > 0 && fnhr != null) {
                int minimalHeight = hh + fnhr.getRowspannedHeight() + vBorderSpacing();
                context.enterContainer(this.offset);
                float y = context.getAbsYOffset();
                // When that block reaches the page bottom, the table breaks before itself if the
                // block fits on one page. If it does not fit, a header taller than four fifths of
                // the page gets a break at the page bottom instead. Example: page height 1000
                // needs a header over 800.
                if (y + minimalHeight >= top + pheight) {
                    if (minimalHeight < context.getPageHeight()) {
                        pbreaks.add(createAssignedPageBreak(true, 0));
                        context.exitContainer();
                        return new RStatus(1, context);
                    } else if (hh > 4 * context.getPageHeight()/5) {
                        // The break offset is the distance from the table top to the page bottom.
                        // Example: top 0, pheight 1000, y 900 gives 100.
                        pbreaks.add(createAssignedPageBreak(true, (int) (top + pheight - y)));
                        context.exitContainer();
                        return new RStatus(1, context);
                    }
                }
                context.exitContainer();
            }
        }

        
        if (this.captions != null) {
            Iterator ii = captions.iterator();
            while (ii.hasNext()) {
                context.testTermination();
                TableCaptionRenderer caption = (TableCaptionRenderer) ii.next();
                status = caption.findAutoPageBreaks(pbreaks, top, pheight);
                if (status != RStatus.OK) {
                    return status;
                }
            }
        }

        // Offset and spacing shift are both entered here, so every early return below exits twice.
        context.enterContainer(this.offset);
        
        
        LayoutPoint lp = new LayoutPoint(0,  vBorderSpacing());
        context.enterContainer(lp);

        
        if (this.thead != null) {
            context.testTermination();
            status = thead.findAutoPageBreaks(pbreaks, top, pheight); 
            if (status != RStatus.OK) {
                context.exitContainer();
                context.exitContainer();
                return status;
            }
        }

        if (this.tbodies != null) {
            Iterator<TableSectionRenderer> ii = this.tbodies.iterator();
            while (ii.hasNext()) {
                context.testTermination();
                TableSectionRenderer tsr = ii.next();
                status = tsr.findAutoPageBreaks(pbreaks, top, pheight);
                if (status != RStatus.OK) {
                    context.exitContainer();
                    context.exitContainer();
                    return status;
                }
            }
        }

        if (this.tfoot != null) {
            context.testTermination();
            status = tfoot.findAutoPageBreaks(pbreaks, top, pheight);
            if (status != RStatus.OK) {
                context.exitContainer();
                context.exitContainer();
                return status;
            }
        }

        context.exitContainer();
        context.exitContainer();
        
        return status;
    }
    
    public void finalizeCellContent(Context context) throws IOException {
        // Finalizes cells section by section inside the table offset, in stacking order.
        context.enterContainer(this.offset);
               
        if (this.thead != null) {
            thead.finalizeCellContent(context);
        }

        if (this.tbodies != null) {
            Iterator<TableSectionRenderer> ii = this.tbodies.iterator();
            while (ii.hasNext()) {
                TableSectionRenderer tsr = ii.next();
                tsr.finalizeCellContent(context);
            }
        }

        if (this.tfoot != null) {
            tfoot.finalizeCellContent(context);
        }

        context.exitContainer();

    }

    public int getAbsVerticalPosition() {
        // Adds the row position, own offset, vertical spacing and the parent's absolute position.
        // A table without a parent reports only its own offset.
        if (this.getParent() != null) {
            return  (this.row != null ? (int) this.row.pos.y() : 0)
                    + (this.offset != null ? (int) this.offset.y() : 0)
                    + vBorderSpacing()
                    + this.getParent().getAbsVerticalPosition();
        }
        return  (int) this.offset.y();

    }


    public int getAbsHorizontalPosition() {
        if (this.getParent() != null) {
            return  (this.row != null ? (int) this.row.pos.x() : 0)
                    + (this.offset != null ? (int) this.offset.x() : 0)
                    + hBorderSpacing()
                    + this.getParent().getAbsHorizontalPosition();
        }

        return  (int) this.offset.x();

    }
    
    int distributeExtraLogicalHeight(int extraLogicalHeight, Context context) {
        // Only one section receives the extra height: the first body, else thead, else tfoot.
        // Returns the part not consumed, which is truncated to int by the compound subtraction.
        // Example: 40 extra with 30 consumed returns 10. Zero or negative input is returned
        // unchanged.
        if (extraLogicalHeight <= 0) return extraLogicalHeight;

        if (this.tbodies != null && this.tbodies.size() > 0) {
            TableSectionRenderer section = tbodies.get(0);
            float consumed = section.distributeExtraLogicalHeightToRows(extraLogicalHeight);
            extraLogicalHeight -= consumed;
        } else if (this.thead != null) {
            
            float consumed = thead.distributeExtraLogicalHeightToRows(extraLogicalHeight);
            extraLogicalHeight -= consumed;
            
        } else if (this.tfoot != null) {
            
            float consumed = tfoot.distributeExtraLogicalHeightToRows(extraLogicalHeight);
            extraLogicalHeight -= consumed;
            
        }
        
        return extraLogicalHeight;
    }

    
    public boolean isTable() { return true;}
                
    private void updateLogicalWidth(int availableContainerWidth) throws ForcedTerminationException {
        // Percentage lengths resolve against the available container width.
        float base = availableContainerWidth;
        boolean percentual = false;

        Length styleLogicalWidth = this.element.getLogicalWidth();
        // TABLE and TOC elements use a positive explicit width. Otherwise they shrink to fit: the
        // larger of the max preferred width and the scaled percentage width, plus collapsed extra
        // space, capped by the container width minus margins. Example: container 600, margins 20,
        // max preferred 400, scaled 450: the width is min(580, 450) = 450.
        if (this.element.getTag() == HtmlConstants.TABLE || this.element.getTag() == HtmlConstants.TOC) {
            int w = convertStyleLogicalWidthToComputedWidth(styleLogicalWidth, base);
            if (w > 0) this.setWidth(w);
            else {
                int marginStart = marginLeft(base);
                int marginEnd = marginRight(base);
                int marginTotal = marginStart + marginEnd;
                int availableContentWidth = Math.max(0, availableContainerWidth - marginTotal);
                this.setWidth(Math.min(availableContentWidth, this.maxPreferredLogicalWidth()));
                int maxWidth = this.maxPreferredLogicalWidth();
                int scaledWidth = this.tableLayout.scaledWidthFromPercentColumns() + this.bordersPaddingAndSpacing();
                maxWidth = Math.max(scaledWidth, maxWidth);
                setWidth(Math.min(availableContentWidth, maxWidth + collapsedBorderExtraSpaceLeft + collapsedBorderExtraSpaceRight));
            }
        } else {
            // Any other element takes the whole container width.
            this.setWidth((int) base);
        }

        Length wo = getWidthObj();
        percentual |= wo.isPercentOrCalculated();

        Length styleMaxLogicalWidth = this.getMaxWidthObj();
        if (styleMaxLogicalWidth.isSpecified() && !styleMaxLogicalWidth.isNegative()) {
            int computedMaxWidth = convertStyleLogicalWidthToComputedWidth(styleMaxLogicalWidth, base);
            // Max-width lowers the width and min-width, applied afterwards, raises it. Both are
            // used only when they resolve to a positive value, and min-width wins if they
            // conflict.
            if (computedMaxWidth > 0) this.setWidth(Math.min((int) getWidth(), computedMaxWidth));
        }
        percentual |= styleMaxLogicalWidth.isPercentOrCalculated();
        
        Length styleMinLogicalWidth = this.getMinWidthObj();
        if (styleMinLogicalWidth.isSpecified() && !styleMinLogicalWidth.isNegative()) {
            int computedMinWidth = convertStyleLogicalWidthToComputedWidth(styleMinLogicalWidth, base);
            if (computedMinWidth > 0) this.setWidth(Math.max((int) getWidth(), computedMinWidth));
        }
        percentual |= styleMinLogicalWidth.isPercentOrCalculated();

        // With any percentage width, max or min, every enclosing table cell is flagged as having
        // height-dependent children. The walk up stops at the first cell that already carries the
        // flag.
        if (percentual) {
            for (Renderer parent = getParent(); parent != null && parent.element != null; parent = parent.getParent()) {
                if (parent instanceof TableCellRenderer) {
                    if (((TableCellRenderer) parent).hasHeightDependentChildren) break;
                    ((TableCellRenderer) parent).hasHeightDependentChildren = true;
                }
            }
        }
        
        computeMargins(base);
    }
    
    private void computeMargins(float base) {
        // Auto margins are removed from the outer width and zeroed before computeHorizontalMargins
        // runs. A base above 16383 is passed to it as 0.
        Renderer cb = containingBlock();
        if (this.getElement().style().marginLeft().isAuto()) {
            outerWidth = outerWidth - computedLeftMargin;
            computedLeftMargin = 0;
        }
        if (this.getElement().style().marginRight().isAuto()) {
            outerWidth = outerWidth - computedRightMargin;
            computedRightMargin = 0;
        }
        ComputedMarginValues marginValues = computeHorizontalMargins(cb, base > 16383 ? 0 : base, getWidth());
        setMarginStart(marginValues.start);
        setMarginEnd(marginValues.end);
    }

    int convertStyleLogicalWidthToComputedWidth(Length styleLogicalWidth, float availableWidth) {
        // A percentage or calc width against a base above 16383 resolves to 0, which callers treat
        // as unspecified because they accept only positive results.
        if (styleLogicalWidth.isSpecified() && styleLogicalWidth.isPercentOrCalculated() && availableWidth > 16383f) {
            return 0;
        }
        return styleLogicalWidth.computeIntValue(availableWidth, element);
    }

    
    @Override
    public int getOffsetInRow() {
        // Vertical shift that lines the table's baseline up with its row's baseline. Example: row
        // baseline 20 and table baseline 14 give 6; outside a row it is 0.
        return this.row == null ? 0 : this.row.baseline - getBaseline(null);
    }



    @Override
    protected void drawBorders(TargetRenderContext context) {

        if (!hasBorder()) {
            return;
        }

        // Percentage border widths resolve against the content width.
        float base = contentWidth;

        float bl = borderLeft(base);
        float bt = borderTop(base);
        float br = borderRight(base);
        float bb = borderBottom(base);
        
        String lsl = element.style().getAttributeValue("border-left-style", "none");
        String lsr = element.style().getAttributeValue("border-right-style", "none");
        String lst = element.style().getAttributeValue("border-top-style", "none");
        String lsb = element.style().getAttributeValue("border-bottom-style", "none");

        // A side with an auto width but its own border style gets width 1; a style of none then
        // forces 0, because that check runs afterwards.
        if (element.getBorders().left.isAuto() && element.style().getOwnAttribute("border-left-style") != null) {
            bl = 1;
        }
        if (element.getBorders().top.isAuto() && element.style().getOwnAttribute("border-top-style") != null) {
            bt = 1;
        }
        if (element.getBorders().right.isAuto() && element.style().getOwnAttribute("border-right-style") != null) {
            br = 1;
        }
        if (element.getBorders().bottom.isAuto() && element.style().getOwnAttribute("border-bottom-style") != null) {
            bb = 1;
        }

        if ("none".equals(lsl)) bl = 0;
        if ("none".equals(lst)) bt = 0;
        if ("none".equals(lsr)) br = 0;
        if ("none".equals(lsb)) bb = 0;
        
        boolean drawLeft = false;
        boolean drawTop = false;
        boolean drawRight = false;
        boolean drawBottom = false;
        
        // borderToPrint picks which sides this call draws. With 0 (collecting pass) every width is
        // recorded in context.borders and only 1-wide sides are drawn. With -1 every non-zero side
        // is drawn. With any other value only sides of exactly that width are drawn. Example: with
        // borderToPrint 3, a side of width 3 is drawn and a side of width 1 is not.
        if (context.borderToPrint == 0) {
            if (context.borders == null) {
                context.borders = new HashSet<Float>();
            }
            context.borders.add(new Float(bt));
            context.borders.add(new Float(bb));
            context.borders.add(new Float(bl));
            context.borders.add(new Float(br));
            drawLeft = (bl == 1);
            drawTop = (bt == 1);
            drawRight = (br == 1);
            drawBottom = (bb == 1);
        } else if (context.borderToPrint == -1) {
            drawLeft = bl > 0;
            drawTop = bt > 0;
            drawRight = br > 0;
            drawBottom = bb > 0;
        }
        
        if (context.borderToPrint == bl && bl > 0) {
            drawLeft = true;
        }
        if (context.borderToPrint == br && br > 0) {
            drawRight = true;
        }
        if (context.borderToPrint == bt && bt > 0) {
            drawTop = true;
        }
        if (context.borderToPrint == bb && bb > 0) {
            drawBottom = true;
        }

        if (!(drawLeft || drawRight || drawTop || drawBottom)) {
            return;
        }

        // For each axis: outer start, inner start, inner end, outer end of the border band. When
        // collapsed, a border straddles the box edge, with the larger half outside. Example: a
        // collapsed left border of 3 gives xx[0] = x - padding - 2 and xx[1] = x - padding + 1.
        // When separate, it lies fully outside.
        int[] xx = new int[4];
        int[] yy = new int[4];
        com.melvatro.html.doc.util.LayoutPoint pos = context.getOffsetOnPage();
        int x = (int) pos.x();
        int y = (int) pos.y();

        Color lightGray = new Color(0xece9d8);
        Color darkGray = new Color(0xaca899);
        Color defaultColor = darkGray;
        Color sav = context.getColor();

        // In collapsed mode the drawn box is one unit wider than the content.
        int cw = (int)contentWidth + (collapseBorders() ? 1 : 0);
        int ch = height;

        xx[0] = x - paddingLeft(base) - (int)(collapseBorders() ? ((bl + 1) / 2) : bl);
        xx[1] = x - paddingLeft(base) + (int)(collapseBorders() ? (bl / 2) : 0);
        xx[2] = x + cw + paddingRight(base) - (int)(collapseBorders() ? ((br + 1) / 2) : 0);
        xx[3] = x + cw + paddingRight(base) + (int)(collapseBorders() ? (br / 2) : br);

        yy[0] = y - paddingTop(base) - (int)(collapseBorders() ? ((bt + 1) / 2) : bt);
        yy[1] = y - paddingTop(base) + (int)(collapseBorders() ? (bt / 2) : 0);
        yy[2] = y + ch + paddingBottom(base) - (int)(collapseBorders() ? ((bb + 1) / 2) : 0);
        yy[3] = y + ch + paddingBottom(base) + (int)(collapseBorders() ? (bb / 2) : bb);

        // A box starting above the page has its top edges moved down by one.
        if (yy[0] < 0) {
            yy[0]++;
            yy[1]++;
        }

        // Unless the output is marked by page, nothing is drawn when the box starts at the last
        // page line or later, or ends above the page.
        if (!context.isByPageMarkup() && yy[0] >= context.getPageHeight() - 1) {
            return;
        }

        if (!context.isByPageMarkup() && yy[2] < 0) {
            return;
        }

        // The bottom is clipped to the last page line. If the inner bottom edge is already past
        // the page, the bottom border is dropped; if only the outer edge is, the band is kept at
        // the clipped position.
        if (context.getPageHeight() > 0 && yy[2] > context.getPageHeight()) {
            yy[3] = (int)(context.getPageHeight() - 1);
            yy[2] = yy[3];
            drawBottom = false;
        } else if (context.getPageHeight() > 0 && yy[3] > context.getPageHeight()) {
            yy[3] = (int)(context.getPageHeight() - 1);
            yy[2] = yy[3] - (int)bb;
        }

        // Corner rounding for the padding box. When getRound yields null, straight borders are
        // drawn.
        int[][] rr = getRound(cw + paddingLeft(base) + paddingRight(base), ch + paddingTop(base) + paddingBottom(base));

        // Each side's default colour comes from adjustColorToStyle for that side's style, with the
        // result carried on from side to side; an explicit colour attribute for the side overrides
        // it.
        defaultColor = adjustColorToStyle(darkGray, lightGray, defaultColor, "border-left-style", lsl);
        Color l = element.style().getColorAttributeValue("border-left-color", defaultColor);

        defaultColor = adjustColorToStyle(darkGray, lightGray, defaultColor, "border-right-style", lsr);
        Color r = element.style().getColorAttributeValue("border-right-color", defaultColor);

        defaultColor = adjustColorToStyle(darkGray, lightGray, defaultColor, "border-top-style", lst);
        Color t = element.style().getColorAttributeValue("border-top-color", defaultColor);

        defaultColor = adjustColorToStyle(darkGray, lightGray, defaultColor, "border-bottom-style", lsb);
        Color b = element.style().getColorAttributeValue("border-bottom-color", defaultColor);

        // Stroke width is saved here and restored at the end, together with the dash mode and
        // colour.
        float savw = context.getStrokeWidth();
        
        boolean taggedOutput = isTaggedOutput(context);

        // In tagged output, borders are wrapped as an artifact.
        if (taggedOutput) {
            context.startArtifact(getTitle(context), contentWidth, ch, getLang(), null);
        }
        
        boolean done = false;

        // When all four sides are drawn and match in colour, style and width, one shape is drawn
        // instead of four.
        if (drawLeft && drawTop && drawRight && drawBottom
                && l.equals(r) && l.equals(t) && l.equals(b)
                && lsl == lsr && lsl == lst && lsl == lsb
                && bl == br && bl == bt && bl == bb) {
            if (l != null) {
                context.setColor(l);
            }
            
            context.setStroke(new BasicStroke(bl));
            context.setDottedDashed("dotted".equals(lsl), "dashed".equals(lsl));
            
            int x1 = xx[0];
            int y1 = yy[0];
            if (rr != null) {
            	// A double border is drawn as two 1-wide outlines: an inner one with radii shrunk
            	// by half the border widths, and an outer one with radii grown by half rounded up.
            	if (!"double".equals(lsl)) {
                    context.drawCustomRect(x1, y1, xx[2] - x1, yy[2] - y1, rr[0], rr[1], false);
            	} else {

                    context.setStroke(new BasicStroke(1));

                    int xrr[][] = cloneRR(rr, -bl/2, -bt/2, -br/2, -bb/2);
                    context.drawCustomRect(xx[1], yy[1], xx[2] - xx[1], yy[2] - yy[1], xrr[0], xrr[1], true);

                    xrr = cloneRR(rr, (bl + 1)/2, (bt + 1)/2, (br + 1)/2, (bb + 1)/2);
                    context.drawCustomRect(xx[0], yy[0], xx[3] - xx[0], yy[3] - yy[0], xrr[0], xrr[1], true);
            	}
    	        
                done = true;
            } else if (!"dotted".equals(lsl) && !"dashed".equals(lsl)) {
                context.drawRect(x1, y1, xx[2] - x1, yy[2] - y1 - (isPageBroken() && bb % 2 != 0 ? 1 : 0));
                done = true;
            }
        }

        if (!done) {
        	if (drawLeft) {
        		if (rr == null) {
                    context.setStroke(new BasicStroke(1));
        			drawLeftBorder(xx, yy, context, l, lsl, base);
        		} else {
                    if (l != null) context.setColor(l);

                    // The left curve uses mode 4, or 411 minus 1 without a top border and minus 10
                    // without a bottom border. Example: neither top nor bottom gives 400.
                    int mode = 4;
                    if (bt == 0 || bb == 0) {
                    	mode = 411 - (bt == 0 ? 1 : 0) - (bb == 0 ? 10 : 0);
                    }

                	if (!"double".equals(lsl)) {
                        context.setStroke(new BasicStroke(bl));
                        context.setDottedDashed("dotted".equals(lsl), "dashed".equals(lsl));
                        // A single stroke runs along the middle of the band. It starts at the
                        // outer corner, and its size is cut by half of each side's band thickness.
                        context.drawCurvedLine(xx[0],  yy[0], xx[3] - xx[0] - ((xx[1] - xx[0]) / 2) - (xx[3] - xx[2]) / 2,
                                yy[3] - yy[0] - ((yy[1] - yy[0]) / 2) - (yy[3] - yy[2]) / 2,
                                mode, (xx[1] - xx[0]) / 2, (yy[1] - yy[0]) / 2, 
                                rr[0], rr[1], (int)bt, (int)bb, "double".equals(lsl));
                	} else {

                        context.setStroke(new BasicStroke(1));

                        int xrr[][] = cloneRR(rr, -bl/2, -bt/2, -br/2, -bb/2);
                        context.drawCurvedLine(xx[1], yy[1], xx[2] - xx[1], yy[2] - yy[1], mode, 0, 0, 
                                xrr[0], xrr[1], (int) bt, (int) bb, true);

                        xrr = cloneRR(rr, (bl + 1)/2, (bt + 1)/2, (br + 1)/2, (bb + 1)/2);
                        context.drawCurvedLine(xx[0], yy[0], xx[3] - xx[0], yy[3] - yy[0], mode, 0, 0, 
                                xrr[0], xrr[1], (int) bt, (int) bb, true);
                	}
        		}
        	}

        	if (drawRight) {
            	if (rr == null) {
                    context.setStroke(new BasicStroke(1));
            		drawRightBorder(xx, yy, context, r, lsr, base);
            	} else {
                    if (r != null) context.setColor(r);
                    // The right curve uses mode 2, or 211 minus 1 without a bottom border and
                    // minus 10 without a top border. Example: only the bottom missing gives 210.
                    int mode = 2;
                    if (bt == 0 || bb == 0) {
                    	mode = 211 - (bb == 0 ? 1 : 0) - (bt == 0 ? 10 : 0);
                    }

                	if (!"double".equals(lsr)) {
                        context.setStroke(new BasicStroke(br));
                        context.setDottedDashed("dotted".equals(lsr), "dashed".equals(lsr));
                        context.drawCurvedLine(xx[0],  yy[0], xx[3] - xx[0] - ((xx[1] - xx[0]) / 2) - (xx[3] - xx[2]) / 2,
                                yy[3] - yy[0] - ((yy[1] - yy[0]) / 2) - (yy[3] - yy[2]) / 2,
                                mode, (xx[1] - xx[0]) / 2, (yy[1] - yy[0]) / 2, 
                                rr[0], rr[1], (int)bt, (int)bb, "double".equals(lsr));
                	} else {

                        context.setStroke(new BasicStroke(1));

                        int xrr[][] = cloneRR(rr, -bl/2, -bt/2, -br/2, -bb/2);
                        context.drawCurvedLine(xx[1], yy[1], xx[2] - xx[1], yy[2] - yy[1], mode, 0, 0, 
                                xrr[0], xrr[1], (int)bt, (int)bb, true);

                        xrr = cloneRR(rr, (bl + 1)/2, (bt + 1)/2, (br + 1)/2, (bb + 1)/2);
                        context.drawCurvedLine(xx[0], yy[0], xx[3] - xx[0], yy[3] - yy[0], mode, 0, 0, 
                                xrr[0], xrr[1], (int)bt, (int)bb, true);
                	}
            	}
        	}

        	if (drawTop) {
                if (rr == null) {
                    context.setStroke(new BasicStroke(1));
                	drawTopBorder(xx, yy, context, t, lst, base);
                } else {
                    if (t != null) context.setColor(t);

                    if (!"double".equals(lst)) {
                        context.setStroke(new BasicStroke(bt));
                        context.setDottedDashed("dotted".equals(lst), "dashed".equals(lst));
                        
                        // The top side always uses curve mode 1; the bottom side uses mode 3.
                        context.drawCurvedLine(xx[0],  yy[0], xx[3] - xx[0] - ((xx[1] - xx[0]) / 2) - (xx[3] - xx[2]) / 2,
                                yy[3] - yy[0] - ((yy[1] - yy[0]) / 2) - (yy[3] - yy[2]) / 2,
                                1, (xx[1] - xx[0]) / 2, (yy[1] - yy[0]) / 2, 
                                rr[0], rr[1], (int)bt, (int)bb, true);
                    } else {
                        context.setStroke(new BasicStroke(1));

                        int xrr[][] = cloneRR(rr, -bl/2, -bt/2, -br/2, -bb/2);

                        context.drawCurvedLine(xx[1], yy[1], xx[2] - xx[1], yy[2] - yy[1], 1, 0, 0, 
                                xrr[0], xrr[1], (int) bt, (int) bb, true);

                        xrr = cloneRR(rr, (bl + 1)/2, (bt + 1)/2, (br + 1)/2, (bb + 1)/2);
                        context.drawCurvedLine(xx[0], yy[0], xx[3] - xx[0], yy[3] - yy[0], 1, 0, 0, 
                                xrr[0], xrr[1], (int) bt, (int) bb, false);
                    }
                    
                }
            
        	}

            if (drawBottom) {
                if (rr == null) {
                    context.setStroke(new BasicStroke(1));
                    drawBottomBorder(xx, yy, context, b, lsb, base);
                } else {
                    if (b != null) context.setColor(b);

                    if (!"double".equals(lsb)) {
                        context.setStroke(new BasicStroke(bb));
                        context.setDottedDashed("dotted".equals(lsb), "dashed".equals(lsb));
                        
                        context.drawCurvedLine(xx[0],  yy[0], xx[3] - xx[0] - ((xx[1] - xx[0]) / 2) - (xx[3] - xx[2]) / 2,
                                yy[3] - yy[0] - ((yy[1] - yy[0]) / 2) - (yy[3] - yy[2]) / 2,
                                3, (xx[1] - xx[0]) / 2, (yy[1] - yy[0]) / 2, 
                                rr[0], rr[1], (int)bt, (int)bb, "double".equals(lsb));
                    } else {
                        context.setStroke(new BasicStroke(1));

                        int xrr[][] = cloneRR(rr, -bl/2, -bt/2, -br/2, -bb/2);
                        context.drawCurvedLine(xx[1], yy[1], xx[2] - xx[1], yy[2] - yy[1], 3, 0, 0, 
                                xrr[0], xrr[1], (int) bt, (int) bb, true);

                        xrr = cloneRR(rr, (bl + 1)/2, (bt + 1)/2, (br + 1)/2, (bb + 1)/2);
                        context.drawCurvedLine(xx[0], yy[0], xx[3] - xx[0], yy[3] - yy[0], 3, 0, 0, 
                                xrr[0], xrr[1], (int) bt, (int) bb, true);
                    }
                    
                }
            }
        }
        
        // Restores stroke, dash mode and colour, so the border passes leave the context as they
        // found it.
        context.setStroke(new BasicStroke(savw));
        context.setDottedDashed(false, false);
        context.setColor(sav);
        
        if (taggedOutput) {
            context.endArtifact();
        }
    }

    @Override
    public boolean doesNotPrintToPage() throws IOException {
        TargetRenderContext context = (TargetRenderContext) getContext();
        context.testTermination();

        // Starts as "prints nothing" and is set to false by the first visible part found. Visible
        // parts are a border, a background colour with alpha above 0, a background image, or any
        // caption or section that prints.
        boolean doesNotPrint = true;

        // A box with no width and no height, or a hidden table, prints nothing.
        if (contentWidth < 1 && height < 1) {
            return true;
        }

        String visibility = element.style().getAttributeValue("visibility", "visible");
        if ("hidden".equals(visibility)) {
            return true;
        }

        com.melvatro.html.doc.util.LayoutPoint shiftInRow = new com.melvatro.html.doc.util.LayoutPoint(this.x, getOffsetInRow());
        context.enterContainer(shiftInRow);
        
        // Unless the output is marked by page, a table that ends above the page or starts below
        // its last line prints nothing.
        if (!context.isByPageMarkup() && context.getYOffsetOnPage() + getOuterHeight() < 0) {
            context.exitContainer();
            return true;
        }

        if (!context.isByPageMarkup() && context.getYOffsetOnPage() + 1 > context.getPageHeight()) {
            context.exitContainer();
            return true;
        }

        if (hasBorder()) {
            context.exitContainer();
            return false;
        }
        
        context.enterContainer(offset);
        boolean transformApplied = applyTransform(context);

        Color c = element.style().getOwnColorAttributeValue("background-color", null);
        if (c != null && c.alpha > 0) {
            if (transformApplied) resetTransform(context);
            context.exitContainer();
            context.exitContainer();
            return false;
        }

        if (element.style().getAttribute("background-image") != null) {
            if (transformApplied) resetTransform(context);
            context.exitContainer();
            context.exitContainer();
            return false;
        }

        // Upper captions are checked outside the offset, at the top margin and the left margin
        // plus collapsed extra space, stacking downwards; the offset is entered again afterwards.
        if (this.captions != null) {
            context.exitContainer();
            float y = marginTop(availableHeight);
            Iterator<TableCaptionRenderer> ii = this.captions.iterator();
            while (ii.hasNext()) {
                TableCaptionRenderer caption = ii.next();
                if (caption.belowTable()) {
                    continue;
                }
                LayoutPoint captionPos = new LayoutPoint(marginLeft(availableWidth) + collapsedBorderExtraSpaceLeft, y);
                context.enterContainer(captionPos);
                if (!caption.doesNotPrintToPage()) {
                    context.exitContainer();
                    doesNotPrint =  false;
                    break;
                }

                context.exitContainer();
                y += caption.getOuterHeight();
            }

            context.enterContainer(offset);
        }

        float hsp = hBorderSpacing();
        float vsp = vBorderSpacing();

        // Sections are checked inside the border spacing shift, the same position render uses.
        LayoutPoint spacingShift = new LayoutPoint(hsp,  vsp);
        context.enterContainer(spacingShift);

        if (doesNotPrint && this.thead != null) {
            if (!thead.doesNotPrintToPage()) {
                doesNotPrint = false;
            }
        }


        if (doesNotPrint && this.tbodies != null) {
            Iterator<TableSectionRenderer> ii = this.tbodies.iterator();
            while (ii.hasNext()) {
                TableSectionRenderer tsr = ii.next();
                if (!tsr.doesNotPrintToPage()) {
                    doesNotPrint = false;
                    break;
                }
            }
        }

        if (doesNotPrint && this.tfoot != null) {
            if (!tfoot.doesNotPrintToPage()) {
                doesNotPrint = false;
            }
        }

        context.exitContainer(); // spacing shift
        context.exitContainer(); // offset

        if (this.captions != null) {
            // Lower captions start at the outer height minus the lower captions' height and the
            // bottom margin.
            int y = this.getOuterHeight() - this.captionHeightAfter - marginBottom(availableHeight);
            Iterator<TableCaptionRenderer> ii = this.captions.iterator();
            while (ii.hasNext()) {
                TableCaptionRenderer caption = ii.next();
                if (caption.belowTable()) {
                    LayoutPoint captionPos = new LayoutPoint(marginLeft(availableWidth) + collapsedBorderExtraSpaceLeft, y);
                    context.enterContainer(captionPos);
                    if (!caption.doesNotPrintToPage()) {
                        context.exitContainer();
                        doesNotPrint =  false;
                        break;
                    }

                    context.exitContainer();
                    y += caption.getOuterHeight();
                }
            }
        }

        if (transformApplied) {
            resetTransform(context);

        }

        context.exitContainer();

        return doesNotPrint;
    }


    
    @Override
    public RStatus render() throws IOException {
        // Paints captions, header, bodies and footer inside the row shift and offset. Child
        // failures stop the loops, but the method itself always returns OK.
        TargetRenderContext context = (TargetRenderContext) getContext();
        RStatus status = RStatus.OK;

        String visibility = element.style().getAttributeValue("visibility", "visible");
        if ("hidden".equals(visibility)) {
            return status;
        }
        
        // A table that ends above the page is skipped. One that starts below the page is skipped
        // unless the output is marked by page.
        if (context.getYOffsetOnPage() + getOuterHeight() < 0) return status;
        if (!context.isByPageMarkup() && context.getYOffsetOnPage() + 1 > context.getPageHeight()) return status;

        com.melvatro.html.doc.util.LayoutPoint shiftInRow = new com.melvatro.html.doc.util.LayoutPoint(this.x, getOffsetInRow());
        context.enterContainer(shiftInRow);

        // set fresh for saving
        context.enterContainer(offset);
        
        boolean transformApplied = applyTransform(context);
        
        float opacity = element.style().getFloatAttributeValue("opacity", 1);
        if (opacity < 1) {
            context.setOpacity(opacity);
        }

        fillBackground(context);

        // The context's border state is saved and restored before returning, so a nested table's
        // passes leave the enclosing table's state intact.
        HashSet<Float> savHS = context.borders;
        float savFl = context.borderToPrint;
        
        // Collapsed mode starts with an empty width set and the collecting pass (0); separate mode
        // draws all sides at once (-1). The table's own box border is drawn here only in separate
        // mode.
        if (collapseBorders()) {
            context.borders = new HashSet<Float>();
            context.borderToPrint = 0;
        } else {
            context.borderToPrint = -1;
        }
        
        if (!collapseBorders()) {
            drawBorders(context);
        }

        boolean taggedOutput = isTaggedOutput(context);
        if (taggedOutput) {
            // In tagged output a TOC element opens a list structure and any other element opens a
            // table structure; both are closed after the footer.
            if (element.getTag() == HtmlConstants.TOC) {
                context.startList(false, -1, -1, getTitle(context), getOuterWidth(), getOuterHeight(), getLang(), "TOC");
            } else {
                context.startTable(null, false, getOuterWidth(), getOuterHeight(), 0, 0, 0, 0, getTitle(context), getLang(), null);
            }
        }
        
        // Upper captions are painted outside the offset, stacking from the top margin; painting
        // stops at the first caption that does not return OK.
        if (this.captions != null) {
            context.exitContainer();
            float y = marginTop(availableHeight);
            Iterator<TableCaptionRenderer> ii = this.captions.iterator();
            while (ii.hasNext()) {
                TableCaptionRenderer caption = ii.next();
                if (caption.belowTable()) {
                    continue;
                }
                LayoutPoint captionPos = new LayoutPoint(marginLeft(availableWidth) + collapsedBorderExtraSpaceLeft, y);
                context.enterContainer(captionPos);
                RStatus stx = caption.render();
                if (stx != RStatus.OK) {
                    if (status == RStatus.OK) status = stx;
                    context.exitContainer();
                    break;
                }

                context.exitContainer();
                y += caption.getOuterHeight();
            }

            // set fresh for saving
            context.enterContainer(offset);
        }

        float hsp = hBorderSpacing();
        float vsp = vBorderSpacing();

        LayoutPoint spacingShift = new LayoutPoint(hsp,  vsp);
        context.enterContainer(spacingShift);

        // ignore very high thead
        int hh = getHeaderHeight(true);
        // Example: with page height 1000, a header of 850 is not repeated.
        if (hh > 4 * context.getPageHeight()/5) hh = 0;

        float begin = -1;
        // The header is repeated only when it is taller than the vertical spacing and the table
        // started on an earlier page. The first body row whose top on this page lies at least hh +
        // vsp down decides where the copy goes: p - hh for a row without a page-break shift,
        // otherwise derived from the previous row's height and shift. Example: row top 60, hh 40,
        // shift negative gives begin 20.
        if (hh > this.vBorderSpacing()) {
            float y = context.getOffsetOnPage().y();

            if (y < 0) {
                // we are on second page or even later,
                // find out when next row will fit on top of the page 
                int prevHeight = 0;
                int prevShift = 0;
                
                
                // we can scan only for top part of the table
                // because for tfoot we will repeat thead at the very end

                if (this.tbodies != null) {
                    Iterator<TableSectionRenderer> ii = this.tbodies.iterator();
                    while (ii.hasNext()) {
                        TableSectionRenderer tsr = ii.next();
                        context.enterContainer(tsr.offset);
                        
                        for (int i = 0; i < tsr.getRowNumber(); i++) {
                            TableRowRenderer trr = tsr.rows.get(i);
                            context.enterContainer(trr.offset);
                            float p = context.getOffsetOnPage().y();
                            context.exitContainer();
                            if (p >= hh + vBorderSpacing()) {
                                if (trr.pageBreakShift < 0) {
                                    begin = p - hh;
                                } else {
                                    begin = p - prevHeight + prevShift - hh + 1;
                                }
                                
                                // If that row does not avoid page breaks, begin becomes -2: the
                                // header is not repeated, and only an empty header section is
                                // emitted for tagged output.
                                if (!trr.isAvoidPageBreak()) {
                                    begin = -2;
                                }
                                
                                break;
                            }
                            
                            prevHeight = trr.getHeight();
                            prevShift = trr.pageBreakShift;
                        }
                        
                        context.exitContainer();
                        if (begin >= 0) break;
                    }
                }

                if (this.tfoot != null && begin < 0) {
                    context.enterContainer(this.tfoot.offset);
                    for (int i = 0; i < this.tfoot.getRowNumber(); i++) {
                        TableRowRenderer trr = tfoot.rows.get(i);
                        context.enterContainer(trr.offset);
                        context.exitContainer();
                        
                        prevHeight = trr.getHeight();
                        prevShift = trr.pageBreakShift;
                    }
                    context.exitContainer();
                }

                if (begin >= 0) {
                    // The repeated header is painted shifted from the current position to begin.
                    LayoutPoint diff = new LayoutPoint(0, begin - y);
                    context.enterContainer(diff);
                    this.thead.render();
                    context.exitContainer();
                }
            }
        }

        // thead is painted in place only when it was not repeated on this page.
        if (status == RStatus.OK && this.thead != null && begin < 0) {
            RStatus stx = thead.render();

            if (stx != RStatus.OK) {
                status = stx;
            }
        }

        if (begin < -1) {
            context.startTableSection(getSectionType(thead), getTitle(context), getOuterWidth(), 1, getLang(), null);
            context.endTableSection();
        }
        
        boolean noSectionsPrinted = true;
        if (status == RStatus.OK && this.tbodies != null) {
            Iterator<TableSectionRenderer> ii = this.tbodies.iterator();
            while (ii.hasNext()) {
                TableSectionRenderer tsr = ii.next();
                RStatus stx = tsr.render();
                // Bodies are painted in order; the loop stops at the first one that does not
                // return OK unless the status is already DONE.
                if (stx != RStatus.OK && status != RStatus.DONE) {
                    if (status == RStatus.OK) status = stx;
                    break;
                }
                noSectionsPrinted = false;
            }
        }

        // When no body was painted, an empty one-unit TBody section is emitted.
        if (noSectionsPrinted) {
            context.startTableSection(Context.StructTag.TBody, "Dummy body", getOuterWidth(), 1, getLang(), null);
            context.endTableSection();
        }
        
        if (status == RStatus.OK && this.tfoot != null) {
            RStatus stx = tfoot.render();
            if (stx != RStatus.OK && status == RStatus.OK) status = stx;
        }
        
        if (taggedOutput) {
            if (element.getTag() == HtmlConstants.TOC) {
                context.endList();
            } else {
                context.endTable();
            }
        }
        context.exitContainer(); // spacing shift

        // After the collecting pass, the recorded widths are sorted in ascending order. Each width
        // above 1 gets its own repaint of every section, so thicker borders land over thinner
        // ones. Example: widths {1, 2, 3} are drawn as the 1s, then the 2s, then the 3s.
        if (collapseBorders() && context.borders.size() > 0) {
            
            List<Float> sortedList = new ArrayList<Float>(context.borders);
            
            Collections.sort(sortedList);
            for (Float f: sortedList) {
                if (f > 1) {
                    context.borderToPrint = f;

                    context.enterContainer(spacingShift);

                    if (this.thead != null) {
                        thead.render();
                    }

                    if (this.tbodies != null) {
                        Iterator<TableSectionRenderer> ii = this.tbodies.iterator();
                        while (ii.hasNext()) {
                            TableSectionRenderer tsr = ii.next();
                            tsr.render();
                        }
                    }

                    if (this.tfoot != null) {
                        tfoot.render();
                    }
                    
                    // When the header was repeated, the copy is repainted in each pass, just above
                    // the page top. Example: y -300 shifts it by 299.
                    if (begin >= 0 && hh > 0) {
                        float y = context.getOffsetOnPage().y();

                        if (y < 0) {
                            LayoutPoint diff = new LayoutPoint(0, -(y + 1));
                            context.enterContainer(diff);
                            this.thead.render();
                            context.exitContainer();
                        }
                    }

                    context.exitContainer();
                }
            }
        }
        context.borders = savHS;
        context.borderToPrint = savFl;

        context.exitContainer();

        // Lower captions are painted after leaving the offset, below the table body.
        if (this.captions != null) {
            int y = this.getOuterHeight() - this.captionHeightAfter - marginBottom(availableHeight);
            Iterator<TableCaptionRenderer> ii = this.captions.iterator();
            while (ii.hasNext()) {
                TableCaptionRenderer caption = ii.next();
                if (caption.belowTable()) {
                    LayoutPoint captionPos = new LayoutPoint(marginLeft(availableWidth) + collapsedBorderExtraSpaceLeft, y);
                    context.enterContainer(captionPos);
                    caption.render();
                    context.exitContainer();
                    y += caption.getOuterHeight();
                }
            }
        }

        if (opacity < 1) {
            context.resetOpacity();
        }

        if (transformApplied) {
            resetTransform(context);
        }

        context.exitContainer();

        return RStatus.OK;
    }
    
    public void recalcCols(boolean finalize) {
        // Without column groups nothing is rebuilt, and columns and the span cache keep their
        // earlier values.
        if (colgroups == null) return;
        if (columns == null) columns = new Vector<ColumnStruct>();
        else columns.clear(); 
        numEffCols = -1;
        
        Iterator<TableColgroupRenderer> ii = colgroups.iterator();
        while (ii.hasNext()) {
            TableColgroupRenderer cgr = ii.next();
            // A colgroup with no columns gets a column with the group's span and width. The column
            // is added to the group permanently, so later calls find it there.
            if (cgr.getColNumber() == 0) {
                TableColumnRenderer column = new TableColumnRenderer(cgr.span, cgr.getWidthObj());
                cgr.addChild(column);
            }
            Iterator<TableColumnRenderer> jj = cgr.cols.iterator();
            while (jj.hasNext()) {
                TableColumnRenderer tcr = jj.next();    
                columns.add(new ColumnStruct(tcr));
            }
        }
        
        // When finalizing, columns without cells are removed from the end, stopping at the last
        // column that has cells. Columns inside that range stay even when empty.
        if (finalize) {
            for (int i = columns.size() - 1; i >= 0; i--) {
                ColumnStruct cs = columns.get(i);
                if (cs.col.columnHasCells) break;
                columns.remove(i);
            }
        }
    }
    
    public Vector<ColumnStruct> columns() {return columns;}
    
    public int numLogicalCols() {
        // Counts columns per group, not their spans.
        if (colgroups == null) return 0;
        int count = 0;
        Iterator<TableColgroupRenderer> ii = colgroups.iterator();
        while (ii.hasNext()) {
            TableColgroupRenderer cgr = ii.next();    
            count += cgr.getColNumber();
        }
        return count;
    }
    
    public int numEffectiveCols() {
        // Sum of spans, cached until recalcCols. Example: spans 1, 2, 1 give 4. Returns 0 until
        // the columns have been built.
        if (columns == null) return 0;

        if (numEffCols < 0) {
            int res = 0;
            Iterator<ColumnStruct> ii = columns.iterator();
            while (ii.hasNext()) {
                ColumnStruct s = ii.next();
                res += s.span;
            }
            numEffCols = res;
        }
        
        return numEffCols;
    }
    
    
    public int getChildrenNumber() {
        // Counts column groups, not columns.
        if (colgroups == null) return 0;
        return colgroups.size();
    }
    
    public TableColumnRenderer getEffectiveColumn(int index) {
        // Walks the columns, each covering as many effective indices as its span, skipping empty
        // groups. Example: spans 2 and 1 map indices 0 and 1 to the first column, 2 to the second,
        // and 3 to null.
        if (colgroups == null) return null;
        int count = 0;
        Iterator<TableColgroupRenderer> ii = colgroups.iterator();
        while (ii.hasNext()) {
            TableColgroupRenderer cgr = ii.next();    
            if (cgr.getColNumber() == 0) continue;
            Iterator<TableColumnRenderer> jj = cgr.cols.iterator();
            while (jj.hasNext()) {
                TableColumnRenderer r = jj.next();
                if (index >= count && index < count + r.span()) return r;
                count += r.span();
            }
        }
        
        return null;
    }
    
    public int spanOfEffCol(int n) {
        TableColumnRenderer tcr = getEffectiveColumn(n);
        // Returns 0 for an index that no column covers.
        if (tcr == null) return 0;
        return tcr.span();
    }
    
    public void appendColumn(int span) {
        // The new column goes into the last group only if that group is anonymous (no element);
        // otherwise a new anonymous group is appended. The columns list and span cache change only
        // on the next recalcCols.
        if (colgroups == null) colgroups = new ArrayList<TableColgroupRenderer>();
        TableColgroupRenderer current = null;
        
        if (colgroups.size() == 0) {
            current = new TableColgroupRenderer();
            current.setParent(this);
            colgroups.add(current);
        } else {
            current = colgroups.get(colgroups.size() - 1);
            if (current.getElement() != null) {
                current = new TableColgroupRenderer();
                current.setParent(this);
                colgroups.add(current);
            }
        }
        
        TableColumnRenderer newCol = new TableColumnRenderer(span);
        newCol.setParent(current);
        // The appended column is marked as having cells, so finalizing recalcCols keeps it.
        newCol.columnHasCells = true;
        current.addChild(newCol);
    }
    
    public int rowIndex(TableRowRenderer row) {
        // Counts the first header row as one slot, then every body row, then compares against the
        // first footer row; returns -1 when nothing matches.
        int ind = 0;
        if (this.thead != null && this.thead.getRowNumber() > 0) {
            if (this.thead.rows.get(0) == row) return ind;
            ind++;
        }
        
        if (this.tbodies != null) {
            Iterator<TableSectionRenderer> ii = this.tbodies.iterator();
            while (ii.hasNext()) {
                TableSectionRenderer tsr = ii.next();
                for (int i = 0; i < tsr.getRowNumber(); i++) {
                    if (tsr.rows.get(i) == row) return ind;
                    ind++;
                }
            }
        }

        if (this.tfoot != null && tfoot.getRowNumber() > 0) {
            if (tfoot.rows.get(0) == row) return ind;
        }

        return -1;
    }

    public void getDestinationRenderers(Map<String, Renderer> results) {
        // Captions, thead, bodies and a non-empty tfoot are each tested themselves and then
        // searched for destinations.
        if (captions != null) {
            Iterator<TableCaptionRenderer> ii = captions.iterator();
            while (ii.hasNext()) {
                TableCaptionRenderer caption = ii.next();
                testForDestinations(results, caption);
                caption.getDestinationRenderers(results);
            }
        }

        if (this.thead != null) {
            testForDestinations(results, thead);
            thead.getDestinationRenderers(results);
        }

        if (this.tbodies != null) {
            Iterator<TableSectionRenderer> ii = this.tbodies.iterator();
            while (ii.hasNext()) {
                TableSectionRenderer tsr = ii.next();
                testForDestinations(results, tsr);
                tsr.getDestinationRenderers(results);
            }
        }

        if (this.tfoot != null && tfoot.getRowNumber() > 0) {
            testForDestinations(results, tfoot);
            tfoot.getDestinationRenderers(results);
        }
    }
    
    public TableSectionRenderer getSectionAbove(TableSectionRenderer tableSectionRenderer) {
        // Returns the section stacked directly above: null for thead or an unknown section, thead
        // (or null) for the first body, and the last body or thead for tfoot.
        if (tableSectionRenderer == null) return null;
        TableSectionRenderer prev = null;
        if (this.thead != null) prev = this.thead;

        if (this.tbodies != null) {
            Iterator<TableSectionRenderer> ii = this.tbodies.iterator();
            while (ii.hasNext()) {
                TableSectionRenderer tsr = ii.next();
                if (tsr == tableSectionRenderer) return prev;
                prev = tsr;
            }
        }

        if (this.tfoot != null && tfoot == tableSectionRenderer) {
            return prev;
        }

        return null;
    }
    
    public TableRowRenderer getRow(int index) {
        // Turns a table-wide row index into a section row by subtracting each section's row count
        // in turn. Example: thead with 2 rows and a 3-row body: index 4 is the body's third row.
        if (index < 0) return null;
        if (this.thead != null) {
            if (index < this.thead.getRowNumber()) return this.thead.rows.get(index);
            index -= this.thead.getRowNumber();
        }

        if (this.tbodies != null) {
            Iterator<TableSectionRenderer> ii = this.tbodies.iterator();
            while (ii.hasNext()) {
                TableSectionRenderer tsr = ii.next();
                if (index < tsr.getRowNumber()) return tsr.rows.get(index);
                index -= tsr.getRowNumber();
            }
        }

        if (this.tfoot != null ) {
            if (index < tfoot.getRowNumber()) return tfoot.rows.get(index);
            index -= tfoot.getRowNumber();
        }

        return null;
    }
    
    public TableRowRenderer getFirstNonHeaderRow() {
        // A null result is not cached, so the search runs again on each call until a row exists.
        // The first row of the first non-empty body wins, else the first footer row.
        if (firstNonHeaderRow == null) {
            if (this.tbodies != null && this.tbodies.size() > 0) {
                Iterator<TableSectionRenderer> ii = this.tbodies.iterator();
                while (ii.hasNext()) {
                    TableSectionRenderer tsr = ii.next();
                    if (tsr.getRowNumber() > 0) return firstNonHeaderRow = tsr.rows.get(0);
                }
            }
    
            if (this.tfoot != null && tfoot.getRowNumber() > 0) {
                return firstNonHeaderRow = tfoot.rows.get(0);
            }
            
        }

        return firstNonHeaderRow;
    }
    
    public TableSectionRenderer topNonEmptySection() {
        // First section, in stacking order, that has at least one row.
        if (this.thead != null && this.thead.getRowNumber() > 0) {
            return thead;
        }
        
        if (this.tbodies != null) {
            Iterator<TableSectionRenderer> ii = this.tbodies.iterator();
            while (ii.hasNext()) {
                TableSectionRenderer tsr = ii.next();
                if (tsr.getRowNumber() > 0) {
                    return tsr;
                }
            }
        }

        if (this.tfoot != null && tfoot.getRowNumber() > 0) {
            return tfoot;
        }
        
        return null;
    }
    
    public int bordersAndPadding() {
       // Evaluated with base 0, so it holds no percentage-relative value.
       return this.borderLeft(0) + borderRight(0) + paddingLeft(0) + paddingRight(0);
    }

    public int bordersPaddingAndSpacing() {
        // Separate mode adds one horizontal spacing per column gap and one per outer edge.
        // Example: 3 columns, spacing 2, give 8. Collapsed mode adds half of each side border
        // rounded up. Example: 3 and 2 give 2 + 1 = 3.
        if (!borderCollapse) {
            return this.borderLeft(0) + borderRight(0) + ((hBorderSpacing() * (numEffectiveCols() + 1))) + paddingLeft(0) + paddingRight(0);
        } else {
            return (borderLeft(0) + 1) / 2 + (borderRight(0) + 1) / 2;
        }
     
    }

    public int hBorderSpacing() {
        if (borderCollapse) return 0;
        return borderSpacingHorizontal(0);
    }
    
    public int vBorderSpacing() {
        if (borderCollapse) return 0;
        return borderSpacingVertical(0);
    }

    public void addColumnPosition(int i, float pos) {
        // Sized on first use to the sum of spans plus one right-edge slot. Positions are rounded
        // half up. Example: 10.5 is stored as 11.
        if (this.columnPos == null) {
            int eCols = 0;
            if (columns != null) {
                Iterator<ColumnStruct> ii = columns.iterator();
                while (ii.hasNext()) {
                    ColumnStruct s = ii.next();
                    eCols += s.span;
                }
            }
            this.columnPos = new int[eCols + 1];
        }
        this.columnPos[i] = (int) (pos + 0.5);
    }

    public int[] columnPositions() {
        return this.columnPos;
    }

    
    public Length width() {
        return this.getWidthObj();
    }
    

    public Document document() {
        return this.element.getDocument();
    }

    public ArrayList<TableSectionRenderer> sections() {
        // A new list in stacking order on each call; changing it does not change the table.
        ArrayList<TableSectionRenderer> sections = new ArrayList<TableSectionRenderer>();
        if (this.thead != null) {
            sections.add(this.thead);
        }
        if (this.tbodies != null) {
            sections.addAll(this.tbodies);
        }
        if (this.tfoot != null) {
            sections.add(this.tfoot);
        }
        
        return sections;
    }
    
    public ArrayList<TableRowRenderer> rows() {
        // Rows of all sections in stacking order, in a new list.
        ArrayList<TableRowRenderer> rows = new ArrayList<TableRowRenderer>();
        if (this.thead != null && this.thead.rows != null) {
            rows.addAll(this.thead.rows);
        }
        if (this.tbodies != null) {
            Iterator<TableSectionRenderer> ii = this.tbodies.iterator();
            while (ii.hasNext()) {
                ArrayList<TableRowRenderer> rr  = ii.next().rows;
                if (rr != null) rows.addAll(rr);
            }
        }
        if (this.tfoot != null) {
            if (tfoot.rows != null) rows.addAll(this.tfoot.rows);
        }

        return rows;
    }
    

    public StringBuilder dump(int mode, int indent) {

        StringBuilder res = new StringBuilder();

        // Produces output only when bit 8 of mode is set. Children are dumped one indent deeper,
        // followed by column positions, then each row's running top offset and the outer size.
        // Example: rows 10 and 20 high give "(0)(10)".
        if ((mode & 8) == 0) return res;

        StringBuilder indentString = getIndent(indent);


        Iterator<TableSectionRenderer> jj;
        
        res.append(indentString).append("<").append(this.element == null ? "anonymous" : (Object) this.element.getTag()).append("> x=")
                .append(this.offset.x()).append(", y=").append(this.offset.y())
                .append(", w=").append(this.outerWidth).append(", h=").append(this.getOuterHeight()).append("\n");
        
        if (this.captions != null) {
            for (TableCaptionRenderer caption : captions) {
                res.append(caption.dump(mode, indent + 1));
            }
        }

        if (this.colgroups != null) {
            Iterator<TableColgroupRenderer> ci = this.colgroups.iterator();
            while (ci.hasNext()) {
                TableColgroupRenderer tsr = ci.next();
                res.append(tsr.dump(mode, indent + 1));
            }
        }

        if (this.thead != null) {
            res.append(this.thead.dump(mode, indent + 1));
        }

        if (this.tbodies != null) {
            jj = this.tbodies.iterator();
            while (jj.hasNext()) {
                TableSectionRenderer tsr = jj.next();
                res.append(tsr.dump(mode, indent + 1));
            }
        }

        if (this.tfoot != null) {
            res.append(this.tfoot.dump(mode, indent + 1));
        }
        
        if (columnPos != null) {
            DecimalFormat df = new DecimalFormat("#.##");
            df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
            for (int i = 0; i < columnPos.length; i++) {
                res.append("[" + df.format(columnPos[i]) + "]");
            }
            res.append('\n');
        }
        
        ArrayList<TableRowRenderer> rows = rows();
        if (rows != null) {
            int h = 0;
            DecimalFormat df = new DecimalFormat("#.##");
            df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
            for (int i = 0; i < rows.size(); i++) {
                res.append("(" + df.format(h) + ")");
                h = h + rows.get(i).getHeight();
            }
            res.append("{" + (int) getOuterWidth() + "x" + getOuterHeight() + "}");
            res.append('\n');
        }

        return res;
    }
    
    @Override
    public boolean collapseBorders() {
        return this.borderCollapse;
    }

    public float nettoWidth() {
        return tableNettoWidth;
    }
    
    /**
     * Content width, in contrast to inherited width methods (which return outer width)
     */
    public float contentWidth() {
        return contentWidth;
    }

    /**
     * Content width is defined as width in contrast to overloaded methods, which
     * use outer width
     */
    public void setContentWidth(int width) {
        // A negative width is ignored. Outer width is content plus horizontal extent; the netto
        // width then takes off margins, borders, padding, spacing and collapsed extra space.
        if (width < 0) return;
        contentWidth = width;
        
        this.outerWidth = (int) contentWidth + horizontalExtent(availableWidth); 
        this.tableNettoWidth = this.outerWidth - marginLeft(availableWidth) - marginRight(availableWidth) - bordersPaddingAndSpacing() 
                - collapsedBorderExtraSpaceLeft - collapsedBorderExtraSpaceRight;
    }    

    @Override
    public void setWidth(int width) {
        // width is the border-box width: margins and collapsed extra space are added to make the
        // outer width. Example: 500 with 10 + 10 margins gives 520. A negative width is ignored.
        if (width < 0) return;
        this.outerWidth = width + marginLeft(availableWidth) + marginRight(availableWidth) + collapsedBorderExtraSpaceLeft + collapsedBorderExtraSpaceRight; 
        contentWidth = outerWidth - horizontalExtent(availableWidth); 
        this.tableNettoWidth = width 
                - bordersPaddingAndSpacing() - collapsedBorderExtraSpaceLeft - collapsedBorderExtraSpaceRight;
    }

    @Override
    public void setOuterWidth(int width) {
        // Unlike the other setters, this accepts any value, negative included.
        this.outerWidth = width; 
        this.contentWidth = width - horizontalExtent(availableWidth);
        this.tableNettoWidth = this.outerWidth - marginLeft(availableWidth) - marginRight(availableWidth) - bordersPaddingAndSpacing() - collapsedBorderExtraSpaceLeft - collapsedBorderExtraSpaceRight;
    }
    
    @Override
    public float getWidth() {
        // Reverses setWidth's outer-width sum, giving back the border-box width.
        return outerWidth - marginLeft(availableWidth) - marginRight(availableWidth) - collapsedBorderExtraSpaceLeft - collapsedBorderExtraSpaceRight;
    }


    @Override
    protected int paddingLeft(float base) {
        // Collapsed tables use no padding on any side.
        if (collapseBorders() && isTable()) return 0;
        return super.paddingLeft(base);
    }

    @Override
    protected int paddingRight(float base) {
        if (collapseBorders() && isTable()) return 0;
        return super.paddingRight(base);
    }

    @Override
    protected int paddingTop(float base) {
        if (collapseBorders() && isTable()) return 0;
        return super.paddingTop(base);
    }

    @Override
    protected int paddingBottom(float base) {
        if (collapseBorders() && isTable()) return 0;
        return super.paddingBottom(base);
    }
    
    public float getOuterWidth() {
        return this.outerWidth;
    }

    @Override
    protected int marginTop(float base) {
        // A negative base resolves against the content width and skips the rule below. Otherwise
        // the margin is dropped when the table is its parent's first child and the parent has no
        // top border or padding. The element must be an EmptyBlockElement for the cast.
        Length l = ((EmptyBlockElement) this.element).getMargins().top;
        int margin = l.computeIntValue(base < 0 ? contentWidth : base, element);
        
        if (base < 0) return margin;

        if (this.parent != null && parent.isTheFirstChild(this) && parent.borderTop(base) == 0 && parent.paddingTop(base) == 0) {
            margin = 0;
        }
        
        return margin;
    }

    @Override
    protected int marginBottom(float base) {
        // Same rule for the bottom: dropped when the table is the parent's last child and the
        // parent has no bottom border or padding.
        Length l = ((EmptyBlockElement) this.element).getMargins().bottom;
        int margin = l.computeIntValue(base < 0 ? contentWidth : base, element);
        
        if (base < 0) return margin;

        if (this.parent != null && parent.isTheLastChild(this) && parent.borderBottom(base) == 0 && parent.paddingBottom(base) == 0) {
            margin = 0;
        }
        
        return margin;
    }

    public void expandMarginLeft(float value, float base) {
        // The left value is rounded half up while the right value is truncated. Example: 2.6 gives
        // 3 on the left and 2 on the right. Content and netto widths are then re-derived from the
        // unchanged outer width.
        collapsedBorderExtraSpaceLeft = Math.max(collapsedBorderExtraSpaceLeft, (int) (value + 0.5f));
        contentWidth = outerWidth - horizontalExtent(availableWidth);
        tableNettoWidth = (int) (contentWidth + 0.5f);
    }

    
    public void expandMarginRight(float value, float base) {
        collapsedBorderExtraSpaceRight = Math.max(collapsedBorderExtraSpaceRight, (int) value);
        contentWidth = outerWidth - horizontalExtent(availableWidth);
        tableNettoWidth = (int) (contentWidth + 0.5f);
    }
    
    public void expandMarginTop(int value, float base) {
        // Adding 0.5 to an int and truncating gives the value itself, so only the Math.max rule
        // applies.
        collapsedBorderExtraSpaceTop = Math.max(collapsedBorderExtraSpaceTop, (int) (value + 0.5f));
    }
    
    public void expandMarginBottom(int value, float base) {
        collapsedBorderExtraSpaceBottom = Math.max(collapsedBorderExtraSpaceBottom, (int) (value + 0.5f));
    }

    public int getBaseline(Context context) {
        // Baseline of the first cell of the first row, moved by the table's vertical offset and
        // spacing. Without such a cell the whole outer height is used.
        TableRowRenderer firstRow = getRow(0);
        if (firstRow != null && firstRow.getEffectiveCell(0) != null) {
            if (firstRow != null && firstRow.getChildrenNumber() >= 1)
                return firstRow.getEffectiveCell(0).getBaseline(context) + verticalOffset(contentWidth) + vBorderSpacing();
        }
        return this.getOuterHeight();
    }
    
    @Override
    public float getX() {
        return this.x;
    }
    
    public int getOuterHeight() {
        // Includes the captions above and below, minus 1.
        return super.getOuterHeight() + captionHeightBefore + captionHeightAfter - 1;
    }

    @Override
    public void setX(float x) {
        this.x = x;
    }

    public int horizontalExtent(float base) {
        // In collapsed mode only the outer half of each side border counts, rounded up, plus
        // collapsed extra space; padding is left out.
        if (collapseBorders()) {
            return marginLeft(base) + marginRight(base) 
                   + (borderLeft(base) + 1) / 2 + (borderRight(base) + 1) / 2 + collapsedBorderExtraSpaceLeft + collapsedBorderExtraSpaceRight;
        }
        return  borderLeft(base) + borderRight(base) + paddingLeft(base) + paddingRight(base) + marginLeft(base) + marginRight(base);
    }
    
    protected int verticalExtent(float base) {
        if (collapseBorders()) {
            // Collapsed top border halves round up and bottom halves round down; both modes add 1.
            // Example: collapsed 3 and 3 give 2 + 1, plus margins, extra space and 1.
            return (borderTop(base) + 1) / 2 + borderBottom(base) / 2 
                    + collapsedBorderExtraSpaceTop + collapsedBorderExtraSpaceBottom + marginTop(base) +  marginBottom(base) + 1;
        }
        return borderTop(base) + borderBottom(base) + paddingTop(base) + paddingBottom(base) + marginTop(base) +  marginBottom(base) + 1;
    }

    protected int horizontalOffset(float base) {
        // Distance from the outer left edge to where content starts; it matches horizontalExtent's
        // left part.
        if (collapseBorders()) {
            return marginLeft(base) + (borderLeft(base) + 1)/2 + collapsedBorderExtraSpaceLeft;
        }
        return marginLeft(base) + borderLeft(base) + paddingLeft(base);
    }
    
    protected int verticalOffset(float base) {
        if (collapseBorders()) {
            return marginTop(base) + (borderTop(base) + 1)/2 + collapsedBorderExtraSpaceTop;
        }
        return marginTop(base) + borderTop(base) + paddingTop(base);
    }
    
    
    /*
     * the sum of space below the contents
     */
    protected int bottomExtent(float base) {
        // A collapsed bottom border of 1 counts fully; wider ones count half, rounded down.
        // Example: 5 gives 2, plus extra space.
        if (collapseBorders()) {
           int bb = borderBottom(base);
           return  (bb == 1? 1: bb/2) + collapsedBorderExtraSpaceBottom;
        }
        return borderBottom(base) + paddingBottom(base)+ vBorderSpacing();
    }
    
    
    public int recalcRowsNumber() {
        // Clears the cache so the count reflects rows added since the last count.
        rowsNumber = 0;
        return getRowsNumber();
    }
        
    public int getRowsNumber() {

        // A positive count is returned from cache. An empty table recounts on every call because 0
        // means not counted.
        if (this.rowsNumber > 0) {
            return this.rowsNumber;
        }
        
        if (this.thead != null && this.thead.rows != null) {
                this.rowsNumber += this.thead.rows.size();
        }

        if (this.tbodies != null) {
            Iterator<TableSectionRenderer> ii = this.tbodies.iterator();
            while (ii.hasNext()) {
                TableSectionRenderer n = ii.next();
                this.rowsNumber += (n.rows == null ? 0 : n.rows.size());
            }
        }

        if (this.tfoot != null && this.tfoot.rows != null) {
            this.rowsNumber += this.tfoot.rows.size();
        }

        return rowsNumber;
    }

    @Override
    public void assignToRow(RowRenderer row) {
        this.row = row;
    }

    public int getHeaderHeight(boolean newPage) {
        if (thead != null) {
            // A header always counts on the page where the table starts. On a new page it counts
            // as 0 when the element's own new-page header copy attribute is never. The height
            // includes vertical spacing.
            if (!newPage || element.style().getOwnAttribute("melvatro-new-page-table-header-copy") != CSSName.NEVER) {
                return thead.getHeight() + vBorderSpacing();
            }
        }
        return 0;
    }

    public boolean isHeaderRow(TableRowRenderer row) {
        if (thead == null) {
            return false;
        }
        return thead.contains(row);
    }
    
    public Context.StructTag getSectionType(TableSectionRenderer tableSectionRenderer) {
        // A section this table does not know is reported as TBody.
        if (thead == tableSectionRenderer) {
            return Context.StructTag.THead;
        }
        
        if (tbodies != null && tbodies.contains(tableSectionRenderer)) {
            return Context.StructTag.TBody;
        }

        if (tfoot == tableSectionRenderer) {
            return Context.StructTag.TFoot;
        }
        
        return Context.StructTag.TBody;
    }
    
    public char getFirstContentChar() {
        return ' ';
    }

}
