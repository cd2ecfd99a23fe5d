package com.melvatro.util;

/* this is auxiliary class aimed to carry page header content: its scope, HTML code and height
 */

public class PageHeader {
	
	public String scope, code;
	public float height;

	public PageHeader(String scope, String code, float height) {
		this.scope = scope;
		this.code = code;
		this.height = height;
	}
	
	/**
	 * Overridden by PageFooter to return true; this is the only difference between them.
	 */
	public boolean isFooter() {
		return false;
	}
}
