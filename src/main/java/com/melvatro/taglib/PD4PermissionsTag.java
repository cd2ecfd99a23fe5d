/*
 * Body-less tag that, at its end tag, finds the closest MELVATROTransformerTag ancestor and passes
 * it the password and permissions set through the tag's attributes; without such an ancestor
 * nothing happens.
 */
package com.melvatro.taglib;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Passes a password and numeric permissions value to the nearest enclosing MELVATROTransformerTag.
 */
public class PD4PermissionsTag extends TagSupport {

    private static final long serialVersionUID = 8930198526866967293L;
    private String password = null;
	private int permissions = 0;
	
	public int doStartTag()throws javax.servlet.jsp.JspException {
		return SKIP_BODY;
	}
	
	public int doEndTag()throws javax.servlet.jsp.JspException {
		try {
	        Tag t = getParent();
	        while (t != null && !(t instanceof MELVATROTransformerTag)) {
	        	t = t.getParent();
	        }
	        if (t != null && t instanceof MELVATROTransformerTag) {
	            ((MELVATROTransformerTag)t).setPermissions(password, permissions);
	        }
		} catch(Exception ex) {}
		return Tag.SKIP_BODY;
	};
	
	public String getPassword() {
		return password;
	}
	
	/**
	 * Returns permissions as decimal text, so 12 gives "12".
	 */
	public String getRights() {
		return "" + permissions;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Parses rights as a decimal int; a non-numeric value throws NumberFormatException here,
	 * before doEndTag runs.
	 */
	public void setRights(String rights) {
		permissions = Integer.parseInt(rights);
	}

}
