/*
 * Draws a QR code for the text between the tag's opening and closing markup, using ZXing. The size
 * comes from the element's logical width and its height style, defaulting to 64 when undefined or
 * negative. paint encodes the text at that pixel size, estimates the pixel size of one module from
 * the matrix, and redraws one square per module at a scale derived from the width. The squares are
 * drawn over a colored outline of the box.
 */
package com.melvatro.plugins;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.melvatro.CustomTag;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.util.Length;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.Hashtable;

public class ORCodeCustomTag
        extends CustomTag {

    /**
     * Pixel size used for either dimension when it is missing or negative.
     */
    public static final int DEFAULT_SIZE = 64;

    public ORCodeCustomTag() throws UnsatisfiedLinkError {
        if (disable) {
            throw new UnsatisfiedLinkError("QRGen integration disabled by API");
        }
        test();
        width = Short.MIN_VALUE;
        height = Short.MIN_VALUE;
    }

    public ORCodeCustomTag(String code, FontCache fontCache, CustomTag prime) throws UnsatisfiedLinkError {
        super(code, fontCache, prime);
        test();
        width = Short.MIN_VALUE;
        height = Short.MIN_VALUE;
        debugLevel = fontCache.fileCache.getLogLevel();
    }

    private void test()  throws UnsatisfiedLinkError {
        int i =8;
    }

    @Override
    public CustomTag getInstance(String code, FontCache fontCache) throws UnsatisfiedLinkError {
        return new ORCodeCustomTag(code, fontCache, this);
    }


    @Override
    public boolean isEmptyTag() {
        return false;
    }

    /**
     * Requires element to be set, since it is dereferenced on the first call. The result is cached
     * through the Short.MIN_VALUE marker.
     */
    @Override
    public int getWidth(int base) {
        if (width == Short.MIN_VALUE) {
            Length wo = element.getLogicalWidth();
            if (wo == null || wo.isUndefined()) {
                width = DEFAULT_SIZE;
            } else {
              if (wo.isNegative()) {
                  width = DEFAULT_SIZE;
              } else {
                  width = wo.computeIntValue(base, element);
              }
            }
        }
        return width;
    }

    @Override
    public int getHeight(int base) {
        if (height == Short.MIN_VALUE) {
            // Height comes from the "height" style attribute, whereas width comes from the logical
            // width.
            Length wo = element.style().getLengthAttributeValue("height");
            if (wo == null || wo.isUndefined()) {
                height = DEFAULT_SIZE;
            } else {
              if (wo.isNegative()) {
                  height = DEFAULT_SIZE;
              } else {
                  height = wo.computeIntValue(base, element);
              }
            }
        }
        return height;
    }

    public static boolean disable;


    @Override
    public void paint(float xx, float yy, Graphics2D g) {
        int r = 1;
        // Both sizes use base 0 if they have not been measured yet.
        int width = getWidth(0);
        int height = getHeight(0);

        g.setColor(new Color(255, 99, 71));
        g.drawRect((int) xx, (int) yy, getWidth(0), getHeight(0));
        g.setFont(new Font("Courier New", Font.BOLD, 14));

        // text between the opening and the closing tag
        String content = getInnerCode();
        // Keeps the text between the first '>' and the last '<', e.g. "<qr>hello</qr>" gives
        // "hello".
        content = content.substring(content.indexOf('>') + 1);
        content = content.substring(0, content.lastIndexOf('<'));

        Hashtable<EncodeHintType, Object> hintMap = new Hashtable<>();
        // Sets low error correction, UTF-8 text and a margin of 1.
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hintMap.put(EncodeHintType.MARGIN, Integer.valueOf(1));

        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        try {
            // The matrix is requested at width by height pixels.
            BitMatrix qrCode = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hintMap);
            g.setColor(Color.BLACK);

            // estimate the module size from the runs of set pixels
            int dotsize = 0;
            int qw = qrCode.getWidth();
            int qh = qrCode.getHeight();
            // Counts set pixels down each column. Once any are counted, a column's scan stops at
            // its first unset pixel, so later columns add only the set pixels at their top.
            for (int x = 0; x < qw; x++) {
                for (int y = 0; y < qh; y++) {
                    if (qrCode.get(x, y)) {
                        dotsize++;
                    } else if (dotsize > 0) {
                        break;
                    }
                }
            }
            // A count of 0 becomes 1; otherwise it is divided by 7, e.g. 21 gives 3.
            if (dotsize == 0) {
                dotsize = 1;
            } else {
                dotsize /= 7;
            }

            // Module counts come from the matrix size over dotsize. The scale rounds width over
            // module count, e.g. width 64 and 21 modules give 3.05 plus 0.5, which truncates to 3.
            qw = qrCode.getWidth() / dotsize;
            qh = qrCode.getHeight() / dotsize;
            int scale = (int) ((float) width / qw + 0.5);
            for (int x = 0; x < qw; x++) {
                for (int y = 0; y < qh; y++) {
                    // Samples the top-left pixel of each module and fills and outlines a
                    // scale-sized square; r is 1, so it leaves the offsets unchanged.
                    if (qrCode.get(x * dotsize, y * dotsize)) {
                        g.fillRect((int) (xx + x * scale * r), (int) (yy + y * scale * r), scale, scale);
                        g.drawRect((int) (xx + x * scale * r), (int) (yy + y * scale * r), scale, scale);
                    }
                }
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }
}
