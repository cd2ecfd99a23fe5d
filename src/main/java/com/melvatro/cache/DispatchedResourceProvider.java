package com.melvatro.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/** A resource provider which implements loading resources, which are available to 
 * web-application in its dispatched form. <br/>
 * A good example of such a resource would be
 * images, handled by {@link javax.servlet.http.HttpServlet}, mapped to a specific URL pattern.<br/>
 * To activate it, the FileCache object must have not null <b>httpRequest</b> and
 * <b>httpResponse</b>.
 * <p>
 * With not null request and response this provider resolves the specified resource
 * in the web-application by
 * {@link javax.servlet.ServletRequest#getRequestDispatcher(String)} and includes its output.
 */
public class DispatchedResourceProvider extends FileResourceProvider {
	
	/** This provider activated only if a FileCache object is initialized with
	 * not null <b>httpRequest</b> and <b>httpResponse</b>. Then the decision
	 * relies on {@link FileResourceProvider#canLoad(String, FileCache)}.
	 */
	public boolean canLoad(String url, FileCache cache) {
		// The dispatcher needs both the request and the response, so without either one this
		// provider declines every URL.
		if (cache.httpRequest != null && cache.httpResponse != null) {
			return super.canLoad(url, cache);
		} else {
			return false;
		}
	}

	/** Loads and returns resource content as byte array. */
	public byte[] getResourceAsBytes(String url, FileCache cache) throws IOException {
		// The log level is re-read from the cache on every call, so it follows the cache in use.
		debugLevel = cache.getLogLevel();
        if (cache.httpRequest != null && cache.httpResponse != null) {
            long start = System.currentTimeMillis();
            // emulating a new request to the supplied URL; if successful, return its output
            byte[] gotViaHttp = readDispatchedHttpRequest(url, cache);
            if (gotViaHttp != null) {
                if (debugLevel >= LOG_TRACE) stats(url, start);
                return gotViaHttp;
            }
        }
        // Reached when there is no request or response, or when dispatching returned null; loading
        // then falls back to the file-based parent.
        return super.getResourceAsBytes(url, cache);
    }
	
	public boolean dontCache() {
		return true;
	}
	
    protected byte[] readDispatchedHttpRequest(String url, FileCache cache) {
        if (cache.httpRequest != null && cache.httpResponse != null) {
        	// The dispatcher takes a path, not a URL, so a "file:" prefix is stripped first.
        	if (url.startsWith("file:"))
        		url = url.substring(5);
            // emulating a new request to the supplied URL and capturing its output
            log(LOG_CACHE,"Loading via HTTP Request dispatcher: " + url );
            byte[] out = null;
            String webapp = cache.httpRequest.getContextPath();
            // Dispatcher paths are relative to the context root. For example, with context "/app",
            // "/app/img/a.png" becomes "/img/a.png". An empty context path leaves the URL
            // unchanged.
            if (webapp.length()>0 && url.startsWith(webapp)){
            	url = url.substring(webapp.length());
            	log(LOG_CACHE,"Using URL without web application name: " + url );
            }
            try {
            	RequestDispatcher dispatcher = cache.httpRequest.getRequestDispatcher(url);
            	// Output of the included resource is captured in memory instead of reaching the
            	// real response.
            	BufferedHttpResponseWrapper wrapper = new BufferedHttpResponseWrapper(cache.httpResponse, debugLevel>0);
                dispatcher.include(cache.httpRequest, wrapper);
                int errno = wrapper.getErrorCode();
                // include() does not throw on sendError(); the wrapper records the status, and
                // null here lets the caller fall back to file loading.
                if (errno>0){
                	log(LOG_CACHE,"RequestDispatcher.include() returned code " + errno );
                	return null;
                }
            	// Call this only once the include has finished: it closes the writer, so later
            	// writer output is not captured.
            	out = wrapper.getOutputAsArray();
                // Math.min keeps the preview valid for output shorter than 40 bytes.
                log(LOG_CACHE,"RequestDispatcher.include() returned " + out.length + " bytes: " 
                		+ new String(out, 0, Math.min(40, out.length)));
                return out;
			} catch (Exception e) {
				log(LOG_CACHE,"RequestDispatcher.include() call failed. " + e.getMessage());
			}
        }
        // Reached when the request or response is missing, or when include() threw.
        log(LOG_DEBUG, "httpRequest: " +  cache.httpRequest + ", httpResponse: " + cache.httpResponse);
        return null;
    }

    protected class BufferedHttpResponseWrapper extends HttpServletResponseWrapper {
        PrintWriter writer = null;
        BufferedOutputStream bufferOs = null;
        private boolean debugOn;
        private int error;

