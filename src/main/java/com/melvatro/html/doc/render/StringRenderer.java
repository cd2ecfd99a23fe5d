/*
 * Renders one slice [fromPos, toPos) of an element's text content as an inline item on a row. The
 * slice is read through getText, which toString, doesNotPrintToPage, endsWithASpace and
 * getFirstContentChar also use. layout does nothing, so x, baseline and row are set from outside
 * (setX, assignToRow, direct field access) before render runs. render pushes nested container
 * offsets onto the target context and pops what it has pushed before each return. It then draws
 * the text plainly, cut short with an ellipsis, or word by word with justification spacing, and
 * follows with decorations and borders.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CSSName;
import com.melvatro.css.CSSValue;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.ImageRenderContext;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlConstants;
import com.melvatro.util.Util;

import java.awt.BasicStroke;
import java.io.IOException;

/**
 * Renderer for a run of an element's text content
 *
 */
public class StringRenderer extends BoxBaseRenderer implements InlineItem {

  /**
   * fromPos and toPos index into element.getContent(); getText clamps toPos to the content length,
   * and an equal pair means an empty slice.
   */
  public int fromPos;
  public int toPos;
  public int continueFrom;
  public float x;
  /**
   * Set from outside; render uses it only in the page-overflow test.
   */
  public int baseline;
  public boolean lastToken;
  public boolean lineBreak;
  /**
   * -1 means no tagging id has been allocated yet; getID allocates one lazily, and render resets
   * it at the end.
   */
  protected int id=-1;

  /**
   * Cache of the last slice read by getText; suppressShy clears it after shrinking the range.
   */
  private String preread;

  public StringRenderer( Element element,BoxRenderer parent, RowRenderer row, int fromPos, int toPos, int continueFrom, float w, boolean lastToken, boolean lineBreak) {
    super(element);
    setParent(parent);
    this.row = row;
    this.fromPos = fromPos;
    this.toPos=toPos;
    this.continueFrom=continueFrom;
    contentWidth = w;
    availableWidth = row.containingBlock().availableWidth;
    this.lastToken=lastToken;
    this.lineBreak=lineBreak;
    // Height is the parent's line height rounded to nearest, e.g. 14.6 becomes 15; getHeight
    // returns this value only for flexible items.
    height = (int)(element.getParent().getLineHeight()+0.5f);
  }

  /**
   * Padding-only item: its width is beginPad and its range stays 0..0, so getText returns "" and
   * doesNotPrintToPage returns true.
   */
  public StringRenderer( Element element,BoxRenderer parent, RowRenderer row, float beginPad) {
    super(element);
    setParent(parent);
    this.row = row;
    contentWidth = beginPad;
    availableWidth = row.containingBlock().availableWidth;
    this.lastToken=true;
    height = (int)(element.getParent().getLineHeight()+0.5f);
  }

  public RStatus layout( Renderer.ReflowPhase phase) {
    return RStatus.OK;
  }

  public float getX() {
    return x;
  }

  /**
   * True for an empty range, missing content or whitespace-only text.
   */
  public boolean doesNotPrintToPage() throws IOException {
    if(fromPos==toPos) return true;
    String content = toString();
    if(content==null || content.trim().length()==0) return true;
    return false;
  }
  
  /**
   * Centres a box of 1.2 times the font size within the line height. Example: line height 20 and
   * font size 12 give a shift of (20-14.4)/2 = 2.8, truncated to 2, which is added to the font
   * metrics baseline. Flexible items use the element's line height plus the underline pixel; other
   * items use getHeight.
   */
  public int getBaseline(Context context) {
    if(element == null || element.getFontMetrics()==null) return 0;
    int lineH;
    if (isFlexibleItem()) {
    	int ucorr = (getDecoration() & 1) > 0 ? 1 : 0;
    	lineH = (int)element.getLineHeight() + ucorr;
    } else {
    	lineH = getHeight();
    }
    int shift = (int)((lineH - element.getFontSize()*1.2) / 2.0);
    return (int) element.getFontMetrics().getBaseline(context.usesAwt()) + shift;
  }
  
  /**
   * Non-flexible items recompute their height on each call from the element's line height.
   */
  public int getHeight() {
  	if (isFlexibleItem()) {
  		return height;
  	} else {
    	int ucorr = (getDecoration() & 1) > 0 ? 1 : 0; // Underline takes 1 more pixel below the baseline
    	return (int)element.getLineHeight() + ucorr; 
    }
  }


