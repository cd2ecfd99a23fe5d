package org.wellarel.melvatro;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.Serializable;
import java.security.InvalidParameterException;

/**
 * Instances defines properties of PageMark - object that describes the items of
 * the page mark like header, footer, page number template, watermark URL.
 */
public class PD4PageMark implements Serializable {

	private static final long serialVersionUID = -2410206069419687827L;

	public static final int LEFT_ALIGN = 0;
	public static final int CENTER_ALIGN = 1;
	public static final int RIGHT_ALIGN = 2;

	private int titleAlignment = CENTER_ALIGN;
	private String titleTemplate = null;
	private int pageNumberAlignment = RIGHT_ALIGN;
	private String pageNumberTemplate = null;
	private String htmlTemplate = null;
	private String watermarkUrl = null;
	private Rectangle watermarkBounds = null;
	private int watermarkOpacity = 100;

	private String pageBackgroundImageUrl = null;
	private Color pageBackgroundColor = null;
	private int initialPageNumber = 1;
	private int pagesToSkip = 0;
	private int areaHeight = 12;
	/**
	 * The default is a 10 pt plain font, and setFont keeps this field from ever becoming null.
	 */
	private Font font = new Font("Courier New", Font.PLAIN, 10);
	private Color color = Color.black;

	/**
	 * Log of accepted setter calls, one "% ..." line each after a leading newline; toString
	 * returns it. Templates are logged by length only, and the color and page background setters
	 * add nothing.
	 */
	private StringBuilder callParameters = new StringBuilder("\n");

	/**
	 * Sets the Url to the background image, that will be drawn on each page.
	 * 
	 * @param url
	 *            - url/path to the watermark image
	 * @param bounds
	 *            - position and size of the watermark on the page.
	 *            <b>Important!!!</b>&nbsp;The bounds are relative to upper
	 *            left corner.
	 * @param opacity
	 *            - a value 0 to 100 that defines transparency of the image:
	 *            0-invisible, 100-no transparency.
	 */
	public void setWatermark(String url, Rectangle bounds, int opacity) {
		// Logged only when bounds is non-null, but all three fields are stored either way. Opacity
		// is not range-checked here.
		if (bounds != null) {
			callParameters
					.append("% wm: " + url + " " + bounds.toString() + " " + opacity + "\n");
		}
		watermarkUrl = url;
		watermarkBounds = bounds;
		watermarkOpacity = opacity;
	}

	/**
	 * Gets the position and size of the background image on the page.
	 * <b>Important!!!</b>&nbsp;The bounds are relative to upper left corner.
	 */
	public Rectangle getWatermarkBounds() {
		return watermarkBounds;
	}

	public int getWatermarkOpacity() {
		return watermarkOpacity;
	}

	/**
	 * Gets the Url of the watermark image
	 */
	public String getWatermarkUrl() {
		return watermarkUrl;
	}

	/**
	 * Gets page number of the first page of the document
	 * 
	 * @return page number of the first page
	 */
	public int getInitialPageNumber() {
		return initialPageNumber;
	}

	/**
	 * gets horizontal alignment of the page number template
	 * 
	 * @return alignment code, such as RIGHT_ALIGN
	 * @see #LEFT_ALIGN
	 * @see #CENTER_ALIGN
	 * @see #RIGHT_ALIGN
	 */
	public int getPageNumberAlignment() {
		return pageNumberAlignment;
	}

	/**
	 * gets template of the page number, placed on page marks
	 * 
	 * @return template for the page number.
	 * @see #setPageNumberTemplate(String)
	 */
	public String getPageNumberTemplate() {
		return pageNumberTemplate;
	}

	/**
	 * The page number is ignored and the generic template returned; firstPageDiffers compares
	 * these per-page forms for page 1 against the generic ones.
	 */
	public String getPageNumberTemplate(int pageNumber) {
		return getPageNumberTemplate();
	}

	/**
	 * Gets number of pages to be skipped at the start of the document, before
	 * the page numbering is started.
	 * 
	 * @return number of pages to skip
	 */
	public int getPagesToSkip() {
		return pagesToSkip;
	}

