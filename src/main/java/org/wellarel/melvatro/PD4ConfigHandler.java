/*
 * Loads MELVATRO settings from a properties file into public fields and later copies them onto a
 * MELVATRO instance. init stores the path, then loadProperties calls readFile to fill the shared
 * Properties object. It then parses each key into a field, building PD4PageMark header and footer
 * objects when their keys are present. apply must run after init: it reads those fields and calls
 * the matching MELVATRO setters, skipping values that are null, not positive or lack their
 * *Defined flag. replaceString is a standalone static helper for substring replacement.
 */
package org.wellarel.melvatro;

import com.melvatro.InvokeException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Reads MELVATRO settings from a Java properties file into public fields, and apply() passes them to
 * a MELVATRO instance. Each *Defined flag records that its key was present, so apply() changes only
 * settings the file actually sets.
 */
public class PD4ConfigHandler {

  /**
   * Filled by readFile and read by loadProperties; if the read fails it stays empty, so each key
   * falls back to its default.
   */
  private Properties properties = new Properties();
  /**
   * Kept only as the prefix of diag messages.
   */
  private String configLocation;

  public boolean overrideApiCalls;

  /**
   * Comes from page.format, either a named PD4Constants field or WIDTHxHEIGHT, and is already
   * rotated when page.rotate is true.
   */
  public Dimension format;
  /**
   * Set only when page.insets has four non-negative integers followed by a units token.
   */
  public Insets margins;
  /**
   * Fifth token of page.insets; apply treats exactly "mm" as millimetres and any other value as
   * the default inset units.
   */
  public String marginUnits;
  public String ttfFontsDir;
  public String imagesDir;

  public boolean bookmarksFromDestinations;
  public boolean bookmarksFromHeadings;
  public boolean generateHyperlinks;
  public boolean enableDebug;
  public boolean smartTableBreaks;
  public boolean generatePdfForms;
  /**
   * Each *Defined flag is set only when its key appears, so apply can tell an explicit false from
   * an absent key.
   */
  public boolean bookmarksFromDestinationsDefined;
  public boolean bookmarksFromHeadingsDefined;
  public boolean generateHyperlinksDefined;
  public boolean smartTableBreaksDefined;
  public boolean generatePdfFormsDefined;

  public String authorName;
  public boolean isStrong;
  /**
   * Comes from permissions.mask and is passed on only together with a password.
   */
  public int permissions = 0;
  public String password;

  public PD4PageMark header;
  public PD4PageMark footer;

  /**
   * Comes from html.width; apply uses it only when positive, so -1 means unset.
   */
  public int htmlWidth = -1;

  public boolean adjustUserSpaceWidthDefined;
  public boolean adjustUserSpaceWidth;

  /**
   * Raw "columns,gap[mm|pt]" text such as "3,10mm", which is parsed only in apply.
   */
  public String multicolumn;
  public String styleToAdd;

  public boolean pdfaDefined;
  public boolean pdfa;

  /**
   * Must run before apply. The closing message appears only if the file set debug.info.enable,
   * because loadProperties assigns enableDebug.
   */
  public void init(MELVATRO melvatro, String configLocation) {
    this.configLocation = configLocation;
    loadProperties(melvatro, configLocation);
    if (enableDebug) {
      diag("external configuration loaded.");
    }
  }

  /**
   * Prints to standard output, prefixed with the config path, only while debug is enabled.
   */
  private void diag(String msg) {
    if (enableDebug)
      System.out.println("[" + configLocation + "] " + msg);
  }

