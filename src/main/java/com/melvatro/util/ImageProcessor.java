package com.melvatro.util;

import com.melvatro.html.doc.render.to.ImageTargetRenderer;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codec.TIFFField;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class ImageProcessor {
	
	/**
	 * Encode resulting images (or the single image) into PNG or TIFF
	 * @param renderer <code>ImageTargetRenderer</code> instance that keeps all the images
	 * @param format target format code; "png24" and "png8" produce PNG, anything else TIFF
	 * @param compressedTIFF whether a multipage TIFF is PackBits-compressed
	 * @param multipage whether the outcome image shall stay multi-<code>BufferedImage</code>
	 * holder or a single image that spans all the pages
	 * @param bimage single image that spans all the pages
	 * @return encoded image bytes
	 * @throws IOException
	 */
	public static byte[] encodeImage(ImageTargetRenderer renderer,  
			String format, boolean compressedTIFF, boolean multipage, BufferedImage bimage) throws IOException {
		if ("png24".equals(format) || "png8".equals(format)) {
			Iterator<ImageWriter> iter = ImageIO.getImageWritersBySuffix("png");
	        ImageWriter writer = iter.next();
	        ImageWriteParam iwp = writer.getDefaultWriteParam();
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        ImageOutputStream ios = ImageIO.createImageOutputStream(baos);
	        try {
	            writer.setOutput(ios);
	            IIOImage image = new IIOImage(bimage, null, null);
	            writer.write(null, image, iwp );
	        } finally {
	            writer.dispose();
	            ios.close();
	        }
	        return baos.toByteArray();
		} else {
			if (multipage) {
				TIFFEncodeParam param = new TIFFEncodeParam();
				if (compressedTIFF) {
					param.setCompression(TIFFEncodeParam.COMPRESSION_PACKBITS);
				} else {
					param.setCompression(TIFFEncodeParam.COMPRESSION_NONE);
				}
				param.setLittleEndian(true);
				param.setWriteTiled(false);
				TIFFField[] fields = new TIFFField[7];
		        fields[0] = new TIFFField(262, 3, 1, new char[] {'\u0000'});
		        fields[1] = new TIFFField(296, 3, 1, new char[] {'\u0002'});
		        fields[2] = new TIFFField(282, 5, 1, new long[][] {{200,1}});
		        fields[3] = new TIFFField(283, 5, 1, new long[][] {{200,1}});
		        fields[4] = new TIFFField(258, 3, 1, new char[] {'\u0001'});
		        fields[5] = new TIFFField(266, 3, 1, new char[] {'\u0001'});
		        fields[6] = new TIFFField(278, 4, 1, new long[] {2200});
		        param.setExtraFields(fields);
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    ImageEncoder encoder = ImageCodec.createImageEncoder("TIFF", baos, param);
			    BufferedImage image0 = renderer.images.firstElement();
			    renderer.images.removeElementAt(0);
			    param.setExtraImages(renderer.images.iterator());
			    encoder.encode(image0);
			    return baos.toByteArray();
			} else {
				TIFFEncodeParam params = new TIFFEncodeParam();
			    params.setCompression(TIFFEncodeParam.COMPRESSION_NONE); // uncompressed
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    ImageEncoder imageEncoder = ImageCodec.createImageEncoder("TIFF", baos, params);
				if(imageEncoder == null){
					System.out.println("imageEncoder is null");
					throw new IOException("imageEncoder is null");
				}else{
					imageEncoder.encode(bimage);
				}
				return baos.toByteArray();
			}
		}
	}
	
}
