package com.melvatro.html.doc.render.to;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.elements.BlockElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.render.BoxRenderer;
import com.melvatro.html.doc.render.PageMarkupRenderer;
import com.melvatro.html.doc.render.Renderer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Lays out a document and writes it as DOCX to a stream. Headers and footers, the body, then
 * footnotes and endnotes are rendered in one pass; the package is written at the end.
 */
public class DocxTargetRenderer extends TargetRenderer
{

	private String docxFormat;

	public DocxTargetRenderer(int docWidth, String scope, String format, Vector<StatusMessage> messages)
	{
		width = docWidth;
		this.scope = scope;
		this.docxFormat = format;
		statusMessages = messages;
	}

	@Override
	public RStatus render(Document host, MELVATRO melvatro, int width, OutputStream os) throws IOException
	{
		melvatro.testTermination();
		BlockElement centralElement = host.getBody();
		PageSize defaultFormat = getPageFormat(1, 1);
		PageMargins margins = getPageMargins(1, 1);
		// A positive configured width overrides the width argument.
		width = this.width>0 ? this.width : width;

		float scaleFactor;

		float renderWidth = defaultFormat.width - margins.left - margins.right;

		// A negative width derives the layout width from the printable page width, as for RTF.
		if (this.width<0)
		{
			width = (int )(renderWidth*1.35f +0.5f);
			scaleFactor = 0.7407407f;
		}
		else
		{
			scaleFactor = renderWidth/width;
		}
		// The content is laid out on one unbounded canvas; Word breaks the pages itself.
		DocxRenderContext context = new DocxRenderContext(melvatro, this, os, width, Integer.MAX_VALUE //height
				, defaultFormat, margins, docxFormat, false, statusMessages, host.getLicense(), false, host.getDataCache());
		host.setContext(context);
		context.setAuthorName(authorName);
		context.setDocumentTitle(documentTitle);
		context.setInitialPageNumber(initialPageNumber);
		context.monitorProgressWith(progressMeter);
		context.setCustomMetadataRecords(userMetadata);
		context.setHasTocTable(host.isTocDefined());

		context.setBase(host.getBase());
		melvatro.testTermination();
		if (authorName == null)
		{
			String _author = host.getMeta("author");
			if (_author != null)
				context.setAuthorName(_author);
		}
		String _text = null;
		if ((_text=host.getMeta("description")) != null)
		{
			context.setDescription(_text);
		}
		if ((_text=host.getMeta("subject")) != null)
		{
			context.setSubject(_text);
		}
		if ((_text=host.getMeta("keywords")) != null)
		{
			context.setKeywords(_text);
		}

		rootRenderer = (BoxRenderer )buildRenderTree(centralElement, false, null, null, new DocxRendererFactory(), context, host);
		if (progressMeter != null)
			progressMeter.update(15, null);
		int subtotal = rootRenderer.verticalOffset();

		int total = getPageHeight(1, 1, null, 0, subtotal, scaleFactor, false, true, context);
		if (progressMeter != null)
			progressMeter.update(20, null);
		rootRenderer.layout(Renderer.ReflowPhase.PreferredWidth);
		if (total == 0)
			total = rootRenderer.getOuterHeight();
		if (progressMeter != null)
			progressMeter.update(25, null);
		// TOC page numbers are known only after layout; they become page-reference fields.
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

		// A distinct first page exists only when the page-1 markup differs from the page-2 one.
		PageMarkupRenderer hap1 = getPageHeader(1, 1, Integer.MAX_VALUE, 0);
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

		context.sortPageBreaks(true);
		context.pass(1);
		// Page markup renders only in page markup mode.
		context.setPageMarkupMode(true);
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
		melvatro.testTermination();
		// The body does not inherit the colour left by header or footer rendering.
		context.setColor(Color.getColor("black"));
		if (progressMeter != null)
			progressMeter.update(40, null);

		rootRenderer.render();
		melvatro.testTermination();

		renderNotes(context, footnotes, "footnote");
		renderNotes(context, endnotes, "endnote");

		context.setHasTitlePage(hap1 != null && hap1 != hap2 || fap1 != null && fap1 != fap2);
		if (progressMeter != null)
			progressMeter.update(45, null);
		context.writeDocument(os);
		if (progressMeter != null)
			progressMeter.update(50, null);
		return RStatus.OK;
	}

	/**
	 * The body only marks where notes are referenced; the notes' own text is rendered here, each
	 * under the id its reference used: the "nr" attribute, or minus "index" without one.
	 */
	private void renderNotes(DocxRenderContext context, List<PageMarkupRenderer> notes, String kind) throws IOException
	{
		if (notes == null)
			return;
		context.setPageMarkupMode(true);
		for (PageMarkupRenderer note : notes)
		{
			Style style = note.getElement().style();
			int id = style.getIntAttributeValue("nr", -1);
			if (id < 0)
				id = -1 * style.getIntAttributeValue("index", 1);
			context.startText(null, 0, 0, id, null, kind);
			context.setColor(Color.getColor("black"));
			note.render();
			context.endText(id);
		}
		context.setPageMarkupMode(false);
	}
}
