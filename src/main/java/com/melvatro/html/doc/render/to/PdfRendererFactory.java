/*
 * Configures ImageRendererFactory by passing false to its constructor.
 */
package com.melvatro.html.doc.render.to;

public class PdfRendererFactory extends ImageRendererFactory {
    public PdfRendererFactory() {
        super(false);
    }
}
