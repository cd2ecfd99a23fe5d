/*
 * PageHeader that reports itself as a footer through isFooter.
 */
package com.melvatro.util;

public class PageFooter extends PageHeader {
	public PageFooter(String scope, String code, float height) {
		super(scope, code, height);
	}
	public boolean isFooter() {
		return true;
	}
}
