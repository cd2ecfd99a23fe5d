/*
 * Tag handler whose map is cleared at doStartTag, filled by put calls made while its buffered body
 * runs, and handed at doEndTag to the closest MELVATROTransformerTag ancestor; with no put calls
 * nothing is passed on.
 */
package com.melvatro.taglib;

import java.util.HashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

/**
 * Collects key/value pairs and hands the map to the nearest enclosing MELVATROTransformerTag when the
 * tag ends.
 */
public class PD4ParametersTag extends BodyTagSupport {

	private static final long serialVersionUID = -8791224807895245230L;
	private HashMap<String, String> params;

	/**
	 * Creates the map on first use; a repeated key replaces the earlier value.
	 */
	public void put(String key, String value) {
		if (params == null) {
			params = new HashMap<String, String>();
		}
		params.put(key, value);
	}

	public int doStartTag() throws javax.servlet.jsp.JspException {
		params = null;
		return EVAL_BODY_BUFFERED;
	}

	public int doEndTag() throws javax.servlet.jsp.JspException {
		if (params == null) {
			return Tag.SKIP_BODY;
		}
		try {
			Tag t = getParent();
			while (t != null && !(t instanceof MELVATROTransformerTag)) {
				t = t.getParent();
			}
			if (t != null && t instanceof MELVATROTransformerTag) {
				((MELVATROTransformerTag) t).setDynamicParams(params);
			}
		} catch (Exception ex) {
		}
		return Tag.SKIP_BODY;
	};

}
