/*
 * Lays out and measures one table cell, which sits in a row whose parent's parent is the table.
 * Width results are cached in fields that start at the sentinel -32768 and stay put once computed:
 * getMaxWidth runs a MaxWidth layout in a temporary wide Context and then restores the document's
 * context, and getPrefMaxWidth and getPrefMinWidth add border and padding on top. With collapsed
 * borders, each cell keeps half of a shared border, and cells on the table's outer edge take the
 * table's border width and color when the table's border is wider. layout skips repeated passes
 * while the container width is unchanged and then recomputes the vertical-align offset.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.TableCellElement;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

public class TableCellRenderer extends BlockRenderer {
  /**
   * Logical and effective column numbers are set together by setColNums; the effective one is what
   * styleOrColLogicalWidth uses to find the column.
   */
  private int logColNum;
  private int effColNum;
  /**
   * A value of -32768 in this and the following width fields means not computed yet.
   */
  float prefMaxWidth = -32768.0F;
  float prefMinWidth = -32768.0F;
  int maxWidth = -32768;
  /**
   * Computed on the first horizontalExtent call, whatever base is passed, and not reset in this
   * class.
   */
  private int horizontalExtent = -32768;
  /**
   * The extra padding fields only grow through the expandPadding methods, and the padding getters
   * add them to the styled padding.
   */
  public int extraPaddingLeft;
  public int extraPaddingRight;
  public int extraPaddingTop;
  public int extraPaddingBottom;
  /**
   * Container width of the last layout pass that returned OK.
   */
  float lastLayoutWidth = -32768.0F;
  /**
   * Stays 0 until colSpan() reads it from the element.
   */
  private int colspan;
  /**
   * Tri-state: -1 not checked yet, 0 has content, 1 empty.
   */
  private byte empty = -1;
  public boolean hasHeightDependentChildren;
  private boolean percentualsAligned;

  public TableCellRenderer() {
    super((Element)null);
  }

  public TableCellRenderer(Element element) {
    super(element);
  }

  public int lCol() {
    return this.logColNum;
  }

  public int eCol() {
    return this.effColNum;
  }

  public void setColNums(int logicNum, int effNum) {
    this.logColNum = logicNum;
    this.effColNum = effNum;
  }
  
  public boolean hasContent(){
    // The result is worked out once and cached, so children added later don't change it. A cell is
    // empty when it has no children, or when every child is a hidden input or a blank content
    // renderer.
    if (this.empty <0){
      this.empty = 1;
      if (this.children == null || this.children.isEmpty())
        return false;
      for (Renderer r: this.children){
        if (r instanceof InputRenderer && ((InputRenderer)r).isHidden())
          continue;
        if (r instanceof ContentRenderer && ((ContentRenderer)r).isBlank())
          continue;
        this.empty = 0;
        break;
      }
    }
    return this.empty == 0;
  }

  public RStatus layout(Renderer.ReflowPhase phase) throws IOException {
    Context context = this.getContext();
    // With an unchanged container width, only the ApplyComputed, AlignPercentual and Special
    // phases run again. AlignPercentual runs only once per width, guarded by percentualsAligned.
    if(this.lastLayoutWidth == context.getContainerWidth()) {
      if(this.percentualsAligned && phase == Renderer.ReflowPhase.AlignPercentual) {
        return RStatus.OK;
      }

      if(phase != Renderer.ReflowPhase.ApplyComputed && phase != Renderer.ReflowPhase.AlignPercentual && phase != Renderer.ReflowPhase.Special) {
        return RStatus.OK;
      }

      if(phase == Renderer.ReflowPhase.AlignPercentual) {
        this.percentualsAligned = true;
      }
    } else if(phase == Renderer.ReflowPhase.AlignPercentual) {
      // A new width lets the next AlignPercentual pass run again.
      this.percentualsAligned = false;
    }

    // The outer size is saved so the AlignPercentual pass can be undone below and leave the cell's
    // box as it was.
    float savW = this.getOuterWidth();
    float savH = this.getOuterHeight();
    RStatus status = super.layout(phase);
    // Only a successful pass records the width, so a failed pass isn't skipped next time.
    if(status == RStatus.OK) {
      this.lastLayoutWidth = context.getContainerWidth();
    }

    if(phase == Renderer.ReflowPhase.AlignPercentual) {
      this.setOuterWidth((int)savW);
      this.setOuterHeight((int)savH);
    }

    // Vertical alignment offset, e.g. height 100 and content 60 give 20 for middle and 40 for
    // bottom. Content that fills the height gives 0 for middle and bottom. Top alignment keeps
    // the previous offset.
    if(this.height > this.contentHeight) {
      if(this.alignedMiddle()) {
        this.valignOffset = (int)(this.height - this.contentHeight) / 2;
      } else if(this.alignedBottom()) {
        this.valignOffset = (int)(this.height - this.contentHeight);
      }
    } else if(this.alignedMiddle() || this.alignedBottom()) {
      this.valignOffset = 0;
    }

    return status;
  }

  public Context.PageBreakRef createAssignedPageBreak(boolean above, int extent) {
    // A break above with no positive extent is handed to the row. Any other break is tied to this
    // cell.
    if(above && extent <= 0 && this.getParent() != null && this.getRow() != null) {
      TableRowRenderer row = this.getRow();
      return row.createAssignedPageBreak(true, extent);
    } else {
      return new Context.PageBreakRef(this, above, extent);
    }
  }

  public int getAbsHorizontalPosition() {
    if(this.getParent() != null) {
      // Adds up the row position, the cell's own offset, the row's horizontal offset for this
      // cell, the parent's absolute position and x. A cell without a parent uses only offset.x, so
      // offset must be set then.
      return (this.row != null?(int)this.row.pos.x():0) + (this.offset != null?(int)this.offset.x():0) + this.getRow().getCellHorizontalOffset(this) + this.getParent().getAbsHorizontalPosition() + (int)this.x;
    } else {
      return (int)this.offset.x();
    }
  }

  public int getAbsVerticalPosition() {
    if(this.getParent() != null) {
      // valignOffset is added so the vertical position follows middle or bottom alignment.
      return (this.offset != null?(int)this.offset.y():0) + this.getParent().getAbsVerticalPosition() + this.valignOffset;
    } else {
      return (int)this.offset.y() + this.valignOffset;
    }
  }

  public Length styleOrColLogicalWidth(float base) {
    if(this.element == null) {
      return Length.UNDEFINED;
    } else {
      // An explicit cell width wins. With an auto width, the effective column's width is used: a
      // positive fixed column width of 120 with 10 of border and padding gives Fixed 110, with a
      // floor of 0. Other non-auto column widths, such as percentages, are returned as they are.
      Length styleWidth = !(this.element instanceof TableCellElement)?Length.UNDEFINED:((TableCellElement)this.element).getLogicalWidth();
      if(!styleWidth.isAuto()) {
        return styleWidth;
      } else {
        TableColumnRenderer column = this.table().getEffectiveColumn(this.eCol());
        if(column != null) {
          Length colWidth = column.logicalWidth();
          return colWidth.isAuto()?styleWidth:(colWidth.isPositive() && colWidth.isFixed()?this.getLengthFactory().instance(Length.Type.Fixed, Math.max(0.0F, colWidth.computeValue(1.0F, this.element) - this.borderAndPaddingLogicalWidth(base))):colWidth);
        } else {
          return styleWidth;
        }
      }
    }
  }

  private TableRenderer getTable() {
    // Returns the third ancestor, or null when the parent or the grandparent is missing.
    return this.getParent() != null && this.getParent().getParent() != null?(TableRenderer)this.getParent().getParent().getParent():null;
  }

    private TableRowRenderer getRow() {
        return (TableRowRenderer)this.getParent();
    }
    
    protected boolean isTableCell(){
        return true;
    }

  public boolean isVisibleTopCell(){
    // Top and bottom are judged by the row number, and bottom by comparing it with the table's row
    // count.
    return this.getRow().rowno == 0;
  }
  public boolean isVisibleBottomCell(){
    return this.getRow().rowno+1 == this.table().getRowsNumber();
  }
  public boolean isVisibleLeftCell(){
     return this.isFirstCellInRow();
  }
  public boolean isVisibleRightCell(){
     return this.isLastCellInRow();
  }
  
  public boolean isLastCellInRow(){
    // True when the cell index plus the colspan field reaches the effective column count. For
    // example, index 2 with colspan 2 in 4 columns gives true.
    return table().numEffectiveCols() == this.getRow().getCellIndex(this) + this.colspan;
  }
  public boolean isFirstCellInRow(){
    return this.getRow().getCellIndex(this) == 0;
  }
  public TableCellRenderer prevCellInRow(){
    int index = this.getRow().getCellIndex(this);
    if (index>0) 
      return this.getRow().getEffectiveCell(index-1);
    return null;
  }
  public TableCellRenderer nextCellInRow(){
    int index = this.getRow().getCellIndex(this);
    // Returns null for the last effective column, or when the row doesn't find this cell (index
    // below 0).
    if (index>=0 && this.table()!=null && index<this.table().numEffectiveCols()-1) 
      return this.getRow().getEffectiveCell(index+1);
    return null;
  }    
  
  public HashSet<TableCellRenderer> cellsAbove(){
    // Returns null for the first row or for a cell its row doesn't find, and borderTop relies on
    // that null to spot top-row cells. Otherwise it returns the previous row's cells under each
    // spanned column. The set merges a cell above that covers several of those columns.
    int index = this.getRow().getCellIndex(this);
    TableRowRenderer prevRow = null;
    if(this.getRow().rowno>0) 
      prevRow = this.getRow().getRowAbove();
    if (prevRow!=null && index>=0){
      HashSet<TableCellRenderer> res = new HashSet<>();
      for (int i=0; i< this.colSpan(); i++){
        res.add(prevRow.getEffectiveCell(index+i));
      }
      return res;
    }
    return null;
  }
  
  public int getOuterHeight() {
    return super.getOuterHeight();
  }

    public int horizontalExtent(float base) {
        // With collapsed borders, the left half rounds up and the right half rounds down, so a
        // shared border of 3 splits as 2 for the cell on its right and 1 for the cell on its left.
        // The sum is cached.
        if (horizontalExtent == -32768) {
            if (collapseBorders()) {
                horizontalExtent = (borderLeft(base) + 1) / 2 + borderRight(base) / 2
                                    + paddingLeft(base) + paddingRight(base);
            } else {
                horizontalExtent = borderLeft(base) + borderRight(base)
                                    + paddingLeft(base) + paddingRight(base);
            }
        }
        return horizontalExtent;
    }
    
    protected int verticalExtent(float base) {
        // Here the top half rounds down and the bottom half rounds up. A top border of 3 gives 1,
        // and a bottom border of 3 gives 2.
        if (collapseBorders()) {
            return borderTop(base) / 2 + (borderBottom(base) + 1) / 2
            + paddingTop(base) + paddingBottom(base);
       } else {
            return borderTop(base) + borderBottom(base)
            + paddingTop(base) + paddingBottom(base);
        }
    }

  protected int horizontalOffset(float base) {
    // The content starts after half the left border, rounded down: a left border of 3 gives 1 plus
    // the left padding.
    if(collapseBorders()){
      return borderLeft(base) / 2 + paddingLeft(base);
    }else {
      return borderLeft(base) + paddingLeft(base);
    }
  }

  protected int verticalOffset(float base) {
    if (collapseBorders())
      return borderTop(base) / 2 + paddingTop(base);
    else
      return borderTop(base) + paddingTop(base);
  }

    protected int verticalBorderAndPaddingExtent(float base) {
        // Unlike verticalExtent, the top half rounds up and the bottom half rounds down here. This
        // value feeds borderAndPaddingLogicalHeight.
        if (collapseBorders()) {
            return (borderTop(base) + 1) / 2 + borderBottom(base) / 2
            + paddingTop(base) + paddingBottom(base);
        } else {
            return borderTop(base) + borderBottom(base)
            + paddingTop(base) + paddingBottom(base);
        }
    }


    public void setOuterHeight(int height) {
        // Needs a table ancestor to read availableHeight. A cell spanning rows keeps the largest
        // height set so far, so a smaller later value doesn't shrink it.
        float base = getTable().availableHeight;
        if (rowSpan() > 1)
            this.height = Math.max(this.height, height - verticalExtent(base));
        else
            this.height = height - verticalExtent(base);
    }


    public void setOuterWidth(int width) {
        float cwSav = this.contentWidth;
        float base = getTable().availableWidth;
        outerWidth = width;
        // contentWidth is outerWidth minus the cached horizontal extent.
        contentWidth = width - horizontalExtent(base);

        // Right floats move by the change in content width to keep their place from the right
        // edge: content going from 100 to 140 shifts them by 40.
        if (rightFloats != null)
            for (Iterator<FloatingElementRenderer> jj = rightFloats.iterator(); jj
                    .hasNext();) {
                FloatingElementRenderer child = jj
                        .next();
                child.offset.shiftX(this.contentWidth - cwSav);
            }
    }

  protected float borderAndPaddingLogicalHeight(float base) {
    return (float)this.verticalBorderAndPaddingExtent(base);
  }

  public boolean collapseBorders(){
      return getTable()==null?false:this.getTable().collapseBorders();
  }    
    
  protected float borderAndPaddingLogicalWidth(float base) {
    return (float)this.horizontalBorderAndPaddingExtent(base);
  }

  protected float borderAndPaddingLogicalLeft(float base) {
    if(collapseBorders()){
      return borderLeft(base)/2+ paddingLeft(base);
    }else{
      return borderLeft(base)+ paddingLeft(base);
    }    
  }

  protected Color borderColorBottom(Color defaultColor) {
        // With collapsed borders, a cell in the last row takes the table's bottom color when the
        // table's bottom border is wider than the cell's own. The border widths are taken with
        // contentWidth as the base.
        int b = super.borderBottom(this.contentWidth);
        if (collapseBorders()) {
            TableRowRenderer r = this.getRow();
            if(table().borderBottom(this.contentWidth)>b &&
                r.table().rowIndex(r)+1 == r.table().getRowsNumber())
                return table().borderColorBottom(defaultColor);
        }
        return super.borderColorBottom(defaultColor);
  }
  
  protected Color borderColorTop(Color defaultColor) {
        int b = super.borderTop(this.contentWidth);
        // The same rule applies to the top edge, for a row that has no row above it.
        if (collapseBorders() && table().borderTop(this.contentWidth)>b &&
            this.getRow().getRowAbove()==null) 
            return table().borderColorTop(defaultColor);
        return super.borderColorTop(defaultColor);
  }
  
  protected Color borderColorRight(Color defaultColor) {
        int b = super.borderRight(this.contentWidth);
        if (collapseBorders() && table().borderRight(this.contentWidth)>b &&
             this.isLastCellInRow()) 
            return table().borderColorRight(defaultColor);
        return super.borderColorRight(defaultColor);
  }

  protected Color borderColorLeft(Color defaultColor) {
        int b = super.borderLeft(this.contentWidth);
        if(collapseBorders() && table().borderLeft(this.contentWidth)>b &&
            this.isFirstCellInRow()) 
            return table().borderColorLeft(defaultColor);
        return super.borderColorLeft(defaultColor);
  }
  
  protected int borderLeft(float base) {
        // With collapsed borders, a first-in-row cell uses the wider of its own left border and
        // the table's. The other three border getters follow the same rule for their edges.
        int b = super.borderLeft(base);
        if (collapseBorders() && isFirstCellInRow())
            return Math.max(b, table().borderLeft(table().contentWidth));
        return b;
  }
  protected int borderRight(float base) {
        int b = super.borderRight(base);
        if (collapseBorders() && isLastCellInRow()) 
            return Math.max(b, table().borderRight(table().contentWidth));
        return b;
  }
  protected int borderTop(float base) {
        int b = super.borderTop(base);
        // A null cellsAbove marks a top-row cell.
        if (collapseBorders() && cellsAbove()==null) 
            return Math.max(b, table().borderTop(table().contentWidth));
        return b;
  }
  protected int borderBottom(float base) {
        int b = super.borderBottom(base);
        if (collapseBorders()){
            TableRowRenderer r = this.getRow();
            // The last row is found through recalcRowsNumber rather than getRowsNumber.
            if (r.rowno+1 == r.table().recalcRowsNumber())
                return Math.max(b, table().borderBottom(table().contentWidth));
        }
        return b;
  }
  
  public void expandPaddingLeft(int value, float base) {
    // Only raises the extra padding, never lowers it, and base isn't read.
    this.extraPaddingLeft = Math.max(this.extraPaddingLeft, value);
  }

    public int paddingLeft(float base) {
        return super.paddingLeft(base) + this.extraPaddingLeft;
    }

  public void expandPaddingRight(int value, float base) {
    this.extraPaddingRight = Math.max(this.extraPaddingRight, value);
  }

    public int paddingRight(float base) {
        return super.paddingRight(base) + this.extraPaddingRight;
    }

  public void expandPaddingTop(int value, float base) {
    this.extraPaddingTop = Math.max(this.extraPaddingTop, value);
  }

    public int paddingTop(float base) {
        return super.paddingTop(base) + this.extraPaddingTop;
    }

  public void expandPaddingBottom(int value, float base) {
    this.extraPaddingBottom = Math.max(this.extraPaddingBottom, value);
  }

    public int paddingBottom(float base) {
        return super.paddingBottom(base) + this.extraPaddingBottom;
    }

    public Length logicalHeight() {
        return this.element != null && this.element instanceof TableCellElement?((TableCellElement) this.element).getLogicalHeight():Length.UNDEFINED;
    }
    
    public int colSpan() {
      // Read lazily from a cell element; any other element gives 1. A value below 1 is read again
      // on every call.
      if (colspan <1){
        this.colspan = this.element != null && this.element instanceof TableCellElement
                ?((TableCellElement)this.element).colSpan():1;
      }
        return this.colspan;
    }

    public int rowSpan() {
        return this.element != null && this.element instanceof TableCellElement?((TableCellElement) this.element).rowSpan():1;
    }

    public void setRowSpan(int newRowspan) {
      // Does nothing for elements that aren't table cells.
      if (this.element instanceof TableCellElement) {
        ((TableCellElement)this.element).setRowSpan(newRowspan);
      }
    }

    public float adjustBorderBoxLogicalWidthForBoxSizing(Length length, float base) {
        // Adds border and padding to the length resolved against base: a width of 100 with 10 of
        // border and padding gives 110.
        float width = length.computeValue(base, this.element);
        float bordersPlusPadding = this.borderAndPaddingLogicalWidth(base);
        return width + bordersPlusPadding;
    }
    @Override
    public int getMaxWidth(float base){
        if(this.maxWidth==-32768){
        // An empty cell with no border, padding or background measures 0.
        if(!hasContent() && !hasBorder() && !hasPadding() && !hasBackground()){
            this.maxWidth = 0;
        } else {
            float heightBase = element.getDocument().getUserSpaceHeight();
            Context savedContext = this.getContext();
            // A width of 32767 lets the content lay out at its widest. The document's context is
            // swapped for this layout and restored afterwards, with page breaks copied back into
            // the saved context.
            Context ctx = new Context(null, null, 32767.0F, heightBase, this.useAwt);
            this.getElement().getDocument().setContext(ctx);
            ReflowPhase phase = ReflowPhase.MaxWidth;
            boolean failed = false;
            try{
                this.layout(phase);
            }catch(IOException e){
                failed = true;
            }
            this.copyPageBreaks(savedContext, ctx);
            this.getElement().getDocument().setContext(savedContext);
            // The width is rounded up, so 80.2 becomes 81.
            int result = (int)Math.ceil((double)this.getWidth());
            // A non-positive base, or a failed layout, returns the measured width without caching
            // it. The same rule applies in getPrefMaxWidth.
            if (base <=0 || failed) return result;
            this.maxWidth = result;
        }
        }
        return this.maxWidth;
    }
    
    public float getPrefMinWidth(float base) throws ForcedTerminationException {
      if(this.prefMinWidth == -32768.0F) {
        if(!this.hasContent() && !this.hasBorder() && !this.hasPadding() && !this.hasBackground()) {
          this.prefMinWidth = 0.0F;
        } else {
          // The content's minimum width is measured against base minus the horizontal extent, then
          // border and padding are added.
          this.prefMinWidth = this.getMinWidth(base - this.horizontalExtent(base)) + this.borderAndPaddingLogicalWidth(base);
        }
      }

      return this.prefMinWidth;
    }

    public float getPrefMaxWidth(float base) {
      if (this.prefMaxWidth == -32768.0F) {
        if (!hasContent() && !hasBorder() && !hasPadding() && !hasBackground()) {
          this.prefMaxWidth = 0;
        } else {
          float result = this.getMaxWidth(base) + borderAndPaddingLogicalWidth(base);
            // When getMaxWidth didn't cache its value, this sum isn't cached either.
            if (base <= 0 || this.maxWidth == -32768) return result;
            this.prefMaxWidth = result;
        }
      }
      return this.prefMaxWidth;
    }

  public TableRenderer table() {
    // Returns null unless all three ancestors exist.
    if(this.getParent()!=null && this.getParent().getParent()!=null && this.getParent().getParent().getParent()!=null) 
      return (TableRenderer)this.getParent().getParent().getParent();
    return null;
  }
 
    public boolean firstChild() {
        return this.isFirstCellInRow();
    }

    public StringBuilder dump(int mode, int indent){
        // Writes the tag and outer height on one line, then the inherited dump indented two more
        // steps.
        StringBuilder indentString = this.getIndent(indent);
        StringBuilder res = new StringBuilder(indentString);
        res.append("<").append(element==null?"anonymous":element.getTag()).append("> ");
        res.append("h=").append(this.getOuterHeight()).append("\n");
        res.append(super.dump(mode, indent+2));
        return res;
    }
    
}
