/*
 * Wraps one image held in a FileCache, working out its format from the leading bytes and recording
 * its size, transparency, grayscale, inversion and colorspace so PDF output can tell whether the
 * bytes can be embedded as they are. The cache-backed constructor runs parseImage, which hands off
 * to a per-format check that fills width and height and may keep a PngParser or JpegParser. GIF
 * and PNG are briefly decoded through AWT only to scan their alpha. After clean drops the PNG
 * parser, the PNGE getters re-parse the item while reloadable is true. The EXIF orientation kept
 * in the JPEG parser drives the rotation helpers and swaps width and height in getWidth and
 * getHeight.
 */
package com.melvatro.cache.img;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.FileCache;
import com.melvatro.css.util.StderrRedirector;
import com.melvatro.plugins.MELVATROSvgCustomTag;
import com.melvatro.svg.parser.SVGParseException;
import com.melvatro.svg.parser.SVGParser;
import com.melvatro.util.Base;
import com.melvatro.util.BytesReader;
import com.melvatro.util.RandomAccessArray;

import java.awt.Image;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.swing.ImageIcon;

/**
 * The class represent the single cached image.
 */
public class CachedImage extends Base {
	
	/**
	 * PNGE is a PNG that PngParser can handle (unsupportedType false), while PNG marks one it
	 * cannot, which is only decoded through AWT; BUFFERED is set only by the Image-based
	 * constructor, and UNKNOWN is the result of any failed detection or decode.
	 */
	public enum ImageType {
		PNGE, // PNG embeddable
		PNG, 
		JPEG,
		GIF, 
		BMP,
		NOTESBMP,
		SVG,
		TIFF,
		UNKNOWN,
		BUFFERED
	}
	/**
	 * getRotation maps exifOrientation values 0 to 7 onto these constants by position, so
	 * reordering them changes which flip or turn an orientation yields.
	 */
	public enum ExifRotation {
		ASIS,
		FLIP_H,
		FLIP_HV,
		FLIP_V,
		FLIP_90CCW,
		ROT_90CCW,
		FLIP_90CW,
		ROT_90CW,
	}

    /**
     * Null only for images built from an in-memory Image, in which case getUri falls back to uid
     * and the byte getters return null.
     */
    private CachedItem item;
    public FileCache cache;

    /**
     * createAwtImage fills it; parseImage creates and drops it again for GIF and PNG, and clean
     * releases it.
     */
    private Image     awtImage; //image, if needed
    private PngParser pngParser;
    public JpegParser jpegParser;

    public ImageType  type;        //type of image: gif, jpeg , png

    public boolean embeddable; //it is possible to put it directly to PDF
    public boolean transparent;
    public boolean translucent; // imge is translucent
    public boolean invert; // inverted CMYK JPEG image
    public boolean grayscale;
    public String colorspace; // e.g. "DeviceCMYK"

    /**
     * Set to -1 by parseImage and filled in by the format checks; formats whose check sets
     * nothing, such as SVG, keep -1 until a decode supplies a size.
     */
    private int width;
    private int height;

    private String uid; // id of an image not loaded from the cache
    /**
     * False only for wrapped in-memory images, which have no cached item to re-read.
     */
    private boolean reloadable;

    public CachedImage (FileCache cache, CachedItem item) throws IOException, ImageFileFormatException {
    	super(cache.getLogLevel(), "IMAGE CACHE");
        this.cache = cache;
        //analyze
        type = parseImage(item);
        embeddable = type == ImageType.JPEG || type == ImageType.PNGE
        		|| type == ImageType.TIFF
        		;
        this.item = item;
        // TIFF always counts as grayscale here because checkTiff accepts only the two CCITT
        // compressions.
        grayscale = type == ImageType.TIFF
        		|| (jpegParser!=null && jpegParser.colorComponents == 1);
        invert = jpegParser != null && type == ImageType.JPEG ? jpegParser.isInvert() : false;
        if (pngParser!=null && type == ImageType.PNGE)
			colorspace = pngParser.getColorspaceName();
        else if (jpegParser!=null && type == ImageType.JPEG)
			colorspace = jpegParser.getColorspaceName();
        // Grayscale overrides any colorspace the parsers reported; otherwise a format with no
        // parser value, such as GIF, ends up with "DeviceRGB".
        if (grayscale)
			colorspace = "DeviceGray";
		else
			if (colorspace == null)
				colorspace = "DeviceRGB";
        reloadable = true;
    }

