/*
 * Turns the body of a JSP tag, or a page fetched from a URL, into a PDF, RTF, PNG or TIFF document
 * and delivers the bytes in one of three ways: straight to the response, saved to a file and then
 * redirected or forwarded, or parked in the session while the client is redirected to a forward
 * servlet. The setters fill the shared saved-request object req. doStartTag resets the response,
 * sets content headers and buffers the body. doEndTag collects the body, makes the URL absolute,
 * calls the static render method and then picks the delivery path. setSaveFile only takes effect
 * when called between doStartTag and doEndTag, because doStartTag clears its fields.
 */
package com.melvatro.taglib;

import com.melvatro.Dimensions;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.wellarel.melvatro.PD4PageMark;

// ---------------------------------------------------------------------------
public class MELVATROTransformerTag extends BodyTagSupport
{
   private static final long serialVersionUID = -2959199397920243777L;

   /**
    * Query parameter names put on the redirect to the forward servlet, so that servlet can find
    * the saved request in the session and rebuild the disposition header.
    */
   public static final String CACHED_RESPONSE_KEY = "pd4cached";
   public static final String DISPOSITION_PARAM   = "pd4disposition";
   public static final String FILENAME_PARAM      = "pd4filename";

   /**
    * Holds every conversion setting written by the setters and read by render. In forward mode
    * this same object is stored in the session. release swaps in a fresh instance so settings from
    * one use do not carry over.
    */
   private PD4SavedRequest req                     = new PD4SavedRequest ();

   /**
    * When non-null, doEndTag redirects to this target instead of writing bytes to the response;
    * setForward turns a blank string into null.
    */
   private String               forward            = null;
   /**
    * False makes doStartTag include the body unchanged and doEndTag return at once, with no
    * conversion.
    */
   private boolean              enable             = true;
   
   /**
    * The value "noheader" (any case) stops doStartTag from setting the content type and
    * disposition headers.
    */
   public String http;

   /**
    * These three are set by setSaveFile and cleared by doStartTag and release; a non-null
    * savePdfToFile makes doEndTag write the result to disk.
    */
   private File savePdfToFile;
   private String redirectToSavedFile;
   private String redirectMethod;
   
   public boolean forceCaching = false;

   /**
    * Static, so shared by every instance of the tag; render injects them as HTML into each
    * conversion for as long as they are non-null.
    */
   public static PD4PageMark legacyPageHeader;
   public static PD4PageMark legacyPageFooter;
   
   // -------------------------------------------------------------------------
   public MELVATROTransformerTag ()
   {
      super ();
   }

   // -------------------------------------------------------------------------
   public void release ()
   {
      // Resets per-use state for a pooled instance; enable and http are not reset here, so they
      // keep their last values.
      super.release ();
      savePdfToFile    = null;
      redirectMethod   = null;
      redirectToSavedFile = null;
      forward      = null;
      req               = new PD4SavedRequest ();
   }

