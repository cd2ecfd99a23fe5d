/*
 * Picks the renderer that will draw each document element for DOCX output, choosing by CSS display
 * type and then by tag. forElement first returns null for hidden elements and sends embedded
 * elements to their own renderer, then splits into an inline branch (no display type, which
 * includes every ContentElement) and a display-based branch, where tag checks run before display
 * checks. Footnote and endnote reference elements also hand their new renderer to the note they
 * point at. blockRendererFor always yields a DocxBlockRenderer.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CSSName;
import com.melvatro.css.CSSValue;
import com.melvatro.html.doc.elements.BlockElement;
import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.EmbeddedElement;
import com.melvatro.html.doc.elements.FootnoteElement;
import com.melvatro.html.doc.elements.FootnoteRefElement;
import com.melvatro.html.doc.elements.IFrameElement;
import com.melvatro.html.doc.elements.InputElement;
import com.melvatro.html.doc.elements.TableColElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.render.AttachmentRenderer;
import com.melvatro.html.doc.render.BlockRenderer;
import com.melvatro.html.doc.render.BookmarkRenderer;
import com.melvatro.html.doc.render.BoxRenderer;
import com.melvatro.html.doc.render.ContentRenderer;
import com.melvatro.html.doc.render.DocxBlockRenderer;
import com.melvatro.html.doc.render.DocxPageMarkupRenderer;
import com.melvatro.html.doc.render.DocxTableCellRenderer;
import com.melvatro.html.doc.render.DocxTableRenderer;
import com.melvatro.html.doc.render.EmbeddedRenderer;
import com.melvatro.html.doc.render.EndnoteRenderer;
import com.melvatro.html.doc.render.FieldsetRenderer;
import com.melvatro.html.doc.render.HrRenderer;
import com.melvatro.html.doc.render.IFrameRenderer;
import com.melvatro.html.doc.render.ImageRenderer;
import com.melvatro.html.doc.render.InputRenderer;
import com.melvatro.html.doc.render.LineBreakRenderer;
import com.melvatro.html.doc.render.PageBreakRenderer;
import com.melvatro.html.doc.render.PageNumberRenderer;
import com.melvatro.html.doc.render.Renderer;
import com.melvatro.html.doc.render.SelectRenderer;
import com.melvatro.html.doc.render.TableCaptionRenderer;
import com.melvatro.html.doc.render.TableColgroupRenderer;
import com.melvatro.html.doc.render.TableColumnRenderer;
import com.melvatro.html.doc.render.TableRowRenderer;
import com.melvatro.html.doc.render.TableSectionRenderer;
import com.melvatro.html.parser.HtmlConstants;

public class DocxRendererFactory extends ImageRendererFactory {

    public DocxRendererFactory() {
        super(true);
    }

    /**
     * Returns null when the element should produce no output; the parent argument is not consulted
     * in any branch, and the order of the tests decides which renderer wins when several would
     * match.
     */
    @Override
    public Renderer forElement(Element srcElement, Renderer parent) throws ForcedTerminationException {
        // Content elements never have their display type queried, so they always take the inline
        // branch below.
        CSSName display = srcElement instanceof ContentElement ?
                null : srcElement.getDisplayType();
        if (display == CSSName.NONE) {
            return null;
        } else if (srcElement instanceof EmbeddedElement) {
            return new EmbeddedRenderer(srcElement);
        } else if (display == null) {
            // A BR becomes a page break when page-break-before or page-break-after is always, left
            // or right; for example a BR with page-break-after: left yields a PageBreakRenderer,
            // while auto or no value yields a LineBreakRenderer.
            if (srcElement.getTag() == HtmlConstants.BR) {
                boolean pageBreak = false;
                CSSValue key = srcElement.style().getAttribute("page-break-before");
                if (key == CSSName.ALWAYS || key == CSSName.LEFT || key == CSSName.RIGHT) {
                    pageBreak = true;
                }
                key = srcElement.style().getAttribute("page-break-after");
                if (key == CSSName.ALWAYS || key == CSSName.LEFT || key == CSSName.RIGHT) {
                    pageBreak = true;
                }
                if (pageBreak) {
                    // The BR is wrapped in a BlockElement before being given to the page break
                    // renderer, unlike the PAGE_BREAK tag below, which is passed as is.
                    return new PageBreakRenderer(new BlockElement(srcElement));
                } else {
                    return new LineBreakRenderer(srcElement);
                }
            } else if (srcElement.getTag() == HtmlConstants.IMG) {
                return new ImageRenderer(srcElement);
            } else if (srcElement.getTag() == HtmlConstants.PAGE_BREAK) {
                return new PageBreakRenderer(srcElement);
            } else if (srcElement.getTag() == HtmlConstants.PAGE_NUMBER) {
                return new PageNumberRenderer(srcElement);
            } else {
                // An inline element that sets width or height is drawn as a block, so a span with
                // width: 100px gets a DocxBlockRenderer; content elements always stay inline.
                if (srcElement instanceof ContentElement ||
                        (srcElement.style().getAttribute("width") == null &&
                                srcElement.style().getAttribute("height") == null)) {
                    ContentRenderer renderer = new ContentRenderer(srcElement, useAwt);
                    if (srcElement.getTag() == HtmlConstants.FOOTNOTEREF
                            || srcElement.getTag() == HtmlConstants.ENDNOTEREF) {
                        // The casts require these tags to sit on a FootnoteRefElement whose target
                        // is a FootnoteElement, or a ClassCastException is thrown; registering the
                        // renderer lets the note reach its reference mark.
                        FootnoteElement fn = (FootnoteElement) ((FootnoteRefElement) srcElement).getRef();
                        fn.setRefRenderer(renderer);
                    }
                    return renderer;
                } else {
                    return new DocxBlockRenderer(srcElement);
                }
            }
        } else {
            // References with a block display type get a BlockRenderer but are registered with
            // their note the same way as inline ones.
            if (srcElement.getTag() == HtmlConstants.FOOTNOTEREF) {
                Renderer renderer = new BlockRenderer(srcElement).setUseAwt(useAwt);
                FootnoteElement fn = (FootnoteElement) ((FootnoteRefElement) srcElement).getRef();
                fn.setRefRenderer(renderer);
                return renderer;
            } else if (srcElement.getTag() == HtmlConstants.ENDNOTEREF) {
                Renderer renderer = new BlockRenderer(srcElement).setUseAwt(useAwt);
                FootnoteElement fn = (FootnoteElement) ((FootnoteRefElement) srcElement).getRef();
                fn.setRefRenderer(renderer);
                return renderer;
            } else if (srcElement.getTag() == HtmlConstants.PAGE_HEADER ||
                    srcElement.getTag() == HtmlConstants.PAGE_FOOTER ||
                    srcElement.getTag() == HtmlConstants.PAGE_BACKGROUND ||
                    srcElement.getTag() == HtmlConstants.FOOTNOTE ||
                    srcElement.getTag() == HtmlConstants.FOOTNOTECAPTION ||
                    srcElement.getTag() == HtmlConstants.WATERMARK) {
                return new DocxPageMarkupRenderer(srcElement);
            } else if (srcElement.getTag() == HtmlConstants.ENDNOTE ||
                    srcElement.getTag() == HtmlConstants.ENDNOTECAPTION) {
                return new EndnoteRenderer(srcElement);
            } else if (srcElement.getTag() == HtmlConstants.BODY) {
                return new DocxBlockRenderer(srcElement);
            } else if (srcElement.getTag() == HtmlConstants.HR) {
                return new HrRenderer(srcElement);
            } else if (srcElement.getTag() == HtmlConstants.ATTACHMENT) {
                return new AttachmentRenderer(srcElement);
            } else if (srcElement.getTag() == HtmlConstants.BOOKMARK) {
                return new BookmarkRenderer(srcElement);
            } else if (srcElement.getTag() == HtmlConstants.FIELDSET) {
                return new FieldsetRenderer(srcElement);
            } else if (srcElement.getTag() == HtmlConstants.IMG) {
                return new ImageRenderer(srcElement);
            } else if (srcElement instanceof IFrameElement) {
                return new IFrameRenderer(srcElement);
            } else if (srcElement.getTag() == HtmlConstants.INPUT) {
                // Assumes every INPUT tag is an InputElement; image inputs are drawn as pictures
                // rather than form fields.
                if (((InputElement) srcElement).getType() == CSSName.IMAGE) {
                    return new ImageRenderer(srcElement);
                } else {
                    return new InputRenderer(srcElement);
                }
            } else if (srcElement.getTag() == HtmlConstants.SELECT) {
                return new SelectRenderer(srcElement);
            } else if (srcElement.getTag() == HtmlConstants.TEXTAREA) {
                return new DocxBlockRenderer(srcElement);
            } else if (display == CSSName.TABLE || display == CSSName.INLINE_TABLE ||
                    (display == CSSName.INLINE && srcElement.getTag() == HtmlConstants.TABLE)) {
                // Tables with no children are dropped, except a TOC, which is kept even when
                // empty; the cast requires a TableElement here.
                if (srcElement.getTag() == HtmlConstants.TOC || srcElement.getChildCount() != 0) {
                    return new DocxTableRenderer((TableElement) srcElement);
                } else {
                    return null;
                }
            } else if (display == CSSName.TABLE_CAPTION) {
                // Captions, rows and row groups with no children produce no renderer, while cells,
                // columns and column groups are always rendered even when empty.
                if (srcElement.getChildCount() == 0) {
                    return null;
                } else {
                    return new TableCaptionRenderer(srcElement);
                }
            } else if (display == CSSName.TABLE_ROW) {
                if (srcElement.getChildCount() == 0) {
                    return null;
                } else {
                    return new TableRowRenderer(srcElement);
                }
            } else if (display == CSSName.TABLE_CELL) {
                return new DocxTableCellRenderer(srcElement);
            } else if (display == CSSName.TABLE_COLUMN) {
                // The cast assumes any element displayed as a table column is a TableColElement.
                return new TableColumnRenderer((TableColElement) srcElement);
            } else if (display == CSSName.TABLE_ROW_GROUP) {
                if (srcElement.getChildCount() == 0) {
                    return null;
                } else {
                    return new TableSectionRenderer(srcElement);
                }
            } else if (display == CSSName.TABLE_HEADER_GROUP) {
                if (srcElement.getChildCount() == 0) {
                    return null;
                } else {
                    return new TableSectionRenderer(srcElement);
                }
            } else if (display == CSSName.TABLE_FOOTER_GROUP) {
                if (srcElement.getChildCount() == 0) {
                    return null;
                } else {
                    return new TableSectionRenderer(srcElement);
                }
            } else if (display == CSSName.TABLE_COLUMN_GROUP) {
                return new TableColgroupRenderer(srcElement);
            } else if (display == CSSName.LIST_ITEM) {
                return new DocxBlockRenderer(srcElement);
            } else if (display == CSSName.BLOCK || display == CSSName.INLINE_BLOCK ||
                    display == CSSName.FLEX || display == CSSName.INLINE_FLEX) {
                return new DocxBlockRenderer(srcElement);
            } else {
                // Any other display value, such as inline, falls back to inline content rendering.
                return new ContentRenderer(srcElement, useAwt);
            }
        }
    }

    @Override
    public BoxRenderer blockRendererFor(Element srcElement, Renderer parent) {
        return new DocxBlockRenderer(srcElement);
    }
}
