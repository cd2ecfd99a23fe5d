/*
 * Lays out and paints an HTML form input, choosing size and drawing by the input's type. Text,
 * password and signature fields and buttons become a text box, radio buttons and checkboxes a
 * small circle or square, and hidden inputs collapse to zero size. layout() works out a requested
 * width and height and passes them to adjustBoxSizes. reLayout() runs layout in the Stretch phase
 * under a temporary Context, then restores the document's saved one. render() either writes a
 * plain text approximation for RTF targets or draws the widget and registers a form field through
 * addFormElement. The enclosing row supplies x through setX and row through assignToRow, and
 * render and getBaseline use both to place the widget on the row's baseline.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CSSName;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.InputElement;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.ImageRenderContext;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.BBox;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlConstants;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.io.IOException;

/**
 * An HTML &lt;INPUT&gt; is rendered by this type depending
 * on the concrete element type, i.e. the <code>type</code> attribute
 * ({@link InputElement#getType() InputElement.getType()}).
 */
 
public final class InputRenderer extends BoxRenderer implements InlineItem
{
    /**
     * Border colour of radio circles and checkbox squares.
     */
    private final static Color darkGray = new Color(0x69, 0x69, 0x69);
    /**
     * Colour of the checked dot or tick.
     */
    private final static Color black = new Color(0, 0, 0);
    /**
     * Horizontal position within the row, set by setX; render shifts by it and dump adds it to
     * offset.x.
     */
    private float x;

    /**
     * Holds the int-truncated container width of the last layout outside the MinWidth phase; after
     * a MinWidth pass it is reset so the next call cannot match it and skip.
     */
    float lastRelayoutBase = -163840;   // sentinel: no previous relayout base
    ReflowPhase lastReflowPhase = null; // last phase when layout() method was called

    public InputRenderer(Element element)
    {
        super(element);
    }


    /**
     * Hidden inputs take no horizontal extent; every other type uses the inherited value.
     */
    public int horizontalExtent(float base)
    {
        final InputElement ie = (InputElement) element;

        if (isHidden())
        {
            return 0;
        }

        return super.horizontalExtent(base);
    }

    /**
     * Returns 0 for hidden inputs, otherwise the inherited vertical extent.
     * @param base
     */
    protected int verticalExtent(float base)
    {
        final InputElement ie = (InputElement) element;

        if (isHidden())
        {
          return 0;
        }

        return super.verticalExtent(base);
    }

    /**
     * Both parts are 0 for hidden inputs, so a hidden input's outer minimum is 0.
     */
    public int getOuterMinWidth(float base)
    {
        return getMinWidth(base) + horizontalExtent(base);
    }

    /**
     * Builds the narrowest content width from the largest of a text-field estimate, a button-label
     * width and a radio/checkbox fallback, then applies fixed CSS width and min-width.
     */
    public int getMinWidth(float base)
    {
        final InputElement ie = (InputElement) element;
        int width = 0;

        if (isHidden())
        {
            return 0;
        }

        if (ie.getType() == CSSName.TEXT || ie.getType() == CSSName.PASSWORD || ie.getType() == CSSName.SIGNATURE)
        {
            // The size attribute (default 11) times the int-truncated width of "W", plus the
            // extent at the width of the last layout rather than base; e.g. size 20 with "W" 9.6
            // wide gives 9*20 = 180 plus extent.
            final int cols = ie.style().getIntAttributeValue("size", 11);
            width = Math.max(width, cols * (int)element.getFontMetrics().getStringWidth("W", getContext().usesAwt()) +
                horizontalExtent(availableWidth));
        }

        // Buttons need at least their label width plus extent; the larger of this and any text
        // estimate wins.
        if (buttonLabel() != null)
        {
            width = Math.max(width, (int)element.getFontMetrics().getStringWidth(buttonLabel(), getContext().usesAwt()) +
                horizontalExtent(availableWidth));
        }

        // Radio buttons and checkboxes with no other width fall back to 12.
        if (width == 0 && (ie.getType() == CSSName.RADIO || ie.getType() == CSSName.CHECKBOX))
        {
             width = 12;
        }

        // A fixed, non-percent CSS width replaces the estimate outright, even when it is smaller.
        Length wo = getWidthObj();
        if (!wo.isAuto() && !wo.isPercentOrCalculated())
        {
            width = wo.computeIntValue(base, element);
        }

        // min-width can only raise the result.
        wo = getMinWidthObj();
        if (!wo.isAuto() && !wo.isPercentOrCalculated())
        {
            width = Math.max(width, wo.computeIntValue(base, element));
        }

        // For floats any non-auto width, including percent or calculated ones resolved against
        // base, also raises the minimum.
        if (isFloating())
        {
            wo = getWidthObj();

            if (!wo.isAuto())
            {
                width = Math.max(width, wo.computeIntValue(base, element));
            }
        }

        return width;
    }

