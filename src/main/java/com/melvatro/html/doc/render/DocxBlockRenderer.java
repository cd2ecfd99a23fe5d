/*
 * Renders one block box into a target document through the TargetRenderContext, opening a table
 * cell, a list and list item, or a paragraph for the element, then rendering its children and
 * closing what it opened in reverse order. render drives the whole pass and reads CSS values from
 * the element's style to fill the paragraph box description and to pick list numbering or bullet
 * types. Ordered-item numbers come from getNumberInParentList, which caches its result per
 * renderer and recurses through earlier sibling items. The private helpers walk the renderer tree
 * to find page breaks and the next non-empty content, so empty blocks and trailing page breaks can
 * be left out.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CSSName;
import com.melvatro.css.CSSValue;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.LeafElement;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.parser.HtmlConstants;
import com.melvatro.html.parser.HtmlTag;
import com.melvatro.rtf.TableCellDescription;

import java.io.IOException;
import java.util.Iterator;

/**
 * Block renderer whose render writes straight to the document context and recurses into children
 * by calling each child's render.
 */
public class DocxBlockRenderer extends BlockRenderer {

    public DocxBlockRenderer(Element element) {
        super(element);
    }

    /**
     * Zero-based position of this item in its list; -1 means not yet computed, so
     * getNumberInParentList fills it on first use.
     */
    private int numberInParentList = -1;

    /**
     * Resolves the zero-based number of an LI: an explicit "value" attribute wins, then the
     * parent's "start" for the first LI, else one more than the previous LI sibling. Any non-LI
     * element gets 0. Example: parent start="5" with three LIs gives 4, 5 and 6, shown later as
     * "5.", "6.", "7.".
     */
    protected int getNumberInParentList() {
        if (numberInParentList < 0) {
            if (element.getTag() == HtmlConstants.LI) {
                int num = style().getIntAttributeValue("value",-1);
                if (num < 0) {
                    int cnt = parent.getChildrenNumber();
                    BoxRenderer firstItem = null;
                    BlockRenderer prevItem = null;
                    for (int i=0;i<cnt;i++) {
                        // firstItem is the first LI child of the parent, which may be this
                        // renderer; prevItem is the last LI strictly before this one, since the
                        // loop breaks on reaching this.
                        if (firstItem == null && parent.getChildAt(i).getElement().getTag() == HtmlConstants.LI) {
                            firstItem = (BoxRenderer) parent.getChildAt(i);
                        }
                        if (parent.getChildAt(i) == this) break;
                        if (parent.getChildAt(i).getElement().getTag() == HtmlConstants.LI) {
                            prevItem = (BlockRenderer) parent.getChildAt(i);
                        }
                    }
                    if (firstItem == this) {
                        // The start attribute only applies to the first item; later items count up
                        // from it through the recursive call on prevItem.
                        short startIndex = (short) parent.style().getIntAttributeValue("start", -1);
                        if (startIndex > 0) {
                            numberInParentList = (short) (startIndex - 1);
                            return numberInParentList;
                        }
                    }
                    if (prevItem == null) {
                        numberInParentList = 0;
                    } else {
                        // Recursion runs back through earlier siblings until one has a cached
                        // value or is the first item.
                        numberInParentList = (short) (prevItem.getNumberInParentList() + 1);
                    }
                } else {
                    // HTML values are one-based, so value="3" is stored as 2.
                    numberInParentList = (short) (num - 1);
                }
            } else {
                numberInParentList = 0;
            }
        }
        return numberInParentList;
    }

    /**
     * Exposes the base BlockRenderer rendering, skipping the target-document logic of the override
     * below.
     */
    public RStatus superRender() throws IOException {
        return super.render();
    }