  /**
   * quota is the extra width added at each space for justification. Returns status 1 when the text
   * would cross the bottom of the page; otherwise returns OK.
   */
  public RStatus render( TargetRenderContext ctx, float quota, boolean lastToken) {
    String text = getText(ctx);
    if (text == null || text.trim().length()==0) return RStatus.OK;

    // Reverses the characters by hand, e.g. "abc" becomes "cba", unless the target is an image
    // context whose font cache supports complex scripts.
    if (getElement().hasRtlContent() &&
            (!(ctx instanceof ImageRenderContext) || !getElement().getDocument().getFontCache().supportComplexScripts())) {
      int len = text.length();
      char[] chars = new char[len];
      for (int i = 0; i < len; i++) {
        chars[i] = text.charAt(len - i - 1);
      }
      text = new String(chars);
    }
    
    boolean shifted = false;
    // Both the left and top offsets are resolved against availableWidth, and the pair is pushed as
    // one container.
    if (isRelPositioned() && !element.getParent().isRelPositioned()) {
      // If we reach here and relative positioning is present
      // then it should be inside inline (not inline block)
      Length lengthValue = element.style().getLengthAttributeValue( "left");
      int left = lengthValue.computeIntValue( availableWidth, element);
      lengthValue = element.style().getLengthAttributeValue( "top");
      int top = lengthValue.computeIntValue( availableWidth, element);
      LayoutPoint relShift = new LayoutPoint( left, top);
      ctx.enterContainer(relShift);
      shifted = true;
    }

    // A nonzero result is matched by one extra exitContainer on every return path.
    float valigned = shiftSubSup(ctx); 

    offset = new LayoutPoint( horizontalOffset(availableWidth), 0);
    ctx.enterContainer(offset);

    // Moves this item so that its baseline lines up with the row's baseline.
    float baselineDelta = row.getBaseline() - getBaseline(ctx);

    // Overflow test, skipped in page-markup mode and for items taller than a page. Only the
    // offset, relative-shift and vertical-align containers have been pushed at this point, so only
    // those are popped.
    if (!ctx.isByPageMarkup() && getOuterHeight() < ctx.getFullPageHeight() &&  (int)(ctx.getOffsetOnPage().y() + baselineDelta - baseline + 1)> (int)ctx.getFullPageHeight()) {
      RStatus status = new RStatus(1, ctx, 0);
      ctx.exitContainer();
      if (isRelPositioned() && !element.getParent().isRelPositioned()) {
        ctx.exitContainer();
      }
      if (valigned != 0) {
        ctx.exitContainer();
      }
      return status;
    }
    
    if (isFlexibleItem()) {
      baselineDelta = 0;
    }
    
    LayoutPoint baselineShift = new LayoutPoint( 0, baselineDelta);
    ctx.enterContainer(baselineShift);

    float expand = 0.0f;
    // Example: a quota of 1.5 with 4 spaces gives expand 6. contentWidth is widened by this amount
    // only while the background and borders are painted, then restored.
    if(quota>0) {
      int n = text.length();
      for(int i=0;i<n;i++) {
        if(text.charAt(i)==' ') expand +=quota;
      }
    }

    LayoutPoint rowOffset = new LayoutPoint( x,0); // shift to the right, to x

    // The background is painted only when the parent has no display type or the item is flexible;
    // borderLeft and the other border methods apply the same parent test.
    if((element != null && element.getParent() != null && element.getParent().getDisplayType()==null)|| isFlexibleItem() ) {    // background
      ctx.enterContainer(rowOffset);
      contentWidth += expand;
      fillBackground(ctx);
      contentWidth -= expand;
      ctx.exitContainer();
    }
      Color color = element.style().getColorAttributeValue("color", null);
      Color savedColor = null;
      if(color!=null) {
        savedColor = ctx.getColor();
        ctx.setColor( color);
      }

      ctx.setFont(element.getFontMetrics());
      
      CSSName va = element.style().getOwnAttribute("vertical-align");
      if (va != null) {
        ctx.setVAlignment(va.toString());
      }

      // When this condition holds, no glyphs, tags or decorations are drawn, but the colour is
      // still restored, borders are painted and containers are popped.
      if(!ctx.isDocx() && ctx.getOffsetOnPage().y() < valigned && ctx.getAbsYOffset() >= 0 && !getParent().isTBRL()) {

      } else {
        
        // Shadows the field. It takes the row's content width and falls back to the container
        // width when the row throws ForcedTerminationException.
        float availableWidth;
        if (row != null) { 
          try {
            availableWidth = row.getContentWidth();
          } catch(ForcedTerminationException e) {
            availableWidth = ctx.getContainerWidth();
          }
        } else {
          availableWidth = ctx.getContainerWidth();
        }
        
        baselineShift = new LayoutPoint( 0, getBaseline(ctx));
        ctx.enterContainer(baselineShift);
        
        LayoutPoint pagePos = ctx.getOffsetOnPage();
        int endX = (int)(pagePos.x()+x+getWidth());
        boolean hreffed=false;
        if(isTaggedOutput(ctx) || ctx.isDocx()) {
          CSSValue href = element.style().getAttribute( "href");
          // DOCX note references emit only a tagged text start and return early, popping every
          // container. The id comes from "nr"; if that is absent and index is 3, for example, the
          // id is -3 and the extras become "footnoteRefNoref".
          if(ctx.isDocx() && (getParent().getElement().getTag() == HtmlConstants.ENDNOTEREF || getParent().getElement().getTag() == HtmlConstants.FOOTNOTEREF)) {
            int id = getID(ctx);
            String noref="";
            if (ctx.isDocx()) {
              id = getParent().getElement().style().getIntAttributeValue("nr", -1);
              if (id < 0) {
                noref = "Noref";
                id = -1 * getParent().getElement().style().getIntAttributeValue("index", 1);
              }
            }
            String extras = getParent().getElement().getTag() == HtmlConstants.ENDNOTEREF ? "endnoteRef" : "footnoteRef";
            ctx.startText(null, getOuterWidth(), getOuterHeight(), id, getLang(), extras + noref); 
            ctx.exitContainer(); // baseline shift
            ctx.exitContainer(); // baseline delta
            ctx.exitContainer(); // offset
            if(shifted) {
              ctx.exitContainer(); // CSS left-shift
            }
            if (valigned != 0) {
              ctx.exitContainer();
            }
            return RStatus.OK;
          } else if(href!=null && element.getTag() != HtmlConstants.BOOKMARK) {
            String title = getTitle(ctx);   // title if present
            // The hyperlink title falls back to the visible text.
            if(title==null) title = text; // text, if not
            ctx.startHyperlink(href.toString(), true, title , getOuterWidth(), getOuterHeight(), getID(ctx), getLang(), null);
            hreffed=true;
          } else if (!ctx.isDocx()) {
            String extras = getParent().getElement().getTag() == HtmlConstants.ENDNOTE || getParent().getElement().getTag() == HtmlConstants.FOOTNOTE ? "note" : null;
            ctx.startText(null, getOuterWidth(), getOuterHeight(), getID(ctx), getLang(), extras);
          }
        }

        boolean ellipsis=false;
        int charsToCut=0;
        // Ellipsis truncation applies only with text-overflow ellipsis and a non-visible
        // overflow-x. It removes characters from the end until the removed suffix is wider than
        // the overflow plus the width of "...". Example: width 100, available 80 and an ellipsis
        // width of 9 give cut 29. The loop always keeps at least one character.
        if ((getWidth() > availableWidth)) {
          ellipsis = "ellipsis".equals(element.style().getAttributeValue("text-overflow", null));
          if (ellipsis && element.style().overflowX() == Style.EOverflow.OVISIBLE) {
            ellipsis = false;
          }
          if (ellipsis) {
            float ellipsisLen = element.getFontMetrics().getStringWidth("...", ctx.usesAwt());
            float cut = getWidth() - availableWidth + ellipsisLen;
            int len =text.length();
            String cutstr="";
            for(int i=len-1; i>=0; i--) {
              // cutstr is built in reverse order, but only its width is measured.
              cutstr+=text.charAt(i);
              float cutlen = element.getFontMetrics().getStringWidth(cutstr, ctx.usesAwt());
              if (cutlen > cut) {
                break;
              }
            }
            charsToCut=cutstr.length();
            if(charsToCut==len) {
              charsToCut = charsToCut -1;
            }
          }
        }


        if(charsToCut>0) {
          text = text.substring(0, text.length()-charsToCut);
        }

        if(quota==0) {
          ctx.drawString(text, (int)(pagePos.x()+x), (int)pagePos.y());
          if(charsToCut>0) {
            endX = (int)(pagePos.x()+x+element.getFontMetrics().getStringWidth(text, ctx.usesAwt()));
            // The ellipsis is drawn one pixel after the truncated text.
            ctx.drawString("...", endX+1, (int)pagePos.y());
          } else {
            endX = (int)(pagePos.x()+x+getWidth());
          }
        } else {                 // justification
          // Justified drawing: each space-delimited token is drawn at ptr, and ptr then advances
          // by the width of the token plus a space plus quota. The last token is drawn after the
          // loop.
          String token = "";
          float ptr = x;
          for(int i=0;i<text.length(); i++) {
            char ch = text.charAt(i);
            if(ch==' ') {
              ctx.drawString(token, (int)(pagePos.x()+ptr), (int)(pagePos.y()));
              ptr+=element.getFontMetrics().getStringWidth(token+" ", ctx.usesAwt())+quota;
              token = "";
            } else {
              token += ch;
            }
          }
          ctx.drawString(token, (int)(pagePos.x()+ptr), (int)(pagePos.y()));
          ptr+=element.getFontMetrics().getStringWidth(token, ctx.usesAwt());
          endX = (int)(pagePos.x()+ptr);
        }
        endX--;
        // decoWidth is the absolute end x passed to drawLine. On the last token it excludes the
        // justification quota and any trailing space.
        int decoWidth = endX-(lastToken ? (int)quota : 0);
        if(lastToken && text.endsWith(" ")) {
          decoWidth = (int)(decoWidth-element.getFontMetrics().getStringWidth(" ", ctx.usesAwt()));
        }
        
        // Decoration bits: 1 is an underline 2px below the baseline (skipped when y is 2 or less),
        // 2 is a strike line at a third of the font size above it, and 4 is an overline at 5/6 of
        // the font size plus 1 above it. For a 12px font these give y+2, y-4 and y-11.
        int decoStyle = getDecoration();
        
        if (decoStyle > 0) ctx.setStroke(new BasicStroke(1f));
        
        if ( (decoStyle & 1) > 0 && pagePos.y() > 2) { // underline
          int linepos = (int)(pagePos.y()+2);
          ctx.drawLine((int)(pagePos.x()+x),linepos, decoWidth,linepos);
        }
        if ( (decoStyle & 2) > 0) {
          int linepos = (int)(pagePos.y()-getFontSize()/3f);
          ctx.drawLine((int)(pagePos.x()+x),linepos, decoWidth,linepos);
        }
        if ((decoStyle & 4) > 0 ) {
          int linepos = (int)(pagePos.y()-getFontSize()*5.0f/6-1);
          ctx.drawLine((int)(pagePos.x()+x),linepos, decoWidth,linepos);
        }
        
        ctx.exitContainer(); // baseline shift
        
        // Closes the hyperlink or text tag opened above; the DOCX note-reference case has already
        // returned.
        if(  (isTaggedOutput(ctx) || ctx.isDocx()) && !(ctx.isDocx()&& (getParent().getElement().getTag() == HtmlConstants.ENDNOTEREF
            || getParent().getElement().getTag() == HtmlConstants.FOOTNOTEREF ))) {
          if(hreffed) {
            ctx.endHyperlink(false, getID(ctx));
          } else if (!ctx.isDocx()) {
            ctx.endText(getID(ctx));
          }
        }

      }
    // DOCX output resets the colour to Color.getColor(0) instead of restoring the saved colour.
    if (ctx.isDocx()) {
      if(ctx.getColor()!=null && !ctx.getColor().equals(Color.getColor(0))) {
        ctx.setColor(Color.getColor(0));
      }
    } else if(savedColor!=null) {
      ctx.setColor( savedColor);
    }

    ctx.enterContainer(rowOffset);
    contentWidth += expand;
    drawBorders(ctx);
    contentWidth -= expand;
    ctx.exitContainer();

    ctx.exitContainer(); // baseline delta
    ctx.exitContainer(); // offset
    if(shifted) {
      ctx.exitContainer(); // CSS left-shift
    }
    if (valigned != 0) {
      ctx.exitContainer();
    }
    // Clearing the id makes the next render allocate a fresh one.
    this.id =-1;
    return RStatus.OK;
  }