   // -------------------------------------------------------------------------
   public int doStartTag () throws JspException
   {
      // Clears the save and redirect settings so values from an earlier use of this instance
      // cannot apply to this request.
      super.doStartTag();
      savePdfToFile     = null;
      redirectMethod    = null;
      redirectToSavedFile = null;

      if(enable)
      {
         ServletResponse sr = pageContext.getResponse();
         // Discards anything the page already buffered, so the response holds only the converted
         // document.
         sr.reset();
   
         // Headers are set only when bytes go straight back to this response, meaning no forward
         // target, and http is not "noheader".
         if(forward == null && ! "noheader".equalsIgnoreCase(http) )
         {
            // The content type follows outputFormat: "png24" gives image/png, "tiffcomp" gives
            // image/tiff, and null or any unknown value, including "pdfa", gives application/pdf.
            if("rtf".equalsIgnoreCase(req.outputFormat) || "rtfwmf".equalsIgnoreCase(req.outputFormat))
               sr.setContentType("application/rtf");
            else if( "png8".equalsIgnoreCase(req.outputFormat) || "png24".equalsIgnoreCase(req.outputFormat))
               sr.setContentType("image/png");
            else if( "tiff".equalsIgnoreCase(req.outputFormat) || "tiffcomp".equalsIgnoreCase(req.outputFormat) )
               sr.setContentType("image/tiff");
            else
               sr.setContentType("application/pdf");
   
            if(sr instanceof HttpServletResponse)
            {
               // For example, inline true and fileName "report.pdf" give "inline;
               // filename=report.pdf".
               String disposition = (req.inline ? "inline" : "attachment") + "; filename=" + req.fileName;
               ((HttpServletResponse)sr).setHeader("Content-disposition", disposition);
               ((HttpServletResponse)sr).setHeader("Pragma", "cache");
               ((HttpServletResponse)sr).setHeader("Expires", "0");
               ((HttpServletResponse)sr).setHeader("Cache-control", "private");
            }
         }
         // Publishes this tag under a request-scope attribute, where other code handling the same
         // request can look it up and call setters such as setSaveFile.
         pageContext.setAttribute("melvatro.transformer.tag", this, PageContext.REQUEST_SCOPE);
         // Buffers the body into BodyContent instead of writing it out, so doEndTag can read it as
         // a string.
         return EVAL_BODY_BUFFERED;
      }
      else
      {
         // if disabled, the body is included as is
         return EVAL_BODY_INCLUDE;
      }
   }

