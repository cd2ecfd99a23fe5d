/*
 * Renders a table cell into the target document by opening a TD cell with the element's line
 * height, language and direction, setting font and alignments, then rendering the children or a
 * lone non-breaking space before closing the cell. TOC cells holding a page reference that ask for
 * nopagenum are closed empty.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.parser.HtmlConstants;

import java.io.IOException;
import java.util.Iterator;

public final class DocxTableCellRenderer extends TableCellRenderer {

    public DocxTableCellRenderer(final Element element) {
        super(element);
    }

    @Override
    public RStatus render() throws IOException {
        final TargetRenderContext rtf = (TargetRenderContext) getContext();
        final String lang = getLang();
        // Direction is "rtl" when the block has right-to-left content or the element itself is
        // RTL, otherwise null.
        rtf.startCell(Context.StructTag.TD, false, element.getLineHeight(), null, 0f, 0f, lang, (isRTL() || element.isRTL()) ? "rtl" : null);
        String href = null;
        rtf.setFont(element.getFontMetrics());
        // A TOC cell holding a pageref placeholder is left empty when nopagenum appears in the
        // table's or the cell's pd4toc value. If the table has no such value, the cell's nopagenum
        // attribute also decides. The cell is still opened and closed.
        if (table().getElement().getTag() == HtmlConstants.TOC) {
            String content = getElement().getContent();
            if (content.indexOf("$[pageref ") >= 0) {
                String tattr = table().style().getAttributeValue("pd4toc",
                        style().getHtmlAttribute("nopagenum") == null ? "" : "nopagenum");
                String cattr = style().getAttributeValue("pd4toc", "");
                if (tattr.indexOf("nopagenum") >= 0 || cattr.indexOf("nopagenum") >= 0) {
                    rtf.endCell(false);
                    return RStatus.OK;
                }
            }
        }

        // Without an explicit text-align the cell aligns right for an RTL element and left
        // otherwise.
        Style.TextAlign textAlign = element.textAlign(
                element.isRTL() ? Style.TextAlign.Right : Style.TextAlign.Left);
        rtf.setHAlignment(textAlign);
        String valign = element.style().getAttributeValue("vertical-align", null);
        rtf.setVAlignment(valign);

        boolean hasContent;
        // A first pass decides whether the cell has anything to show: a child with nested content
        // or a horizontal rule counts, and the scan stops at the first one.
        if (children != null) {
            final Iterator<Renderer> iter = children.iterator();
            hasContent = false;
            while (iter.hasNext()) {
                // Checked once per child so rendering a long cell can be stopped.
                rtf.testTermination();
                Renderer child = iter.next();
                if (child.element.getNestedContentLength() != 0) {
                    hasContent = true;
                    break;
                }
                if (child instanceof HrRenderer) {
                    hasContent = true;
                    break;
                }
            }
        } else {
            hasContent = false;
        }

        if (hasContent) {
            final Iterator<Renderer> iter = children.iterator();
            Renderer prev = null;
            while (iter.hasNext()) {
                rtf.testTermination();
                Renderer child = iter.next();
                // at first, suppress <br> following a block
                if (prev instanceof BoxBaseRenderer && !prev.isInline() && child instanceof LineBreakRenderer) {
                    continue;
                }
                // then, skip blank blocks
                if (child instanceof BlockRenderer && child.element.getTag() != HtmlConstants.LI && child.element.getNestedContentLength() == 0) {
                    // a blank block right after a non-empty one is still rendered
                    if (prev != null && prev.element.getNestedContentLength() > 0) {
                        // Resetting prev lets only one blank block follow a non-empty one; a
                        // second blank block then sees prev null and is skipped, and a br after it
                        // is not suppressed.
                        prev = null;
                        child.render();
                    }
                    continue;
                }
                child.render();
                prev = child;
            }
        } else {
            // A cell with no content gets a non-breaking space as its only text.
            rtf.drawString("\u00A0", 0, 0);
        }

        rtf.endCell(false);

        return RStatus.OK;
    }

    @Override
    public boolean isRTL() {
        // Right-to-left is decided by the enclosing block's content, not by the cell element
        // alone.
        return element.getBlock().hasRtlContent();
    }
}
