/*
 * Writes an HTML table into RTF output through the render context. render() first builds a
 * rows-by-columns matrix of cell renderers, filling gaps with empty placeholder cells. It then
 * settles the leading break, the list indentation and an anchor, and opens the table. For each row
 * it builds one TableCellDescription per column, calls startRow, renders each cell or a
 * placeholder, and closes the row. Row and column spans are found when the same renderer object
 * sits in neighbouring matrix slots.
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

final
public class RtfTableRenderer
extends TableRenderer
{

	public
	RtfTableRenderer(TableElement el)
	{

		super(el);
	}


	@Override
	public RStatus
	render()
	throws IOException
	{

		TargetRenderContext rtf = (TargetRenderContext) getContext();

		// A hidden table writes nothing at all, not even its anchor, and still reports OK.
		String visibility = element.style().getAttributeValue("visibility", "visible");

		if ("hidden".equals(visibility))
			return RStatus.OK;


		ArrayList<TableRowRenderer> rows = rows();

		TableCellRenderer[][] matrix = new TableCellRenderer[rows.size()][];

		Iterator<TableRowRenderer> ii = rows.iterator();

		int r = 0;

		int colno = numEffectiveCols();

		while (ii.hasNext())
		{

			TableRowRenderer row = ii.next();

			matrix[r] = new TableCellRenderer[colno];

			for (int j = 0; j < colno; j++)
			{

				// A spanning cell comes back for every column it covers, while a row with fewer
				// cells yields null at its end.
				matrix[r][j] = row.getEffectiveCell(j);

				if (matrix[r][j] == null)
				{

					// Filling each null slot with a placeholder keeps every matrix entry non-null,
					// which the per-cell calls below rely on.
					matrix[r][j] = createDummyCell(row);
				}
			}

			r++;
		}

		boolean avoidTableBreak = "avoid".equalsIgnoreCase(element.style().getAttributeValue("page-break-inside", "auto"));

		Style.TextAlign align = element.textAlign();

		// Walks back from the table's position among its siblings, skipping whitespace-only text.
		// Sibling list [text "  ", table] leaves this true, while [text "Hi", table] or a
		// preceding LineBreakElement sets it false.
		boolean noLeadingBreak = true;
		BranchElement p = element.getParent();
		
		if (p != null)
		{
			int j;
			// If the table is not found among the children, j ends at the child count and every
			// sibling is scanned.
			for(j=0;j<p.getChildCount();j++)
			{
				Element e = p.getChildAt(j);
				if (element == e)
				{
					break;
				}
			}

			for(int i=j-1;i>=0;i--)
			{
				Element e = p.getChildAt(i);
				if (!(e instanceof ContentElement))
				{
					if (e instanceof LineBreakElement)
					{
						noLeadingBreak = false;
					}
					break;
				}
				if (!"".equals(((ContentElement)e).getContent().trim()))	
				{
					noLeadingBreak = false;
					break;
				}
			}
			
		}

		float base = availableWidth;

		int padding = 0;

		// Inside a list item, the start-side padding and margin of every enclosing BoxRenderer are
		// added to the table's left indent: the right side for RTL text, the left side otherwise.
		if (getParent().getElement().getTag() == HtmlConstants.LI)
		{
			 BoxRenderer parent = getParent();
			 boolean rtl = element.isRTL();
			 // The climb stops at the first ancestor that is not a BoxRenderer, including a null
			 // parent.
			 while (parent instanceof BoxRenderer)
			 {
				 if (rtl)
					 padding += parent.paddingRight(base) + parent.marginRight(base);
				 else
					 padding += parent.paddingLeft(base) + parent.marginLeft(base);
				 parent = parent.getParent();
			}
		}


		CSSValue anchorName = element.style().getAttribute("id");

		// An empty destination is written only when something references this id, so the anchor
		// marks the table's position.
		if (anchorName != null)
		{
			if (rtf.destinationReferenced(anchorName.toString()))
			{
				rtf.startDestination(anchorName.toString());
				rtf.endDestination(anchorName.toString());
			}
		}

		int top = marginTop(base);
		int bot = marginBottom(base);

		rtf.startTable(element.style().getColorAttributeValue("background-color", null), noLeadingBreak, (int) getOuterWidth(), 0.0f, marginLeft(base) + padding, top, marginRight(base), bot, null, getLang(), null);

		// A positive height on the table makes every cell use its measured outer height below.
		boolean tableHasHeightDefined = (element.style().getIntAttributeValue("height", -1) > 0);

		// This colour is the fallback when the table style sets no border colour, and cell colours
		// in turn fall back to the table's.
		Color defaultColor = new Color(0xece9d8); 
		
		Color tableBorderColorLeft = style().getColorAttributeValue("border-left-color", defaultColor);
		Color tableBorderColorRight = style().getColorAttributeValue("border-right-color", defaultColor);
		Color tableBorderColorTop = style().getColorAttributeValue("border-top-color", defaultColor);
		Color tableBorderColorBottom = style().getColorAttributeValue("border-bottom-color", defaultColor);
		
		for (int i = 0; i < matrix.length; i++)
		{

			TableCellDescription[] cellDescs = new TableCellDescription[matrix[i].length];

			TableRowRenderer row = rows.get(i);

			boolean avoidRowBreak = "avoid".equalsIgnoreCase(row.style().getAttributeValue("page-break-inside", "auto"));

			String tableLs = null;
			String tableRs = null;
			String tableTs = null;
			String tableBs = null;

				// The table's border styles are read again for each row, with the same result
				// every time.
				Style tableStyle = style();
				tableLs = tableStyle.getAttributeValue("border-left-style", "none");
				tableRs = tableStyle.getAttributeValue("border-right-style", "none");
				tableTs = tableStyle.getAttributeValue("border-top-style", "none");
				tableBs = tableStyle.getAttributeValue("border-bottom-style", "none");

				for (int j = 0; j < matrix[i].length; j++)
				{

					rtf.testTermination();

					// A cell's right edge is the column position after its span, clamped to the
					// last entry. With columnPos of length 4, j=2 and colSpan 2, min(3, 4) picks
					// index 3.
					int rightEdgeIdx = Math.min(columnPos.length - 1, j + matrix[i][j].colSpan());
					int lineal = columnPos[rightEdgeIdx];

					cellDescs[j] = new TableCellDescription();

					cellDescs[j].tableHalign = align;
					cellDescs[j].edge = lineal;

					// With no positive height on either the table or the cell, the height is set
					// to 0x7fff.
					if (!tableHasHeightDefined && matrix[i][j].element.style().getIntAttributeValue("height", -1) <= 0)
					cellDescs[j].height = 0x7fff;
					else
						cellDescs[j].height = matrix[i][j].getOuterHeight();

					float vbase = availableHeight;

					// Left and top borders are resolved against the available height, right and
					// bottom against the available width.
					float bl = matrix[i][j].borderLeft(vbase);
					float bt = matrix[i][j].borderTop(vbase);
					float br = matrix[i][j].borderRight(base);
					float bb = matrix[i][j].borderBottom(base);

					String lsl = matrix[i][j].style().getAttributeValue("border-left-style", "none");
					String lsr = matrix[i][j].style().getAttributeValue("border-right-style", "none");
					String lst = matrix[i][j].style().getAttributeValue("border-top-style", "none");
					String lsb = matrix[i][j].style().getAttributeValue("border-bottom-style", "none");

					// A border with auto width whose style is set on the cell itself is drawn 1
					// unit wide.
					if (matrix[i][j].element.getBorders().left.isAuto() && matrix[i][j].style().getOwnAttribute("border-left-style") != null)
					{
						bl = 1.0f;
					}
					if (matrix[i][j].element.getBorders().top.isAuto() && matrix[i][j].style().getOwnAttribute("border-top-style") != null)
					{
						bt = 1.0f;
					}
					if (matrix[i][j].element.getBorders().right.isAuto() && matrix[i][j].style().getOwnAttribute("border-right-style") != null)
					{
						br = 1.0f;
					}
					if (matrix[i][j].element.getBorders().bottom.isAuto() && matrix[i][j].style().getOwnAttribute("border-bottom-style") != null)
					{
						bb = 1.0f;
					}

					// A side is dropped only when both the cell and the table give it style none;
					// either one having a style keeps its width.
					if ("none".equals(lsl) && (tableLs == null || "none".equals(tableLs)))
					{
						bl = 0.0f;
					}
					if ("none".equals(lst) && (tableTs == null || "none".equals(tableTs)))
					{
						bt = 0.0f;
					}
					if ("none".equals(lsr) && (tableRs == null || "none".equals(tableRs)))
					{
						br = 0.0f;
					}
					if ("none".equals(lsb) && (tableBs == null || "none".equals(tableBs)))
					{
						bb = 0.0f;
					}

					// Placeholder cells made by createDummyCell carry this display type, so gap
					// cells never draw borders.
					if (matrix[i][j].getDisplayType() == CSSName.EMPTY_CELLS)
					{
						bb = 0.0f;
						bt = 0.0f;
						br = 0.0f;
						bl = 0.0f;
					}

					cellDescs[j].paddings.left = matrix[i][j].paddingLeft(base);
					cellDescs[j].paddings.right = matrix[i][j].paddingRight(base);
					cellDescs[j].paddings.top = matrix[i][j].paddingTop(base);
					cellDescs[j].paddings.bottom = matrix[i][j].paddingBottom(base);

					cellDescs[j].borders.left = bl;
					cellDescs[j].borders.right = br;
					cellDescs[j].borders.top = bt;
					cellDescs[j].borders.bottom = bb;

					cellDescs[j].bordercolors = new TableCellDescription.Colors();

					Color c;

					c = matrix[i][j].element.style().getColorAttributeValue("border-top-color", tableBorderColorTop);
					if (c != null)
					{
						cellDescs[j].bordercolors.top = c;
					}

					c = matrix[i][j].element.style().getColorAttributeValue("border-left-color", tableBorderColorLeft);
					if (c != null)
					{
						cellDescs[j].bordercolors.left = c;
					}

					c = matrix[i][j].element.style().getColorAttributeValue("border-bottom-color", tableBorderColorBottom);
					if (c != null)
					{
						cellDescs[j].bordercolors.bottom = c;
					}

					c = matrix[i][j].element.style().getColorAttributeValue("border-right-color", tableBorderColorRight);
					if (c != null)
					{
						cellDescs[j].bordercolors.right = c;
					}

					// An RTL table forces right alignment. Otherwise the cell's text-align
					// applies, falling back to the row's.
					cellDescs[j].halign = (element.isRTL() ? Style.TextAlign.Right : matrix[i][j].element.textAlign(row.element.textAlign(null)));
					cellDescs[j].valign = matrix[i][j].element.style().getAttributeValue("vertical-align", row.element.style().getAttributeValue("vertical-align", null));
					cellDescs[j].bgcolor = matrix[i][j].element.style().getColorAttributeValue("background-color", null);

					// The same renderer as the left neighbour means this slot continues a column
					// span.
					if (j > 0)
					{
						if (matrix[i][j] == matrix[i][j - 1])
							cellDescs[j].colspanned = true;
					}

					// The same renderer as the slot above marks a continued row span. Otherwise, a
					// match with the slot below marks the top cell of a vertical span.
					if (i > 0 && matrix[i][j] == matrix[i - 1][j])
					{
						cellDescs[j].rowspanned = true;
					}
					else if (i < matrix.length - 1 && matrix[i][j] == matrix[i + 1][j])
					{
						cellDescs[j].rowspannedFirst = true;
					}

					rtf.setCellBackground(cellDescs[j].bgcolor);
				}

				// Header copying is requested only for the first row, only when that row avoids
				// breaks and the table has thead rows, and only when the table does not set the
				// copy attribute to NEVER.
				boolean replicateHeader = false;
				if (avoidRowBreak)
				{
					if ((i == 0) && (thead != null) && (thead.rows != null))
					{
						if (element.style().getOwnAttribute("melvatro-new-page-table-header-copy") != CSSName.NEVER)
						{
							replicateHeader = true;
						}
					}
				}

				// When the table avoids page breaks, each row except the last asks to stay with
				// the next one.
				rtf.startRow(cellDescs, row.element.style().getColorAttributeValue("background-color", null), avoidTableBreak && (i < matrix.length - 1), avoidRowBreak, replicateHeader, null, 0.0f, 0.0f, getLang(), null);
				
			for (int j = 0; j < matrix[i].length; j++)
			{

				// A row-spanned slot that is not also column-spanned gets an empty cell, so the
				// written cells still line up with the descriptions. Column-spanned slots write
				// nothing, and all other slots render their cell.
				if (i > 0)
				{
					// if this is spanned
					if (matrix[i][j] == matrix[i - 1][j])
					{
						// and it's covered by colspan too -> skip it
						if (cellDescs[j].colspanned)
						{
						}
						// otherwise create a placeholder cell so that the
						// table layout is kept
						else
						{
							rtf.startCell(Context.StructTag.TD, true, matrix[i][j].element.getLineHeight(), null, 0.0f, 0.0f, getLang(), null);
							rtf.endCell(true);
						}

					}
					// spanning rest
					else if (cellDescs[j].colspanned)
					{

					}
					else
					{
						matrix[i][j].render();
					}
				}
				else if (cellDescs[j].colspanned)
				{

				}
				else
				{
					matrix[i][j].render();
				}

			}

			rtf.endRow();
		}



		rtf.endTable();
		return RStatus.OK;
	}


	/**
	 * Builds an empty-styled cell that is TH in header rows and TD otherwise, marked with the
	 * EMPTY_CELLS display. It is parented to the row so it takes part in layout like a real cell.
	 */
	private TableCellRenderer
	createDummyCell(TableRowRenderer row)
	{

		Style s = new Style();

		RtfTableCellRenderer r =
			new RtfTableCellRenderer(
				new TableCellElement(
					(BranchElement) row.element,
						s,
						row.isHeaderRow() ? HtmlConstants.TH : HtmlConstants.TD,
						CSSName.EMPTY_CELLS,
						this.element.getDocument(),
						true
				)
		);

		r.setParent(row);

		return r;
	}
}
