/*
 * Body-less tag whose attributes (directory, uri, name, redirect, redirect method and debug flag)
 * are forwarded at the end tag to the closest MELVATROTransformerTag ancestor through setSaveFile.
 * Before forwarding it checks that a redirect of "pdf", in any case, comes with a uri, and fails
 * the page with a JspException otherwise.
 */
package com.melvatro.taglib;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Passes save-to-file settings to the nearest enclosing MELVATROTransformerTag.
 */
public class PD4SaveFile extends TagSupport {

	private static final long serialVersionUID = 9079005922785711366L;
	private String dir, uri, name, redirect, redirectMethod;
	private boolean debug = false;

	public int doStartTag()throws javax.servlet.jsp.JspException {
		return SKIP_BODY;
	}
	
	public int doEndTag()throws javax.servlet.jsp.JspException {
		try {
	        Tag t = getParent();
	        while (t != null && !(t instanceof MELVATROTransformerTag)) {
	        	t = t.getParent();
	        }
	        // The check runs even when no transformer ancestor exists, so redirect="PDF" without a
	        // uri fails in every case.
	        if (redirect != null && redirect.equalsIgnoreCase("pdf") && uri == null) {
	        	throw new JspException("attribute value of \"redirect\" requires attribute \"uri\" set");
	        }
	        if (t != null && t instanceof MELVATROTransformerTag) {
	            ((MELVATROTransformerTag)t).setSaveFile(dir, uri, name, redirect, 
	            		redirectMethod, debug);
	        }
	        return Tag.SKIP_BODY;
		} catch (JspException ex) {
			throw ex;
		} catch(Exception ex) {
			return Tag.SKIP_BODY;
		}
	};
	
    public String getDebug() {
    	return "" + debug;
    }
    
    /**
     * Only the exact string "true" sets debug; "TRUE" or null leave it false.
     */
    public void setDebug(String embed) {
    	this.debug = "true".equals(embed);
    }
    
	public String getDir() {
		return dir;
	}
	
	public void setDir(String dir) {
		this.dir = dir;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getRedirect() {
		return redirect;
	}
	
	public void setRedirect(String redirect) {
		this.redirect = redirect;
	}
	
	public String getUri() {
		return uri;
	}
	
	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getRedirectMethod() {
		return redirectMethod;
	}

	public void setRedirectMethod(String redirectMethod) {
		this.redirectMethod = redirectMethod;
	}
}