   // -------------------------------------------------------------------------
   public int doEndTag () throws JspException
   {
      // The body was already written as-is by doStartTag; SKIP_PAGE also stops the rest of the
      // page.
      if(!enable)
         return SKIP_PAGE;

      // The session id is passed to the converter in render.
      if ( pageContext.getSession() != null )
         req.sessionID = pageContext.getSession().getId();

      BodyContent body = getBodyContent ();

      // A tag with no body still converts, using an empty string as the HTML.
      if (body != null)
         req.generatedHtml = body.getString ();
      else
      { req.generatedHtml = "";
         debug("empty body");
      }
      HttpServletRequest httpRequest = (HttpServletRequest)pageContext.getRequest();
      HttpServletResponse sr = (HttpServletResponse) pageContext.getResponse();

      if (enable)
      {
         if(sr instanceof HttpServletResponse)
         {
            // Sets the disposition header again even when http was "noheader" in doStartTag.
            String disposition = (req.inline? "inline" : "attachment") + "; filename=" + req.fileName;
            sr.setHeader("Content-disposition", disposition);
         }

         // Filesystem path of the current servlet, kept on req for render.
         req.servletPath = pageContext.getServletContext().getRealPath( ((HttpServletRequest)pageContext.getRequest()).getServletPath() );

         if(req.url != null)
         {
            if (req.url.startsWith("/") && ! req.url.toLowerCase().startsWith("http://"))
            {
               String server = pageContext.getRequest().getServerName() + ":" + pageContext.getRequest().getServerPort();
               req.url = "http://" + server + req.url;
            }
            String savedSession = pageContext.getRequest().getParameter("pd4session");
            if(null != savedSession)
            {
               int ind = req.url.indexOf("?");
               if(ind >= 0)
                  req.url = req.url.substring(0, ind) +  ";jsessionid=" + savedSession + req.url.substring(ind);
               else
                  req.url += ";jsessionid=" + savedSession;
            }
         }

         byte result[] = null;

         try
         {
            // Any failure in conversion, including bad page format, insets or screen width,
            // surfaces as a JspException.
            result = render(req, pageContext.getServletContext(), httpRequest, sr);
         }
         catch (Exception e2)
         {  throw new JspException(e2);
         }

         // The finally block closes the stream even when the write fails; the failure still
         // propagates as a JspException.
         if( savePdfToFile != null )
         {
            try
            {
               FileOutputStream fos = new FileOutputStream(savePdfToFile);
               try
               {
                  fos.write(result);
               }
               finally
               {
                  fos.close();
               }
            }
            catch (Exception e)
            {  throw new JspException(e);
            }
         }

         // A configured redirect takes priority over both direct output and the forward target;
         // both of its branches return SKIP_PAGE, so the bytes are not sent in this response.
         if(redirectToSavedFile != null)
         {
            String redir = sr.encodeRedirectURL(redirectToSavedFile);
            if(redirectMethod != null && "forward".equalsIgnoreCase(redirectMethod))
            {
               if(req.debug > 0)
                  System.out.println("forwarding to [" + redirectToSavedFile + "]");
               try
               {
                  pageContext.getRequest().getRequestDispatcher(redir).forward(pageContext.getRequest(), sr);
                  return SKIP_PAGE;
               }
               catch (Exception ee)
               {  ee.printStackTrace(System.err);
                  throw new JspException("can not forward to " + redirectToSavedFile);
               }
            }
            else
            {
               if(req.debug > 0)
                  System.out.println("sending redirect to [" + redirectToSavedFile + "]");
               try
               {
                  sr.sendRedirect(redir);
                  return SKIP_PAGE;
               }
               catch (Exception ee)
               {  ee.printStackTrace(System.err);
                  throw new JspException("can not redirect to " + redirectToSavedFile);
               }
            }
         }

         // Direct delivery: the content length is the byte count of the rendered document.
         if (forward == null)
         {
            try
            {  sr.setContentLength (result.length);

               ServletOutputStream sos = sr.getOutputStream();
               // Only encoding "default" writes the raw bytes; otherwise the bytes are decoded
               // one-to-one as ISO-8859-1 characters and printed as a string.
               if(getEncoding() != null && getEncoding().equals("default"))
                  sos.write(result);
               else
                  sos.print(new String(result, "ISO8859_1"));
               sos.flush ();
               sos.close ();
            }
            catch (IOException e)
            {}
            catch (Exception ee)
            {  throw new JspException(ee);
            }
         }
         else
         {  String key = "PD4" + System.currentTimeMillis();
            pageContext.setAttribute(key, req, PageContext.SESSION_SCOPE);

            String servlet = forward;
            // Same absolutizing as for req.url: a path starting with "/" gets this server's host
            // and port.
            if (forward.startsWith("/") && ! forward.toLowerCase().startsWith("http://") )
            {  
               String server = pageContext.getRequest().getServerName() + ":" + pageContext.getRequest().getServerPort();
               servlet = "http://" + server + forward;
            }
            
            String disposition = req.inline ? "inline" : "attachment";

            // Builds a query such as
            // "?pd4cached=PD41700&pd4disposition=attachment&pd4filename=out.pdf"; the file name is
            // appended without URL encoding.
            StringBuilder params = new StringBuilder("?");
            params.append(CACHED_RESPONSE_KEY).append('=').append(key);
            params.append('&');
            params.append(DISPOSITION_PARAM).append('=').append(disposition);
            params.append('&');
            params.append(FILENAME_PARAM).append('=').append(req.fileName);

            // encodeRedirectURL may add the session id, which the target needs to read the session
            // attribute if cookies are off.
            String redir = sr.encodeRedirectURL(servlet + params);

            try
            {  sr.sendRedirect(redir);
            }
            catch (Exception ee)
            {  ee.printStackTrace(System.err);
               throw new JspException("can not redirect to " + servlet);
            }
         }
      }
      else
      {  sr.setContentLength (req.generatedHtml.length());
         try
         {  ServletOutputStream sos = sr.getOutputStream();
            sos.print(req.generatedHtml);
         }
         catch (IOException e)
         {}
      }
      return SKIP_PAGE;
   }

   // -------------------------------------------------------------------------
   private void debug(String msg)
   {
      // Logging is controlled by req.debug, which setDebug fills from the tag attribute.
      if(req.debug > 0)
         System.out.println(msg);
   }