    /**
     * Writes this block to the context in a fixed order: page break before, cell, list or
     * paragraph start, list start, list item start, anchors, children, then item, paragraph and
     * cell ends and a page break after.
     */
    public RStatus render() throws IOException {

        final TargetRenderContext rtf = (TargetRenderContext) getContext();

        // Checked again before each child so a long render can be stopped between children.
        rtf.testTermination();

        String visibility = element.style().getAttributeValue("visibility", "visible");

        // A hidden block emits nothing, children included, and opens nothing that would need
        // closing.
        if ("hidden".equals(visibility)) {
            return RStatus.OK;
        }

        // Percent-based margins, paddings and borders below are all resolved against this
        // available width.
        float base = availableWidth;

        String rtlHint;
        rtlHint = isRTL() || element.isRTL() ? "rtl" : null;

        // Only list elements and children of OL or UL keep isList; body, table cells and all
        // others clear it.
        boolean isList = true;
        if (isBody()) {
            rtf.rtlMode(isRTL() || element.isRTL(), true);
            isList = false;
        } else {
            CSSValue bkey = element.style().getAttribute("page-break-before");
            // LEFT and RIGHT are treated the same as ALWAYS: a single page break.
            if (bkey == CSSName.ALWAYS || bkey == CSSName.LEFT || bkey == CSSName.RIGHT) {
                rtf.pageBreak();
            }
        }

        // Default alignment follows direction: right for RTL blocks, left otherwise, unless the
        // style sets text-align.
        Style.TextAlign align = element.textAlign(element.isRTL() || isRTL() ? Style.TextAlign.Right : Style.TextAlign.Left);
        String valign = element.style().getAttributeValue("vertical-align", null);
        boolean openedParagraph = false;

        boolean openedListItem = false;

        // A table cell opens a cell instead of a paragraph; its children write into that cell.
        if (isTableCell()) {
            rtf.startCell(Context.StructTag.TD, false,
                    element.getLineHeight(), "", 0, 0, getLang(), rtlHint);
	    rtf.setFont(element.getFontMetrics());
            isList = false;
        } else if (!isBody() &&
                (element.getTag() == HtmlConstants.OL || element.getTag() == HtmlConstants.UL || element.getTag() == HtmlConstants.DIR || element.getTag() == HtmlConstants.MENU
                || element.getTag() == HtmlConstants.LI || element.getTag() == HtmlConstants.DD || element.getTag() == HtmlConstants.DT
                || getParent().element.getTag() == HtmlConstants.OL || getParent().element.getTag() == HtmlConstants.UL
                || element.getTag() == HtmlConstants.DOTS)) {
            // List-like elements open no paragraph of their own; only the DOTS tag writes output
            // at this point.
            if (element.getTag() == HtmlConstants.DOTS) {
                rtf.writeDots();
            }
        } else {
            isList = false;

            // Footnote and endnote destinations open no paragraph here, and their children are not
            // rendered by the loop further down.
            if (element.getTag() != HtmlConstants.FOOTNOTEDEST && element.getTag() != HtmlConstants.ENDNOTEDEST) {

                // The first child of a table cell reuses the cell started by its parent instead of
                // opening a nested paragraph; the body always gets one.
                if (isBody() || !(getParent().isTableCell() && element.getParent().isFirstChildTag(element))) {
                    int mt, mb;
                    // Vertical margins are halved, so a 20-unit top margin becomes 10 in the
                    // paragraph description.
                    mt = marginTop(base)/2;
                    mb = marginBottom(base)/2;

                    openedParagraph = true;
                    TableCellDescription cellDescs = new TableCellDescription();

                    // Line width is the outer width minus both side margins, e.g. 500 - 20 - 30 =
                    // 450, used as both edge and width.
                    int lineal = (int) (getOuterWidth() - marginRight(availableWidth) - marginLeft(availableWidth));

                    cellDescs.tableHalign = align;
                    cellDescs.edge = lineal;
                    cellDescs.width = lineal;
                    // Without a positive height attribute the box height is left open at
                    // Short.MAX_VALUE.
                    if (element.style().getIntAttributeValue("height", -1) > 0) {
                        cellDescs.height = getOuterHeight();
                    } else {
                        cellDescs.height = Short.MAX_VALUE;
                    }
                    cellDescs.paddings.left = (paddingLeft(base));
                    cellDescs.paddings.right = (paddingRight(base));
                    cellDescs.paddings.top = (paddingTop(base));
                    cellDescs.paddings.bottom = (paddingBottom(base));
                    cellDescs.borders.left = (borderLeft(base));
                    cellDescs.borders.right = (borderRight(base));
                    cellDescs.borders.top = (borderTop(base));
                    cellDescs.borders.bottom = (borderBottom(base));
                    cellDescs.margins.left = (marginLeft(base));
                    cellDescs.margins.right = (marginRight(base));
                    cellDescs.margins.top = (mt);
                    cellDescs.margins.bottom = (mb);
                    cellDescs.paddings.left = (paddingLeft(base));

                    cellDescs.bordercolors = new TableCellDescription.Colors();
                    Color c = element.style().getColorAttributeValue("border-top-color", null);
                    if (c != null) cellDescs.bordercolors.top = c;
                    c = element.style().getColorAttributeValue("border-left-color", null);
                    if (c != null) cellDescs.bordercolors.left = c;
                    c = element.style().getColorAttributeValue("border-bottom-color", null);
                    if (c != null) cellDescs.bordercolors.bottom = c;
                    c = element.style().getColorAttributeValue("border-right-color", null);
                    if (c != null) cellDescs.bordercolors.right = c;

                    // CSS "solid", also the default when the style is absent, is written as the
                    // target's "single" border; other style names pass through unchanged.
                    String s = element.style().getAttributeValue("border-top-style", "solid");
                    if ("solid".equals(s)) s = "single";
                    if (s != null) cellDescs.borderstyles.top = s;
                    s = element.style().getAttributeValue("border-left-style", "solid");
                    if ("solid".equals(s)) s = "single";
                    if (s != null) cellDescs.borderstyles.left = s;
                    s = element.style().getAttributeValue("border-bottom-style", "solid");
                    if ("solid".equals(s)) s = "single";
                    if (s != null) cellDescs.borderstyles.bottom = s;
                    s = element.style().getAttributeValue("border-right-style", "solid");
                    if ("solid".equals(s)) s = "single";
                    if (s != null) cellDescs.borderstyles.right = s;

                    cellDescs.bgcolor = element.style().getColorAttributeValue("background-color", null);
                    cellDescs.halign = align;
                    cellDescs.valign = valign;
                    cellDescs.inline = this.isInline();
                    cellDescs.verticalWritingMode = element.style().isTBRL();

                    // The body's background colour is also set as the document background.
                    if (isBody()) {
                        rtf.setBodyBackground(cellDescs.bgcolor);
                    }

                    rtf.startParagraph(cellDescs, element.getFontMetrics(), isRTL() || element.isRTL());
                }
            }
        }

        // nesting level
        int nesting = -1;
        // Counts OL/UL ancestors in an unbroken chain of LI, OL and UL starting at this element;
        // starting at -1 makes a top-level list 0. Example: LI inside UL inside LI inside OL gives
        // nesting 1.
        if (isList) {
            for (Element pp = element; pp != null; pp = pp.getParent()) {
                HtmlTag tt = pp.getTag();
                if (!(tt == HtmlConstants.LI || tt == HtmlConstants.OL || tt == HtmlConstants.UL)) {
                    break;
                }
                if (tt == HtmlConstants.UL || tt == HtmlConstants.OL) {
                    nesting++;
                }
            }
        }

        // The list id passed is this renderer's hashCode, and items later pass their parent's
        // hashCode, which ties items to the list.
        if (element.getTag() == HtmlConstants.OL) {
            String type = element.style().getAttributeValue("list-style-type", null);
            if (type == null) type = "default";
            int start = element.style().getIntAttributeValue("start", -1);
            int indexType = -1;

            // numbers
            if (type.equals("a") || type.equals("lower-alpha")) {
                // Types other than the alphabetic, roman and "none" cases, including the "default"
                // placeholder, leave indexType at -1. The roman cases match only when this
                // renderer's cached numberInParentList is already non-negative.
                indexType = 1; //lowercase-alpha;
            } else if (type.equals("A") || type.equals("upper-alpha")) {
                indexType = 2; //uppercase-alpha;
            } else if (numberInParentList >= 0 && (type.equals("i") || type.equals("lower-roman"))) {
                indexType = 3; //lowercase-roman;
            } else if (numberInParentList >= 0 && (type.equals("I") || type.equals("upper-roman"))) {
                indexType = 4; // uppercase-roman
            } else if (type.equalsIgnoreCase("none")) {
                indexType = 0; // none;
            }
            rtf.startList(true, indexType, hashCode(), start, null, nesting, element.getFontSize(), getLang(), rtlHint);

        } else if (element.getTag() == HtmlConstants.UL) {
            String type = element.style().getAttributeValue("list-style-type", null);

            // With no list-style-type the bullet type stays -1, because "default" matches none of
            // the names below.
            if (type == null && getParent() != null) {
                type = "default";
            }

            int start = element.style().getIntAttributeValue("start", -1);
            int bulletType = -1;
            if (type != null) {
                // bullets
                if (type.equalsIgnoreCase("disc")) {
                    bulletType = 5; // disc;
                } else if (type.equalsIgnoreCase("circle")) {
                    bulletType = 6; // circle;
                } else if (type.equalsIgnoreCase("square")) {
                    bulletType = 7; // square;
                } else if (type.equalsIgnoreCase("dash")) {
                    bulletType = 8; // dash;
                } else if (type.equalsIgnoreCase("none")) {
                    bulletType = 0; // none;
                }
            }
            // Unordered lists pass a font size of 0, where ordered lists pass the element's font
            // size.
            rtf.startList(false, bulletType,
                    hashCode(), start, null, nesting, 0, getLang(), rtlHint);

        }

        int cnt = 0;
        if (getParent() != null && getParent().element.getTag() == HtmlConstants.OL) {
            if (element.getTag() == HtmlConstants.LI) {

                // Called for its side effect of filling numberInParentList, which the label below
                // reads.
                getNumberInParentList();

                if (cnt++ == 0) {
                    String index;

                    String type = element.style().getAttributeValue("list-style-type", null);

                    if (type == null) {
                        // The item's own list-style-type wins; otherwise the OL's type is used,
                        // falling back to "1" for decimal labels.
                        type = element.getParent().style().getAttributeValue("list-style-type", "1");
                    }

                    // Decimal label by default: number 0 gives "1.".
                    index = "" + (numberInParentList + 1) + ".";

                    if (type.equals("a") || type.equals("lower-alpha")) {
                        // Letters come from the character code offset: number 2 gives 'a' + 2 =
                        // "c.".
                        index = "" + (char) (97 + numberInParentList) + '.';
                    } else if (type.equals("A") || type.equals("upper-alpha")) {
                        index = "" + (char) (65 + numberInParentList) + '.';
                    } else if (type.equals("i") || type.equals("lower-roman")) {
                        // Roman labels use the one-based number, so number 3 is built from 4 and
                        // lowercased for lower-roman.
                        ListItemRenderer.RomanNumeral rn = new ListItemRenderer.RomanNumeral(numberInParentList + 1);
                        index = rn.toString().toLowerCase() + '.';
                    } else if (type.equals("I") || type.equals("upper-roman")) {
                        ListItemRenderer.RomanNumeral rn = new ListItemRenderer.RomanNumeral(numberInParentList + 1);
                        index = rn.toString() + '.';
                    } else if (type.equalsIgnoreCase("none")) {
                        index = "";
                    }

                    rtf.startListItem(nesting, true, index, getParent().hashCode(), null, nesting,
                            element.getFontSize(), getLang(), rtlHint);

                    openedListItem = true;

                }
            }
        } else if (element.getTag() == HtmlConstants.LI || element.getTag() == HtmlConstants.DD || element.getTag() == HtmlConstants.DT) {
            // Items outside an OL, and DD or DT, get an unordered item without a label text.
            if (cnt++ == 0) {
                rtf.startListItem(nesting, false, null, getParent().hashCode(), null, nesting,
                        element.getFontSize(), getLang(), rtlHint);

                openedListItem = true;
            }
        }

        // handle children
        if (children != null) {


            // If the first child of an item is a table or a box with any border or padding, the
            // item is closed before the children are drawn, and openedListItem is cleared so the
            // end of render does not close it twice.
            if (element.getTag() == HtmlConstants.LI || element.getTag() == HtmlConstants.DD || element.getTag() == HtmlConstants.DT) {

                Iterator iterator = children.iterator();

                if (iterator.hasNext()) {
                    Renderer child = (Renderer) iterator.next();

                    if (child instanceof BoxBaseRenderer) {

                        BoxBaseRenderer childBox = (BoxBaseRenderer) child;


                        if (child instanceof TableRenderer || childBox.borderLeft(base) > 0
                                || childBox.borderTop(base) > 0 || childBox.borderRight(base) > 0 || childBox.borderBottom(base) > 0
                                || childBox.paddingLeft(base) > 0 || childBox.paddingTop(base) > 0 || childBox.paddingRight(base) > 0 || childBox.paddingBottom(base) > 0) {
                            rtf.endListItem(align, false);
                            openedListItem = false;
                        }
                    }

                }

            }

            CSSValue anchorName;

            // The melvatro destination name takes priority over the anchor name; the id is handled
            // separately below.
            anchorName = element.style().getAttribute("melvatro-destination-name");
            if (anchorName == null) {
                anchorName = element.style().getAttribute("melvatro-anchor-name");
            }
            // A destination is written only when some link references it, and it opens and closes
            // at once as a zero-length marker at the start of the block.
            if (anchorName != null && rtf.destinationReferenced(anchorName.toString())) {
                rtf.startDestination(anchorName.toString());
                rtf.endDestination(anchorName.toString());
            }

            anchorName = element.style().getAttribute("id");
            if (anchorName != null && rtf.destinationReferenced(anchorName.toString())) {
                rtf.startDestination(anchorName.toString());
                rtf.endDestination(anchorName.toString());
            }

            Iterator<Renderer> ii = children.iterator();

            boolean hasContent = false;
            // Stops at the first child with nested content or an SVG; the flag only decides
            // whether the child loop runs at all.
            while (ii.hasNext()) {

                rtf.testTermination();
                Renderer child = ii.next();
		if (child.element.getNestedContentLength() != 0 || child.element.getTag() == HtmlConstants.SVG) {
                    hasContent = true;
                    break;
                }
            }

            // Blocks with no content are skipped entirely unless a page break sits somewhere in
            // their subtree.
            if (hasContent || hasPageBreak()) {

                ii = children.iterator();

                Renderer prev = null;
                for (int i = 0; i < children.size(); i++) {

                    rtf.testTermination();

                    Renderer child = children.get(i);
                    Renderer next = getNextNotEmptyElement(i);

                    // Endnote renderers are left out here unless the context uses by-page markup,
                    // and they do not become prev.
                    if (child instanceof EndnoteRenderer && !rtf.isByPageMarkup()) {
                        // do nothing here
                    } else if (child instanceof LineBreakRenderer && next instanceof BlockRenderer) {
                        // A line break just before a block is replaced by a fake paragraph, and
                        // prev is not updated for it.
                        rtf.fakeParagraph(false);
                    } else {
                        // Inline or content output followed by a non-inline box other than P gets
                        // a fake paragraph to separate the two.
                        if (prev != null && (prev.isInline() || prev instanceof ContentRenderer) && !(prev instanceof LineBreakRenderer)
                            && child instanceof BoxBaseRenderer && child.element.getTag() != HtmlConstants.P) {
                            if (!child.isInline()) {
                                rtf.fakeParagraph(false);
                            }

                        }


                        // Empty blocks without page breaks follow this rule; after one is
                        // rendered, prev is null, so a run of empty blocks after content renders
                        // only the first.
                        if (child instanceof DocxBlockRenderer && (child.element.getTag() != HtmlConstants.LI) &&
                                !((DocxBlockRenderer)child).hasPageBreak() &&
                                child.element.getNestedContentLength() == 0) {
                            // an empty block is rendered only right after content, and then resets prev
                            if (prev == null || prev.element.getNestedContentLength() <= 0) {
                                continue;
                            }
                            prev = null;
                            child.render();
                            continue;
                        }


                        // With blank-page suppression a page break is rendered only if some
                        // non-empty renderer follows it, in this block or further up the tree.
                        if (child instanceof PageBreakRenderer && rtf.suppressBlankPages(getElement().getDocument())) {
                            // Nothing follows inside this block, so the search continues from this
                            // renderer's place among its parent's children.
                            if (next == null) {
                                // check the next lines to deal with next page
                                BoxRenderer parent = getParent();
                                if (parent != null && parent instanceof DocxBlockRenderer) {
                                    DocxBlockRenderer p = (DocxBlockRenderer) parent;
                                    next = p.getFollowingNotEmptyElement(this);
                                }
                            }

                            if (next != null) {
                                child.render();
                            }

                        } else {
                            // The element null check guards the tag test; children of footnote and
                            // endnote destinations are never rendered here.
                            if (element != null && element.getTag() != HtmlConstants.FOOTNOTEDEST && element.getTag() != HtmlConstants.ENDNOTEDEST) {
                                child.render();
                            }
                        }

                        // prev drives the fake-paragraph and empty-block rules for the next child.
                        prev = child;
                    }
                }
            }
        }

        // Body opens no list item or cell here; body's paragraph is closed below instead.
        if (!isBody()) {
            // Closing order is item, paragraph, then cell, the reverse of how they were opened.
            if (openedListItem) {

                boolean last = false;

                int c = element.getChildCount();
                // Scans backwards past leaf elements and looks only at the last non-leaf child: if
                // it is a nested list, the item is closed with last set to true.
                for (int i = c - 1; i >= 0; i--) {

                    rtf.testTermination();
                    Element e = element.getChildAt(i);
                    if (e instanceof LeafElement) continue;

                    if (e.getTag() == HtmlConstants.OL || e.getTag() == HtmlConstants.UL || e.getTag() == HtmlConstants.DIR || e.getTag() == HtmlConstants.MENU) {
                        last = true;
                    }
                    break;
                }
                rtf.endListItem(align, last);
            }
            // The body's paragraph is not closed here; the body closes it once in the else branch
            // below.
            if (openedParagraph) {
                rtf.endParagraph();
            }
            if (isTableCell()) {
                rtf.endCell(false);
            }
        }

        // Page breaks after the block are written after everything it opened has been closed.
        if (!isBody()) {
            CSSValue bkey = element.style().getAttribute("page-break-after");
            if (bkey == CSSName.ALWAYS || bkey == CSSName.LEFT || bkey == CSSName.RIGHT) {
                rtf.pageBreak();
            }
        } else {
            rtf.endParagraph();
        }

        return RStatus.OK;
    }

