/*
 * Base node of the HTML element tree. It holds the parent link, tag, style and owning document,
 * and supplies leaf defaults (no children, empty content) that branch subclasses override. Values
 * derived from the style are computed lazily from style() and cached. Font size, line height and
 * font metrics are kept in their own fields; other lookups are packed as small bit fields into
 * styleFlags, so the Style is consulted only on first use. Tree walks such as getChildrenFlow,
 * placeholder substitution, dump and getLastContentElement go through getChildren()/getChildAt().
 * Those return nothing here, so the walks only do work in subclasses that expose children.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CSSName;
import com.melvatro.css.CSSValue;
import com.melvatro.fonts.CachedFontMetrics;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.Style.Floating;
import com.melvatro.html.doc.Style.TextAlign;
import com.melvatro.html.doc.Style.WhiteSpace;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.BoxLengths;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.LengthFactory;
import com.melvatro.html.parser.HtmlConstants;
import com.melvatro.html.parser.HtmlTag;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Instances of this class represent an HTML element specified with a start-tag.
 * The objects of this class can represent only the HTML content between start and end tag but not the children.
 */
public class AbstractElement implements Element {

    public static final int LAYOUT_NORMAL = 0;
    public static final int LAYOUT_PARENT_WIDTH_UNKNOWN = 1;
    public static final int LAYOUT_FINALIZE_PARENT_UNKNOWN = 2;
    public static final int LAYOUT_HEADER = 3;
    public static final String DEFAULT_ALIGN = "left";
    public static final String DEFAULT_IMG_ALIGN = "bottom";
    protected static final short STATIC_POSITION = 0;
    protected static final short ABSOLUTE_POSITION = 1;
    protected static final short RELATIVE_POSITION = 2;
    protected static final short FIXED_POSITION = 3;
    protected static final short STICKY_POSITION = 4;
    protected static final short HAS_NON_STATIC_CHILDREN = 5;
    /**
     * Sentinel for an unset numeric value, chosen far outside any real coordinate.
     */
    protected static final int VALUE_NOT_SET = -10000;
    private BranchElement parent = null;
    protected Style style; /// calculated from source max > style > attributes
    public HtmlTag tag; /// "p", "body" etc.
    private Document document;
    protected CachedFontMetrics fontMetrics;
    protected Length lineHeightObj; // may be length or NUMBER
    /**
     * A negative value means not computed yet; getFontSize fills it on first use and clamps it to
     * zero or more.
     */
    protected float fontSize = -1.0f;
    /**
     * A non-positive value means not computed yet, so getLineHeight recomputes on every call until
     * it gets a positive result.
     */
    protected float lineHeight = -1.0f;
    /**
     * Caches style lookups, each with a marker so zero means not computed: bits 0-3 text
     * decoration (bit 3 marker), 4-7 text transform (bit 7 marker), 8-9 RTL (bit 9 marker), 10-12
     * positioning (bit 12 marker), 13-15 white-space code, 16-19 text-align code, 20-22 float
     * code, 23-25 TBRL (bit 25 marker), 26-30 word-break flags (bit 30 marker).
     */
    protected int styleFlags;

    public AbstractElement(BranchElement parent, Style style, HtmlTag tag, Document document) {
        this.parent = parent;
        this.tag = tag;
        this.style = style;
        this.document = document;
        if (parent != null) {
            // Constructing an element with a parent already appends it to that parent's children,
            // so callers must not add it again.
            parent.addChild(this);
        }
    }

    public Context getContext() {
        // Returns null when the element has no document.
        return document == null ? null : document.getContext();
    }

    @Override
    public boolean isImplicit() {
        return false;
    }

    @Override
    public CSSName getDisplayType() {
        return style().getDisplayType();
    }

    @Override
    public String getContent() {
        return "";
    }

