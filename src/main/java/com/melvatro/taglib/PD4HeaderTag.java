package com.melvatro.taglib;

/**
 * Usage: <melvatro:header ...>HTML template</melvatro:header> inside <melvatro:transform>.
 *
 * Hands its page mark to the enclosing transform tag as the page header.
 */
public class PD4HeaderTag extends PD4HeaderFooterTag {
}
