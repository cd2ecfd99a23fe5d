/*
 * Renders a parsed document as RTF to an output stream. render builds the renderer tree with the
 * RTF factory and sets up a render context that carries the page size, margins, metadata and the
 * RTF format name. It then lays out the tree and, when a table of contents exists, fills in its
 * page references. Two context passes follow, and each one emits the headers and footers and
 * renders the body. The context then writes the finished document.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.elements.BlockElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.render.BoxRenderer;
import com.melvatro.html.doc.render.PageMarkupRenderer;
import com.melvatro.html.doc.render.Renderer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

public class RtfTargetRenderer extends TargetRenderer
{

	/**
	 * This format name goes to the context, and the value rtfwmf also sets one of the context's
	 * boolean flags.
	 */
	private String rtfFormat;
	
	public RtfTargetRenderer(int docWidth, String scope, String format, Vector<StatusMessage> messages)
	{
		width = docWidth;
		this.scope = scope;
		this.rtfFormat = format;
		statusMessages = messages;
	}

	public RtfTargetRenderer(int width, int height)
	{
		this.width = width;
	}

	@Override
	public RStatus render(Document host, MELVATRO melvatro, int width, OutputStream os) throws IOException
	{
		melvatro.testTermination();
		BlockElement centralElement = host.getBody();
		// Page size and margins are read once, for page 1, and serve the whole document.
		PageSize defaultFormat = getPageFormat(1, 1); 
		PageMargins margins = getPageMargins(1, 1);
		// A positive width given to the constructor wins over the width passed by the caller.
		width = this.width>0 ? this.width : width;

		float scaleFactor; 

        float renderWidth = defaultFormat.width - margins.left - margins.right;
	
		// With a negative configured width, the layout width comes from the printable width. For
		// example, a renderWidth of 500 gives (int)(675 + 0.5) = 675, and a scale of 0.7407407,
		// roughly 1/1.35, maps it back. Otherwise the scale is renderWidth/width, so 500/1000
		// gives 0.5.
		if (this.width<0)
		{
			width = (int )(renderWidth*1.35f +0.5f);
			scaleFactor = 0.7407407f;
		}
		else
		{
			scaleFactor = renderWidth/width;
		}
		// The context gets an unbounded height, and its WMF flag is true only when the format
		// string equals rtfwmf.
		RtfRenderContext context = new RtfRenderContext(melvatro, this, os, width, Integer.MAX_VALUE //height
				, defaultFormat, margins, rtfFormat, false, statusMessages, host.getLicense(), "rtfwmf".equals(rtfFormat), host.getDataCache());
		host.setContext(context);
		context.setAuthorName(authorName);
		context.setDocumentTitle(documentTitle);
		context.setInitialPageNumber(initialPageNumber);
		context.monitorProgressWith(progressMeter);
		context.setCustomMetadataRecords(userMetadata);		
        context.setHasTocTable(host.isTocDefined());

        context.setBase(host.getBase());
		melvatro.testTermination();
		String _author = null;
		// An explicit author name takes precedence, and otherwise the document's author meta is
		// used when present.
		if (authorName == null)
		{
			_author = host.getMeta("author");
			if (_author != null)
				context.setAuthorName(_author);
		}
		else
			_author = authorName;
		String _text = null;
		if ((_text=host.getMeta("description")) != null)
		{
			context.setDescription(_text);
		}
		// Subject is also passed to setDescription, so a subject meta replaces the description
		// meta when both exist.
		if ((_text=host.getMeta("subject")) != null)
		{
			context.setDescription(_text);
		}
		if ((_text=host.getMeta("keywords")) != null)
		{
			context.setKeywords(_text);
		}

		// The tree is built from the body with a fresh RTF factory, and its root is cast to
		// BoxRenderer.
		rootRenderer = (BoxRenderer )buildRenderTree(centralElement, false, null, null, new RtfRendererFactory(), context, host);
        if (progressMeter != null)
            progressMeter.update(15, null);
		int subtotal = rootRenderer.verticalOffset();
		
        int minHeight = 0;
        
		int total = getPageHeight(1, 1, null, minHeight, subtotal, scaleFactor, false, true, context);
        if (progressMeter != null)
            progressMeter.update(20, null);
		// Preferred-width layout runs on the whole tree before the page references are resolved.
		rootRenderer.layout(Renderer.ReflowPhase.PreferredWidth);
		if (total == 0)
			total = rootRenderer.getOuterHeight();
        if (progressMeter != null)
            progressMeter.update(25, null);
		// After layout, the context maps destinations to pages, and those page references replace
		// the TOC placeholders. The TOC renderer is then laid out again, with context.clean called
		// before and after.
		if (host.isTocDefined()) {
			context.clean();
			HashMap<String, String> pageRefs = new HashMap<>();
			context.buildDestinationPageMap(pageRefs);			
			TableElement te = host.getTocTable();    		
			te.substituteTocPlaceholders(context, pageRefs);
			tocRenderer.layout(Renderer.ReflowPhase.ApplyComputed);
			context.clean();
	        if (progressMeter != null)
	            progressMeter.update(35, null);
		}

		// HEADER AND FOOTER et al.
		PageMarkupRenderer hap1 = getPageHeader(1, 1, Integer.MAX_VALUE, 0); 
		// Markup is fetched for page 1 and page 2. When both calls return the same object, no
		// separate first-page header or footer is emitted below.
		PageMarkupRenderer hap2 = getPageHeader(2, 2, Integer.MAX_VALUE, 0);
		PageMarkupRenderer fap1 = getPageFooter(1, 1, Integer.MAX_VALUE, 0);
		PageMarkupRenderer fap2 = getPageFooter(2, 2, Integer.MAX_VALUE, 0);

		if (hap1 != null)
			{hap1.setPageInfo(0, 0);hap1.layout(Renderer.ReflowPhase.ApplyComputed);}
		if (hap2 != null)
			{hap2.setPageInfo(1, 0);hap2.layout(Renderer.ReflowPhase.ApplyComputed);}
		if (fap1 != null)
			{fap1.setPageInfo(0, 0);fap1.layout(Renderer.ReflowPhase.ApplyComputed);}
		if (fap2 != null)
			{fap2.setPageInfo(1, 0);fap2.layout(Renderer.ReflowPhase.ApplyComputed);}
		
		// Page breaks are sorted before the first pass begins.
		context.sortPageBreaks(true);
		context.pass(1);
		if (hap1 != null || hap2 != null)
		{
			// A first-page header is written only when it differs from the header used for other
			// pages, and footers follow the same rule.
			if (hap1 != null && hap1 != hap2)
			{
				context.startHeader(true);
				hap1.render();
				context.endHeader();
			}
			if (hap2 != null)
			{
				context.startHeader(false);
				hap2.render();
				context.endHeader();
			}
		}
		if (fap1 != null || fap2 != null)
		{
			if (fap1 != null && fap1 != fap2)
			{
				context.startFooter(true);
				fap1.render();
				context.endFooter();
			}
			if (fap2 != null)
			{
				context.startFooter(false);
				fap2.render();
				context.endFooter();
			}
		}
		melvatro.testTermination();
		context.setColor(Color.getColor("black"));
		
		rootRenderer.render();
		melvatro.testTermination();
        
		// A title page is flagged when either the first-page header or the first-page footer
		// differs from the one for other pages.
		context.setHasTitlePage(hap1 != null && hap1 != hap2 || fap1 != null && fap1 != fap2);
		// The second pass emits the headers and footers again, this time in page-markup mode, and
		// in pass 2 the other-page header is written before the first-page header.
		context.pass(2);
		if (hap1 != null || hap2 != null)
		{
			context.setPageMarkupMode(true);
			if (hap2 != null)
			{
				context.startHeader(false);
				hap2.render();
				context.endHeader();
			}
			if (hap1 != null && hap1 != hap2)
			{
				context.startHeader(true);
				hap1.render();
				context.endHeader();
			}
			context.setPageMarkupMode(false);
		}
		if (fap1 != null || fap2 != null)
		{
			context.setPageMarkupMode(true);
			if (fap1 != null && fap1 != fap2)
			{
				context.startFooter(true);
				fap1.render();
				context.endFooter();
			}
			if (fap2 != null)
			{
				context.startFooter(false);
				fap2.render();
				context.endFooter();
			}
			context.setPageMarkupMode(false);
		}
		context.setColor(Color.getColor("black"));
        if (progressMeter != null)
            progressMeter.update(55, null);
		rootRenderer.render();
        if (progressMeter != null)
            progressMeter.update(45, null);
		// The context writes the RTF to the stream only after both passes have rendered.
		context.writeDocument(os);
        if (progressMeter != null)
            progressMeter.update(50, null);
	return RStatus.OK;
	}
}
