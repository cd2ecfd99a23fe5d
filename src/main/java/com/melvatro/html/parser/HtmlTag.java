/*
 * Describes one HTML tag kind as a name plus six boolean traits that callers query. The full
 * constructor interns the name and takes each trait as an int.
 */
package com.melvatro.html.parser;

/**
 * HTML tags
 */
public class HtmlTag {

    /**
     * In the no-argument constructor the name stays null, so toString then returns null.
     */
    private String name;
    private boolean empty, styleChanger, block, headElement, nestingDisabled, textContainer;

    public HtmlTag() {

    }

    /**
     * Only the value 1 sets a trait; 0, 2 or -1 all leave it false. A null name throws a
     * NullPointerException at intern.
     */
    public HtmlTag(String name, int block, int styleChanger, int empty, int headElement, int nestingDisabled, int textContainer) {
        this.name = name.intern();
        this.block = block == 1;
        this.styleChanger = styleChanger == 1;
        this.empty = empty == 1;
        this.headElement = headElement == 1;
        this.nestingDisabled = nestingDisabled == 1;
        this.textContainer = textContainer == 1;
    }

    public String toString() {
        return name;
    }

    /**
     * @return Returns the block.
     */
    public boolean isBlock() {
        return block;
    }

    /**
     * @return Returns the empty.
     */
    public boolean isEmpty() {
        return empty;
    }

    /**
     * @return Returns the styleChanger.
     */
    public boolean isStyleChanger() {
        return styleChanger;
    }

    public boolean isHeadElement() {
        return headElement;
    }

    /**
     * Inverts the stored nestingDisabled flag.
     */
    public boolean isNestingAllowed() {
        return !nestingDisabled;
    }

    /**
     * @return if the tag can contain text directly
     */
    public boolean isTextContainer() {
        return textContainer;
    }

}
