/*
 * A servlet that serves a PDF built from data cached earlier in the HTTP session. The pd4cached
 * parameter names the session attribute holding a PD4SavedRequest. pd4disposition and pd4filename
 * set the Content-disposition header. When the key, the cached object, the disposition or the file
 * name is missing, printMessage writes a small HTML notice and the method returns before any PDF
 * header is set. Otherwise MELVATROTransformerTag.render produces the PDF bytes, which are sent
 * with their length.
 */
package com.melvatro.taglib;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PD4ForwarderServlet extends HttpServlet
{

  private static final long serialVersionUID = -1198678905090984729L;
  
  public static String servletPath = null;

  public void service(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    
    String key = req.getParameter("pd4cached");
    
    if (key == null || key.trim().length() == 0){
      printMessage(res, "no data key info in the request");
      return;
    }
    
    PD4SavedRequest savedReq = (PD4SavedRequest) req.getSession().getAttribute(key);
    if (savedReq == null){
      printMessage(res, "no cached PDF generation data found in the session context");
      return;
    }
    
    String dispositionParam = req.getParameter("pd4disposition");
    if (dispositionParam == null || dispositionParam.trim().length() == 0){
      printMessage(res, "no content disposition info in the request");
      return;
    }
    
    // Any disposition other than "inline" (trimmed, any case) results in an attachment download.
    boolean inline = "inline".equalsIgnoreCase(dispositionParam.trim());
    
    String fileName = req.getParameter("pd4filename");
    
    if (fileName == null || fileName.trim().length() == 0){
      printMessage(res, "no file name info in the request");
      return;
    }
    
    res.setContentType("application/pdf"); // set content type
    // Content-Disposition
    String disposition = (inline ? "inline" : "attachment");
    // line breaks would allow injecting further headers
    disposition += "; filename=" + fileName.replaceAll("[\\r\\n]", "");
    // Headers are set before the output stream is opened, since headers cannot change once body
    // bytes are committed.
    res.setHeader("Content-disposition", disposition);
    // Pragma & Expires -- disable caching on non-secure connections
    if (!req.isSecure()){
       res.setHeader("Pragma", "no-cache"); // HTTP 1.0
      res.setHeader("Expires", "-10000"); // Prevents caching
    }
    
    byte[] result = null;
    try{
      // Any failure in rendering is wrapped in a ServletException before any body bytes are
      // written.
      result = MELVATROTransformerTag.render(savedReq, this.getServletContext(),
          req, res);
    }catch (Exception e){
      throw new ServletException(e);
    }

    // The length is taken from the rendered byte array, which is written in one call.
    res.setContentLength(result.length);
    ServletOutputStream sos = res.getOutputStream();
    sos.write(result);
    sos.flush();
    sos.close();

  }

  /**
   * Writes an HTML page with the given message as text/html. Every caller returns right after
   * this, so no PDF output follows.
   */
  public static void printMessage(HttpServletResponse res, String message) throws IOException{
    res.setContentType("text/html");
    ServletOutputStream out = res.getOutputStream();
    StringBuilder html = new StringBuilder(1500);

      html.append("<BODY><CENTER><BR>").append(
            "<TABLE BORDER=4 BGCOLOR =\"blue\">").append(
            "<TR><TD align =\"center\" valign=\"center\" >").append(
            "<FONT face=\"Arial,helvetica\" color=red size=5>").append(
            "<BLINK>&nbsp;Hello " + message + "&nbsp;</BLINK>").append(
            "</FONT></TABLE></BODY></HTML>");
      res.setContentLength(html.length());
      out.print(html.toString());

  }
  
  public String getServletInfo(){
    return "MELVATRO PDF forwarding servlet";
  }

}
