/*
 * Base renderer for one node of the render tree, holding its element and parent box. Layout,
 * rendering, sizing and page-break hooks are no-ops or zeros that subclasses override. Helpers
 * read CSS values from the element's style and map inline-start and inline-end to left and right.
 * Context, position and length-factory lookups fall back up the parent chain. Width queries chain:
 * getMaxWidth falls back to getOuterMinWidth, which falls back to getMinWidth.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CSSName;
import com.melvatro.css.CSSValue;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.elements.AbstractElement;
import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.LengthFactory;
import com.melvatro.html.parser.HtmlConstants;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class Renderer {

    /**
     * Passed to layout to select the reflow step; the base layout ignores it.
     */
    public enum ReflowPhase {
        MinWidth, MaxWidth, ApplyComputed, PreferredWidth, Special, AlignPercentual, Stretch
    }

    protected Element element;
    protected BoxRenderer parent;

    public Renderer(Element element) {
        this.element = element;
    }

    @Override
    public String toString() {
        return "[" + (element != null ? element.getTag() : "null") + "]";
    }

    public Element getElement() {
        return element;
    }

    public BoxRenderer getParent() {
        return parent;
    }

    public final void setParent(BoxRenderer parent) {
        this.parent = parent;
    }

    public boolean isUseAwt() {
        return false;
    }

    /**
     * The flag is ignored here and the renderer itself is returned, so calls can be chained.
     */
    public Renderer setUseAwt(boolean useAwt) {
        return this;
    }

    protected float valueForLength(Length value, float contentWidth) {
        // A missing length counts as 0; otherwise it is resolved against the given width.
        if (value == null) { return 0; }
        return value.computeValue(contentWidth, element);
    }

    public final Length getWidthObj() {
        // Renderers without an element report an undefined width rather than null.
        return element != null ? element.getLogicalWidth() : Length.UNDEFINED;
    }
    
    /**
     * Inside an artifact nothing is tagged again; otherwise the document's tagged setting decides.
     * The element must be non-null.
     */
    public boolean isTaggedOutput(Context context) {
        if (context.inArtifact()) {
            return false;
        }
        return element.getDocument().isTagged();
    }

    public String getTitle(Context context) {
        if (element == null) {
            return null;
        }
        if (isTaggedOutput(context)) {
            // The title attribute is used first, and a figcaption without one falls back to its
            // text content.
            String res = element.style().getAttributeValue("title", null);
            if (res == null && element.getTag() == HtmlConstants.FIGCAPTION) {
                res = element.getContent();
            }
            return res;
        }
        return null;
    }

    public String getLang() {
        if (element == null) {
            return null;
        }
        // Only the element's own lang counts, and only if the context accepts it as a valid code.
        String code = element.style().getOwnAttributeValue("lang", null);
        if (Context.countryCodeValid(code)) {
            return code;
        }
        return null;
    }

    /**
     * These style lookups assume a non-null element.
     */
    public Length getMinWidthObj() {
        return element.style().getLengthAttributeValue("min-width");
    }

    public Length getMaxWidthObj() {
        return element.style().getLengthAttributeValue("max-width");
    }

    public Length getMinHeightObj() {
        return element.style().getLengthAttributeValue("min-height");
    }

    public Length getMaxHeightObj() {
        return element.style().getLengthAttributeValue("max-height");
    }

    public float getFontSize() {
        return element.getFontSize();
    }

    public Length getHeightObj() {
        if (element == null) {
            return null;
        }
        return element.style().getLengthAttributeValue("height");
    }

    public boolean isAutoWidth() {
        return false;
    }

    protected boolean isInline() {
        // Content elements and absolutely positioned elements are never inline, and a null display
        // type counts as inline.
        if (element == null || element instanceof ContentElement || element.isAbsPositioned()) {
            return false;
        }
        return isInlineElement(element.getDisplayType());
    }

    protected static boolean isInlineElement(CSSName displayProperty) {
        return displayProperty == null ||
                displayProperty == CSSName.INLINE_BLOCK ||
                displayProperty == CSSName.INLINE_TABLE ||
                displayProperty == CSSName.INLINE_FLEX ||
                displayProperty == CSSName.INLINE;
    }

    public boolean isFloating() {
        Style.Floating floatProperty = getFloat();
        return floatProperty == Style.Floating.Left || floatProperty == Style.Floating.Right;
    }

    public boolean isBoxSized() {
        // Only the element's own box-sizing is read; border-box means widths include border and
        // padding.
        CSSName res = element.style().getOwnAttribute("box-sizing");
        if (res == CSSName.BORDER_BOX) {
            return true;
        }
        return false;
    }

    /**
     * Inline-start always maps to Left and inline-end to Right; any other value, and a missing
     * element, gives None.
     */
    public Style.Floating getFloat() {
        if (element == null) {
            return Style.Floating.None;
        }
        Style.Floating res = element.getFloat();
        if (res == Style.Floating.Left || res == Style.Floating.Right) {
            return res;
        }
        if (res == Style.Floating.InlineStart) {
            return Style.Floating.Left;
        }
        if (res == Style.Floating.InlineEnd) {
            return Style.Floating.Right;
        }
        return Style.Floating.None;
    }

    public CSSName getClear() {
        if (element == null) {
            return null;
        }
        // Inline-start and inline-end map to left and right like float; anything else gives null.
        CSSName res = element.style().getOwnAttribute("clear");
        if (res == CSSName.LEFT || res == CSSName.RIGHT || res == CSSName.BOTH) {
            return res;
        }
        if (res == CSSName.INLINE_START) {
            return CSSName.LEFT;
        }
        if (res == CSSName.INLINE_END) {
            return CSSName.RIGHT;
        }
        return null;
    }

    public float getX() {
        return 0;
    }

    public int getAbsPositionedBottomEdge() {
        return 0;
    }
    
    public int getOuterMinWidth(float base) throws ForcedTerminationException {
        return getMinWidth(base);
    }

    public int getMinWidth(float base) throws ForcedTerminationException {
        // The base minimum width is 0, which getOuterMinWidth and getMaxWidth also return unless
        // overridden.
        return 0;
    }

    public void reLayout(float base) throws ForcedTerminationException {
    }

    public boolean updateHeights(int h) {
        return false;
    }

    public int getMaxWidth(float base) throws ForcedTerminationException {
        return getOuterMinWidth(base);
    }

    /**
     * The position is ignored here and the full minimum width is returned.
     */
    protected int getMinWidthFrom(int pos, float base) throws ForcedTerminationException {
        return getMinWidth(base);
    }

    public RStatus layout(ReflowPhase phase) throws IOException {
        return RStatus.OK;
    }

    public RStatus render() throws IOException {
        return RStatus.OK;
    }

    public RStatus findAutoPageBreaks(List<Context.PageBreakRef> pbreaks, int top, int height) throws IOException {
        return RStatus.OK;
    }

    public boolean doesNotPrintToPage() throws IOException {
        return false;
    }

    public boolean isTable() {
        return false;
    }

    protected boolean isTableCell() {
        return false;
    }

    public boolean isBody() {
        return false;
    }

    public StringBuilder dump(int mode, int indent) {
        StringBuilder indentString = getIndent(indent);
        StringBuilder res = new StringBuilder(indentString);
        res
            .append("<")
            .append(element == null ? "anonymous" : element.getTag())
            .append(">\n");
        return res;
    }

    /**
     * Two spaces per level, so indent 3 gives six spaces; zero or negative gives an empty string.
     */
    protected StringBuilder getIndent(int indent) {
        StringBuilder indentString = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            indentString.append("  ");
        }
        return indentString;
    }

    public void cleanup() {
    }

    public int getDecoration() {
        // The element is cast to AbstractElement; the result is the bit set that
        // PageNumberRenderer tests with 1, 2 and 4.
        return ((AbstractElement) element).getTextDecorationType();
    }

    public boolean isTBRL() {
        return ((AbstractElement) element).isTBRL();
    }

    public int getAbsVerticalPosition() {
        // Climbs to the root, which returns 0; overriding subclasses add their own offsets on the
        // way.
        if (getParent() != null) {
            return getParent().getAbsVerticalPosition();
        }
        return 0;
    }

    public int getAbsHorizontalPosition() {
        if (getParent() != null) {
            return getParent().getAbsHorizontalPosition();
        }
        return 0;
    }

    public void getDestinationRenderers(Map<String, Renderer> results) {
    }

    /**
     * A child is recorded under each of its anchor-name, id and destination-name values that the
     * context reports as referenced; a later match with the same name replaces the earlier one,
     * and children without an element are skipped.
     */
    protected void testForDestinations(Map<String, Renderer> results, Renderer child) {
        TargetRenderContext context = (TargetRenderContext) getContext();
        Element e = child.getElement();
        if (e == null) {
            return;
        }
        CSSValue name = e.style().getAttribute("melvatro-anchor-name");
        if (name != null && context.destinationReferenced(name.toString())) {
            results.put(name.toString(), child);
        }
        CSSValue id = e.style().getAttribute("id");
        if (id != null && context.destinationReferenced(id.toString())) {
            results.put(id.toString(), child);
        }
        id = e.style().getAttribute("melvatro-destination-name");
        if (id != null && context.destinationReferenced(id.toString())) {
            results.put(id.toString(), child);
        }
    }

    public CSSName getDisplayType() {
        return element == null ? null : element.getDisplayType();
    }

    public Context getContext() {
        // The element's own context is used if present; otherwise the parent's is, and null
        // results at a root without one.
        if (element != null) {
            Context ctx = element.getContext();
            if (ctx != null) {
                return ctx;
            }
        }
        return getParent() == null ? null : getParent().getContext();
    }

    public LengthFactory getLengthFactory() {
        // An elementless renderer borrows its parent's factory, so it needs a parent.
        return getElement() == null
            ? getParent().getLengthFactory()
            : getElement().getLengthFactory();
    }

}
