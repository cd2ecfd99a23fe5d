/*
 * Holds an HTML snippet and a boolean prependContent flag in public fields.
 */
package com.melvatro.util;

public class HtmlInclude {
	public String htmlCode;
	public boolean prependContent;
	
	public HtmlInclude(String htmlCode, boolean prependContent) {
		this.htmlCode = htmlCode;
		this.prependContent = prependContent;
	}
}
