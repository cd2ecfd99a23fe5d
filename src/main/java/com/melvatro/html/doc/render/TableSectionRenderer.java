/*
 * Lays out and renders one group of table rows. It keeps the row renderers in order and a grid of
 * RowStruct and CellStruct slots that records which cells cover each column position, including
 * slots covered by row or column spans. Rows arrive through addChild, and cells are entered into
 * the grid through addCell. layout stacks the rows with the table's vertical border spacing and
 * then stretches rowspanned cells, sharing extra height among rows in percent, auto and
 * proportional passes. Page-break methods move rows below a break, and render paints all row
 * backgrounds before it renders any row. A row's grid index is its rowno minus firstRowNo.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CSSName;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class TableSectionRenderer extends BoxRenderer {

	/**
	 * One grid slot. It lists every cell covering the slot, and the last one added is the primary.
	 * addCell sets inColSpan on slots to the right of a cell's first column and inRowSpan on slots
	 * below its first row.
	 */
	public static class CellStruct {
		public boolean inColSpan;
		public boolean inRowSpan;
		public Vector<TableCellRenderer> cells; //primary is at the end 

		/**
		 * The list is created on first use, so an empty slot holds no vector.
		 */
		public void addCell(TableCellRenderer cell) {
			if(cells==null)
				cells = new Vector<>();
			cells.add(cell);
		}

		public boolean contains(TableCellRenderer cell) {
			return cells!=null?cells.contains(cell):false;
		}

		/**
		 * Returns the most recently added covering cell, or null for an empty slot.
		 */
		public TableCellRenderer primaryCell() {
			return hasCells()?cells.get(cells.size()-1):null;
		}
		
		boolean hasCells() {
			return cells!=null&&cells.size()>0; 
		}
		
		public int size() {
			return cells==null?0:cells.size();
		}
		
		/**
		 * Used by dump. The slot starts with "|" when it begins a column and with a space when it
		 * is column-spanned. It shows " R " for a row-spanned slot with one cell, the cell count
		 * when more cells overlap, and " X " for any empty slot.
		 */
		public String toString() {
			String s = (inRowSpan?(cells.size()>1?(" "+cells.size()+" "):" R "):"   ");
			if(!hasCells())
				s = " X ";
			return (inColSpan?" ":"|")+s;
		}

	}

	/**
	 * One grid row: slots indexed by effective column, plus the row's renderer, baseline and
	 * cached logical height.
	 */
	public static class RowStruct {
		ArrayList<CellStruct> cells = new ArrayList<>();
		TableRowRenderer rowRenderer;
		float baseline;
		Length logicalHeight;
		
		/**
		 * Pads the row with empty slots up to col. For col 3 on a one-slot row it adds three slots
		 * and returns the last one.
		 */
		public CellStruct getCell(int col) {
			for(int i=cells.size(); i<(col+1); i++)
				cells.add(new CellStruct());
			return cells.get(col);		
		}

		/**
		 * Pads the row the same way as getCell, then replaces the slot.
		 */
		public void setCell(int col, CellStruct cell) {
			for(int i=cells.size(); i<(col+1); i++)
				cells.add(new CellStruct());
			cells.set(col, cell);		
		}
		
		/**
		 * Computed once and cached, unless updateLogicalHeightForCell has already set the field.
		 * The scan replaces the value only while it is null or auto, taking a primary cell's
		 * height object, and stops at the first non-auto height it takes.
		 */
		public Length getLogicalHeight() {
			if(logicalHeight==null) {
				logicalHeight = Length.UNDEFINED;
				for(CellStruct cs:cells) {
					if((logicalHeight==null||logicalHeight.isAuto())&&cs.primaryCell() != null&&cs.primaryCell().getHeightObj() != null) {
						logicalHeight = cs.primaryCell().getHeightObj();
						if(!logicalHeight.isAuto()) {
							break;
						}
					}
				}
			}
			return logicalHeight;
		}

		/**
		 * True for a row with no slots or with only empty slots. removeLastRow and dump rely on
		 * this.
		 */
		public boolean hasNoCells() {
			if(cells == null||cells.isEmpty())
				return true;
			for(CellStruct cs:cells)
				if(cs.hasCells())
					return false;
			return true;			
		}

	}

	public TableSectionRenderer() {
		this(null);
	}

	public TableSectionRenderer(Element element) {
		super(element);
	}
	
	public void setFirstRowno(int firstRowNo) {
		this.firstRowNo = firstRowNo;
	}

	/**
	 * Row renderers in display order; null until the first child is added.
	 */
	ArrayList<TableRowRenderer> rows;
	/**
	 * Row number of the first row in this section. The grid index of a row is rowno minus this
	 * value.
	 */
	public int firstRowNo;

	public boolean contains(TableRowRenderer row) {
		if(rows == null)
			return false;
		return rows.contains(row);
	}
	/**
	 * Cell occupancy grid. addCell, layout, cellAt, cellEffPos and removeLastRow grow it on
	 * demand.
	 */
	Vector<RowStruct> grid = new Vector<>();

	/**
	 * While set, addCell leaves the grid untouched.
	 */
	private boolean needsCellRecalc;
	HashSet<TableCellRenderer> overflowingCells;
	boolean forceSlowPaintPathWithOverflowingCell;
	boolean hasMultipleCellLevels;

	
	/**
	 * Renumbers rows from firstRowNo and lays out each one at the running height inside its own
	 * container offset. The table's vertical spacing goes between rows, and it is subtracted once
	 * after the last row. Rows of 20, 30 and 10 with spacing 2 give a height of 64.
	 */
	@Override
	public RStatus layout(ReflowPhase phase) throws IOException {
		Context context = getContext();
		int vsp = table().vBorderSpacing();
		height = 0;
		int rowcount = firstRowNo;
		if(rows != null) {
			for(TableRowRenderer row:rows) {
				row.rowno = rowcount++;
				int rowIndex = row.rowno - firstRowNo;
				// The loop index equals rowIndex, and earlier passes already made the grid hold
				// rowIndex entries, so adding one struct is enough.
				if(grid.size() < (rowIndex+1))
					grid.add(new RowStruct());
				grid.get(rowIndex).rowRenderer = row;
				row.offset = new LayoutPoint(0,height);
				// Entering the row's offset lets the row's layout resolve positions relative to
				// it; the exit must pair with the enter.
				context.enterContainer(row.offset);
				row.layout(phase);
				context.exitContainer();
				height += row.getHeight()+vsp;
			}
			height -= vsp;
			// process rowspans
			ArrayList<CellStruct> rowspans = new ArrayList<>();
			// Each row appends its rowspan slots to the list passed in and returns it.
			for(TableRowRenderer row:rows)
				rowspans = row.getRowspans(rowspans);
			// Sorts by span length, then by row number, so rows already hold the stretch from
			// shorter spans when a longer span over them is measured. Slots without a primary cell
			// sort first.
			Collections.sort(rowspans, new Comparator<CellStruct>() {

				@Override
				public int compare(CellStruct b1, CellStruct b2) {
					if(b1==null||b1.primaryCell()==null)
						return -1;
					if(b2==null||b2.primaryCell()==null)
						return 1;
					int diff = b1.primaryCell().rowSpan()-b2.primaryCell().rowSpan();
					if(diff==0)
						diff = ((TableRowRenderer)b1.primaryCell().getParent()).rowno - ((TableRowRenderer)b2.primaryCell().getParent()).rowno;
					return diff;
				}
			}); 
			for(CellStruct cs:rowspans)
				updateRowspan(cs);
			// Three per-row passes run after every span has been measured, in this fixed order.
			for(TableRowRenderer row:rows) {
				row.updateRowspans();
			}
			for(TableRowRenderer row:rows)
				row.updateRowspanHeights();
			for(TableRowRenderer row:rows)
				row.alignRowspanHeights();
			
		}
		checkForPageBreaks(context);
		return RStatus.OK;
	}

	/**
	 * Works only on the primary slot of a cell spanning two or more rows. It measures from the top
	 * of the first spanned row to the bottom of the last one. endIdx is clamped to the last row,
	 * so a rowSpan of 3 starting at index 0 of a two-row section ends at index 1.
	 */
	public void updateRowspan(CellStruct cs) {
		TableCellRenderer cell = cs.primaryCell();
		if(cell==null||cs.inColSpan||cs.inRowSpan) {
			return;
		}
		if(cell.rowSpan()<2) {
			return;
		}
		int rowno = ((TableRowRenderer)(cs.primaryCell()).getParent()).rowno;
		int startIdx = rowno-firstRowNo;
		int endIdx = Math.min(rows.size()-1, rowno-firstRowNo+cell.rowSpan()-1);
		// in case there is not enough rows defined
		TableRowRenderer startRow = rows.get(startIdx);
		TableRowRenderer endRow = rows.get(endIdx);
		int y1 = startRow.getAbsVerticalPosition();
		int y2 = endRow.getAbsVerticalPosition()+endRow.getHeight();
		int newHeight = y2-y1;
		
		int currentHeight = cell.getOuterHeight();
		// If the cell is taller than the spanned rows, the shortfall plus one is spread over those
		// rows, and the cell takes the new span height. Otherwise the cell is stretched to the
		// span.
		if(newHeight<currentHeight) {
			//recompute - increase heights
			distributeRowspanHeight(startIdx, endIdx, currentHeight-newHeight+1);
			int bottom = endRow.getAbsVerticalPosition()+endRow.getHeight();
			newHeight = bottom-y1;
			cell.setOuterHeight(newHeight);
		}
		else {
			cell.setOuterHeight(y2-y1);
		}
		
		// Recomputes the vertical alignment offset for the new height. For height 60 and content
		// 40, middle alignment gives 10 and bottom alignment gives 20.
		if(cell.alignedMiddle())
			cell.valignOffset = (int)(cell.height-cell.contentHeight)/2;
		else
			if(cell.alignedBottom())
				cell.valignOffset = (int)(cell.height-cell.contentHeight);
	}

	/**
	 * Checks each row as a destination, then searches inside it.
	 */
	@Override
	public void getDestinationRenderers(Map<String, Renderer> results) {
		if (rows != null)
			for (TableRowRenderer row : rows) {
				testForDestinations(results, row);
				row.getDestinationRenderers(results);
			}
	}	
	
    /**
     * For a keep-together section hit by a break it did not cause, a break strictly inside the
     * section moves the whole section down so its top sits on the break. Otherwise rows are walked
     * with a running shift, and each row first moves by the growth of the rows above it.
     */
    @Override
    public int alignContentToPageBreaks(Context.PageBreakRef pbObj) throws IOException {
        TargetRenderContext context = (TargetRenderContext) getContext();
        context.enterContainer(offset);
        int pBreak = pbObj.getOffset();
        if (isAvoidPageBreak() && !pbObj.originatedByChildOf(this)) {
            // Recalculates the absolute offset before testing, because the keep-together test
            // compares it against the break position.
            float yy = context.recalcAndGetAbsYOffset();
            if (pBreak > yy && pBreak < yy + getHeight()) {
                offset.shiftY(pBreak - yy);
                context.exitContainer();
                context.forcePageOffsetRecalc();
                return context.pageBreaksCount();
            }
        }
        float yy = context.getAbsYOffset();
        if(rows != null) {
            int shift = 0;
            for (TableRowRenderer row:rows) {
            	row.offset.shiftY(shift);
            	boolean brokenInside = (pbObj.originator == row.getRowAbove() && !pbObj.attachedToTop)
            			||(pBreak > (yy + row.offset.y()) && pBreak < (yy + row.offset.y() + row.getRowspannedHeight()-1));
                if (brokenInside) {
                    int prevHeight = row.getHeight();
                    float prevOffset = row.offset.y();
                	row.alignContentToPageBreaks(pbObj);
                    // Growth counts both added height and the row's own downward move. A row going
                    // from 40 to 55 high after moving 5 adds 20 to the shift and to the section
                    // height.
                    int diff = row.getHeight() - prevHeight + (int)(row.offset.y() - prevOffset); 
                    shift += diff;
                    height += diff;
                }
            }
            // Rowspans are re-fitted only when some row moved down.
            if(shift >0) {
            	// need to update rowspans
    			for (TableRowRenderer row : rows)
    				row.updateRowspans(true);
            }
        }
        context.exitContainer();
        return context.pageBreaksCount();
    }

	/**
	 * A break above with extent 0 or less is passed on as a break below the previous section, or
	 * to the table when this is the first section. Every other request goes to the base class as a
	 * break below.
	 */
	@Override
	public Context.PageBreakRef createAssignedPageBreak(boolean above, int extent) {
		if(above && extent <= 0) {
			// the page break goes over the section
			TableSectionRenderer sectionAbove = getSectionAbove();
			return sectionAbove!=null?sectionAbove.createAssignedPageBreak(false, extent):table().createAssignedPageBreak(above, extent);
		}
		return super.createAssignedPageBreak(false, extent);
	}
    
	/**
	 * A keep-together section requests a break before itself when the section plus the table's
	 * bottom extent would run past the page end but would fit on a page. For example, y 700,
	 * height 150 and extent 10 against a page end of 800 gives 860, which requests a break if 160
	 * is less than the page height.
	 */
	@Override
	public RStatus findAutoPageBreaks(List<Context.PageBreakRef> pbreaks, int top, int pheight) throws IOException {
		if(isAvoidPageBreak()) {
			TargetRenderContext context = (TargetRenderContext)getContext();
			context.enterContainer(offset);
			float y = context.getAbsYOffset();
			int extent = table().bottomExtent(contentWidth);
			if((y+getHeight()+extent)>(top+pheight) && (getHeight()+extent)<(context.getPageHeight())) {
				pbreaks.add(createAssignedPageBreak(true, 0));
				context.exitContainer();
				// Tells the table that a child requested a keep-together break; status 1 reports
				// the one added break.
				table().childAvoidsPageBreak = true;
				return new RStatus(1, context);
			}
			else
				context.exitContainer();
		}
		RStatus status = RStatus.OK;
		if(rows != null) {
			TargetRenderContext context = (TargetRenderContext)getContext();
			context.enterContainer(offset);
			// Searching stops at the first row that reports a status other than OK, and that
			// status is returned.
			for (TableRowRenderer row:rows) {
				RStatus res = row.findAutoPageBreaks(pbreaks,	top, pheight);
				if(res != RStatus.OK) {
					status = res;
					break;
				}
			}
			context.exitContainer();
			return status;
		}		
		return status;
	}

	private TableSectionRenderer getSectionAbove() {
		return table().getSectionAbove(this);
	}

    /**
     * Returns true when the section is skipped because the page is already full (unless output is
     * by page markup), or when the section lies wholly above or below the page.
     */
    @Override
    public boolean doesNotPrintToPage() throws IOException {
        boolean doesNotPrint = true;
        if (rows != null) {
        	TargetRenderContext context = (TargetRenderContext) getContext();
        	if(context.isByPageMarkup()||!(context.getYOffsetOnPage()+1 > context.getPageHeight())) {
	            context.enterContainer(offset);
	            LayoutPoint pos = context.getOffsetOnPage();
	            if (pos.y() + getHeight() <= 0) {
	            	context.exitContainer();
	            } else if (pos.y() > (context.getPageHeight())) {
	            	context.exitContainer();
	            } else {
	                // A background color with alpha above zero, or any background image, counts as
	                // printed output even with empty rows.
	                Color c = element == null?null:element.style().getOwnColorAttributeValue("background-color", null);
	                if (c != null && c.alpha > 0) {
	                	// a visible background makes the page non-empty
	                	context.exitContainer();
	                    return false;
	                }
	            	if(element != null && element.style().getAttribute("background-image") != null) {
	                	// a background image makes the page non-empty
	                	context.exitContainer();
	                    return false;
	            	}
	                // Any printing row makes the result false. The loop stops at the first
	                // printing row spanning one row; after a printing row spans several, only
	                // later rows with rowspans are still visited.
	                for (TableRowRenderer row:rows) {
	                	if(row.doesNotPrintToPage()||(!doesNotPrint && row.maxRowspan<=1))
	                		continue;
	                	doesNotPrint = false;
	                	if(row.maxRowspan<2)
	                		break;
	                }
	                context.exitContainer();
	                return doesNotPrint;
	            }
        	}
        }
        return doesNotPrint;
    }
    
    /**
     * Renders nothing when the page offset is already past the page end, unless output is by page
     * markup.
     */
    @Override
    public RStatus render() throws IOException {
        RStatus status = RStatus.OK;
        TargetRenderContext context = (TargetRenderContext) getContext();
        if(rows != null) {
        	if(context.isByPageMarkup()||!(context.getYOffsetOnPage()+1 > context.getPageHeight())) {
	            context.enterContainer(offset);
	            LayoutPoint pos = context.getOffsetOnPage();
	            // The section lies entirely above this page. Tagged output still opens and closes
	            // an empty table section, except in a TOC table.
	            if (pos.y() + getHeight() <= 0) {
	            	if(isTaggedOutput(context) && (context.borderToPrint<=0))
		            	if(table().getElement().getTag() != HtmlConstants.TOC) {
		                	context.startTableSection(table().getSectionType(this), getTitle(context), getOuterWidth(), getOuterHeight(), getLang(), null);
		                	context.endTableSection();
	            		}
	            	context.exitContainer();
	            	return status;
	            }
	            else if (pos.y() > (context.getPageHeight())) {
	            	context.exitContainer();
	            	return RStatus.DONE;
	            }
	            
	            float opacity = element==null?1F:element.style().getFloatAttributeValue("opacity", 1F);
	            if(opacity < 1F)
	            	context.setOpacity(opacity);
	            if(element != null) {
	            	// The background is filled across the table's full content width.
	            	setOuterWidth((int)table().contentWidth());
		            fillBackground(context);
	            }
            	if(isTaggedOutput(context) && (context.borderToPrint<=0))
	                if(table().getElement().getTag() != HtmlConstants.TOC)
	                	context.startTableSection(table().getSectionType(this), getTitle(context), getOuterWidth(), getOuterHeight(), getLang(), null);
	            // All row backgrounds are painted before any row renders, so no row background is
	            // drawn after another row's cell content.
	            for (TableRowRenderer row:rows) {
		        	row.prefillBackground(context);
	            }
	            for (TableRowRenderer row:rows) {
	            	RStatus stx = row.render();
	            	// Keeps the first status other than OK. Rendering stops at such a row unless
	            	// it spans several rows; after that, only rows with rowspans still update the
	            	// status.
	            	if(stx==RStatus.OK||(status != RStatus.OK && row.maxRowspan<=1))
	            		continue;
	            	status = stx;
	            	if(row.maxRowspan<2)
	            		break;
	            }
            	if(isTaggedOutput(context) && (context.borderToPrint<=0))                
	                if(table().getElement().getTag() != HtmlConstants.TOC)
	                	context.endTableSection();
	            if(opacity < 1F)
	            	context.resetOpacity();
	            context.exitContainer();
        	}
        }
        return status;
    }
    
	/**
	 * Offsets are relative to the parent, so the position is the sum up the parent chain. A
	 * missing offset counts as 0 only when a parent exists.
	 */
	@Override
	public int getAbsVerticalPosition() {
		if(getParent()!=null)
			return getParent().getAbsVerticalPosition()+(offset!=null?(int)offset.y():0);
		return (int)offset.y();
	}
	
	@Override
	public int getAbsHorizontalPosition() {
		if(getParent()!=null)
			return getParent().getAbsHorizontalPosition()+(offset!=null?(int)offset.x():0);
		return (int)offset.x();
	}
	
	/**
	 * Moves the last row before the one preceding it and swaps their row numbers. Rows numbered 5
	 * and 6 become 6 and 5 in order, each renumbered to match its new place. The grid is not
	 * changed.
	 */
	public void swapLastChildren() {
		if(rows == null)
			return;
		if(rows.size()<2)
			return;
		TableRowRenderer r = rows.remove(rows.size()-1);
		r.rowno--;
		rows.add(rows.size()-1,r);
		rows.get(rows.size()-1).rowno++;
	}
	
	/**
	 * Renderers with display none and block or content renderers are refused with null. Other
	 * unmatched renderers are returned without being stored.
	 */
	@Override
	public Renderer addChild(Renderer renderer) {
		if(renderer == null || renderer.element.getDisplayType() == CSSName.NONE)
			return null;
		if(rows == null)
			rows = new ArrayList<>(); 
		if (renderer instanceof TableRowRenderer) {
			// Before a new row is appended, a previous row with no cells is dropped if its grid
			// row is empty, and the row that is now last is closed with endOfRow.
			if(rows.size()>0) {
				TableRowRenderer prev = rows.get(rows.size()-1);
				if(prev.cells == null||prev.cells.size() == 0) {
					removeLastRow();
					prev = rows.size()>0?rows.get(rows.size()-1):null;
				}
				if(prev!=null)
					prev.endOfRow();
			}
			((TableRowRenderer)renderer).setRowno(calculateRowno());
			rows.add((TableRowRenderer)renderer);
			renderer.setParent(this);
		} else if (renderer instanceof TableCellRenderer) {
			TableRowRenderer row = null;
			if(rows.size()>0)
				row = rows.get(rows.size()-1);
			else {
				row = new TableRowRenderer(renderer.element);
				row.setParent(this);
				row.setRowno(calculateRowno());
				rows.add(row);
			}
			renderer = row.addChild(renderer);
		} else if(renderer instanceof TableRenderer) {
			TableRowRenderer row = new TableRowRenderer(renderer.element);
			row.setParent(this);
			row.setRowno(calculateRowno());
			rows.add(row);
			renderer = row.addChild(renderer);
		} else if(renderer instanceof PageBreakRenderer) {
			TablePageBreakRowRenderer row = new TablePageBreakRowRenderer(renderer.element);
			row.setParent(this);
			row.setRowno(calculateRowno());
			rows.add(row);
		} else if(renderer instanceof BlockRenderer || renderer instanceof ContentRenderer) {
			return null;
		}
        return renderer;
	}
	
	/**
	 * The next row number: with firstRowNo 3 and two rows, the result is 5.
	 */
	private int calculateRowno() {
		return firstRowNo+rows.size();
	}

	@Override
	public int getChildrenNumber() {
		if(rows == null)
			return 0;
		return rows.size();
	}
	/**
	 * The parent must be a TableRenderer, or the cast throws.
	 */
	public TableRenderer table() {
		return (TableRenderer)getParent();
	}

	public boolean needsCellRecalc() {
		return needsCellRecalc;
	}

	public void setNeedsCellRecalc(boolean needsCellRecalc) {
		this.needsCellRecalc = needsCellRecalc;
	}

	/**
	 * Only single-row cells update the row's logical height. It proceeds for positive heights, or
	 * for relative heights whose computed value is non-negative. It does nothing until the row's
	 * logicalHeight has been set.
	 */
	private void updateLogicalHeightForCell(RowStruct row,
			TableCellRenderer cell) {
		if(cell.rowSpan() != 1)
			return; // Only non-rowspanned cells affect the logical height of the row.
		Length logicalHeight = cell.logicalHeight();
		
		if (!(logicalHeight.isPositive())
				&&(!(logicalHeight.isRelative())||!(logicalHeight.computeValue(1F, element)>=0)))
			return;
		Length cRowLogicalHeight = row.logicalHeight;
		if (cRowLogicalHeight == null)
			return;

		switch (logicalHeight.type()) {
		// A percent height replaces a non-percent value or a smaller percent, so a row at 30%
		// becomes 50% for a 50% cell.
		case Percent:
			// the largest percent height wins
			if (!cRowLogicalHeight.isPercent()
					|| (cRowLogicalHeight.percent() < logicalHeight.percent())) {
				row.logicalHeight = logicalHeight;
			}
			break;
		// A fixed height replaces an auto or relative value or a smaller fixed one, so a 20 row
		// becomes 25 for a 25 cell.
		case Fixed:
			if (cRowLogicalHeight.isAuto() ||
					cRowLogicalHeight.isRelative() ||
					(cRowLogicalHeight.isFixed() &&
							(cRowLogicalHeight.computeValue(1F, element) < logicalHeight
									.computeValue(1F, element)))) {
				row.logicalHeight = logicalHeight;
			}
			break;
		default:
			break;
		}
	
	}

	/**
	 * Requests outside the row range are ignored. The helpers set height without spacing, so all
	 * rows are restacked from zero with the vertical spacing afterwards, and the section height is
	 * recomputed.
	 */
	public void distributeRowspanHeight(int startRow, int endRow, int height) {
		if(startRow<0||endRow>=rows.size())
			return;
		distributeExtraLogicalHeightToRows(startRow, endRow, height);
		int y = 0;
		int vsp = table().vBorderSpacing();
		for (TableRowRenderer row:rows) {
			row.offset = new LayoutPoint(0, y);
			y += row.getHeight()+vsp;
		}
		y -= vsp;
		this.height = y;
	}

	/**
	 * Spreads height over all grid rows, sets the section height to the old height plus what was
	 * used, and re-fits rowspans. It returns the amount used: for height 100 and extra 30 with 10
	 * left over, the height becomes 120 and 20 is returned.
	 */
	float distributeExtraLogicalHeightToRows(int extraLogicalHeight) {
		if (Length.isZeroOrLess(extraLogicalHeight)||extraLogicalHeight<0) {
			return extraLogicalHeight;
		}
		int totalRows = grid.size();
		if (totalRows == 0) {
			return extraLogicalHeight;
		}

		int totalHeight = getHeight() + extraLogicalHeight;
		int remainingExtraLogicalHeight = distributeExtraLogicalHeightToRows(
				0, totalRows-1, extraLogicalHeight);

		totalHeight -= remainingExtraLogicalHeight;
		setHeight(totalHeight);
		for (TableRowRenderer row : rows) 
			row.updateRowspans();
		return extraLogicalHeight - remainingExtraLogicalHeight;
	}

	// Distributes extra height over rows startRow..endRow: percent rows first,
	// then auto rows, then the rest in proportion to row heights.
	// Returns the height that could not be distributed.
	int distributeExtraLogicalHeightToRows(
			int startRow, int endRow, int extraLogicalHeight) {
		if (Length.isZeroOrLess(extraLogicalHeight)||extraLogicalHeight<0) {
			return extraLogicalHeight;
		}
		// endRow is clamped to the last grid row.
		endRow = Math.min(grid.size() - 1, endRow);
		int autoRowsCount = 0;
		int totalPercent = 0;

		// Rows with a null logical height count as neither auto nor percent.
		for (int r = startRow; r <= endRow; r++) {
			Length logicalHeight = grid.get(r).getLogicalHeight();
			if (logicalHeight != null ) {
				if (logicalHeight.isAuto()) {
					autoRowsCount++;
				} else if (logicalHeight.isPercent()) {
					totalPercent += logicalHeight.percent();
				}
			}
		}
		int remainingExtraLogicalHeight = extraLogicalHeight;
		remainingExtraLogicalHeight = distributeExtraLogicalHeightToPercentRows(
				startRow, endRow, remainingExtraLogicalHeight, totalPercent);
		remainingExtraLogicalHeight = distributeExtraLogicalHeightToAutoRows(
				startRow, endRow, remainingExtraLogicalHeight, autoRowsCount);
		remainingExtraLogicalHeight = distributeRemainingExtraLogicalHeight(
				startRow, endRow, remainingExtraLogicalHeight);

		return remainingExtraLogicalHeight;
	}

	/**
	 * Each percent row in range grows toward its share of the section height plus the extra,
	 * capped by the extra still left and floored at zero. Height 200, extra 100 and a 25% row of
	 * height 50 give 300*25/100-50 = 25.
	 */
	int distributeExtraLogicalHeightToPercentRows(int startRow, int endRow, 
			int extraLogicalHeight, int totalPercent) {
		if(totalPercent == 0)
			return extraLogicalHeight;
		int totalLogicalHeightAdded = 0;
		if (rows != null) {
			if (Length.isZeroOrLess(extraLogicalHeight)||rows.size() == 0)
				return extraLogicalHeight;

			int totalHeight = height+extraLogicalHeight;
			// The percent total is capped at 100 before it is used as a guard.
			totalPercent = Math.min(totalPercent, 100);
			for(int r=0; r<rows.size(); r++) {
				TableRowRenderer row = rows.get(r);
				if(r<startRow||r>endRow)
					continue;
				// Rows in range move down by the height added to the rows above them.
				row.offset.shiftY(totalLogicalHeightAdded);
				if ((totalPercent > 0) && grid.get(r).logicalHeight.isPercent()) {
					float quota = Math.min(extraLogicalHeight, totalHeight * grid.get(r).logicalHeight.percent() / 100 - row.getHeight());
					quota = Math.max(0f, quota);
					row.expandHeight((int)quota);
					totalLogicalHeightAdded += quota;
					extraLogicalHeight -= quota;
					totalPercent -= grid.get(r).logicalHeight.percent();
				}
				// The section height tracks the bottom of the last processed row, without spacing;
				// distributeRowspanHeight restores spacing.
				height = (int)row.offset.y() + row.getHeight();
			}
		}


		return extraLogicalHeight;

	}

	/**
	 * Gives each auto row an equal share of what is left. 10 over three auto rows gives 3, 3 and
	 * 4, because each quota divides the remainder by the auto rows still waiting.
	 */
	int distributeExtraLogicalHeightToAutoRows(int startRow, int endRow,
			int extraLogicalHeight, int autoRowsCount) {
		if(autoRowsCount == 0)
			return extraLogicalHeight;
		int totalLogicalHeightAdded = 0;
		if (rows != null) {
			if (Length.isZeroOrLess(extraLogicalHeight)||rows.size() == 0)
				return extraLogicalHeight;

			int r = 0;
			for (TableRowRenderer row : rows) {
				if(r<startRow||r>endRow) {
					r++;
					continue;
				}
				row.offset.shiftY(totalLogicalHeightAdded);
				// the row counter only advances while auto rows remain to be expanded
				if ((autoRowsCount > 0) && grid.get(r++).getLogicalHeight().isAuto()) {
					int quota =  extraLogicalHeight / autoRowsCount;
					row.expandHeight(quota);
					totalLogicalHeightAdded += quota;
					extraLogicalHeight -= quota;
					autoRowsCount--;
				}
				height = (int)row.offset.y() + row.getHeight();
			}
		}


		return extraLogicalHeight;
	}

	/**
	 * Spreads the remainder in proportion to the current row heights in range, with integer
	 * division. 10 over rows of 10 and 20 gives 3 and 6, and 1 is returned undistributed.
	 */
	int distributeRemainingExtraLogicalHeight(int startRow, int endRow, int extraLogicalHeight) {
		int totalLogicalHeightAdded = 0;
		if (rows != null) {
			if (Length.isZeroOrLess(extraLogicalHeight)||rows.size() == 0) {
				return extraLogicalHeight;
			}

			int heightBase = 0;
			int r = 0;
			for (TableRowRenderer row : rows) {
				if(r<startRow||r>endRow) {
					r++;
					continue;
				}
				r++;
				heightBase += row.getHeight();
			}
			// With zero total height nothing is added, and all of the extra is returned.
			if(heightBase > 0) {
				r = 0;
				for (TableRowRenderer row : rows) {
					if(r<startRow||r>endRow) {
						r++;
						continue;
					}
					r++;
					row.offset.shiftY(totalLogicalHeightAdded);
					float quota = extraLogicalHeight * row.getHeight() / heightBase;
					row.expandHeight((int)quota);
					totalLogicalHeightAdded += quota;
					height = (int)row.offset.y() + row.getHeight();
				}
			}

		}

		extraLogicalHeight -= totalLogicalHeightAdded;

		return extraLogicalHeight;
	}

	/**
	 * Enters a cell into the grid for its row. It does nothing while needsCellRecalc is set.
	 */
	void addCell(TableCellRenderer cell, TableRowRenderer row) {
		if(needsCellRecalc())
			return;
		int rSpan = cell.rowSpan();
		int cSpan = cell.colSpan();

		int rowIndex = row.rowno - firstRowNo;
		for(int i=grid.size(); i<(rowIndex+1); i++)
			grid.add(new RowStruct());
		updateLogicalHeightForCell(grid.get(rowIndex), cell);

		RowStruct insertionRow = grid.get(rowIndex);
		insertionRow.rowRenderer = row;

		// Find the appropriate X slot for our cell - cell doesn't need to be the cell at that pos, it can be overlain cell in the middle of a span
		int pos = 0;
		int idx = 0;
		// pos becomes the first empty slot. idx counts the occupied slots before it that begin a
		// column, including slots covered from rows above.
		for (; pos < insertionRow.cells.size(); pos++) {
			CellStruct cx = insertionRow.cells.get(pos);
			if(!cx.hasCells())
				break;
			if(!cx.inColSpan)
				idx++;
		}
		
		// Marks a rSpan by cSpan block starting at pos, growing the grid downward as needed, and
		// appends the cell to each slot so it becomes that slot's primary. A 2 by 2 cell at pos 3
		// flags slot (r,4) inColSpan, (r+1,3) inRowSpan, and (r+1,4) both.
		for (int i = 0; i < rSpan; i++) {
			for(int t=grid.size(); t<(rowIndex+i+1); t++)
				grid.add(new RowStruct());
			RowStruct xRow = grid.get(rowIndex + i);
			for(int j = 0; j<cSpan; j++) {
				CellStruct cx = xRow.getCell(pos+j);
				cx.addCell(cell);
				if(i > 0)
					cx.inRowSpan = true;
				if(j > 0)
					cx.inColSpan =true;
				TableColumnRenderer col = table().getEffectiveColumn(pos+j);
				if(col != null)
					col.columnHasCells = true;
					
			}
		}

		// Appends columns to the table when the cell reaches past its current effective column
		// count.
		if(table().numEffectiveCols() < pos+cSpan)
			table().appendColumn(pos+cSpan-table().numEffectiveCols());
		cell.setColNums(idx, pos);
	}

	public int getRowNumber() {
		if(rows == null)
			return 0;
		return rows.size();
	}

	/**
	 * Returns -1 for a row not in this section.
	 */
	public int rowIndex(TableRowRenderer row) {
		return rows.indexOf(row);
	}

	public TableRowRenderer firstRow() {
		if(rows == null)
			return null;
		return rows.get(0);
	}

	/**
	 * Grows the grid and the row on demand, so a lookup past the end creates and returns an empty
	 * slot instead of failing.
	 */
	public CellStruct cellAt(int row, int col) {
		for(int i=grid.size(); i<(row+1); i++)
			grid.add(new RowStruct());
		RowStruct r = grid.get(row);
		return r.getCell(col);
	}

	/**
	 * Returns the slot index of the first slot whose primary is the cell, or -1; the lookup grows
	 * the grid the same way as cellAt.
	 */
	public int cellEffPos(int row, TableCellRenderer cell) {
		for(int i=grid.size(); i<(row+1); i++)
			grid.add(new RowStruct());
		RowStruct r = grid.get(row);
		for(int i=0; i<r.cells.size(); i++) {
			CellStruct cs = r.cells.get(i);
			if(cs.primaryCell() == cell)
				return i;
		}
		return -1;
	}

	/**
	 * Null when the slot is empty.
	 */
	public TableCellRenderer primaryCellAt(int row, int col) {
		return cellAt(row,col).primaryCell();
	}

	/**
	 * Prints the tag (or "anonymous") and each row's dump, then an ASCII grid. Each non-empty grid
	 * row is printed up to the table's effective column count, between border lines.
	 */
	@Override
	public StringBuilder dump(int mode, int indent) {
		StringBuilder indentString = getIndent(indent);
		StringBuilder res = new StringBuilder(indentString);
		res.append("<").append(element==null?"anonymous":(Object)element.getTag()).append(">\n");
		if(rows != null) {
			for (Iterator<TableRowRenderer> ii = rows.iterator(); ii.hasNext();) {
				TableRowRenderer tsr = ii.next();
				res.append(tsr.dump(mode, indent+1));
			}
			columnTopBorder(res);
			for(Iterator<RowStruct> jj = grid.iterator(); jj.hasNext();) {
				RowStruct rs = jj.next();
				if(rs.hasNoCells())
					continue;
				int cellNo = Math.min(rs.cells.size(), table().numEffectiveCols());
				for(int i=0; i<cellNo; i++) {
					CellStruct cs = rs.cells.get(i);
					res.append(cs.toString());
				}
				res.append("|\n");
				columnTopBorder(res);
			}
		}
		return res;
	}

	/**
	 * Prints "+---" per table column plus "----" per extra spanned column, so a column spanning 2
	 * prints "+-------".
	 */
	private void columnTopBorder(StringBuilder res) {
		if(table().columns==null)
			return;
		for (Iterator<TableRenderer.ColumnStruct> tt = table().columns.iterator(); tt.hasNext();) 
		{
			TableRenderer.ColumnStruct s = tt.next();
			res.append("+---");
			for(int i=1; i<s.span; i++)
				res.append("----");
		}
		res.append("+\n");
		
	}

	/**
	 * Pads the grid so the last row has an entry, then drops that row only if its grid row holds
	 * no cells. The grid entry itself stays.
	 */
	public void removeLastRow() {
		for(int i=grid.size(); i<rows.size(); i++)
			grid.add(new RowStruct());
		if(rows.size()>0 && grid.get(rows.size()-1).hasNoCells())
			rows.remove(rows.size()-1);
	}

	public TableRowRenderer lastRow() {
		if(rows == null||rows.size() == 0)
			return null;
		return rows.get(rows.size()-1);
	}

	/**
	 * Lays out again, in the AlignPercentual phase, each primary cell whose children depend on its
	 * height, using the cell's outer width as the container width. Slots covered by a span are
	 * skipped.
	 */
	public void finalizeCellContent(Context context) throws IOException {
		if(rows != null) {
			for(Iterator<RowStruct> jj = grid.iterator(); jj.hasNext();) {
				RowStruct rs = jj.next();
				int cellNo = Math.min(rs.cells.size(), table().numEffectiveCols());
				for(int i=0; i<cellNo; i++) {
					CellStruct cs = rs.cells.get(i);
					if(cs.inColSpan||cs.inRowSpan)
						continue;
					TableCellRenderer cell = cs.primaryCell();
					if(cell!= null && cell.hasHeightDependentChildren) {
						context.setNewContainerWidth(cell.getOuterWidth());
						cell.layout(ReflowPhase.AlignPercentual);
						context.resetNewContainerWidth();
					}
				}
			}
		}
	}

	/**
	 * An anonymous section follows the table's tagging setting.
	 */
	@Override
	public boolean isTaggedOutput(Context context) {
		if(element==null)
				return table().isTaggedOutput(context);
		return element.getDocument().isTagged();
	}

	/**
	 * Treats row i's child count as its column count in the grid; cellAt pads any missing slots.
	 */
	@Override
	public void resetMinWidth() {
		if(rows == null)
			return;
		for(int i=0; i<rows.size(); i++)
			for(int j=0; j<rows.get(i).getChildrenNumber(); j++)
 				cellAt(i,j).primaryCell().resetMinWidth();
	}

	/**
	 * The largest bottom edge of absolutely positioned content among the cells, or 0 when there
	 * are no rows.
	 */
	@Override
	public int getAbsPositionedBottomEdge() {
		int bottomEdge = 0;
		if(rows != null)
			for(int i=0; i<rows.size(); i++)
				for(int j=0; j<rows.get(i).getChildrenNumber(); j++)
					bottomEdge = Math.max(bottomEdge,cellAt(i,j).primaryCell().getAbsPositionedBottomEdge());
		return bottomEdge;
	}

}
