/*
 * Keeps one shared table mapping each CSS property name to a CssProperty that holds its default
 * value string and whether it is inherited. The private constructor records every new instance in
 * the static map. Both get methods look the name up first and construct only on a miss, so once a
 * name is registered, later lookups return that same instance. Class loading fills the table
 * through the public constants, which use the same get path. The three arrays group four of those
 * constants each, in top, right, bottom, left order.
 */
package com.melvatro.html.doc.css;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple registry of known css props with their default values
 * and inheritance flags.
 */

public final class CssProperty
{
    /**
     * This must stay declared above the constants, because static fields initialize in source
     * order; otherwise the constants' calls to get and the constructor would find this map still
     * null. The synchronized wrapper uses itself as its lock, so the explicit synchronized blocks
     * on props share that lock with the wrapper's own methods.
     */
    private static Map<String, CssProperty> props = Collections.synchronizedMap(new HashMap<String, CssProperty>());

    private String name;
    private String defaultValue;
    private boolean inherited;
 
    /**
     * Registration happens here as a side effect, and it replaces any entry already stored under
     * the same name. Whichever instance is constructed last for a name is the one later lookups
     * find.
     */
    private CssProperty(String name, String defaultValue, boolean inherited)
    {
        this.name = name;
        this.defaultValue = defaultValue;
        this.inherited = inherited;
        synchronized (props) { props.put(name, this); }
    }

    /**
     * On a miss, this creates and registers an entry with a null default and inherited false. For
     * example, get("zoom") on an unregistered name yields getDefaultValue() null and isInherited()
     * false, and that entry then stays for later calls, including calls that pass defaults.
     */
    public static CssProperty get(String name)
    {
        synchronized (props)
        {
            CssProperty res = props.get(name);
            if (res != null)
                return res;
        }
        // The lock is released before construction, and the constructor takes it again for its own
        // put, so the lookup and the registration are two separate locked steps.
        return new CssProperty(name, null, false);
    }

    /**
     * The defaultValue and inherited arguments are used only on a miss; a name already in the
     * table keeps its first registration. After class loading, get("color", "red", false) returns
     * COLOR with default "black" and inherited true, ignoring both arguments.
     */
    public static CssProperty get(String name, String defaultValue, boolean inherited)
    {
        synchronized (props)
        {
            CssProperty res = props.get(name);
            if (res != null)
                return res;            
        }
        return new CssProperty(name, defaultValue, inherited);
    }

    /**
     * Returns just the name, so the string form of a property equals its key in the table.
     */
    public String toString()
    {
        return name;
    }

    /**
     * This can be null, both for constants registered with a null default and for names first
     * created through get(name).
     */
    public String getDefaultValue()
    {
        return defaultValue;
    }

    public boolean isInherited()
    {
        return inherited;
    }