    /**
     * Wraps an already decoded image: it is never embeddable and cannot be reloaded, and the size
     * comes straight from the Image with no observer.
     */
    public CachedImage(Image img, String id) {
		this.awtImage = img;
		this.uid = id;
		this.width = img.getWidth(null);
		this.height = img.getHeight(null);
		this.embeddable = false;
		if ( img instanceof BufferedImage ) {
			type = ImageType.BUFFERED;
			BufferedImage bi = (BufferedImage) awtImage;
			// Only these four alpha-carrying BufferedImage types are marked translucent;
			// transparent is never set on this path.
			if (bi.getType() == BufferedImage.TYPE_4BYTE_ABGR
					|| bi.getType() == BufferedImage.TYPE_4BYTE_ABGR_PRE
					|| bi.getType() == BufferedImage.TYPE_INT_ARGB
					|| bi.getType() == BufferedImage.TYPE_INT_ARGB_PRE) {
				this.translucent = true;
			}
		} else {
			type = ImageType.UNKNOWN;
		}
		this.reloadable = false;
	}

    /**
     * Drops the decoded image and the PNG parser. The PNGE getters re-parse later only while
     * reloadable is true. The JPEG parser stays, as getRotation reads the EXIF orientation from it.
     */
    public void clean() {
        if (awtImage != null)
            awtImage.flush();
        awtImage = null;
        pngParser = null;
    }

    /**
     * Checks whether the cached item still exists.
     * @return true if not found (should be regenerated, re-downloaded, whatever)
     */
    public boolean notFound() throws ForcedTerminationException {
    	// Taken together, the checks return true whenever item is null or no longer exists in the
    	// cache, and false otherwise.
    	if ( !reloadable && ( item== null || !item.exists(cache) ) ) return true;
    	if ( item!= null && item.exists(cache) ) return false;
        return true;
    }

    public ImageType getType() {
        return type;
    }

    /**
     * A width of -1 means the header gave no size; createAwtImage fills width and height only on
     * its BMP and Notes BMP branches, and a ForcedTerminationException during the decode is
     * ignored, leaving the current value. For quarter-turn EXIF orientations the two sides swap,
     * so a 400x300 JPEG with ROT_90CW reports 300.
     */
    public int getWidth() throws ImageFileFormatException {
        if (width == -1) {
            try {
                getAwtImage();
                // Releases the decoded pixel data straight away while keeping the awtImage
                // reference.
                flush();
            } catch (ForcedTerminationException e) {}
        }
        return isRotated() ? height : width;
    }

    public int getHeight() throws ImageFileFormatException {
        // Tests width, not height, because every path that fills one fills the other.
        if (width == -1) {
            try {
                getAwtImage();
                flush();
            } catch (ForcedTerminationException e) {}
        }
        return isRotated() ? width : height;
    }

    /**
     * Unlike getWidth, ignores the EXIF orientation.
     */
    public int getOrigWidth() throws ImageFileFormatException {
        if (width == -1) {
            try {
                getAwtImage();
                flush();
            } catch (ForcedTerminationException e) {}
        }
        return width;
    }

    public int getOrigHeight() throws ImageFileFormatException {
        if (width == -1) {
            try {
                getAwtImage();
                flush();
            } catch (ForcedTerminationException e) {}
        }
        return height;
    }

    public String getUri() {
        return item != null
        		? item.uri
        		: uid;
    }
    
    /**
     * Creates the AWT image on first use.
     * @return Image
     */
    public Image getAwtImage() throws ForcedTerminationException, ImageFileFormatException {
        // Needs a non-null item whenever awtImage is null; for TIFF, SVG and UNKNOWN
        // createAwtImage builds nothing, so null is returned.
        if (awtImage == null) {
            byte[] idata = item.getBytes(cache);
            createAwtImage(item, idata);
        }
        return awtImage;
    }

    public CachedItem getCachedItem() {
    	return item;
    }
    