    /**
     * True if a page-break renderer appears among the children or, recursively, inside any
     * DocxBlockRenderer child.
     */
    private boolean hasPageBreak() {
        if (children == null) return false;
        Iterator<Renderer> ii = children.iterator();
        while (ii.hasNext()) {
            Renderer child = ii.next();
            if (child instanceof PageBreakRenderer) return true;

            if (child instanceof DocxBlockRenderer) {
                DocxBlockRenderer p = (DocxBlockRenderer) child;
                if (p.hasPageBreak()) return true;
            }
        }
        return false;
    }

    /**
     * Returns the first child after index i that is neither blank content nor a page break; a
     * block child counts only if it has such a child itself. It returns that block, not its inner
     * renderer. Passing -1 scans from index 0.
     */
    private Renderer getNextNotEmptyElement(int i) {

        if (children == null) return null;

        for (i = i + 1; i < children.size(); i++) {
            Renderer e = children.get(i);
            if (e instanceof ContentRenderer && ((ContentRenderer) e).isBlank()) continue;
            if (e instanceof PageBreakRenderer) continue;
            if (!(e instanceof DocxBlockRenderer)) {
                return e;
            }
            // The recursive call with -1 tests the whole child block for non-empty output.
            Renderer re = ((DocxBlockRenderer) e).getNextNotEmptyElement(-1);
            if (re != null) {
                return e;
            }
        }
        return null;
    }

