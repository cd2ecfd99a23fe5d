package com.melvatro.cache;

import com.melvatro.ResourceProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;

/**
 * Non-standard resource provider that may load
 * resources from servlet context in mixed mode
 * absolute and relative URLs can be processed as well
 *
 */
public class ServletResourceProvider extends ResourceProvider {

    public boolean dontCache() {
        return true;
    }

    /**
     * Claims a resource only while both request and response are set. http, https, data and java
     * URLs are left unclaimed, so relative paths and file: paths are what this provider serves.
     */
    public boolean canLoad(String resource, FileCache cache) {
        if (cache.httpRequest != null && cache.httpResponse != null) {
            if (resource == null)
                return false;
            if (resource.startsWith("http:") || resource.startsWith("https:")
                    || resource.startsWith("data:") || resource.startsWith("java:"))
                return false;
            return true;
        }
        return false;
    }

    public void closeResourceStream() {
    }

    public BufferedInputStream getResourceAsStream(String resource, FileCache cache)
            throws IOException {
        debugLevel = cache.getLogLevel();
        // getSession() with no arguments creates a session if none exists, so loading a resource
        // can start one.
        ServletContext sc = cache.httpRequest.getSession().getServletContext();
        String r = resource;
        // Strips the 5-character "file:" prefix, so "file:/img/a.png" becomes "/img/a.png".
        if(resource.startsWith("file:")){
            r = resource.substring(5);
        }
        InputStream is = sc.getResourceAsStream(r);
        if (is == null) {
            // try to handle cases when some webapps reference the resources
            // defined within other webapps (so called mixed mode)

            // normally getServletContextName() returns the context
            // we are currently within
            String n = sc.getServletContextName();
            if (n == null) {
                // it may return null, and
                // here's a trick to get the context name otherwise
                int ind = r.indexOf('/', 1);
                if (ind > 0) {
                    n = r.substring(0, ind);
                }
                if (n != null && sc.toString().indexOf(n) < 0) {
                    n = null;
                }
            }
            if (n != null && r.startsWith((n.startsWith("/") ? n : "/" + n) + "/")) {
                // once the context name is discovered, strip it
                // from the path and retry
                r = r.substring((n.startsWith("/") ? 0 : 1) + n.length());
                is = sc.getResourceAsStream(r);
                if (is == null && debugLevel >= LOG_CACHE) {
                    log(LOG_CACHE, "failed to load " + resource 
                            + " via ServletContext(" + n + ")");
                    if (!r.startsWith(n)) {
                        log(LOG_INFO, "possible reason: the resource " +
                            "belongs to external webapp, not accessible with current " +
                            "context. Try to use absolute URLs");
                    }
                }
            }
        }
        if(is == null){
            return null;
        }
        else{
            return new BufferedInputStream(is);
        }
    }

    public File localFile(){
        return null;
    }

}