    public int getMaxWidth(float base) throws ForcedTerminationException
    {
        final InputElement ie = (InputElement) element;

        if (isHidden())
        {
            return 0;
        }

        return super.getMaxWidth(base);
    }

    /**
     * The temporary Context has a width of 32767 and the document's page height, and its container
     * width is then set to base, so layout sees exactly base.
     */
    public void reLayout(float base) throws ForcedTerminationException
    {
        final float heightBase = element.getDocument().getUserSpaceHeight();

        final Context savedContext = getContext();

        final Context ctx = new Context(null, null, 32767.0F, heightBase, true);

        getElement().getDocument().setContext(ctx);
        ctx.setNewContainerWidth(base);
        final ReflowPhase phase = ReflowPhase.Stretch;
        try
        {
            layout(phase);
        }
        finally
        {
            ctx.resetNewContainerWidth();
            // Page breaks found under the temporary context are copied back before the saved
            // context is reinstated; the finally block restores it even if layout throws.
            copyPageBreaks(savedContext, ctx);
            getElement().getDocument().setContext(savedContext);
        }
    }

    public RStatus layout(Renderer.ReflowPhase phase)
    {
        final Context context = getContext();
        // Truncated to int, so widths of 300.7 and 300.2 both compare as 300 against
        // lastRelayoutBase.
        final float base = (int)context.getContainerWidth();

        // check whether previous laying out was done for the same width
        if (base == lastRelayoutBase && phase != ReflowPhase.Special
                && phase != ReflowPhase.ApplyComputed
                && phase != ReflowPhase.AlignPercentual)
        {
            // Any phase except Special, ApplyComputed and AlignPercentual reuses the earlier
            // result when the width is unchanged; those three always recompute.
            return RStatus.OK;
        }

        // for minimum width layout the next time the layout() is called
        // the base comparison fails, so the layout is executed again
        if (phase != ReflowPhase.MinWidth)
        {
            lastRelayoutBase = base;
        }
        else
        {
            lastRelayoutBase = -163840;
        }

        lastReflowPhase = phase;

        availableWidth = (int) context.getContainerWidth();
        availableHeight = (int) context.getPageHeight();

        // Both offsets are computed with the available width as their base.
        offset = new LayoutPoint(horizontalOffset(availableWidth), verticalOffset(availableWidth));
        final InputElement ie = (InputElement)element;

        // Hidden inputs get zero sizes and skip adjustBoxSizes and the page-break check.
        if (isHidden())
        {
            contentWidth = 0;
            outerWidth = 0;
            height = 0;

            return RStatus.OK;
        }

        if (ie.getType() == CSSName.RADIO || ie.getType() == CSSName.CHECKBOX)
        {
             // Radio buttons and checkboxes keep a content width of at least 1 before sizing.
             contentWidth = Math.max(1, contentWidth);
        }

        float rw = 0f;
        // The requested height is always the element's line height.
        float rh = element.getLineHeight();

        if (ie.getType() == CSSName.TEXT || ie.getType() == CSSName.PASSWORD || ie.getType() == CSSName.SIGNATURE)
        {
            final int cols = ie.style().getIntAttributeValue("size", 11);
            // Same estimate as in getMinWidth, with the extent taken from the width just set by
            // this call.
            rw = cols * (int)element.getFontMetrics().getStringWidth("W", context.usesAwt()) +
                horizontalExtent(availableWidth);
            final Length wo = getWidthObj();
            if (!wo.isAuto())
            {
                // A non-auto width, percentages included, can only shrink the estimate; e.g. an
                // estimate of 120 with width 80 requests 80.
                float w = wo.computeValue(availableWidth, element);
                if (rw > w)
                {
                    rw = w;
                }
            }
        }

        final String label = buttonLabel();
        if (isHidden())
        {
           rh = 0;
        }
        else if (label != null)
        {
            // Buttons request just the label width, without the extent, replacing any text
            // estimate.
            rw = ie.getFontMetrics().getStringWidth(label, context.usesAwt());
        }

        // Same 12 fallback as getMinWidth.
        if (rw == 0 && (ie.getType() == CSSName.RADIO || ie.getType() == CSSName.CHECKBOX))
        {
             rw = 12;
        }


        // adjustBoxSizes turns the requested width and height into the final box sizes before page
        // breaks are checked.
        final RStatus status = adjustBoxSizes(context, rw, rh, true);
        checkForPageBreaks(context);


        return status;
    }