  /**
   * Several parseInt calls are unguarded (html.width, permissions.mask, opacity, font sizes, page
   * numbers), so a non-numeric value there throws NumberFormatException out of init.
   */
  private void loadProperties(MELVATRO melvatro, String propertiesFile) {
    // read properties file
    readFile(propertiesFile);

    // API calls override mode
    overrideApiCalls = "true".equalsIgnoreCase(properties.getProperty("override.api.calls", "" + overrideApiCalls));

    // debug mode
    enableDebug = "true".equalsIgnoreCase(properties.getProperty("debug.info.enable", "" + enableDebug));

    // initialize page insets
    String insets = properties.getProperty("page.insets");
    // Expected form is top,left,bottom,right,units. For example, "20,10,20,10,mm" gives
    // Insets(20,10,20,10) and marginUnits "mm".
    if (insets != null) {
      int top, left, bottom, right;
      StringTokenizer st = new StringTokenizer(insets, ",");
      try {
        // Tokens are not trimmed before parsing, so a space after a comma makes parseInt fail and
        // lands in the catch.
        top = Integer.parseInt(st.nextToken());
        left = Integer.parseInt(st.nextToken());
        bottom = Integer.parseInt(st.nextToken());
        right =  Integer.parseInt(st.nextToken());
        if (top < 0 || left < 0 || bottom < 0 || right < 0)
          throw new InvalidParameterException();
        // Both fields are assigned only after all validation passes, so any failure leaves margins
        // and marginUnits unset.
        marginUnits = st.nextToken().trim();
        margins = new Insets(top, left, bottom, right);
      } catch (Exception e) {
        diag("invalid page insets (top, left, bottom, right, units): " + insets);
      }
    }

    // verify if page should be formatted as landscape
    boolean rotate = "true".equalsIgnoreCase(properties.getProperty("page.rotate", "false"));

    // initialize page format
    String formatBoxValue = properties.getProperty("page.format");
    // First treats the value as the name of a public PD4Constants field holding a Dimension. Any
    // failure there, such as an unknown name or a wrong type, falls through to the WIDTHxHEIGHT
    // parse below.
    if (formatBoxValue != null) {
      try {
        Class c = PD4Constants.class;
        Field f = c.getField(formatBoxValue.trim());
        Dimension d = (Dimension) f.get(melvatro);
        if (rotate)
          d = melvatro.changePageOrientation(d);
        format = d;
      } catch (Exception e) {
        // maybe it is a direct definition like 20x30
        StringTokenizer st = new StringTokenizer(formatBoxValue, "x");
        // For example, "595x842" yields Dimension(595,842). A zero or negative side, or a missing
        // token, ends in the inner catch and leaves format unset.
        try {
          int width = Integer.parseInt(st.nextToken());
          int height = Integer.parseInt(st.nextToken());
          if (height < 1 || width < 1)
            throw new InvokeException("nop");
          Dimension d = new Dimension(width, height);
          if (rotate)
            d = melvatro.changePageOrientation(d);
          format = d;
        } catch (Exception ex) {
          diag("invalid page format: " + formatBoxValue);
        }
      }
    }

    // initialize virtual HTML width
    htmlWidth = Integer.parseInt(properties.getProperty("html.width", "-1"));

    // initialize PDF permissions
    password = properties.getProperty("permissions.password");
    // Trimmed so spaces around the value in the file do not become part of the password.
    if (password != null)
      password = password.trim();
    permissions = Integer.parseInt(properties.getProperty("permissions.mask", "0"));
    // Any value other than exactly "false" (case-sensitive, so "FALSE" counts) marks encryption
    // strong. An absent key gives false.
    isStrong = ! "false".equals(properties.getProperty("permissions.encryption.strong", "false"));

    // TTF fonts directory
    ttfFontsDir = properties.getProperty("ttf.fonts.dir", ttfFontsDir);

    // images directory (no default)
    imagesDir = properties.getProperty("images.dir");

    // multicolumn definition
    multicolumn = properties.getProperty("pdf.multicolumn", multicolumn);

    String str;
    // page anchor bookmarks
    str = properties.getProperty("page.bookmarks");
    // Only "anchors" or "headings" (any case) are recognised, so one key sets at most one of the
    // two bookmark flags.
    if (str != null && "anchors".equalsIgnoreCase(str)) {
      bookmarksFromDestinationsDefined = true;
      bookmarksFromDestinations = true;
    }

    // headings bookmarks
    if (str != null && "headings".equalsIgnoreCase(str)) {
      bookmarksFromHeadingsDefined = true;
      bookmarksFromHeadings = true;
    }

    // page hyperlinks
    str = properties.getProperty("page.hyperlinks");
    if (str != null) {
      generateHyperlinksDefined = true;
      // Hyperlinks stay on for any value except "false", whereas the neighbouring keys need "true"
      // to turn something on.
      generateHyperlinks = ! "false".equalsIgnoreCase(str);
    }

    // smart breaks in tables
    str = properties.getProperty("smart.table.breaks");
    if (str != null) {
      smartTableBreaksDefined = true;
      smartTableBreaks = "true".equalsIgnoreCase(str);
    }

    // PDF forms
    str = properties.getProperty("pdf.forms.enable");
    if (str != null) {
      generatePdfFormsDefined = true;
      generatePdfForms = "true".equalsIgnoreCase(str);
    }

    // PDF/A mode
    str = properties.getProperty("pdf.pdfa");
    if (str != null) {
      pdfaDefined = true;
      pdfa = "true".equalsIgnoreCase(str);
    }

    // adjust HTML user space width to physical page width
    str = properties.getProperty("html.width.adjust", "" + adjustUserSpaceWidth);
    // Because getProperty has a default here, str is never null, so the Defined flag is always set
    // and the value is true only for "true".
    if (str != null) {
      adjustUserSpaceWidthDefined = true;
      adjustUserSpaceWidth = "true".equalsIgnoreCase(str);
    }

    authorName = properties.getProperty("document.author", authorName);

    styleToAdd = properties.getProperty("style.add");

    // The literal text "null" lets a file explicitly clear style.add.
    if ("null".equals(styleToAdd))
      styleToAdd = null;

    int ffsize;
    int ffstyle;
    String ffname;

    /*
     * ************** FOOTER ***************
     */
    String pageBackgroundColorFromFooter = properties.getProperty("page.background.color.from.footer", null);
    String pageBackgroundImageFromFooter = properties.getProperty("page.background.image.from.footer", null);
    int ops = Integer.parseInt(properties.getProperty("footer.watermark.opacity", "-1"));
    String footerHeightStr = properties.getProperty("footer.height", null);

    Rectangle bounds;
    StringTokenizer st;
    // A footer is created only if a height, background image, background colour or positive
    // opacity is given. Without one of these, every other footer.* key is ignored.
    if (footerHeightStr != null || pageBackgroundImageFromFooter != null || pageBackgroundColorFromFooter != null || ops > 0) {
      footer = new PD4PageMark();
      try {
        // A missing footer.height makes parseInt(null) throw NumberFormatException, giving -1. An
        // InvalidParameterException from setAreaHeight is handled the same way.
        footer.setAreaHeight(Integer.parseInt(footerHeightStr));
      } catch (InvalidParameterException e1) {
        footer.setAreaHeight(-1);
      } catch (NumberFormatException e1) {
        footer.setAreaHeight(-1);
      }
      if (pageBackgroundImageFromFooter != null)
        footer.setPageBackgroundImageUrl(pageBackgroundImageFromFooter);
      if (pageBackgroundColorFromFooter != null) {
        // Color.decode accepts forms like "#FF0000" or "0xFF0000". A malformed value throws
        // NumberFormatException out of loadProperties.
        Color c = Color.decode(pageBackgroundColorFromFooter.trim());
        footer.setPageBackgroundColor(c);
      }
      footer.setHtmlTemplate(properties.getProperty("footer.html.template", footer.getHtmlTemplate()));
      // Each font part defaults to the footer's current font. Setting only footer.font.size=8, for
      // example, keeps the face and style and changes only the size.
      ffsize = Integer.parseInt(properties.getProperty("footer.font.size", "" + footer.getFontSize()));
      ffstyle = Integer.parseInt(properties.getProperty("footer.font.style", "" + footer.getFont().getStyle()));
      ffname = properties.getProperty("footer.font.face", "" + footer.getFont().getFontName());
      footer.setFont(new Font(ffname, ffstyle, ffsize));
      footer.setInitialPageNumber(Integer.parseInt(properties.getProperty("footer.init.page.num", "" + footer.getInitialPageNumber())));
      footer.setPagesToSkip(Integer.parseInt(properties.getProperty("footer.pages.to.skip", "" + footer.getPagesToSkip())));
      footer.setPageNumberTemplate(properties.getProperty("footer.page.num.template", footer.getPageNumberTemplate()));
      footer.setTitleTemplate(properties.getProperty("footer.title.template", footer.getTitleTemplate()));
      // Checked after both templates are read, so "null" or an empty value switches off the page
      // number or title text.
      String tpl = footer.getPageNumberTemplate();
      if ("null".equals(tpl) || "".equals(tpl))
        footer.setPageNumberTemplate(null);
      tpl = footer.getTitleTemplate();
      if ("null".equals(tpl) || "".equals(tpl))
        footer.setTitleTemplate(null);
      String color = properties.getProperty("footer.color");
      // A missing or malformed footer.color is swallowed, keeping the existing colour.
      try {
      Color c = Color.decode(color);
      footer.setColor(c);
      } catch (Exception e) {}
      // Alignment words are case-insensitive and trimmed. Any word other than left, center or
      // right is ignored.
      String s = properties.getProperty("footer.page.num.align");
      if (s != null) {
        s = s.toLowerCase().trim();
        if (s.equals("left"))
          footer.setPageNumberAlignment(PD4PageMark.LEFT_ALIGN);
        else if (s.equals("center"))
          footer.setPageNumberAlignment(PD4PageMark.CENTER_ALIGN);
        else if (s.equals("right"))
          footer.setPageNumberAlignment(PD4PageMark.RIGHT_ALIGN);
      }
      s = properties.getProperty("footer.title.align");
      if (s != null) {
        s = s.toLowerCase().trim();
        if (s.equals("left"))
          footer.setTitleAlignment(PD4PageMark.LEFT_ALIGN);
        else if (s.equals("center"))
          footer.setTitleAlignment(PD4PageMark.CENTER_ALIGN);
        else if (s.equals("right"))
          footer.setTitleAlignment(PD4PageMark.RIGHT_ALIGN);
      }
      int x, y, width, height;
      s = properties.getProperty("footer.watermark.bounds");
      bounds = null;
      // Bounds need four integers x,y,width,height. Any parse failure, including a missing key,
      // leaves bounds null, and then no watermark is set even if a URL is given.
      try {
        st = new StringTokenizer(s, ",");
        x = Integer.parseInt(st.nextToken());
        y = Integer.parseInt(st.nextToken());
        width = Integer.parseInt(st.nextToken());
        height = Integer.parseInt(st.nextToken());
        bounds = new Rectangle(x,y,width,height);
      } catch (Exception e) {}
      String wt = properties.getProperty("footer.watermark.url");
      // ops may still be -1 here when a footer was created only because of a height or background.
      if (wt != null && bounds != null)
        footer.setWatermark(wt, bounds, ops);
    }

    /*
     * ************** HEADER ***************
     */
    String pageBackgroundColorFromHeader = properties.getProperty("page.background.color.from.header", null);
    // Mirrors the footer block. Note that the image key here is page.background.from.header,
    // without "image".
    String pageBackgroundImageFromHeader = properties.getProperty("page.background.from.header", null);

    // ops is reused, so the footer's opacity value is replaced before the header check.
    ops = Integer.parseInt(properties.getProperty("header.watermark.opacity", "-1"));
    String headerHeightStr = properties.getProperty("header.height", null);

    if (headerHeightStr != null || pageBackgroundImageFromHeader != null || pageBackgroundColorFromHeader != null || ops > 0) {
      header = new PD4PageMark();
      try {
        // As with the footer, a missing height leads to parseInt(null), which is caught and gives
        // -1.
        header.setAreaHeight(Integer.parseInt(headerHeightStr));
      } catch (InvalidParameterException e1) {
        header.setAreaHeight(-1);
      } catch (NumberFormatException e1) {
        header.setAreaHeight(-1);
      }
      if (pageBackgroundImageFromHeader != null)
        header.setPageBackgroundImageUrl(pageBackgroundImageFromHeader);
      if (pageBackgroundColorFromHeader != null) {
        Color c = Color.decode(pageBackgroundColorFromHeader.trim());
        header.setPageBackgroundColor(c);
      }
      header.setHtmlTemplate(properties.getProperty("header.html.template", header.getHtmlTemplate()));
      ffsize = Integer.parseInt(properties.getProperty("header.font.size", "" + header.getFontSize()));
      ffstyle = Integer.parseInt(properties.getProperty("header.font.style", "" + header.getFont().getStyle()));
      ffname = properties.getProperty("header.font.face", "" + header.getFont().getFontName());
      header.setFont(new Font(ffname, ffstyle, ffsize));
      header.setInitialPageNumber(Integer.parseInt(properties.getProperty("header.init.page.num", "" + header.getInitialPageNumber())));
      header.setPagesToSkip(Integer.parseInt(properties.getProperty("header.pages.to.skip", "" + header.getPagesToSkip())));
      header.setPageNumberTemplate(properties.getProperty("header.page.num.template", header.getPageNumberTemplate()));
      header.setTitleTemplate(properties.getProperty("header.title.template", header.getTitleTemplate()));
      String tpl = header.getPageNumberTemplate();
      if ("null".equals(tpl) || "".equals(tpl))
        header.setPageNumberTemplate(null);
      tpl = header.getTitleTemplate();
      if ("null".equals(tpl) || "".equals(tpl))
        header.setTitleTemplate(null);
      String color = properties.getProperty("header.color");
      // A missing or malformed header.color is swallowed, keeping the existing colour.
      try {
      Color c = Color.decode(color);
      header.setColor(c);
      } catch (Exception e) {}
      String s = properties.getProperty("header.page.num.align");
      if (s != null) {
        s = s.toLowerCase().trim();
        if (s.equals("left"))
          header.setPageNumberAlignment(PD4PageMark.LEFT_ALIGN);
        else if (s.equals("center"))
          header.setPageNumberAlignment(PD4PageMark.CENTER_ALIGN);
        else if (s.equals("right"))
          header.setPageNumberAlignment(PD4PageMark.RIGHT_ALIGN);
      }
      s = properties.getProperty("header.title.align");
      if (s != null) {
        s = s.toLowerCase().trim();
        if (s.equals("left"))
          header.setTitleAlignment(PD4PageMark.LEFT_ALIGN);
        else if (s.equals("center"))
          header.setTitleAlignment(PD4PageMark.CENTER_ALIGN);
        else if (s.equals("right"))
          header.setTitleAlignment(PD4PageMark.RIGHT_ALIGN);
      }
      int x, y, width, height;
      s = properties.getProperty("header.watermark.bounds");
      bounds = null;
      // Bounds follow the same four-integer rule as the footer. Without valid bounds,
      // header.watermark.url has no effect.
      try {
        st = new StringTokenizer(s, ",");
        x = Integer.parseInt(st.nextToken());
        y = Integer.parseInt(st.nextToken());
        width = Integer.parseInt(st.nextToken());
        height = Integer.parseInt(st.nextToken());
        bounds = new Rectangle(x,y,width,height);
      } catch (Exception e) {}
      String wt = properties.getProperty("header.watermark.url");
      if (wt != null && bounds != null)
        header.setWatermark(wt, bounds, ops);
    }
  }