    /**
     * Finds the next non-empty renderer after child r, climbing to ancestors when nothing follows
     * r here. Returns null if r is not a child or the top of the tree is reached.
     */
    private Renderer getFollowingNotEmptyElement(DocxBlockRenderer r) {
        int i;
        for (i = 0; i < children.size(); i++) {
            Renderer e = children.get(i);
            if (e == r) break;
        }
        // i equals children.size() when r was not found, so nothing is searched.
        if (i < children.size()) {
            for (i = i + 1; i < children.size(); i++) {
                Renderer e = children.get(i);
                // Unlike getNextNotEmptyElement, only non-blank content and tables count directly;
                // other renderer types are skipped.
                if (e instanceof ContentRenderer && !((ContentRenderer) e).isBlank()) {
                    return e;
                } else if (e instanceof TableRenderer) {
                    return e;
                }

                // For a block child, the inner non-empty renderer is returned rather than the
                // block itself.
                if (e instanceof DocxBlockRenderer) {
                    Renderer re = ((DocxBlockRenderer) e).getNextNotEmptyElement(-1);
                    if (re != null) {
                        return re;
                    }
                }
            }

            // Nothing non-empty follows r in this block, so the search resumes after this renderer
            // among its parent's children.
            BoxRenderer parent = getParent();
            if (parent != null && parent instanceof DocxBlockRenderer) {
                DocxBlockRenderer p = (DocxBlockRenderer) parent;
                return p.getFollowingNotEmptyElement(this);
            }

        }
        return null;
    }

    /**
     * Direction comes from whether the element's enclosing block has right-to-left content; render
     * combines it with element.isRTL().
     */
    public boolean isRTL() {
        return element.getBlock().hasRtlContent();
    }
}