	/**
	 * gets horizontal alignment of the title element
	 * 
	 * @return alignment of the title element
	 * @see #setTitleAlignment(int)
	 * @see #LEFT_ALIGN
	 * @see #CENTER_ALIGN
	 * @see #RIGHT_ALIGN
	 */
	public int getTitleAlignment() {
		return titleAlignment;
	}

	/**
	 * gets template of the title element, placed in the header (or footer if
	 * specified)
	 * 
	 * @return template for a title element
	 * @see #setTitleTemplate(String)
	 */
	public String getTitleTemplate() {
		return titleTemplate;
	}

	public String getTitleTemplate(int pageNumber) {
		return getTitleTemplate();
	}

	/**
	 * gets html representation for the page mark (title, template, etc...)
	 */
	public String getHtmlTemplate() {
		return htmlTemplate;
	}

	public String getHtmlTemplate(int pageNumber) {
		return getHtmlTemplate();
	}

	/**
	 * sets custom html representation for the page mark (title, template,
	 * etc...)
	 * 
	 * @param template
	 *            - html template
	 */
	public void setHtmlTemplate(String template) {
		// Logs only when the template changes to a different non-null value. Passing null clears
		// it without a log line.
		if (template != null && !template.equals(htmlTemplate)) {
			callParameters.append("% ht lng: " + template.length() + "\n");
		}
		htmlTemplate = template;
	}

	/**
	 * Sets page number that will be set for the first page of the document
	 * 
	 * @param pageNumber
	 *            - initial page number
	 */
	public void setInitialPageNumber(int pageNumber) {
		callParameters.append("% init pn: " + pageNumber + "\n");
		this.initialPageNumber = pageNumber;
	}

	/**
	 * sets horizontal alignment of the page number template
	 * 
	 * @throws InvalidParameterException
	 * @see #LEFT_ALIGN
	 * @see #CENTER_ALIGN
	 * @see #RIGHT_ALIGN
	 */
	public void setPageNumberAlignment(int alignment) throws InvalidParameterException {
		// Accepts only 0 to 2, the values of LEFT_ALIGN, CENTER_ALIGN and RIGHT_ALIGN. Because the
		// check is a numeric range, those constants must stay contiguous.
		if (alignment < LEFT_ALIGN || alignment > RIGHT_ALIGN) {
			throw new InvalidParameterException("invalid alignment");
		}
		callParameters.append("% pn alg: " + alignment + "\n");
		pageNumberAlignment = alignment;
	}

	/**
	 * sets template of the page number. Ignored if an html template is set.
	 */
	public void setPageNumberTemplate(String template) {
		// While an html template is set, this call is dropped: nothing is logged or stored. Set
		// title and page number templates before setHtmlTemplate, or they are lost.
		if (htmlTemplate != null) {
			return;
		}
		if (template != null) {
			callParameters.append("% pn tpl lng: " + template.length() + "\n");
		}
		pageNumberTemplate = template;
	}

	/**
	 * setPagesToSkip sets number of pages from the start of the document that
	 * will be skipped.
	 * 
	 * @param count
	 *            - pages to skip
	 * @throws InvalidParameterException
	 */
	public void setPagesToSkip(int count) throws InvalidParameterException {
		// Zero means no pages are skipped.
		if (count < 0) {
			throw new InvalidParameterException("the value should be >= 0");
		}
		callParameters.append("% skp: " + count + "\n");
		pagesToSkip = count;
	}

	/**
	 * sets horizontal alignment of the title element
	 * 
	 * @throws InvalidParameterException
	 * @see #LEFT_ALIGN
	 * @see #CENTER_ALIGN
	 * @see #RIGHT_ALIGN
	 */
	public void setTitleAlignment(int alignment) throws InvalidParameterException {
		if (alignment < LEFT_ALIGN || alignment > RIGHT_ALIGN) {
			throw new InvalidParameterException("invalid alignment");
		}
		callParameters.append("% tt alg: " + alignment + "\n");
		titleAlignment = alignment;
	}

	/**
	 * sets template of the title element. Ignored if an html template is set.
	 */
	public void setTitleTemplate(String template) {
		// Same rule as setPageNumberTemplate: ignored entirely while an html template is set.
		if (htmlTemplate != null) {
			return;
		}
		if (template != null) {
			callParameters.append("% tt tpl lng: " + template.length() + "\n");
		}
		titleTemplate = template;
	}