    /**
     * Each constant registers itself at class-load time in the order written. A null default, as
     * for background, border, margin, padding, font and list-style, makes getDefaultValue return
     * null.
     */
    public static final CssProperty BACKGROUND = get("background", null, false);
    public static final CssProperty BACKGROUND_ATTACHMENT = get("background-attachment", "scroll", false);
    public static final CssProperty BACKGROUND_COLOR = get("background-color", "transparent", false);
    public static final CssProperty BACKGROUND_IMAGE = get("background-image", "none", false);
    public static final CssProperty BACKGROUND_POSITION = get("background-position", null, false);
    public static final CssProperty BACKGROUND_REPEAT = get("background-repeat", "repeat", false);
    public static final CssProperty BORDER = get("border", null, false);
    public static final CssProperty BORDER_BOTTOM = get("border-bottom", null, false);
    public static final CssProperty BORDER_BOTTOM_WIDTH = get("border-bottom-width", "medium", false);
    public static final CssProperty BORDER_COLOR = get("border-color", "black", false);
    public static final CssProperty BORDER_LEFT = get("border-left", null, false);
    public static final CssProperty BORDER_LEFT_WIDTH = get("border-left-width", "medium", false);
    public static final CssProperty BORDER_RIGHT = get("border-right", null, false);
    public static final CssProperty BORDER_RIGHT_WIDTH = get("border-right-width", "medium", false);
    public static final CssProperty BORDER_TOP = get("border-top", null, false);
    public static final CssProperty BORDER_TOP_WIDTH = get("border-top-width", "medium", false);
    public static final CssProperty BORDER_STYLE = get("border-style", "none", false);
    public static final CssProperty BORDER_LEFT_STYLE = get("border-left-style", "none", false);
    public static final CssProperty BORDER_TOP_STYLE = get("border-top-style", "none", false);
    public static final CssProperty BORDER_RIGHT_STYLE = get("border-right-style", "none", false);
    public static final CssProperty BORDER_BOTTOM_STYLE = get("border-bottom-style", "none", false);
    public static final CssProperty BORDER_WIDTH = get("border-width", "medium", false);
    /**
     * Unlike the box properties above and below, this and most of the font, text and list entries
     * pass true, so isInherited reports them as inherited.
     */
    public static final CssProperty BORDER_SPACING = get("border-spacing", "0", true);
    public static final CssProperty CAPTION_SIDE = get("caption-side", "left", true);
    public static final CssProperty CLEAR = get("clear", "none", false);
    public static final CssProperty COLOR = get("color", "black", true);
    public static final CssProperty DISPLAY = get("display", "block", false);
    public static final CssProperty DIRECTION = get("direction", "ltr", true);
    public static final CssProperty EMPTY_CELLS = get("empty-cells", "show", true);
    public static final CssProperty FLOAT = get("float", "none", false);
    public static final CssProperty FONT = get("font", null, true);
    public static final CssProperty FONT_FAMILY = get("font-family", null, true);
    public static final CssProperty FONT_SIZE = get("font-size", "medium", true);
    public static final CssProperty FONT_SIZE_ADJUST = get("font-size-adjust", "none", true);
    public static final CssProperty FONT_STRETCH = get("font-stretch", "normal", true);
    public static final CssProperty FONT_STYLE = get("font-style", "normal", true);
    public static final CssProperty FONT_VARIANT = get("font-variant", "normal", true);
    public static final CssProperty FONT_WEIGHT = get("font-weight", "normal", true);
    public static final CssProperty HANGING_PUNCTUATION = get("hanging-punctuation", "none", true);
    public static final CssProperty HEIGHT = get("height", "auto", false);
    public static final CssProperty LETTER_SPACING = get("letter-spacing", "normal", true);
    public static final CssProperty LINE_HEIGHT = get("line-height", "normal", true);
    public static final CssProperty LIST_STYLE = get("list-style", null, true);
    public static final CssProperty LIST_STYLE_IMAGE = get("list-style-image", "none", true);
    public static final CssProperty LIST_STYLE_POSITION = get("list-style-position", "outside", true);
    public static final CssProperty LIST_STYLE_TYPE = get("list-style-type", "disc", true);
    public static final CssProperty MARGIN = get("margin", null, false);
    public static final CssProperty MARGIN_BOTTOM = get("margin-bottom", "0", false);
    public static final CssProperty MARGIN_LEFT = get("margin-left", "0", false);
    public static final CssProperty MARGIN_RIGHT = get("margin-right", "0", false);
    public static final CssProperty MARGIN_TOP = get("margin-top", "0", false);
    public static final CssProperty PADDING = get("padding", null, false);
    public static final CssProperty PADDING_BOTTOM = get("padding-bottom", "0", false);
    public static final CssProperty PADDING_LEFT = get("padding-left", "0", false);
    public static final CssProperty PADDING_RIGHT = get("padding-right", "0", false);
    public static final CssProperty PADDING_TOP = get("padding-top", "0", false);
    public static final CssProperty PADDING_BLOCK_START = get("padding-block-start", "0", false);
    public static final CssProperty PADDING_BLOCK_END = get("padding-block-end", "0", false);
    public static final CssProperty QUOTES = get("quotes", null, true);
    public static final CssProperty TAB_SIZE = get("tab-size", "8", true);
    public static final CssProperty TEXT_ALIGN = get("text-align", null, true);
    public static final CssProperty TEXT_ALIGN_LAST = get("text-align-last", null, true);
    public static final CssProperty TEXT_DECORATION = get("text-decoration", "none", true);
    public static final CssProperty TEXT_INDENT = get("text-indent", "0", true);
    public static final CssProperty TEXT_JUSTIFY = get("text-justify", "none", true);
    public static final CssProperty TEXT_SHADOW = get("text-shadow", "none", true);
    public static final CssProperty TEXT_TRANSFORM = get("text-transform", "none", true);
    public static final CssProperty VERTICAL_ALIGN = get("vertical-align", "baseline", false);
    public static final CssProperty UNICODE_BIDI = get("unicode-bidi", "normal", true);
    public static final CssProperty VISIBILITY = get("visibility", "visible", true);
    public static final CssProperty WHITE_SPACE = get("white-space", "normal", true);
    public static final CssProperty WORD_BREAK = get("word-break", "normal", true);
    public static final CssProperty WORD_SPACING = get("word-spacing", "normal", true);
    public static final CssProperty WORD_WRAP = get("word-wrap", "normal", true);
    public static final CssProperty OVERFLOW_WRAP = get("overflow-wrap", "normal", true);

    public static final CssProperty WIDTH = get("width", "auto", false);

    /**
     * These four default to Integer.toString(Integer.MIN_VALUE), which is the string
     * "-2147483648", rather than "0" like the four plain margin sides.
     */
    public static final CssProperty MARGIN_LEFT_LTR = get("margin-left-ltr", Integer.toString(Integer.MIN_VALUE), false);
    public static final CssProperty MARGIN_LEFT_RTL = get("margin-left-rtl", Integer.toString(Integer.MIN_VALUE), false);
    public static final CssProperty MARGIN_RIGHT_LTR = get("margin-right-ltr", Integer.toString(Integer.MIN_VALUE), false);
    public static final CssProperty MARGIN_RIGHT_RTL = get("margin-right-rtl", Integer.toString(Integer.MIN_VALUE), false);
    
    /**
     * Indices follow the CSS box order top, right, bottom, left, so index 0 is the top side and
     * index 3 the left. The three arrays line up index by index, so the same index picks the same
     * side's margin, padding and border width.
     */
    public static final CssProperty ALL_MARGINS[]= new CssProperty[]{MARGIN_TOP,MARGIN_RIGHT,MARGIN_BOTTOM,MARGIN_LEFT};
    public static final CssProperty ALL_PADDING[]= new CssProperty[]{PADDING_TOP,PADDING_RIGHT,PADDING_BOTTOM,PADDING_LEFT};
    public static final CssProperty ALL_BORDER_WIDTHS[]= new CssProperty[]{BORDER_TOP_WIDTH,BORDER_RIGHT_WIDTH,BORDER_BOTTOM_WIDTH,BORDER_LEFT_WIDTH};

}
