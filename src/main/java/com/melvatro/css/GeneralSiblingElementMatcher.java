/*
 * Matches an element when curr matches it and some earlier sibling at the same level matched prev.
 * It works on the document as a stream of balanced pushElement and popElement calls, and both
 * inner matchers see every element. A boolean stack saves one flag per open element, so popping an
 * element restores whether it or an earlier sibling matched prev.
 */
package com.melvatro.css;

import com.melvatro.css.util.SMap;
import com.melvatro.util.BooleanSparseStack;

public class GeneralSiblingElementMatcher extends ElementMatcher {

    private ElementMatcher prev;
    private ElementMatcher curr;

    /**
     * Cleared after every push, so an element's first child starts with no earlier sibling; set
     * again from the stack on pop.
     */
    boolean prevMatched;

    private BooleanSparseStack state = new BooleanSparseStack(4);

    public GeneralSiblingElementMatcher(Selector selector,
                                        ElementMatcher prev,
                                        ElementMatcher curr) {
        super(selector);
        this.prev = prev;
        this.curr = curr;
    }

    public void popElement() {
        prev.popElement();
        curr.popElement();
        prevMatched = state.pop();
    }

    public MatchResult pushElement(String namespace,
                                   String name,
                                   SMap attrs,
                                   int distance) throws CSSFormatException {
        MatchResult p = prev.pushElement(namespace, name, attrs, distance);
        // A prev match that carries a pseudo-element is not recorded as a sibling match, and this
        // element itself gives no result.
        if (p != null && p.getPseudoElement() != null) {
            state.push(prevMatched);
            curr.pushElement(namespace, name, attrs, prevMatched ? distance : 1);
            prevMatched = false;
            return null;
        }
        if (prevMatched) {
            state.push(true);
        } else {
            state.push(p != null);
        }
        MatchResult c = curr.pushElement(namespace,
                name,
                attrs,
                prevMatched ? distance : 1);
        if (!prevMatched)
            c = null;
        prevMatched = false;

        return c;
    }

    public String toString() {
        return prev + " + " + curr;
    }

}