        public BufferedHttpResponseWrapper(HttpServletResponse response, boolean debugOn) throws UnsupportedEncodingException {
            super(response);
            bufferOs = new BufferedOutputStream();
            // Text written through getWriter() is encoded in the response's character encoding into
            // the same byte buffer as getOutputStream(), so both kinds of output end up in one array.
            writer = new PrintWriter(new OutputStreamWriter(bufferOs, response.getCharacterEncoding()));
            error = 0;
            this.debugOn = debugOn;
        }

        public int getErrorCode() {
			return error;
		}

		public PrintWriter getWriter() throws IOException {
            return writer;
        }

        /**
         * Decodes with the writer's charset.
         */
        public String getOutput() throws UnsupportedEncodingException {
            writer.flush();
            writer.close();
            return bufferOs.getOutputStream().toString(getCharacterEncoding());
        }

        /**
         * The flush must come first so chars still held in the writer reach the byte buffer.
         */
        public byte[] getOutputAsArray() {
            writer.flush();
            writer.close();
            return bufferOs.getOutputStream().toByteArray();
        }

        public void flushBuffer() throws IOException {
            writer.flush();        	
        }

        /**
         * Leaves already captured bytes in place.
         */
        public void resetBuffer() {
        }

        public ServletOutputStream getOutputStream() throws IOException {
            return bufferOs;
        }

        public ServletResponse getResponse() {
            return super.getResponse();
        }

        public void reset() {
            super.reset();
        }

        public void setResponse(ServletResponse response) {
            super.setResponse(response);
        }

    	/**
    	 * The status is recorded only after super returns, so if super throws, getErrorCode()
    	 * stays 0.
    	 */
    	public void sendError(int statusCode) throws IOException {
    		super.sendError(statusCode);
            error = statusCode;
    	}

    	public void sendError(int statusCode, String message) throws IOException {
    		super.sendError(statusCode, message);
    		error = statusCode;
    	}

		/**
		 * A redirect does not set the error code, so readDispatchedHttpRequest returns whatever
		 * bytes were captured.
		 */
		public void sendRedirect(String location) throws IOException {
			super.sendRedirect(location);
            log(LOG_DEBUG,"BufferedHttpResponseWrapper.sendRedirect(" + location + ")");
		}
		
    	public void setDateHeader(String name, long date)
    	{
    		super.setDateHeader(name, date);
			if (debugOn)
                log(LOG_DEBUG,"BufferedHttpResponseWrapper.setDateHeader(" + name + ", " + date + ")");
    	}

    	public void addDateHeader(String name, long date)
    	{
    		super.addDateHeader(name, date);
			if (debugOn)
                log(LOG_DEBUG,"BufferedHttpResponseWrapper.addDateHeader(" + name + ", " + date + ")");
    	}

    	public void setHeader(String name, String value)
    	{
    		super.setHeader(name, value);
			if (debugOn)
                log(LOG_DEBUG,"BufferedHttpResponseWrapper.setHeader(" + name + ", " + value + ")");
    	}

    	public void addHeader(String name, String value)
    	{
    		super.addHeader(name, value);
			if (debugOn)
                log(LOG_DEBUG,"BufferedHttpResponseWrapper.addHeader(" + name + ", " + value + ")");
    	}

    	public void setIntHeader(String name, int value)
    	{
    		super.setIntHeader(name, value);
			if (debugOn)
                log(LOG_DEBUG,"BufferedHttpResponseWrapper.setIntHeader(" + name + ", " + value + ")");
    	}

        public void addIntHeader(String name, int value)
    	{
    		super.addIntHeader(name, value);
			if (debugOn)
                log(LOG_DEBUG,"BufferedHttpResponseWrapper.addIntHeader(" + name + ", " + value + ")");
    	}

        public void setStatus(int statusCode)
    	{
    		super.setStatus(statusCode);
			if (debugOn)
                log(LOG_DEBUG,"BufferedHttpResponseWrapper.setStatus(" + statusCode + ")");
    	}

    	public void setStatus(int statusCode, String message)
    	{
    		super.setStatus(statusCode, message);
			if (debugOn)
                log(LOG_DEBUG,"BufferedHttpResponseWrapper.setStatus(" + statusCode + ", " + message + ")");
    	}
    	
        /**
         * Every byte goes only to an in-memory buffer that grows without limit.
         */
        private class BufferedOutputStream extends ServletOutputStream {

            private ByteArrayOutputStream baos = null;

            public BufferedOutputStream() {
                baos = new ByteArrayOutputStream();
            }

            public void write(int b) throws IOException {
                baos.write(b);
            }

            public ByteArrayOutputStream getOutputStream() {
                return baos;
            }


        }
    }

	/** Returns the session ID.
     * Parameters:
     * param httpRequest - HttpServletRequest instance
     * return session ID if any or null
     *
     */
    public static String getSessionID(HttpServletRequest httpRequest) {
        // getSession(false) never creates a session. The second call therefore only returns the
        // existing one, and a request without a session yields null.
        if (httpRequest.getSession(false) != null) {
            return httpRequest.getSession().getId();
        } else {
            return null;
        }

    }
}