   // -------------------------------------------------------------------------
   /**
    *    The reusable method which makes actual conversion.
    */
   public static byte[] render(PD4SavedRequest req, ServletContext servletContext, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws Exception
   {
      // Static and stateless apart from its arguments, so it can convert a saved request outside
      // the tag; a new converter is built on every call.
      MELVATRO melvatro = new MELVATRO ();

      melvatro.useHttpRequest(httpRequest, httpResponse);
      melvatro.setSessionID(req.sessionID);

      try
      {
         PageSize pageSize = null;

         // Since Java identifiers can not contain hyphen, values
         // like "A4-EXTRA" will be written in code as A4_EXTRA...
         
         String fs = req.pageFormat;
         fs = fs.replace('-', '_');

         Class<PageSize> c = PageSize.class;
         
         // getField finds only public fields; a missing name throws NoSuchFieldException and falls
         // through to the "WxH" parsing below. For a static field, the object passed to get is
         // ignored.
         Field f = c.getField(fs);
         if(f != null)
         {
            pageSize = (PageSize)f.get(melvatro);
            if(req.landscape)
               pageSize = pageSize.rotate();
         }

         melvatro.setPageSize(pageSize);
      }
      catch(Exception e)
      {
         // Fallback for sizes given in pixels, such as "800x600" for 800 px wide and 600 px high.
         // A null pageFormat fails in both steps and ends as "Invalid page format".
         StringTokenizer st = new StringTokenizer(req.pageFormat, "x");
         try
         {
            int width = Integer.parseInt ( st.nextToken() );
            int height = Integer.parseInt ( st.nextToken() );
            // Zero or negative sizes are rejected, as is a missing second number ("800x"), since
            // nextToken then throws.
            if(height < 1 || width < 1)
               throw new IOException("nop");
            PageSize pageSize = new PageSize(width, height, Dimensions.Units.PX);

            if(req.landscape)
               pageSize = pageSize.rotate();

            melvatro.setPageSize(pageSize);
         }
         catch (Exception ex)
         {
            throw new IOException("Invalid page format: " + req.pageFormat);
         }
      }

      if(req.pageInsets != null)
      {
         // Needs exactly the order top, left, bottom, right, units, such as "10,20,10,20,mm". Any
         // unit other than mm means points. Leaving out the unit makes nextToken throw, which
         // gives the invalid-insets error.
         StringTokenizer st = new StringTokenizer(req.pageInsets, ",");

         try
         {
            int top = Integer.parseInt ( st.nextToken() );
            int left = Integer.parseInt ( st.nextToken() );
            int bottom = Integer.parseInt ( st.nextToken() );
            int right = Integer.parseInt ( st.nextToken() );
            String units = st.nextToken();
            if("mm".equalsIgnoreCase(units))
            {
               // PageMargins takes left, top, right, bottom, which is not the order of the string.
               PageMargins margins = new PageMargins(left, top, right, bottom, Dimensions.Units.MM);
               melvatro.setPageMargins(margins);
            }
            else
            {
               PageMargins margins = new PageMargins(left, top, right, bottom, Dimensions.Units.PT);
               melvatro.setPageMargins(margins);
            }
         }
         catch (Exception e)
         {
            throw new IOException("Invalid page insets (top, left, bottom, right, units): " + req.pageInsets);
         }
      }

      if(req.multicolumn != null)
      {
         // "3,10mm" gives ind 1 and cols 3; the unit suffix is cut, leaving "3,10", so gap is 10
         // in millimeters. "2,25" has no unit: units reads "25", nothing is cut, and gap is 25 in
         // points.
         String s = req.multicolumn.trim();
         int ind = s.indexOf(',');
         try
         {
            if(ind < 0) throw new IOException();
            int cols = Integer.parseInt(s.substring(0,ind));

            String units = s.substring(s.length() - 2);

            boolean millimeters = false;
            if("mm".equalsIgnoreCase(units))
            {
               millimeters = true;
               s = s.substring(0, s.length() - 2);
            }
            if("pt".equalsIgnoreCase(units))
            {
               s = s.substring(0, s.length() - 2);
            }

            int gap = Integer.parseInt(s.substring(ind + 1));
            
            melvatro.generateMulticolumn(cols, gap, millimeters);
         }
         catch (Exception e)
         {
            throw new IOException("Invalid multicolumn definition (columns,gap): " + req.multicolumn + "\nExample: '3,10mm' or '2,25pt'");
         }
      }

      try
      {
         // A screen width is required: null or non-numeric input makes parseInt throw, and that
         // becomes an IOException.
         int userWidth = Integer.parseInt(req.screenWidth);
         melvatro.setHtmlWidth(userWidth);
      }
      catch (NumberFormatException ne)
      {
         throw new IOException("Invalid screen width: " + req.screenWidth);
      }

      if(req.adjustHtmlWidth)
         melvatro.adjustHtmlWidth(true);

      if(req.dynamicParams != null)
         melvatro.setDynamicData(req.dynamicParams);

      melvatro.setAuthorName(req.authorName);

      if(req.debug > 0)
         melvatro.setLogLevel(req.debug);

      // Headings win if both flags are set, though setOutline keeps them exclusive.
      if(req.outlineHeadings)
         melvatro.generateBookmarksFromHeadings(true);
      else
      if(req.outlineNamedAnchors)
         melvatro.generateBookmarksFromAnchors(true);

      melvatro.enableHyperlinks(req.generateHyperlinks);

      if(req.outputRange != null)
         melvatro.outputRange(req.outputRange);
      if (req.fitPageVertically)
         melvatro.fitPageVertically(2);
         
      melvatro.generateForms(req.generatePdfForms, null);
      
      // Permissions are applied only when a password is set.
      if(req.password != null)
         melvatro.setPermissions(req.password, req.permissions);

      if(req.embedTtfFrom != null)
      {
         try
         {
             melvatro.useTTF(req.embedTtfFrom, req.embed);
         }
         catch (Exception e)
         {
            // Only the message survives; the original exception type and stack trace are dropped.
            throw new IOException(e.getMessage());
         }
      }

      URL base = null;

      try
      {
         base = new URL("file:.");
      }
      catch (MalformedURLException e3)
      {
         e3.printStackTrace(System.err);                    
      }
      try
      {
         base = new URL("file:" + req.servletPath);
      }
      catch (MalformedURLException e1)
      {  e1.printStackTrace(System.err);
      }

      // Legacy header and footer marks are turned into HTML and injected into every render while
      // the static fields are set.
      if(legacyPageHeader != null)
         melvatro.injectHtml(org.wellarel.melvatro.MELVATRO.legacyHeaderToHtml(legacyPageHeader, true), true);
      if(legacyPageFooter != null)
         melvatro.injectHtml(org.wellarel.melvatro.MELVATRO.legacyHeaderToHtml(legacyPageFooter, false), true);

      ByteArrayOutputStream os = new ByteArrayOutputStream();

      // PDF/A overrides any requested format; this changes the caller's req object.
      if (req.pdfa)
         req.outputFormat = "pdfa";

      if (req.url != null)
      {  if(req.debug > 0)
            System.err.println("request: " + req.url);
         if (!req.url.toLowerCase().startsWith("http://"))
         {
            melvatro.readHTML(new ByteArrayInputStream(("invalid url: " + req.url).getBytes("UTF-8")));
         }
         else
         {
            melvatro.readHTML(new URL(req.url));
         }
      }
      else
      {
         // Inline HTML is encoded as UTF-8 unless a named charset was given through setEncoding.
         if (req.encoding == null || req.encoding.equals("default"))
            melvatro.readHTML(new ByteArrayInputStream(req.generatedHtml.getBytes("UTF-8")));
         else
            melvatro.readHTML(new ByteArrayInputStream(req.generatedHtml.getBytes(req.encoding)));
      }

      try
      {
         if (req.outputFormat != null)
         {
            if ("rtf".equalsIgnoreCase(req.outputFormat) || "rtfwmf".equalsIgnoreCase(req.outputFormat))
            {
               // The flag is true only for "rtfwmf".
               melvatro.writeRTF(os, "rtfwmf".equalsIgnoreCase(req.outputFormat));
            }
            else if ("png8".equalsIgnoreCase(req.outputFormat)
                  || "png24".equalsIgnoreCase(req.outputFormat)
                  || "tiff".equalsIgnoreCase(req.outputFormat)
                  || "tiffcomp".equalsIgnoreCase(req.outputFormat))
            {
               // Only the first image in the returned array is written to the output.
               byte baos[][] = melvatro.renderAsImages(req.outputFormat);
               os.write(baos[0]);
            }
            else
            {
               // Any other format name, such as "pdfa", is passed through to the PDF writer.
               melvatro.writePDF(os, req.outputFormat);
            }
         }
         else
         {
            melvatro.writePDF(os);
         }
      }
      catch (InvalidParameterException e2)
      {
         // On an invalid parameter, the exception text is read in as the document and written as a
         // default PDF. Failures in that second attempt are only printed, and whatever os already
         // holds is returned.
         melvatro.readHTML(new ByteArrayInputStream(e2.toString().getBytes("UTF-8")));
         try
         {  melvatro.writePDF(os);
         }
         catch (InvalidParameterException ence)
         {  ence.printStackTrace(System.err);
         }
         catch (IOException ee)
         {  ee.printStackTrace(System.err);
         }

      }
      return os.toByteArray();
   }

   public String   getHttp                   ()  { return http; }
   public void      setHttp                   (String http) { this.http = http; }

   /**
    * Anchors take precedence when reporting; with neither flag set the result is "none".
    */
   public String   getOutline                ()  {
      if (req.outlineNamedAnchors)
         return "anchors";
      else if (req.outlineHeadings)
         return "headings";
      else
         return "none";
   }
   public String   getGenerateHyperlinks     ()  { return req.generateHyperlinks ? "true" : "false"; }

   public String   getDebug                ()  { return ""+req.debug; }

   public String   getUseAFM               ()  { return req.useAFM ? "true" : "false"; }

   public String   getPdfa               ()  { return req.pdfa ? "true" : "false"; }
   
   public String   getInterpolateImages      ()  { return req.interpolateImages ? "true" : "false"; }

   public void   setDynamicParams      (Map dynamicParams)  { this.req.dynamicParams = dynamicParams; }

   public String   getEncoding               ()  { return req.encoding; }
   public String   getPageFormat             ()  { return req.pageFormat; }
   public String   getFileName               ()  { return req.fileName; }
   public String   getInline                 ()  { return req.inline ? "true" : "false"; }
   public String   getPageInsets             ()  { return req.pageInsets; }
   public String   getPageOrientation        ()  { return req.landscape ? "landscape" : "portrait"; }

   public String   getScreenWidth            ()  { return req.screenWidth; }
   public String   getUrl                    ()  { return req.url; }
   public String   getForward                ()  { return forward; }
   public String   getEnableTableBreaks           ()  { return ""+req.tableBreaks; }
   
   public boolean isAdjustScreenWidth () { return req.adjustHtmlWidth; }

   public void   setAdjustScreenWidth (boolean adjustScreenWidth) { this.req.adjustHtmlWidth = adjustScreenWidth; }
   /**
    * In this and the similar boolean setters, only "true" in any case sets the flag; null or any
    * other text clears it.
    */
   public void   setEnableTableBreaks     (String b) { if(b != null && b.equalsIgnoreCase("true")) req.tableBreaks = true; else req.tableBreaks = false; }
   public void   setForward         (String url) { forward = url; if(url != null && url.trim().length() == 0) forward = null; }
   public void   setUrl                      (String url) { req.url = url; }

   public void   setPdfa               (String b)  { if(b != null && b.equalsIgnoreCase("true")) req.pdfa = true; else req.pdfa = false; }
   
   /**
    * A non-numeric value throws NumberFormatException. The cast keeps the low 16 bits, so 70000
    * becomes 4464.
    */
   public void   setDebug               (String b)  { req.debug = (short) Integer.parseInt(b); }
   /**
    * Defaults to true; only "false" in any case turns it off.
    */
   public void   setUseAFM              (String b)  { if(b != null && b.equalsIgnoreCase("false")) req.useAFM = false; else req.useAFM = true; }
   public void   setEmbedTtfFrom        (String path, boolean embed)  { req.embedTtfFrom = path; req.embed = embed; }

   public void   setGenerateHyperlinks      (String b)  { if(b != null && b.equalsIgnoreCase("true")) req.generateHyperlinks = true; else req.generateHyperlinks = false; }   
   /**
    * null, "none" or any unknown value leaves both flags as they were; the known values set one
    * flag and clear the other.
    */
   public void   setOutline            (String b)
   {
      if (b == null)
      {
         
      }
      else if (b.equalsIgnoreCase("anchors"))
      {
         req.outlineNamedAnchors = true;
         req.outlineHeadings    = false;
      }
      else if (b.equalsIgnoreCase("headings"))
      {
         req.outlineHeadings    = true;
         req.outlineNamedAnchors = false;
      }
   }

   public void   setInterpolateImages      (String b)  { if(b != null && b.equalsIgnoreCase("true")) req.interpolateImages = true; else req.interpolateImages = false; }

   public void   setEncoding                 (String string) { req.encoding = string; }
   public void   setPageFormat               (String string) { req.pageFormat = string; }
   public void   setPageInsets               (String string) { req.pageInsets = string; }
   /**
    * Spaces become underscores, so "my report.pdf" becomes "my_report.pdf", which keeps the
    * disposition header and redirect query free of spaces.
    */
   public void   setFileName                 (String string) { req.fileName = string == null ? null : string.replace(' ','_'); }
   public void   setInline                   (String b) { if(b != null && b.equalsIgnoreCase("true")) req.inline = true; else req.inline = false; }
   public void   setPageOrientation          (String b) { if(b != null && b.equalsIgnoreCase("landscape")) req.landscape = true; else req.landscape = false; }
   public void   setScreenWidth              (String i) { req.screenWidth = i; }
   
   public String   getAuthorName              ()  { return req.authorName; }
   public void   setAuthorName                 (String string) { req.authorName = string; }

   public String   getGeneratePdfForms              ()  { return ""+req.generatePdfForms; }
   public void   setGeneratePdfForms              (String string)
   { if(string != null && string.equalsIgnoreCase("true")) req.generatePdfForms = true; else req.generatePdfForms = false;}
   
   public void   setPermissions              (String pwd, int perms)
   { 
      req.password = pwd; 
      req.permissions = perms; 
   }
   
   public String   getEnable ()  { return "" + enable; }
   /**
    * Anything but "true", null included, disables conversion.
    */
   public void   setEnable  (String enable) { this.enable = "true".equalsIgnoreCase(enable); }

   public boolean isFitPageVertically () { return req.fitPageVertically;}
   public void   setFitPageVertically  (boolean fitPageVertically) { this.req.fitPageVertically = fitPageVertically; }

   public boolean isProtectPhysicalUnitDimensions () { return req.protectPhysicalUnitDimensions;}
   public void   setProtectPhysicalUnitDimensions  (boolean protectPhysicalUnitDimensions) { this.req.protectPhysicalUnitDimensions = protectPhysicalUnitDimensions; }

   public String   getMulticolumn ()  { return req.multicolumn; }
   public void   setMulticolumn  (String multicolumn) { this.req.multicolumn = multicolumn; }

   public String   getOutputRange ()  { return req.outputRange; }
   public void   setOutputRange  (String scope) { this.req.outputRange = scope; }

   public String   getOutputFormat ()  { return req.outputFormat; }
   public void   setOutputFormat  (String format) { this.req.outputFormat = format; }

   /**
    * Must run after doStartTag, which clears the fields set here. mkdir creates only the last
    * directory level, so a missing parent makes it fail with a JspException.
    */
   public void setSaveFile (String dir, String uri, String name, String redirect, String redirectMethod, boolean debug) throws JspException
   {
      this.redirectMethod  = redirectMethod;

      File targetdir = new File(dir);

      if(targetdir.exists())
      {
         if(debug)System.out.println("directory [" + dir + "] exists");
      }
      else
      {
         if(debug)System.out.println("directory [" + dir + "] does not exist, creating...");

         if (! targetdir.mkdir())
            throw new JspException("can not open or create: [" + dir + "]");
      }

      try
      {
         // Empty, "." and ".." are refused as names, which leaves savePdfToFile null here.
         if(name != null && name.length() > 0 && ! name.equals(".") && ! name.equals(".."))
            savePdfToFile = new File(targetdir,name);      
         // An existing file is not overwritten; a new uniquely named file is created instead.
         // "report.v2.pdf" gives prefix "report" and suffix ".pdf" (the last dotted part), and
         // "a.pdf" gives prefix "a__" because createTempFile needs three characters.
         if(savePdfToFile != null && savePdfToFile.exists())
         {
            if(debug) System.out.println("["+savePdfToFile.getPath()+"] exists; adding random number to the name...");

            if(name == null) name = "pd4";
            StringTokenizer st = new StringTokenizer(name, ".");
            String tok1 = st.nextToken();
            String tok2 = ".pdf";
            while(st.hasMoreTokens())
               tok2 = "." + st.nextToken();
            
            // createTempFile needs a prefix of at least three characters
            savePdfToFile = File.createTempFile(tok1 + "___".substring(0, Math.max(0,3-tok1.length())), tok2, targetdir);
         }
         // Without a usable name the file becomes "pd4", some random digits, then ".pdf".
         // createTempFile creates the file on disk at once.
         if(savePdfToFile == null)
         {
            savePdfToFile = File.createTempFile("pd4", ".pdf", targetdir);            
         }
         
         if(debug)System.out.println("["+savePdfToFile.getPath()+"] created.");
      }
      catch (IOException e1)
      {
         throw new JspException("can not create: [" + dir + "/" + name + "]");
      }

      // Empty or "disabled" means no redirect. "pdf" redirects to uri plus the file name. Any
      // other value is a page URL that gets a filename parameter: "/done.jsp" becomes
      // "/done.jsp?filename=pd4123.pdf", and "/done.jsp?a=1" gets "&filename=" instead.
      if(redirect != null && redirect.length() > 0 && ! redirect.toLowerCase().equals("disabled"))
      {
         if(redirect.toLowerCase().equals("pdf"))
            redirectToSavedFile = uri + "/" + savePdfToFile.getName();
         else
            redirectToSavedFile = redirect + (redirect.indexOf("?") >= 0 ? "&" : "?") + "filename=" + savePdfToFile.getName();
      }

      if(debug)System.out.println("set redirect to [" + redirectToSavedFile + "].");
   }

   /**
    * Writes the static field, so the mark applies to every later render in the JVM until it is
    * replaced or set to null.
    */
   public void setLegacyHeader(PD4PageMark pageMark)
   {
      legacyPageHeader = pageMark;
   }

   public void setLegacyFooter(PD4PageMark pageMark)
   {
      legacyPageFooter = pageMark;
   }

}
