/*
 * Embeds a cached file as a document attachment at the box's position on the page, optionally
 * drawing an icon there. The constructor picks a fixed size and icon from the type attribute; for
 * "area" it takes explicit width and height and loads no icon. layout sizes the box from CSS
 * width, height and their min and max limits unless area sizes were given. It returns an RStatus
 * carrying the required width when the box does not fit and the context allows stretching. render
 * relies on offset being set by layout and on assignToRow and setX having placed the box in a row.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.ImageFileFormatException;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.BBox;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.doc.util.Length;
import com.melvatro.util.Base;

import java.io.IOException;

/**
 * Renders a markup element for adding attachments to a PDF document.
 * There are few default icon types, like tag, paper clip, pushpin
 * and graph; also src parameter is supported. 
 */
public final class AttachmentRenderer extends BoxRenderer implements InlineItem {
	/**
	 * The path prefix is resolved by the document's data cache when the icon loads.
	 */
	private static final String ICONS_FOLDER="java:resources/";
	private float x;
	private CachedImage icon;
	/**
	 * A value of -1 means no explicit area size was given; layout then computes that dimension.
	 */
	private float areaWidth;
	private float areaHeight;
	
	public AttachmentRenderer(Element element) throws ForcedTerminationException {
		super(element);
		String type = element.style().getAttributeValue("type", null);
		areaWidth = -1f;
		areaHeight = -1f;
		String iconPath = null;
		// A missing type falls back to the tag icon at 40 by 40, and so does any unrecognised type
		// further down.
		if (type == null || type.equalsIgnoreCase("tag")) {
			setWidth(40); setHeight(40); iconPath = ICONS_FOLDER+"tag.gif";
		} else if (type.equalsIgnoreCase("graph")) {
			setWidth(40); setHeight(40); iconPath = ICONS_FOLDER+"graph.gif";
		} else if (type.equalsIgnoreCase("paperclip")) {
			setWidth(20); setHeight(44); iconPath = ICONS_FOLDER+"paperclip-big.gif";
		} else if (type.equalsIgnoreCase("pushpin")) {
			setWidth(30); setHeight(40); iconPath = ICONS_FOLDER+"pushpin.gif";
		} else if (type.equalsIgnoreCase("area")) {
			// Negative or missing sizes leave the area dimension at -1. The box itself is
			// zero-sized and gets no icon.
			int w = element.style().getIntAttributeValue("width", -1);
			if (w >= 0) {
				areaWidth = w;
			}
			int h = element.style().getIntAttributeValue("height", -1);
			if (h >= 0) {
				areaHeight = h;
			}
			setWidth(0); setHeight(0);
		} else {
			setWidth(40); setHeight(40); iconPath = ICONS_FOLDER+"tag.gif";
		}
		if (iconPath != null) {
			// An unreadable image format leaves icon null, and render then skips drawing it.
			try {
				icon = element.getDocument().getDataCache().getImage(iconPath);
			} catch (ImageFileFormatException ife) {}
		}
	}

	public float getX() {
		return x;
	}

	public int getOuterMinWidth(float base) {
		return getMinWidth(base)+horizontalExtent(base);
	}

	public int getMinWidth(float base) {
		return (int)contentWidth;
	}

	public RStatus layout(ReflowPhase phase) {
		Context context = getContext();
		availableWidth = (int)context.getContainerWidth();
		offset=new LayoutPoint(horizontalOffset(availableWidth),verticalOffset(availableWidth));
		float rw;
		float maxWidth = -1;
		if (areaWidth < 0) {
			// rw keeps the earlier content width as a fallback in case width is auto. contentWidth
			// is provisionally the space left: available 300 minus an extent of 20 gives 280.
			rw = contentWidth;
			int hExtent=horizontalExtent(availableWidth);
			contentWidth=Math.max(0,availableWidth-hExtent);
			Length wo = getWidthObj();
			if (!wo.isAuto()) {
				float w = wo.computeValue (
                            availableWidth, element);
	
				// When the box is too wide, returns the needed outer width so the caller can
				// retry. Only when stretching is forbidden is the wider value kept.
				if (w   >   contentWidth) {
					if (!context.cannotStretch) {
						return new RStatus(w+hExtent);
					}
					rw = w;
				} else if (w > 0) {
					rw = w;
				}
				if (isFloating()) {
					maxWidth = w;
				}
			}
			wo = getMaxWidthObj();
			if (!wo.isAuto()) {
				maxWidth = wo.computeValue(
				                            availableWidth, element
				                        );
				// Max-width clamps before min-width is applied, so min-width wins: rw 500 with max
				// 300 and min 350 ends at 350.
				if (maxWidth > 0 && rw > maxWidth) {
					rw = maxWidth;
				}
			}
			float minWidth = -1;
			wo = getMinWidthObj();
			if (!wo.isAuto()) {
				minWidth = wo.computeValue(
				                            availableWidth, element
				                        );
				if (minWidth > 0) {
					if (minWidth   >   contentWidth) {
						if (!context.cannotStretch) {
							return new RStatus(minWidth  +hExtent);
						}
						rw = minWidth;
					}
					if (rw < minWidth) {
						rw = minWidth;
					}
					if (maxWidth > 0 && minWidth > maxWidth) {
						maxWidth = minWidth;
					}
				}
			}
	
			contentWidth = rw;
			outerWidth = (int)contentWidth + hExtent;		
		}
		if (areaHeight < 0) {
			// Starts from the current height, which is the size set in the constructor unless
			// changed later.
			float rh = getHeight();
			float maxHeight = -1;
			Length ho = getHeightObj();
			float h;
			if (!ho.isAuto())  {
				h= ho.computeValue(
		                            availableWidth, element);
				if (h > 0) {
					rh = h;
			
					if (isFloating()) {
						maxHeight = h;
					}
				}
			}
	
			ho = getMaxHeightObj();
			if (!ho.isAuto())  {
				maxHeight= ho.computeValue(
		                            availableWidth, element);
				if (maxHeight > 0 && rh > maxHeight) {
					rh = maxHeight;
				}
			}
	
			float minHeight = -1;
			ho = getMinHeightObj();
			if (!ho.isAuto())  {
				minHeight= ho.computeValue(
		                            availableWidth, element);
				if (minHeight > 0 && minHeight > rh) {
					rh = minHeight;
				}
			}
	
			height = (int)rh;
		}
		// A box wider than the available space is reported as too wide only when the context may
		// stretch; otherwise layout goes on.
		if (outerWidth > availableWidth && !context.cannotStretch) {
			return new RStatus(outerWidth);
		}
		checkForPageBreaks(context);
		return RStatus.OK;
	}

