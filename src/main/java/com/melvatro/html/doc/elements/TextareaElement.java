/*
 * Wraps a textarea as a branch element with no display name, and reads its type and checked state
 * directly from the style's attributes.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CSSValue;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlTag;

public class TextareaElement extends BranchElement 
{
    public TextareaElement( BranchElement parent, Style props, HtmlTag tag, Document document ) 
    {
        super( parent, props, tag, null, document);
    }

    public CSSValue getType()
    {
        return style.getAttribute("type");
    } 

    public boolean isChecked()
    {
        // True whenever a checked attribute exists, whatever its value.
        return style.getAttribute("checked")!=null;
    } 

    
}
