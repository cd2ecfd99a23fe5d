/*
 * Serializable holder of the settings for one conversion request, with public fields read and
 * written directly and defaults such as an A4 page, portrait orientation, inline output named
 * file.pdf and generated hyperlinks.
 */
package com.melvatro.taglib;

import java.io.Serializable;
import java.util.Map;

public class PD4SavedRequest implements Serializable {

    private static final long serialVersionUID = -1310710910723275117L;

    public String servletPath = null;
    public String generatedHtml = null;
    public String pageFormat = "A4";
    /**
     * Four numbers followed by a unit, kept together as one comma-separated string.
     */
    public String pageInsets = "10,20,30,40,mm";
    public boolean landscape = false;
    public String screenWidth = "820";
    public boolean adjustHtmlWidth = false;
    public boolean generatePdfForms = false;
    public String encoding = null;
    public String authorName = null;
    public boolean interpolateImages = false;
    public String fileName = "file.pdf";
    public boolean inline = true;
    public String url = null;
    public String password = null;
    public int permissions = 0;
    public boolean useAFM = true;
    public boolean outlineNamedAnchors = false;
    public boolean outlineHeadings = false;
    public boolean generateHyperlinks = true;
    public short debug = 0;
    public String embedTtfFrom = null;
	public String outputRange;
	public String outputFormat;
    public boolean embed = true;
    public boolean tableBreaks = false;
    public String sessionID;
	public boolean fitPageVertically = false;
	public boolean protectPhysicalUnitDimensions = false;
	public String multicolumn;

	public boolean pdfa;
	/**
	 * Raw Map type, so the types of its keys and values are not checked.
	 */
	public Map dynamicParams;
}
