/*
 * Maps each document element to the renderer object that will lay it out and draw it, or to null
 * when the element should produce nothing. The choice is made by one ordered chain of checks.
 * Display none comes first, then embedded elements, then elements with no display type such as
 * content, br and img. Special page, note and form tags follow, and last the CSS display value.
 * The useAwt flag given at construction is passed on to most of the renderers created, and the
 * parent argument is not read by either method.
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
import com.melvatro.html.doc.render.AttachmentRenderer;
import com.melvatro.html.doc.render.BlockRenderer;
import com.melvatro.html.doc.render.BookmarkRenderer;
import com.melvatro.html.doc.render.BoxRenderer;
import com.melvatro.html.doc.render.ContentRenderer;
import com.melvatro.html.doc.render.EmbeddedRenderer;
import com.melvatro.html.doc.render.EndnoteRenderer;
import com.melvatro.html.doc.render.FieldsetRenderer;
import com.melvatro.html.doc.render.FlexboxRenderer;
import com.melvatro.html.doc.render.HrRenderer;
import com.melvatro.html.doc.render.IFrameRenderer;
import com.melvatro.html.doc.render.ImageRenderer;
import com.melvatro.html.doc.render.InputRenderer;
import com.melvatro.html.doc.render.LineBreakRenderer;
import com.melvatro.html.doc.render.ListItemRenderer;
import com.melvatro.html.doc.render.PageBreakRenderer;
import com.melvatro.html.doc.render.PageNumberRenderer;
import com.melvatro.html.doc.render.PdfPageMarkupRenderer;
import com.melvatro.html.doc.render.Renderer;
import com.melvatro.html.doc.render.SelectRenderer;
import com.melvatro.html.doc.render.TableCaptionRenderer;
import com.melvatro.html.doc.render.TableCellRenderer;
import com.melvatro.html.doc.render.TableColgroupRenderer;
import com.melvatro.html.doc.render.TableColumnRenderer;
import com.melvatro.html.doc.render.TableRenderer;
import com.melvatro.html.doc.render.TableRowRenderer;
import com.melvatro.html.doc.render.TableSectionRenderer;
import com.melvatro.html.doc.render.TextareaRenderer;
import com.melvatro.html.parser.HtmlConstants;

public class ImageRendererFactory implements RendererFactory {

	/**
	 * Handed to renderers through setUseAwt or the ContentRenderer constructor; protected, so
	 * subclasses can read it when they add their own cases.
	 */
	protected boolean useAwt;

	public ImageRendererFactory(boolean useAwt) {
		this.useAwt = useAwt;
	}

	/**
	 * The order of the checks matters because several cases overlap. A tag match placed before the
	 * display checks wins over any display value, so moving a block changes which renderer an
	 * element gets. Null is returned for display none and for the empty table parts handled below.
	 */
	public Renderer forElement(Element element, Renderer parent)
			throws ForcedTerminationException {
		// The display type of a ContentElement is never read, so display stays null and the
		// element always goes into the no-display branch below.
		CSSName display = element instanceof ContentElement ? null : element
				.getDisplayType();

		if (display == CSSName.NONE) {
			return null;
		}
		// Checked before the display-null branch, so an embedded element gets this renderer
		// whatever its display value, unless that value is none.
		if (element instanceof EmbeddedElement) {
			return new EmbeddedRenderer(element);
		}
		if (display == null) {
			if (element.getTag() == HtmlConstants.BR) {
				// A br with page-break-before or page-break-after set to always, left or right
				// becomes a page break instead of a line break. For example, page-break-after:
				// left gives a PageBreakRenderer wrapping a new BlockElement, while auto gives a
				// LineBreakRenderer.
				boolean pageBreak = false;
				CSSValue key = element.style()
						.getAttribute("page-break-before");
				if (key == CSSName.ALWAYS || key == CSSName.LEFT
						|| key == CSSName.RIGHT) {
					pageBreak = true;
				}
				key = element.style().getAttribute("page-break-after");
				if (key == CSSName.ALWAYS || key == CSSName.LEFT
						|| key == CSSName.RIGHT) {
					pageBreak = true;
				}

				if (pageBreak) {
					return new PageBreakRenderer(new BlockElement(element));
				}
				return new LineBreakRenderer(element);
			}
			if (element.getTag() == HtmlConstants.IMG) {
				return new ImageRenderer(element);
			}
			if (element.getTag() == HtmlConstants.PAGE_BREAK) {
				return new PageBreakRenderer(element);
			}
			if (element.getTag() == HtmlConstants.PAGE_NUMBER) {
				return new PageNumberRenderer(element).setUseAwt(useAwt);
			}

			// With no display type, the element is drawn inline as content unless it needs a box
			// of its own. That is the case when it is absolutely positioned or sets flex-basis,
			// width or height. For example, width: 100px sends it to BlockRenderer.
			if (element instanceof ContentElement
					|| (!element.style().isAbsPositioned()
							&& element.style()
									.getAttribute("flex-basis") == null
							&& element.style().getAttribute("width") == null && element
							.style().getAttribute("height") == null)) {
				return new ContentRenderer(element, useAwt);
			}
			return new BlockRenderer(element).setUseAwt(useAwt);
		}
		// These page and note tags are matched before the display value, so their CSS display has
		// no effect on the renderer chosen.
		if (element.getTag() == HtmlConstants.PAGE_HEADER
				|| element.getTag() == HtmlConstants.PAGE_FOOTER
				|| element.getTag() == HtmlConstants.PAGE_BACKGROUND
				|| element.getTag() == HtmlConstants.FOOTNOTE
				|| element.getTag() == HtmlConstants.FOOTNOTECAPTION
				|| element.getTag() == HtmlConstants.WATERMARK) {
			return new PdfPageMarkupRenderer(element).setUseAwt(useAwt);
		}

		// ENDNOTE support
		if (element.getTag() == HtmlConstants.ENDNOTE
				|| element.getTag() == HtmlConstants.ENDNOTECAPTION) {
			return new EndnoteRenderer(element).setUseAwt(useAwt);
		}

		if (element.getTag() == HtmlConstants.BODY) {
			return new BlockRenderer(element).setUseAwt(useAwt);
		}
		if (element.getTag() == HtmlConstants.HR) {
			return new HrRenderer(element).setUseAwt(useAwt);
		}
		if (element.getTag() == HtmlConstants.ATTACHMENT) {
			return new AttachmentRenderer(element).setUseAwt(useAwt);
		}
		if (element.getTag() == HtmlConstants.BOOKMARK) {
			return new BookmarkRenderer(element).setUseAwt(useAwt);
		}
		if (element.getTag() == HtmlConstants.FIELDSET) {
			return new FieldsetRenderer(element).setUseAwt(useAwt);
		}
		if (element.getTag() == HtmlConstants.IMG) {
			return new ImageRenderer(element);
		}
		if (element instanceof IFrameElement) {
			return new IFrameRenderer(element).setUseAwt(useAwt);
		}
		if (element.getTag() == HtmlConstants.INPUT) {
			// The cast relies on every INPUT-tagged element being an InputElement; an input of
			// type image is drawn by the image renderer.
			if (((InputElement) element).getType() == CSSName.IMAGE) {
				return new ImageRenderer(element).setUseAwt(useAwt);
			}
			return new InputRenderer(element).setUseAwt(useAwt);
		}
		if (element.getTag() == HtmlConstants.SELECT) {
			return new SelectRenderer(element).setUseAwt(useAwt);
		}
		if (element.getTag() == HtmlConstants.TEXTAREA) {
			return new TextareaRenderer(element).setUseAwt(useAwt);
		}

		// FOOTNOTEREF support
		if (element.getTag() == HtmlConstants.FOOTNOTEREF) {
			// The renderer is built first and then registered on the footnote the reference points
			// to, so that footnote can reach its reference's renderer. The cast fails with
			// ClassCastException if getRef returns anything other than a FootnoteElement.
			Renderer renderer = new BlockRenderer(element).setUseAwt(useAwt);
			FootnoteElement fn = (FootnoteElement) ((FootnoteRefElement) element)
					.getRef();
			fn.setRefRenderer(renderer);
			return renderer;
		}

		// ENDNOTEREF support
		if (element.getTag() == HtmlConstants.ENDNOTEREF) {
			// Endnote references use the same FootnoteRefElement and FootnoteElement types and the
			// same registration as footnote references.
			Renderer renderer = new BlockRenderer(element).setUseAwt(useAwt);
			FootnoteElement fn = (FootnoteElement) ((FootnoteRefElement) element)
					.getRef();
			fn.setRefRenderer(renderer);
			return renderer;
		}

		// A TOC always gets a table renderer, even with no children. Any other table with zero
		// children returns null and is not rendered; for example, a display:table div with no
		// children gives null.
		if (display == CSSName.TABLE || element.getTag() == HtmlConstants.TABLE
				|| element.getTag() == HtmlConstants.TOC) {
			if (element.getTag() != HtmlConstants.TOC
					&& element.getChildCount() == 0) {
				return null;
			}
			return new TableRenderer(element);
		}
		// Empty captions, row groups, header groups and footer groups likewise return null, so no
		// renderer exists for them.
		if (display == CSSName.TABLE_CAPTION) {
			if (element.getChildCount() == 0) {
				return null;
			}
			return new TableCaptionRenderer(element).setUseAwt(useAwt);
		}
		if (display == CSSName.TABLE_ROW) {
			return new TableRowRenderer(element).setUseAwt(useAwt);
		}
		if (display == CSSName.TABLE_CELL) {
			return new TableCellRenderer(element).setUseAwt(useAwt);
		}
		if (display == CSSName.TABLE_COLUMN) {
			// The cast assumes every element with display table-column is a TableColElement.
			return new TableColumnRenderer((TableColElement) element)
					.setUseAwt(useAwt);
		}
		if (display == CSSName.TABLE_ROW_GROUP) {
			if (element.getChildCount() == 0) {
				return null;
			}
			return new TableSectionRenderer(element);
		}
		if (display == CSSName.TABLE_HEADER_GROUP) {
			if (element.getChildCount() == 0) {
				return null;
			}
			return new TableSectionRenderer(element);
		}
		if (display == CSSName.TABLE_FOOTER_GROUP) {
			if (element.getChildCount() == 0) {
				return null;
			}
			return new TableSectionRenderer(element).setUseAwt(useAwt);
		}
		if (display == CSSName.TABLE_COLUMN_GROUP) {
			return new TableColgroupRenderer(element).setUseAwt(useAwt);
		}

		if (display == CSSName.LIST_ITEM) {
			return new ListItemRenderer(element).setUseAwt(useAwt);
		}

		// Flex, inline-flex and both box variants share one flexbox renderer.
		if (display == CSSName.FLEX || display == CSSName.INLINE_FLEX
				|| display == CSSName.BOX_FLEX || display == CSSName.BOX) {
			return new FlexboxRenderer(element).setUseAwt(useAwt);
		}

		if (display == CSSName.BLOCK || display == CSSName.INLINE_BLOCK
				|| display == CSSName.TABLE || display == CSSName.INLINE_TABLE) {
			return new BlockRenderer(element).setUseAwt(useAwt);
		}
		// Any display value not matched above, for example inline, falls back to inline content
		// rendering.
		return new ContentRenderer(element, useAwt);
	}

	/**
	 * Always returns a fresh BlockRenderer for the element, without setting useAwt and without
	 * reading parent.
	 */
	public BoxRenderer blockRendererFor(Element element, Renderer parent) {
		return new BlockRenderer(element);
	}
}
