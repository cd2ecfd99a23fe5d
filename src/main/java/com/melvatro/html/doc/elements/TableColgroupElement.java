/*
 * Models a colgroup element of a table: construction goes straight to TablePartElement, and the
 * only added behaviour reads the width HTML attribute from the element's style.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CSSName;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlTag;

/**
 * &lt;colgroup span="number" id="section"&gt; 
 */
public final class TableColgroupElement extends TablePartElement 
{

    public TableColgroupElement( BranchElement parent, Style props, HtmlTag tag,CSSName disp, Document document, boolean implicit) 
    {
        super( parent, props, tag, disp, document, implicit );
    }
    /**
     * Returns the mapped width attribute.
     */
    public String width()
    {
        // The raw attribute string is passed back unparsed, not converted to a length.
        return style().getHtmlAttribute ("width");
    }    
}
