/*
 * Renders one string token with a width given at construction and keeps its text for toString. It
 * reports a baseline of 1 and a height of 1, unless useLineHeight has been called; after that the
 * height is the element's line height truncated to int.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;

public class TokenRenderer extends StringRenderer {
	
	public String string;
	private boolean useLineHeight;

	public TokenRenderer(Element element, BoxRenderer parent, RowRenderer row, String string, float width) {
		super(element, parent, row, width);
		this.string= string;
	}

	public RStatus render() {
		TargetRenderContext context= (TargetRenderContext) getContext();
		// In RTF output an empty token produces a line break instead of text.
		if (context.isRtf()&&"".equals(string)) {
			context.lineBreak();
			return RStatus.OK;
		}
		return super.render();
	}

	public int getBaseline(Context context) {
		return 1;
	}

	public int getHeight() {
		if (useLineHeight) {
			return getLineHeight();
		} else {
			return 1;
		}
	}

	public int getLineHeight() {
		return (int) getElement().getLineHeight();
	}

	public void useLineHeight() {
		useLineHeight= true;
	}
	
	public String toString() {
		return string;
	}
	
}
