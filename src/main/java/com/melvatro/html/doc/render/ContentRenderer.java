/*
 * Measures a run of text for line layout, splits it into line-sized portions, and writes it to
 * RTF-family outputs. initWidths builds a per-element table of token widths and start offsets on a
 * ContentElement, which getMinWidthFrom and getTokenWidth then read. getPortion reads that table
 * directly without building it, so it uses the table only if an earlier call filled it, and
 * otherwise splits the text on spaces. getPortion returns a StringRenderer describing the slice
 * that fits and the offset where the next slice continues. render hands non-RTF contexts to the
 * base class; for RTF and DOCX it opens destinations, hyperlinks, decoration, colours and
 * direction groups around the text and closes them afterwards.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CSSName;
import com.melvatro.css.CSSValue;
import com.melvatro.fonts.CachedFontMetrics;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.elements.AbstractElement;
import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.RtfRenderContext;
import com.melvatro.html.doc.render.to.TargetRenderContext;

import java.io.IOException;
import java.util.StringTokenizer;

public class ContentRenderer extends Renderer {

    public ContentRenderer(Element element, boolean useAwt) {
        super(element);
    }

    @Override
    public String toString() {
        return '[' + element.getContent() + ']';
    }

    @Override
    public int getMinWidth(float base) {
        // The minimum width over the whole text is the minimum width counted from offset 0.
        return getMinWidthFrom(0, base);
    }

    public boolean isBlank() {
        // Whitespace-only content counts as blank; getContent must return non-null here because
        // trim is called on it directly.
        return "".equals(element.getContent().trim());
    }

    /**
     * Fills ce.widths and ce.positions as parallel arrays holding the measured width and start
     * offset of each breakable token; the arrays are built once per element and left null when the
     * text breaks by character or not at all.
     */
    public void initWidths() {
        if (!(element instanceof ContentElement)) {
            return;
        }
        ContentElement ce = (ContentElement)element;
        // A non-null widths array means the table already exists, including the single-entry table
        // that getMinWidthFrom writes for pre and nowrap text.
        if (ce.widths != null) {
            return;
        }

        String content = element.getContent();
        if (content==null || content.length()==0) {
            return;
        }

        CachedFontMetrics fm = element.getFontMetrics();
        if (fm==null) {
            return;
        }

        // Without a parent renderer, measurement falls back to AWT metrics.
        boolean useAwt = getParent()==null ? true : getParent().isUseAwt();

        Style.WhiteSpace whitespace = element.whiteSpace();
        boolean breakWord =  "break-word".equals(((AbstractElement) element).wordWrap()) || "break-word".equals(((AbstractElement) element).overflowWrap());
        String wordBreakProp = ((AbstractElement) element).wordBreak();
        boolean breakAll = "break-all".equals(wordBreakProp);
        boolean keepAll = "keep-all".equals(wordBreakProp);

        // Pre and nowrap text never breaks at spaces, and break-word or break-all (unless
        // word-break is keep-all) may break between any characters, so no token table is built and
        // widths stays null.
        if (whitespace==Style.WhiteSpace.Pre || whitespace==Style.WhiteSpace.Nowrap || (!keepAll && (breakWord || breakAll))) {
            return;
        }

        // StringTokenizer with default delimiters splits on space, tab, newline, carriage return
        // and form feed.
        StringTokenizer st = new StringTokenizer(content);
        int size = st.countTokens();
        // p assumes each token is followed by exactly one separator, so offsets are exact only for
        // single-separated text: in "ab  cd" the second token gets offset 3 although it starts at
        // 4.
        int p = 0;
        ce.widths = new float[size];
        ce.positions = new int[size];
        for (int i=0;i<size;i++) {
            if (!st.hasMoreTokens()) {
                break;
            }
            String s = st.nextToken();
            // Tokens longer than 10 characters with a slash after the first character are split
            // into slash-ended pieces that can each start a line; "/usr/local/bin" has its first
            // slash at index 0 and stays whole.
            if (s.length()>10 && s.indexOf('/') > 0) {
                // long slash-separated tokens (paths, URLs) may break after each slash
                StringTokenizer st2 = new StringTokenizer(s, "/");
                int n = st2.countTokens();
                // The arrays grow by n-1 entries, and the entries before i are copied over;
                // raising size also lengthens the outer loop.
                size += n-1;
                float[] t = new float[size];
                int[] u = new int[size];
                for (int j=0;j<i;j++) {
                    t[j] = ce.widths[j];
                    u[j] = ce.positions[j];
                }
                ce.widths = t;
                ce.positions = u;

                while (st2.hasMoreTokens()) {
                    s = st2.nextToken();
                    ce.widths[i] = fm.getStringWidth(s + '/', useAwt);
                    ce.positions[i] = p;
                    // Each piece advances p by its length plus the slash: "abc/defghijk/x" at
                    // offset 0 gives pieces at 0, 4 and 13, leaving p at 15, where the next token
                    // starts after one space.
                    p += s.length() + 1;
                    i++;
                }
                // The while loop has already stepped i past the last piece, and the outer for loop
                // increments it again, so one step is taken back.
                i--;
            }   else {
                ce.widths[i] = fm.getStringWidth(s, useAwt);
                ce.positions[i] = p;
                p += s.length() + 1;
            }
        }
    }

    /**
     * Returns the widest unbreakable unit starting at or after pos, rounded up to whole units.
     */
    @Override
    public int getMinWidthFrom(int pos, float base) {
        String content = element.getContent();
        if (content==null || content.length()==0 || pos>=content.length()) {
            return 0;
        }

        CachedFontMetrics fm = element.getFontMetrics();
        if (fm==null) {
            return 0;
        }

        boolean useAwt = getParent()==null ? true : getParent().isUseAwt();

        // Elements without a token table are measured on every token of the whole content,
        // regardless of pos and white-space settings.
        if (!(element instanceof ContentElement)) {
            float res = 0;
            StringTokenizer st = new StringTokenizer(content);
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                if (s.length()>10 && s.indexOf('/') > 0) {
                    StringTokenizer st2 = new StringTokenizer(s, "/");
                    while (st2.hasMoreTokens()) {
                        s = st2.nextToken();
                        res = Math.max(res, fm.getStringWidth(s + '/', useAwt));
                    }
                } else {
                    res = Math.max(res, fm.getStringWidth(s, useAwt));
                }
            }
            return (int)Math.ceil(res);
        }

        Style.WhiteSpace whitespace = element.whiteSpace();
        boolean breakWord = "break-word".equals(element.style().getAttributeValue("overflow-wrap", null));
            breakWord |= "break-word".equals(element.style().getAttributeValue("word-wrap", null));
        String wordBreakProp = ((AbstractElement) element).wordBreak();
        boolean breakAll = "break-all".equals(wordBreakProp);
        boolean keepAll = "keep-all".equals(wordBreakProp);

        // Text that may break between any characters needs only the width of one character,
        // estimated with the glyph "w".
        if (whitespace!=Style.WhiteSpace.Pre && whitespace!=Style.WhiteSpace.Nowrap && !keepAll && (breakWord || breakAll)) {
            return (int)Math.ceil(fm.getStringWidth("w", useAwt));
        }

        float res = 0;
        ContentElement ce = (ContentElement)element;
        // Pre and nowrap text is one unbreakable unit, cached as a single entry at offset 0
        // whatever pos is; because this writes widths, initWidths later returns early for this
        // element.
        if (whitespace == Style.WhiteSpace.Pre || whitespace == Style.WhiteSpace.Nowrap) {
            if (ce.widths==null) {
                ce.widths = new float[1];
                ce.widths[0] = fm.getStringWidth(content, useAwt);
                ce.positions = new int[1];
                ce.positions[0] = 0;
            }
            res = ce.widths[0];
        } else {
            initWidths();
            // Only tokens that start at pos or later count, so a token that pos falls inside is
            // ignored.
            for (int i=0;i<ce.positions.length;i++) {
                if (ce.positions[i]>=pos) {
                    res = Math.max(res, ce.widths[i]);
                }
            }
        }
        return (int)Math.ceil(res);
    }

    /**
     * Returns the width of the token at pos plus one trailing space, or the width from pos to the
     * next token when pos falls inside a token.
     */
    public int getTokenWidth(int pos, boolean useAwt) {
        if (pos < 0) {
            return 0;
        }
        float[] widths = null;
        int[] positions = null;
        if (element instanceof ContentElement) {
            ContentElement ce = (ContentElement)element;
            initWidths();
            widths = ce.widths;
            positions = ce.positions;
        }
        float space_width = stringWidth(" ", useAwt);
        if (widths!=null && positions!=null) {
            for (int i=0;i<positions.length;i++) {
                // Pos inside token i is measured up to the next token's start, which includes the
                // separator: in "hello world" with positions [0,6], pos 2 measures "llo ".
                if (i < positions.length - 1 && positions[i] < pos && positions[i + 1] > pos) {
                    String content = element.getContent();
                    CachedFontMetrics fm = element.getFontMetrics();
                    return (int) Math.ceil(fm.getStringWidth(content.substring(pos, positions[i + 1]), useAwt));
                }   else if (positions[i]==pos) {
                    // At an exact token start the cached width is used, plus a space width except
                    // for the last token.
                    return (int)Math.ceil(widths[i] + (i == widths.length - 1 ? 0 : space_width));
                }
            }
            // A pos inside or after the last token, or before the first one, matches no case and
            // gives 0.
            return 0;
        }
        // Without a table, the scan from pos skips leading spaces and collects characters up to
        // the next space.
        String content = element.getContent();
        if (pos < 0 || content==null || content.length()==0 || pos>=content.length()) {
            return 0;
        }

        StringBuilder buf = new StringBuilder();
        for (int i=pos;i<content.length();i++) {
            char ch = content.charAt(i);
            if (ch==' ') {
                if (buf.length() > 0) {
                    break;
                }
            }   else {
                buf.append(ch);
            }
        }

        CachedFontMetrics fm = element.getFontMetrics();
        float res = fm.getStringWidth(buf.toString(), useAwt);
        return (int)Math.ceil(res);
    }

    @Override
    public RStatus layout(ReflowPhase phase) {
        // No layout work happens here; breaking the text into lines goes through getPortion.
        return RStatus.OK;
    }

    /**
     * A missing element or missing metrics gives width 0, so every string then appears to fit.
     */
    private float stringWidth(String str, boolean useAwt) {
        if (element==null || element.getFontMetrics()==null) {
            return 0;
        }
        return element.getFontMetrics().getStringWidth(str, useAwt);
    }

    /**
     * -1 means no id has been assigned yet; getID fills it in on first use.
     */
    protected int id = -1;

    /**
     * Finds the longest slice starting at fromPos that fits availableSpace: a fast path takes the
     * whole rest, then a token-based estimate picks a prefix and a character scan decides the
     * break; the result carries start, end, continuation offset, width, last-token and line-break
     * flags.
     */
    public StringRenderer getPortion(RowRenderer row, int fromPos, float availableSpace, boolean skipLeadingWhitespaces, Context context) {

        boolean useAwt = context.usesAwt();

        boolean breakWord =  "break-word".equals(((AbstractElement) element).wordWrap()) || "break-word".equals(((AbstractElement) element).overflowWrap());
        String wordBreakProp = ((AbstractElement) element).wordBreak();
        boolean breakAll = "break-all".equals(wordBreakProp);

        boolean nowrap = false;
        Style.WhiteSpace whitespace = element.whiteSpace();
        // Pre keeps leading spaces and disables wrapping, nowrap only disables wrapping, and
        // pre-wrap and pre-line keep leading spaces but still wrap.
        if (whitespace == Style.WhiteSpace.Pre) {
           skipLeadingWhitespaces = false;
           nowrap = true;
        }   else if (whitespace == Style.WhiteSpace.Nowrap) {
           nowrap = true;
        }   else if (whitespace == Style.WhiteSpace.PreWrap) {
           skipLeadingWhitespaces = false;
        }   else if (whitespace == Style.WhiteSpace.PreLine) {
           skipLeadingWhitespaces = false;
        }

        String result = null;
        float portionWidth = 0;
        int breakPos = 0;

        String content = element.getContent();
        int contentLength = content.length();

        // Starting at or past the end yields an empty portion flagged as the last token.
        if (fromPos >= contentLength) {
            return new StringRenderer(element, getParent(), row, contentLength, contentLength, contentLength, portionWidth, true, false);
        }
        char[] str = content.toCharArray();

        // Only the ' ' character is skipped, not tabs or newlines.
        if (skipLeadingWhitespaces) {
            for (int i=fromPos;i<str.length;i++) {
                char ch = str[i];
                if (ch!=' ') {
                    break;
                }
                fromPos++;
            }
        }

        float[] widths = null;
        int[] positions = null;
        if (element instanceof ContentElement) {
            ContentElement ce = (ContentElement)element;
            widths = ce.widths;
            positions = ce.positions;
        }
        boolean exceeded_space = false;
        float space_width = stringWidth(" ", useAwt);
        // Token widths plus spaces are summed from fromPos; once the rounded total reaches the
        // space, the rest cannot fit whole, so the fast path is skipped. For widths [30,40], space
        // 5 and available 70, the totals are 35 and then 75. Starting inside a token stops the sum
        // early without setting the flag.
        if (widths!=null && positions!=null) {
            float width = 0;
            for (int i=0; i<widths.length; i++) {
                if (i < widths.length - 1 && positions[i] < fromPos && positions[i + 1] > fromPos) {
                    break;
                }
                if (positions[i] >= fromPos) {
                    width += widths[i] + (i == widths.length - 1 ? 0 : space_width);
                    if (Math.ceil(width) >= availableSpace) {
                        exceeded_space = true;
                        break;
                    }
                }
            }
        }
        String remaining = null;
        if (!exceeded_space) {
            remaining = content.substring(fromPos);
            float strWidth = (float)Math.ceil(stringWidth(remaining, useAwt));
            // The whole rest is taken when it fits and holds no soft hyphen; if it contains a
            // newline, the portion ends at the newline, continues after it and is flagged as a
            // line break.
            if (strWidth <= availableSpace && remaining.indexOf((char)173) < 0 ) {
                int idx = remaining.indexOf('\n');
                if (idx >= 0) {
                    return new StringRenderer(element, getParent(), row, fromPos, fromPos + idx, fromPos + idx + 1, (float) Math.ceil(stringWidth(remaining.substring(0, idx),   useAwt)), false, true);
                }
                return new StringRenderer(element, getParent(), row, fromPos, str.length, str.length, strWidth, true, false);
            }
        }

        int ptr = 0;
        StringBuilder buffer;

        // Nowrap text and text with newlines or soft hyphens start from an empty buffer, so the
        // character scan handles everything from fromPos.
        if (nowrap || content.indexOf('\n', fromPos) >= 0 || content.indexOf((char)173, fromPos) >= 0) {
            buffer = new StringBuilder();
        }   else {

            // Whole tokens are accepted greedily while the running width plus the token plus a
            // space stays below availableSpace; ptr tracks the end of the accepted prefix relative
            // to fromPos.
            if (widths!=null && positions!=null) {

                int prePtr = 0;
                int computed = 0;
                portionWidth = 0;
                for (int i=0; i<widths.length; i++) {
                    if (i < widths.length - 1 && positions[i] < fromPos && positions[i + 1] > fromPos) {
                        // When fromPos lies inside a token, only its tail up to the separator
                        // before the next token is measured.
                        String wordpart = content.substring(fromPos, positions[i + 1] - 1);
                        portionWidth =  (float)Math.ceil(stringWidth(wordpart, useAwt));
                    }   else if (positions[i] >= fromPos) {
                        portionWidth = (float)Math.ceil(widths[i]);
                    }
                    if (portionWidth > 0) {
                        if (computed + portionWidth + space_width >= availableSpace) {
                            break;
                        }
                        prePtr = ptr;
                        if (i<positions.length-1) {
                            // positions[i+1]-1 is the separator after token i, so ptr marks the
                            // end of that token.
                            ptr = positions[i + 1] - fromPos - 1;
                        }   else {
                            ptr = contentLength - fromPos;
                        }
                        computed = (int)(computed + (portionWidth + space_width));
                        portionWidth = 0;
                    }
                }
                // The last accepted token is handed back to the character scan: for "aa bb cc"
                // with widths 10, space 5 and available 40, "aa" and "bb" are accepted (totals 15,
                // 30), "cc" stops at 45, and ptr returns to 2, so "aa" is consumed.
                ptr = prePtr;
                String consumed = content.substring(fromPos, fromPos + ptr);
                buffer = new StringBuilder(consumed);

            }   else {
                remaining = remaining == null ? content.substring(fromPos) : remaining;
                // Splitting on single spaces turns each extra space into an empty part of width 0
                // that still advances ptr by one.
                String[] parts = remaining.split(" ");
                int prePtr = 0;
                int computed = 0;
                for (String part : parts) {
                    portionWidth = (float) Math.ceil(stringWidth(part, useAwt));
                    if (computed + portionWidth + space_width >= availableSpace) {
                        break;
                    }
                    prePtr = ptr;
                    ptr += part.length() + 1;
                    computed = (int) (computed + (portionWidth + space_width));
                }
                ptr = prePtr;
                if (ptr > 0) {
                    // ptr counted one space after each part, so stepping back one ends the
                    // consumed text at the token's end: in the same "aa bb cc" example ptr goes
                    // from 3 to 2.
                    ptr--;
                }
                String consumed = content.substring(fromPos, fromPos + ptr);
                buffer = new StringBuilder(consumed);
            }
        }

        // hasContent becomes true once non-space text is in the buffer, so spaces before any
        // content do not close a segment.
        boolean hasContent = ptr > 0;
        boolean last_token = false;
        boolean lineBreak = false;
        // prev seeds the break-opportunity test with the character just before the scan start.
        char prev = ptr==0 ? 0 : str[fromPos + ptr - 1];

        for (int i=fromPos+ptr;i<str.length;i++) {
            char ch = str[i];
            // A space after content, a newline or a soft hyphen closes a segment and offers a
            // break there.
            if ((ch==' ' && hasContent) || ch=='\n' ||  ch=='\u00ad') {
                String s = buffer.toString();
                float w = (float) Math.ceil(stringWidth(s, useAwt));
                // An overflowing segment is still taken when nothing was accepted yet, so every
                // portion advances; otherwise the scan stops and keeps the earlier result and
                // breakPos.
                if (w > availableSpace && !nowrap) {
                    if (result == null) {
                        i++;
                        for (; skipLeadingWhitespaces && i < str.length && str[i] == ' '; i++) {
                            // skip
                        }
                        result = s;
                        portionWidth = w;
                        breakPos = i - fromPos;
                    }
                    break;
                }   else if (ch=='\n') {
                    i++;
                    for (; skipLeadingWhitespaces && i < str.length && str[i] == ' '; i++) {
                        // skip
                    }
                    result = s;
                    portionWidth = w;
                    breakPos = i - fromPos;
                    lineBreak = true;
                    break;
                }   else {
                    result = s;
                    if (i == str.length - 1) {
                        last_token = true;
                    }
                    // The check reads as soft hyphen, or space on the last character, so a soft
                    // hyphen is never appended to the buffer, and neither is a final trailing
                    // space.
                    if (!(ch == '\u00ad' || ch == ' ' && last_token)) {
                        buffer.append(ch);
                    }
                    portionWidth = (float) Math.ceil(stringWidth(buffer.toString(), useAwt));
                    // breakPos points past the separator, so the next portion starts after it.
                    breakPos = i - fromPos + 1;
                }
            }   else if (i == str.length - 1) {
                buffer.append(ch);
                String s = buffer.toString();
                float w = (float)Math.ceil(stringWidth(s, useAwt));
                if (w <= availableSpace || result==null || nowrap) {
                    result = s;
                    portionWidth = w;
                    breakPos = i - fromPos + 1;
                    last_token = true;
                }
                // With break-all, or break-word before any break point was found, an overflowing
                // final character is dropped so the portion ends before it; i>fromPos keeps at
                // least one character.
                if (i > fromPos && (breakAll || (breakWord && result == null))) {
                    if (w > availableSpace && !nowrap) {
                        s = s.substring(0, s.length() - 1);
                        portionWidth = (float) Math.ceil(stringWidth(s, useAwt));
                        breakPos = i - fromPos;
                        last_token = false;
                        break;
                    }
                }
            }   else if (ContentElement.allowedBreakAfter(prev, ch)) {
                String s = buffer.toString();
                float w = (float)Math.ceil(stringWidth(s, useAwt));
                if (w > availableSpace && !nowrap) {
                    if (result==null) {
                        i++;
                        for (; skipLeadingWhitespaces && i < str.length && str[i] == ' '; i++) {
                            // skip
                        }
                        result = s;
                        portionWidth = w;
                        breakPos = i - fromPos;
                    }
                    break;
                }   else {
                    result = s;
                    buffer.append(ch);
                    portionWidth = w;
                    breakPos = i - fromPos;
                }
            }   else {
                buffer.append(ch);
                hasContent = true;
                // Under break-all, or break-word with no result yet, each added character is
                // measured, and the first overflowing one ends the portion before it.
                if (i > fromPos && (breakAll || (breakWord && result == null))) {
                    String s = buffer.toString();
                    float w = (float)Math.ceil(stringWidth(s, useAwt));
                    if (w > availableSpace && !nowrap) {
                        s = s.substring(0, s.length() - 1);
                        portionWidth = (float) Math.ceil(stringWidth(s, useAwt));
                        breakPos = i - fromPos;
                        break;
                    }
                }
            }
            prev = ch;
        }

        // breakPos is clamped so the portion never runs past the end of the text.
        if (fromPos+breakPos>str.length) {
            breakPos = str.length-fromPos;
        }
        // continueFrom is taken before the trailing whitespace is trimmed, so the next portion
        // starts after that whitespace while this portion ends before it.
        int continueFrom = fromPos+breakPos;
        // One trailing whitespace character is dropped from the portion and its width: "aa "
        // becomes "aa" unless this is the last token.
        if (!last_token && fromPos+breakPos-1>=0 && Character.isWhitespace(str[fromPos+breakPos-1])) {
            String s = content.substring(fromPos, fromPos+breakPos-1);
            portionWidth = (float)Math.ceil(stringWidth(s, useAwt));
            breakPos--;
        }
        return new StringRenderer(element, getParent(), row, fromPos, fromPos+breakPos, continueFrom, portionWidth, last_token, lineBreak);
    }

    @Override
    public StringBuilder dump(int mode, int indent) {
        // Dump modes below 5 print nothing for text runs.
        if (mode<5) {
            return new StringBuilder();
        }
        StringBuilder indentString = getIndent(indent);
        StringBuilder res = new StringBuilder(indentString)
            .append('\"')
            .append(element.getContent())
            .append("\"\n");
        return res;
    }

    @Override
    public RStatus render() throws IOException {

        TargetRenderContext context = (TargetRenderContext)getContext();
        // Only contexts reporting isRtf take the path below, and isDocx then chooses DOCX-specific
        // ordering.
        if (!context.isRtf()) {
            return super.render();
        }

        String str = element.getContent();
        // Preserved-newline handling follows the parent element's white-space, not this element's.
        Style.WhiteSpace whitespace = getParent().element.whiteSpace();

        // In right-to-left content, each bracket is swapped with its mirrored partner.
        if (element.hasRtlContent()) {
            char[] chars = str.toCharArray();
            for (int i=0;i<chars.length;i++) {
                switch (chars[i]) {
                    case '(': chars[i] = ')'; break;
                    case ')': chars[i] = '('; break;
                    case '[': chars[i] = ']'; break;
                    case ']': chars[i] = '['; break;
                    case '{': chars[i] = '}'; break;
                    case '}': chars[i] = '{'; break;
                }
            }
            str = new String(chars);
        }

        String href = null;
        CSSValue hrefVal = element.style().getAttribute("href");
        if (hrefVal!=null) {
            href = hrefVal.toString();
        }

        CSSValue anchorName;
        anchorName = element.style().getAttribute("id");
        // An empty destination for the id is written only when the context says something refers
        // to it.
        if (anchorName!=null && context.destinationReferenced(anchorName.toString())) {
            context.startDestination(anchorName.toString());
            context.endDestination(anchorName.toString());
        }

        // melvatro-destination-name takes precedence over melvatro-anchor-name. Whichever is found stays
        // open around the text and is closed after drawing.
        anchorName = element.style().getAttribute("melvatro-destination-name");
        if (anchorName!=null) {
            context.startDestination(anchorName.toString());
        }   else {
            anchorName = element.style().getAttribute("melvatro-anchor-name");
            if (anchorName!=null) {
                context.startDestination(anchorName.toString());
            }
        }

        Color bg = null;
        Color savedBackground = context.getBackground();
        boolean hrefed = false;

        // Outside DOCX, the hyperlink and colour are set before decoration starts; for DOCX they
        // come after decoration and font setup, and only when the text has a visible character.
        if (!context.isDocx() && labelVisible(str)) {
            if (href!=null) {
                context.startHyperlink(href, true, "", 0, 0, getID(context), getLang(), null);
                hrefed = true;
            }
            context.setColor(element.style().getColorAttributeValue("color", null));
        }

        int deco = getDecoration();

        if (hrefed) {
            // While a hyperlink is open, the lowest decoration bit is cleared and the others are
            // kept.
            deco &= 0xe;
        }
        if (deco>0) {
            context.startDecoration(deco);
        }
        if (context.isDocx() && labelVisible(str)) {
            context.setColor(element.style().getColorAttributeValue("color", null));
        }

        // The background is always set, even to null, and only outside DOCX is it restored
        // afterwards.
        bg = element.style().getColorAttributeValue("background-color", null, true);
        context.setBackground(bg);
        // Text whose direction differs from its block is wrapped in a group, closed later under
        // the same test.
        if (getElement().hasRtlContent() != element.getBlock().isRTL()) {
            context.startGroup();
        }
        context.rtlMode(getElement().hasRtlContent(), false);
        context.setFont(element.getFontMetrics());
        if (context.isDocx()) {
            CSSName alignment = element.style().getOwnAttribute("vertical-align");
            if (alignment!=null) {
                context.setVAlignment(alignment.toString());
            }
        }

        if (labelVisible(str) && context.isDocx() && href!=null) {
            context.startHyperlink(href, true, "", 0, 0, getID(context), getLang(), null);
            hrefed = true;
        }

        // With preserved newlines, DOCX draws each non-empty line with a trailing space and a line
        // break, other non-RtfRenderContext targets draw the lines without breaks, and
        // RtfRenderContext receives the whole string.
        if ((whitespace==Style.WhiteSpace.Pre || whitespace==Style.WhiteSpace.PreWrap) && str.indexOf('\n')>=0) {
            if (context.isDocx()) {
                StringBuilder token = new StringBuilder();
                for (int i=0;i<str.length();i++) {
                    char ch = str.charAt(i);
                    if (ch=='\n') {
                        if (token.length()>0) {
                            token.append(" ");
                            context.drawString(token.toString(), 0, 0);
                            // The break follows only a non-empty line, so consecutive newlines
                            // produce a single break.
                            context.lineBreak();
                        }
                        token.setLength(0);
                    }   else {
                        token.append(ch);
                    }
                }
                if (token.length()>0) {
                    context.drawString(token.toString(), 0, 0);
                }
            }   else if (!(context instanceof RtfRenderContext)) {
                StringBuilder token = new StringBuilder();
                for (int i=0;i<str.length();i++) {
                    char ch = str.charAt(i);
                    if (ch=='\n') {
                        if (token.length()>0) {
                            token.append(" ");
                            context.drawString(token.toString(), 0, 0);
                        }
                        token = new StringBuilder();
                    }   else {
                        token.append(ch);
                    }
                }
                if (token.length()>0) {
                    context.drawString(token.toString(), 0, 0);
                }
            }   else {
                context.drawString(str, 0, 0);
            }
        }   else {
            context.drawString(str, 0, 0);
        }

        if (getElement().hasRtlContent() != element.getBlock().isRTL()) {
            context.endGroup();
        }

        // Opened elements are closed in this order: group, hyperlink, decoration, destination.
        if (hrefed) {
            context.endHyperlink(true, getID(context));
        }

        if (deco>0) {
            context.endDecoration(deco);
        }

        // anchorName now holds the destination or anchor name, because it was reassigned after the
        // id destination was already closed.
        if (anchorName!=null) {
            context.endDestination(anchorName.toString());
        }

        // The saved background is restored only when both colours exist and the target is not
        // DOCX.
        if (bg!=null && savedBackground!=null && !context.isDocx()) {
            context.setBackground(savedBackground);
        }

        return RStatus.OK;
    }

    /**
     * Text is visible when, after trimming, it has a character that is neither a no-break space
     * (160) nor whitespace.
     */
    private boolean labelVisible(String str) {
        if (str==null) {
            return false;
        }
        str = str.trim();
        if (str.length()==0) {
            return false;
        }
        for (int i=0;i<str.length();i++) {
            char ch = str.charAt(i);
            if (ch != 160 && !Character.isWhitespace(ch)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inside an artifact no id is used (-1); otherwise the cached id is reused, and a new one is
     * drawn when none exists or the context's flag is set.
     */
    public int getID(Context context) {
        if (context.inArtifact()) {
            return -1;
        }
        if (id<0 || context.isFlag()) {
            id = context.getNewID();
        }
        return id;
    }
}
