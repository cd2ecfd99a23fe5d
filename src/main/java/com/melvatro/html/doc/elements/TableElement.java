/*
 * Models a table element and places its parts in table order: a caption at index 0, a thead after
 * any leading caption and colgroup children, tbody sections grouped after the last existing tbody,
 * and a tfoot appended at the end. The caption, tHead, tFoot and lastBodyChildIndex lookups scan
 * getChildren by type and tag. The create, set and delete methods build on those lookups, and each
 * setter deletes the existing part before inserting, so these methods never leave two captions,
 * heads or feet. cellBorders derives the cell border style from the rules value and the border
 * flags held in private fields.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CSSName;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlConstants;
import com.melvatro.html.parser.HtmlTag;

import java.util.ArrayList;
import java.util.Vector;

public final class TableElement extends TablePartElement 
{
    /**
     * UnsetRules makes cellBorders fall back to the border flags; every other value maps to a
     * border style directly.
     */
    private enum TableRules
    {
        UnsetRules,
        NoneRules,
        GroupsRules,
        RowsRules,
        ColsRules,
        AllRules;
        public int getValue(){ return this.ordinal(); }
        public static TableRules forValue( int valueIn )
        {
            // Maps an ordinal back to a constant, so forValue(2) is GroupsRules; a value outside 0
            // to 5 throws ArrayIndexOutOfBoundsException, and reordering the constants changes
            // every number.
            return values()[valueIn];
        }
    };
    
    /**
     * Result type of cellBorders, which picks one of these from the rules value and the border
     * flags.
     */
    private enum CellBorders
    {
        NoBorders,
        SolidBorders,
        InsetBorders,
        SolidBordersColsOnly,
        SolidBordersRowsOnly;
        public int getValue(){ return this.ordinal(); }
        public static CellBorders forValue( int valueIn )
        {
            // Same ordinal mapping as TableRules.forValue, valid for 0 to 4.
            return values()[valueIn];
        }
    };
    
    /**
     * Together with m_borderColorAttr, read by cellBorders only when m_rulesAttr is UnsetRules.
     */
    private boolean m_borderAttr = false;
    private boolean m_borderColorAttr = false;
    private boolean m_frameAttr = false;         //A Boolean attribute telling to  browser whether display a border around a table
    private TableRules m_rulesAttr = TableRules.UnsetRules;
    private short m_padding = 1;
    
    public TableElement( BranchElement parent, Style props, HtmlTag tag, CSSName disp, Document document, boolean implicit) 
    {
        super( parent, props, tag, disp, document, implicit );
    } 

    //-----------------------------------------------------------------------------------------------    
    TableCaptionElement caption()
    {
        // Returns the first caption child in child order, or null; a caption anywhere in the list
        // is found, not only one at index 0.
        Vector<Element> ch = getChildren();
        for( int i = 0, n = ch.size( ); i < n; i++ ) 
		{
			Element e = ch.get( i );
			if( e instanceof TableCaptionElement ) 
            {
                return( TableCaptionElement )e;
			}
		}
        return null;
    }
    void setCaption( TableCaptionElement newCaption )
    {
        // Removing the old caption first keeps the table at one caption, and a null argument
        // therefore just deletes it.
        deleteCaption( );
        if( newCaption != null)
        {
            Vector<Element> ch = getChildren();
            // Index 0 makes the caption precede any colgroup, section or row.
            ch.add( 0, newCaption );
        }
    }
    //-----------------------------------------------------------------------------------------------    
    TableSectionElement tHead()
    {
        Vector<Element> ch = getChildren( );
        for( int i = 0, n = ch.size( ); i < n; i++ ) 
		{
            Element e = ch.get( i );
            // The tag is compared by identity against HtmlConstants.THEAD, so tbody and tfoot
            // sections are skipped.
            if( e instanceof TableSectionElement && e.getTag() == HtmlConstants.THEAD ) 
            {
                return( TableSectionElement )e;
            }
        }
        return null;        
    }
    void setTHead( TableSectionElement newHead )
    {
        // Because the old head is deleted first, a null argument only removes the existing head.
        deleteTHead( );
        if( newHead == null) return;

        Vector<Element> ch = getChildren( );
        for( int i = 0, n = ch.size( ); i < n; i++ ) 
		{
            Element e = ch.get( i );
            // Skips leading caption and colgroup children: with children [caption, colgroup,
            // tbody] the head is inserted at index 2, before the tbody. The method returns right
            // after inserting, so the cached n is never used on the grown list.
            if( e.getTag() != HtmlConstants.CAPTION && e.getTag() != HtmlConstants.COLGROUP )
            {
                ch.add( i, newHead );
                return;
            }
        }
        // Reached when every child is a caption or colgroup, or there are no children, so the head
        // goes last.
        ch.add( newHead );
    }
    //-----------------------------------------------------------------------------------------------    
    TableSectionElement tFoot()
    {
        Vector<Element> ch = getChildren( );
        for( int i = 0, n = ch.size( ); i < n; i++ ) 
		{
            Element e = ch.get( i );
            if( e instanceof TableSectionElement && e.getTag() == HtmlConstants.TFOOT ) 
            {
                return( TableSectionElement )e;
            }
        }
        return null;                
    }
    void setTFoot( TableSectionElement newFoot )
    {
        deleteTFoot();
        if( newFoot == null) return;

        Vector<Element> ch = getChildren( );
        // The foot is appended after everything present now; createTBody later puts new bodies
        // after the last existing tbody, which keeps them ahead of this foot only when some tbody
        // already exists.
        ch.add( newFoot );        
    }
    //-----------------------------------------------------------------------------------------------    
    TableSectionElement createTHead()
    {
        // Returning the existing head means repeated calls yield the same element instead of
        // stacking several thead children.
        TableSectionElement head = tHead( );
        if( head != null ) 
        {
            return head;
        }

        // The new section shares this table's style, uses table-header-group display and is
        // flagged implicit.
        head = new TableSectionElement( (BranchElement)this, style, HtmlConstants.THEAD, CSSName.TABLE_HEADER_GROUP, getDocument( ), true );
        setTHead( head );
        return head;
    }

    void deleteTHead( )
    {
        TableSectionElement head = tHead();
        if( head != null )  
        {
            // Only the first thead found is removed.
            removeChild( head );
        }
    }
    
    TableSectionElement createTFoot( )
    {
        TableSectionElement foot = tFoot( );
        if( foot != null ) 
        {
            return foot;
        }

        // Built like the head in createTHead but with the TFOOT tag and table-footer-group
        // display, then appended by setTFoot.
        foot = new TableSectionElement( (BranchElement)this, style, HtmlConstants.TFOOT, CSSName.TABLE_FOOTER_GROUP, getDocument( ), true );
        setTFoot( foot );
        return foot;
    }

    void deleteTFoot( )
    {
        TableSectionElement foot = tFoot( );
        if( foot != null )  
        {
            removeChild( foot );
        }
    }
    //-----------------------------------------------------------------------------------------------    
    TableSectionElement createTBody( )
    {
        // Unlike createTHead and createTFoot, this always makes a new section, since a table may
        // hold several tbody children.
        TableSectionElement body = new TableSectionElement( (BranchElement)this, style, HtmlConstants.TBODY, CSSName.TABLE_ROW_GROUP, getDocument( ), true );
        removeChild( body );
        // The body goes right after the last tbody: with children [thead, tbody, tfoot] pos is 1
        // and it is inserted at 2, before the tfoot; with no tbody pos is -1 and it is appended.
        int pos = lastBodyChildIndex( );
        Vector<Element> ch = getChildren( );
        ch.add( pos < 0 ? ch.size( ) : pos + 1, body );
        return body;
    }
    /*
        Returns the table caption, creating it if it is missing
    */
    TableCaptionElement createCaption( )
    {
        TableCaptionElement caption = caption( );
        if( caption != null ) 
        {
            return caption;
        }

        // Built with table-caption display and, unlike the sections, without an implicit flag
        // argument.
        caption = new TableCaptionElement( (BranchElement)this, style, HtmlConstants.CAPTION, CSSName.TABLE_CAPTION, getDocument( ) );        
        setCaption( caption );
        return caption;
    }

    void deleteCaption( )
    {
        TableCaptionElement caption = caption( );
        if( caption !=null ) {
            removeChild( caption );
        }
    }

    int lastBodyChildIndex()
    {
        // pos is overwritten on each match, so the index of the last tbody wins; -1 means there is
        // none.
        int pos = -1;
        Vector<Element> ch = getChildren();
        for( int i = 0, n = ch.size(), ctr = 0; i < n; i++ ) 
		{
			Element e = ch.get( i );
			if( e instanceof TableSectionElement && e.getTag() == HtmlConstants.TBODY ) 
            {
            	pos = i;
			}
		}
        return pos;        
    }
    //-----------------------------------------------------------------------------------------------    
    CellBorders cellBorders( )
    {
        // An explicit rules value decides alone; only UnsetRules consults the flags. Example:
        // rules unset, border set, no bordercolor gives InsetBorders; adding bordercolor gives
        // SolidBorders; GroupsRules gives NoBorders whatever the flags.
        switch( m_rulesAttr ) 
        {
            case UnsetRules:
                if( !m_borderAttr ) 
                {
                    return CellBorders.NoBorders;
                }
                if( m_borderColorAttr )
                {
                    return CellBorders.SolidBorders;
                }
                return CellBorders.InsetBorders;

            case NoneRules :
            case GroupsRules:
                return CellBorders.NoBorders;

            case RowsRules :
                return CellBorders.SolidBordersRowsOnly;

            case ColsRules :
                return CellBorders.SolidBordersColsOnly;

            case AllRules:
                return CellBorders.SolidBorders;
        }
        // Java requires a return after this switch on an enum, even though each of the six
        // constants returns above.
        return CellBorders.NoBorders;
    }
    //-----------------------------------------------------------------------------------------------    
    ArrayList<TableRowElement> rows( )
    {
        return new ArrayList<TableRowElement>( );
    }
    /*
        Returns the tbody sections of the table
    */
    ArrayList<TableSectionElement> tBodies( )
    {
        // Collects every tbody child in child order; the tag check excludes thead and tfoot
        // sections.
        ArrayList<TableSectionElement> res = new ArrayList<TableSectionElement>( );
        Vector<Element> ch = getChildren( );
        for( int i = 0, n = ch.size( ); i < n; i++ ) 
		{
			Element e = ch.get( i );
            if( e instanceof TableSectionElement && e.getTag() == HtmlConstants.TBODY ) 
            {
            	res.add( (TableSectionElement) e );
            }
		}
        return res;
    }

    String rules( ) 
    { 
        // Returns the raw rules string; it is not parsed into m_rulesAttr here.
        return style( ).getHtmlAttribute( "rules" ); 
    }
    
    String summary( ) 
    { 
        return style( ).getHtmlAttribute( "summary" ); 
    }

    public void normalizeTable( ){} 
}
