/*
 * Models a table row that keeps a cached list of its cell children, rebuilt by syncRowsWithChilds
 * only while the dirty flag is set. insertCell and deleteCell edit the child vector directly and
 * mark the cache dirty, and numCells and rows read through the cache. The static helpers find the
 * row's table or sibling rows through the parent and, at most, the grandparent, and rowIndex and
 * sectionRowIndex search those lists by identity. Page-break values are looked up once in the
 * style and cached.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CSSName;
import com.melvatro.css.CSSValue;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlConstants;
import com.melvatro.html.parser.HtmlTag;

import java.util.ArrayList;
import java.util.Vector;

/**
    &lt;tr align="left" valign="top" bg="#FFFFFF"&gt; 
        This element is implicit if it was created because the source document contained
        something like this:
	 <br>
	 	&lt;td&gt;ab&lt;/td&gt;
          so really should have been
	 <br>
	 	&lt;tr&gt;&lt;td&gt;ab&lt;/td&gt;&lt;/tr&gt;
*/
public final class TableRowElement extends TablePartElement 
{
    private ArrayList<TableCellElement> cells;
    /**
     * Starts true so the first read builds the cell list; only insertCell and deleteCell set it
     * again, so children changed by other code are not picked up until one of them runs.
     */
    private boolean dirty = true;
    /**
     * Filled lazily by the page-break accessors; null means not looked up yet.
     */
    private CSSValue pageBreakBefore;
    private CSSValue pageBreakAfter;

    public TableRowElement( BranchElement parent, Style props, HtmlTag tag, CSSName disp, Document document, boolean implicit) 
    {
        super( parent, props, tag, disp, document, implicit );
    }
    /*
        Returns the table which contains this row, directly or through a section
    */
    public static TableElement findTable( TableRowElement row ) 
    {    
        // Only the parent and grandparent are checked, so a row nested deeper below a table yields
        // null, unlike findParentTable, which walks all ancestors.
        Element parent = row.getParent();

        if( parent instanceof TableElement ) 
    	{
            return( TableElement )parent;
       	}
       	if( parent instanceof TableSectionElement) 
        {
       		Element grandparent = ( ( TableSectionElement )parent ).getParent( );
          	if( grandparent instanceof TableElement ) 
        	{
          		return ( TableElement )grandparent;
       		}
       	}
       	return null;
    }

    public static ArrayList<TableRowElement> findRows( TableRowElement row )
    {
        Element parent = row.getParent( );
                    	
	    if( parent instanceof TableSectionElement ) {
			return ( ( TableSectionElement )parent ).rows();
		}
        
        if( parent instanceof TableElement ){
            return( ( TableElement )parent ).rows( );
        }
                                
        // Null when the parent is neither a section nor a table; sectionRowIndex turns that into
        // -1.
        return null;
    }

    public int rowIndex( )
    {
        TableElement table = findTable( this );
        if( table == null ) return -1;

        ArrayList<TableRowElement> rows	= table.rows( );
        for( int i = 0, length = rows.size( ); i < length; i++ ) {
       		// Compared by reference, so an equal but distinct element does not match.
       		if( rows.get( i ) == this ) {
           		return i;
        	}
       	}
       	return -1;
    }

    public int sectionRowIndex( )
    {
        ArrayList<TableRowElement>rows = findRows( this );
        if( rows == null ) return -1;
        
        for( int i = 0, length = rows.size( ); i < length; i++ ) {
       		if( rows.get( i ) == this ) {
           		return i;
        	}
       	}
       	return -1;
    }

    TableCellElement insertCell( int index )
    {
        TableCellElement cell = null;
        Vector<Element> ch = getChildren( );
        for ( int i = 0, n = ch.size( ), ctr = 0; i < n; i++ ) 
		{
			Element e = ch.get( i );
			// ctr++ runs only for cell children because && short-circuits, so ctr counts cells,
			// not all children. With children [text, td, td] and index 1, the match is at i 2 and
			// the new cell goes there, before the second td; a negative index or one at or past
			// the cell count inserts nothing and returns null.
			if( e instanceof TableCellElement && ctr++ == index ) 
            {
                // New cells are td tags with table-cell display, share the row's style and are
                // flagged implicit.
                cell = new TableCellElement( (BranchElement)this, style, HtmlConstants.TD, CSSName.TABLE_CELL, getDocument( ), true);
                ch.add( i, cell );
                dirty = true;
                break;
            } 
        }
        syncRowsWithChilds( );
        return cell;
    }

    void deleteCell( int index )
    {
        Vector<Element> ch = getChildren( );
        for ( int i = 0, n = ch.size( ), ctr = 0; i < n; i++ ) 
		{
			Element e = ch.get( i );
			// Counts cells the same way as insertCell; an out-of-range index removes nothing.
			if( e instanceof TableCellElement && ctr++ == index ) 
            {
                ch.remove( i );
                dirty = true;
                break;
            }
        }
        syncRowsWithChilds();
    }

    int numCells( )
    {
        syncRowsWithChilds( );
        return cells.size( );    }
    
    /*
        Returns the cells of this row
    */
    protected ArrayList<TableCellElement> rows( )
    {
        syncRowsWithChilds( );
        return cells;
    }

    /**
     * Rebuilds in child order from getChildAt and reuses the same list object, so a list returned
     * earlier by rows sees the new contents.
     */
    private void syncRowsWithChilds( )
    {
        if( !dirty ) return;
        if( cells==null )
        {
            cells = new ArrayList<TableCellElement>( );
        } 
        else
        {
            cells.clear( );
        }
        for( int i = 0, n = getChildCount( ); i < n ; i++) 
		{
			Element e = getChildAt( i );
			if( e instanceof TableCellElement )	{
                cells.add( ( TableCellElement )e );
			}
		}
        dirty = false;
    }

    @Override
    public CSSValue pageBreakBeforeObj( )
    {
        if( pageBreakBefore == null )
        {
            // A missing style value is replaced by CSSName.NONE, so the result is never null and
            // the style is consulted only once.
            pageBreakBefore = style( ).getAttribute( "page-break-before" );
            if( pageBreakBefore == null )
            {
                pageBreakBefore = CSSName.NONE;
            }
        }
        return pageBreakBefore;
    }

    @Override
    public CSSValue pageBreakAfterObj()
    {
        if( pageBreakAfter == null )
        {
            // Same caching and NONE fallback as pageBreakBeforeObj.
            pageBreakAfter = style( ).getAttribute( "page-break-after" );
            if( pageBreakAfter == null )
            {
                pageBreakAfter = CSSName.NONE;
            }
        }
        return pageBreakAfter;
    }

    @Override
    public boolean hasRtlContent()
    {
        return false;
    }
}
