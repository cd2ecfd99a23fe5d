/*
 * Creates a renderer for an element under its parent renderer, either a general one that may end
 * with ForcedTerminationException or a box renderer for blocks.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.BoxRenderer;
import com.melvatro.html.doc.render.Renderer;

public interface RendererFactory {
	public Renderer forElement( Element e, Renderer parent ) throws com.melvatro.ForcedTerminationException;

	public BoxRenderer blockRendererFor( Element e, Renderer parent );
}
