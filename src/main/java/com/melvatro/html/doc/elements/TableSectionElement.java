package com.melvatro.html.doc.elements;

import com.melvatro.css.CSSName;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlConstants;
import com.melvatro.html.parser.HtmlTag;

import java.util.ArrayList;
import java.util.Vector;

/**
 * A head, body or foot section that keeps a lazily rebuilt cache of its direct row children.
 */
public final class TableSectionElement extends TablePartElement 
{
    private ArrayList<TableRowElement> rows;
    private boolean dirty = true;
    
    public TableSectionElement( BranchElement parent, Style props, HtmlTag tag, CSSName disp, Document document, boolean implicit) 
    {
        super( parent, props, tag, disp, document, implicit );
    }

 /*
    * Inserts an empty TR into this TableSection before the row at the given position.
    * Parameters
    *   pos The row number where the new row is to be inserted.
    * Returns  
    *   The new TR element, or null if there is no row at pos.
 */
    TableRowElement insertRow( int pos ) 
    {
        TableRowElement row = null;
        Vector<Element> ch = getChildren( );
        for ( int i = 0, n = ch.size( ), ctr = 0; i < n; i++ ) 
		{
			Element e = ch.get( i );
			// ctr counts row children only, so pos is a row index, not a child index;
			// post-increment matches pos 0 to the first row.
			if( e instanceof TableRowElement && ctr++ == pos ) 
            {
                // Unlike cells made by insertCell, an inserted row is not flagged implicit.
                row = new TableRowElement( (BranchElement)this, style, HtmlConstants.TR, CSSName.TABLE_ROW, getDocument( ), false);
                ch.add( i, row );
                dirty = true;
                break;
            }
        }
        syncRowsWithChilds( );
        return row;
    }

    /**
     * The index counts rows only; an out-of-range index removes nothing.
     */
    void deleteRow( int index )
    {
        Vector<Element> ch = getChildren( );
        for ( int i = 0, n = ch.size( ), ctr = 0; i < n; i++ ) 
		{
			Element e = ch.get( i );
			if( e instanceof TableRowElement && ctr++ == index ) 
            {
                ch.remove( i );
                dirty = true;
                break;
            }
        }
        syncRowsWithChilds( );
    }

    int numRows( )
    {
        syncRowsWithChilds( );
        return rows.size( );
    }

    protected ArrayList<TableRowElement> rows()
    {
        syncRowsWithChilds();
        return rows;
    }

    /**
     * The cache is built on first use and rebuilt after insertRow or deleteRow marks it dirty.
     */
    private void syncRowsWithChilds( )
    {
        if( !dirty ) return;
        if( rows==null ){
            rows = new ArrayList<TableRowElement>();
        } else {
            rows.clear();
        }
        for( int i = 0, n = getChildCount(); i < n ; i++) {
			Element e = getChildAt( i );
			if( e instanceof TableRowElement ) {
       			rows.add( ( TableRowElement )e );
			}
		}
        dirty = false;
    }
}
