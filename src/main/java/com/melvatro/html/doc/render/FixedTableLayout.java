package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.util.LayoutLengths;
import com.melvatro.html.doc.util.Length;

import java.util.Vector;

/**
 * {@link TableLayout} implementation for fixed table layout. Column widths are taken
 * from the {@link Length#isFixed() fixed} or {@link Length#isPercentOrCalculated() percentage/calculated}
 * widths of the columns and, for {@link Length#isAuto() auto} columns, from the cells of the
 * first row.
 */
public final class FixedTableLayout extends TableLayout
{
	private Length[] widths;
	private float usedWidth;

	/**
	 * Creates a new instance
	 *
	 * @param table the table
	 */
	public FixedTableLayout(TableRenderer table)
	{
		super(table);
	}

	private float buildWidthArray(int nEffCols)
	{
		// The array is built only once per instance; every later call returns the cached width
		// sum, whatever nEffCols is passed.
		if (widths != null)
			return usedWidth;

		float base = 0.0f;
		widths = new Length[nEffCols];
		for (int i = 0; i < nEffCols; i++)
			widths[i] = table.getLengthFactory().instance(-1.0f);
		usedWidth = 0.0f;

		// Take the widths specified on the effective columns.
		for(int i = 0; i < nEffCols; i++)
		{
			TableColumnRenderer col = table.getEffectiveColumn(i);
			Length logicalColWidthObj = col.logicalWidth();

			float logicalColWidth = 0;
			if(logicalColWidthObj.isFixed() && logicalColWidthObj.computeValue(1.0f, table.getElement()) > 0)
				logicalColWidth = logicalColWidthObj.computeValue(1.0f, table.getElement());
			// Percentage and calculated column widths are stored but add nothing to usedWidth,
			// since logicalColWidth stays 0 for them.
			if((logicalColWidthObj.isFixed() || logicalColWidthObj.isPercentOrCalculated()) && logicalColWidthObj.isPositive())
			{
				widths[i] = logicalColWidthObj;
				usedWidth += logicalColWidth;
			}
		}

		TableSectionRenderer section = table.topNonEmptySection();
		if(section == null)
			return usedWidth;

		TableRowRenderer firstRow = section.firstRow();
		int numCells = firstRow.numEffectiveCells();
		TableCellRenderer prevCell = null;

		for(int i = 0; i < numCells; i++)
		{
			TableCellRenderer cell = firstRow.getEffectiveCell(i);
			float fixedBorderBoxLogicalWidth = 0;

			// Columns without a specified width take the logical width
			// of the corresponding cell in the first row.
			Length logicalWidth = cell.styleOrColLogicalWidth(base);
			if(logicalWidth.isFixed() && logicalWidth.isPositive())
				fixedBorderBoxLogicalWidth = cell.adjustBorderBoxLogicalWidthForBoxSizing(logicalWidth, base);

			if(widths[i].isAuto() && !logicalWidth.isAuto())
			{
				// A cell spanning several effective columns is returned for each of them, so only
				// the first column it covers takes its width.
				if(cell != prevCell)
				{
					TableColumnRenderer col = table.getEffectiveColumn(i);
					int colSpan = Math.max(1, col.span());
					int cellSpan = Math.max(1, cell.colSpan());
					if(colSpan != cellSpan)
					{
						// A cell's width is scaled by column span over cell span, e.g. a 300 wide
						// cell spanning 3 over a column of span 1 gives 100.
						float v = fixedBorderBoxLogicalWidth * colSpan / cellSpan;
						widths[i] = table.getLengthFactory().instance(Length.Type.Fixed, v);
						usedWidth += v;
					}
					else
					{
						if(logicalWidth.isPercentOrCalculated())
							widths[i] = logicalWidth;
						else
						{
							widths[i] = table.getLengthFactory().instance(Length.Type.Fixed, fixedBorderBoxLogicalWidth);
							usedWidth += fixedBorderBoxLogicalWidth;
						}
					}
				}
			}

			prevCell = cell;
		}

		return usedWidth;
	}

	@Override
	public LayoutLengths computeIntrinsicLogicalWidths(float base)
	{
		// Results are cached per base, and the minimum and maximum width are always equal.
		if (lastRecalcBase != base)
		{
			lastRecalcResult = buildWidthArray(table.numEffectiveCols());
			lastRecalcBase = base;
		}

		return new LayoutLengths(lastRecalcResult, lastRecalcResult);
	}

	@Override
	public LayoutLengths applyPreferredLogicalWidthQuirks(float minWidth, float maxWidth)
	{
		Length tableLogicalWidth = table.getWidthObj();
		if(tableLogicalWidth.isFixed() && tableLogicalWidth.isPositive())
			minWidth = maxWidth = Math.max(minWidth, tableLogicalWidth.computeValue(1.0f, table.getElement()) - table.bordersPaddingAndSpacing());

		// Raising the maximum to 1E06 lets a percentage-width table grow to fill whatever width it
		// is given.
		if(tableLogicalWidth.isPercentOrCalculated() && maxWidth < 1E06f)
			maxWidth = 1E06f;

		return new LayoutLengths(minWidth, maxWidth);
	}