  /**
   * Loads into the same Properties object, so a second call adds keys and replaces earlier values
   * for the same key. Failures are reported only through diag, which stays silent on the first
   * load because enableDebug is still false.
   */
  public void readFile(String propertiesFile) {
    try {
      BufferedInputStream bis = new BufferedInputStream(new FileInputStream(propertiesFile));
      try {
        properties.load(bis);
      } finally {
        bis.close();
      }
    } catch (FileNotFoundException e) {
      diag("file not found. ");
    } catch (IOException e) {
      diag("cannot be read. " + e.getMessage());
    }
  }

  /**
   * Pushes only the values that were set. Unset fields leave the MELVATRO defaults in place.
   */
  public void apply(MELVATRO melvatro) {
    
    // The header and footer exist only if loadProperties built them.
    if (header != null)
      melvatro.setPageHeader(header);
    if (footer != null)
      melvatro.setPageFooter(footer);
    
    // set physical page margins (in present units)
    if (margins != null) {
      // Only exactly lowercase "mm" selects millimetres.
      if ("mm".equals(marginUnits))
        melvatro.setPageInsetsMM(margins);
      else
        melvatro.setPageInsets(margins);
    }
    
    // set virtual HTML width
    if (htmlWidth > 0)
      melvatro.setHtmlWidth(htmlWidth);
    
    // set images repository directory
    if (imagesDir != null) {
      // The images directory is passed through dynamic params under the key
      // melvatro.image.repository.
      HashMap map = new HashMap();
      map.put("melvatro.image.repository", imagesDir);
      melvatro.setDynamicParams(map);
    }
    
    // set page format: standard or custom
    if (format != null) {
      melvatro.setPageSize(format);
    }
    
    if (styleToAdd != null)
      melvatro.addStyle(styleToAdd, true);
      
    if (pdfaDefined)
      melvatro.generatePdfa(pdfa);
      
    // set using TTF (Local Fonts)
    if (ttfFontsDir != null && ! "".equals(ttfFontsDir))
      try {
        // A FileNotFoundException here is only logged, so the remaining settings are still
        // applied.
        melvatro.useTTF(ttfFontsDir, true);
      } catch (FileNotFoundException e) {
        diag("invalid or not readable TTF font directory [" + ttfFontsDir + "] " + e.getMessage());
      }
      
    // bookmarks from anchors and/or headings
    if (bookmarksFromDestinationsDefined && bookmarksFromDestinations) {
      melvatro.generateOutlines(false);
    }
    if (bookmarksFromHeadingsDefined && bookmarksFromHeadings) {
      melvatro.generateOutlines(true);
    }
    
    // should hyper links be applied (default)?
    if (generateHyperlinksDefined && ! generateHyperlinks)
      melvatro.disableHyperlinks();
    
    // enable/disable debug info
    if (enableDebug)
      melvatro.enableDebugInfo();
    
    // enable smart breaks for tables
    if (smartTableBreaksDefined)
      melvatro.enableSmartTableBreaks(smartTableBreaks);
      
    // generate PDF forms
    if (generatePdfFormsDefined)
      melvatro.generatePdfForms(generatePdfForms, "Arial");
      
    if (authorName != null)
      melvatro.setAuthorName(authorName);
      
    // set permissions
    if (password != null)
      melvatro.setPermissions(password, permissions, isStrong);
    
    // Runs only when the file set html.width.adjust to "true".
    if (adjustUserSpaceWidthDefined && adjustUserSpaceWidth)
      melvatro.adjustHtmlWidth();
    // ================ multi-column definition ================
    if (multicolumn != null) {
      // Worked examples: "3,10mm" gives cols 3 and units "mm", strips the units to "3,10", and
      // passes gap 10 in millimetres. "2,25pt" gives cols 2 and gap 25 in points. "4,12" keeps s
      // unchanged and gives gap 12 in points.
      String s = multicolumn.trim();
      int ind = s.indexOf(44); // ie ','
      try {
        if (ind < 0)
          throw new InvokeException("");
        int cols = Integer.parseInt(s.substring(0, ind));
        // The last two characters are taken as units. A string as short as "," throws here and is
        // caught below.
        String units = s.substring(s.length() - 2);
        boolean millimeters = false;
        if ("mm".equalsIgnoreCase(units)) {
          millimeters = true;
          s = s.substring(0, s.length() - 2);
        }
        if ("pt".equalsIgnoreCase(units))
          s = s.substring(0, s.length() - 2);
        // The gap is the text between the comma and the stripped units. Any parse failure is only
        // logged, and no multicolumn layout is set.
        int gap = Integer.parseInt(s.substring(ind + 1));
        melvatro.generateMulticolumn(cols, gap, millimeters);
      } catch (Exception e) {
        diag("Invalid multicolumn definition: " + multicolumn + "\nExample: '3,10mm' or '2,25pt'");
      }
    }
  }

  // ======================== helper methods =====================

  public static String replaceString(String source, String key, String value) {
    // Replaces every occurrence, resuming the search after each inserted value so a value
    // containing the key is not replaced again. For example, replaceString("aXbX","X","XX") gives
    // "aXXbXX". A null or empty key returns the source unchanged, and a null value removes each
    // match.
    if (source == null)
      return source;
    if (key == null || key.length() == 0)
      return source;
    if (value == null)
      value = ""; // replace by an empty string
    int index = source.indexOf(key);
    while (index != -1) {
      source = source.substring(0, index) + value + source.substring(index + key.length());
      index += value.length();
      index = source.indexOf(key, index);
    }
    return source;
  }
}
