/*
 * Block-level branch element; it can be built from an existing element's parent, style, tag,
 * display type and document, and it can take over another block's children.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CSSName;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlTag;

public class BlockElement extends BranchElement {

    public BlockElement(Element element){
        super(element.getParent(), element.style(), element.getTag(), element.getDisplayType(), element.getDocument());
    }

    public BlockElement(BranchElement parent, Style props, HtmlTag tag, CSSName disp, Document document) {
        super(parent, props, tag, disp, document);
    }
    
    public CSSName getDisplayType(){
    	CSSName d = style().getDisplayType();
    	// An explicit display value wins unless the style says NONE; a relatively positioned
    	// element with no display becomes INLINE_BLOCK.
    	if(display != null && d != CSSName.NONE) return display;
    	if(d == null && style().isRelPositioned()) return CSSName.INLINE_BLOCK;
    	return d;
    }

    public void adoptChildren(BlockElement body) {
        if(body.children == null) return;
        // Each child is reparented and appended here; body's own list is not emptied by this
        // method.
        for (Element e : body.children ) {
            e.setParent(this);
            addChild(e);
        }
    }
}
