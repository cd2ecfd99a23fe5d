package com.melvatro;

import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.elements.EmbeddedElement;
import com.melvatro.util.Base;

import java.awt.Graphics2D;

/**
 * Handler of a tag whose markup is kept whole and drawn by a plug-in (svg, math, qrcode). The
 * document builder registers one prototype per tag name; for every occurrence it asks the
 * prototype for an instance holding that occurrence's markup. This base class is also the handler
 * of tags that are read but never drawn (script, or a plug-in whose library is missing): it has
 * the size it is given and paints nothing.
 */
public class CustomTag extends Base {
    protected String innerCode;
    protected FontCache fontCache;
    protected EmbeddedElement element;
    protected int width;
    protected int height;

    public CustomTag() {
    }

    /**
     * @param innerCode the tag's markup, from its start tag to its end tag
     * @param prime     the registered prototype this instance is made from
     */
    public CustomTag(String innerCode, FontCache fontCache, CustomTag prime) {
        this.innerCode = innerCode;
        this.fontCache = fontCache;
        if (prime != null) {
            this.debugLevel = prime.debugLevel;
        }
    }

    public CustomTag getInstance(String innerCode, FontCache fontCache) throws UnsatisfiedLinkError {
        return new CustomTag(innerCode, fontCache, this);
    }

    /**
     * true when the tag has no end tag, so the markup ends with its start tag.
     */
    public boolean isEmptyTag() {
        return false;
    }

    public String getInnerCode() {
        return innerCode;
    }

    public void setElement(EmbeddedElement element) {
        this.element = element;
    }

    /**
     * Width in layout pixels for the given available width.
     */
    public int getWidth(int base) {
        return width;
    }

    public int getHeight(int base) {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Draws the content at (x, y); width and height are the box the layout gave it, the container
     * sizes those of the box around it. Handlers that need only the position override
     * paint(x, y, g).
     */
    public void paint(float x, float y, float width, float height, float containerWidth, float containerHeight, Graphics2D g) {
        paint(x, y, g);
    }

    public void paint(float x, float y, Graphics2D g) {
    }
}
