/*
 * Lays out, paginates and paints one table row whose cells are looked up by column in the parent
 * section's cell grid and positioned from the table's column offsets. Layout gives each cell its
 * spanned column width and takes the row height from cells spanning a single row. The rowspan
 * methods then stretch multi-row cells across the rows they cover. Page-break methods use cached
 * border widths, the rowspanned height and the row above to shift avoid-break rows past a break or
 * to record new breaks. Painting enters the row offset and each cell's column offset on the render
 * context, and every path leaves that context again before returning.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CSSName;
import com.melvatro.css.CSSValue;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.TableSectionRenderer.CellStruct;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.parser.HtmlConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TableRowRenderer extends BoxRenderer {
	/**
	 * Logical cells in the order added by addChild, including anonymous cells that wrap nested
	 * tables; null until the first child is accepted.
	 */
	ArrayList<TableCellRenderer> cells;
	/**
	 * Absolute row index across the whole table; subtracting section().firstRowNo gives the index
	 * into the section's grid and rows list.
	 */
	int rowno;

	/**
	 * Largest rowspan among cells owned by this row, raised by updateRowspans; values below 2 let
	 * the painting code skip the rowspanned-cell height checks.
	 */
	int maxRowspan;
	/**
	 * Growth of the row caused by cell content moving at page breaks, or -1 once the whole row has
	 * been shifted down onto the next page.
	 */
	int pageBreakShift;

	/**
	 * Lazy cache for the widest cell bottom border; -1 means not computed yet.
	 */
	private int maxBottomBorder = -1;
	private int maxTopBorder = -1;
	/**
	 * Cached height of this row plus every row covered by its rowspanned cells; -1 forces
	 * getRowspannedHeight to recompute it.
	 */
	private int maxRowspannedHeight = -1;
	
	/**
	 * Three-state cache for sharesCellsWithAboveRow: -1 unknown, 0 false, 1 true.
	 */
	private byte sharesCellsWithAboveCells = -1;
	
	private TableRowRenderer prevRow;

	public TableRowRenderer() {
		super(null);
	}

	public TableRowRenderer(Element element) {
		super(element);
	}

	/**
	 * Each owned cell, skipping slots covered by a colspan or rowspan, is laid out against a
	 * container width summed from column positions. For example, with columnPos {0,100,250,400}, a
	 * two-column cell at j=0 gets 250 minus the horizontal spacing, because it does not end at the
	 * last column. Under collapsed borders the last cell gets one extra pixel instead. The
	 * context's cannotStretch flag and container width are set only for the cell's layout call and
	 * then restored. Only single-row cells set the row height, since rowspanned cells are sized
	 * later by the rowspan methods.
	 */
	public RStatus layout(ReflowPhase phase) throws IOException{
		maxRowspannedHeight = -1;		
		Context ctx = getContext();
		float hsp = table().hBorderSpacing();
		int w = 0;
		height = 0;
			
		adjustBoxSizes(ctx,(float)0.0,(float)0.0,false);

		int before = (ctx.pageBreaks == null) ? 0 : ctx.pageBreaks.size(); 
		for (int j = 0; j < table().numEffectiveCols(); j++){
			CellStruct cs = section().cellAt(rowno - section().firstRowNo, j);
			TableCellRenderer cell = cs.primaryCell();
			if (cell != null && cell.getParent() == this && !cs.inColSpan && !cs.inRowSpan){
				w = 0;
				for (int c = 0; c < cell.colSpan(); c++){
					w += table().columnPos[j + c + 1] - table().columnPos[j + c];
				}
				if (j + cell.colSpan() < table().columnPos.length - 1){
					w -= hsp;
				} else
				if (collapseBorders()){
					w += 1;
				}
				// Skips the rest of this cell's spanned columns so they are not handled as
				// separate slots.
				j += cell.colSpan() - 1;
					
				boolean noStretch = ctx.cannotStretch;
				ctx.cannotStretch = true;
				ctx.setNewContainerWidth(w);
				cell.layout(phase);
				ctx.resetNewContainerWidth();
				ctx.cannotStretch = noStretch;
				cell.setOuterWidth(w);
				if (cell.rowSpan() == 1){
					height = Math.max(height, cell.getOuterHeight());
				}							
			}				
		}
		// If cell layout added page breaks, the table is flagged so it knows its children carry
		// breaks.
		int after = (ctx.pageBreaks == null) ? 0 : ctx.pageBreaks.size();
		if (after > before){
			table().pageBrokenChildren = true;
		}
		setCellHeights();
		checkForPageBreaks(ctx);
		return RStatus.OK;
	}
	
	public void getDestinationRenderers(Map<String, Renderer> results){
		if (cells == null) return;
		for (Iterator<TableCellRenderer> iter = cells.iterator(); iter.hasNext();) {
			TableCellRenderer cell = iter.next();
			testForDestinations(results, cell);
			cell.getDestinationRenderers(results);
		}
	}
	
	/**
	 * Turns page-break-before and page-break-after on the row element into assigned breaks,
	 * treating left and right like always. If both are set, only the after break is added. Under
	 * collapsed borders the break is shifted by half of the relevant bottom border, for example 2
	 * for a 5-pixel border, so the border is not split across pages.
	 */
	@Override
	protected RStatus checkForPageBreaks(Context ctx) {
		if (element == null) return RStatus.OK;
       Context.PageBreakRef pbreak = null;
       TableRowRenderer above = getRowAbove();
       
		int shift1 = table().collapseBorders() ? (above != null && above.getMaxBottomBorder() > 0 ? above.getMaxBottomBorder() / 2 : 0) : 0;
		int shift3 = table().collapseBorders() ? (getMaxBottomBorder() > 0 ? getMaxBottomBorder() /2 : 0) : 0;
        CSSValue before = element.pageBreakBeforeObj();
        if (before == CSSName.ALWAYS) {
      	   pbreak = createAssignedPageBreak(true, shift1);
        }else if (before == CSSName.LEFT) {
       	   pbreak = createAssignedPageBreak(true, shift1);
        }else if (before == CSSName.RIGHT) {
       	   pbreak = createAssignedPageBreak(true, shift1);
        }
        CSSValue after = element.pageBreakAfterObj();
        if (after == CSSName.ALWAYS) {
      	   pbreak = createAssignedPageBreak(false, shift3);
        }else if (after == CSSName.LEFT) {
       	   pbreak = createAssignedPageBreak(false, shift3);
        }else if (after == CSSName.RIGHT) {
       	   pbreak = createAssignedPageBreak(false, shift3);
        }
		if (pbreak != null) {
			ctx.addPageBreak(pbreak);
		}
		return RStatus.OK;
	}

	/**
	 * Lets the row react to a page break at pbObj's offset, returning the context's break count.
	 * Rows ending more than 20 units above the break are left alone. Rows that avoid breaks, force
	 * a break before, or are page-break rows may be moved down as a whole so they start just past
	 * the break, below the repeated header and the border extent. Otherwise each owned cell
	 * realigns its own content, and the row height and single-row cell heights are refreshed when
	 * any cell grew.
	 */
	public int alignContentToPageBreaks(Context.PageBreakRef pbObj) throws IOException {

		TargetRenderContext ctx = (TargetRenderContext) getContext();
		ctx.enterContainer(offset);
		int sav = height;
		float yy = ctx.getAbsYOffset();
		int pBreak = pbObj.getOffset();
		int rowspHeight = getRowspannedHeight();
		if (yy + rowspHeight < pBreak - 20) {
			ctx.exitContainer();
			return ctx.pageBreaksCount();
		}

		if ((isAvoidPageBreak() || element.style().getAttribute("page-break-before") == CSSName.ALWAYS || this instanceof TablePageBreakRowRenderer)) {
			// Repeated header height is kept only for avoid-break rows that share no cells with
			// the row above, and only while the header fills at most four fifths of a page;
			// otherwise the row is placed right at the break.
			int hh = table().getHeaderHeight(true);
			if (!isAvoidPageBreak() || sharesCellsWithAboveRow() || hh > ctx.getPageHeight() * 4F / 5F) {
				hh = 0;
			}
			if (pbObj.originatedByChildOf(this)) {

				// A break at the top that one of this row's own cells produced, with a repeated
				// header, only marks the row as shifted and forces the page offsets to be
				// recomputed, except on the first body row.
				if (pbObj.attachedToTop && hh > 0 && this != table().getFirstNonHeaderRow()) {
					pageBreakShift = -1;
					ctx.exitContainer();
					ctx.forcePageOffsetRecalc();
					pbObj.recalcOffset();
					return ctx.pageBreaksCount();
				}
			} else {
				int extent = 0;
				// A bottom break from the row above moves this row's top to break plus header plus
				// extent, with no check of the row's height.
				if (!pbObj.attachedToTop && pbObj.originator == getRowAbove()) {
					offset.shiftY(pBreak - yy + hh + calcExtent(pbObj));
					pageBreakShift = -1;
					ctx.exitContainer();
					ctx.forcePageOffsetRecalc();
					return ctx.pageBreaksCount();
				}
				// Row straddles the break, fits on one page together with the header, and does not
				// start further than its border extent below the break: it is moved down as a
				// whole.
				if (pBreak < yy + rowspHeight && rowspHeight + hh < ctx.getPageHeight() && pBreak >= yy - (extent = calcExtent(pbObj))) {
					offset.shiftY(pBreak - yy + hh + extent);
					pageBreakShift = -1;
					ctx.exitContainer();
					ctx.forcePageOffsetRecalc();
					return ctx.pageBreaksCount();
				}
			}
		}

		for (int j = 0; j < table().numEffectiveCols(); j++) {
			CellStruct cs = section().cellAt(rowno - section().firstRowNo, j);
			TableCellRenderer cell = cs.primaryCell();
			if (cell != null && cell.getParent() == this && !cs.inRowSpan) {
				int heightBefore = cell.getOuterHeight();
				cell.alignContentToPageBreaks(pbObj);
				int heightAfter = cell.getOuterHeight();
				if (heightAfter != heightBefore) {
					// Adds this cell's growth to the shift already seen: with before 50, after 70
					// and a previous shift of 0, the shift becomes 20.
					pageBreakShift = heightAfter - (heightBefore - pageBreakShift);
				}
				if (cell.rowSpan() == 1) {
					height = Math.max(height, heightAfter);
				}
			}
		}
		if (sav != height) {
			maxRowspannedHeight = -1;
			// Height changed, so the cached rowspanned height is dropped and single-row cells are
			// stretched without touching their vertical alignment offsets.
			setCellHeights(true);
		}

		ctx.exitContainer();
		return ctx.pageBreaksCount();
	}
	
	/**
	 * Gap between a page break and this row's content. With separate borders it is the vertical
	 * border spacing. With collapsed borders it is half the widest top border rounded up, reduced
	 * for thin borders and kept at zero or more: 4 gives 2, 3 gives 2, 2 gives 1-1=0, and 1 gives
	 * 0. A zero extent becomes the full top border width when the break is a bottom break of the
	 * row above and this row shares cells with it.
	 */
	public int calcExtent(Context.PageBreakRef pbObj){
		int extent = 0;
		int mtb = getMaxTopBorder();
		if (collapseBorders()){
			extent = (mtb - 1) / 2 + 1;
			if (mtb < 3){
				extent -= 3 - mtb;
				if (extent < 0) extent = 0;
			}			
			if (extent == 0 && pbObj.originator == getRowAbove() && !pbObj.attachedToTop && sharesCellsWithAboveRow()){
				extent = mtb;
			}
		} else {
			int vsp = table().vBorderSpacing();
			extent = vsp;
		}
		return extent;
	}
	
	/**
	 * True when any column slot of this row is empty, belongs to another row, or is covered by a
	 * rowspan from above, so the row cannot be moved separately from the rows above it. The answer
	 * is cached for the life of the renderer.
	 */
	private boolean sharesCellsWithAboveRow(){
		if (sharesCellsWithAboveCells >= 0){
			return sharesCellsWithAboveCells > 0;
		}
		for (int j = 0; j < table().numEffectiveCols(); j++){
			CellStruct cs = section().cellAt(rowno - section().firstRowNo, j);
			TableCellRenderer cell = cs.primaryCell();
			if (cell == null || cell.getParent() != this ||  cs.inRowSpan){
				sharesCellsWithAboveCells = 1;
				return true;
			}
		}
		sharesCellsWithAboveCells = 0;
		return false;		
	}
	
	public boolean isHeaderRow(){
		return table().isHeaderRow(this);
	}
	
	/**
	 * Only breaks at the top are redirected: such a break becomes a bottom break of the row above,
	 * skipping page-break rows. On the first row of the table it is handed to the section instead.
	 */
	public Context.PageBreakRef createAssignedPageBreak(boolean atTop, int extent) {
		if (!atTop) return super.createAssignedPageBreak(atTop, extent); 
		TableRowRenderer rowAbove = getRowAbove();
		if (rowAbove != null){
			return rowAbove.createAssignedPageBreak(false, extent);
		}
		return section().createAssignedPageBreak(atTop, extent);
	}

	/**
	 * Height this row occupies together with the rows its own rowspanned cells cover, cached until
	 * reset. For example, row 3 of height 20 with a cell spanning three rows, and rows 4 and 5 of
	 * heights 15 and 10, gives 45. Rows the table cannot return are skipped.
	 */
	int getRowspannedHeight() {
		if (maxRowspannedHeight >= 0)
			return maxRowspannedHeight;

		maxRowspannedHeight = getHeight();

		int nef = table().numEffectiveCols();
		int maxRow = rowno;
		int r = rowno - section().firstRowNo;
		for (int t = 0; t < nef; t++) {

			CellStruct ncs = section().cellAt(r, t);
			if (ncs != null) {
				if (ncs.primaryCell() != null) {
					if (ncs.primaryCell().getParent() == this) {
						maxRow = Math.max(maxRow, rowno + ncs.primaryCell().rowSpan() - 1);
					}
				}
			}
		}

		if (rowno != maxRow) {
			for (int i = rowno + 1; i <= maxRow; i++) {
				TableRowRenderer rr = table().getRow(i);
				if (rr != null) {
					maxRowspannedHeight += rr.getHeight();
				}
			}
		}
		return maxRowspannedHeight;
	}	
	

	/**
	 * Searches the page window that starts at top with height pheight for automatic breaks. Rows
	 * ending more than 20 units above the window, or starting more than a page below it, are
	 * skipped. An avoid-break row that would cross the window's bottom gets one top break, added
	 * once, and returns RStatus(1, ctx) to report it. In all other cases each cell searches its
	 * own content.
	 */
	public RStatus findAutoPageBreaks(List<Context.PageBreakRef> pbreaks, int top, int pheight) throws IOException {
		RStatus status = RStatus.OK;
		TargetRenderContext ctx = (TargetRenderContext) getContext();
		ctx.enterContainer(offset);
		int rowspHeight = getRowspannedHeight();
		float y = ctx.getAbsYOffset();
		if (y + rowspHeight < top - 20) {
			ctx.exitContainer();
			return status;
		}
		if (y > top + ctx.getPageHeight()) {
			ctx.exitContainer();
			return status;
		}
		
		if (isAvoidPageBreak()){
			TableRowRenderer above = getRowAbove();
			int hh = table().getHeaderHeight(false);
			// Repeated header counts only if it takes at most four fifths of the page; when
			// counted, one vertical spacing is added.
			if (hh > ctx.getPageHeight() * 4F / 5F) {
				hh = 0;
			}
			if (hh > 0){
				hh += table().vBorderSpacing();
			}
			
			int mbb = (above != null ? above.getMaxBottomBorder() : 0);
			int abh = (above != null ? above.getHeight() : 0);			
			// Collapsed borders shift the break below half of the upper row's bottom border,
			// rounded up, plus one: a 3-pixel border gives 3.
			int shift = table().collapseBorders() ? (mbb > 0 ? (mbb + 1) / 2 + 1  : 0) : 0;
			// A row tied to the rows above needs only its own height on the new page; an
			// independent row needs its full rowspanned height plus the repeated header.
			int minimalHeight = (sharesCellsWithAboveRow() ? getHeight() : rowspHeight + hh);

			// A break is wanted when the row does not start the body with a page-filling height,
			// and either its span passes the window's bottom or it begins inside the window and
			// its minimal height does not fit. Rows that share cells only qualify when they fit on
			// one page.
			if ((!(minimalHeight >= ctx.getPageHeight() && this == table().getFirstNonHeaderRow())
						&& (	y + rowspHeight > top + pheight
								|| (y - abh < top && y + minimalHeight > top + pheight)
							)
						&& (!sharesCellsWithAboveRow() || minimalHeight < ctx.getPageHeight()))){
				Context.PageBreakRef pbr;
				boolean alreadyThere = false;
				// On the first body row the break goes before the whole table; an offset of 0 is
				// read as the table already starting a page, so no break is added.
				if (this == table().getFirstNonHeaderRow()){
					pbr = table().createAssignedPageBreak(true, 0);
					if (pbr.getOffset() == 0){
						alreadyThere = true;
					}
				} else {
					pbr = createAssignedPageBreak(true, shift);
				}
				// A break with the same originator and side, already collected here or in the
				// context, is not added again; this keeps repeated passes from stacking breaks.
				for (Context.PageBreakRef p : pbreaks) {
					if (p.originator == pbr.originator && p.attachedToTop == pbr.attachedToTop) {
						alreadyThere = true;
					}
				}
				if (!alreadyThere){
					for (Context.PageBreakRef p : ctx.pageBreaks) {
						if (p.originator == pbr.originator && p.attachedToTop == pbr.attachedToTop) {
							alreadyThere = true;
						}
					}					
				}
				if (!alreadyThere){
					pbreaks.add(pbr);

					ctx.exitContainer();
					table().childAvoidsPageBreak = true;
					return new RStatus(1, ctx);
				}
			}
		}
		
		int before = pbreaks.size();
		for (int j = 0; j < table().numEffectiveCols(); j++) {
			CellStruct cs = section().cellAt(rowno - section().firstRowNo, j);
			TableCellRenderer cell = cs.primaryCell();
			if (cell != null && !cs.inColSpan && !cs.inRowSpan) {
				RStatus res = cell.findAutoPageBreaks(pbreaks, top, pheight);
				if (res != RStatus.OK) {
					status = res;
				}
			}
		}
		int after = pbreaks.size();
		if (after > before){
			table().pageBrokenChildren = true;
		}
		ctx.exitContainer();
		return status;
	}

	/**
	 * Content starts below half of the widest top border in the row, plus the row's own top border
	 * and padding.
	 */
	protected int verticalOffset(float base) {
		return getMaxTopBorder() / 2 + borderTop(base) + paddingTop(base);
	}

	public int getAbsVerticalPosition() {
		return (int) (offset != null ? offset.y() : 0) + section().getAbsVerticalPosition();
	}

	public int getAbsHorizontalPosition() {
		return (int) (offset != null ? offset.x() : 0) + section().getAbsHorizontalPosition();
	}

	public void setRowno(int rowno) {
		this.rowno = rowno;
	}
	
	public void setCellHeights() {
		setCellHeights(false);
	}

	/**
	 * Gives every owned single-row cell the row height. Unless omitValign is set, middle and
	 * bottom aligned cells get their content offset recomputed: a 100-high cell with 60 of content
	 * gets 20 for middle and 40 for bottom.
	 */
	public void setCellHeights(boolean omitValign) {

		for (int j = 0; j < table().numEffectiveCols(); j++) {
			CellStruct cs = section().cellAt(rowno - section().firstRowNo, j);
			TableCellRenderer cell = cs.primaryCell();
			if (cell != null && cell.getParent() == this && !cs.inColSpan && !cs.inRowSpan) {
				if (cell.rowSpan() == 1) {
					cell.setOuterHeight(height);
					if (!omitValign){
						if (cell.alignedMiddle()) {
							cell.valignOffset = (int) (cell.height - cell.contentHeight) / 2;
						} else if (cell.alignedBottom()) {
							cell.valignOffset = (int) (cell.height - cell.contentHeight);
						}
					}
				}
			}
		}
	}
	
	public void updateRowspans(){
		updateRowspans(false);
	}
	
	/**
	 * The first pass records the tallest outer height for each rowspan value among this row's
	 * cells. The second measures the distance from this row's top to the bottom of the last
	 * covered row, with the end clamped to the section. When that distance is shorter than the
	 * recorded height, the section spreads the shortfall plus one over the covered rows, and the
	 * cell takes the new distance. With a distance of 80 and a recorded height of 100, 21 units
	 * are spread.
	 */
	public void updateRowspans(boolean omitValign) {
		HashMap<Integer, Integer> maxs = null;
		int nec = table().numEffectiveCols();
		for (int j = 0; j < nec; j++) {
			CellStruct cs = section().cellAt(rowno - section().firstRowNo, j);
			TableCellRenderer cell = cs.primaryCell();
			if (cell != null && cell.getParent() == this && !cs.inColSpan && !cs.inRowSpan) {
				if (cell.rowSpan() >= 2) {
					maxRowspan = Math.max(maxRowspan, cell.rowSpan());
					if (maxs == null){
						maxs =	new HashMap<Integer, Integer>();		
					}
					int currentHeight = cell.getOuterHeight();
					Integer max = maxs.get(cell.rowSpan());
					if (max == null) max = 0;
					currentHeight = Math.max(max, currentHeight);
					maxs.put(cell.rowSpan(), currentHeight);
				}
			}
		}
for (int j = 0; j < nec; j++) {
	CellStruct cs = section().cellAt(rowno - section().firstRowNo, j);
	TableCellRenderer cell = cs.primaryCell();
	if (cell != null && cell.getParent() == this && !cs.inColSpan && !cs.inRowSpan) {
		if (cell.rowSpan() >= 2) {
			maxRowspan = Math.max(maxRowspan, cell.rowSpan());
			int endIdx = Math.min(section().rows.size() - 1, rowno - section().firstRowNo + cell.rowSpan() - 1);
			TableRowRenderer endRow = section().rows.get(endIdx);
			int y1 = getAbsVerticalPosition();
			int y2 = endRow.getAbsVerticalPosition() + endRow.getHeight();
			int newHeight = y2 - y1;
			int currentHeight = maxs == null ? 0 : maxs.get(cell.rowSpan());
			if (newHeight < currentHeight){
				section().distributeRowspanHeight(rowno - section().firstRowNo, endIdx, (currentHeight - newHeight) + 1);
				int bottom = endRow.getAbsVerticalPosition() + endRow.getHeight();
				newHeight = bottom - y1;
				cell.setOuterHeight(newHeight);				
			} else {
				cell.setOuterHeight(y2 - y1);
			}
			if (!omitValign){
				if (cell.alignedMiddle()) {
					cell.valignOffset = (int) (cell.height - cell.contentHeight) / 2;
				} else if (cell.alignedBottom()) {
					cell.valignOffset = (int) (cell.height - cell.contentHeight);
				}
			}
		}
	}
}

	}
	
	/**
	 * Appends the grid slots of this row's own cells spanning two or more rows to the caller's
	 * list and returns that same list.
	 */
	public ArrayList<CellStruct> getRowspans(ArrayList<CellStruct> rowspans){
		for (int j = 0; j < table().numEffectiveCols(); j++) {
			CellStruct cs = section().cellAt(rowno - section().firstRowNo, j);
			TableCellRenderer cell = cs.primaryCell();
			if (cell != null && cell.getParent() == this && !cs.inColSpan && !cs.inRowSpan) {
				if (cell.rowSpan() >= 2) {
					rowspans.add(cs);
				}
			}
		}		
		return rowspans;
	}
	
	/**
	 * Compares each rowspanned cell with the distance to the bottom of its last covered row. A
	 * taller cell moves that end row down by the difference and refits earlier rowspanned cells of
	 * this row to their current span. A shorter one is stretched to the span. A row of zero height
	 * takes the tallest such cell's height, and the section grows by the same amount.
	 */
	public void updateRowspanHeights() {
		int mheight = -1;
		for (int j = 0; j < table().numEffectiveCols(); j++) {
			CellStruct cs = section().cellAt(rowno - section().firstRowNo, j);
			TableCellRenderer cell = cs.primaryCell();
			if (cell != null && cell.getParent() == this && !cs.inColSpan && !cs.inRowSpan) {
				if (cell.rowSpan() >= 2) {
					mheight = Math.max(mheight, cell.getOuterHeight());
					int endIdx = Math.min(section().rows.size() - 1, rowno - section().firstRowNo + cell.rowSpan() - 1);
					TableRowRenderer endRow = section().rows.get(endIdx);
					int y1 = getAbsVerticalPosition();
					int y2 = endRow.getAbsVerticalPosition() + endRow.getHeight();
					int diff = cell.getOuterHeight() - (y2 - y1);
					if (diff > 0){
						endRow.offset.shiftY(diff);
						for (int h = 0; h < j; h++){
							cs = section().cellAt(rowno - section().firstRowNo, h);
							cell = cs.primaryCell();
							if (cell != null && cell.getParent() == this && !cs.inColSpan && !cs.inRowSpan) {
								if (cell.rowSpan() >= 2) {
									endIdx = Math.min(section().rows.size() - 1, rowno - section().firstRowNo + cell.rowSpan() - 1);
									endRow = section().rows.get(endIdx);
									y1 = getAbsVerticalPosition();
									y2 = endRow.getAbsVerticalPosition() + endRow.getHeight();
									int ndiff = height - (y2 - y1);
									if (ndiff < 0){
										cell.setOuterHeight(y2 - y1);
									}
								}
							}
						}
					} else {
						cell.setOuterHeight(y2 - y1);
					}
				}
			}
		}

		if (height == 0 && mheight > height){
			if (mheight - height > 0){
				section().setHeight(section().getHeight() + (mheight - height));
			}
			setHeight(mheight);
		}	
	}
	
	/**
	 * Only stretches rowspanned cells whose spanned rows have become taller than the cell; it
	 * never shrinks a cell.
	 */
	public void alignRowspanHeights() {
		for (int j = 0; j < table().numEffectiveCols(); j++) {
			CellStruct cs = section().cellAt(rowno - section().firstRowNo, j);
			TableCellRenderer cell = cs.primaryCell();
			if (cell != null && cell.getParent() == this && !cs.inColSpan && !cs.inRowSpan) {
				if (cell.rowSpan() >= 2) {
					int endIdx = Math.min(section().rows.size() - 1, rowno - section().firstRowNo + cell.rowSpan() - 1);
					TableRowRenderer endRow = section().rows.get(endIdx);
					int y1 = getAbsVerticalPosition();
					int y2 = endRow.getAbsVerticalPosition() + endRow.getHeight();
					int diff = (y2 - y1) - cell.getOuterHeight();
					if (diff > 0){
						cell.setOuterHeight(y2 - y1);
					}
				}
			}
		}
	}
	
	
	/**
	 * Grows the row by dif and refits its single-row cells, including their alignment offsets.
	 */
	public void expandHeight(int dif){
		height += dif;
		setCellHeights();
	}

	/**
	 * Widest top border over every cell stacked in each occupied slot, cached in the field,
	 * combined with the row's own top border, which is not cached. A row with no qualifying cells
	 * leaves the cache at -1, so the scan runs again on each call.
	 */
	public int getMaxTopBorder() {
		if (maxTopBorder >= 0)
			return maxTopBorder;
		for (int j = 0; j < table().numEffectiveCols(); j++) {
			CellStruct cs = section().cellAt(rowno - section().firstRowNo, j);
			TableCellRenderer cell = cs.primaryCell();
			if (cell != null && !cs.inColSpan) {
				for (TableCellRenderer borderCell : cs.cells){
					maxTopBorder = (Math.max(maxTopBorder, borderCell.borderTop(contentWidth)));
				}
			}
		}
		return Math.max(maxTopBorder, borderTop(contentWidth));
	}

	/**
	 * Same scan as getMaxTopBorder for bottom borders.
	 */
	public int getMaxBottomBorder() {
		if (maxBottomBorder >= 0)
			return maxBottomBorder;
		for (int j = 0; j < table().numEffectiveCols(); j++) {
			CellStruct cs = section().cellAt(rowno - section().firstRowNo, j);
			TableCellRenderer cell = cs.primaryCell();
			if (cell != null && !cs.inColSpan) {
				for (TableCellRenderer borderCell : cs.cells){
					maxBottomBorder = (Math.max(maxBottomBorder, borderCell.borderBottom(contentWidth)));
				}
			}
		}
		return Math.max(maxBottomBorder, borderBottom(contentWidth));
	}
	
	/**
	 * Reports whether nothing of this row lands on the current page, using the same visibility
	 * tests as render. It is true when the row lies entirely above the page, or starts at or below
	 * the page bottom outside by-page markup. It is false as soon as the row has a border, a
	 * background color with nonzero alpha, a background image, or any visible cell that prints.
	 */
	public boolean doesNotPrintToPage() throws IOException {
		boolean status = true;
		TargetRenderContext ctx = (TargetRenderContext) getContext();
		ctx.enterContainer(offset);
		LayoutPoint pos = ctx.getOffsetOnPage();
		
		int maxCellHeight = 0;
		if (maxRowspan > 1) {
			for (int j = 0; j < table().numEffectiveCols(); j++) {
				CellStruct cs = section().cellAt(rowno - section().firstRowNo, j);
				TableCellRenderer cell = cs.primaryCell();
				if (cell != null) {
					if (cell.getParent() == this && !cs.inColSpan && !cs.inRowSpan) {
						maxCellHeight = Math.max(maxCellHeight, cell.getHeight());
					}
				}
			}
		}
		if (pos.y() + Math.max(maxCellHeight, getHeight()) <= 0) {
			ctx.exitContainer();
			return status;
		}

		if (!ctx.isByPageMarkup() && pos.y() + getMaxTopBorder() >= ctx.getPageHeight()) {
			ctx.exitContainer();
			return status;
		}

		if ((pos.y() + height < 0) && maxRowspan < 2) {
			ctx.exitContainer();
			return status;
		}
		if (hasBorder()) {
			ctx.exitContainer();
			return false;
		}
		
		Color c = element.style().getOwnColorAttributeValue("background-color", null); 
				
		if (c != null && c.alpha > 0) {
			ctx.exitContainer();
			return false;
		}
        if (element.style().getAttribute("background-image") != null){
			ctx.exitContainer();
			return false;
        }		
		
		
		
		boolean rtl = getElement().isRTL();
		for (int j = 0; j < table().numEffectiveCols(); j++) {
			CellStruct cs = section().cellAt(rowno - section().firstRowNo, j);
			TableCellRenderer cell = cs.primaryCell();
			if (cell != null && cell.getParent() == this && !cs.inColSpan && !cs.inRowSpan) {
				if (pos.y() + cell.getHeight() < 0){
					continue;
				}
				// In right-to-left rows columns are mirrored: the cell starts at the table's inner
				// width minus its column position minus its width.
				float x = rtl ? table().nettoWidth() - table().columnPos[j] - cell.getWidth() : table().columnPos[j]; 
				LayoutPoint shiftInRow = new LayoutPoint(x, 0);
				ctx.enterContainer(shiftInRow);
				boolean res = cell.doesNotPrintToPage();
				ctx.exitContainer();
				if (!res) {
					status = res;
					break;
				}
			}
		}
		ctx.exitContainer();
		return status;
	}	

	/**
	 * Paints the row at its offset, stretched to the table's content width. Rows above the page
	 * are skipped; a row starting below the page bottom returns a status built from the context
	 * instead of OK. Tagged output wraps the cells in a row structure, or in a list item for
	 * table-of-contents tables, only while no border pass is active. The first non-OK cell status
	 * is kept, and row borders are drawn after the cells.
	 */
	public RStatus render() throws IOException {
		RStatus status = RStatus.OK;
		TargetRenderContext ctx = (TargetRenderContext) getContext();
		setOuterWidth((int) table().contentWidth());
		ctx.enterContainer(offset);
		LayoutPoint pos = ctx.getOffsetOnPage();
		int maxCellHeight = 0;
		if (maxRowspan > 1) {
			for (int j = 0; j < table().numEffectiveCols(); j++) {
				CellStruct cs = section().cellAt(rowno - section().firstRowNo, j);
				TableCellRenderer cell = cs.primaryCell();
				if (cell != null) {					
					if (cell.getParent() == this && !cs.inColSpan && !cs.inRowSpan) {
						maxCellHeight = Math.max(maxCellHeight, cell.getHeight());
					}
				}
			}
		}
		if (pos.y() + Math.max(maxCellHeight, getHeight()) <= 0) {
			ctx.exitContainer();
			return status;
		}
		float opacity = element.style().getFloatAttributeValue("opacity", 1.0f);

		if (!ctx.isByPageMarkup() && pos.y() + getMaxTopBorder() >= ctx.getPageHeight()) {
			status = new RStatus(ctx);
			ctx.exitContainer();
			return status;
		}

		if ((pos.y() + height < 0) && maxRowspan < 2) {
			ctx.exitContainer();
			return status;
		}
		if (opacity < 1.0f) {
			ctx.setOpacity(opacity);
		}		
		
		if (cells != null && !cells.isEmpty()) {
			// The same test guards the closing call below, so every start has a matching end.
			if (isTaggedOutput(ctx) && ctx.borderToPrint <= 0){
				if (table().getElement().getTag() != HtmlConstants.TOC){
					ctx.startRow(null, null, false, false, isHeaderRow(), getTitle(ctx), getOuterWidth(), getOuterHeight(), getLang(), null);
				} else {
					ctx.startListItem(-3, false, "", -1, getTitle(ctx), getOuterWidth(), getOuterHeight(), getLang(), "TOC");
				}
			}
		}
		boolean rtl = getElement().isRTL();
		for (int j = 0; j < table().numEffectiveCols(); j++) {
			CellStruct cs = section().cellAt(rowno - section().firstRowNo, j);
			TableCellRenderer cell = cs.primaryCell();
			if (cell != null && cell.getParent() == this && !cs.inColSpan && !cs.inRowSpan) {
				if (pos.y() + cell.getHeight() < 0){
					continue; 
				}
				float x = rtl ? table().nettoWidth() -  table().columnPos[j] - cell.getWidth() : table().columnPos[j];
				LayoutPoint shiftInRow = new LayoutPoint(x, 0);
				ctx.enterContainer(shiftInRow);
				RStatus res = cell.render();
				ctx.exitContainer();
				if (res != RStatus.OK && status == RStatus.OK) {
					status = res;
				}
			}
		}
		if (cells != null && !cells.isEmpty()) {
			if (isTaggedOutput(ctx) && ctx.borderToPrint <= 0){
				if (table().getElement().getTag() != HtmlConstants.TOC){
					ctx.endRow();
				} else {
					ctx.endListItem(null, false);
				}
			}
		}
			
		if (cells != null) {
			drawBorders(ctx);
		}
		if (opacity < 1.0f) {
			ctx.resetOpacity();
		}
		ctx.exitContainer();
		return status;
	}

	/**
	 * Paints only the row background, with the element's opacity, and skips work when the border
	 * pass counter is above 1 or the row lies off the page. Cells are not painted here.
	 */
	public RStatus prefillBackground(TargetRenderContext ctx) throws IOException {
		RStatus status = RStatus.OK;
		if (ctx.borderToPrint > 1) return status;
		setOuterWidth((int) table().contentWidth());
		ctx.enterContainer(offset);
		LayoutPoint pos = ctx.getOffsetOnPage();
		int maxCellHeight = 0;
		if (maxRowspan > 1) {
			for (int j = 0; j < table().numEffectiveCols(); j++) {
				CellStruct cs = section().cellAt(rowno - section().firstRowNo, j);
				TableCellRenderer cell = cs.primaryCell();
				if (cell != null) {					
					if (cell.getParent() == this && !cs.inColSpan && !cs.inRowSpan) {
						maxCellHeight = Math.max(maxCellHeight, cell.getHeight());
					}
				}
			}
		}
		if (pos.y() + Math.max(maxCellHeight, getHeight()) <= 0) {
			ctx.exitContainer();
			return status;
		}
		if (!ctx.isByPageMarkup() && ctx.getYOffsetOnPage() + 1 > ctx.getPageHeight()) {
			ctx.exitContainer();
			return status;
		}
		float opacity = element.style().getFloatAttributeValue("opacity", 1.0f);
		if (opacity < 1.0f) {
			ctx.setOpacity(opacity);
		}		

		if (cells != null) {
			fillBackground(ctx);
		}
		if (opacity < 1.0f) {
			ctx.resetOpacity();
		}		
		ctx.exitContainer();
		return status;
	}
	
	/**
	 * Accepts a cell, wraps a nested table in a new anonymous cell, or hands a page-break renderer
	 * to the section, swapping it with the section's last child. Hidden or other renderers are
	 * rejected with null. Under collapsed borders each shared edge is balanced by adding half the
	 * width difference, rounded up, to the thinner side's padding, or to the table's margin at the
	 * outer edge. For example, a cell left border of 1 against a previous right border of 4 adds 2
	 * to the cell's left padding.
	 */
	public Renderer addChild(Renderer renderer) {
		if (renderer != null && renderer.element.getDisplayType() != CSSName.NONE) {
			if (cells == null) {
				cells = new ArrayList<TableCellRenderer>();
			}
			TableCellRenderer cell;
			if (renderer instanceof TableCellRenderer) {
				cell = (TableCellRenderer) renderer;
				cells.add(cell);
				renderer.setParent(this);
				TableSectionRenderer section = section();
				if (section != null) {
					section.addCell((TableCellRenderer) renderer, this);
				}
			} else  if (renderer instanceof TableRenderer) {
					cell = new TableCellRenderer(renderer.element);
					cell.setParent(this);
					cells.add(cell);
					renderer.setParent(cell);
					// The wrapping cell's addChild result becomes the value returned to the
					// caller.
					renderer = cell.addChild(renderer);
					TableSectionRenderer section = section();
					if (section != null) {
						section.addCell(cell, this);
					}
			} else if (renderer instanceof PageBreakRenderer){
					section().addChild(renderer);
					section().swapLastChildren();
					return renderer;
			} else {
				return null;
			}
			if (collapseBorders()) {
				float base = availableWidth;
				TableCellRenderer prev = cell.prevCellInRow();
				TableCellRenderer next = cell.nextCellInRow();
				HashSet<TableCellRenderer> above = cell.cellsAbove();
				if (prev == null) {
					int bl = cell.borderLeft(base), blx = table().borderLeft(base);
					if (blx > bl) {
						int diff = (blx - bl + 1) / 2;
						cell.expandPaddingLeft(diff, base);
					} else if (bl > blx) {
						int diff = (bl - blx + 1) / 2;
						table().expandMarginLeft(diff, base);
					}
				} else {
					int bl = cell.borderLeft(base), blx = prev.borderRight(base);
					if (blx > bl) {
						int diff = (blx - bl + 1) / 2;
						cell.expandPaddingLeft(diff, base);
					} else if (bl > blx) {
						int diff = (bl - blx + 1) / 2;
						prev.expandPaddingRight(diff, base);
					}
				}

				if (next != null) {
					int br = cell.borderRight(base), brx = next.borderLeft(base);
					if (brx > br) {
						int diff = (brx - br + 1) / 2;
						cell.expandPaddingRight(diff, base);
					} else if (br > brx) {
						int diff = (br - brx + 1) / 2;
						next.expandPaddingLeft(diff, base);
					}
				}
				// When there are cells above, the top border is compared with each of their bottom
				// borders in turn; otherwise it is compared with the table's top border.
				if (above != null) {
					int bl = cell.borderTop(base), blx;
					if (above != null) {
						if (above.size() > 0) {
							for (TableCellRenderer ca: above){
								if (ca == null) continue;
								blx = ca.borderBottom(base);
								if (blx > bl) {
									int diff = (blx - bl + 1) / 2;
									cell.expandPaddingTop(diff, base);
								} else if (bl > blx) {
									int diff = (bl - blx + 1) / 2;
									ca.expandPaddingBottom(diff, base);
								}								
							}
						}
					}
				} else {
					int bl = cell.borderTop(base), blx = table().borderTop(base);
					if (blx > bl) {
						int diff = (blx - bl + 1) / 2;
						cell.expandPaddingTop(diff, base);
					} else if (bl > blx) {
						int diff = (bl - blx + 1) / 2;
						table().expandMarginTop(diff, base);
					}
				}
			}
			return renderer;
		}
		return null;
	}

	/**
	 * Under collapsed borders, balances the last cell's right border against the table's right
	 * border. A double right border style adds the wider of the two widths to the difference,
	 * leaving room for the double line.
	 */
	public void endOfRow() {
		if (cells == null || cells.size() == 0)
			return;
		if (!collapseBorders()) {
			return;
		}
		float base = availableWidth;
		TableCellRenderer cell = cells.get(cells.size() - 1);
		int bl = cell.borderRight(base), blx = table().borderRight(base);
		int space = 0;
		String rightStyle = cell.style().getAttributeValue("border-right-style", "none"); 
		if ("double".equals(rightStyle)) {
			space = Math.max(bl, blx);
		}
		if (blx > bl) {
			int diff = (blx - bl + 1) / 2 + space;
			cell.expandPaddingRight(diff, base);
		} else if (bl > blx) {
			int diff = (bl - blx + 1) / 2 + space;
			table().expandMarginRight(diff, base);
		}
	}

	/**
	 * Run on the final row: it closes the right edge like endOfRow, then balances each slot's
	 * bottom border against the table's bottom border using half the difference rounded down, for
	 * example 3 gives 1.
	 */
	public void endOfRows() {
		if (cells == null || cells.size() == 0)
			return;
		if (!collapseBorders()) {
			return;
		}
		endOfRow();
		for (int j = 0; j < table().numEffectiveCols(); j++) {
			CellStruct cs = section().cellAt(rowno - section().firstRowNo, j);
			TableCellRenderer cell = cs.primaryCell();
			if (cell != null && !cs.inColSpan) {
				float base = availableHeight;
				int bl = cell.borderBottom(base), blx = table().borderBottom(base);
				if (blx > bl) {
					int diff = (blx - bl) / 2;
					cell.expandPaddingBottom(diff, base);
				} else if (bl > blx) {
					int diff = (bl - blx) / 2;
					table().expandMarginBottom(diff, base);
				}
			}
		}

	}

	public boolean collapseBorders() {
		return table() == null ? false : table().collapseBorders();
	}

	public int getChildrenNumber() {
		if (cells == null)
			return 0;
		return cells.size();
	}

	/**
	 * The grandparent is the table; when the row has no parent or grandparent, the parent itself
	 * is cast to the table.
	 */
	public TableRenderer table() {
		if (getParent() == null || getParent().getParent() == null) {
			return (TableRenderer) getParent();
		}
		return (TableRenderer) getParent().getParent();
	}

	public TableSectionRenderer section() {
		return (TableSectionRenderer) getParent();
	}

	/**
	 * Finds the previous row by absolute number, asking the table when it sits in an earlier
	 * section, and caches it. Page-break rows are skipped by asking them for their own row above.
	 * Row 0 has none.
	 */
	public TableRowRenderer getRowAbove() {
		if (rowno <= 0)
			return null;
		if (prevRow == null && rowno > 0) {
			if (rowno - 1 - section().firstRowNo < 0) {
				prevRow = table().getRow(rowno - 1);
			} else {
				prevRow = section().rows.get(rowno - 1 - section().firstRowNo);
			}
		}
		if (prevRow instanceof TablePageBreakRowRenderer){
			prevRow = prevRow.getRowAbove();
		}
		return prevRow;
	}

	public int numLogicalCells() {
		if (cells == null)
			return 0;
		return cells.size();
	}

	/**
	 * Counts column slots covered by this row's cells, so a row with colspans 2 and 3 gives 5.
	 */
	public int numEffectiveCells() {
		if (cells == null)
			return 0;
		int count = 0;
		for (Iterator<TableCellRenderer> iter = cells.iterator(); iter.hasNext();) {
			TableCellRenderer cell = iter.next();
			count += cell.colSpan();
		}
		return count;
	}

	public TableCellRenderer getLogicalCell(int index) {
		if (cells == null)
			return null;
		return cells.get(index);
	}

	public TableCellRenderer getEffectiveCell(int index) {
		if (cells == null)
			return null;
		CellStruct cs = section().cellAt(rowno - section().firstRowNo, index);
		return cs.primaryCell();
	}

	/**
	 * Maps a column slot to the index of the logical cell covering it. With colspans [2,1,3], slot
	 * 4 falls in range 3 to 5 and gives 2. Slots past the last cell give -1.
	 */
	public int effColToLogCol(int index) {
		if (cells == null)
			return -1;
		int count1 = 0, count2 = 0;
		for (Iterator<TableCellRenderer> iter = cells.iterator(); iter.hasNext();) {
			TableCellRenderer cell = iter.next();
			if (index >= count2 && index < count2 + cell.colSpan()) {
				return count1;
			}
			count1++;
			count2 += cell.colSpan();
		}
		return -1;
	}

	/**
	 * Inverse of effColToLogCol: with colspans [2,1,3], logical index 2 starts at slot 3; indexes
	 * past the end give -1.
	 */
	public int logColToEffCol(int index) {
		if (cells == null)
			return -1;
		int count1 = 0, count2 = 0;
		for (Iterator<TableCellRenderer> iter = cells.iterator(); iter.hasNext();) {
			TableCellRenderer cell = iter.next();
			if (index == count1) {
				return count2;
			}
			count1++;
			count2 += cell.colSpan();
		}
		return -1;
	}

	public int getCellIndex(TableCellRenderer cell) {
		return cell.eCol();
	}

	public int getCellHorizontalOffset(TableCellRenderer cell) {
		return table().columnPos[cell.eCol()];
	}

	/**
	 * Debug listing: the row tag, or anonymous without an element, followed by each cell's dump
	 * indented one level deeper.
	 */
	public StringBuilder dump(int mode, int indent){
		StringBuilder indentString = getIndent(indent);  
		StringBuilder res = new StringBuilder(indentString);
		res.append("<").append((element == null) ? "anonymous" : element.getTag()).append(">\n");

		if (cells != null){
			Iterator<TableCellRenderer> iter = cells.iterator();
			while (iter.hasNext()) {
				TableCellRenderer cellRenderer = iter.next();
				res.append(cellRenderer.dump(mode, indent + 1));
			}
		}
		return res;
	}
	
	/**
	 * Looks at the element's direct child tags, not at renderers, for any header cell.
	 */
	public boolean hasHeaderCells(){
		if (element != null && element.getChildren() != null){
			Iterator<Element> iter = element.getChildren().iterator();
			Element child;
			while (iter.hasNext()) {
				child = iter.next();
				if (child.getTag() == HtmlConstants.TH) return true;
			}
		}
		return false;
	}

}
