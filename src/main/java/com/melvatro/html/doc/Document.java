/*
 * Holds the state of one HTML document during rendering: the element tree (root and body), option
 * flags that setters, JVM system properties or runtime properties switch, and a cache that keeps
 * one shared Style per equal key. The constructor reads three system properties as defaults. A
 * later setRuntimeProperties call can override them, so its values win for the flags it reads.
 * getTitle falls back to scanning the tree and stores what it finds. Page break offsets live in a
 * public set that arePageBreaksBelow scans.
 */
package com.melvatro.html.doc;

import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.elements.BlockElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.util.LengthFactory;
import com.melvatro.html.parser.HtmlConstants;
import com.melvatro.util.GOST;
import com.melvatro.util.ProgressMeter;
import com.melvatro.util.Util;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class Document {
	private Context context;
	/**
	 * Starts true and no method of this class assigns it, so inQuirksMode returns true.
	 */
	private boolean quirksMode = true;
		
	private BlockElement root;
	private BlockElement body;
	private TableElement tocTable;
	private GOST.Auth license;
	private String title;
	private String encoding;
	private URL base;
	private int userSpaceWidth;
	private int userSpaceHeight;		
	/**
	 * Stays at -1 until setActualScaleToProtectPhysicalDimensions assigns a value.
	 */
	private double actualScaleToProtectPhysicalDimensions = -1;
    private int tocPageNumberCorrection;
    private boolean generateTooltips;
    private boolean legacyAbsoluteAddressSpace;
    private boolean useNativeImageObjects;
    private boolean rtl,legacyRtl;
    private boolean forceRTL;
    private ProgressMeter progressMeter;
    /**
     * Raw map of String keys to String values, created on the first addMeta call, so getMeta must
     * handle it being null.
     */
    private HashMap metas;
    private boolean footnoteGeneration;
    private boolean headerfooterGeneration;
    private boolean generateBookmarksFromHeadings;
    private boolean generateBookmarksFromAnchors;
    private boolean disableHyperlinks;
    private boolean enableTableBreaks;
    private boolean generateForms;
    private String formFont;
    private String formFontCharRange;
    Properties runtimeProperties;

	/**
	 * Raw set that arePageBreaksBelow casts element by element to Integer, so adding anything
	 * other than an Integer makes that scan throw ClassCastException.
	 */
	public HashSet pageBreaks = new HashSet();
	private boolean idsAsDestinations;
	private boolean hasMimeBody;
	/**
	 * Maps the interned key from Style.generateKey to the first Style seen with that key, with
	 * room for 250 entries before it grows.
	 */
	private HashMap<String, Style> styleCache;	
	private boolean keepPhysicalUnitDimensions;
	public LengthFactory lengthFactory;

    private short debugOn;
	private FontCache fontCache;

	/**
	 * The length factory is taken from the font cache, so a null cache throws
	 * NullPointerException. Field initializers run before this body, so backgroundAsPatterns is
	 * already true here. Each property read sits in its own try/catch, so a failed read leaves
	 * that field at its prior value.
	 */
	public Document(FontCache cache){
		this.fontCache=cache;
		styleCache = new HashMap<String, Style>(250);
		lengthFactory = cache.getLengthFactory();
		try{
			// The property defaults to "true" but is compared case-sensitively, so "TRUE" yields
			// false, while a failed read leaves the field false.
			String flag0=System.getProperty("melvatro.ids.as.destinations", "true");
			idsAsDestinations = "true".equals(flag0);
		}catch(Exception ex){
		}
		
		try{
			String flag=System.getProperty("melvatro.force.rtl", "false");
			forceRTL = "true".equalsIgnoreCase(flag);
		}catch(Exception ex){
		}
		
		try{
			String flag=System.getProperty("melvatro.background.as.patterns", "true");
			backgroundAsPatterns = "true".equalsIgnoreCase(flag);
		}catch(Exception ex){
		}		
	}	
	
	/**
	 * The first style stored for a key becomes the shared instance and later styles with the same
	 * key are dropped. Example: two styles producing key K, where the second call returns the
	 * first object. Callers must therefore keep the returned reference, not their argument.
	 */
	public Style getStyleInstance(Style s){
		String token = s.generateKey().intern();
		Style cachedStyle = styleCache.get(token);
		if(cachedStyle==null){
			styleCache.put(token, s);
			return s;
		}
		
		return cachedStyle;
	}

	public boolean isForceRTL(){
		return forceRTL;
	}	

	public void setForceRTL(boolean forceRTL){
		this.forceRTL=forceRTL;
	}

    /**
     * Repeated keys are joined with commas, e.g. "a" then "b" under one key gives "a,b".
     * Duplicates are kept, so "a" twice gives "a,a".
     */
    public void addMeta(String key,String value){
        if(metas==null){
            metas = new HashMap();
        }

        String val = (String) metas.get(key);

        if(val!=null){
            val+=(","+value);
            metas.put(key,val);

        }else{
            metas.put(key,value);
        }
    }

    public String getMeta(String key){
        if(metas==null) return null;
        return (String) metas.get(key);
    }

    public URL getBase() {return base;}
	public void setBase(URL base){
		this.base=base;
	}
	public String getEncoding(){
		return encoding;
	}
    public void setEncoding(String encoding){this.encoding=encoding;}

    public void setTitle(String title){
        this.title=title;
    }
	public BlockElement getRoot(){
		return root;
	}
	
	public void setBody(BlockElement body){
		// Only the first non-null body is kept and later calls are ignored silently. A null first
		// call leaves the slot open.
		if(this.body!=null) return;//can be set only once
		this.body=body;
	}
	
	public BlockElement getBody(){
		return body;
	}
	
	public void setRoot(BlockElement root){
		// Same rule as setBody: the first non-null root wins.
		if(this.root!=null) return;//can be set only once!!!
		this.root=root;
	}
	
	/**
	 * Before a root is set this gives 16, afterwards the root's font size, so rem lengths follow
	 * the root element.
	 */
	public float getRemBase() {
		if(root==null) return 16;
		return root.getFontSize();
	}	
	
	/**
	 * An explicit title counts only if it is not blank after trimming. Otherwise the first TITLE
	 * found among the children of a HEAD child of root is used and saved in title, so later calls
	 * skip the scan. A blank title taken from the tree is saved but fails the check, so the next
	 * call scans again.
	 */
	public String getTitle(){
		if(title!=null && title.trim().length()>0) return title;		

		if(root==null)
			return null;
		
		int n=root.getChildCount();
		for(int i=0;i<n;i++){
			Element e=root.getChildAt(i);
			if(e.getTag()==HtmlConstants.HEAD){
				int nh=e.getChildCount();
				for(int j=0;j<nh;j++){
					Element t=e.getChildAt(j);
					if(t.getTag()==HtmlConstants.TITLE){
						 title=t.getContent();
						 return title;
					}
				}
			}
		}
		return null;
	}


	/**
	 * With no root this reports 1, not 0.
	 */
	public int countBlocks() {
		
		if(root!=null)
			return root.countBlocks();
		else
			return 1;
	}

	public void substitutePlaceholders(Map data, int generation) {		
	}

	public void setDebugOn(short on) {
		debugOn = on;
	}
	
	public short isDebugOn() {
		return debugOn;
	}

	/**
	 * Returns the file cache that the font cache holds, so data and fonts share one cache.
	 */
	public FileCache getDataCache() {
		return fontCache.fileCache;
	}
	
	public FontCache getFontCache() {
		return fontCache;
	}

	public boolean isDisableHyperlinks() {
		return disableHyperlinks;
	}

	public void setDisableHyperlinks(boolean disableHyperlinks) {
		this.disableHyperlinks = disableHyperlinks;
	}

	public boolean isGenerateBookmarksFromAnchors() {
		return generateBookmarksFromAnchors;
	}

	public void setGenerateBookmarksFromAnchors(boolean generateBookmarksFromAnchors) {
		this.generateBookmarksFromAnchors = generateBookmarksFromAnchors;
	}

	public boolean isGenerateBookmarksFromHeadings() {
		return generateBookmarksFromHeadings;
	}

	public void setGenerateBookmarksFromHeadings(boolean generateBookmarksFromHeadings) {
		this.generateBookmarksFromHeadings = generateBookmarksFromHeadings;
	}
	

	public boolean isHeaderfooterGeneration() {
		return headerfooterGeneration;
	}

	public void setHeaderFooterGeneration(boolean headerfooterGeneration) {
		this.headerfooterGeneration = headerfooterGeneration;
	}
	
	public boolean isTocDefined() {
		return tocTable!=null;
	}
	
	public TableElement getTocTable() {
		return tocTable;
	}

	public void setTocTable(TableElement tocTable) {
		this.tocTable=tocTable;
	}

	public void setLicense(GOST.Auth auth) {
		license = auth;		
	}
	
	public GOST.Auth getLicense() {
		return license;
	}


	public int getTocPageNumberCorrection() {
		return tocPageNumberCorrection;
	}

	public void setTocPageNumberCorrection(int tocPageNumberCorrection) {
		this.tocPageNumberCorrection = tocPageNumberCorrection;
	}


	public int getInitialUserSpaceWidth() {
		return userSpaceWidth;
	}

	public void setInitialUserSpaceWidth(int userSpaceWidth) {
		this.userSpaceWidth = userSpaceWidth;
	}

	public int getUserSpaceHeight() {
		return userSpaceHeight;
	}

	public void setUserSpaceHeight(int userSpaceHeight) {
		this.userSpaceHeight = userSpaceHeight;
	}

	public double getActualScaleToProtectPhysicalDimensions() {
		return actualScaleToProtectPhysicalDimensions;
	}

	/**
	 * @param actualScaleToProtectPhysicalDimensions the actualScaleToProtectPhysicalDimensions to set
	 */
	public void setActualScaleToProtectPhysicalDimensions(
			double actualScaleToProtectPhysicalDimensions) {
		this.actualScaleToProtectPhysicalDimensions = actualScaleToProtectPhysicalDimensions;
	}

	/**
	 * Returns 16 by default.
	 */
	public int getBaseFontSize() {
		// Fixed value that ignores the root's font size, unlike getRemBase.
		return 16;
	}

	/**
	 * Returns Serif by default.
	 */
	public String getBaseFontFace() {
		return "Serif";
	}

	public boolean isEnableTableBreaks() {
		return enableTableBreaks;
	}

	public void setEnableTableBreaks(boolean enableTableBreaks) {
		this.enableTableBreaks = enableTableBreaks;
	}


	public void keepPhysicalUnitDimensions(boolean keepPhysicalUnitDimensions) {
		this.keepPhysicalUnitDimensions = keepPhysicalUnitDimensions;		
	}

	/**
	 * A null range falls back to "!-~", the printable ASCII span from '!' to '~'. The range goes
	 * through Util.expandCharRange, and its result is what getFormFontCharRange returns.
	 */
	public void setFormFont(String fontFilePath, String charRange) {
		this.formFont = fontFilePath;
		if(charRange==null)
			charRange="!-~";
		
		this.formFontCharRange = Util.expandCharRange(charRange);		
	}

	public String getFormFont() {
		return formFont;
	}

	public String getFormFontCharRange() {
		return formFontCharRange;
	}
	
	public boolean isGenerateForms() {
		return generateForms;
	}
	
	public void setGenerateForms(boolean g) {
		generateForms=g;
	}
	
	/**
	 * Linear scan that returns true only if some recorded offset is strictly greater than offset.
	 * Example: breaks {100, 300} give false for 300 and true for 299. An empty set gives false.
	 */
	public boolean arePageBreaksBelow(int offset) {
		Iterator ii = pageBreaks.iterator();
		Integer i;
		while(ii.hasNext()) {
			i=(Integer) ii.next();
			if(i.intValue() > offset) return true;
		}
		return false;		
	}

	public boolean isFootnoteGeneration() {
		return footnoteGeneration;
	}

	public void setFootnoteGeneration(boolean footnoteGeneration) {
		this.footnoteGeneration = footnoteGeneration;
	}

	public String getRuntimeProperty(String key){
		if(runtimeProperties==null) return null;
		return runtimeProperties.getProperty(key);
		
	}

	/**
	 * A null argument clears the stored properties and leaves every flag unchanged.
	 */
	public void setRuntimeProperties(Properties properties) {
		this.runtimeProperties = properties;
		if(properties==null) return;
		
		// The destination flag changes only when the key is present, so the system property or
		// constructor value otherwise stands.
		String flag=properties.getProperty("melvatro.ids.as.destinations", null);			
		if(flag!=null)
			idsAsDestinations = "true".equals(flag);
		
		// Tooltips are reset on every call and are on only for the exact string "true".
		flag=properties.getProperty("melvatro.generate.tooltips", "false");
		generateTooltips = "true".equals(flag);
		
		// This can only turn patterns off: once false, no later call turns them back on.
		if(backgroundAsPatterns){//if true check if to switch off
			backgroundAsPatterns = "true".equalsIgnoreCase(properties.getProperty("melvatro.background.as.patterns", "true"));
		}
		
		// Always reassigned, so a missing key resets forceRTL to false even if the system property
		// or setForceRTL had set it to true.
		flag=properties.getProperty("melvatro.force.rtl", "false");
		forceRTL = "true".equalsIgnoreCase(flag);
	}	
	
	/**
	 * Public counter, zeroed by resetDebugCounter and raised by incrementDebugCounter.
	 */
	public int debugCounter=0;		
	/**
	 * Starts true, so disableArabicConversion reports true until the setter changes it.
	 */
	private boolean disableArabicConversion=true;
	
	public boolean backgroundAsPatterns=true;
	/**
	 * Default placeholder text that getTocNumPlaceholder returns until setTocNumPlaceholder
	 * replaces it.
	 */
	private String numPlaceholder="###";
	private boolean hasBookmarkStructure;
	private boolean tagged ;
	private boolean hasRTL;
	
	public void resetDebugCounter() {
		debugCounter = 0;		
	}

	public void incrementDebugCounter() {
		debugCounter++;		
	}

	public boolean useIdsAsDestinations() {
		return idsAsDestinations;
	}	
	
	public boolean isGenerateTooltips() {
		return generateTooltips;
	}

	public boolean isLegacyAbsoluteAddressSpace() {
		return legacyAbsoluteAddressSpace;
	}

	public void setLegacyAbsoluteAddressSpace(boolean legacyAbsoluteAddressSpace) {
		this.legacyAbsoluteAddressSpace = legacyAbsoluteAddressSpace;
	}
	
    public boolean useNativeImageObjects() {
		return useNativeImageObjects;
	}

	public void setUseNativeImageObjects(boolean useNativeImageObjects) {
		this.useNativeImageObjects = useNativeImageObjects;
	}
	
	public void setProgressMeter(ProgressMeter progressMeter){
		this.progressMeter=progressMeter;		
	}		

	public ProgressMeter getProgressMeter(){
		return progressMeter;		
	}		
	
	public boolean disableArabicConversion() {
		return disableArabicConversion;
	}	
	
	public void setDisableArabicConversion(boolean disableArabicConversion) {
		this.disableArabicConversion=disableArabicConversion;
	}

	public boolean hasMimeBody() {
		return hasMimeBody;
	}

	public void setHasMimeBody(boolean mimeBody) {
		this.hasMimeBody = mimeBody;		
	}

	public void setTocNumPlaceholder(String numPlaceholder) {
		this.numPlaceholder = numPlaceholder;		
	}
	
	public String getTocNumPlaceholder() {
		return this.numPlaceholder;		
	}

	public void setHasBookmarkStructure(boolean b) {
		hasBookmarkStructure=b;
	}

	public boolean hasBookmarkStructure() {
		return hasBookmarkStructure;
	}
	
	public boolean inQuirksMode() {
		return quirksMode;
	}	

	public void setTagged(boolean tagged) {
		this.tagged=tagged;		
	}	
	
	public boolean isTagged() {
		return tagged;
	}

	public void setHasRTL(boolean newRTL) {
		hasRTL=newRTL;		
	}

	public boolean hasRTL() {
		return hasRTL;
	}
	
	public Context getContext(){
		return context;
	}
	
	public void setContext(Context context){
		this.context=context;
	}
	
	public LengthFactory getLengthFactory(){
		return lengthFactory;
	}
	
}
