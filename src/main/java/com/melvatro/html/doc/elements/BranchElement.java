/*
 * Models an element that holds other elements as an ordered, lazily created child list, and
 * answers structural questions about it. getChildrenFlow flattens non-positioned inline children
 * into one list and, when given a render context, registers link targets and destinations along
 * the way; getPreviousElement reuses that flow without a context. getNestedContentLength,
 * getContent and countBlocks each walk the children recursively, mixing ContentElement text with
 * nested BranchElement results. List numbering goes through the parent: a list item asks its
 * parent to count sibling items up to itself.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CSSName;
import com.melvatro.css.CSSValue;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.parser.HtmlConstants;
import com.melvatro.html.parser.HtmlTag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Superclass of all elements containing nested elements.
 */
public class BranchElement extends EmptyBlockElement {

    boolean block;
    /**
     * Stays null until the first addChild, so every reader treats null as having no children.
     */
    protected Vector<Element> children;
    protected List rows;
    private boolean rtlContent;

    private int nestedContentLength = -1;

    public BranchElement(BranchElement parent, Style props, HtmlTag tag, CSSName disp, Document document) {
        super(parent, props, tag, disp, document);
    }

    @Override
    public Element getChildAt(int index) {
        if (children == null) {
            return null;
        }
        if (index < children.size()) {
            return children.elementAt(index);
        }
        return null;
    }

    @Override
    public Element getPrevChild(Element current) {
        if (children == null) {
            return null;
        }
        boolean skip = true;
        int cc = children.size();
        // Walks backwards; once current is seen, the next earlier child is the answer, so the
        // result is null when current is first or is not a child (matched by identity).
        for (int i = (cc - 1); i >= 0; i--) {
            Element e = children.get(i);
            if (e == current) {
                skip = false;
            } else if (!skip) {
                return e;
            }
        }
        return null;
    }

    @Override
    public int getChildCount() {
        if (children == null) {
            return 0;
        }
        return children.size();
    }