	/**
	 * Gets pagemark's height. If areaHeight is not set, the method returns
	 * the default of 12.
	 */
	public int getAreaHeight() {
		return areaHeight;
	}

	/**
	 * Sets pagemark's height
	 * 
	 * @param height
	 *            - height of the pagemark
	 * @throws InvalidParameterException
	 */
	public void setAreaHeight(int height) throws InvalidParameterException {
		// Zero, positive heights and -1 are accepted; anything below -1 throws.
		if (height < -1) {
			throw new InvalidParameterException("invalid height");
		}
		callParameters.append("% hgh: " + height + "\n");
		areaHeight = height;
	}

	/**
	 * Gets text color of the pagemark
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * gets font of the page mark
	 */
	public Font getFont() {
		return font;
	}

	public Font getFont(int pageNumber) {
		return getFont();
	}

	/**
	 * gets text font size of the pagemark
	 */
	public int getFontSize() {
		return font.getSize();
	}

	/**
	 * Sets color of the pagemark text
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * sets font size for the page mark
	 * 
	 * @param size
	 *            new font size (in points)
	 * @throws InvalidParameterException
	 */
	public void setFontSize(int size) throws InvalidParameterException {
		// Zero is accepted. A new Font is built from the current font's name and style, so only
		// the size changes.
		if (size < 0) {
			throw new InvalidParameterException("invalid size");
		}
		callParameters.append("% fn sz: " + size + "\n");
		font = new Font(font.getFontName(), font.getStyle(), size);
	}

	/**
	 * Sets font of the page mark
	 * 
	 * @param font
	 *            - to use
	 * @throws InvalidParameterException
	 */
	public void setFont(Font font) throws InvalidParameterException {
		// Rejecting null keeps font non-null, which getFontSize and setFontSize rely on when they
		// dereference it.
		if (font == null) {
			throw new InvalidParameterException("invalid parameter");
		}

		callParameters.append("% fn: " + font.toString() + "\n");
		this.font = font;
	}

	/**
	 * returns list of recorded user parameters
	 */
	@Override
	public String toString() {
		return callParameters.toString();
	}

	public Color getPageBackgroundColor(int pageNumber) {
		return getPageBackgroundColor();
	}

	public String getPageBackgroundImageUrl(int pageNumber) {
		return getPageBackgroundImageUrl();
	}

	public Color getPageBackgroundColor() {
		return pageBackgroundColor;
	}

	public void setPageBackgroundColor(Color pageBackgroundColor) {
		this.pageBackgroundColor = pageBackgroundColor;
	}

	public String getPageBackgroundImageUrl() {
		return pageBackgroundImageUrl;
	}

	public void setPageBackgroundImageUrl(String pageBackgroundImageUrl) {
		this.pageBackgroundImageUrl = pageBackgroundImageUrl;
	}

	/**
	 * Compares each page-1 getter with its generic form by reference, not equals(). Every per-page
	 * overload in this class returns the generic value, so here the result is false. It becomes
	 * true only when an overriding per-page getter returns a different object, even one that is an
	 * equal string.
	 */
	public boolean firstPageDiffers() {
		String generic = getHtmlTemplate();
		String firstPage = getHtmlTemplate(1);
		if (generic != firstPage) {
			return true;
		}
		generic = getPageBackgroundImageUrl();
		firstPage = getPageBackgroundImageUrl(1);
		if (generic != firstPage) {
			return true;
		}
		generic = getPageNumberTemplate();
		firstPage = getPageNumberTemplate(1);
		if (generic != firstPage) {
			return true;
		}
		generic = getTitleTemplate();
		firstPage = getTitleTemplate(1);
		if (generic != firstPage) {
			return true;
		}
		Font genericFont = getFont();
		Font firstPageFont = getFont(1);
		if (genericFont != firstPageFont) {
			return true;
		}
		Color genericColor = getPageBackgroundColor();
		Color firstPageColor = getPageBackgroundColor(1);
		if (genericColor != firstPageColor) {
			return true;
		}

		return false;
	}
}
