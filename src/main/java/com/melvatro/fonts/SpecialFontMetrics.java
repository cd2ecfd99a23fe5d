/*
 * Presents a CachedFontMetrics as an AWT FontMetrics whose stringWidth takes the cached
 * table-based width, bypassing AWT, truncated to int.
 */
package com.melvatro.fonts;

import java.awt.Font;
import java.awt.FontMetrics;

public class SpecialFontMetrics extends FontMetrics {

	private CachedFontMetrics cfm;

	public CachedFontMetrics getCfm() {
		return cfm;
	}

	public SpecialFontMetrics(Font font, CachedFontMetrics cfm) {
		super(font);
		this.cfm = cfm;
	}

	@Override
	public int stringWidth(String str) {
		return (int) cfm.getStringWidth(str, false);
	}
}
