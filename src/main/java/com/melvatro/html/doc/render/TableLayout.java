/*
 * Base table layout strategy bound to one TableRenderer. Each method here does nothing, or returns
 * null, 0 or OK, so callers of computeIntrinsicLogicalWidths and applyPreferredLogicalWidthQuirks
 * get null from this class.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.util.LayoutLengths;

public class TableLayout {
  protected static final int tableMaxWidth = 1000000; 
  protected TableRenderer table;
  protected float lastRecalcBase = -32768.0F;
  protected float lastRecalcResult;

  public TableLayout(TableRenderer table) {
    this.table = table;
  }

  public void dispose() {
  }

  public LayoutLengths computeIntrinsicLogicalWidths(float base) throws ForcedTerminationException {
    return null;
  }

  public int scaledWidthFromPercentColumns() {
    return 0;
  }

  public LayoutLengths applyPreferredLogicalWidthQuirks(float minLogicalWidth, float maxLogicalWidth) {
    return null;
  }

  public RStatus layout(Renderer.ReflowPhase phase, Context context) throws ForcedTerminationException {
    return RStatus.OK;
  }

  public void resetColumnLayouts() {
  }

  public void fullRecalc(float base) throws ForcedTerminationException {
  }
}
