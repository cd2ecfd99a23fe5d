/*
 * Writes one block-level HTML element, and its children, to a TargetRenderContext. render first
 * picks a wrapper: a table cell, a list container, a one-cell table when the box has borders or
 * padding, or a paragraph. It then opens any list or list item, writes referenced destinations,
 * and renders the children, which it filters for blank text, line breaks, empty blocks and page
 * breaks. It closes the list item, table, paragraph and cell in that order, then applies
 * page-break-after. getNumberInParentList, getNextNotEmptyElement and getFollowingNotEmptyElement
 * walk sibling and parent renderers to supply list numbers and to decide whether a page break has
 * anything after it.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CSSName;
import com.melvatro.css.CSSValue;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.LeafElement;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.parser.HtmlConstants;
import com.melvatro.html.parser.HtmlTag;
import com.melvatro.rtf.TableCellDescription;

import java.io.IOException;
import java.util.Iterator;

public class RtfBlockRenderer
extends BlockRenderer
{
    public RtfBlockRenderer( Element element ) {
        super( element );
    }


    /**
     * Cached zero-based position of this item in its list; -1 means not yet computed, so the value
     * is worked out once on the first call and reused after that.
     */
    private int numberInParentList = -1;

    @Override
    protected int getNumberInParentList() {
        // A list item's number comes from its own value attribute, from the parent's start
        // attribute when it is the first LI, or from the previous LI's number plus one. For
        // example, value="5" gives 4; the first LI under start="3" gives 2; with no attributes the
        // first LI gets 0 and each later LI counts up from the one before it.
        if( numberInParentList < 0 ) {
            if( element.getTag() == HtmlConstants.LI ) {
                int num = style().getIntAttributeValue( "value",-1);
                if( num<0 ) {
                    // compute normal
                    int cnt = parent.getChildrenNumber();
                    BoxRenderer first = null;
                    BlockRenderer prev = null;
                    // One pass over the siblings finds the first LI child and the last LI before
                    // this one. The first-LI test runs before the break, so when this renderer is
                    // itself the first LI, first is set to it before the loop stops.
                    for( int i=0; i<cnt; i++ ) {
                        if( first==null && parent.getChildAt(i).getElement().getTag()== HtmlConstants.LI ) {
                            first = (BoxRenderer)parent.getChildAt(i);
                        }
                        if( parent.getChildAt(i) == this )
                            break;
                        if( parent.getChildAt(i).getElement().getTag() == HtmlConstants.LI ) {
                            prev = (BlockRenderer) parent.getChildAt(i);
                        }
                    }
                    if( first == this ) {
                        // this is first LI element - look for "start"
                        // attribute
                        short startIndex = (short) parent.style().getIntAttributeValue( "start",-1);
                        // Only a positive start counts; a missing or zero start falls through to
                        // ordinary counting.
                        if( startIndex>0 ) {
                            numberInParentList = (short)(startIndex-1);
                            return numberInParentList;
                        }
                    }
                    if( prev== null ) {
                        numberInParentList =  0;
                    } else {
                        // The recursion goes back through earlier LIs, but each one caches its own
                        // result, so the chain is computed once.
                        numberInParentList =  (short)(prev.getNumberInParentList()+1);
                    }
                } else {
                    numberInParentList = (short)(num -1);
                }
            } else {
                numberInParentList = 0;
            }
        }
        return numberInParentList;
    }

    @Override
    public RStatus render() throws IOException {
        TargetRenderContext rtf = (TargetRenderContext) getContext();
        rtf.testTermination();
        String visibility = element.style().getAttributeValue( "visibility",  "visible");
        // A hidden element returns before anything is written, so its page breaks, destinations
        // and children are all skipped as well.
        if( "hidden".equals( visibility ))
            return RStatus.OK;   // do not render child elements

        // Every margin, padding and border getter below is evaluated against this width.
        float base = this.availableWidth;  // parent width

        String rtlHint = (isRTL() || element.isRTL())?"rtl":null;

        // The body sets the RTL mode and the page margins. Any other block turns page-break-before
        // values of always, left or right into a plain page break.
        if(isBody()) {
            rtf.rtlMode( isRTL() || element.isRTL(), true);
            rtf.setHtmlPageMargins( marginLeft(base), marginTop(base), marginRight(base), marginBottom(base) );
        } else {
            CSSValue bkey = element.style().getAttribute( "page-break-before");
            if( bkey==CSSName.ALWAYS || bkey == CSSName.LEFT || bkey == CSSName.RIGHT ) {
                rtf.pageBreak();
            }
        }
        rtf.setFont( element.getFontMetrics());  // default font

        boolean openedParagraph = false;
        boolean openedListItem = false;
        boolean openedTable = false;

        // The html and body elements open no wrapper of their own, so nothing needs closing for
        // them at the end.
        if( element.getTag()!= HtmlConstants.HTML && !isBody()) {
            if( isTableCell()) {
                // A table cell starts a TD cell, and the font is set again after that so the cell
                // starts with the element's font.
                rtf.startCell( Context.StructTag.TD, false,
                        element.getLineHeight(), "",0,0, getLang(), rtlHint);
                rtf.setFont( element.getFontMetrics());
            } else {
                boolean nomargin = false;
                if( element.getTag()== HtmlConstants.OL || element.getTag()== HtmlConstants.UL
                        ||  element.getTag()== HtmlConstants.DIR || element.getTag()== HtmlConstants.MENU ) {
                    // followsList becomes true when the nearest earlier non-leaf sibling is itself
                    // a list. The backward scan stops at the first sibling that is not a list.
                    boolean followsList = false;
                    // look for preceding list
                    if( element.getParent().getTag() == HtmlConstants.LI ||
                            element.getParent().getTag() == HtmlConstants.UL ||
                            element.getParent().getTag() == HtmlConstants.OL ||
                            element.getParent().getTag() == HtmlConstants.DD ||
                            element.getParent().getTag() == HtmlConstants.DT ) {
                        int c = element.getParent().getIndex( element );
                        for( int i=c-1; i>=0 ;i--) {
                            Element e = element.getParent().getChildAt( i );
                            if( e instanceof LeafElement )
                                continue;
                            if( (e.getTag() == HtmlConstants.OL || e.getTag() == HtmlConstants.UL ||
                                    e.getTag() == HtmlConstants.DIR || e.getTag() == HtmlConstants.MENU) ) {
                                followsList = true;
                            } else {
                                break;
                            }
                        }
                    }
                    // A list that neither follows another list nor sits directly inside OL or UL
                    // gets a fake paragraph. nestedList marks the case where its parent is an LI,
                    // DIR or MENU.
                    if( !followsList &&
                            element.getParent().getTag() != HtmlConstants.OL && element.getParent().getTag() != HtmlConstants.UL )
                    {
                        // need to start paragraph
                        boolean nestedList = false;
                        if( element.getParent().getTag()==HtmlConstants.LI ||
                                element.getParent().getTag()==HtmlConstants.OL ||
                                element.getParent().getTag()==HtmlConstants.UL ||
                                element.getParent().getTag()==HtmlConstants.DIR ||
                                element.getParent().getTag()==HtmlConstants.MENU ) {
                            nestedList = true;
                        }
                        if( !followsList ) {
                            rtf.fakeParagraph( nestedList );
                        }
                    }
                    nomargin = true;
                } else if( element.getTag()== HtmlConstants.LI || element.getTag()== HtmlConstants.DD
                        ||  element.getTag()== HtmlConstants.DT
                        || getParent().element.getTag()== HtmlConstants.OL
                        || getParent().element.getTag()== HtmlConstants.UL || element.getTag()== HtmlConstants.DOTS
                        || getParent().isTableCell() && element.getParent().isFirstChildTag( element )) {
                    // do not add margins
                } else {
                    Style.TextAlign align = null;
                    // A box with any positive border or padding is drawn as a single-cell table,
                    // so the borders, padding and background have somewhere to go.
                    if( borderLeft(base)>0 || borderTop(base)>0 || borderRight(base)>0 || borderBottom(base)>0
                            || paddingLeft(base)>0 || paddingTop(base)>0 || paddingRight(base)>0
                            || paddingBottom(base)>0) {
                        // start new table
                        int padding = 0;
                        // Inside an LI, the padding plus margin on the reading-start side of every
                        // BoxRenderer ancestor is added to the table's start margin. For example,
                        // two ancestors each with left padding 10 and margin 5 add 30. The local
                        // parent hides the field of the same name while the loop climbs.
                        if( getParent().getElement().getTag()==HtmlConstants.LI ) {
                            BoxRenderer parent = getParent();
                            boolean rtl = element.isRTL();
                            while( parent instanceof BoxRenderer ) {
                                if( rtl )
                                    padding +=parent.paddingRight(base)+parent.marginRight(base);
                                else
                                    padding +=parent.paddingLeft(base)+parent.marginLeft(base);
                                parent = parent.getParent();
                            }
                        }

                        rtf.startTable(
                                element.style().getColorAttributeValue( "background-color",null), true, this.getOuterWidth(),
                                0.0f,
                                marginLeft(base)+padding, marginTop(), marginRight(base), marginBottom(base), null,
                                getLang(), rtlHint );

                        boolean tableHasHeightDefined = element.style().getIntAttributeValue( "height",-1)>0;
                        Color defaultColor = new Color( 0xece9d8 );
                        // Colour used for any side that has no border colour of its own;
                        // defaultColor applies when bordercolor is absent.
                        Color tableBorderColor = element.style().getColorAttributeValue( "bordercolor",defaultColor);
                        TableCellDescription[] cellDescs = new TableCellDescription[1];
                        boolean avoidRowBreak = "avoid".equalsIgnoreCase( element.style().getAttributeValue( "page-break-inside", "auto"));
                        // The cell edge is the outer width less both side margins, so an outer
                        // width of 500 with margins of 20 and 30 gives 450.
                        int lineal = (int)( this.getOuterWidth() - this.marginRight( this.availableWidth ) - this.marginLeft( this.availableWidth ));
                        cellDescs[0] = new TableCellDescription();
                        cellDescs[0].tableHalign = align;
                        cellDescs[0].edge = lineal;
                        // A fixed row height is used only when the height attribute is positive;
                        // otherwise the auto-height sentinel is stored.
                        if( tableHasHeightDefined || element.style().getIntAttributeValue( "height",-1)> 0 ) {
                            cellDescs[0].height = this.getOuterHeight();
                        } else {
                            cellDescs[0].height = Short.MAX_VALUE; // auto-height
                        }
                        cellDescs[0].paddings.left = paddingLeft(base);
                        cellDescs[0].paddings.right = paddingRight(base);
                        cellDescs[0].paddings.top = paddingTop(base);
                        cellDescs[0].paddings.bottom = paddingBottom(base);
                        cellDescs[0].borders.left = borderLeft(base);
                        cellDescs[0].borders.right = borderRight(base);
                        cellDescs[0].borders.top = borderTop(base);
                        cellDescs[0].borders.bottom = borderBottom(base);
                        cellDescs[0].bordercolors = new TableCellDescription.Colors();
                        // Each side's colour falls back to the table border colour, and only
                        // non-null results replace the defaults in Colors.
                        Color c = element.style().getColorAttributeValue( "border-top-color",tableBorderColor );
                        if( c!= null )
                            cellDescs[0].bordercolors.top =c;
                        c = element.style().getColorAttributeValue( "border-left-color",tableBorderColor );
                        if( c!= null )
                            cellDescs[0].bordercolors.left =c;
                        c = element.style().getColorAttributeValue( "border-bottom-color",tableBorderColor );
                        if( c!= null )
                            cellDescs[0].bordercolors.bottom =c;
                        c = element.style().getColorAttributeValue( "border-right-color",tableBorderColor );
                        if( c!= null )
                            cellDescs[0].bordercolors.right =c;
                        // RTL content forces right alignment inside the cell; otherwise the
                        // element's own text-align is used.
                        cellDescs[0].halign = element.isRTL()? Style.TextAlign.Right: element.textAlign(null);
                        cellDescs[0].valign = element.style().getAttributeValue( "vertical-align", "top");
                        cellDescs[0].bgcolor = element.style().getColorAttributeValue( "background-color",null);
                        rtf.setCellBackground( cellDescs[0].bgcolor  );
                        // avoidRowBreak is passed for both row-break flags, so
                        // page-break-inside:avoid keeps the single row on one page.
                        rtf.startRow( cellDescs,
                                element.style().getColorAttributeValue( "background-color",null),
                                avoidRowBreak, avoidRowBreak, false,
                                null, 0,0, getLang(), rtlHint);
                        rtf.startCell( Context.StructTag.TD, false,
                                element.getLineHeight(),null,0,0, getLang(), rtlHint);
                        rtf.setFont( element.getFontMetrics());
                        // Setting this flag makes the closing code end the cell, the row and the
                        // table.
                        openedTable = true;
                    } else {
                        // start paragraph with halved vertical margins
                        int mt = marginTop(base)/2;
                        int mb = marginBottom(base)/2;
                        // align is still null at this point; the real alignment is set after the
                        // wrapper is open.
                        rtf.setHAlignment( align );
                        rtf.startParagraph( nomargin,
                                marginLeft(base), mt,
                                marginRight(base), mb,
                                element.getLineHeight(),
                                element.style().getColorAttributeValue( "background-color",null),
                                null,
                                0,0, getLang(), rtlHint, isInline());
                        openedParagraph = true;
                    }
                }
            }
        }
        // now set  alignment
        Style.TextAlign align  = element.textAlign(!element.isRTL() && !isRTL() ?Style.TextAlign.Left:Style.TextAlign.Right);
        rtf.setHAlignment( align );
        // set vertical align
        String valign = element.style().getAttributeValue( "vertical-align", null);
        rtf.setVAlignment( valign);

        // Letter and roman styles map to codes 1 to 4 and none maps to 0. Decimal, default and any
        // other value stay at -1. hashCode() is used as the list id, and each child LI refers to
        // it through getParent().hashCode().
        if( element.getTag()== HtmlConstants.OL ) {
            String type = element.style().getAttributeValue( "list-style-type",null);
            if( type==null )
                type = "default";

            int indexType = -1;
            if( type.equals( "a")||type.equals( "lower-alpha")) {
                indexType = 1; // lower Latin
            } else if( type.equals( "A") || type.equals( "upper-alpha")) {
                indexType = 2; // upper Latin
            } else if( type.equals( "i") || type.equals( "lower-roman")) {
                indexType = 3; // lower roman
            } else if( type.equals( "I") || type.equals( "upper-roman")) {
                indexType = 4; // upper roman
            } else if( type.equalsIgnoreCase( "none")) {
                indexType = 0;
            }
            rtf.startList(
                           true, indexType,
                           hashCode(), // list id
                           null, 0f,
                           0f, getLang(), rtlHint);
        } else if( element.getTag()== HtmlConstants.UL ) {
            String type = element.style().getAttributeValue( "list-style-type",null);
            // With no style and no parent renderer, type stays null and bulletType remains -1, as
            // it does for default and for any unknown value.
            if( type ==null && getParent()!= null )
                type = "default";

            int bulletType = -1;
            if( type != null ) {
                if( type.equalsIgnoreCase(  "disc" ) ) {
                    bulletType = 5;
                } else if( type.equalsIgnoreCase( "circle" )  ) {
                    bulletType = 6;
                } else if( type.equalsIgnoreCase(  "square" ) ) {
                    bulletType = 7;
                } else if( type.equalsIgnoreCase(  "dash" ) ) {
                    bulletType = 8;
                } else if( type.equalsIgnoreCase( "none"))
                    bulletType = 0;
            }
            rtf.startList(false, bulletType, hashCode(),null, 0f,0f, getLang(), rtlHint);
        }
        int cnt = 0;
        // An LI whose parent renderer is an OL gets a numbered item. Its style comes from the LI,
        // then from the OL, then falls back to "1".
        if( getParent()!=null && getParent().element.getTag()== HtmlConstants.OL ) {
            if( element.getTag()== HtmlConstants.LI ) {
                int numberInParentList = getNumberInParentList();
                if( cnt++ == 0 ) {
                    // identify numbering scheme
                    int nesting = -1;
                    String type = element.style().getAttributeValue( "list-style-type",null);
                    if( type == null ) {
                        type = element.getParent().style().getAttributeValue( "list-style-type", "1");
                    }
                    // nesting starts at -1 and goes up once for each OL or UL in the unbroken
                    // chain of LI, OL and UL ancestors, so an item in a top-level list gets 0. For
                    // example, an LI in an OL inside an LI inside a UL gets 1.
                    for( Element pp=element.getParent(); pp != null; pp=pp.getParent()) {
                        HtmlTag tt = pp.getTag();
                        if( tt != HtmlConstants.LI && tt != HtmlConstants.OL && tt != HtmlConstants.UL )
                            break;
                        if( tt == HtmlConstants.UL || tt == HtmlConstants.OL )
                            nesting++;
                    }
                    // The label is built from the zero-based number n. When n is 2, decimal gives
                    // "3.", lower-alpha gives "c.", lower-roman gives "iii." and none gives an
                    // empty label.
                    String index = "" + (numberInParentList+1) + ".";
                    if( type.equals( "a")|| type.equals( "lower-alpha")) {
                        index = "" + (char)('a' + numberInParentList) + ".";
                    } else if( type.equals( "A")||type.equals( "upper-alpha")) {
                        index = "" + (char)('A' + numberInParentList) + ".";
                    } else if( numberInParentList >= 0 && (type.equals( "i") || type.equals( "lower-roman"))) {
                        ListItemRenderer.RomanNumeral rn = new ListItemRenderer.RomanNumeral( numberInParentList+1);
                        index = rn.toString().toLowerCase() + ".";
                    } else if( numberInParentList >= 0 && (type.equals( "I") || type.equals( "upper-roman"))) {
                        ListItemRenderer.RomanNumeral rn = new ListItemRenderer.RomanNumeral( numberInParentList+1);
                        index = rn.toString() + ".";
                    } else if( type.equalsIgnoreCase( "none")) {
                        index = "" ;
                    }
                    rtf.startListItem( nesting, true, index, getParent().hashCode()/* List uid*/, null/* bullet
                                                                                                       * color
                                                                                                       */, 0/* width */, 0/* space */, getLang(), rtlHint);
                    openedListItem = true;
                }
            }
        } else if( element.getTag()== HtmlConstants.LI || element.getTag() == HtmlConstants.DD || element.getTag() == HtmlConstants.DT ) {
            if( cnt++ == 0 ) {
                int nesting = -1;
                for( Element pp = element.getParent(); pp != null; pp = pp.getParent() ) {
                    HtmlTag tt = pp.getTag();
                    if( tt != HtmlConstants.LI && tt != HtmlConstants.OL && tt != HtmlConstants.UL && tt != HtmlConstants.DIR && tt != HtmlConstants.MENU )
                        break;
                    if( tt == HtmlConstants.UL || tt == HtmlConstants.OL || tt == HtmlConstants.DIR || tt == HtmlConstants.MENU || tt == HtmlConstants.DT)
                        nesting++;
                }
                Color bulletColor = null;
                rtf.startListItem( nesting, false, null, getParent().hashCode() /* List uid */,
                        null/* bullet color */, 0/* width */, 0/* space */, getLang(), rtlHint );
                openedListItem = true;
            }
        }

        // render and process content
        if( children!= null ) {
            // When the first child of an item opens its own table, either as a TableRenderer or as
            // a box with border or padding, the list item is ended before that child renders.
            // Clearing openedListItem stops it from being ended a second time below.
            if( element.getTag()==HtmlConstants.LI || element.getTag()==HtmlConstants.DD || element.getTag()==HtmlConstants.DT) {
                // if the LI has no text context (e.g. it starts from paragraph) - close immediately
                Iterator i = children.iterator();
                if( i.hasNext()) {
                    Renderer child = (Renderer)i.next();
                    if( child instanceof BoxBaseRenderer) {
                        BoxRenderer childBox = (BoxRenderer)child;
                        // child opens its own table block
                        if( child instanceof TableRenderer || childBox!=null &&
                                (childBox.borderLeft(base)>0 || childBox.borderTop(base)>0 || childBox.borderRight(base)>0 ||childBox.borderBottom(base)>0 ||
                                 childBox.paddingLeft(base)>0 || childBox.paddingTop(base)>0 || childBox.paddingRight(base)>0 || childBox.paddingBottom(base)>0
                                 ) ) {
                                rtf.endListItem( align, false );
                                openedListItem = false;
                        }
                    }
                }
            }
            // melvatro-destination-name takes precedence over melvatro-anchor-name. id is handled
            // separately, so two destinations can be written. Each is written only if something
            // references it.
            CSSValue anchorName = element.style().getAttribute( "melvatro-destination-name");
            if( anchorName == null )
                anchorName = element.style().getAttribute( "melvatro-anchor-name");
            if( anchorName!=null && rtf.destinationReferenced( anchorName.toString())) {
                rtf.startDestination( anchorName.toString());
                // The start is followed directly by the end, so each destination is a zero-length
                // mark at the start of the block.
                rtf.endDestination(  anchorName.toString());
            }
            anchorName = element.style().getAttribute( "id");
            if( anchorName!=null && rtf.destinationReferenced( anchorName.toString())) {
                rtf.startDestination( anchorName.toString());
                rtf.endDestination(  anchorName.toString());
            }
            Iterator<Renderer> ii = this.children.iterator();
            boolean hasContent = false;
            // hasContent is true when any child has non-zero nested content length; the scan stops
            // at the first such child.
            while( ii.hasNext()) {
                rtf.testTermination();
                Renderer child = ii.next();
                if( child.element.getNestedContentLength()!=0 ){
                    hasContent = true;
                    break;
                }
            }

            // Children render only when there is content or a page break somewhere in the subtree.
            // A block with neither writes only its wrapper.
            if( hasContent || hasPageBreak()) {
                ii = this.children.iterator();
                Renderer prev = null;
                for( int i = 0; i < this.children.size(); i++ ) {
                    rtf.testTermination();
                    Renderer child = children.get( i );
                    // A blank text child is skipped but still recorded as prev, so a block that
                    // follows it is still treated as coming after inline content.
                    if( child instanceof ContentRenderer && ((ContentRenderer)child).isBlank()){
                        prev = child;
                        continue;
                    }
                    Renderer next = getNextNotEmptyElement( i );

                    // A line break directly before a block becomes a fake paragraph instead of
                    // being rendered, and prev is left unchanged.
                    if( child instanceof LineBreakRenderer && next instanceof BlockRenderer ) {
                        rtf.fakeParagraph( false );
                        continue;
                    }

                    // A non-inline box other than P that follows inline content or text, but not a
                    // line break, is separated from it by a fake paragraph.
                    if( prev != null && (prev.isInline()||prev instanceof ContentRenderer) &&
                        !(prev instanceof LineBreakRenderer) && child instanceof BoxBaseRenderer &&
                            child.element.getTag()!= HtmlConstants.P && !child.isInline()) {
                        rtf.fakeParagraph( false );
                    }
                    // An empty non-LI block with no page breaks is rendered only when the previous
                    // child had content. prev is then reset, so in a run of empty blocks only the
                    // first is rendered: text, an empty div and another empty div produce just the
                    // first div.
                    if( child instanceof RtfBlockRenderer && child.element.getTag() !=  HtmlConstants.LI
                            && !((RtfBlockRenderer)child).hasPageBreak() && child.element.getNestedContentLength()==0 ) {
                        if( prev!=null && prev.element.getNestedContentLength()>0) {
                            prev = null;
                            child.render();
                        }
                    } else {
                        // When blank pages are suppressed, a page break is rendered only if some
                        // non-empty element follows it. If nothing follows among these children,
                        // the search continues past this block through the parent renderers, so a
                        // trailing page break adds no blank page.
                        if( child instanceof PageBreakRenderer && rtf.suppressBlankPages(getElement().getDocument())) {
                            if( next == null ) {
                                BoxRenderer parent= getParent();
                                if( parent!=null && parent instanceof RtfBlockRenderer) {
                                    RtfBlockRenderer p = (RtfBlockRenderer)parent;
                                    next = p.getFollowingNotEmptyElement( this );
                                }
                            }
                            if( next != null ) {
                                // render only if there are next elements
                                child.render();
                            }
                        } else {
                            // normal case
                            child.render();
                        }
                        prev = child;
                    }
                }
            }
        }

        // Closing runs in a fixed order: list item, then table, then paragraph, then cell. This is
        // the reverse of the order in which they were opened above.
        if( element.getTag()!= HtmlConstants.HTML && !isBody()) {
        if( openedListItem ) {
            // last is true when the last non-leaf child of the item is a list. Only that final
            // child is inspected.
            boolean last = false;
            int c = element.getChildCount();
            for( int i=c-1; i>=0 ;i--) {
                rtf.testTermination();
                Element e = element.getChildAt( i );
                if( e instanceof LeafElement  )
                    continue;
                if( (e.getTag() == HtmlConstants.OL || e.getTag() == HtmlConstants.UL ||
                        e.getTag() == HtmlConstants.DIR || e.getTag()==HtmlConstants.MENU) ) {
                    last = true;
                }
                break;
            }
            rtf.endListItem( align, last );
        }
        if( openedTable ) {
            // ended with cell
            rtf.endCell( false );
            // end table here
            rtf.endRow( );
            rtf.endTable( );
        }
        if( openedParagraph ) {
            // endBlock is used instead of endParagraph when the element is inline, or when it is a
            // table cell that is also the last child tag of a parent TableCellRenderer.
            if( !isInline() && ( !(getParent() instanceof TableCellRenderer) || !element.getParent().isLastChildTag( element ) || !isTableCell() ) ) {
                rtf.endParagraph( );
            } else {
                rtf.endBlock( );
            }
        }
        // This closes the cell that was started for a table-cell element at the start of render.
        if( isTableCell()) {
            rtf.endCell( false);
        }
        }
        // page-break-after values of always, left or right each produce a plain page break; the
        // body never emits one.
        if( !isBody()) {
            CSSValue bkey = element.style().getAttribute( "page-break-after");
            if( bkey== CSSName.ALWAYS ||bkey== CSSName.LEFT  || bkey == CSSName.RIGHT) {
                rtf.pageBreak();
            }
        }
        return RStatus.OK;
    }// render

    /**
     * This is a depth-first search through nested RtfBlockRenderer children only; children of any
     * other renderer type are not searched.
     */
    private boolean hasPageBreak() {
        if( children == null )
            return false;
        Iterator<Renderer> ii = children.iterator();
        while ( ii.hasNext() ) {
            Renderer child = ii.next();
            if(child instanceof PageBreakRenderer)
                return true;
            if(child instanceof RtfBlockRenderer) {
                RtfBlockRenderer p = (RtfBlockRenderer) child;
                if( p.hasPageBreak() )
                    return true;
            }
        }
        return false;
    }

    /**
     * Scans the children after index i, skipping blank text and page breaks. It returns the first
     * renderer that is not a block, or the first block that itself holds such a renderer. Passing
     * -1 scans from the first child. For example, the children blank text, page break, empty div
     * and text give the text.
     */
    private Renderer getNextNotEmptyElement( int i ) {
        if( children == null )
            return null; // no children
        for( i = i + 1; i < children.size(); i++ ) {
            Renderer e = children.get( i );
            if( e instanceof ContentRenderer && ((ContentRenderer)e).isBlank())
                continue;
            if( e instanceof PageBreakRenderer )
                continue;
            if( ! (e instanceof RtfBlockRenderer )) {
                return e;
            }
            else {
                Renderer re = ((RtfBlockRenderer)e).getNextNotEmptyElement( -1 );
                if(  re!= null ) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Finds r among the children and returns the first element that follows it. That element is a
     * non-blank text run, a table, or the non-empty element found inside a nested block, which is
     * returned itself rather than its block. If nothing follows, the question moves up to the
     * parent, and it ends with null at a parent that is not an RtfBlockRenderer.
     */
    private Renderer getFollowingNotEmptyElement(RtfBlockRenderer r) {
        int i;
        for( i=0 ; i<children.size() ; i++ ) {
            Renderer e = children.get(i);
            if( e == r )
                break;
        }
        if( i < children.size() ) {
           for( i = i + 1; i < children.size(); i++ ) {
            Renderer e = children.get( i );
            if( e instanceof ContentRenderer && !((ContentRenderer)e).isBlank() ||
                    e instanceof TableRenderer )
                return e;
            // Renderers that are neither content, tables nor blocks, such as line breaks, are
            // passed over here.
            if( (e instanceof RtfBlockRenderer )) {
                Renderer re = ((RtfBlockRenderer)e).getNextNotEmptyElement( -1 );
                if(  re!= null ) {
                    return re;
                }
            }
           }
            BoxRenderer parent= getParent();
            if( parent!=null && parent instanceof RtfBlockRenderer) {
                RtfBlockRenderer p = (RtfBlockRenderer)parent;
                return p.getFollowingNotEmptyElement( this );
            } else
                return null;
        } else
            return null;
    }


    @Override
    public boolean isRTL() {
        // The direction comes from the enclosing block's content instead of from this element.
        // render checks it together with element.isRTL().
        return element.getBlock().hasRtlContent();
     }


}