  /**
   * Renders without justification and not as the last token, using the renderer's own context.
   */
  public RStatus render( ) {
    TargetRenderContext context = (TargetRenderContext)getContext();
    return render(context, 0f,false);
  }

  public String toString() {
    return getText(null);
  }

  /**
   * Returns null when the element has no content.
   */
  public String getText(Context context) {

    String content = element.getContent();
    if(content==null) return null;
    preread = fromPos==toPos? "" : content.substring(fromPos, content.length()<toPos? content.length() : toPos);
    return preread;
  }

  /**
   * Reads content directly, so toPos must not exceed the content length. With lastItem set,
   * trailing spaces are excluded, e.g. "a b  " gives 3 - 2 = 1.
   */
  public int spacesNum(boolean lastItem) {
    if(fromPos==toPos) return 0;
    String content = element.getContent();
    if(content==null) return 0;
    char[] cc = content.toCharArray();
    int spaces=0;
    for(int i=fromPos; i<toPos; i++) {
      if(cc[i]==' ') spaces++;
    }
    if(lastItem) {
      for(int i=toPos-1; i>=fromPos; i--) {
        if(cc[i]!=' ') break;
        spaces--;
      }
    }
    return spaces;
  }

  /**
   * Always false for RTL content, a null slice or an empty range.
   */
  public boolean endsWithASpace() {
    String content = toString();
    if(content == null || fromPos==toPos) return false;

    if (element.hasRtlContent()) {
      return false;
    }

    if (element.hasRtlContent() && content.startsWith(" ") && !content.endsWith(" ")) {
      return true;
    }
      return content.endsWith(" ");
  }

