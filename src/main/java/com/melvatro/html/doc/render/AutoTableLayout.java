package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.util.LayoutLengths;
import com.melvatro.html.doc.util.Length;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * {@link TableLayout} implementation for automatic table layout (CSS 2.1, 17.5.2.2). Every
 * effective column gets a minimum and a maximum width from the cells in it (border box, as the
 * cells report them), and a percentage or a fixed width when a cell or the column asks for one.
 * Cells spanning several columns spread what their columns lack over them. The table width is
 * then shared out: every column gets its minimum, then percentage columns, fixed columns and auto
 * columns grow in that order towards their wanted width, and what is still left goes to the auto
 * columns (or else the fixed, or else the percentage columns).
 */
public final class AutoTableLayout extends TableLayout
{
	/** Wanted widths per effective column. */
	private float[] minWidths;
	private float[] maxWidths;
	/** Fractions of the table width, 0 when the column has none. */
	private float[] percents;
	/** Fixed border box widths, 0 when the column has none. */
	private float[] fixedWidths;

	/**
	 * Creates a new instance
	 *
	 * @param table the table
	 */
	public AutoTableLayout(TableRenderer table)
	{
		super(table);
	}

	@Override
	public void resetColumnLayouts()
	{
		minWidths = null;
		maxWidths = null;
		percents = null;
		fixedWidths = null;
		lastRecalcBase = -32768.0F;
	}

	@Override
	public LayoutLengths computeIntrinsicLogicalWidths(float base) throws ForcedTerminationException
	{
		if (lastRecalcBase != base || minWidths == null || minWidths.length != table.numEffectiveCols())
			fullRecalc(base);

		float min = 0;
		float max = 0;
		for (int i = 0; i < minWidths.length; i++)
		{
			min += minWidths[i];
			max += maxWidths[i];
		}
		return new LayoutLengths(min, max);
	}

	@Override
	public void fullRecalc(float base) throws ForcedTerminationException
	{
		int nEffCols = table.numEffectiveCols();
		minWidths = new float[nEffCols];
		maxWidths = new float[nEffCols];
		percents = new float[nEffCols];
		fixedWidths = new float[nEffCols];
		lastRecalcBase = base;

		// Widths given on the columns apply to each column they span.
		for (int i = 0; i < nEffCols; i++)
		{
			TableColumnRenderer col = table.getEffectiveColumn(i);
			if (col != null)
				takeWidth(i, col.logicalWidth(), col.logicalWidth().computeValue(base, table.getElement()));
		}

		ArrayList<TableCellRenderer> spanning = new ArrayList<TableCellRenderer>();
		ArrayList<Integer> spanningCols = new ArrayList<Integer>();
		HashSet<TableCellRenderer> seen = new HashSet<TableCellRenderer>();
		for (TableSectionRenderer section : table.sections())
		{
			for (int r = 0; r < section.getRowNumber(); r++)
			{
				for (int j = 0; j < nEffCols; j++)
				{
					TableSectionRenderer.CellStruct cs = section.cellAt(r, j);
					TableCellRenderer cell = cs.primaryCell();
					if (cell == null || cs.inColSpan || cs.inRowSpan || !seen.add(cell))
						continue;
					if (Math.min(cell.colSpan(), nEffCols - j) > 1)
					{
						spanning.add(cell);
						spanningCols.add(j);
						continue;
					}
					minWidths[j] = Math.max(minWidths[j], cell.getPrefMinWidth(base));
					maxWidths[j] = Math.max(maxWidths[j], cell.getPrefMaxWidth(base));
					Length width = cell.styleOrColLogicalWidth(base);
					takeWidth(j, width, width.isSpecified() && !width.isPercentOrCalculated()
							? cell.adjustBorderBoxLogicalWidthForBoxSizing(width, base) : 0);
				}
			}
		}

		// A fixed column wants its fixed width, but never less than its content minimum.
		for (int i = 0; i < nEffCols; i++)
		{
			if (fixedWidths[i] > 0 && percents[i] == 0)
				maxWidths[i] = Math.max(minWidths[i], fixedWidths[i]);
			maxWidths[i] = Math.max(maxWidths[i], minWidths[i]);
		}

		// Narrow spans first, so that wider spans only add what the narrower ones left out.
		Integer[] order = new Integer[spanning.size()];
		for (int k = 0; k < order.length; k++)
			order[k] = k;
		Arrays.sort(order, (a, b) -> spanning.get(a).colSpan() - spanning.get(b).colSpan());
		for (Integer k : order)
			distributeSpanningCell(spanning.get(k), spanningCols.get(k), base);

		// Percentages beyond 100% in total are cut, from the last column on.
		float total = 0;
		for (int i = 0; i < nEffCols; i++)
		{
			percents[i] = Math.max(0, Math.min(percents[i], 1 - total));
			total += percents[i];
		}
	}