    public int getNestedContentLength() {
        return 0;
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public BranchElement getParent() {
        return parent;
    }

    /**
     * Finds the block of the element.
     *
     * @return the block of the element
     */
    @Override
    public BlockElement getBlock() {
        // A block is its own block; otherwise the nearest BlockElement ancestor is returned, so a
        // non-block element must have one above it.
        if (this instanceof BlockElement) {
            return (BlockElement) this;
        }
        BranchElement parent = getParent();
        while (!(parent instanceof BlockElement)) {
            parent = parent.getParent();
        }
        return (BlockElement) parent;
    }


    public void setParent(BranchElement e) {
         parent = e;
    }

    /**
     * Linear scan of the parent's children that remembers the last element seen; it returns null
     * for the first child, for a root, or when this element is not in the list.
     */
    public Element previousSibling(){
        BranchElement parent = getParent();
        if(parent == null) return null;
        Element cell = null;
        Vector<Element> ch = parent.getChildren();
        int n = ch.size();
        for (int i = 0; i <  n ; i++ ) {
            Element e = ch.get(i);
            if(e == this ) return cell;
            cell = e;
        }
        return null;
    }

    public Style style() {
    	// The owner is reset to the current parent on every access, so a reparented element's
    	// style follows its new parent.
    	style.setOwner(parent);
        return style;
    }

    public Style getContentStyle(Document doc) {
        // Inline elements pass false to the clone and all others pass true; the clone is then
        // exchanged for the document's shared instance.
        Style s = style.cloneForContent(!(this instanceof InlineElement));
        return doc.getStyleInstance(s);
    }

    public CachedFontMetrics getFontMetrics() {
        if (fontMetrics == null) {
            String[] fontFamilyNames = style().getAttributeValues("font-family");
            String styleName = style().getAttributeValue("font-style", "normal");
            String weight = style().getAttributeValue("font-weight", "normal");
            // Shadows the style field; this int collects java.awt.Font style bits.
            int style = 0;
            if (weight.equals("bold") || weight.equals("bolder")) {
                style |= Font.BOLD;
            } else {
                try {
                    Integer i = Integer.parseInt(weight);
                    // Numeric weights count as bold only when they are a multiple of 100 above
                    // 500, so "600" to "900" are bold while "500" and "650" are not.
                    if (i % 100 == 0 && i > 500) {
                        style |= Font.BOLD;
                    }
                } catch (NumberFormatException e) {}
            }
            if (styleName.equals("italic") || styleName.equals("oblique")) {
                style |= Font.ITALIC;
            }
            float size = getFontSize();

            try {
                // On ForcedTerminationException fontMetrics stays null, so the next call tries the
                // lookup again.
                fontMetrics = document.getFontCache().getFontMetrics(fontFamilyNames, style, size, null);
            } catch (ForcedTerminationException e) { }
        }

        return fontMetrics;
    }

    public float getFontSize() {
        if(fontSize < 0)
            fontSize = Math.max(0, style().getFontSize());
        return fontSize;
    }
    
    @Override
    public float getRemBase() {
    	return getDocument().getRemBase();
    }

    public float getLineHeight() {
        if (lineHeight <= 0) {
            // Both calls fill the cached fields first; the branches below read fontSize and
            // lineHeightObj directly.
            getLineHeightObj();
            getFontSize();
            if (lineHeightObj == null || lineHeightObj == Length.UNDEFINED) {
                CachedFontMetrics cfm = getFontMetrics();
                // Without usable metrics the height falls back to 1.2 times the font size, e.g. 16
                // → 19.2.
                if (cfm == null || cfm.getFm() == null) {
                    lineHeight = getFontSize() * 1.2f;
                } else {
                    int asc = cfm.getFm().getMaxAscent();
                    int desc = cfm.getFm().getMaxDescent();
                    // With metrics, the height is the font's maximum ascent plus maximum descent.
                    lineHeight = asc + desc;
                }
            } else if (lineHeightObj == Length.NORMAL) {
                lineHeight = fontSize * 1.2f;
            } else if (lineHeightObj.isPercent()) {
            	// Percent and relative lengths are both scaled by the font size, so a value of 1.5
            	// at 16 gives 24.
            	lineHeight = lineHeightObj.value() * fontSize;
            } else if (lineHeightObj.isRelative()) {
            	lineHeight = lineHeightObj.value() * fontSize;
            } else {
                // Any other length is resolved against this element with a base of 1.
                lineHeight = lineHeightObj.computeValue(1f, this);
            }
            lineHeight = Math.max(0, lineHeight);
        }
        return lineHeight;
    }

    public Length getLineHeightObj() {
        if (lineHeightObj == null) {
            lineHeightObj = style().getLineHeightObj();
        }
        return lineHeightObj;
    }

    public Length getLogicalWidth() {
    	return style().getLengthAttributeValue("width");
	}
    

    @Override
    public HtmlTag getTag() {
        return tag;
    }

    @Override
    public String getName() {
        return tag.toString();
    }

    public List<Element> getChildren(){ return null;}

    public Element getPrevChild(Element element){ return null;}

    public void addChild(Element child){}

    public Element getChildAt(int index){ return  null;}

    public int getChildCount(){ return 0;}

    public boolean hasChildTags(){ return false;}

    @Override
    public void removeEmptyInlineChildElements() {
        // The head element and its children are never pruned.
        if(getTag() == HtmlConstants.HEAD) return;
        List<Element> chs = getChildren();
        if(chs == null ) return;
        // Iterates backwards so a removal does not shift the indices still to be visited. Only
        // childless inline children carrying neither a name nor an id are removed.
        for (int i = chs.size() - 1; i >= 0; i--) {
            Element e = chs.get(i);
            if(e instanceof InlineElement && e.getChildCount() < 1
                    && e.style().getHtmlAttribute("name") == null
                    && e.style().getHtmlAttribute("id") == null
            )
                chs.remove(i);
        }
    }

    @Override
    public List<Element> getChildrenFlow(List<Element> flow, TargetRenderContext ctx) {
        // A null list starts a new one; the same list is passed down into inline children, so they
        // append to one shared flow.
        if(flow == null) flow = new ArrayList<Element>();
        List<Element> chs = getChildren();
        if(chs == null ) return flow;
        for(Element e : chs){
            // Every child visited, at any depth, registers its href as a link and its id and name
            // as destinations, whether or not it lands in the flow itself.
            CSSValue href = e.style().getAttribute("href");
            if(href != null && ctx != null) ctx.registerLink(href.toString());
            CSSValue id = e.style().getAttribute("id");
            if(id != null && ctx != null) ctx.registerDestination(id.toString());
            CSSValue name = e.style().getAttribute("name");
            if(name != null && ctx != null) ctx.registerDestination(name.toString());
            // Inline children that are not absolutely positioned are flattened into the flow;
            // blocks, other elements and absolutely positioned inlines are added whole.
            if(e instanceof InlineElement && !e.style().isAbsPositioned()){
                ((InlineElement)e).getChildrenFlow(flow, ctx);
            } else flow.add(e);
        }
        return flow;
    }

    public boolean isLeaf() {return false; }

    @Override
    public int  getIndex(Element node) {
        // Searches from the last child down, compares by identity, and returns -1 when the node is
        // absent.
        int counter = getChildCount() - 1;
        while(counter >= 0) {
            if(getChildAt(counter) == node)
                return counter;
            counter--;
        }
        return -1; // Element not found
    }

    @Override
    public void substitutePlaceholders(String page, String total) {
        List<Element> ch = getChildren();
        if(ch == null ) return;
        int n = ch.size();
        // Delegates to each child; here no element replaces anything in itself.
        for (int i = 0; i < n; i++ ) {
            Element e = ch.get(i);
            e.substitutePlaceholders(page, total);
        }
    }

    @Override
    public void substituteTocPlaceholders(Context ctx, Map<String, String> map) {
        List<Element> ch = getChildren();
        if(ch == null ) return;
        int n = ch.size();
        for (int i = 0; i < n; i++ ) {
            Element e = ch.get(i);
            e.substituteTocPlaceholders(ctx, map);
        }
    }

     @Override
     public String toString() {
        // Renders as "<tag>" with a style attribute when the style text is non-empty, "/" when
        // there are no children and " IMPL" for implicit elements, e.g. "<br/>".
        return "<" + tag + (style != null && style.toString().length() > 0 ?
        		(" style=\"" + style.toString() + "\""): "")
            + (getChildCount() == 0 ? "/" : "") + ">" + (isImplicit() ? " IMPL" : "");
     }


    public String dump(int offset){
        StringBuilder sb = new StringBuilder();
        sb.append(toString());
        if(getChildCount() > 0){
            Element prev = null;
            for (int i = 0; i < getChildCount(); i++) {
                Element e = getChildAt(i);
                // A newline goes before each block or page break, and before a non-block that
                // follows a block.
                if(e instanceof BlockElement || e instanceof PageBreakElement || !(e instanceof BlockElement) && (prev instanceof BlockElement))
                    sb.append('\n');
                sb.append(e.dump(offset));
                // A newline also follows a page break, or a block when it is the last child.
                if(e instanceof BlockElement && (i == (getChildCount() - 1)) || e instanceof PageBreakElement)
                    sb.append('\n');
                prev = e;
            }
            // Only elements with children get a closing tag; a br adds a trailing newline either
            // way.
            sb.append("</").append(getTag()).append(">");
        }
        if(getTag() == HtmlConstants.BR)  sb.append('\n');

        return sb.toString();
    }

    /** returns the last content element above the current physical level
     *  for this element to be the last content element of 'block', it must have spanned the block only inline
	 *  @return the element determining the baseline for the line of text of this element or null
	 *  if it doesn't exist.
	 */
	public ContentElement getLastContentElementOfBlock() {
	    // Climbs from this element to the nearest block, itself included, and returns null when no
	    // block is found.
	    Element block = this;
        while (!(block instanceof BlockElement)) {
            if(block.getParent() == null) return null;
            block = block.getParent();
        }
        return ((AbstractElement)block).getLastContentElement();
	}
	
	public ContentElement getLastContentElement() {
	    // Only branch elements can hold content; others yield null.
	    if(!(this instanceof BranchElement)) return null;
	    BranchElement block = (BranchElement) this;
	    Vector<Element> chs = block.getChildren();
	    if(chs == null ) return null;
	    // Scans the children from last to first; content elements with empty text are skipped and
	    // the first non-empty one is returned.
	    for(int i = chs.size() - 1; i >= 0; i--){
	        Element e = chs.get(i);
	        if(e instanceof ContentElement){
                ContentElement ce = (ContentElement)e;
                if(ce.getContent().length() == 0)
                    continue;
                else {
                    return (ContentElement) e;
                }
            } if(e.isFloat() || e.style().isAbsPositioned()) continue;
            // Inline-like children (inline elements, any display containing "inline", footnotes)
            // are searched recursively; if one yields nothing, scanning goes on to earlier
            // siblings.
            if(e instanceof InlineElement || e.getDisplayType() != null && e.getDisplayType().toString().indexOf("inline") >= 0
                    || e instanceof FootnoteElement) {
                ContentElement res = ((AbstractElement) e).getLastContentElement();
                if (res != null) return res;
            } else return null;
        }
        return null;
	}

    /**
     * tells if the element has a non-zero-length border on any side with a non-transparent color
     *
     * @return if the Element element has a non-zero-length border on any side with a non-transparent color
    */
    public boolean hasBorders() {
        return false;
    }
    
    public BoxLengths getBorders() {
        return BoxLengths.UNDEFINED;
    }
    

    public boolean keepPhysicalUnits(){
        return false;
    }

    public LengthFactory getLengthFactory() {
        return getDocument().getLengthFactory();
    }

    public Length objectToLength(Object o, boolean keepPhysicalUnits) {
        // Integers and doubles become fixed lengths, lengths are returned as they are, AUTO
        // becomes an auto length, and anything else, null included, becomes fixed zero.
        if(o instanceof Integer) {
            return getLengthFactory().instance(Length.Type.Fixed, ((Integer) o).intValue());
        } else if(o instanceof Double) {
            return getLengthFactory().instance(Length.Type.Fixed, ((Double) o).floatValue());
        } else if(o instanceof Length) return (Length) o;
        else if(o == CSSName.AUTO) return getLengthFactory().instance(Length.Type.Auto, 0.0f);
        else return getLengthFactory().instance(Length.Type.Fixed, 0.0f);
    }

    public boolean isRelPositioned() {
        // Positioning codes: 0 static, 1 relative, 2 absolute, fixed or sticky.
        return getPositioning() == 1;
    }

    public boolean isAbsPositioned() {
         return getPositioning() == 2;
    }

    public int getPositioning(){
        int flag = 0;
        // Bit 12 marks the cached value; bits 10-11 hold the code, e.g. absolute stores (2+4)<<10
        // and later reads give 2.
        if((styleFlags >>> 10 & 0x07) == 0){

            Object positionProp = style().get("position");
            if(positionProp == CSSName.RELATIVE)  flag++;
            else if(positionProp == CSSName.ABSOLUTE || positionProp == CSSName.FIXED || positionProp == CSSName.STICKY) flag+=2;

            styleFlags |= (flag + 4) << 10;
        } else flag = (styleFlags >>> 10) & 0x03;
        return flag;
    }

    public boolean isTBRL(){
        int flag = 0;
        if(((styleFlags >>> 23) & 0x07) == 0) {
            if(style().isTBRL()) flag++;
            styleFlags |= (flag + 4) << 23;
        } else flag = (styleFlags >>> 23) & 0x01;
        return flag > 0;
    }

    /**
     * @return the value for page-break-before as CSSName or null if unset
     */
    @Override
    public CSSValue pageBreakBeforeObj() {
        return style().getAttribute("page-break-before");
    }

    /**
     * @return the value for page-break-after as CSSName or null if unset
     * */
    @Override
    public CSSValue pageBreakAfterObj() {
        return style().getAttribute("page-break-after");
    }

    @Override
    public boolean hasBothCoordinates() {
        Length l = style().getLengthAttributeValue("left");
        Length r = style().getLengthAttributeValue("right");
        Length t = style().getLengthAttributeValue("top");
        Length b = style().getLengthAttributeValue("bottom");
        // False unless at least one of left/right and at least one of top/bottom is not auto.
        if((l.isAuto() && r.isAuto()) || (t.isAuto() && b.isAuto())) return false;
        return true;
    }

    public boolean isRTL() {
        boolean flag = false;
        if(((styleFlags >>> 8) & 0x03) == 0) {
        	flag = style().isRTL();
            // Stores 2 or 3 in bits 8-9; bit 9 marks the value as cached and bit 8 holds the
            // result.
            styleFlags |= (0 + (flag ? 1 : 0) + 2) << 8;
        } else flag = ((styleFlags >>> 8) & 0x01) != 0;
        return flag;
    }

	public boolean hasRtlContent() {
		return false;
	}

    @Override
    public WhiteSpace whiteSpace() {
        if(((styleFlags >>> 13) & 0x07) == 0) {
            int flag = 0;
            WhiteSpace whiteSpace = style().whiteSpace();
            // Codes 1-6 are stored in bits 13-15; a value outside these cases leaves the bits at
            // zero, so it is looked up again on every call.
            switch (whiteSpace){
                case Normal: flag = 1; break;
                case Pre: flag = 2; break;
                case Nowrap: flag = 3; break;
                case PreWrap: flag = 4; break;
                case PreLine: flag = 5; break;
                case BreakSpaces: flag = 6; break;
                default: break;
            }
            styleFlags |= (flag << 13);
            return whiteSpace;
        } else {
            int flag = (styleFlags >>> 13) & 0x07;
            // Decodes the cached code back to the enum; an unmatched code falls through to Normal.
            switch (flag){
                case 1: return WhiteSpace.Normal;
                case 2: return WhiteSpace.Pre;
                case 3: return WhiteSpace.Nowrap;
                case 4: return WhiteSpace.PreWrap;
                case 5: return WhiteSpace.PreLine;
                case 6: return WhiteSpace.BreakSpaces;
            }
        }
        return WhiteSpace.Normal;
    }

    @Override
    public TextAlign textAlign() {
        if(((styleFlags >>> 16) & 0x0F) == 0) {
            int flag = 0;
            TextAlign whiteSpace = style().textAlign();
            // Codes 1-8 are stored in bits 16-19, e.g. Center stores 6<<16; zero stays reserved
            // for "not cached".
            switch (whiteSpace){
                case Unset: flag = 1; break;
                case Start: flag = 2; break;
                case End: flag = 3; break;
                case Left: flag = 4; break;
                case Right: flag = 5; break;
                case Center: flag = 6; break;
                case Justify: flag = 7; break;
                case MatchParent: flag = 8; break;
                default: break;
            }
            styleFlags |= (flag << 16);
            return whiteSpace;
        } else {
            int flag = (styleFlags >>> 16) & 0x0F;
            switch (flag){
                case 1: return TextAlign.Unset;
                case 2: return TextAlign.Start;
                case 3: return TextAlign.End;
                case 4: return TextAlign.Left;
                case 5: return TextAlign.Right;
                case 6: return TextAlign.Center;
                case 7: return TextAlign.Justify;
                case 8: return TextAlign.MatchParent;
            }
        }
        return TextAlign.Unset;
    }



    @Override
    public TextAlign textAlign(TextAlign def) {
        TextAlign textAlign = textAlign();
        // Lets callers supply their own default where the style leaves alignment unset.
        if(textAlign == TextAlign.Unset) return def;
        else return textAlign;
    }

    @Override
    public Floating getFloat() {
        if(((styleFlags >> 20) & 0x07) == 0) {
            int flag = 0;
            Floating whiteSpace = style().getFloat();
            // Codes 1-5 are stored in bits 20-22; zero means not cached yet.
            switch (whiteSpace){
                case None: flag = 1; break;
                case Left: flag = 2; break;
                case Right: flag = 3; break;
                case InlineStart: flag = 4; break;
                case InlineEnd: flag = 5; break;
            }
            styleFlags |= (flag << 20);
            return whiteSpace;
        } else {
            int flag = (styleFlags >> 20) & 0x07;
            switch (flag){
                case 1: return Floating.None;
                case 2: return Floating.Left;
                case 3: return Floating.Right;
                case 4: return Floating.InlineStart;
                case 5: return Floating.InlineEnd;
            }
        }
        return Floating.None;
    }

    @Override
    public boolean isFloat() {
        Floating o = getFloat();
        // Left, right, inline-start and inline-end all count as floating; only None does not.
        if(o == Floating.Left || o == Floating.Right) return true;
        else {
            if (o == Floating.InlineStart) return true;
            else if (o == Floating.InlineEnd) return true;
            else return false;
        }
    }
    
    public int getTextDecorationType() {
		if (( styleFlags & 0x0F) == 0)  {
			int result = style().getTextDecorationType();
			// Adding 8 sets bit 3 as the cached marker and keeps the style's type in bits 0-2,
			// e.g. type 3 stores 11 and reads back 3.
			styleFlags |= result + 8;
		}
		return styleFlags & 0x07;
    }
    
    public int getWordBreakType() {
        int flag = 0;
        if (((styleFlags >>> 26) & 0x1F) == 0)  {
            String wordBreak = style().wordBreak();
            if (wordBreak != null) {
                // Flag bits: 1 break-all, 2 keep-all, 4 overflow-wrap break-word, 8 word-wrap
                // break-word.
                if ("break-all".equalsIgnoreCase(wordBreak)) flag++;
                else if ("keep-all".equalsIgnoreCase(wordBreak)) flag += 2;
            }

            String overflowWrap = style().overflowWrap();
            flag |= "break-word".equalsIgnoreCase(overflowWrap) ? 4 : 0;

            String wordWrap = style().wordWrap();
            flag |= "break-word".equalsIgnoreCase(wordWrap) ? 8 : 0;

            // Adding 16 sets bit 30 as the marker; e.g. keep-all with overflow-wrap break-word
            // gives flag 6, stored as 22<<26, and later reads return 6.
            styleFlags |= (flag + 16L) << 26;
        } else flag = (styleFlags >>> 26) & 0x0F;
        return flag;
    }

    public String wordBreak() {
        int flag = getWordBreakType();
        // break-all is tested first, so it wins if both word-break bits were set.
        if((flag & 1) != 0) return "break-all";
        if((flag & 2) != 0) return "keep-all";

        return "normal";
    }

    public String overflowWrap() {
        if((getWordBreakType() & 4) != 0) return "break-word";
        return "normal";
    }

    public String wordWrap() {
        if((getWordBreakType() & 8) != 0) return "break-word";
        return "normal";
    }

    public int getTextTransformType() {
        int flag = 0;
        if (((styleFlags >>> 4) & 0x0F) == 0)  {
            String transform = style().textTransform();
            if (transform != null) {
                if ("uppercase".equalsIgnoreCase(transform)) flag++;
                else if ("lowercase".equalsIgnoreCase(transform)) flag += 2;
                else if ("capitalize".equalsIgnoreCase(transform)) flag += 4;
            }

            // Transform codes 1 uppercase, 2 lowercase, 4 capitalize sit in bits 4-6; adding 8
            // sets bit 7 as the marker.
            styleFlags |= (flag + 8) << 4;
        } else flag = (styleFlags >> 4) & 0x07;
        return flag;
    }

    public String getTextTransform() {
        // Fills the cache first, so the bits read below are always computed.
        if (((styleFlags >> 4) & 0x0F) == 0) getTextTransformType();
        int transform = (styleFlags >> 4) & 0x07;
        if(transform > 0) {
            if((transform & 1) != 0) return  "uppercase";
            if((transform & 2) != 0) return  "lowercase";
            if((transform & 4) != 0) return  "capitalize";
        }

        return "normal";
    }

}
