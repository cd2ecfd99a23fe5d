/*
 * Token for a closing tag. The string constructor lowercases the name, so </P> and </p> resolve
 * alike, and looks it up through HtmlConstants with no parent tag.
 */
package com.melvatro.html.parser.tokens;

import com.melvatro.html.parser.HtmlConstants;
import com.melvatro.html.parser.HtmlTag;

/**
 * Closed HTML tags
 */
public class EndTag implements Token {

    public HtmlTag tag;

    public EndTag(String t) {
        tag = HtmlConstants.getTagForName(t.toLowerCase(), null);
    }

    public EndTag(HtmlTag t) {
        tag = t;
    }

    public String toString() {
        return "</" + tag.toString() + ">";
    }

}