    public boolean isEmbeddable() {
        return embeddable;
    }
    public boolean isGrayscale() {
        return grayscale;
    }
    /**
     * Always the stored file bytes, whereas getBytes hands back the PNG body for PNGE images.
     */
    public byte[] getBytesRaw() throws ForcedTerminationException {
        if ( item == null) return null;
        return item.getBytes(cache);
    }

    /*
     * Byte getter for PDF library
     */
    public byte[] getBytes() throws ForcedTerminationException, ImageFileFormatException {
    	if ( item == null) return null;
    	// Rebuilds the parser that clean or an earlier getBytes dropped; parseImage also resets
    	// and refills width, height and type.
    	if ( type==ImageType.PNGE && pngParser==null && reloadable ) {
    		// TODO RESSURECTION & non-SYNCHRO here
    		try {
    			parseImage(item);
    		} catch (IOException e) {
    			log(LOG_WARN, "cannot re-read "+item.uri);
    			return null;
    		}
    	}
        // The body is handed out once: clearing the parser makes the next call re-parse, or fall
        // back to the raw bytes if reloading is not allowed.
        if(type==ImageType.PNGE && pngParser!=null){
            byte[] body = pngParser.getImageBody();
            pngParser = null;
            return body;
        }

        return item.getBytes(cache);
    }

    /**
     * Returns UNKNOWN without inspecting anything when the bytes are null or shorter than two;
     * otherwise the first two bytes select the format check, and a failed check leaves type
     * UNKNOWN.
     */
    private final ImageType parseImage( CachedItem item ) throws IOException, ImageFileFormatException {
        width = -1;
        height = -1;
    	byte[] idata = item.getBytes( cache );
    	if (idata == null)
    		return ImageType.UNKNOWN;
        BytesReader reader = new BytesReader( idata );
        log(LOG_CACHE, "image size: "+idata.length);
        type = ImageType.UNKNOWN;
        if (idata.length < 2) {
			return type;
		}
        try {
            int magic1 = reader.readUnsignedByte();
            int magic2 = reader.readUnsignedByte();
            if (magic1 == 0x47 && magic2 == 0x49) { // GIF
                if ( checkGif ( reader ))
                    type = ImageType.GIF;
             } else if (magic1 == 0x89 && magic2 == 0x50) { // PNG magic?
                 type = checkPng( idata, item.getName() );
             } else if (magic1 == 0x49 && magic2 == 0x49 || magic1 == 0x4D && magic2 == 0x4D) { // TIF magic
            	 if ( checkTiff( idata ))
                     type = ImageType.TIFF;
             } else if (magic1 == 0x42 && magic2 == 0x4D) { // BMP magic (BM) //actually, should be handled by ImageIcon...
            	 if ( BmpParser.checkBMP( idata, this ))
            		 type = ImageType.BMP;
             } else if (magic1 == 0x95 && magic2 == 0x00) {         // Notes BMP
                 if (NotesBmpParser.checkBMP ( idata, this) ) {
                     type = ImageType.NOTESBMP;
                 }
             } else if (magic1 == 0xFF && magic2 == 0xD8) { // JPEG
                 if (checkJpeg(idata))
                     type = ImageType.JPEG;
             } else if (Character.isWhitespace((char) magic1) || magic1 == '<' || magic1==0xEF) {	    		    	
                 int offset = 0;
                 if (idata.length >= 3 && (idata[0] & 0xFF) == 0xEF && (idata[1] & 0xFF) == 0xBB && (idata[2] & 0xFF) == 0xBF)
                     offset = 3; // skip UTF-8 byte order mark
                 // Skips whitespace up to the first other byte; only '<' leads to an SVG attempt,
                 // and any other byte breaks out with the type still UNKNOWN.
                 for (int i = offset; i < idata.length; ++i) {
                     if (Character.isWhitespace((char) idata[i]))
                         continue;
                     if (idata[i] == '<') { // SVG                         
                         SVGParser svg = MELVATROSvgCustomTag.createSvgParser();
                         try {
                             // The stream starts after the byte order mark, if there was one.
                             svg.preparse(new ByteArrayInputStream(idata, offset, idata.length-offset), 400, 400);
                             type = ImageType.SVG;
                         } catch (SVGParseException e) {
                             // Returns at once, so the AWT step below is skipped and this.type
                             // stays UNKNOWN.
                             return ImageType.UNKNOWN; // not an SVG image
                         }
                     }
                     break;
                 }
             }
        } catch (IOException ex) {
            // unreadable header: the type stays UNKNOWN
        }
        // Only GIF and non-embeddable PNG are decoded here, solely to set transparent or
        // translucent; the image is released straight away so parsing does not keep pixels in
        // memory.
        if (type == ImageType.GIF || type == ImageType.PNG) {
            createAwtImage( item, idata );
            if (awtImage != null) {
                checkTransparency();
                awtImage.flush();
                awtImage = null;
            }
        }
        return type;
    }