    @Override
    public boolean hasChildTags() {
        if (children == null) {
            return false;
        }
        for (Element e : children) {
            // Text children do not count, so a child made only of text returns false.
            if (!(e instanceof ContentElement)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Vector<Element> getChildren() {
        return children;
    }

    @Override
    public List<Element> getChildrenFlow(List<Element> flow, TargetRenderContext ctx) {
        if (flow == null) {
            flow = new ArrayList<Element>();
        }
        List<Element> chs = getChildren();
        if (chs == null) {
            return flow;
        }
        // With a null ctx nothing is registered and the loop only builds the flow.
        for (Element e : chs) {
            boolean add = false;
            if (ctx != null) {
                if (e.getTag() == HtmlConstants.PAGE_NUMBER) {
                    CSSValue href = e.style().getAttribute("of");
                    if (href != null) {
                        ctx.registerLink(href.toString());
                    }
                }
                if (e.getTag() == HtmlConstants.A) {
                    CSSValue href = e.style().getAttribute("href");
                    if (href != null) {
                        ctx.registerLink(href.toString());
                    }
                    CSSValue name = e.style().getAttribute("name");
                    if (name != null) {
                        ctx.registerDestination(name.toString());
                        // A bookmark made from the anchor points at it like a link does.
                        if (ctx.generateBookmarksFromAnchors()) {
                            ctx.registerLink(name.toString());
                        }
                        // A named anchor must stay in the flow as a target even if flattening adds
                        // nothing for it.
                        add = true;
                    }
                }
                CSSValue id = e.style().getAttribute("id");
                if (id != null) {
                    ctx.registerDestination(id.toString());
                    // Any element carrying an id is registered and kept in the flow for the same
                    // reason.
                    add = true;
                }
                id = e.style().getAttribute("melvatro-destination-name");
                if (id != null) {
                    ctx.registerDestination(id.toString());
                }
            }
            int before = flow.size();
            // Inline children are replaced by their own flattened children; absolutely positioned
            // inline elements stay as one unit.
            if (e instanceof InlineElement && !e.style().isAbsPositioned()) {
                ((InlineElement) e).getChildrenFlow(flow, ctx);
            } else {
                flow.add(e);
            }
            // Adds the element itself only when flattening added nothing, so an empty anchor such
            // as one holding just a name still appears once.
            if (add && before == flow.size()) {
                flow.add(e);
            }
        }
        return flow;
    }

    @Override
    public int getNestedContentLength() {
        if (nestedContentLength >= 0) {
            return nestedContentLength;
        }
        int nestedContentLength = 0;
        // A footnote or endnote reference counts as length 1 no matter what it holds.
        if ((getTag() == HtmlConstants.FOOTNOTEREF) || (getTag() == HtmlConstants.ENDNOTEREF)) {
            nestedContentLength = 1;
        } else {
            // Sums trimmed text lengths of text children, 1 per HR or note reference, and nested
            // branch totals; for example text "Hi ", an HR and a span with "ab" give 2 + 1 + 2 =
            // 5.
            for (int i = 0; i < getChildCount(); i++) {
                Element e = getChildAt(i);
                if (e instanceof ContentElement) {
                    nestedContentLength += ((ContentElement) e).getNestedContentLength();
                }
                if ((e.getTag() == HtmlConstants.HR) || (e.getTag() == HtmlConstants.FOOTNOTEREF) || (e.getTag() == HtmlConstants.ENDNOTEREF)) {
                    nestedContentLength++;
                } else if (e instanceof BranchElement) {
                    nestedContentLength += ((BranchElement) e).getNestedContentLength();
                }
            }
        }
        return nestedContentLength;
    }

    @Override
    public String getContent() {
        StringBuilder label = new StringBuilder();
        for (int i = 0; i < getChildCount(); i++) {
            Element e = getChildAt(i);
            if (e instanceof ContentElement) {
                // Each text child is trimmed and followed by one space; the final trim removes the
                // trailing one.
                label.append(((ContentElement) e).getContent().trim()).append(" ");
            }
            if (e.getTag() == HtmlConstants.HR) {
                label.append("<hr>");
            } else if (e instanceof BranchElement) {
                // Deeper branches are only added while the collected text is at most 10000
                // characters.
                if (label.length() <= 10000) {   // something to stop the recursion
                    label.append(((BranchElement) e).getContent()).append(" ");
                }
            }
        }
        return label.toString().trim();
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public void addChild(Element child) {
        if (children == null) {
            children = new Vector<Element>();
        }
        children.addElement(child);
    }

    public void removeChild(Element child) {
        if (children == null) {
            return;
        }
        children.remove(child);
    }

    public Element getPreviousChild(Element e) {
        if (children == null) {
            return null;
        }
        Element ep = null;
        Element ez;
        // Returns the child just before e, null when e is first, and the last child when e is not
        // found.
        for (Iterator ii = children.iterator(); ii.hasNext(); ) {
            ez = (Element) ii.next();
            if (ez == e) {
                return ep;
            }
            ep = ez;
        }
        return ep;
    }

    public void removeLastChild() {
        if (children == null || children.size()==0) {
            return;
        }
        children.remove(children.size()-1);
    }

    public void rearrangeChildren() {
        if (children == null || children.size()==0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            Element e = getChildAt(i);
            // Moves only the first InlineElementAppend found to the end of the list, then stops.
            if (e instanceof InlineElementAppend) {
                children.add(children.remove(i));
                break;
            }
        }
    }

    public boolean isLastChildIsBranch() {
        if (children == null || children.isEmpty()) {
            return false;
        }
        Element e = children.lastElement();
        if (e != null && e instanceof BranchElement) {
            return Boolean.TRUE;
        }
        // A trailing line break counts as a branch here.
        if (e != null && e instanceof LineBreakElement) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public boolean isLastChildIsLinebreak() {
        if (children == null || children.isEmpty()) {
            return Boolean.FALSE;
        }
        Element e = children.lastElement();
        if (e != null && e instanceof LineBreakElement) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public boolean isFirstChildTag(Element x) {
        for (int i = 0; i < getChildCount(); i++) {
            Element e = getChildAt(i);
            // Whitespace-only text children are skipped, so x matches when it is the first child
            // with visible text or a tag.
            if (e instanceof ContentElement && ((ContentElement) e).getContent().trim().length() == 0) {
                continue;
            }
            if (x == e) {
                return true;
            }
            break;
        }
        return false;
    }

    public boolean isLastChildTag(Element x) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            Element e = getChildAt(i);
            if (e instanceof ContentElement && ((ContentElement) e).getContent().trim().length() == 0) {
                continue;
            }
            if (x == e) {
                return true;
            }
            break;
        }
        return false;
    }

    public int countBlocks() {
        int res = 0;
        for (int i = 0; i < getChildCount(); i++) {
            Element e = getChildAt(i);
            if (e instanceof BranchElement) {
                double r = ((BranchElement) e).countBlocks();
                // A table cell weighs 2.5 times its own count; the compound addition narrows to
                // int, so a cell counting 1 adds 2.
                if (e instanceof TableCellElement) {
                    r *= 2.5;
                }
                res += r;
            } else if (e instanceof ContentElement) {
                res++;
            }
        }
        return res;
    }

    public int getPositionInList() {
        // Only list items have a position; anything else gets 0.
        if (this.display != CSSName.LIST_ITEM) {
            return 0;
        }
        BranchElement parent = getParent();
        return parent.getPositionInList(this);
    }

    public int getPositionInList(BranchElement listItem) {
        // Starts two below the start attribute so that the first item yields start minus 1; with
        // start 1 the first item gives 0 and the second 1.
        int counter = style().getIntAttributeValue("start", 1) - 2;
        for (int i = 0; i < getChildCount(); i++) {
            Element e = getChildAt(i);
            if (e.getDisplayType() == CSSName.LIST_ITEM) {
                // An item's value attribute resets the counter to value minus 1; items without one
                // continue counting.
                int num = e.style().getIntAttributeValue("value", -1);
                if (num >= 0) {
                    counter = num - 1;
                } else {
                    counter++;
                }
            }
            if (e == listItem) {
                return counter;
            }
        }
        // If listItem is not among the children, the count after the last item is returned.
        return counter;
    }

    public Element getPreviousElement(ContentElement current) {
        List<Element> chldx = new ArrayList<Element>();
        // The flow is built without a render context so no links or destinations are registered.
        chldx = getChildrenFlow(chldx, null);
        boolean skip = true;
        int cc = chldx.size();
        for (int i = (cc - 1); i >= 0; i--) {
            Element e = chldx.get(i);
            if (e == current) {
                skip = false;
            } else if (!skip && !e.isFloat() && !e.style().isAbsPositioned()) {
                return e;
            }
        }
        return null;
    }

    public void setStyle(Style s) {
        this.style = s;
    }

    @Override
    public Style style() {
        // The owner is reset on every access so the returned style always points back at this
        // element.
        style.setOwner(this);
        return style;
    }

    @Override
    public CSSName getDisplayType() {
        CSSName d = style().getDisplayType();
        // An element without a display type but with a width or height is treated as inline-block.
        if (d == null && ((style().getAttribute("width") != null) || (style().getAttribute("height") != null))) {
            d = CSSName.INLINE_BLOCK;
        }
        return d;
    }

    @Override
    public boolean hasRtlContent(){
        return rtlContent;
    }

    public void setHasRtlContent(boolean rtlContent){
        this.rtlContent = rtlContent;
    }

}
