/*
 * Token for an opening tag. It resolves the tag kind by lowercased name together with the parent
 * tag, copies the given attributes into a new list, and records whether the tag was written
 * self-closing. Attribute lookups are case-insensitive linear scans. toString rebuilds the markup
 * from the tag name, each attribute's own toString, and a slash when the tag is empty.
 */
package com.melvatro.html.parser.tokens;

import com.melvatro.css.util.Attribute;
import com.melvatro.css.util.Attributes;
import com.melvatro.html.parser.HtmlConstants;
import com.melvatro.html.parser.HtmlTag;

import java.util.Iterator;

/**
 * HTML tags
 */
public class Tag implements Token {

    public HtmlTag tag;
    /**
     * The constructor leaves this null for a null or empty input, and add creates it on first use.
     */
    public Attributes attributeList;
    public boolean empty = false;

    public Tag(String t, Attributes a, HtmlTag parent) {
        tag = HtmlConstants.getTagForName(t.toLowerCase(), parent);
        if (a != null && !a.isEmpty()) {
            attributeList = new Attributes();
            attributeList.addAll(a);
        }
    }


    public void add(Attribute attribute) {
        if (attributeList == null)
            attributeList = new Attributes();
        attributeList.add(attribute);
    }

    public void setEmpty(boolean b) {
        empty = b;
    }

    public String getValue(String name) {
        if (attributeList != null && !attributeList.isEmpty()) {
            for (Iterator ii = attributeList.iterator(); ii.hasNext(); ) {
                Attribute attribute = (Attribute) ii.next();
                // Returns the value of the first name match whose isEmpty is false. Matches that
                // report empty are skipped and the scan continues to later duplicates; with no
                // match the method returns null.
                if (attribute.name.equalsIgnoreCase(name) && !attribute.isEmpty())
                    return attribute.value;
            }
        }
        return null;
    }

    public boolean hasAttribute(String name) {
        if (attributeList != null && !attributeList.isEmpty()) {
            for (Iterator ii = attributeList.iterator(); ii.hasNext(); ) {
                Attribute attribute = (Attribute) ii.next();
                // Unlike getValue, this counts a name match even when the attribute reports empty.
                if (attribute.name.equalsIgnoreCase(name))
                    return true;
            }
        }
        return false;
    }

    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("<");
        s.append(tag.toString());
        if (attributeList != null) {
            for (Iterator ii = attributeList.iterator(); ii.hasNext(); ) {
                Attribute attribute = (Attribute) ii.next();
                s.append(' ').append(attribute.toString());
            }
        }
        // The slash goes directly after the last attribute with no space, as in <br/>.
        if (empty)
            s.append("/");
        s.append(">");
        return s.toString();
    }

}