  /**
   * Counts the trailing spaces of the element's whole content, not of this slice.
   */
  public int trailingSpaces() {
    String content = element.getContent();
    if(content == null || fromPos==toPos) return 0;
    int count = 0;
    for(int i=content.length()-1; i>=0; i--) {
      int ch = content.charAt(i);
      if(ch != ' ') break;
      count++;
    }
    return count;
  }


  /**
   * Produces output only for mode 5 and above.
   */
  public StringBuilder dump(int mode, int indent) {
    if(mode<5) return new StringBuilder();
    StringBuilder indentString = getIndent(indent);
    String text = toString();
    return new StringBuilder(indentString)
     .append("\"").append(text).append("\"").append(" x=").append(x)
     .append(", w=").append(contentWidth).append("\n");
  }
  
  /**
   * The border sides are zero whenever the parent has a display type.
   */
  protected int borderLeft(float base) {
  	if (element.getParent().getDisplayType() != null) {
  	  return 0;
  	}
  	return super.borderLeft(base);
  }

  protected int borderRight(float base) {
   	if (element.getParent().getDisplayType() != null) 	  return 0;
   	return super.borderRight(base);
  }

  protected int borderTop(float base) {
  	if (element.getParent().getDisplayType() != null) 	  return 0;
  	return super.borderTop(base);
  	}

