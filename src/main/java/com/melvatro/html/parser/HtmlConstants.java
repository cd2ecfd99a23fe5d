/*
 * Defines the parser's fixed HTML tag vocabulary as shared HtmlTag singletons, a name-to-tag
 * registry, and String constants for attribute names. Each tag constant is built once when the
 * class loads. The static block then registers the constants in the synchronized map tags, adding
 * a colon-and-dot alias for most internal melvatro tags. getTagForName resolves a name through
 * that map. For a name it has not registered, it creates a tag whose flags depend on the enclosing
 * tag and stores it, so later lookups of that name reuse the same instance. The map is the only
 * mutable state declared here, and every thread that uses the class shares it.
 */
package com.melvatro.html.parser;

import com.melvatro.util.Base;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, so callers use the constants and getTagForName without creating an
 * instance.
 */
public class HtmlConstants extends Base {

    // Elements from HTML specification
    public final static HtmlTag HTML = new HtmlTag("html", 1, 0, 0, 0, 1, 0);
    /**
     * Each constant is one shared instance, and tags are compared by identity, as getTagForName
     * does. A second HtmlTag built with a listed name would not equal the constant. TITLE and
     * MELVATRO_TITLE carry identical flags. OPTION, OPTGROUP and TEXTAREA are the only other tags
     * with the last flag set.
     */
    public final static HtmlTag TITLE = new HtmlTag("title", 1, 0, 0, 1, 0, 1);
    /**
     * ISINDEX, META, LINK and BASE share the flag pattern 0,0,1,1,0,0. The fourth flag is set on
     * exactly these four plus TITLE, SCRIPT, STYLE and MELVATRO_TITLE. A check on that flag sees
     * only those eight constants and never a tag made by getTagForName, which always leaves it
     * clear.
     */
    public final static HtmlTag ISINDEX = new HtmlTag("isindex", 0, 0, 1, 1, 0, 0);
    public final static HtmlTag META = new HtmlTag("meta", 0, 0, 1, 1, 0, 0);
    public final static HtmlTag LINK = new HtmlTag("link", 0, 0, 1, 1, 0, 0);
    public final static HtmlTag BASE = new HtmlTag("base", 0, 0, 1, 1, 0, 0);
    public final static HtmlTag SCRIPT = new HtmlTag("script", 0, 0, 0, 1, 0, 0);
    public final static HtmlTag STYLE = new HtmlTag("style", 0, 0, 0, 1, 0, 0);
    /**
     * Every constant passes a name and six flags, each 0 or 1 here. Their meaning is read inside
     * HtmlTag, so check the code that reads a flag before changing a pattern. H1 through H6 share
     * one pattern, 1,0,0,0,0,0, with DIV, PRE, UL and OL.
     */
    public final static HtmlTag H1 = new HtmlTag("h1", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag H2 = new HtmlTag("h2", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag H3 = new HtmlTag("h3", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag H4 = new HtmlTag("h4", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag H5 = new HtmlTag("h5", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag H6 = new HtmlTag("h6", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag UL = new HtmlTag("ul", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag OL = new HtmlTag("ol", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag DIR = new HtmlTag("dir", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag MENU = new HtmlTag("menu", 1, 0, 0, 0, 0, 0);
    /**
     * The fifth flag separates LI, DL, DT, DD and P from UL, OL, DIR and MENU just above, which
     * leave it clear.
     */
    public final static HtmlTag LI = new HtmlTag("li", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag DL = new HtmlTag("dl", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag DT = new HtmlTag("dt", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag DD = new HtmlTag("dd", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag P = new HtmlTag("p", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag PRE = new HtmlTag("pre", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag XMP = new HtmlTag("xmp", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag BLOCKQUOTE = new HtmlTag("blockquote", 1, 0, 0, 0, 0, 0);
    /**
     * ADDRESS uses the 0,1 start shared with EM, SPAN and FORM rather than the 1,0 start of DIV
     * and BLOCKQUOTE.
     */
    public final static HtmlTag ADDRESS = new HtmlTag("address", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag DIV = new HtmlTag("div", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag MAIN = new HtmlTag("main", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag SECTION = new HtmlTag("section", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag ARTICLE = new HtmlTag("article", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag ASIDE = new HtmlTag("aside", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag HGROUP = new HtmlTag("hgroup", 1, 0, 0, 0, 0, 0);
    /**
     * HEADER, FOOTER and NAV set the fifth flag, while MAIN, SECTION, ARTICLE, ASIDE and HGROUP
     * above leave it clear, although all eight set the first flag.
     */
    public final static HtmlTag HEADER = new HtmlTag("header", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag FOOTER = new HtmlTag("footer", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag NAV = new HtmlTag("nav", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag FIGURE = new HtmlTag("figure", 0, 1, 0, 0, 1, 0);
    public final static HtmlTag FIGCAPTION = new HtmlTag("figcaption", 0, 1, 0, 0, 1, 0);
    /**
     * VIDEO, AUDIO, OUTPUT, INPUT, COL and SPACER share the pattern 0,0,1,0,1,0, and TOC below
     * uses the same pattern.
     */
    public final static HtmlTag VIDEO = new HtmlTag("video", 0, 0, 1, 0, 1, 0);
    public final static HtmlTag AUDIO = new HtmlTag("audio", 0, 0, 1, 0, 1, 0);
    public final static HtmlTag MARK = new HtmlTag("mark", 0, 1, 0, 0, 1, 0);
    public final static HtmlTag PROGRESS = new HtmlTag("progress", 0, 1, 0, 0, 1, 0);
    public final static HtmlTag METER = new HtmlTag("meter", 0, 1, 0, 0, 1, 0);
    public final static HtmlTag TIME = new HtmlTag("time", 0, 1, 0, 0, 1, 0);
    public final static HtmlTag OUTPUT = new HtmlTag("output", 0, 0, 1, 0, 1, 0);
    public final static HtmlTag RUBY = new HtmlTag("ruby", 0, 1, 0, 0, 1, 0);
    public final static HtmlTag WBR = new HtmlTag("wbr", 0, 0, 1, 0, 0, 0);
    public final static HtmlTag CANVAS = new HtmlTag("canvas", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag COMMAND = new HtmlTag("command", 0, 1, 0, 0, 1, 0);
    public final static HtmlTag DETAILS = new HtmlTag("details", 0, 1, 0, 0, 1, 0);
    public final static HtmlTag CENTER = new HtmlTag("center", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag Q = new HtmlTag("q", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag EM = new HtmlTag("em", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag STRONG = new HtmlTag("strong", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag DFN = new HtmlTag("dfn", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag CODE = new HtmlTag("code", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag SAMP = new HtmlTag("samp", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag KBD = new HtmlTag("kbd", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag VAR = new HtmlTag("var", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag CITE = new HtmlTag("cite", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag TT = new HtmlTag("tt", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag I = new HtmlTag("i", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag B = new HtmlTag("b", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag U = new HtmlTag("u", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag INS = new HtmlTag("ins", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag STRIKE = new HtmlTag("strike", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag S = new HtmlTag("s", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag DEL = new HtmlTag("del", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag BIG = new HtmlTag("big", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag SMALL = new HtmlTag("small", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag SUB = new HtmlTag("sub", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag SUP = new HtmlTag("sup", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag NOBR = new HtmlTag("nobr", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag FONT = new HtmlTag("font", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag A = new HtmlTag("a", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag LABEL = new HtmlTag("label", 0, 1, 0, 0, 0, 0);
    /**
     * BASEFONT is the only constant with both the second and third flags set.
     */
    public final static HtmlTag BASEFONT = new HtmlTag("basefont", 0, 1, 1, 0, 0, 0);
    /**
     * IMG, BR, WBR, SVG, AREA and DOTS carry 0,0,1,0,0,0, which is the exact pattern getTagForName
     * gives an unregistered name when current is SELECT or OPTGROUP. Such a tag therefore looks
     * like these constants in every flag.
     */
    public final static HtmlTag IMG = new HtmlTag("img", 0, 0, 1, 0, 0, 0);
    public final static HtmlTag APPLET = new HtmlTag("applet", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag PARAM = new HtmlTag("param", 1, 0, 1, 0, 0, 0);
    public final static HtmlTag OBJECT = new HtmlTag("object", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag EMBED = new HtmlTag("embed", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag KEYGEN = new HtmlTag("keygen", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag DATA = new HtmlTag("data", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag DATALIST = new HtmlTag("datalist", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag DIALOG = new HtmlTag("dialog", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag SOURCE = new HtmlTag("source", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag TRACK = new HtmlTag("track", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag IFRAME = new HtmlTag("iframe", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag SVG = new HtmlTag("svg", 0, 0, 1, 0, 0, 0);
    /**
     * HR and PARAM combine the first and third flags. PAGE_BREAK and PAGE_NUMBER below use the
     * same two with the fifth flag added.
     */
    public final static HtmlTag HR = new HtmlTag("hr", 1, 0, 1, 0, 0, 0);
    public final static HtmlTag BR = new HtmlTag("br", 0, 0, 1, 0, 0, 0);
    public final static HtmlTag MAP = new HtmlTag("map", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag AREA = new HtmlTag("area", 0, 0, 1, 0, 0, 0);
    public final static HtmlTag FORM = new HtmlTag("form", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag FIELDSET = new HtmlTag("fieldset", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag LEGEND = new HtmlTag("legend", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag INPUT = new HtmlTag("input", 0, 0, 1, 0, 1, 0);
    /**
     * SELECT and OPTGROUP are the only constants that getTagForName tests current against. An
     * unregistered tag met inside either gets the third flag.
     */
    public final static HtmlTag SELECT = new HtmlTag("select", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag OPTION = new HtmlTag("option", 1, 0, 0, 0, 1, 1);
    public final static HtmlTag OPTGROUP = new HtmlTag("optgroup", 1, 0, 0, 0, 0, 1);
    public final static HtmlTag TEXTAREA = new HtmlTag("textarea", 1, 0, 0, 0, 1, 1);
    public final static HtmlTag BUTTON = new HtmlTag("button", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag TABLE = new HtmlTag("table", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag CAPTION = new HtmlTag("caption", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag TR = new HtmlTag("tr", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag TH = new HtmlTag("th", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag TD = new HtmlTag("td", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag COL = new HtmlTag("col", 0, 0, 1, 0, 1, 0);
    public final static HtmlTag COLGROUP = new HtmlTag("colgroup", 1, 0, 0, 0, 1, 0);
    /**
     * P_IMPLIED is a separate instance from P with its own name and flags, so an identity test
     * against P never matches it.
     */
    public final static HtmlTag P_IMPLIED = new HtmlTag("p-implied", 0, 0, 0, 0, 1, 0);
    public final static HtmlTag SPAN = new HtmlTag("span", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag BODY = new HtmlTag("body", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag HEAD = new HtmlTag("head", 1, 0, 0, 0, 1, 0);
    /**
     * TBODY, THEAD and TFOOT are the only constants with both the first and second flags set.
     */
    public final static HtmlTag TBODY = new HtmlTag("tbody", 1, 1, 0, 0, 1, 0);
    public final static HtmlTag THEAD = new HtmlTag("thead", 1, 1, 0, 0, 1, 0);
    public final static HtmlTag TFOOT = new HtmlTag("tfoot", 1, 1, 0, 0, 1, 0);
    public final static HtmlTag ABBR = new HtmlTag("abbr", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag ACRONYM = new HtmlTag("acronym", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag NOSCRIPT = new HtmlTag("noscript", 0, 1, 0, 0, 1, 0);
    public final static HtmlTag NOFRAMES = new HtmlTag("noframes", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag SPACER = new HtmlTag("spacer", 0, 0, 1, 0, 1, 0);

    // internal (fake) tags
    public final static HtmlTag CONTENT = new HtmlTag("pd4content", 0, 0, 0, 0, 0, 0);

    /**
     * Internal tags carry a "melvatro-" prefix. Most are also registered under a "melvatro:" alias in
     * the static block.
     */
    public final static HtmlTag PAGE_BREAK = new HtmlTag("melvatro-page-break", 1, 0, 1, 0, 1, 0);
    public final static HtmlTag PAGE_NUMBER = new HtmlTag("melvatro-page-number", 1, 0, 1, 0, 1, 0);
    public final static HtmlTag TOC = new HtmlTag("melvatro-toc", 0, 0, 1, 0, 1, 0);
    public final static HtmlTag ATTACHMENT = new HtmlTag("melvatro-attachment", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag DOTS = new HtmlTag("melvatro-dots", 0, 0, 1, 0, 0, 0);
    public final static HtmlTag PAGE_HEADER = new HtmlTag("melvatro-page-header", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag PAGE_FOOTER = new HtmlTag("melvatro-page-footer", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag PAGE_BACKGROUND = new HtmlTag("melvatro-page-background", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag WATERMARK = new HtmlTag("melvatro-watermark", 1, 0, 0, 0, 1, 0);
    /**
     * MELVATRO_TITLE is a distinct instance from TITLE, so an identity comparison still tells the
     * two apart even though their flags are the same.
     */
    public final static HtmlTag MELVATRO_TITLE = new HtmlTag("melvatro-title", 1, 0, 0, 1, 0, 1);
    public final static HtmlTag FOOTNOTE = new HtmlTag("melvatro-footnote", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag FOOTNOTEREF = new HtmlTag("melvatro-footnote-ref", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag FOOTNOTEDEST = new HtmlTag("melvatro-footnote-dest", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag FOOTNOTECAPTION = new HtmlTag("melvatro-footnote-caption", 1, 0, 0, 0, 0, 0);
    /**
     * Each ENDNOTE constant below carries the same flags as its FOOTNOTE counterpart above: the
     * plain and caption tags use 1,0,0,0,0,0, and the ref and dest tags use 0,1,0,0,0,0.
     */
    public final static HtmlTag ENDNOTE = new HtmlTag("melvatro-endnote", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag ENDNOTEREF = new HtmlTag("melvatro-endnote-ref", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag ENDNOTEDEST = new HtmlTag("melvatro-endnote-dest", 0, 1, 0, 0, 0, 0);
    public final static HtmlTag ENDNOTECAPTION = new HtmlTag("melvatro-endnote-caption", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag LAYOUTBOX = new HtmlTag("melvatro-layoutbox", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag BOOKMARK = new HtmlTag("melvatro-bookmark", 1, 0, 0, 0, 0, 0);
    public final static HtmlTag MELVATRO_INCLUDE = new HtmlTag("melvatro-include", 1, 0, 0, 0, 1, 0);
    public final static HtmlTag EMPTYBLOCK = new HtmlTag("emptyblock", 1, 0, 0, 0, 1, 0);

    /**
     * This is the registry read by getTagForName. The synchronizedMap wrapper makes each single
     * get or put atomic. A compound step must hold the wrapper's lock, as getTagForName does. The
     * field must be initialized before the static block below, because static initializers run in
     * textual order and the block writes into it.
     */
    public static Map<String, HtmlTag> tags = Collections.synchronizedMap(
            new HashMap<String, HtmlTag>());

    static {
        // Keys come from each constant's toString, so a constant is found under whatever
        // HtmlTag.toString returns for it. put replaces an earlier mapping for an equal key, so if
        // two constants ever produced the same string, only the later one would be found by name.
        tags.put(HTML.toString(), HTML);
        tags.put(TITLE.toString(), TITLE);
        tags.put(ISINDEX.toString(), ISINDEX);
        tags.put(META.toString(), META);
        tags.put(LINK.toString(), LINK);
        tags.put(BASE.toString(), BASE);
        tags.put(SCRIPT.toString(), SCRIPT);
        tags.put(STYLE.toString(), STYLE);
        tags.put(H1.toString(), H1);
        tags.put(H2.toString(), H2);
        tags.put(H3.toString(), H3);
        tags.put(H4.toString(), H4);
        tags.put(H5.toString(), H5);
        tags.put(H6.toString(), H6);
        tags.put(UL.toString(), UL);
        tags.put(OL.toString(), OL);
        tags.put(DIR.toString(), DIR);
        tags.put(MENU.toString(), MENU);
        tags.put(LI.toString(), LI);
        tags.put(DL.toString(), DL);
        tags.put(DT.toString(), DT);
        tags.put(DD.toString(), DD);
        tags.put(P.toString(), P);
        tags.put(PRE.toString(), PRE);
        tags.put(BLOCKQUOTE.toString(), BLOCKQUOTE);
        tags.put(ADDRESS.toString(), ADDRESS);
        tags.put(DIV.toString(), DIV);
        tags.put(CENTER.toString(), CENTER);
        tags.put(EM.toString(), EM);
        tags.put(STRONG.toString(), STRONG);
        tags.put(DFN.toString(), DFN);
        tags.put(CODE.toString(), CODE);
        tags.put(SAMP.toString(), SAMP);
        tags.put(KBD.toString(), KBD);
        tags.put(VAR.toString(), VAR);
        tags.put(CITE.toString(), CITE);
        tags.put(XMP.toString(), XMP);
        tags.put(TT.toString(), TT);
        tags.put(I.toString(), I);
        tags.put(B.toString(), B);
        tags.put(U.toString(), U);
        tags.put(INS.toString(), INS);
        tags.put(STRIKE.toString(), STRIKE);
        tags.put(S.toString(), S);
        tags.put(DEL.toString(), DEL);
        tags.put(BIG.toString(), BIG);
        tags.put(SMALL.toString(), SMALL);
        tags.put(SUB.toString(), SUB);
        tags.put(SUP.toString(), SUP);
        tags.put(FONT.toString(), FONT);
        tags.put(A.toString(), A);
        tags.put(BASEFONT.toString(), BASEFONT);
        tags.put(IMG.toString(), IMG);
        tags.put(APPLET.toString(), APPLET);
        tags.put(PARAM.toString(), PARAM);
        tags.put(OBJECT.toString(), OBJECT);
        tags.put(EMBED.toString(), EMBED);
        tags.put(HR.toString(), HR);
        tags.put(BR.toString(), BR);
        tags.put(MAP.toString(), MAP);
        tags.put(AREA.toString(), AREA);
        tags.put(FORM.toString(), FORM);
        tags.put(FIELDSET.toString(), FIELDSET);
        tags.put(LEGEND.toString(), LEGEND);
        tags.put(INPUT.toString(), INPUT);
        tags.put(SELECT.toString(), SELECT);
        tags.put(OPTION.toString(), OPTION);
        tags.put(TEXTAREA.toString(), TEXTAREA);
        tags.put(BUTTON.toString(), BUTTON);
        tags.put(TABLE.toString(), TABLE);
        tags.put(CAPTION.toString(), CAPTION);
        tags.put(TR.toString(), TR);
        tags.put(TH.toString(), TH);
        tags.put(TD.toString(), TD);
        tags.put(COL.toString(), COL);
        tags.put(COLGROUP.toString(), COLGROUP);
        tags.put(P_IMPLIED.toString(), P_IMPLIED);
        tags.put(SPAN.toString(), SPAN);
        tags.put(TBODY.toString(), TBODY);
        tags.put(THEAD.toString(), THEAD);
        tags.put(TFOOT.toString(), TFOOT);
        tags.put(BODY.toString(), BODY);
        tags.put(HEAD.toString(), HEAD);
        tags.put(NOSCRIPT.toString(), NOSCRIPT);
        tags.put(NOFRAMES.toString(), NOFRAMES);
        tags.put(SPACER.toString(), SPACER);
        tags.put(CONTENT.toString(), CONTENT);
        tags.put(PAGE_BREAK.toString(), PAGE_BREAK);
        // The "melvatro:" colon-and-dot spelling is an alias for the same constant. Both spellings
        // resolve to one instance, so identity checks against PAGE_BREAK hold for either. The same
        // pairing repeats for the melvatro entries below.
        tags.put("melvatro:page.break", PAGE_BREAK);
        tags.put(PAGE_NUMBER.toString(), PAGE_NUMBER);
        tags.put("melvatro:page.number", PAGE_NUMBER);
        tags.put(PAGE_HEADER.toString(), PAGE_HEADER);
        tags.put("melvatro:page.header", PAGE_HEADER);
        tags.put(PAGE_FOOTER.toString(), PAGE_FOOTER);
        tags.put("melvatro:page.footer", PAGE_FOOTER);
        tags.put(PAGE_BACKGROUND.toString(), PAGE_BACKGROUND);
        tags.put("melvatro:page.background", PAGE_BACKGROUND);
        tags.put(WATERMARK.toString(), WATERMARK);
        tags.put("melvatro:watermark", WATERMARK);
        tags.put(ATTACHMENT.toString(), ATTACHMENT);
        tags.put("melvatro:attachment", ATTACHMENT);
        tags.put(FOOTNOTE.toString(), FOOTNOTE);
        tags.put("melvatro:footnote", FOOTNOTE);
        tags.put(FOOTNOTEREF.toString(), FOOTNOTEREF);
        tags.put("melvatro:footnote.ref", FOOTNOTEREF);
        tags.put(FOOTNOTEDEST.toString(), FOOTNOTEDEST);
        tags.put("melvatro:footnote.dest", FOOTNOTEDEST);
        tags.put(FOOTNOTECAPTION.toString(), FOOTNOTECAPTION);
        tags.put("melvatro:footnote.caption", FOOTNOTECAPTION);
        tags.put(ENDNOTE.toString(), ENDNOTE);
        tags.put("melvatro:endnote", ENDNOTE);
        tags.put(ENDNOTEREF.toString(), ENDNOTEREF);
        tags.put("melvatro:endnote.ref", ENDNOTEREF);
        tags.put(ENDNOTEDEST.toString(), ENDNOTEDEST);
        tags.put("melvatro:endnote.dest", ENDNOTEDEST);
        tags.put(ENDNOTECAPTION.toString(), ENDNOTECAPTION);
        tags.put("melvatro:endnote.caption", ENDNOTECAPTION);
        tags.put(MELVATRO_INCLUDE.toString(), MELVATRO_INCLUDE);
        tags.put("melvatro:include", MELVATRO_INCLUDE);
        tags.put(LAYOUTBOX.toString(), LAYOUTBOX);
        tags.put("melvatro:layoutbox", LAYOUTBOX);
        tags.put(BOOKMARK.toString(), BOOKMARK);
        tags.put("melvatro:bookmark", BOOKMARK);

        // Position within the block does not affect lookups because a HashMap keeps no order. A
        // new registration can go anywhere here as long as its key is unique.
        tags.put(NOBR.toString(), NOBR);
        tags.put(LABEL.toString(), LABEL);
        tags.put(ABBR.toString(), ABBR);
        tags.put(ACRONYM.toString(), ACRONYM);
        tags.put(TOC.toString(), TOC);
        tags.put("melvatro:toc", TOC);
        tags.put(MELVATRO_TITLE.toString(), MELVATRO_TITLE);
        tags.put("melvatro:title", MELVATRO_TITLE);

        // DOTS has no "melvatro:" alias, unlike its neighbours. A "melvatro:dots" element falls through
        // to an all-zero unknown tag.
        tags.put(DOTS.toString(), DOTS);

        tags.put(MAIN.toString(), MAIN);
        tags.put(SECTION.toString(), SECTION);
        tags.put(ARTICLE.toString(), ARTICLE);
        tags.put(ASIDE.toString(), ASIDE);
        tags.put(HGROUP.toString(), HGROUP);
        tags.put(HEADER.toString(), HEADER);
        tags.put(FOOTER.toString(), FOOTER);
        tags.put(NAV.toString(), NAV);
        tags.put(FIGURE.toString(), FIGURE);
        tags.put(FIGCAPTION.toString(), FIGCAPTION);
        tags.put(VIDEO.toString(), VIDEO);
        tags.put(AUDIO.toString(), AUDIO);
        tags.put(MARK.toString(), MARK);
        tags.put(PROGRESS.toString(), PROGRESS);
        tags.put(METER.toString(), METER);
        tags.put(TIME.toString(), TIME);
        tags.put(RUBY.toString(), RUBY);
        tags.put(WBR.toString(), WBR);
        tags.put(CANVAS.toString(), CANVAS);
        tags.put(COMMAND.toString(), COMMAND);
        tags.put(DETAILS.toString(), DETAILS);
        tags.put(OUTPUT.toString(), OUTPUT);
        tags.put(SVG.toString(), SVG);
        tags.put(KEYGEN.toString(), KEYGEN);
        tags.put(DATA.toString(), DATA);
        tags.put(DATALIST.toString(), DATALIST);
        tags.put(DIALOG.toString(), DIALOG);
        tags.put(SOURCE.toString(), SOURCE);
        tags.put(TRACK.toString(), TRACK);
        tags.put(IFRAME.toString(), IFRAME);

        // OPTGROUP must stay registered so that a lookup by its key returns the very instance
        // getTagForName compares current against. Otherwise the lookup would create a fresh tag,
        // and current == OPTGROUP would never hold for it. SELECT is registered above for the same
        // reason.
        tags.put(OPTGROUP.toString(), OPTGROUP);
        tags.put(Q.toString(), Q);
    }

    /**
     * Returns the registered tag for name, or creates and registers one. An unregistered name gets
     * all six flags zero, except that the third flag is set when current is SELECT or OPTGROUP.
     * The first tag stored for a name is kept, so its flags follow the context of that first call.
     * For example, if "foo" is first seen with current SELECT, it is stored as 0,0,1,0,0,0, and a
     * later call for "foo" with current DIV returns that same tag, not an all-zero one. Matching
     * is exact String equality with no case folding, so "MELVATRO:TOC" does not find the
     * "melvatro:toc" entry.
     */
    public static HtmlTag getTagForName(String name, HtmlTag current) {
        // This get runs without the explicit lock, since the wrapper makes a single get atomic.
        // Names put in by the static block always return here.
        HtmlTag result = tags.get(name);
        if (result == null) {
            // The comparison is by reference, so only the shared SELECT and OPTGROUP instances
            // trigger the third flag. A null current takes the all-zero branch.
            if (current == OPTGROUP || current == SELECT) {
                result = new HtmlTag(name, 0, 0, 1, 0, 0, 0);
            } else {
                result = new HtmlTag(name, 0, 0, 0, 0, 0, 0);
            }
            // Locking on the map object uses the same mutex that Collections.synchronizedMap uses
            // for its own methods. The re-check and put below therefore run as one step relative
            // to every other access through the wrapper.
            synchronized (tags) {
                // Another thread may have stored this name between the unlocked get and taking the
                // lock, so it is read again here. Without this re-check, two threads could each
                // return their own tag for one name, and identity comparisons between those tags
                // would fail. The tag built above is then simply dropped.
                HtmlTag existing = tags.get(name);
                if (existing != null) {
                    result = existing;
                } else {
                    // From here on, every call for this name returns this instance, whatever
                    // current it passes.
                    tags.put(name, result);
                }
            }
        }
        return result;
    }

    // Attributes from HTML specification
    public final static String SIZE_ATTR = "size";
    /**
     * These attribute names are String compile-time constants, so Java copies their values into
     * each class that reads them at compile time. After a value changes, the classes that use it
     * must be recompiled, or they keep the old text.
     */
    public final static String COLOR_ATTR = "color";
    public final static String CLEAR_ATTR = "clear";
    public final static String BACKGROUND_ATTR = "background";
    public final static String BGCOLOR_ATTR = "bgcolor";
    public final static String TEXT_ATTR = "text";
    public final static String LINK_ATTR = "link";
    public final static String VLINK_ATTR = "vlink";
    public final static String ALINK_ATTR = "alink";
    public final static String WIDTH_ATTR = "width";
    public final static String HEIGHT_ATTR = "height";
    public final static String ALIGN_ATTR = "align";
    public final static String NAME_ATTR = "name";
    public final static String HREF_ATTR = "href";
    public final static String REL_ATTR = "rel";
    public final static String STYLESHEET_ATTR = "stylesheet";
    public final static String REV_ATTR = "rev";
    public final static String TITLE_ATTR = "title";
    public final static String TARGET_ATTR = "target";
    public final static String SHAPE_ATTR = "shape";
    public final static String COORDS_ATTR = "coords";
    public final static String ISMAP_ATTR = "ismap";
    public final static String NOHREF_ATTR = "nohref";
    public final static String ALT_ATTR = "alt";
    public final static String ID_ATTR = "id";
    public final static String SRC_ATTR = "src";
    public final static String SRCDOC_ATTR = "srcdoc";
    public final static String HSPACE_ATTR = "hspace";
    public final static String VSPACE_ATTR = "vspace";
    public final static String USEMAP_ATTR = "usemap";
    public final static String LOWSRC_ATTR = "lowsrc";
    public final static String CODEBASE_ATTR = "codebase";
    /**
     * CODE_ATTR, DATA_ATTR, TITLE_ATTR, STYLE_ATTR, DIR_ATTR, LINK_ATTR and ABBR_ATTR hold the
     * same text as tag names passed to HtmlTag above. They are plain Strings, though, and
     * getTagForName never reads them; it only consults the tags map.
     */
    public final static String CODE_ATTR = "code";
    public final static String ARCHIVE_ATTR = "archive";
    public final static String VALUE_ATTR = "value";
    public final static String VALUETYPE_ATTR = "valuetype";
    public final static String TYPE_ATTR = "type";
    public final static String CLASS_ATTR = "class";
    public final static String STYLE_ATTR = "style";
    public final static String LANG_ATTR = "lang";
    public final static String FACE_ATTR = "face";
    public final static String DIR_ATTR = "dir";
    public final static String DECLARE_ATTR = "declare";
    public final static String CLASSID_ATTR = "classid";
    public final static String DATA_ATTR = "data";
    public final static String CODETYPE_ATTR = "codetype";
    public final static String STANDBY_ATTR = "standby";
    public final static String BORDER_ATTR = "border";
    public final static String SHAPES_ATTR = "shapes";
    public final static String NOSHADE_ATTR = "noshade";
    public final static String COMPACT_ATTR = "compact";
    public final static String START_ATTR = "start";
    public final static String ACTION_ATTR = "action";
    public final static String METHOD_ATTR = "method";
    public final static String ENCTYPE_ATTR = "enctype";
    public final static String CHECKED_ATTR = "checked";
    public final static String MAXLENGTH_ATTR = "maxlength";
    public final static String MULTIPLE_ATTR = "multiple";
    public final static String SELECTED_ATTR = "selected";
    public final static String ROWS_ATTR = "rows";
    public final static String COLS_ATTR = "cols";
    public final static String RULES_ATTR = "rules";
    public final static String SUMMARY_ATTR = "summary";
    public final static String ABBR_ATTR = "abbr";
    public final static String AXIS_ATTR = "axis";
    public final static String HEADERS_ATTR = "headers";
    public final static String DUMMY_ATTR = "dummy";
    public final static String CELLSPACING_ATTR = "cellspacing";
    public final static String CELLPADDING_ATTR = "cellpadding";
    public final static String VALIGN_ATTR = "valign";
    public final static String HALIGN_ATTR = "halign";
    public final static String NOWRAP_ATTR = "nowrap";
    public final static String ROWSPAN_ATTR = "rowspan";
    public final static String COLSPAN_ATTR = "colspan";
    public final static String PROMPT_ATTR = "prompt";
    /**
     * This is the only attribute value here that contains a hyphen. Matching against it is exact,
     * so a spelling with an underscore or with no separator does not match.
     */
    public final static String HTTPEQUIV_ATTR = "http-equiv";
    /**
     * CONTENT_ATTR shares its constant name with the CONTENT tag but not its text, because the tag
     * is built from a different string. A lookup of this attribute text in tags does not return
     * CONTENT.
     */
    public final static String CONTENT_ATTR = "content";
    public final static String LANGUAGE_ATTR = "language";
    public final static String VERSION_ATTR = "version";
    public final static String N_ATTR = "n";
    public final static String FRAMEBORDER_ATTR = "frameborder";
    public final static String MARGINWIDTH_ATTR = "marginwidth";
    public final static String MARGINHEIGHT_ATTR = "marginheight";
    public final static String SCROLLING_ATTR = "scrolling";
    public final static String NORESIZE_ATTR = "noresize";
    public final static String ENDTAG_ATTR = "endtag";
    public final static String COMMENT_ATTR = "comment";
    public final static String MEDIA_ATTR = "media";
}
