/*
 * Common base for table parts: it forwards construction to BlockElement and keeps the implicit
 * flag given by the creator, which isImplicit reports.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CSSName;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlTag;

public class TablePartElement extends BlockElement
{
    private boolean implicit;
    
    protected TablePartElement( BranchElement parent, Style props, HtmlTag tag,CSSName disp, Document document, boolean implicit) 
    {
        super( parent, props, tag, disp, document );
        this.implicit = implicit;
    }
    
    /**
     * Finds the nearest ancestor table of this element.
     *  
     * @return The parent table, or null if there is none.
     */
    protected final TableElement findParentTable( ) 
    {
        HtmlElement parent = getParent( );
        // Climbs through every ancestor, not only parent and grandparent; when none is a
        // TableElement the loop ends with parent null, and the cast then returns null.
        while( parent != null ) 
        {
            if( parent instanceof TableElement ) {
                break;
            }
            parent = parent.getParent();
        }

        return( TableElement )parent;
    }

    @Override
    public boolean isImplicit( )
    {
        return implicit;
    }
}