	@Override
	public RStatus layout(Renderer.ReflowPhase phase, Context context)
	{
		float tableLogicalWidth = table.nettoWidth();

		int eCols = table.numEffectiveCols();

		buildWidthArray(eCols);
		eCols = table.numEffectiveCols();
		Vector<Float> calcWidth = new Vector<>(eCols);
		int numAuto = 0;
		int autoSpan = 0;
		float totalFixedWidth = 0.0f;
		float totalPercentWidth = 0.0f;
		float totalPercent = 0.0f;

		// Compute requested column widths for fixed, percent and auto columns.
		for (int i = 0; i < eCols; i++)
		{
			if (widths[i].isFixed())
			{
				float f = widths[i].computeValue(1.0f, table.getElement());
				calcWidth.add(new Float(f));
				totalFixedWidth += f;
			}

			else if (widths[i].isPercentOrCalculated())
			{
				float f = widths[i].computeValue(tableLogicalWidth, table.element);
				calcWidth.add(new Float(f));
				totalPercentWidth += f;
				totalPercent += widths[i].percent();
			}

			else if (widths[i].isAuto())
			{
				calcWidth.add(new Float(0.0f));
				numAuto++;
				autoSpan += table.spanOfEffCol(i) > 0 ? 1 : 0;
			}
		}

		float hspacing = table.hBorderSpacing();
		float totalWidth = totalFixedWidth + totalPercentWidth;

		// If there are auto columns and the fixed and percent widths fit into the table,
		// apportion the remaining width equally to the auto columns.
		if (numAuto != 0 && !(totalWidth > tableLogicalWidth))
		{
			assert (autoSpan >= numAuto);
			float toShare = tableLogicalWidth - totalFixedWidth - totalPercentWidth - hspacing * (autoSpan - numAuto);
			float remainingWidth = toShare ;
			int lastAuto = 0;

			for(int i = 0; i < eCols; i++)
			{
				if(widths[i].isAuto())
				{
					int span = table.spanOfEffCol(i);
					float w = toShare / autoSpan;
					calcWidth.set(i, new Float(w));
					remainingWidth -= w;

					if((int)(remainingWidth - 0.5) <= 0)
						break;

					lastAuto = i;
					numAuto--;
					assert(autoSpan >= span);
				}
			}

			// Assign rounding errors to last column
			if ((int) remainingWidth > 0)
			{
				Float f = calcWidth.get(lastAuto);
				f += remainingWidth;
				calcWidth.set(lastAuto,new Float(f));
			}
			// Indicate that there is no need for rebalancing
			totalWidth = tableLogicalWidth;
		}
		else if (totalWidth != tableLogicalWidth)
		{
			// Scale fixed widths up when they do not fill the table.
			if ((totalFixedWidth != 0) && (totalWidth < tableLogicalWidth))
			{
				totalFixedWidth = 0;
				for (int i = 0; i < eCols; i++)
				{
					if (widths[i].isFixed())
					{
						// Fixed columns are scaled by the table width over the fixed-plus-percent
						// total, e.g. 100 and 100 in a 400 table with no percentages become 200
						// each.
						float f = widths[i].computeValue(1.0f, table.getElement()) * tableLogicalWidth / totalWidth;
						calcWidth.set(i, new Float(f));
						totalFixedWidth += f;
					}
				}
			}
			// Now we have adjusted any fixed width cols to allowable fixed width.
			// We now adjust any percent columns.
			if (totalPercent > 0)
			{
				totalPercentWidth = 0;
				for (int i = 0; i < eCols; i++)
				{
					if (widths[i].isPercent())
					{
						// Only plain percentages are redistributed, proportionally over the width
						// left after fixed columns; 25% and 75% with 400 left give 100 and 300.
						float f = (widths[i].percent() * (tableLogicalWidth - totalFixedWidth)) / totalPercent;
						f = Math.max(f, 0.0f);
						calcWidth.set(i, f);
						totalPercentWidth += f;
					}
				}
			}
			// Adjust total width to all fixed + percent widths
			totalWidth = totalFixedWidth + totalPercentWidth;
		}

		// Now do rebalancing: spread any remaining width equally over all columns.
		if (!Length.areEssentiallyEqual(totalWidth, tableLogicalWidth))
		{
			float toShare = tableLogicalWidth - totalWidth;
			// Only a shortfall is spread; when the columns overflow the table they keep their
			// widths.
			if(toShare > 0)
			{
				float remainingWidth = toShare ;
				for(int total = eCols; total != 0; )
				{
					// Every column gets an equal share, e.g. 30 over 3 columns adds 10 to each.
					float w = toShare / eCols;
					remainingWidth -= w;

					Float f = calcWidth.get(total - 1);
					f = w + f;
					calcWidth.set(--total, new Float(f));
				}

				// Assign rounding errors to the last column
				if(eCols > 0)
				{
					Float f = calcWidth.get(eCols - 1);
					calcWidth.set(eCols - 1, new Float(f + remainingWidth));
				}
			}
		}

		/*  Capture the value calculated above into the table's column positions.
		*/
		float pos = 0;
		// Positions are column starts, each advancing by width plus spacing; widths 100 and 200
		// with spacing 2 give 0, 102 and a final edge of 302.
		for (int i = 0; i < eCols; i++)
		{
			table.addColumnPosition(i, pos);
			pos += calcWidth.get(i) + hspacing;
		}
		// The closing edge drops the spacing added after the last column.
		table.addColumnPosition(eCols, pos - hspacing);
		return RStatus.OK;
	}
}