    /**
     * Gives the label for reset, submit and button types, defaulting to "Reset", "Submit Query" or
     * an empty string; every other type gets null, which callers use to tell buttons from other
     * inputs. An empty label is still non-null, so a button without a value is still treated as a
     * button.
     */
    public String buttonLabel()
    {
        String label = null;
        final InputElement ie = (InputElement)element;

        if (ie.getType() == CSSName.RESET)
        {
            label = ie.style().getAttributeValue("value", "Reset");
        }
        if (ie.getType() == CSSName.SUBMIT)
        {
            label = ie.style().getAttributeValue("value", "Submit Query");
        }
        if (ie.getType() == CSSName.BUTTON)
        {
            label = ie.style().getAttributeValue("value", "");
        }

        return label;
    }

    public boolean doesNotPrintToPage() throws IOException
    {
        if (isHidden())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public RStatus render()
    {
        RStatus status;
        final InputElement ie = (InputElement)element;
        final TargetRenderContext ctx = (TargetRenderContext)getContext();
        final CSSName name = element.style().getOwnAttribute("name");
        String buttonLabel = buttonLabel();
        final Color color = element.style().getColorAttributeValue("color", Color.getColor(0));
        String stringValue = element.style().getAttributeValue("value", "");

        // Value and label both pass through processRtl before either output path.
        stringValue = processRtl(stringValue);
        buttonLabel = processRtl(buttonLabel);
        // For RTF, a text picture of the control is drawn at x with y 0, and the method returns
        // without entering containers or registering a form field.
        if (ctx.isRtf())
        {
            ctx.rtlMode(getElement().hasRtlContent(), false);
            String shape = null;

            if (ie.getType() == CSSName.TEXT ||
                ie.getType() == CSSName.PASSWORD ||
                ie.getType() == CSSName.SIGNATURE ||
                buttonLabel != null)
            {
                // A size of -1 means no padding. An empty value becomes one space and size is
                // capped at 20, so a blank field shows at most 20 spaces.
                int size = element.style().getIntAttributeValue("size", -1);
                if (stringValue == null || stringValue.length() == 0)
                {
                    stringValue = " ";
                    if (size > 20)
                    {
                        size = 20;
                    }
                }
                shape = "[ ";
                // e.g. password "abc" with size 6 gives "[ ", three bullets, three spaces and "
                // ]".
                if (ie.getType() == CSSName.PASSWORD)
                {
                    // RTF has no password fields: mask the value with bullets
                    int i = 0;
                    for (; i < stringValue.length(); i++)
                    {
                        shape += '\u2022';
                    }
                    if (size > 0)
                    {
                        // pad to the size attribute
                        if (size > i)
                        {
                            for (; i < size; i++)
                            {
                                shape += " ";
                            }
                        }
                    }
                }
                else if (buttonLabel != null)
                {
                    shape += buttonLabel;
                }
                else
                {
                    // Plain text values are padded with spaces to size; e.g. "ab" with size 5
                    // becomes "ab   ".
                    if (size > 0 && size > stringValue.length())
                    {
                        for (int i = stringValue.length(); i < size; i++)
                        {
                            stringValue += " ";
                        }
                    }
                    shape += stringValue;
                }
                shape += " ]";
            } // TEXT, PASSWORD, SIGNATURE, buttons
            else if (ie.getType() == CSSName.RADIO)
            {
                // A radio yields "(•) " or "( ) ", a checkbox "[x] " or "[ ] ".
                shape = "(";
                if (ie.isChecked())
                {
                   final char circle = '\u2022';
                   shape += circle;
                }
                else
                {
                    shape += " ";
                }
                shape += ") ";
            }
            else if (ie.getType() == CSSName.CHECKBOX)
            {
                shape = "[";
                if (ie.isChecked())
                {
                    final String ch = "x";
                    shape += ch;
                }
                else
                {
                    shape += " ";
                }
                shape += "] ";
            } // RADIO, CHECKBOX
            // Types matched by none of the branches, such as hidden, draw nothing here.
            if (shape != null)
            {
                ctx.setColor(color);
                ctx.setFont(element.getFontMetrics());
                ctx.drawString(shape, x, 0);
            }

            return RStatus.OK;
        } // TargetRenderContext.isRtf()

        // Hidden inputs draw nothing and register a zero-size form field of kind 0, using a fixed
        // name when the element has no name attribute.
        if (isHidden())
        {
            final BBox position = new BBox(0, 0, 0, 0);
            ctx.addFormElement(element, 0, position,
                stringValue != null ? stringValue : "",
                name != null ? name.toString() : "ABCD",
                false, null, false, true, 0, 0, element.getDocument().getFormFont(),
                    element == null ? 0 : element.getFontSize(), element.getDocument().getFormFontCharRange(),
                    getTitle(ctx), getLang(), null);

            status = RStatus.OK;

            return status;
        }

        // Enters the box offset, then a shift within the row by x and by the row baseline minus
        // this input's baseline (row 14, own 12 moves down 2); both are exited in reverse order at
        // the end.
        ctx.enterContainer(offset);

        final LayoutPoint shiftInRow = new LayoutPoint(x,
            row == null ? 0 : row.baseline - getBaseline(ctx));

        ctx.enterContainer(shiftInRow);
        // Kept so resetTransform runs only when a transform was actually applied.
        final boolean transformApplied = applyTransform(ctx);

        // Page position used for clipping, drawing and the form field rectangle.
        final LayoutPoint pos = ctx.getOffsetOnPage();
        final Color sav = ctx.getColor();

        final CSSName readOnly = element.style().getOwnAttribute("readonly");

        String title = null;
        final boolean taggedOutput = isTaggedOutput(ctx);

        // In tagged output all drawing below is wrapped in an artifact, closed after drawing.
        if (taggedOutput)
        {
             title = getTitle(ctx);
             ctx.startArtifact(title, getOuterWidth(),
                               getOuterHeight(), getLang(), null);
        }

        if (ie.getType() == CSSName.TEXT ||
                ie.getType() == CSSName.PASSWORD ||
                ie.getType() == CSSName.SIGNATURE ||
                buttonLabel != null)
        {
            final int bl;

            // Text fields wider than the parent's content width are shrunk by the difference; e.g.
            // outer 200 in a parent of 150 drops outer to 150 and content by 50. Buttons keep
            // their width.
            if (getParent().contentWidth < getOuterWidth() &&
              buttonLabel == null)
            {  // reduce width of input field
                final float diff = getOuterWidth() - getParent().contentWidth;
                outerWidth = (int)(outerWidth - diff);
                contentWidth -= diff;
            }

            fillBackground(ctx);

            ctx.setColor(color);

            String str = buttonLabel != null ? buttonLabel : stringValue;

            int ascent = (int)ie.getFontMetrics().getBaseline(ctx.usesAwt());
            // Centres the text line vertically; e.g. height 20, line height 14.6 (rounded to 15)
            // and ascent 11 give (20-15-1)/2 + 11 = 13. getBaseline uses the same formula.
            bl = (height - (int)(ie.getLineHeight() + 0.5f) - 1)/2 + ascent;

            ctx.setFont(element.getFontMetrics());
            if (ie.getType() == CSSName.PASSWORD)
            {
                // With generated form fields the password text is dropped; otherwise each
                // character becomes a bullet.
                if (ctx.generateForms())
                {
                   str = null;
                }

                else
                {
                    String newText = "";
                    for (int i = 0; i < str.length(); i++)
                    {
                        final String star = "\u2022";
                        newText += star;
                    }
                    str = newText;
                }
            }

            // clip to the field
            ctx.pushGContext();
            // The clip is pushed just before and popped after the text, so it limits only this
            // field's text.
            ctx.setClip((int) pos.x(), (int) pos.y(), (int) getWidth(), getHeight());

            // Text is painted unless interactive fields are generated, except button labels, which
            // are always painted.
            if (!ctx.generateForms() || // form fields show their own text
                ie.getType() == CSSName.SUBMIT ||
                ie.getType() == CSSName.BUTTON ||
                    ie.getType() == CSSName.RESET)
            {
                float shift = 0;
                // Centre shifts by half the spare width, right or RTL by all of it; e.g. width 100
                // and text 40 give 30 or 60.
                if (element.textAlign() == Style.TextAlign.Center)
                {
                   shift = (getWidth() - element.getFontMetrics().getStringWidth(str, ctx.usesAwt())) / 2;
                }
                else if (element.textAlign() == Style.TextAlign.Right || element.isRTL())
                {
                    shift = getWidth() - element.getFontMetrics().getStringWidth(str, ctx.usesAwt());
                }

                ctx.drawString(str, (int)(pos.x() + shift),
                    (int)pos.y() + bl);
            }
            // restore graphics context
            ctx.popGContext();

            drawBorders(ctx);

            // Only non-button inputs outside a BUTTON tag register a form field; buttons are
            // painted only.
            if (element.getTag() != HtmlConstants.BUTTON && buttonLabel == null)
            {
                final float base = contentWidth;
                // Covers the content plus left and right and top and bottom padding, inset by 1 on
                // every side.
                final BBox position = new BBox(pos.x() + 1 -
                    paddingLeft(base),
                    pos.y() + 1 - paddingTop(base),
                    contentWidth + paddingLeft(base) +
                    paddingRight(base) - 2,
                    height + paddingTop(base) +
                    paddingBottom(base) - 2);

                // Alignment code: 0 left, 1 centre, 2 right or RTL, chosen by the same rule as the
                // text shift.
                int align = 0;

                if (element.textAlign() == Style.TextAlign.Center)
                {
                    align = 1;
                }
                else if (element.textAlign() == Style.TextAlign.Right || element.isRTL())
                {
                    align = 2;
                }

                stringValue = processRtl(stringValue);
                stringValue = processRtlWordOrder(stringValue);

                // The element's own font-family, otherwise the document's form font.
                String font = style().getOwnAttributeValue("font-family", null);

                if (font == null)
                {
                   font = element.getDocument().getFormFont();
                }

                // Field kind is 14 for signature, 5 for password and 0 otherwise; the field is
                // read-only when a readonly attribute is present.
                ctx.addFormElement(element,
                    ie.getType() == CSSName.SIGNATURE ? 14 :
                        (ie.getType() == CSSName.PASSWORD ? 5 : 0), position,
                    stringValue != null ? stringValue : "",
                    name != null ? name.toString() : null,
                    ie.isChecked(), null, false,
                    readOnly != null, 0,
                    align, font, element == null ? 0 : element.getFontSize(), element.getDocument().getFormFontCharRange(),
                    title, getLang(), null);

            }
        }
        //RADIO BUTTON
        else if (ie.getType() == CSSName.RADIO)
        {


            // Antialiasing is switched on for the circle and restored afterwards; the stroke is a
            // tenth of the height, at least 1 (height 15 gives 1.5).
            final Object aasav = ctx.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            ctx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            float h = height;
            float lh = h/10;
            if (lh < 1)
            {
              lh = 1;
            }
            ctx.setStroke(new BasicStroke(lh));

            // Background defaults to white and is skipped when fully transparent.
            final Color c = element.style().getOwnColorAttributeValue("background-color", Color.getColor("white"));
            if (c != null && c.alpha > 0)
            {
                 ctx.setColor(c);
                 ctx.fillOval(pos.x() + lh/2, pos.y() + lh/2, h, h);
            }
            ctx.setColor(darkGray);
            ctx.drawOval(pos.x(), pos.y(), h, h);
            if (ie.isChecked() && !ctx.generateForms())
            {
                ctx.setColor(black);

                if (ctx instanceof ImageRenderContext)
                {
                   // For image output the dot inset steps with height; e.g. height 16 gives
                   // padding 3 and a dot 16-6+1 = 11 wide.
                   int padding = -1;
                   if (height < 8)
                   {
                       padding = 0;
                   }
                   else if (height < 20)
                   {
                       padding = 3;
                   }
                   else if (height < 32)
                   {
                       padding = 4;
                   }
                   else
                   {
                       padding = (int)lh * 2;
                   }
                   ctx.fillOval((int)(pos.x() + padding), (int)(pos.y() + padding), h - 2 * padding + 1, h - 2 * padding + 1);
                }
                else
                {
                   // Other targets inset the dot by 2.5 stroke widths, so its diameter is h -
                   // 4*lh.
                   ctx.fillOval(pos.x() + lh/2 + lh * 2, pos.y() + lh/2 + lh * 2, h - lh * 4, h - lh * 4);
                }
            }
            ctx.setStroke(new BasicStroke(1));
            ctx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aasav);

            // The radio field (kind 3) is 1.4 larger than the circle in each direction.
            final BBox position = new BBox(pos.x(), pos.y(), h + 1.4f, h + 1.4f);

            ctx.addFormElement(element, 3, position,
                      stringValue != null ? stringValue : "",
                      name != null ? name.toString() : null,
                      ie.isChecked(), null,
                      false, readOnly != null, 0, 0, element.getDocument().getFormFont(), element == null ? 0 : element.getFontSize(), element.getDocument().getFormFontCharRange(), title, getLang(), null);

        } // RADIO BUTTON
        else if (ie.getType() == CSSName.CHECKBOX)
        {
            // Checkbox background is offset by height/28 in whole units; the border stroke is
            // height/14.
            final Color c = element.style().getOwnColorAttributeValue("background-color", Color.getColor("white"));
            if (c != null && c.alpha > 0)
            {
                 ctx.setColor(c);
                 ctx.fillRect((int)(pos.x() + height/28), (int)(pos.y() + height/28), height, height);
            }
            ctx.setColor(darkGray);
            ctx.setStroke(new BasicStroke(height/14.0f));

             ctx.drawRect((int)pos.x(), (int)pos.y(), height, height);
             if (ie.isChecked() && !ctx.generateForms())
             {
                 final Object aasav = ctx.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                 ctx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                 ctx.setColor(black);
                 ctx.setStroke(new BasicStroke(height/8.0f));
                 ctx.setPaint(black);

                 final int xx = (int)pos.x();  // shift X
                 final int yy = (int)pos.y();   // shift Y

                 // Tick corners as fractions of height: (1/4, 1/2), (5/12, 2/3), (3/4, 1/4), using
                 // integer division; e.g. height 12 gives (3,6), (5,8), (9,3).
                 int[] xPoints = {height/4, 5*height/12, 3*height/4};
                 int[] yPoints = {height/2, 2*height/3, height/4};

                GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, xPoints.length);
                path.moveTo(xx + xPoints[0], yy + yPoints[0]);
                for (int i = 1; i < xPoints.length; i++) {
                    path.lineTo(xx + xPoints[i], yy + yPoints[i]);
                }
                ctx.draw(path);

                 ctx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aasav);
                 ctx.setStroke(new BasicStroke(1));
             }

