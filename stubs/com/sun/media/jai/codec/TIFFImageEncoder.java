/*
 * Part of the stand-in for the JAI codec API (com.sun.media.jai.codec, not served by Maven
 * Central), written from its callers in this project: the TIFF encoder, which hands the work on
 * to the JDK's own javax.imageio TIFF writer.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

class TIFFImageEncoder implements ImageEncoder {

	private final OutputStream out;
	private final TIFFEncodeParam param;

	TIFFImageEncoder(OutputStream out, TIFFEncodeParam param) {
		this.out = out;
		this.param = param;
	}

	/**
	 * Writes the image and then the extra images of the parameters, one page each.
	 */
	public void encode(RenderedImage image) throws IOException {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("TIFF");
		if (!writers.hasNext()) {
			throw new IOException("no TIFF writer available");
		}
		ImageWriter writer = writers.next();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			ImageWriteParam wp = writer.getDefaultWriteParam();
			if (param.getCompression() == TIFFEncodeParam.COMPRESSION_PACKBITS) {
				wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				wp.setCompressionType("PackBits");
			} else {
				wp.setCompressionMode(ImageWriteParam.MODE_DISABLED);
			}
			if (param.isWriteTiled()) {
				wp.setTilingMode(ImageWriteParam.MODE_EXPLICIT);
				wp.setTiling(256, 256, 0, 0);
			}
			writer.prepareWriteSequence(streamMetadata(writer, wp));
			writer.writeToSequence(new IIOImage(image, null, metadata(writer, image, wp)), wp);
			Iterator<? extends RenderedImage> extra = param.getExtraImages();
			while (extra != null && extra.hasNext()) {
				RenderedImage page = extra.next();
				writer.writeToSequence(new IIOImage(page, null, metadata(writer, page, wp)), wp);
			}
			writer.endWriteSequence();
			ios.flush();
		} finally {
			writer.dispose();
			ios.close();
		}
	}

	/**
	 * Fields on the pixel layout are kept only where they match the image: bits and samples per
	 * pixel as the image has them, and a photometric interpretation (white or black is zero) only
	 * for a bilevel image, whose bits the writer then inverts as needed.
	 */
	private static boolean fits(TIFFField f, RenderedImage image) {
		int[] sizes = image.getSampleModel().getSampleSize();
		switch (f.getTag()) {
		case 258: // BitsPerSample
			for (int i = 0; i < f.getCount(); i++) {
				if (i >= sizes.length || value(f, i) != sizes[i]) {
					return false;
				}
			}
			return true;
		case 262: // PhotometricInterpretation
			return sizes.length == 1 && sizes[0] == 1;
		case 277: // SamplesPerPixel
			return value(f, 0) == sizes.length;
		default:
			return true;
		}
	}

	private static long value(TIFFField f, int i) {
		Object data = f.getData();
		if (data instanceof char[]) {
			return ((char[]) data)[i];
		}
		if (data instanceof long[]) {
			return ((long[]) data)[i];
		}
		return -1; // a rational never describes the pixel layout
	}

	/**
	 * The JDK writer takes the byte order from the stream metadata.
	 */
	private IIOMetadata streamMetadata(ImageWriter writer, ImageWriteParam wp) throws IOException {
		IIOMetadata md = writer.getDefaultStreamMetadata(wp);
		String format = md.getNativeMetadataFormatName();
		IIOMetadataNode root = new IIOMetadataNode(format);
		IIOMetadataNode order = new IIOMetadataNode("ByteOrder");
		order.setAttribute("value", param.isLittleEndian() ? "LITTLE_ENDIAN" : "BIG_ENDIAN");
		root.appendChild(order);
		md.setFromTree(format, root);
		return md;
	}

	/**
	 * Default metadata of the image with the extra fields added. The writer still derives the
	 * fields that describe the pixel layout from the image itself.
	 */
	private IIOMetadata metadata(ImageWriter writer, RenderedImage image, ImageWriteParam wp) throws IOException {
		IIOMetadata md = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), wp);
		TIFFField[] fields = param.getExtraFields();
		if (fields == null || fields.length == 0) {
			return md;
		}
		TIFFDirectory dir = TIFFDirectory.createFromMetadata(md);
		BaselineTIFFTagSet baseline = BaselineTIFFTagSet.getInstance();
		for (TIFFField f : fields) {
			if (!fits(f, image)) {
				continue;
			}
			TIFFTag tag = baseline.getTag(f.getTag());
			if (tag == null) {
				tag = new TIFFTag("Tag" + f.getTag(), f.getTag(), 1 << f.getType());
			}
			dir.addTIFFField(new javax.imageio.plugins.tiff.TIFFField(tag, f.getType(), f.getCount(), f.getData()));
		}
		return dir.getAsMetadata();
	}
}
