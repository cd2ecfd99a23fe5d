/*
 * Chooses the renderer for each document element while an RTF render tree is built, and returns
 * null for elements that should produce no output. Elements with display none are dropped. Text
 * content, and elements with no display type, are sorted by tag into break, image, page-number,
 * block or inline content renderers. Other elements are matched by tag first and then by display
 * value, which leads to table, list, block or inline content renderers. Footnote and endnote
 * references also hand their new renderer to the referenced footnote element, which keeps it for
 * later use.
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
import com.melvatro.html.doc.render.RtfBlockRenderer;
import com.melvatro.html.doc.render.RtfPageMarkupRenderer;
import com.melvatro.html.doc.render.RtfTableCellRenderer;
import com.melvatro.html.doc.render.RtfTableRenderer;
import com.melvatro.html.doc.render.SelectRenderer;
import com.melvatro.html.doc.render.TableCaptionRenderer;
import com.melvatro.html.doc.render.TableColgroupRenderer;
import com.melvatro.html.doc.render.TableColumnRenderer;
import com.melvatro.html.doc.render.TableRowRenderer;
import com.melvatro.html.doc.render.TableSectionRenderer;
import com.melvatro.html.parser.HtmlConstants;

public class RtfRendererFactory extends ImageRendererFactory
{
	public RtfRendererFactory()
	{
		super(true);
	}
	@Override
	public Renderer forElement(Element e, Renderer parent) throws ForcedTerminationException
	{
		// A ContentElement is given no display type at all, so text nodes always take the tag-only
		// branch below, whatever their style says.
		CSSName _display = e instanceof ContentElement ? null : e.getDisplayType();
		if (_display == CSSName.NONE)
			return null;
		
		// Without a display type, the element is classified by its tag alone, plus an explicit
		// size check.
		if (_display == null)
		{
			if (e.getTag() == HtmlConstants.BR)
			{
				// A BR becomes a page break when page-break-before or page-break-after is always,
				// left or right. For example, page-break-after: left sets the flag, while auto on
				// both sides leaves a plain line break.
				boolean pageBreak = false;
				CSSValue breakValue = e.style().getAttribute("page-break-before");
				if (breakValue == CSSName.ALWAYS || breakValue == CSSName.LEFT || breakValue == CSSName.RIGHT)
				{
					pageBreak = true;
				}
				breakValue = e.style().getAttribute("page-break-after");
				if (breakValue == CSSName.ALWAYS || breakValue == CSSName.LEFT || breakValue == CSSName.RIGHT)
				{
					pageBreak = true;
				}
				if (pageBreak)
				{
					// The BR is wrapped in a new BlockElement before it reaches the page-break
					// renderer, whereas the PAGE_BREAK tag below is passed directly.
					return new PageBreakRenderer(new BlockElement(e));
				}
				else
				{
					return new LineBreakRenderer(e);
				}
			}
			else if (e.getTag() == HtmlConstants.IMG)
			{
				return new ImageRenderer(e);
			}
			else if (e.getTag() == HtmlConstants.PAGE_BREAK)
			{
				return new PageBreakRenderer(e);
			}
			else if (e.getTag() == HtmlConstants.PAGE_NUMBER)
			{
				return new PageNumberRenderer(e);
			}
			else if (!(e instanceof ContentElement) // size should be ignored for text-elements
				&& (e.style().getAttribute("width") != null || e.style().getAttribute("height") != null))
			{
				// A non-text element with an explicit width or height is laid out as an RTF block
				// even though it has no display type.
				return new RtfBlockRenderer(e);
			}
			else
			{
				ContentRenderer r = new  ContentRenderer(e, useAwt);
				// Reference markers register their renderer on the referenced note. The casts
				// require getRef to return a FootnoteElement for both footnote and endnote
				// references.
				if (e.getTag() == HtmlConstants.FOOTNOTEREF || e.getTag() == HtmlConstants.ENDNOTEREF)
				{
					FootnoteElement fn = (FootnoteElement )((FootnoteRefElement )e).getRef(); 
					fn.setRefRenderer(r);
				}
				return r;
			}
		}
		else  if (e.getTag() == HtmlConstants.FOOTNOTEREF)
		{
			// This is the same registration as in the branch without a display type, but here the
			// reference has a display type, so it gets a block renderer.
			Renderer r = new BlockRenderer(e).setUseAwt(useAwt);
			FootnoteElement fn = (FootnoteElement )((FootnoteRefElement )e).getRef(); 
			fn.setRefRenderer(r);
			return r;
		}
		else if (e.getTag() == HtmlConstants.ENDNOTEREF)
		{
			Renderer r = new BlockRenderer(e).setUseAwt(useAwt);
			FootnoteElement fn = (FootnoteElement )((FootnoteRefElement )e).getRef(); 
			fn.setRefRenderer(r);
			return r;
		}
		else if (e.getTag() == HtmlConstants.PAGE_HEADER
				|| e.getTag() == HtmlConstants.PAGE_FOOTER
				|| e.getTag() == HtmlConstants.PAGE_BACKGROUND
				|| e.getTag() == HtmlConstants.FOOTNOTE
				|| e.getTag() == HtmlConstants.FOOTNOTECAPTION
				|| e.getTag() == HtmlConstants.WATERMARK
				)
		{
			// Headers, footers, page backgrounds, footnotes, footnote captions and watermarks all
			// share the RTF page-markup renderer.
			return new RtfPageMarkupRenderer(e); 
		}
		else if (e.getTag() == HtmlConstants.ENDNOTE || e.getTag() == HtmlConstants.ENDNOTECAPTION)
		{
			return new EndnoteRenderer(e); 
		}
		else if (e.getTag() == HtmlConstants.BODY)
		{
			return new RtfBlockRenderer(e);
		}
		else if (e.getTag() == HtmlConstants.HR)
		{
			return new HrRenderer(e);
		}
		// This if is not chained to the chain above it, but every earlier branch returns, so
		// control reaches it only when no earlier tag matched.
		if (e.getTag() == HtmlConstants.ATTACHMENT)
		{
			return new AttachmentRenderer(e);
		}
		if (e.getTag() == HtmlConstants.BOOKMARK)
		{
			return new BookmarkRenderer(e);
		}
		else if (e.getTag() == HtmlConstants.FIELDSET)
		{
			return new FieldsetRenderer(e);
		}
		else if (e.getTag() == HtmlConstants.IMG)
		{
			return new ImageRenderer(e);
		}
		else if (e instanceof EmbeddedElement)
		{
			return new EmbeddedRenderer(e);
		}
		else if (e instanceof IFrameElement)
		{
			return new IFrameRenderer(e);
		}
		else if (e.getTag() == HtmlConstants.INPUT)
		{
			// An input of type image is drawn as an image, and every other input type uses the
			// form-control renderer.
			if (((InputElement )e).getType() != CSSName.IMAGE)
			{
				return new InputRenderer(e);
			}
			else
			{
				return new ImageRenderer(e);
			}
		}
		else if (e.getTag() == HtmlConstants.SELECT)
		{
			return new SelectRenderer(e);
		}
		else if (e.getTag() == HtmlConstants.TEXTAREA)
		{
			return new RtfBlockRenderer(e);
		}
		// The tag checks above take priority, and from here on the display value alone decides. A
		// TABLE element with display inline is still treated as a table.
		if (_display == CSSName.TABLE
				|| _display == CSSName.INLINE_TABLE
				|| (_display == CSSName.INLINE && e.getTag() == HtmlConstants.TABLE) )
		{
			// A table with no children yields no renderer, unless it carries the TOC tag, which is
			// kept even when empty.
			if (e.getTag() == HtmlConstants.TOC || e.getChildCount() != 0)
			{
				return new RtfTableRenderer((TableElement )e);
			}
			return null;
		}
		else if (_display == CSSName.TABLE_CAPTION)
		{
			// Empty captions, rows and row groups return null and add nothing, whereas cells,
			// columns and column groups are created even when empty.
			if (e.getChildCount() == 0)
				return null;
			return new TableCaptionRenderer(e);
		}
		else if (_display == CSSName.TABLE_ROW)
		{
			if (e.getChildCount() == 0)
				return null;
			return new TableRowRenderer(e);
		}
		else if (_display == CSSName.TABLE_CELL)
		{
			return new RtfTableCellRenderer(e);
		}
		else if (_display == CSSName.TABLE_COLUMN)
		{
			return new TableColumnRenderer((TableColElement )e);
		}
		else if (_display == CSSName.TABLE_ROW_GROUP)
		{
			if (e.getChildCount() == 0)
				return null;
			return new TableSectionRenderer(e);
		}
		else if (_display == CSSName.TABLE_HEADER_GROUP)
		{
			if (e.getChildCount() == 0)
				return null;
			return new TableSectionRenderer(e);
		}
		else if (_display == CSSName.TABLE_FOOTER_GROUP)
		{
			if (e.getChildCount() == 0)
				return null;
			return new TableSectionRenderer(e);
		}
		else if (_display == CSSName.TABLE_COLUMN_GROUP)
		{
			return new TableColgroupRenderer(e);
		}
		else if (_display == CSSName.LIST_ITEM)
		{
			return new RtfBlockRenderer(e);
		}
		else if (_display == CSSName.BLOCK || _display == CSSName.INLINE_BLOCK || _display == CSSName.FLEX || _display == CSSName.INLINE_FLEX)
		{
			// Block, inline-block, flex and inline-flex all map to the same RTF block renderer.
			return new RtfBlockRenderer(e);
		}
		else
		{
			// Any other display value, such as inline, falls back to inline content rendering.
			return new  ContentRenderer(e, useAwt);
		}
	}

	/**
	 * The parent is ignored, and every element gets an RTF block renderer.
	 */
	@Override
	public BoxRenderer blockRendererFor(Element e, Renderer parent)
	{
		return new RtfBlockRenderer(e);
	}
}