    /**
     * BMP and Notes BMP are loaded by their own parsers, which also sets the size; other decodable
     * types go through ImageIcon, and TIFF, SVG and UNKNOWN produce no image. Any failure turns
     * type into UNKNOWN.
     */
    private void createAwtImage(CachedItem item, byte[] idata) throws ImageFileFormatException {
        if (type == ImageType.NOTESBMP) {          //Notes BMP
            ByteArrayInputStream bais = new ByteArrayInputStream(idata);
            awtImage = NotesBmpParser.loadbitmap(bais, item.getName(), this);
            if (awtImage == null)
                type = ImageType.UNKNOWN;
            else {
                height = awtImage.getHeight (null);
                width = awtImage.getWidth (null);
            }        
        } else if (type == ImageType.BMP) {          //BMP
        	ByteArrayInputStream bais = new ByteArrayInputStream(idata);
            awtImage = BmpParser.loadbitmap(bais, item.getName(), this);
            if (awtImage == null)
                type = ImageType.UNKNOWN;
            else {
            	height = awtImage.getHeight(null);
                width = awtImage.getWidth(null);
            }            
        } else if (type != ImageType.UNKNOWN && type != ImageType.TIFF && type != ImageType.SVG) {
            // capture the decoder's stderr output and pass it to the log
            ImageIcon imgIcon = null;
            StderrRedirector redirector = null;
            try {
                // Captures this thread's stderr during decoding; finish is called on both the
                // normal and the IllegalArgumentException path to end the capture.
                redirector = StderrRedirector.redirect(Thread.currentThread());
                imgIcon = new ImageIcon (idata);
                awtImage = imgIcon.getImage ();
                // ImageIcon reports a negative size when loading failed, so that also counts as an
                // undecodable image.
                if ( awtImage==null 
                		|| awtImage.getHeight (null)<0 
                		|| awtImage.getWidth (null)<0 
                		) {
                    type = ImageType.UNKNOWN;
                    awtImage = null;
                }

                StringBuilder sb = StderrRedirector.finish(redirector);
                if (sb.length() > 0)
                    log(LOG_ERROR, item.uri+": "+sb.toString());
            }
            catch (IllegalArgumentException suppress) {
                StderrRedirector.finish(redirector);
                type = ImageType.UNKNOWN;
            }
        }
    }

    public void flush() {
        if (awtImage != null)
            awtImage.flush();
    }

    /**
     * Grabs every pixel as default RGB and counts alpha values: any partial alpha makes the image
     * translucent, even with some fully clear pixels; only fully clear plus opaque makes it
     * transparent. Example: alphas 0, 255, 128 give translucent, while 0 and 255 give transparent.
     */
    private final void checkTransparency() throws IOException {
        PixelGrabber grabber = new PixelGrabber(awtImage, 0, 0, -1, -1, true);
        try {
            grabber.grabPixels();
        } catch (InterruptedException e) {
            throw new IOException("can not extract pixels!");
        }
        int size = grabber.getHeight() * grabber.getWidth();
        int transp = 0;
        int normal = 0;
        short alpha;
        int[] pixel = (int[]) grabber.getPixels();
        for (int j = 0; j < size; j++) {
            // The shift binds tighter than the mask, so this is (pixel >> 24) & 0xFF, the alpha
            // byte.
            alpha = (short) (0xFF & pixel [j] >> 24);
            if (alpha == 0)
                transp ++;
            else if (alpha != 0xFF)
                normal++;
        }
        if (normal > 0)
            translucent = true;
        else if (transp > 0)
            transparent = true;
    }