	public RStatus render() throws IOException {
		TargetRenderContext context = (TargetRenderContext)getContext();
		String src = element.style().getAttributeValue("src", null);
		if (src==null) {
			// Falls back to the element's content when no src attribute is set.
			src = element.getContent();
		}
		// Draws nothing when there is no source, or when the runtime property disables external
		// attachments and the source is not a data: URI; only a missing source is logged.
		if (src == null || (!src.startsWith("data:") && "true".equalsIgnoreCase(element.getDocument().getRuntimeProperty("melvatro.disable.external.attachments")))) {
			if (src == null) {
				element.getDocument().getFontCache().log(Base.LOG_WARN, "attachment: NO SRC");
			}
			return RStatus.OK;
		}
		// Pushes two offsets, the layout offset and then the position in the row. The row shift of
		// baseline minus own baseline, which is the outer height, puts the box's bottom on the row
		// baseline. row must be set before render.
		context.enterContainer(offset);
		LayoutPoint shiftInRow = new LayoutPoint(x, row.baseline - getBaseline(context));
		context.enterContainer(shiftInRow);
		
		LayoutPoint pos = context.getOffsetOnPage();
		
		fillBackground(context);
		if (icon != null) {
			context.drawImage (icon, (int)pos.x(), (int)pos.y(), (int)getWidth(), getHeight(), -1, null, getTitle(context), getLang(), null, isTaggedOutput(context));
		}
		

		BBox position = null;
		// With no area sizes, the rectangle covers the content box at pos. Otherwise the missing
		// dimension falls back to the content size and y becomes pos.y minus the height: pos.y 500
		// with height 100 gives y 400.
		if (areaWidth < 0 && areaHeight < 0) {
			position = new BBox(pos.x(),pos.y(), contentWidth, height);
		} else {
			float aw = areaWidth < 0 ? contentWidth : areaWidth;
			float ah = areaHeight < 0 ? height : areaHeight;
			position = new BBox(pos.x(),pos.y()-ah, aw, ah);
		}

		String name = element.style().getAttributeValue("name", null);
		String desc = element.style().getAttributeValue("description", null);
		CachedItem item = element.getDocument().getDataCache().getItem(src);
		if (name == null) {
			// The name defaults to the text after the last / or \. A separator in either of the
			// last two positions keeps the whole src, so "docs/a" stays whole while "docs/ab.pdf"
			// becomes "ab.pdf".
			int ind = Math.max(src.lastIndexOf('/'), src.lastIndexOf('\\'));
			name = src;
			if (ind >= 0 && ind < src.length()-2) {
				name = src.substring(ind+1);
			}
		}
		if (desc == null) {
			if (name != null) {
				desc = name;
			} else {
				desc = "";
			}
		}
		// When the item cannot be loaded, a warning is logged, and borders are still drawn and
		// both offsets popped.
		if (item != null) {
			context.embedAttachment(position, item, name, desc);
		} else {
			element.getDocument().getFontCache().log(Base.LOG_WARN, "attachment: cannot load");
		}

		drawBorders(context);
		
		context.exitContainer();
		context.exitContainer();
		return RStatus.OK;
	}
	
	/**
	 * Using the outer height as the baseline aligns the box's bottom edge with the row baseline.
	 */
	public int getBaseline(Context context) {
		return getOuterHeight();
	}
	public float getWidth(){
		return contentWidth;  
	}

	public float getOuterWidth(){
		return outerWidth;
	}


	public Renderer addChild(Renderer renderer) {
		return null;
	}
	
	
	public char getFirstContentChar() {
		return ' ';
	}

	
	public int getChildrenNumber() {
		return 0;
	}

	
	public void setX(float x) {
		this.x = x;
	}

	public void assignToRow(RowRenderer row) {
		this.row = row;
	}
	
	public StringBuilder dump(int mode, int indent) {
		StringBuilder indentString = getIndent(indent);
		StringBuilder res = new StringBuilder(indentString);
		res.append("<").append(element==null ? "anonymous" : element.getTag());
		// Modes above 4 add the position, x included, and the content size.
		if (mode > 4) {
			res.append("> ").append(offset.x()+x).append(", ").append(offset.y()).append(" <-")
					.append(((int)contentWidth)).append("x").append(height).append("->\n");
		} else {
			res.append(">\n");
		}
		return res;
	}
	
}
