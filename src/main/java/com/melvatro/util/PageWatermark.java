package com.melvatro.util;

/* this is auxiliary class aimed to keep watermark properties
 */

public class PageWatermark {
	/**
	 * Fields are package-private, so only com.melvatro.util code reads them directly.
	 */
	String htmlCode;
	float opacity, angle;
	String scope;
	
	public PageWatermark(String htmlCode, float opacity, float angle, boolean screen, boolean print, boolean scaleToFitPage, String scope) {
		this.htmlCode = htmlCode;
		this.opacity = opacity;
		this.angle = angle;
		this.scope = scope;
	}
}
