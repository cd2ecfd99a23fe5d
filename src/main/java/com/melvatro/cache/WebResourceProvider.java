/*
 * Loads http resources, including protocol-relative //host paths, through HttpURLConnection,
 * optionally over the proxy that ProxyForwarder builds from cache.proxy. getResourceAsStream
 * rewrites the resource string, appends the session ID, strips leading /.. segments, opens the
 * connection, adds authentication, timeouts, a fixed User-Agent and cookies, then checks the
 * status before connecting. Afterward it records the MIME type, charset and any followed redirect
 * in inherited fields, and returns a buffered stream, gunzipped when needed. urlConnect keeps the
 * last connection so closeResourceStream can disconnect it.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.util.Base64;
import com.melvatro.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Retrieves the content as HTTP
 *
 */
public class WebResourceProvider extends ResourceProvider {

    /**
     * Supplemental class to perform authentication
     */
    public static class Pd4Authenticator
            extends Authenticator {

        // Called when password authorization is needed
        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication("guest", "blank".toCharArray());
        }
    }

    /**
     * Holds the connection of the latest load, so that closeResourceStream can disconnect it.
     */
    private HttpURLConnection urlConnect;

    /**
     * Define if resource will be loaded or ignored
     * @param resource URL / file name
     * @return true if resource can be processed
     */
    public boolean canLoad(String resource, FileCache cache) {
        // https: is refused here.
        if (resource != null
                && ((resource.startsWith("http:"))
                || resource.startsWith("//"))) {
            return true;
        }
        return false;
    }

    /**
     * Closes the connection associated with resource
     */
    public void closeResourceStream() {
        if (urlConnect != null) {
            urlConnect.disconnect();
        }
    }

    /**
     * Get stream, if possible. Saves the connection
     * for later close
     * @param resource URL / file name
     * @return InputStream to read the resource or null if resource cannot ne loaded
     */
    public BufferedInputStream getResourceAsStream(String resource, FileCache cache)
            throws IOException {
        debugLevel = cache.getLogLevel();
        long start = System.currentTimeMillis();
        if (resource.startsWith("//")) {
            // protocol relative URL
            resource = "http:" + resource;
        }
        // resourceSaved keeps the string before the file: prefix is added, so the failure log
        // shows the path as given.
        boolean absolutePrefix = resource.startsWith("/");
        String resourceSaved = resource;
        // The check charAt(1) == ':' matches a drive letter, e.g. C:\a.html becomes
        // file:C:\a.html, while http: has t at index 1 and is left alone.
        if (absolutePrefix || (resource.length() > 2 && resource.charAt(1) == ':')) {
            // absolute local path, possibly a windows one: a leading slash
            // or a drive letter is treated as a local file path
            resource = "file:" + resource;
        }

        if (!cache.suppressSessionID && cache.appendSessionID && null != cache.sessionID
                && resource.indexOf(';' + cache.sessionIDVariable) < 0) {
            int ind = resource.indexOf('?');
            if (ind >= 0) { // this URLs has parameters
                resource = resource.substring(0, ind) + ';' + cache.sessionIDVariable + '=' + cache.sessionID + resource.substring(ind);
            } else {
                resource = resource + ';' + cache.sessionIDVariable + '=' + cache.sessionID;
            }
        }
        URL src = new URL(resource);
        if ("http".equalsIgnoreCase(src.getProtocol())) {
            String px = src.getPath();
            boolean changed = false;
            // Each pass drops one leading /.., so /../../a becomes /a. The rebuilt URL keeps host,
            // port and query.
            while (px.startsWith("/..")) {
                px = px.substring(3);
                changed = true;
            }
            if (changed) {
                // strip all the leading /../
                src = new URL("http", src.getHost(), src.getPort(), src.getQuery() == null ? px : px + "?" + src.getQuery());
            }
        }
        // Cleared first, so that if opening fails, closeResourceStream does not disconnect a
        // connection from an earlier load.
        urlConnect = null;

        // A proxy is used only when cache.proxy is set and Util does not report a pre-1.5 Java.
        if (cache.proxy != null && !Util.isVersionOlder15()) {
            // the only Java call that really requires jdk 1.5
            urlConnect = (HttpURLConnection) ProxyForwarder.openConnection(src, cache);
            // ProxyForwarder returns null for a spec that is not exactly host:port, for a port
            // outside 1 to 65535, or for an IOException. The load then falls back to a direct
            // connection.
            if (urlConnect == null) {
                // may be invalid proxy or proxy is down
                urlConnect = (HttpURLConnection) src.openConnection();
            }
        } else {
            urlConnect = (HttpURLConnection) src.openConnection();
        }
        // Base64 of the credential string's bytes is sent as a Basic header, e.g. user:pass
        // becomes dXNlcjpwYXNz.
        if (cache.basicAuthentication != null && "http".equalsIgnoreCase(src.getProtocol())) {
            // use basic authentication only with http connections
            String encoding = new String(Base64.encodeBytes(cache.basicAuthentication.getBytes()));
            urlConnect.addRequestProperty("Authorization", "Basic " + encoding);
            urlConnect.setAllowUserInteraction(false);
        }
        // One value sets both the connect and the read timeout. Zero or less keeps the JDK
        // defaults.
        if (cache.connectionTimeout > 0) {
            urlConnect.setConnectTimeout(cache.connectionTimeout);
            urlConnect.setReadTimeout(cache.connectionTimeout);
        }
        // Replaces the default Java User-Agent with a fixed browser string.
        if (cache.fakeBrowser) {
            urlConnect.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");
        }

        cache.cm.setCookies(urlConnect);
        try{
            // Reading the status sends the request. An IOException here, unlike a
            // RuntimeException, reaches the caller.
            int status = urlConnect.getResponseCode();
            if(status != HttpURLConnection.HTTP_OK){
                if(status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_SEE_OTHER)
                {
                    // get redirect url from "location" header field
                    String newUrl = urlConnect.getHeaderField("Location");

                    // RedirectException is an IOException, so the RuntimeException handler does
                    // not catch it.
                    if(newUrl != null && !"".equals(newUrl.trim())){
                            throw new RedirectException(newUrl);
                    }
                }
                // Other non-OK statuses carry on to connect and to getInputStream.
                if(status==401){
                    log(LOG_CACHE, "not authorized to load " + src.toString());
                    return null;
                }
            }
            
        }
        catch(RuntimeException e){
            log(LOG_CACHE, "resource loading error "+e.getMessage());
            return null;
        }

        try {
            // Called after the status is read, so failures here are handled like the HTTPS
            // provider's: logged, then null or an IOException.
            urlConnect.connect();
        } catch (Throwable e) {
            if (debugLevel >= LOG_TRACE) {
                stats(resource, start);
            }
            if (debugLevel >= LOG_CACHE) {
                // The useHttpRequest hint is logged only for inputs that began with /, i.e. local
                // paths, when no servlet request is set.
                if (absolutePrefix && cache.httpRequest == null) {
                    log(LOG_CACHE, "failed to load " + resourceSaved + ". if it is webapp path, useHttpRequest() API call may help");
                }
                log(LOG_WARN, e.getMessage() + ": " + src + (Util.isVersionOlder15() ? "" : " (socket timeout " + urlConnect.getConnectTimeout() + "ms)"));
            }
            // With enabled404 the failure is rethrown; otherwise the load yields null.
            if (cache.enabled404) {
                throw new IOException("Document loading error: " + e.getMessage());
            }
            // do not throw
            return null;
        }

        // storeCookies runs only after a successful connect.
        cache.cm.storeCookies(urlConnect);

        boolean gzipped = false;
        if (urlConnect != null) {
            String enc = urlConnect.getContentEncoding();
            // A gzip content encoding marks the body for decompression, and the MIME type then
            // comes from Content-Type.
            if ("gzip".equals(enc)) {
                gzipped = true;
                enc = null;
            }

            if (enc == null) {
                // no contentEncoding
                enc = urlConnect.getContentType();
                if (enc != null) {
                    // For text/html; charset=UTF-8, encoding gets UTF-8 and enc becomes text/html,
                    // cut at the semicolon.
                    int ind = enc.indexOf("charset=");
                    if (ind > 0) {
                        encoding = enc.substring(ind + 8);
                        int semi = enc.indexOf(";");
                        enc = semi >= 0 ? enc.substring(0, semi) : enc.substring(0, ind).trim();
                    }
                }
            }

            if (enc != null) {
                mime = enc;
            }

            // HttpURLConnection follows same-protocol redirects itself, so the final URL can
            // differ from src. The inherited redirected field records it.
            URL u = urlConnect.getURL();
            if (!src.equals(u)) {
                redirected = u;
            }
        }
        try {
            // For 404 and 410 responses, getInputStream throws FileNotFoundException, which gives
            // null.
            InputStream is = urlConnect.getInputStream();
            if (is == null) {
                return null;
            }
            if (gzipped && !Util.isVersionOlder14()) {
                is = new GZIPInputStream(is);
            }
            return new BufferedInputStream(is);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * No local file backs an HTTP resource.
     */
    public File localFile(){
        return null;
    }
}