    private boolean checkGif(BytesReader reader) throws IOException {
        // "F87a" / "F89a" following the leading "GI"
        byte[] GIF_MAGIC_87a = {0x46, 0x38, 0x37, 0x61};
        byte[] GIF_MAGIC_89a = {0x46, 0x38, 0x39, 0x61};
        // Signature bytes sit at offsets 2 to 5, after the two already matched; the little-endian
        // width and height follow at offsets 6 and 8.
        if (reader.equals(2, GIF_MAGIC_89a, 0, 4) || reader.equals(2, GIF_MAGIC_87a, 0, 4)) {
            width = reader.getShortLittleEndian(6);
            height = reader.getShortLittleEndian(8);
            return true;
        }
        return false;
    }
    
    /**
     * Accepts only CCITT-compressed, untiled images whose data lies in a single strip; any
     * exception, including the tile rejection, is logged as a warning and gives false.
     */
    private boolean checkTiff(byte[] idata) throws IOException {
       	try {
	        RandomAccessArray stream = new RandomAccessArray(idata);
	        TiffParser directory = new TiffParser(stream, 0);
	        if (directory.isTagPresent(322)) throw new IllegalArgumentException("Tiles are not supported."); // TileWidth
	        int compression = (int)directory.getFieldAsLong(259); // Compression
	        switch (compression)
	        {
	            case 3: // CCITT T.4
	            case 4: // CCITT T.6
	            	height = (int)directory.getFieldAsLong(257); // ImageLength
	            	width = (int)directory.getFieldAsLong(256); // ImageWidth
	    	        int rowsStrip = height;
	                if (directory.isTagPresent(278)) rowsStrip = (int)directory.getFieldAsLong(278); // RowsPerStrip
	                // A missing or out-of-range RowsPerStrip is treated as one strip covering the
	                // whole height.
	                if(rowsStrip <= 0 || rowsStrip > height) rowsStrip = height;
	                long[] offset = TiffParser.getArrayLongShort(directory, 273); // StripOffsets
	                long[] size = TiffParser.getArrayLongShort(directory, 279); // StripByteCounts
	                // A single-strip file with no, zero or overlong byte count takes everything
	                // from the strip offset to the end: a length of 1000 with offset 200 gives a
	                // size of 800.
	                if ((size == null || (size.length == 1 && (size[0] == 0 || size[0] + offset[0] > stream.length()))) && height == rowsStrip) {
	                    size = new long[]{stream.length() - (int)offset[0]};
	                }
	                // Several strips are rejected.
	                if (size == null || rowsStrip != height) {
	                	return false;
	                }            	
	                // The strip is read only as a check and imageData is thrown away; a negative
	                // size makes the allocation throw, which the catch turns into false.
	                byte[] imageData = new byte[(int)size[0]];
	                stream.seek(offset[0]);
	                stream.readFully(imageData);
	                break;
	            default:
	            	return false;
	        }
        	return true;
	        
       	} catch (Exception e) {
       		log(LOG_WARN, e.getMessage());
       		return false;
       	}
    }

    private boolean checkJpeg(byte[] idata) throws IOException {
        // The parser is kept even when it failed, and the constructor reads its flags and
        // colorspace.
        jpegParser = new JpegParser(idata, this);
        width = jpegParser.scaledWidth;
        height = jpegParser.scaledHeight;
        return !jpegParser.failed;
    }

    /**
     * Any exception from the parser clears it and yields UNKNOWN; otherwise the parser stays in
     * the field for the PNGE getters.
     */
    private ImageType checkPng(byte[] idata, String fileName) throws IOException {        
    	try {
    		pngParser = new PngParser(idata, fileName, debugLevel, this);
    		height = pngParser.getHeight();
    		width = pngParser.getWidth();
    	} catch (Exception e) {
    		pngParser = null;
            return ImageType.UNKNOWN;
    	}
        if (pngParser.unsupportedType)
            return ImageType.PNG;
          else
          return ImageType.PNGE;
    }