	/**
	 * Records a percentage or a positive fixed (border box) width asked for column i.
	 */
	private void takeWidth(int i, Length width, float borderBoxWidth)
	{
		if (width.isPercentOrCalculated() && width.isPositive())
			percents[i] = Math.max(percents[i], width.percent() / 100f);
		else if (width.isSpecified() && width.isPositive())
			fixedWidths[i] = Math.max(fixedWidths[i], borderBoxWidth);
	}

	private void distributeSpanningCell(TableCellRenderer cell, int first, float base) throws ForcedTerminationException
	{
		int span = Math.min(cell.colSpan(), minWidths.length - first);
		// The cell also covers the spacing between its columns.
		float spacing = (span - 1) * table.hBorderSpacing();
		float cellMin = cell.getPrefMinWidth(base) - spacing;
		float cellMax = cell.getPrefMaxWidth(base);
		Length width = cell.styleOrColLogicalWidth(base);
		if (width.isSpecified() && !width.isPercentOrCalculated() && width.isPositive())
			cellMax = cell.adjustBorderBoxLogicalWidthForBoxSizing(width, base);
		cellMax = Math.max(cellMax - spacing, cellMin);

		float spanMin = 0, spanMax = 0, spanPercent = 0;
		for (int i = first; i < first + span; i++)
		{
			spanMin += minWidths[i];
			spanMax += maxWidths[i];
			spanPercent += percents[i];
		}
		if (cellMin > spanMin)
			spread(minWidths, first, span, cellMin - spanMin, spanMax);
		if (cellMax > spanMax)
			spread(maxWidths, first, span, cellMax - spanMax, spanMax);
		for (int i = first; i < first + span; i++)
			maxWidths[i] = Math.max(maxWidths[i], minWidths[i]);

		// A percentage on the cell goes to its columns that have none, in proportion to their
		// maximum widths, as far as the columns' own percentages fall short of it.
		if (width.isPercentOrCalculated() && width.isPositive())
		{
			float missing = width.percent() / 100f - spanPercent;
			float weight = 0;
			int count = 0;
			for (int i = first; i < first + span; i++)
			{
				if (percents[i] == 0)
				{
					weight += maxWidths[i];
					count++;
				}
			}
			if (missing > 0 && count > 0)
			{
				for (int i = first; i < first + span; i++)
				{
					if (percents[i] == 0)
						percents[i] = weight > 0 ? missing * maxWidths[i] / weight : missing / count;
				}
			}
		}
	}

	/**
	 * Adds extra to the span's columns of widths, in proportion to their maximum widths, or
	 * equally when these are all 0.
	 */
	private void spread(float[] widths, int first, int span, float extra, float spanMax)
	{
		for (int i = first; i < first + span; i++)
			widths[i] += spanMax > 0 ? extra * maxWidths[i] / spanMax : extra / span;
	}

	/**
	 * The width the columns need (without spacing) for every percentage column to get its
	 * percentage of it at its maximum width, and the other columns the rest at theirs.
	 */
	@Override
	public int scaledWidthFromPercentColumns()
	{
		if (percents == null)
			return 0;
		return scaledWidth(maxWidths, percents);
	}

	/**
	 * The width the columns need (without spacing) for every percentage column to get its
	 * percentage of it at its maximum width, and the other columns the rest at theirs; 0 without
	 * percentage columns.
	 */
	static int scaledWidth(float[] maxWidths, float[] percents)
	{
		float totalPercent = 0;
		float otherMax = 0;
		float scaled = 0;
		for (int i = 0; i < percents.length; i++)
		{
			if (percents[i] > 0)
			{
				totalPercent += percents[i];
				scaled = Math.max(scaled, maxWidths[i] / percents[i]);
			}
			else
				otherMax += maxWidths[i];
		}
		if (totalPercent == 0)
			return 0;
		if (otherMax > 0)
		{
			if (totalPercent >= 1)
				return tableMaxWidth;
			scaled = Math.max(scaled, otherMax / (1 - totalPercent));
		}
		return (int) Math.min(scaled, tableMaxWidth);
	}

