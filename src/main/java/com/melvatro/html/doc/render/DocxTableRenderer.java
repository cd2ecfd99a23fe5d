/*
 * Renders a table element through the target render context in two phases. First it builds a
 * rectangular grid of cell renderers, filling gaps with placeholder cells, and turns each grid
 * slot into a TableCellDescription holding width, height, borders, paddings, colors, alignment and
 * span flags. A second pass makes the borders shared by neighbouring cells agree. The table is
 * then emitted in a fixed call order: startTable, applyTableInfo with the first row, then
 * startRow, cells and endRow for each row, then endTable, with forceCssPageBreak bracketing the
 * table and every row.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CSSName;
import com.melvatro.css.CSSValue;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.elements.BranchElement;
import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.LineBreakElement;
import com.melvatro.html.doc.elements.TableCellElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.parser.HtmlConstants;
import com.melvatro.rtf.TableCellDescription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class DocxTableRenderer
		extends TableRenderer {

	public DocxTableRenderer(final TableElement element) {
		super(element);
	}

	@Override
	public RStatus render()
			throws IOException {
		final TargetRenderContext rtf = (TargetRenderContext) getContext();
		String visibility = element.style().getAttributeValue("visibility", "visible");
		// A hidden table returns before anything is emitted, so it produces no anchor, no page
		// breaks and no table.
		if ("hidden".equals(visibility)) {
			return RStatus.OK;
		}

		final ArrayList<TableRowRenderer> rows = this.rows();
		final TableCellRenderer[][] matrix = new TableCellRenderer[rows.size()][];

		Iterator<TableRowRenderer> ii = rows.iterator();
		int r = 0;
		// Every grid row gets the same effective column count, so the neighbour lookups at
		// [i][j-1], [i-1][j] and [i+1][j] below always stay in range.
		int colno = this.numEffectiveCols();

		while (ii.hasNext()) {
			final TableRowRenderer row = ii.next();
			matrix[r] = new TableCellRenderer[colno];
			for (int j = 0; j < colno; j++) {
				// Span flags further down are found by comparing references, so a cell covering
				// several slots has to appear as the same renderer object in each of those slots.
				matrix[r][j] = row.getEffectiveCell(j);
				if (matrix[r][j] == null) {
					// Slots with no real cell get a placeholder, so later loops never meet a null
					// renderer.
					matrix[r][j] = createDummyCell(row);
				}
			}
			r++;
		}

		final boolean avoidTableBreak = "avoid".equalsIgnoreCase(
				this.element.style().getAttributeValue("page-break-inside", "auto"));
		forceCssPageBreak(rtf, this.element, true);

		Style.TextAlign align = this.element.textAlign();
		// Stays true unless the nearest meaningful preceding sibling is a line break or non-blank
		// text. Whitespace-only text siblings are skipped, and any other element ends the scan
		// without changing the flag. If the table is not found among its parent's children, j ends
		// at the child count and the scan starts from the last child.
		boolean noLeadingBreak = true;
		BranchElement p = this.element.getParent();
		if (p != null) {
			int j;
			for (j = 0; j < p.getChildCount(); j++) {
				Element e = p.getChildAt(j);
				if (this.element == e) {
					break;
				}
			}
			for (int i = j - 1; i >= 0; i--) {
				Element e = p.getChildAt(i);
				if (!(e instanceof ContentElement)) {
					if (e instanceof LineBreakElement) {
						noLeadingBreak = false;
					}
					break;
				}
				if (!"".equals(((ContentElement) e).getContent().trim())) {
					noLeadingBreak = false;
					break;
				}
			}
		}

		final float base = this.availableWidth;
		int padding = 0;
		// Inside a list item, the start-side padding and margin of every ancestor box that has an
		// element are added up (right side for RTL). For example, two ancestors with padding 10
		// and margin 5 each give 30, which is added to the table's left margin.
		if (this.getParent().getElement().getTag() == HtmlConstants.LI) {
			BoxRenderer parent = this.getParent();
			boolean rtl = this.element.isRTL();
			while (parent instanceof BoxRenderer) {
				if (parent.getElement() != null) {
					if (rtl) {
						padding += parent.paddingRight(base) + parent.marginRight(base);
					} else {
						padding += parent.paddingLeft(base) + parent.marginLeft(base);
					}
				}
				parent = parent.getParent();
			}
		}
		CSSValue anchorName = this.element.style().getAttribute("id");

		// An empty destination with the id is written only when something in the output references
		// that id.
		if (anchorName != null && rtf.destinationReferenced(anchorName.toString())) {
			rtf.startDestination(anchorName.toString());
			rtf.endDestination(anchorName.toString());
		}
		Color bg = this.element.style().getColorAttributeValue("background-color", null);

		// The top margin is the larger of the table's own top margin and the previous block
		// sibling's bottom margin, not their sum. For example, 10 and 20 give 20.
		int top = this.marginTop(base);
		BoxRenderer prev = this.getParent().getPrevBlockChild(this);
		if (prev != null) {
			top = Math.max(top, prev.marginBottom());
		}

		final int bot = this.marginBottom(base);
		rtf.startTable(
				bg, noLeadingBreak, this.getOuterWidth(), 0.0F,
				this.marginLeft(base) + padding, top, this.marginRight(base), bot,
				null, this.getLang(), null);

		// A positive table height makes every cell report its outer height, just as a positive
		// height on the cell itself does. Otherwise the cell gets the fixed 0x7FFF value.
		final boolean tableHasHeightDefined = this.element.style().getIntAttributeValue("height", -1) > 0;

		// This colour is the fallback for each table side, and isDefaultColor tests against the
		// same value when shared borders are reconciled.
		final Color defaultColor = new Color(0xECE9D8);
		Color tableBorderColorLeft = style().getColorAttributeValue("border-left-color", defaultColor);
		Color tableBorderColorRight = style().getColorAttributeValue("border-right-color", defaultColor);
		Color tableBorderColorTop = style().getColorAttributeValue("border-top-color", defaultColor);
		Color tableBorderColorBottom = style().getColorAttributeValue("border-bottom-color", defaultColor);

		final TableCellDescription[][] cellMatrix = new TableCellDescription[matrix.length][];
		for (int i = 0; i < matrix.length; i++) {
			TableCellDescription[] cellDescs = new TableCellDescription[matrix[i].length];
			cellMatrix[i] = cellDescs;
			final TableRowRenderer row = rows.get(i);

			String tableLs = null;
			String tableRs = null;
			String tableTs = null;
			String tableBs = null;
			Style tableStyle = style();
			// The table's border styles are used only as fallbacks for cells on the table's outer
			// edge; inner edges default to "none".
			tableLs = tableStyle.getAttributeValue("border-left-style", "none");
			tableRs = tableStyle.getAttributeValue("border-right-style", "none");
			tableTs = tableStyle.getAttributeValue("border-top-style", "none");
			tableBs = tableStyle.getAttributeValue("border-bottom-style", "none");
			for (int j = 0; j < matrix[i].length; j++) {
				rtf.testTermination();
				// Clamped to the last column position. For example, with columnPos of length 4
				// (three columns), j=2 and colSpan 2 give min(3, 4) = 3.
				final int rightEdgeIdx = Math.min(
						this.columnPos.length - 1, j + matrix[i][j].colSpan());
				final int lineal = this.columnPos[rightEdgeIdx];

				cellDescs[j] = new TableCellDescription();
				cellDescs[j].tableHalign = align;

				cellDescs[j].edge = lineal;

				// The width covers only slot j, not the whole span. TOC tables pass -1 instead.
				cellDescs[j].width = (this.element.getTag() == HtmlConstants.TOC) ?
						-1 : this.columnPos[j + 1] - this.columnPos[j];

				if (tableHasHeightDefined ||
						matrix[i][j].element.style().getIntAttributeValue("height", -1) > 0) {
					cellDescs[j].height = matrix[i][j].getOuterHeight();
				} else {
					cellDescs[j].height = 0x7FFF;
				}

				final float vbase = this.availableHeight;
				float bl = matrix[i][j].borderLeft(base);
				// The top border width is resolved against availableHeight, while the other three
				// sides use the width base.
				float bt = matrix[i][j].borderTop(vbase);
				float br = matrix[i][j].borderRight(base);
				float bb = matrix[i][j].borderBottom(base);

				String lsl = matrix[i][j].style().getAttributeValue(
						"border-left-style", (j == 0) ? tableLs : "none");
				String lst = matrix[i][j].style().getAttributeValue(
						"border-top-style", (i == 0) ? tableTs : "none");
				String lsr = matrix[i][j].style().getAttributeValue(
						"border-right-style", (j == matrix[i].length - 1) ? tableRs : "none");
				String lsb = matrix[i][j].style().getAttributeValue(
						"border-bottom-style", (i == matrix.length - 1) ? tableBs : "none");

				// CSS "solid" is stored as "single"; other style names are stored unchanged.
				if ("solid".equals(lsl)) {
					lsl = "single";
				}
				if (lsl != null) {
					cellDescs[j].borderstyles.left = lsl;
				}

				if ("solid".equals(lst)) {
					lst = "single";
				}
				if (lst != null) {
					cellDescs[j].borderstyles.top = lst;
				}

				if ("solid".equals(lsr)) {
					lsr = "single";
				}
				if (lsr != null) {
					cellDescs[j].borderstyles.right = lsr;
				}

				if ("solid".equals(lsb)) {
					lsb = "single";
				}
				if (lsb != null) {
					cellDescs[j].borderstyles.bottom = lsb;
				}

				// An auto border width becomes 1 when the cell declares its own style for that
				// side.
				if (matrix[i][j].element.getBorders().left.isAuto() &&
						matrix[i][j].style().getOwnAttribute("border-left-style") != null) {
					bl = 1.0F;
				}
				if (matrix[i][j].element.getBorders().top.isAuto() &&
						matrix[i][j].style().getOwnAttribute("border-top-style") != null) {
					bt = 1.0F;
				}
				if (matrix[i][j].element.getBorders().right.isAuto() &&
						matrix[i][j].style().getOwnAttribute("border-right-style") != null) {
					br = 1.0F;
				}
				if (matrix[i][j].element.getBorders().bottom.isAuto() &&
						matrix[i][j].style().getOwnAttribute("border-bottom-style") != null) {
					bb = 1.0F;
				}

				// This runs after the auto rule, so a side whose cell and table styles are both
				// "none" ends at 0 even if it was just set to 1.
				if ("none".equals(lsl) && (tableLs == null || "none".equals(tableLs))) {
					bl = 0.0F;
				}
				if ("none".equals(lst) && (tableTs == null || "none".equals(tableTs))) {
					bt = 0.0F;
				}
				if ("none".equals(lsr) && (tableRs == null || "none".equals(tableRs))) {
					br = 0.0F;
				}
				if ("none".equals(lsb) && (tableBs == null || "none".equals(tableBs))) {
					bb = 0.0F;
				}

				// Placeholder cells are created with this display type, so they never draw
				// borders.
				if (matrix[i][j].getDisplayType() == CSSName.EMPTY_CELLS) {
					bb = 0.0F;
					bt = 0.0F;
					br = 0.0F;
					bl = 0.0F;
				}

				cellDescs[j].paddings.left = matrix[i][j].paddingLeft(base);
				cellDescs[j].paddings.right = matrix[i][j].paddingRight(base);
				cellDescs[j].paddings.top = matrix[i][j].paddingTop(base);
				cellDescs[j].paddings.bottom = matrix[i][j].paddingBottom(base);

				cellDescs[j].borders.left = bl;
				cellDescs[j].borders.right = br;
				cellDescs[j].borders.top = bt;
				cellDescs[j].borders.bottom = bb;

				// Each side takes the cell's own colour, falling back to the table's side colour,
				// which itself falls back to 0xECE9D8.
				cellDescs[j].bordercolors = new TableCellDescription.Colors();
				Color c = matrix[i][j].element.style().getColorAttributeValue("border-top-color", tableBorderColorTop);
				if (c != null) {
					cellDescs[j].bordercolors.top = c;
				}
				c = matrix[i][j].element.style().getColorAttributeValue("border-left-color", tableBorderColorLeft);
				if (c != null) {
					cellDescs[j].bordercolors.left = c;
				}
				c = matrix[i][j].element.style().getColorAttributeValue("border-bottom-color", tableBorderColorBottom);
				if (c != null) {
					cellDescs[j].bordercolors.bottom = c;
				}
				c = matrix[i][j].element.style().getColorAttributeValue("border-right-color", tableBorderColorRight);
				if (c != null) {
					cellDescs[j].bordercolors.right = c;
				}

				cellDescs[j].colspan = matrix[i][j].colSpan();
				cellDescs[j].rowspan = matrix[i][j].rowSpan();

				if (this.element.getTag() == HtmlConstants.TOC) {
					cellDescs[j].halign = Style.TextAlign.Left;
				} else {
					// RTL tables force right alignment. Otherwise the cell's text-align is used,
					// falling back to the row's.
					cellDescs[j].halign = this.element.isRTL() ? Style.TextAlign.Right : matrix[i][j].element.textAlign(row.element.textAlign(null));
				}

				// Resolved from the cell first, then the row, then null.
				cellDescs[j].valign = matrix[i][j].element.style().getAttributeValue(
						"vertical-align", row.element.style().getAttributeValue(
						"vertical-align", null));
				cellDescs[j].bgcolor = matrix[i][j].element.style().getColorAttributeValue(
						"background-color", bg);

				// colspanned marks a slot repeating its left neighbour's renderer. rowspanned
				// marks a slot continuing the cell above, and rowspannedFirst marks the top slot
				// of a vertical span.
				if (j > 0 && matrix[i][j] == matrix[i][j - 1]) {
					cellDescs[j].colspanned = true;
				}

				if (i > 0 && matrix[i][j] == matrix[i - 1][j]) {
					cellDescs[j].rowspanned = true;
				} else if (i < matrix.length - 1 && matrix[i][j] == matrix[i + 1][j]) {
					cellDescs[j].rowspannedFirst = true;
				}
				cellDescs[j].verticalWritingMode = matrix[i][j].style().isTBRL();
			}
		}
		// Resolve borders shared by adjacent cells so both sides agree
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[i].length; j++) {
				if (i > 0) {
					// The lower cell's top border overwrites the upper cell's bottom only when it
					// is at least as wide and neither its style nor its colour loses to the other
					// side. Otherwise the upper cell's bottom is copied down. For example, top 1
					// against bottom 2 takes the else branch, and both sides become 2.
					if ((!(cellMatrix[i][j].borders.top < cellMatrix[i - 1][j].borders.bottom)) &&
							("solid".equals(cellMatrix[i - 1][j].borderstyles.bottom) || !"solid".equals(cellMatrix[i][j].borderstyles.top)) &&
							(isDefaultColor(cellMatrix[i - 1][j].bordercolors.bottom) || !isDefaultColor(cellMatrix[i][j].bordercolors.top))) {
						cellMatrix[i - 1][j].borders.bottom = cellMatrix[i][j].borders.top;
						cellMatrix[i - 1][j].borderstyles.bottom = cellMatrix[i][j].borderstyles.top;
						cellMatrix[i - 1][j].bordercolors.bottom = cellMatrix[i][j].bordercolors.top;
					} else {
						cellMatrix[i][j].borders.top = cellMatrix[i - 1][j].borders.bottom;
						cellMatrix[i][j].borderstyles.top = cellMatrix[i - 1][j].borderstyles.bottom;
						cellMatrix[i][j].bordercolors.top = cellMatrix[i - 1][j].bordercolors.bottom;
					}
				}
				if (j > 0) {
					// The same rule is applied to the vertical edge between a cell and its left
					// neighbour.
					if ((!(cellMatrix[i][j].borders.left < cellMatrix[i][j - 1].borders.right)) &&
							("solid".equals(cellMatrix[i][j - 1].borderstyles.right) || !"solid".equals(cellMatrix[i][j].borderstyles.left)) &&
							(isDefaultColor(cellMatrix[i][j - 1].bordercolors.right) || !isDefaultColor(cellMatrix[i][j].bordercolors.left))) {
						cellMatrix[i][j - 1].borders.right = cellMatrix[i][j].borders.left;
						cellMatrix[i][j - 1].borderstyles.right = cellMatrix[i][j].borderstyles.left;
						cellMatrix[i][j - 1].bordercolors.right = cellMatrix[i][j].bordercolors.left;
					} else {
						cellMatrix[i][j].borders.left = cellMatrix[i][j - 1].borders.right;
						cellMatrix[i][j].borderstyles.left = cellMatrix[i][j - 1].borderstyles.right;
						cellMatrix[i][j].bordercolors.left = cellMatrix[i][j - 1].bordercolors.right;
					}
				}
			}
		}
		for (int i = 0; i < matrix.length; i++) {
			TableCellDescription[] cellDescs = cellMatrix[i];
			final TableRowRenderer row = rows.get(i);
			final boolean avoidRowBreak = "avoid".equalsIgnoreCase(
					row.style().getAttributeValue("page-break-inside", "auto"));
			boolean replicateHeader = false;
			// A header copy is requested only for rows that avoid breaking inside, when the table
			// has header rows and its own copy attribute is not NEVER.
			if (avoidRowBreak && thead != null && thead.rows != null) {
				if (this.element.style().getOwnAttribute("melvatro-new-page-table-header-copy") != CSSName.NEVER) {
					replicateHeader = true;
				}
			}
			// Only the first row's descriptions are passed as table-wide information.
			if (i == 0) {
				rtf.applyTableInfo(cellDescs);
			}
			forceCssPageBreak(rtf, row.element, true);
			// Keep-with-next follows the table's page-break-inside setting for every row except
			// the last.
			rtf.startRow(
					cellDescs,
					row.element.style().getColorAttributeValue("background-color", null),
					avoidTableBreak && i < matrix.length - 1, avoidRowBreak, replicateHeader,
					null, 0.0F, 0.0F, this.getLang(), null);

			for (int j = 0; j < matrix[i].length; j++) {
				// A slot continuing a vertical span emits an empty cell, tagged "notlastrowspan"
				// while the span continues below. Slots inside a horizontal span emit nothing.
				if (i > 0 && matrix[i][j] == matrix[i - 1][j]) {
					if (!cellDescs[j].colspanned) {
						rtf.startCell(
								Context.StructTag.TD, true,
								matrix[i][j].element.getLineHeight(), null, 0.0F, 0.0F, getLang(),
								(i < matrix.length - 1) && (matrix[i][j] == matrix[i + 1][j]) ? "notlastrowspan" : null);
						rtf.endCell(true);
					}
				} else {
					if (!cellDescs[j].colspanned) {
						// Only a cell's first slot renders its content.
						matrix[i][j].render();
					}
				}
			}
			rtf.endRow();
			// Each forceCssPageBreak call with true before an element is paired with a call with
			// false after it, for each row here and for the table at the end.
			forceCssPageBreak(rtf, row.element, false);
		}
		rtf.endTable();
		forceCssPageBreak(rtf, this.element, false);
		return RStatus.OK;
	}

	private boolean isDefaultColor(final Color color) {
		// A new Color is built on every call and compared by equals, so any colour with this value
		// counts as the default.
		final Color defaultColor = new Color(0xECE9D8);
		return defaultColor.equals(color);
	}

	// Placeholder cell for grid positions that have no real cell
	private TableCellRenderer createDummyCell(
			final TableRowRenderer row) {
		// The placeholder has an empty style and the row's element as its parent, or that
		// element's parent when it is not a branch. It becomes TH in header rows, and its
		// EMPTY_CELLS display type is what render uses to strip its borders.
		final Style s = new Style();
		final DocxTableCellRenderer r = new DocxTableCellRenderer(new TableCellElement(
				(row.element instanceof BranchElement) ? (BranchElement) row.element : row.element.getParent(),
				s, row.isHeaderRow() ? HtmlConstants.TH : HtmlConstants.TD,
				CSSName.EMPTY_CELLS, this.element.getDocument(), true));
		r.setParent(row);
		return r;
	}
}