            // Checkbox fields are kind 4; an empty value is passed as null, whereas radio passes
            // "".
            final BBox position = new BBox(pos.x(), pos.y(), height + 1, height + 1);

            ctx.addFormElement(element, 4, position,
                  stringValue != null && stringValue.length() > 0 ? stringValue : null,
                  name != null ? name.toString() : null, ie.isChecked(), null,
                  false, readOnly != null, 0, 0, element.getDocument().getFormFont(), element == null ? 0 : element.getFontSize(), element.getDocument().getFormFontCharRange(), title, getLang(), null);

        } // CHECKBOX

        // Restores the colour saved before drawing.
        ctx.setColor(sav);
        if (taggedOutput)
        {
             ctx.endArtifact();
        }

        if (transformApplied)
        {
            resetTransform(ctx);
        }

        // Matches the two enterContainer calls.
        ctx.exitContainer();
        ctx.exitContainer();

        status = RStatus.OK;

        return status;
    }

    public float getX()
    {
        return x;
    }

    /**
     * Radio buttons and checkboxes sit with their bottom on the baseline; text fields use the
     * centring formula from render, both offset by verticalOffset at contentWidth.
     */
    public int getBaseline(Context context)
    {
        if (isHidden())
        {
            return 0;
        }

        final InputElement ie = (InputElement) element;

        if (ie.getType() == CSSName.RADIO || ie.getType() == CSSName.CHECKBOX)
        {
            return verticalOffset(contentWidth) + height;
        }

        int bl = (int)ie.getFontMetrics().getBaseline(context.usesAwt());
        bl = (height - (int)(ie.getLineHeight() + 0.5f) - 1)/2 + bl;

        return verticalOffset(contentWidth) + bl;
    }

    /**
     * Content width, not outer width; render uses it for the clip and alignment.
     */
    public float getWidth()
    {
        return contentWidth;
    }

    /**
     * Returns the outer width of the enclosed
     * <code>InputElement</code>.
     */
    public float getOuterWidth()
    {
        return outerWidth;
    }

    public int getOuterHeight()
    {
        if (isHidden())
        {
            return 0;
        }
        else
        {
           return super.getOuterHeight();
        }
    }

    /**
     * Nothing is stored, and getChildrenNumber stays 0.
     */
    public Renderer addChild(Renderer renderer)
    {
        // inputs take no children
        return null;
    }

    public int getChildrenNumber()
    {
        return 0;
    }

    public StringBuilder dump(int mode, int indent)
    {
        final StringBuilder indentString = getIndent(indent);
        final StringBuilder res = new StringBuilder(indentString);
        res.append("<").append(element == null ? "anonymous" : (Object) element.getTag());
        if (mode > 4)
        {
            // Above mode 4 adds the position (offset.x plus x, offset.y) and the size as
            // "<-WxH->".
            res.append("> ").append(offset.x() + x).append(", ").append(offset.y()).append(" <-").append((int)contentWidth).append("x").append(height).append("->\n");
        }
        else
        {
            res.append(">\n");
        }
        return res;
    }

    public void setX(float x)
    {
        this.x = x;
    }

    public void assignToRow(RowRenderer row)
    {
        this.row = row;
    }

    public char getFirstContentChar()
    {
        // U+060C, the Arabic comma, for RTL content, otherwise a space.
        return isRTL() ? '\u060C' : ' ';
    }

    public boolean isHidden()
    {
        final InputElement ie = (InputElement) element;

        // Only the HIDDEN type counts; this test zeroes sizes, baseline and output throughout.
        if (ie.getType() == CSSName.HIDDEN)
        {
           return true;
        }

        return false;
    }
}
