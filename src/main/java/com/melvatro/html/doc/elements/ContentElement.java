/*
 * Holds one run of text inside a parent element and prepares it for layout. The constructor
 * handles attachments, splits text that mixes language groups into several sibling elements, and
 * otherwise applies text-transform and white-space rules, bidi reordering and a fallback for four
 * characters the font cannot show. Text that ends up empty is removed from the parent and leaves
 * originalContent null, which trimTrailingWhitespace relies on. originalContent keeps the prepared
 * text so page, total and table-of-contents placeholders can be substituted again on each pass;
 * widths and positions are cleared whenever content changes. Static helpers decide line-break
 * opportunities and collapse whitespace.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.fonts.CachedFontMetrics;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.bidi.BidiText;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.util.BoxLengths;
import com.melvatro.html.parser.HtmlConstants;
import com.melvatro.html.parser.HtmlTag;
import com.melvatro.util.Base;
import com.melvatro.util.Util;

import java.util.Map;

public final class ContentElement extends LeafElement {

    public static final String TOC_NR_PLACEHOLDER = "XxYy84";

    private String content;
    public final String originalContent;
    private boolean rtlContent;

    /**
     * Per-character measurements derived from content; set to null whenever content is replaced so
     * they are computed afresh.
     */
    public float[] widths;
    public int[] positions;

    public ContentElement(BranchElement parent, HtmlTag tag, String text, Document document, ContentElement prevContent) {
        super(parent, parent.getContentStyle(document), tag, document);

        // Attachment text is kept exactly as given, without whitespace or bidi processing.
        if (parent.getTag() == HtmlConstants.ATTACHMENT) {
            content = text;
            originalContent = text;
            return;
        }

        boolean rtl = FontCache.isRtlScript(text);
        // Text mixing language groups is not kept here: the parent's last child is dropped and one
        // ContentElement is built per part, each chained to the previous part, while this object
        // keeps only originalContent.
        if (FontCache.hasMultipleLanguageGroups(text, rtl)) {
            parent.removeLastChild();
            FontCache.Substring[] parts = FontCache.splitStringByLanguageGroups(text, rtl);
            for (FontCache.Substring part : parts) {
                prevContent = new ContentElement(parent, HtmlConstants.CONTENT, part.text, document, prevContent);
            }
            originalContent = text;
            return;
        }

        content = applyTextTransform(text);
        boolean prevEndsWithASpace;
        if (prevContent != null) {
            String pcont = prevContent.getContent();
            // A previous run ending in whitespace suppresses this run's leading whitespace, except
            // when that run was right-to-left.
            if ((pcont != null) && (pcont.length() > 0) && Character.isWhitespace(pcont.charAt(pcont.length() - 1))
                    && !prevContent.hasRtlContent()) {
                prevEndsWithASpace = true;
            } else {
                prevEndsWithASpace = false;
            }
        } else {
            // At the start of a block leading whitespace is treated as already preceded by a
            // space, so it gets dropped.
            prevEndsWithASpace = true; // start of BlockElement
        }
        processWhitespaces(prevEndsWithASpace);

        // Text that collapses to nothing is removed from the parent; the null originalContent
        // marks this later.
        if (getContent().length() == 0) {
            parent.removeLastChild();
            this.originalContent = null;
            return;
        }

        rtlContent = rtl;
        if (rtlContent || getBlock().isRTL()) {
            getBlock().setHasRtlContent(true);

            // Any RTL text, or any text in an RTL block, is reordered by BidiText and the block is
            // flagged as holding RTL content.
            BidiText bidi = new BidiText(content, rtlContent);
            content = bidi.getProcessedText();

            if (rtlContent) {
                // Right-to-left text is then reversed character by character, so "abc" becomes
                // "cba".
                int len = content.length();
                char[] ct = new char[len];
                for (int i = 0; i < len; i++) {
                    ct[i] = content.charAt(len - i - 1);
                }
                content = new String(ct);
            }
        }

        boolean hasCedilla = false;
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (c == 0x218 || c == 0x219 || c == 0x21a || c == 0x21b) {
                hasCedilla = true;
                break;
            }
        }
        if (hasCedilla) {
            CachedFontMetrics fm = getFontMetrics();
            // The four checked characters are only replaced when the chosen font cannot display
            // the text; the metrics are then looked up again for the new text.
            if (!fm.canDisplay(content)) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < content.length(); i++) {
                    char c = content.charAt(i);
                    switch (c) {
                        case 0x218:
                            sb.append((char) 0x15e); // S with cedilla
                            break;
                        case 0x219:
                            sb.append((char) 0x15f); // s with cedilla
                            break;
                        case 0x21a:
                            sb.append((char) 0x162); // T with cedilla
                            break;
                        case 0x21b:
                            sb.append((char) 0x163); // t with cedilla
                            break;
                        default:
                            sb.append(c);
                    }
                }
                content = sb.toString();
                fontMetrics = null;
                fontMetrics = getFontMetrics();
            }
        }
        this.originalContent = content;
    }

    @Override
    public BoxLengths getBorders() {
        return getParent().getBorders();
    }

    @Override
    public CachedFontMetrics getFontMetrics() {

        if (fontMetrics == null) {
            String fontFamilyNames[] = style().getAttributeValues("font-family");
            String styleName = style().getAttributeValue("font-style", "normal");
            String weight = style().getAttributeValue("font-weight", "normal");
            // Style bits: 1 for bold and 2 for italic, combined with OR.
            int style = 0;
            if (weight.equals("bold") || weight.equals("bolder")) {
                style |= 1;
            } else {
                try {
                    Integer i = Integer.parseInt(weight);
                    // A numeric weight is bold only if it is a multiple of 100 above 500: 600 and
                    // 700 are bold, 500 and 650 are not; unparsable values stay normal.
                    if (((i % 100) == 0) && (i > 500)) {
                        style |= 1;
                    }
                } catch (NumberFormatException e) {
                }
            }
            if (styleName.equals("italic") || styleName.equals("oblique")) {
                style |= 2;
            }

            float size = getFontSize();
            try {
                // Any failure is logged and fontMetrics stays null, so the next call tries again.
                fontMetrics = getDocument().getFontCache().getFontMetrics(fontFamilyNames, style, size, content);
            } catch (Throwable e) {
                getDocument().getFontCache().log(Base.LOG_FONTS,"getFontMetrics() terminated: "+e.getMessage());
            }
        }
        return fontMetrics;
    }

    @Override
    public String toString() {
        return "ContentElement [" + content + "] " + style().toString();
    }

    public boolean hasVisibleContent() {
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (!Character.isWhitespace(c)) {
                return true;
            }
        }
        return false;
    }

    public Color getColor() {
        return style().getColorAttributeValue("color", Color.getColor("black"));
    }

    public Color getBackgroundColor() {
        return style().getColorAttributeValue("background-color", null);
    }

    @Override
    public Style.WhiteSpace whiteSpace() {
        return getParent().whiteSpace();
    }

    public static boolean allowedBreakAfter(char c, char next) {
        // A zero character never allows a break.
        if (c == 0) {
            return false;
        }
        // A break is always allowed before whitespace, even after an opening bracket or quote.
        if (Character.isWhitespace(next)) {
            return true;
        }
        if ((c == '"') || (c == '(') || (c == '<') || (c == '\'') || (c == '{') || (c == '[')) {
            return false;
        }
        // no break before a non-breaking space
        if (((c == ',') || (c == '.') || (c == '-') || (c == ':') || (c == '/') || (c == '\\')) && (next == 0xa0)) {
            return false;
        }
        // No break before a narrow no-break space or a zero-width no-break space, nor before a
        // digit, so "-5" stays together.
        if ((next == 0x202F) || (next == 0xFEFF)) {
            return false;
        }
        if (Character.isDigit(next)) {
            return false;
        }
        // Otherwise only a hyphen, slash, backslash, brace or bracket allows a break after it; for
        // example "-" before "a" does.
        return (c == '-') || (c == '/') || (c == '\\') || (c == '{') || (c == '[');
    }

    public static String suppressWhitespaces(String content, boolean pre, boolean suppressLeadingWhitespaces) {
        if (content.length() < 1) {
            return content;
        }
        // Preformatted text keeps its spacing: each tab becomes one space and leading whitespace
        // is cut only on request.
        if (pre) {
            if (content.indexOf('\t') >= 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < content.length(); i++) {
                    char ch = content.charAt(i);
                    if (ch == '\t') {
                        sb.append(' ');
                    } else {
                        sb.append(ch);
                    }
                }
                content = sb.toString();
            }
            if (suppressLeadingWhitespaces) {
                int cut = content.length();
                for (int i = 0; i < content.length(); i++) {
                    char ch = content.charAt(i);
                    if (!Character.isWhitespace(ch)) {
                        cut = i;
                        break;
                    }
                }
                if (cut > 0) {
                    content = content.substring(cut);
                }
                return content;
            }
            return content;
        }
        // Collapses each whitespace run to one space, keeping ideographic space 0x3000 as a word
        // character; for example "  a  b " becomes " a b ", or "a b " when leading whitespace is
        // suppressed.
        StringBuilder sb = new StringBuilder(content.length());
        boolean changed = false;
        int lastWS = -1;
        boolean inWord = false;
        for (int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);
            if ((ch != 0x3000) &&  Character.isWhitespace(ch)) {
                if ((ch != 0x3000) &&  Character.isWhitespace(ch)) {
                    // whitespace: collapse the run into a single space
                    changed = true;
                    if (i == 0) {
                        if (!suppressLeadingWhitespaces) {
                            sb.append(' ');
                        }
                    } else {
                        if (inWord) {
                            // Words are copied in one piece from lastWS when the whitespace after
                            // them is reached.
                            sb.append(content.substring(lastWS, i)).append(' ');
                        }
                        inWord = false;
                    }
                }
            } else {
                // we are within a word, now
                if (!inWord) {
                    lastWS = i;
                    inWord = true;
                }
            }
        }
        // Input made only of whitespace becomes one space, or the empty string when leading
        // whitespace is suppressed.
        if (lastWS < 0) {
            if (suppressLeadingWhitespaces) {
                return "";
            }
            return " ";
        }
        // Unchanged input is returned as the same string without rebuilding.
        if (!changed) {
            return content;
        }
        if (inWord) {
            sb.append(content.substring(lastWS));
        }
        return sb.toString();
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public int getNestedContentLength() {
        return content == null ? 0 : content.trim().length();
    }

    @Override
    public void substitutePlaceholders(String page, String total) {
        // Substitution always starts from originalContent, so the page and total placeholders can
        // be filled again for each page.
        content = Util.replaceString(originalContent, "$[page]", page);
        content = Util.replaceString(content, "$[total]", total);
        widths = null;
        positions = null;
    }

    @Override
    public void substituteTocPlaceholders(Context ctx, Map<String, String> map) {
        String href = style().getAttributeValue("href", null);
        // Only links to a fragment in the same document are handled; bm is the fragment without
        // the leading hash.
        if (href != null && href.startsWith("#")) {
            String bm = href.substring(1);
            if (ctx.isDocx()) {
                String val = map.get(bm);
                // DOCX output gets a pageref field holding both the bookmark and the looked-up
                // value, RTF a field with the bookmark only, and other targets the value itself.
                content = Util.replaceString(originalContent, TOC_NR_PLACEHOLDER, "$[pageref "+bm+":"+val+" pageref]$");
            } else if (ctx.isRtf()) {
                content = Util.replaceString(originalContent, TOC_NR_PLACEHOLDER, "$[pageref "+bm+" pageref]$");
            } else {
                String val = map.get(bm);
                content = Util.replaceString(originalContent, TOC_NR_PLACEHOLDER, val);
            }
            widths = null;
            positions = null;
        }
    }

    private String applyTextTransform(String content) {
        String processedContent = content;
        int transform = getParent().getTextTransformType();
        // Bit 1 (uppercase) wins over bit 2 (lowercase), which wins over bit 4 (capitalize).
        if (transform > 0) {
            if ((transform & 1) != 0) {
                processedContent = content.toUpperCase();
            } else if ((transform & 2) != 0) {
                processedContent = content.toLowerCase();
            } else if ((transform & 4) != 0) {
                StringBuilder result = new StringBuilder();
                for (int i = 0; i < content.length(); i++) {
                    char c = content.charAt(i);
                    // A letter is capitalised when it starts the text or follows a non-letter, so
                    // "hello-world 2x" becomes "Hello-World 2X".
                    if (((i == 0) || !Character.isLetter(content.charAt(i - 1))) && Character.isLetter(c)) {
                        result.append(Character.toUpperCase(c));
                    } else {
                        result.append(c);
                    }
                }
                processedContent = result.toString();
            }
        }
        return processedContent;
    }

    private void processWhitespaces(boolean prevEndsWithASpace) {
        boolean skipRepeatingWhitespaces = true;
        boolean skipLineBreaks = true;
        // Pre keeps repeated spaces and line breaks; pre-wrap does too and also keeps leading
        // whitespace; pre-line keeps line breaks and leading whitespace but collapses spaces;
        // nowrap and the rest collapse everything.
        Style.WhiteSpace whitespace = whiteSpace();
        if (whitespace == Style.WhiteSpace.Pre) {
            skipRepeatingWhitespaces = false;
            skipLineBreaks = false;
        } else if (whitespace != Style.WhiteSpace.Nowrap) {
            if (whitespace == Style.WhiteSpace.PreWrap) {
                skipRepeatingWhitespaces = false;
                skipLineBreaks = false;
                prevEndsWithASpace = false;
            } else if (whitespace == Style.WhiteSpace.PreLine) {
                skipLineBreaks = false;
                prevEndsWithASpace = false;
            }
        }
        boolean textAreaCleanup = false;
        // In a textarea the first newline and all text before it are dropped.
        if (getParent() instanceof TextareaElement) {
            textAreaCleanup = true;
            prevEndsWithASpace = false;
        }
        StringBuilder result = new StringBuilder();
        boolean prev = prevEndsWithASpace;
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            // While prev is set, whitespace is skipped; a newline survives only when line breaks
            // are kept and it is not the first character.
            if (prev) {
                if (c == '\n') {
                    if (textAreaCleanup) {
                        textAreaCleanup = false;
                        result.setLength(0);
                        continue;
                    }
                    if (skipLineBreaks || (i == 0)) {
                        continue;
                    }
                } else {
                    if ((c != 0x3000) && Character.isWhitespace(c)) {
                        continue;
                    }
                }
            }
            if ((c == '\n') && textAreaCleanup) {
                textAreaCleanup = false;
                result.setLength(0);
                continue;
            }
            if ((c == 0x3000) || !Character.isWhitespace(c)) {
                textAreaCleanup = false;
                prev = false;
            } else {
                // Kept newlines stay newlines; every other whitespace character becomes a plain
                // space.
                if ((c == '\n') && !skipLineBreaks) {
                    c = '\n';
                } else {
                    c = ' ';
                }
                // In collapsing modes a whitespace character makes the following whitespace be
                // skipped.
                prev = skipRepeatingWhitespaces;
            }
            result.append(c);
        }
        content = result.toString();
    }

    public void trimTrailingWhitespace(Element follower, boolean force) {
        // An element emptied in the constructor passes the trim on to its parent's last content
        // element.
        if (originalContent == null) {
            ContentElement ce = getParent().getLastContentElement();
            if (ce != null) {
                ce.trimTrailingWhitespace(follower, force);
            }
            return;
        }
        Style.WhiteSpace pre = whiteSpace();
        if ((pre == Style.WhiteSpace.Pre) || (pre == Style.WhiteSpace.PreWrap)) {
            return;
        }
        if (!force) {
            // Unless forced, the trim is skipped when the follower has a display type of its own.
            if (follower != null && follower.getDisplayType() != null) {
                return;
            }
        }
        // At most one trailing whitespace character is removed per call.
        if ((content != null) && (content.length() > 0) && Character.isWhitespace(content.charAt(content.length() - 1))) {
            content = content.substring(0, content.length() - 1);
        }
    }

    private boolean maySuppressLeadingWhitespaces() {

        Element e = null;

        Element current = this;
        // Climbs ancestors until one has a child before the current node; reaching a block
        // ancestor first means this text starts a block line.
        BranchElement be = getParent();
        while (be != null) {
            e = be.getPreviousChild(current);
            if (e != null) {
                break;
            }
            if (be.getTag().isBlock()) {
                return Boolean.TRUE;
            }
            current = be;
            be = be.getParent();
        }

        // No earlier sibling, a block sibling or a line break all mean leading whitespace may be
        // dropped.
        if ((be == null) || (e == null) || e.getTag().isBlock()) {
            return Boolean.TRUE;
        }
        if (e instanceof LineBreakElement) {
            return Boolean.TRUE;
        }
        String co = e.getContent();
        boolean found = (co != null) && (co.length() > 0);
        // Steps back over siblings with no text until one with content is found, stopping at a
        // block.
        while ((!found) && (null != (e = be.getPreviousChild(e)))) {
            if (e.getTag().isBlock()) {
                return Boolean.TRUE;
            }
            co = e.getContent();
            found = (co != null) && (co.length() > 0);
        }
        if ((e == null) || (co == null) || (co.length() == 0)) {
            return Boolean.TRUE;
        }
        // Leading whitespace may be dropped only if the nearest earlier text ends in whitespace.
        char ch = co.charAt(co.length() - 1);
        if (Character.isWhitespace(ch)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    @Override
    public boolean hasRtlContent(){
        return rtlContent;
    }

    @Override
    public String dump(int mode) {
        return getContent();
    }
}