  protected int borderBottom(float base) {
  	if (element.getParent().getDisplayType() != null) 	  return 0;
  	return super.borderBottom(base);
  }
  
  public void setX(float x) {
    this.x = x;
  }

  public void assignToRow(RowRenderer row) {
    this.row = row;
  }

  /**
   * Returns -1 inside artifacts without allocating an id; otherwise it allocates one id that is
   * reused until render resets it.
   */
  public int getID(Context context) {
    if(context.inArtifact()) return -1;
    if(id<0) {
      id = context.getNewID();
    }
    return id;
  }

  public boolean isRTL() {
    return element.hasRtlContent();
  }

  /**
   * Drops a trailing soft hyphen (U+00AD) from the range and invalidates the cache; it always
   * returns 0.
   */
  public int suppressShy() {
    String content = element.getContent();
    if(toPos>0 && content.charAt(toPos-1)=='\u00AD') {
      toPos--;
      preread=null;
    }
    return 0;
  }

  /**
   * Skips soft hyphens, whitespace, digits, brackets, '-' and punctuation. Example: "(12) Ab"
   * yields 'A'. It returns the last character when every character is skipped, and ' ' for blank
   * text.
   */
  public char getFirstContentChar() {
    String text = toString();
    if(text != null) text = text.trim();
    if(text == null || "".equals(text)) return ' ';
    char result = text.charAt(0);
    for(int i=0; i<text.length(); i++) {
      char ch = text.charAt(i);
      result=ch;
      if( ch=='\u00AD' || Character.isWhitespace(ch) || Character.isDigit(ch) || ch=='(' || ch==')'
          || ch=='[' || ch==']' || ch=='{' || ch=='}' || ch=='-' || Util.isPunctuation(ch)) {
        continue;
      }
      break;
    }
    return result;
  }


}
