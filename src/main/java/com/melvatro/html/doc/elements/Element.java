/*
 * Declares what every node of the styled document tree provides, beyond the plain name, content
 * and child access of HtmlElement. It groups style and font queries, resolved box lengths, tree
 * navigation and mutation, flow collection for rendering, placeholder substitution, and flags for
 * positioning, floats, alignment and text direction. getParent and getChildAt are narrowed, so the
 * tree can be walked from Element to Element and up to BranchElement without casts.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CSSName;
import com.melvatro.css.CSSValue;
import com.melvatro.fonts.CachedFontMetrics;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.BoxLengths;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.LengthFactory;
import com.melvatro.html.parser.HtmlTag;

import java.util.List;
import java.util.Map;

public interface Element extends HtmlElement {
    Context getContext();

    int getNestedContentLength();

    HtmlTag getTag();

    Style style();

    CachedFontMetrics getFontMetrics();

    float getLineHeight();

    float getFontSize();

    float getRemBase();

    BoxLengths getBorders();

    boolean hasBorders();

    Document getDocument();

    int getIndex(Element e);

    Element previousSibling();

    /**
     * Narrowed from HtmlElement, so a caller can use block and child-list operations on the parent
     * without casting.
     */
    @Override
    BranchElement getParent();

    BranchElement getBlock();

    void addChild(Element element);

    @Override
    Element getChildAt(int i);

    Element getPrevChild(Element el);

    @Override
    int getChildCount();

    boolean hasChildTags();

    List<Element> getChildren();

    List<Element> getChildrenFlow(List<Element> dest, TargetRenderContext ctx);

    void removeEmptyInlineChildElements();

    ContentElement getLastContentElementOfBlock();

    boolean isLeaf();

    Length getLogicalWidth();

    LengthFactory getLengthFactory();

    Length objectToLength(Object value, boolean keepPhysicalUnits);

    String dump(int depth);

    CSSName getDisplayType();

    void setParent(BranchElement parent);

    void substitutePlaceholders(String substr, String value);

    void substituteTocPlaceholders(Context ctx, Map<String, String> tocData);

    boolean isAbsPositioned();

    CSSValue pageBreakBeforeObj();

    CSSValue pageBreakAfterObj();

    boolean isRelPositioned();

    Style.WhiteSpace whiteSpace();

    Style.Floating getFloat();

    boolean isFloat();

    Style.TextAlign textAlign();

    /**
     * The overload takes an alignment and also returns one, while the no-argument form only reads
     * it.
     */
    Style.TextAlign textAlign(Style.TextAlign align);

    boolean hasBothCoordinates();

    boolean isRTL();

    boolean hasRtlContent();

    boolean keepPhysicalUnits();

    boolean isImplicit();
}
