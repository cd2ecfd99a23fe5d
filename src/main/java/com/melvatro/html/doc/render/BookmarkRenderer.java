/*
 * Renders as an ordinary block, with two additions. During layout it registers its trimmed href as
 * a link on the target context. At render time it adds a bookmark entry with a nesting level, a
 * name label and the href, then draws as the block.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.parser.HtmlConstants;

import java.io.IOException;

public final class BookmarkRenderer extends BlockRenderer implements InlineItem {

    public BookmarkRenderer(Element e) {
        super(e);
    }

    public RStatus layout(ReflowPhase phase) throws IOException {

        Context context = getContext();

        String href = element.style().getAttributeValue("href", "").trim();
        ((TargetRenderContext)context).registerLink(href);

        return super.layout(phase);
    }

    public RStatus render() throws IOException {
        TargetRenderContext context =  (TargetRenderContext) getContext();
        int level = element.style().getIntAttributeValue("level", 0);
        // A level outside 1–6 is derived from ancestor bookmarks. It starts at 1, and each
        // bookmark ancestor without a positive level adds 1. The first ancestor with a positive
        // level adds that level and stops the walk, and the total is capped at 6. A parent at
        // level 2 gives 3, and two unnumbered bookmark ancestors also give 3.
        if(level < 1 || level > 6){
            level = 1;
            Element parent = element;
            while((parent = parent.getParent())!=null){
                if(parent.getTag() == HtmlConstants.BOOKMARK){
                    int l = parent.style().getIntAttributeValue("level", 0);
                    if(l > 0)
                        level += l;
                    else
                        level ++;
                    if(level > 6){
                        level = 6;
                        break;
                    }
                    else if(l > 0){
                        break;
                    }
                }
            }
        }
        String label = element.style().getAttributeValue("name", "");
        String href = element.style().getAttributeValue("href", "").trim();

        context.addBookmark(level, label, href, this);

        return super.render();
    }
}
