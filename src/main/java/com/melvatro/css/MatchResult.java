/*
 * Result of matching one element. It is either one of the two shared markers, which are compared
 * by identity, or a match that carries a pseudo-element name.
 */
package com.melvatro.css;

public class MatchResult {

    String pseudoElement;

    private MatchResult() {
    }

    MatchResult(String pseudoElement) {
        this.pseudoElement = pseudoElement;
    }

    public String getPseudoElement() {
        return pseudoElement;
    }

    public static final MatchResult ALWAYS = new MatchResult();
    public static final MatchResult BLOCKED = new MatchResult();

    public String toString() {
        if (this == ALWAYS)
            return " ALWAYS";
        if (this == BLOCKED)
            return " BLOCKED";
        return " (MATCH: " + pseudoElement + ")";
    }
}
