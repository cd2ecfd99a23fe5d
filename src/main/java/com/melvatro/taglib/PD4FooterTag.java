package com.melvatro.taglib;

/**
 * Usage: <melvatro:footer ...>HTML template</melvatro:footer> inside <melvatro:transform>.
 *
 * Hands its page mark to the enclosing transform tag as the page footer.
 */
public class PD4FooterTag extends PD4HeaderFooterTag {
}
