/*
 * Represents one font face at a given style and size and loads it lazily. initMetrics waits for
 * the cached font item, parses its TrueType data through the FontCache, converts WOFF or WOFF2
 * bytes when needed, and builds an AWT Font and FontMetrics. The measuring, kerning and display
 * checks call initMetrics themselves, so no explicit setup call is needed. A load failure sets
 * broken, after which the display checks report no support. Chars and glyph items registered
 * during layout are later handed to the TrueType data by getUsedGlyphs.
 */
package com.melvatro.fonts;

import com.melvatro.cache.CachedItem;
import com.melvatro.util.Base;
import com.melvatro.util.Util;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.Character.UnicodeBlock;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class CachedFontMetrics extends Base {
  /**
   * Match qualities are distinct bits, so several can be combined in the quality field.
   */
  public final static short EXACTMATCH = 1;
  public final static short FALLBACKMATCH = 2;
  public final static short EMULATEDMATCH = 4;
  public final static short FAMILYMATCH = 8;
  public final static short LASTRESORTMATCH = 16;

  public FontCache.Family family;
  protected CachedItem fontObj;
  public short quality;
  private boolean broken;
  protected String alias;

  public class Substitution {
    public CachedFontMetrics ref;
    public String text;

    public Substitution(CachedFontMetrics ref, String text) {
      this.ref = ref;
      this.text = text;
    }
  }

  public FontCache fontCache;
  public FontMetrics fm;
  public TrueType tt;
  public String fontFace;
  public int style;
  public float size;
  protected boolean emulateStyle;

  private Character.UnicodeBlock[] languageGroups;

  public CachedFontMetrics plain;
  public CachedFontMetrics bold;
  public CachedFontMetrics italic;
  public CachedFontMetrics boldItalic;

  public Vector<Substitution> substitutions;

  private HashSet<Character> usedChars;
  private HashSet<GlyphItem> usedCodes;

  private Font font;

  protected CachedFontMetrics(
    String fontFace,
    int style,
    float size,
    CachedItem fontObj,
    FontCache fontCache
  ) {
    super(fontCache.fileCache.getLogLevel(), "FONT CACHE");
    // The face passes through Util.replaceString with ' bold' and ' italic' and an empty
    // replacement before it is stored; the style travels separately in the style argument.
    fontFace = Util.replaceString(fontFace, " bold", "");
    fontFace = Util.replaceString(fontFace, " italic", "");

    this.fontCache = fontCache;
    this.fontFace = fontFace;
    this.style = style;
    this.size = size;
    this.fontObj = fontObj;
    usedChars = new HashSet<Character>();
    usedCodes = new HashSet<GlyphItem>();
  }

  public boolean matches(
    CachedItem plainFont,
    float size,
    int style,
    boolean emulatedStyle
  ) {
    // The font item is compared by reference and the size as an exact float, so a separately
    // loaded but equal item does not match.
    return
      emulatedStyle == this.emulateStyle &&
      this.fontObj == plainFont &&
      this.size == size && this.style == style;
  }

  /**
   * This constructor leaves fontCache, fontObj and usedCodes unset; registerCodes creates
   * usedCodes on first use.
   */
  public CachedFontMetrics(short logLevel, String componentName) {
    super(logLevel, componentName);
    usedChars = new HashSet<Character>();
  }

  public void cleanup(){
    fm = null;
    fontObj.cleanup();
    // The checks against this keep a variant that points at itself from running this cleanup a
    // second time.
    if (italic!=null && italic!=this) italic.cleanup();
    if (bold!=null && bold!=this) bold.cleanup();
    if (boldItalic!=null && boldItalic!=this) boldItalic.cleanup();
    if (plain!=null && plain!=this) plain.cleanup();
    if (tt!=null) tt.cleanup();
  }

  public String toString() {
    return FontCache.extendNameWithStyle(fontFace, style) + " " + size;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public boolean emulateItalic() {
    return emulateStyle && (style & Font.ITALIC) > 0;
  }

  public boolean emulateBold() {
    return emulateStyle && (style & Font.BOLD) > 0;
  }

  public void setQuality(short quality) {
    this.quality = quality;
  }

  public CachedFontMetrics getStyledVersion(int style) {
    // Only the four plain, bold, italic and bold-italic values map to a field; any other style
    // yields null here and is ignored by setStyledVersion.
    switch (style) {
      case Font.PLAIN:
        return plain;
      case Font.BOLD:
        return bold;
      case Font.ITALIC:
        return italic;
      case Font.BOLD | Font.ITALIC:
        return boldItalic;
    }
    return null;
  }

  public void setStyledVersion(int style, CachedFontMetrics font) {
    switch (style) {
      case Font.PLAIN:
        plain = font;
        break;
      case Font.BOLD:
        bold = font;
        break;
      case Font.ITALIC:
        italic = font;
        break;
      case Font.BOLD | Font.ITALIC:
        boldItalic = font;
        break;
    }
  }

  public void initMetrics() {
    fontObj.waitAsyncCompleted();
    // Loading runs only while tt and fm are both null, so a load that ends with both still null is
    // tried again on the next call.
    if (tt == null && fm == null) {
      if (fontObj.uri != null) {
        try {
          tt = fontCache.getTrueType(fontObj.uri);
        } catch (IOException e) {
          log(LOG_ERROR, "failed to load TTF " + fontObj.uri +" (" + e.getMessage() + ")");
          broken = true;
        }
      } else {
        log(LOG_ERROR, "fontObj.uri is null");
      }
      // Items whose mime is the X_FONT_TYPE1 constant, compared by reference, get no AWT font, so
      // fm stays null for them.
      if (fontObj.getMime() != CachedType1Font.X_FONT_TYPE1) {
        try {
          // 'woff' must appear after the first character of the mime or URI; since 'woff2'
          // contains 'woff', the next test splits the two, e.g. mime font/woff2 ends with woff
          // false and woff2 true.
          boolean woff  = (fontObj.getMime() != null && fontObj.getMime().indexOf("woff") > 0 || (fontObj.uri != null && fontObj.uri.indexOf("woff") > 0));
          boolean woff2 = false;
          if(woff){
            woff2 = (fontObj.getMime() != null && fontObj.getMime().indexOf("woff2") > 0 || (fontObj.uri != null && fontObj.uri.indexOf("woff2") > 0));
            woff = !woff2;
          }
          // Each conversion stays enabled only when there are no runtime properties or the
          // matching melvatro.disable property reads false, its default.
          woff  &= fontCache.fileCache.runtimeProperties==null || fontCache.fileCache.runtimeProperties.getProperty("melvatro.disable.woff", "false").equalsIgnoreCase("false");
          woff2 &= fontCache.fileCache.runtimeProperties==null || fontCache.fileCache.runtimeProperties.getProperty("melvatro.disable.woff2", "false").equalsIgnoreCase("false");
          if (woff || woff2) {
            byte[] fd = fontObj.getBytes(fontCache.fileCache);
            // Conversion is skipped only for data of at least 12 bytes that starts with 0x00 0x01;
            // null or other data goes to FontConverter, and a null result leaves the cached bytes
            // unchanged.
            if (fd==null || fd.length<12 || (fd[0]!=0x00 || fd[1]!=0x01)) {
              fd = FontConverter.convert(fd, woff2);
              if(fd!=null){
                fontObj.overrideBytes( fd );
              }
            }
          }
          File fontFile = fontObj.localFile();
          // Font.createFont reads from a file, so an item without a local file is first given one
          // through forceLocalVersion.
          if (fontFile==null) {
            fontObj.forceLocalVersion(fontCache.fileCache);
            fontFile = fontObj.localFile();
          }
          font = Font.createFont(Font.TRUETYPE_FONT, fontFile);
          // Font.createFont yields a plain font of size 1, so the requested style and size are
          // applied here; kerning and ligature attributes are then added according to the
          // FontCache settings, each deriveFont returning a new Font.
          font = font.deriveFont(style, size);
          if (fontCache.isApplyKerning()) {
            font = font.deriveFont(Collections.singletonMap(TextAttribute.KERNING, TextAttribute.KERNING_ON));
          }
          if (fontCache.supportComplexScripts()) {
            font = font.deriveFont(Collections.singletonMap(TextAttribute.LIGATURES, TextAttribute.LIGATURES_ON));
          }
          fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
        } catch (java.awt.FontFormatException e) {
          log(LOG_ERROR, "invalid font entry " + fontObj.uri +" (" + e.getMessage() + ")");
          // Clearing tt makes getKerning, decodeUTF32 and processLigatures take their no-TrueType
          // path, and broken makes both canDisplay methods and getLanguageGroups report no support
          // from then on.
          tt = null;
          broken = true;
        } catch (IOException e) {
          log(LOG_ERROR, "invalid font entry " + fontObj.uri +" (" + e.getMessage() + ")");
          tt = null;
          broken = true;
        }
      }
    }
  }

  public void setFamily(FontCache.Family family, FontCache fontCache) {
    this.family = family;
  }

  public Font deriveFont() {
    initMetrics();
    return getFm().getFont().deriveFont(style,size);
  }

  public FontMetrics getFm() {
    initMetrics();
    return fm;
  }

  public int[] getKerning(String text) {
    initMetrics();
    if (tt == null) return null;
    return tt.getKerning(text);
  }

  public int[] getKerning(int[] text) {
    initMetrics();
    if (tt == null) return null;
    return tt.getKerning(text);
  }

  public void addSubstitution(CachedFontMetrics ref, String text) {
    if (substitutions == null) substitutions = new Vector<Substitution>();
    substitutions.addElement(new Substitution(ref, text));
  }

  /**
   * Returns the first substitution, in the order added, whose font has exactly this style and can
   * display the text; the text stored in a substitution is not consulted.
   */
  public CachedFontMetrics getCapableSubstitution(String text, int style) {
    if (substitutions == null) return null;
    for (Iterator<Substitution> ii = substitutions.iterator(); ii.hasNext(); ) {
      Substitution sx = ii.next();
      if (sx.ref.style == style && sx.ref.canDisplay(text)) return sx.ref;
    }
    return null;
  }


  public boolean isEmulateStyle() {
    return emulateStyle;
  }

  public CachedItem getFontObj() {
    return fontObj;
  }

  public void setEmulateStyle(boolean emulateStyle) {
    this.emulateStyle = emulateStyle;
  }

  public boolean isTTF() {
    return true;
  }

  public boolean canDisplay(String sampleText) {
    if (broken) return false;
    if (sampleText==null||sampleText.length()==0) return true;
    initMetrics();
    // broken is tested again because the initMetrics call may have just set it; canDisplayUpTo
    // returns -1 when every character can be shown.
    if (broken) return false;
    String text = sampleText;
    return fm.getFont().canDisplayUpTo(text) < 0;
  }

  /**
   * Support is judged per Unicode block, not per character: each substring's group must be one of
   * the font's groups, e.g. Basic Latin and Greek pass against Basic Latin, Greek and Cyrillic,
   * while Arabic fails.
   */
  public boolean canDisplay(FontCache.Substring[] texts) {
    if (broken) return false;
    if (texts == null || texts.length == 0) return true;
    Character.UnicodeBlock[] supported = getLanguageGroups();
    if (supported == null || supported.length == 0) return false;
    for (int i = 0; i < texts.length; i++) {
      FontCache.Substring ss = texts[i];
      boolean currentOk = false;
      for (int j = 0; j < supported.length; j++) {
        if (ss.group == supported[j]) {
          currentOk = true;
          break;
        }
      }
      if (!currentOk) {
        return false;
      }
    }
    return true;
  }

  public UnicodeBlock[] getLanguageGroups() {
    if (broken) return null;
    // Once computed from TrueType data the groups are cached; without TrueType data the result is
    // null, which canDisplay(Substring[]) treats as no support.
    if (languageGroups != null) return languageGroups;
    initMetrics();
    if (tt != null) {
      languageGroups = tt.getLanguageGroups();
      if (tt.hasUTF32Map()) { // enable surrogates
        UnicodeBlock[] surrogates = {
          UnicodeBlock.HIGH_PRIVATE_USE_SURROGATES,
          UnicodeBlock.HIGH_SURROGATES,
          UnicodeBlock.LOW_SURROGATES
        };
        // The three surrogate blocks are appended so text split into surrogate pairs can pass the
        // block test, e.g. 5 groups become 8.
        UnicodeBlock[] ext = new UnicodeBlock[languageGroups.length + 3];
        System.arraycopy(languageGroups, 0, ext, 0, languageGroups.length);
        System.arraycopy(surrogates, 0, ext, languageGroups.length, 3);
        languageGroups = ext;
      }
    }
    return languageGroups;
  }

  public void registerChars(String txt) {
    if (txt == null) return;
    char chs[] = txt.toCharArray();
    for (int i = 0; i < txt.length(); i++) {
      Character c = new Character(chs[i]);
      // The set keeps each distinct char once, however often it is registered.
      usedChars.add(c);
    }
  }

  public void registerCodes(GlyphItem[] txt) {
    if (txt == null) return;
    if (usedCodes == null) usedCodes = new HashSet<GlyphItem>();
    for (int i = 0; i < txt.length; i++) {
      usedCodes.add(txt[i]);
    }
  }

  /**
   * Chars come out sorted by code and without repeats, e.g. registering 'bab' and then 'ca' gives
   * 'abc'.
   */
  public String getUsedChars() {
    Object chs[] = usedChars.toArray();
    Arrays.sort(chs);
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < chs.length; i++) {
      s.append((Character) chs[i]);
    }
    return s.toString();
  }

  public HashMap<Integer,GlyphItem> getUsedGlyphs(boolean allGlyphs) {
    initMetrics();
    return tt.getUsedGlyphs(getUsedChars(), usedCodes, allGlyphs);
  }

  public float getBaseline(boolean useAwtFontMetrics) {
    initMetrics();
    int ascent = fm.getAscent();
    int descent = fm.getDescent();
    // The flag is not read. When ascent plus descent exceeds the size, half the excess is taken
    // off the ascent and one added, e.g. ascent 10, descent 4, size 10 gives 10 - 2 + 1 = 9;
    // otherwise the ascent is used.
    if (ascent + descent > size) {
      return ascent - (ascent + descent - size) / 2f + 1;
    } else {
      return ascent;
    }
  }

  public float getStringWidth(String str, boolean useAwtFontMetrics) {
    if (str==null || "".equals(str)) return 0f;

    initMetrics();

    // AWT bounds are used only when asked for and fm exists; otherwise the TrueType width is taken
    // as thousandths of the size, e.g. 500 at size 12 gives 6.0.
    if (useAwtFontMetrics && this.fm != null) {
      Rectangle2D r = fm.getStringBounds(str, null);
      return (float) r.getWidth();
    } else {
      return tt.getWidth(fontCache, str, font) * size / 1000f;
    }
  }

  public static boolean hasSurrogates(String text) {
    if (text == null) return false;
    for (int j = 0; j < text.length(); j++) {
      // Returns true on the first char that is either half of a surrogate pair.
      if (Character.isSurrogate(text.charAt(j))) return true;
    }
    return false;
  }

  public String decodeUTF32(String content) {
    // Without TrueType data the text is returned unchanged, and processLigatures below returns
    // null.
    if (tt != null) {
      return tt.decodeUTF32(content);
    }
    return content;
  }

  public GlyphItem[] processLigatures(String content) throws FontFormatException, IOException {
    if (tt != null) {
      return tt.processLigatures(content, font);
    }
    return null;
  }

  /**
   * Encodes the text as windows-1252 and writes two lowercase hex digits per byte, padding single
   * digits, e.g. 'A' and a newline give '410a'; if the charset is unavailable the result is empty.
   */
  public String convertToHex(String text) {
    StringBuilder result = new StringBuilder();
    try {
      byte[] bytes = text.getBytes("WINDOWS-1252");
      for (int i = 0; i< bytes.length; i++) {
        String s = "" + Integer.toHexString(bytes[i] & 0xff);
        result.append(s.length() == 1? "0" + s: s);
      }
    } catch (UnsupportedEncodingException e) {
    }
    return result.toString();
  }

}