    /**
     * Re-parses when the PNG parser was dropped; returns null for every non-PNGE type or when the
     * re-read fails.
     */
    public ICC_Profile getICCprofile() throws ImageFileFormatException {
        if (this.type==ImageType.PNGE) {
        	if ( pngParser==null && reloadable ) {
        		// TODO RESSURECTION & non-SYNCHRO here
        		try {
        			parseImage(item);
        		} catch (IOException e) {
        			log(LOG_WARN, "cannot re-read "+item.uri);
        			return null;
        		}
        	}
            return pngParser.icc_profile;
        }
        return null;
    }


    /**
     * Defaults to 8 for non-PNGE images and when the re-read fails.
     */
    public int getBitDepth() throws ImageFileFormatException {
        if (this.type==ImageType.PNGE) {
        	if ( pngParser==null && reloadable ) {
        		// TODO RESSURECTION & non-SYNCHRO here
        		try {
        			parseImage(item);
        		} catch (IOException e) {
        			log(LOG_WARN, "cannot re-read "+item.uri);
        			return 8;
        		}
        	}
            return pngParser.bitDepth;
        }
        return 8;
    }
    /**
     * Gives 0 for non-PNGE images or a failed re-read, and otherwise the parser's count.
     */
    public int getColors() throws ImageFileFormatException {
        if (this.type==ImageType.PNGE){
        	if ( pngParser==null && reloadable ) {
        		// TODO RESSURECTION & non-SYNCHRO here
        		try {
        			parseImage(item);
        		} catch (IOException e) {
        			log(LOG_WARN, "cannot re-read "+item.uri);
        			return 0;
        		}
        	}
            return pngParser.getColors();
        } else {
        	return 0;
        }
    }

    public boolean isInvert() {
        return invert;
    }
    public String getColorspaceName() {
		return colorspace;
	}
    /**
     * Gives the PNG parser's colorspace bytes, re-parsing if needed; null for any other type.
     */
    public byte[] getColorspaceBytes() throws ImageFileFormatException {
        if (this.type==ImageType.PNGE){
        	if ( pngParser==null && reloadable ) {
        		// TODO RESSURECTION & non-SYNCHRO here
        		try {
        			parseImage(item);
        		} catch (IOException e) {
        			log(LOG_WARN, "cannot re-read "+item.uri);
        			return null;
        		}
        	}
            return pngParser.colorspaceBytes;
        } else{
        	return null;
        }
    }
    
    
	/**
	 * Orientation values outside 0 to 7, and every non-JPEG image, give ASIS; the JPEG parser
	 * outlives clean, so this works after cleaning.
	 */
	public ExifRotation getRotation() {
		if (type == ImageType.JPEG && jpegParser != null) {
			switch (jpegParser.exifOrientation) {
			case 0: return ExifRotation.ASIS;
			case 1: return ExifRotation.FLIP_H;
			case 2: return ExifRotation.FLIP_HV;
			case 3: return ExifRotation.FLIP_V;
			case 4: return ExifRotation.FLIP_90CCW;
			case 5: return ExifRotation.ROT_90CCW;
			case 6: return ExifRotation.FLIP_90CW;
			case 7: return ExifRotation.ROT_90CW;
			}
		}
		return ExifRotation.ASIS;
	}

	@SuppressWarnings("incomplete-switch")
	public int rotation() {
		switch (getRotation()) {
		case ASIS:
		case FLIP_H: return 0;
		case FLIP_HV:
		case FLIP_V: return 180;
		case FLIP_90CCW:
		case ROT_90CW: return -90;
		case ROT_90CCW:
		case FLIP_90CW: return 90;
		}
		return 0;
	}
	/**
	 * True for the four quarter-turn orientations; getWidth and getHeight swap sides on it.
	 */
	public boolean isRotated () {
		switch (getRotation()) {
		case ASIS:
		case FLIP_H:
		case FLIP_HV:
		case FLIP_V: return false;
		case FLIP_90CCW:
		case ROT_90CW:
		case ROT_90CCW:
		case FLIP_90CW: return true;
		}
		return false;
	}
	/**
	 * True for the four orientations that include a flip.
	 */
	public boolean isMirrored () {
		switch (getRotation()) {
		case ASIS:
		case FLIP_HV:
		case ROT_90CW:
		case ROT_90CCW: return false;
		case FLIP_H:
		case FLIP_V:
		case FLIP_90CCW:
		case FLIP_90CW: return true;
		}
		return false;
	}    
}