	@Override
	public LayoutLengths applyPreferredLogicalWidthQuirks(float minWidth, float maxWidth)
	{
		Length tableLogicalWidth = table.getWidthObj();
		// A fixed table width is used as it is, unless the content needs more.
		if (tableLogicalWidth.isSpecified() && !tableLogicalWidth.isPercentOrCalculated() && tableLogicalWidth.isPositive())
			minWidth = maxWidth = Math.max(minWidth, tableLogicalWidth.computeValue(1.0f, table.getElement()));

		// A percentage-width table may grow to fill whatever width it is given.
		if (tableLogicalWidth.isPercentOrCalculated() && maxWidth < tableMaxWidth)
			maxWidth = tableMaxWidth;

		return new LayoutLengths(minWidth, maxWidth);
	}

	@Override
	public RStatus layout(Renderer.ReflowPhase phase, Context context) throws ForcedTerminationException
	{
		int eCols = table.numEffectiveCols();
		if (minWidths == null || minWidths.length != eCols)
			fullRecalc(lastRecalcBase == -32768.0F ? table.nettoWidth() : lastRecalcBase);

		float tableLogicalWidth = table.nettoWidth();
		float[] widths = columnWidths(minWidths, maxWidths, percents, fixedWidths, tableLogicalWidth);

		float hspacing = table.hBorderSpacing();
		float pos = 0;
		// Positions are column starts, each advancing by width plus spacing, as in
		// FixedTableLayout.
		for (int i = 0; i < eCols; i++)
		{
			table.addColumnPosition(i, pos);
			pos += widths[i] + hspacing;
		}
		table.addColumnPosition(eCols, pos - hspacing);
		return RStatus.OK;
	}

	/**
	 * Shares tableWidth (the width for the columns, without spacing) out over columns with the
	 * given minimum and maximum widths, percentages (fractions) and fixed widths (0 for none).
	 */
	static float[] columnWidths(float[] minWidths, float[] maxWidths, float[] percents, float[] fixedWidths, float tableWidth)
	{
		int n = minWidths.length;
		float[] widths = minWidths.clone();
		float available = tableWidth;
		for (float w : widths)
			available -= w;
		if (n == 0 || available <= 0)
			return widths;

		float[] wanted = new float[n];
		for (int i = 0; i < n; i++)
			wanted[i] = percents[i] > 0 ? Math.max(minWidths[i], percents[i] * tableWidth) : 0;
		available = grow(widths, wanted, available);
		for (int i = 0; i < n; i++)
			wanted[i] = percents[i] == 0 && fixedWidths[i] > 0 ? maxWidths[i] : 0;
		available = grow(widths, wanted, available);
		for (int i = 0; i < n; i++)
			wanted[i] = percents[i] == 0 && fixedWidths[i] == 0 ? maxWidths[i] : 0;
		available = grow(widths, wanted, available);

		if (available > 0)
		{
			// Left over: auto columns by their maximum widths, else fixed columns by their
			// widths, else percentage columns by their percentages, else all alike.
			float[] weights = new float[n];
			for (int kind = 0; kind < 3; kind++)
			{
				boolean found = false;
				for (int i = 0; i < n; i++)
				{
					boolean auto = percents[i] == 0 && fixedWidths[i] == 0;
					if (kind == 0 && auto)
						weights[i] = Math.max(maxWidths[i], 0.001f);
					else if (kind == 1 && percents[i] == 0)
						weights[i] = Math.max(widths[i], 0.001f);
					else if (kind == 2)
						weights[i] = percents[i];
					found |= weights[i] > 0;
				}
				if (found)
					break;
			}
			float total = 0;
			for (float w : weights)
				total += w;
			for (int i = 0; i < n; i++)
				widths[i] += total > 0 ? available * weights[i] / total : available / n;
		}
		return widths;
	}

	/**
	 * Grows widths towards wanted (where wanted is larger) from available; when available does not
	 * cover it all, each column gets the same share of what it lacks. Returns what is left.
	 */
	private static float grow(float[] widths, float[] wanted, float available)
	{
		if (available <= 0)
			return available;
		float need = 0;
		for (int i = 0; i < widths.length; i++)
			need += Math.max(0, wanted[i] - widths[i]);
		if (need <= 0)
			return available;
		float share = Math.min(1f, available / need);
		for (int i = 0; i < widths.length; i++)
		{
			if (wanted[i] > widths[i])
				widths[i] += (wanted[i] - widths[i]) * share;
		}
		return available - need * share;
	}
}
