package com.melvatro.html.doc.elements;

import com.melvatro.css.CSSName;
import com.melvatro.html.parser.HtmlConstants;

public class TableRowsCollection 
{
	/**
	* Checks whether the row's parent is a tbody section.
	*/	
	static boolean isInSection(TableRowElement row, CSSName sectionTag )
	{
	 	// Only the direct parent's tag is checked; deeper ancestors are ignored.
	 	return row.getParent().getTag( ) == HtmlConstants.TBODY;
	}
}
