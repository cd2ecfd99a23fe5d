package com.melvatro.cache.img;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

/**
 * Turns an image into a Windows metafile that holds it as one 24-bit device independent bitmap
 * (a META_STRETCHDIB record), the picture form RTF embeds with \wmetafile8. Transparent pixels
 * come out white.
 */
public class BmpConverter {

	private static final int META_SETMAPMODE = 0x0103;
	private static final int META_SETSTRETCHBLTMODE = 0x0107;
	private static final int META_SETWINDOWORG = 0x020B;
	private static final int META_SETWINDOWEXT = 0x020C;
	private static final int META_STRETCHDIB = 0x0F43;
	private static final int META_EOF = 0x0000;
	private static final int MM_ANISOTROPIC = 8;
	private static final int COLORONCOLOR = 3;
	private static final int SRCCOPY = 0x00CC0020;

	private byte[] imageBytes;

	/**
	 * Draws the image scaled to width x height pixels and stores the metafile. A missing image or
	 * size gives a white bitmap of at least one pixel.
	 */
	public void convert(Image image, int width, int height) {
		width = Math.max(1, Math.min(width, Short.MAX_VALUE));
		height = Math.max(1, Math.min(height, Short.MAX_VALUE));
		BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		if (image != null) {
			g.drawImage(image, 0, 0, width, height, null);
		}
		g.dispose();

		byte[] dib = dib(rgb);
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		record(records, META_SETMAPMODE, MM_ANISOTROPIC);
		record(records, META_SETSTRETCHBLTMODE, COLORONCOLOR);
		record(records, META_SETWINDOWORG, 0, 0);
		record(records, META_SETWINDOWEXT, height, width);
		// The parameters of a record come in reverse order: destination, then source rectangle.
		int stretchWords = 3 + 2 + 1 + 8 + dib.length / 2;
		dword(records, stretchWords);
		word(records, META_STRETCHDIB);
		dword(records, SRCCOPY);
		word(records, 0); // DIB_RGB_COLORS
		word(records, height); // source height, width, y, x
		word(records, width);
		word(records, 0);
		word(records, 0);
		word(records, height); // destination height, width, y, x
		word(records, width);
		word(records, 0);
		word(records, 0);
		records.write(dib, 0, dib.length);
		record(records, META_EOF);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int totalWords = 9 + records.size() / 2;
		word(out, 1); // memory metafile
		word(out, 9); // header size in words
		word(out, 0x0300); // Windows 3.0
		dword(out, totalWords);
		word(out, 0); // no objects
		dword(out, stretchWords); // the largest record
		word(out, 0);
		out.write(records.toByteArray(), 0, records.size());
		imageBytes = out.toByteArray();
	}

	/**
	 * BITMAPINFOHEADER and bottom-up BGR rows, each padded to four bytes.
	 */
	private static byte[] dib(BufferedImage img) {
		int w = img.getWidth();
		int h = img.getHeight();
		int stride = (w * 3 + 3) & ~3;
		ByteArrayOutputStream out = new ByteArrayOutputStream(40 + stride * h);
		dword(out, 40);
		dword(out, w);
		dword(out, h);
		word(out, 1); // planes
		word(out, 24); // bits per pixel
		dword(out, 0); // BI_RGB
		dword(out, stride * h);
		dword(out, 0);
		dword(out, 0);
		dword(out, 0);
		dword(out, 0);
		byte[] row = new byte[stride];
		int[] pixels = new int[w];
		for (int y = h - 1; y >= 0; y--) {
			img.getRGB(0, y, w, 1, pixels, 0, w);
			for (int x = 0; x < w; x++) {
				row[x * 3] = (byte) pixels[x];
				row[x * 3 + 1] = (byte) (pixels[x] >> 8);
				row[x * 3 + 2] = (byte) (pixels[x] >> 16);
			}
			out.write(row, 0, stride);
		}
		return out.toByteArray();
	}

	private static void record(ByteArrayOutputStream out, int function, int... params) {
		dword(out, 3 + params.length);
		word(out, function);
		for (int p : params) {
			word(out, p);
		}
	}

	private static void word(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >> 8);
	}

	private static void dword(ByteArrayOutputStream out, int v) {
		word(out, v);
		word(out, v >> 16);
	}

	/**
	 * @return the metafile of the last convert call, or null before the first
	 */
	public byte[] getImageBytes() {
		return imageBytes;
	}
}
