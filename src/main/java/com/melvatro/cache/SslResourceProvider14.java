/*
 * Loads https resources through a TLS socket factory built on each call and returns a buffered
 * stream, gunzipped when the server says so. canLoad accepts only strings starting with https:,
 * and getResourceAsStream appends the session ID, strips leading /.. path segments, sets
 * authentication, timeouts and cookies, reads the status and then connects. Redirect statuses
 * leave as RedirectException, and a 401 or a runtime failure while reading the status gives null.
 * A connect failure gives null, or an IOException when enabled404 is set. The open connection is
 * kept in urlConnect so closeResourceStream can disconnect it, which ties one instance to one load
 * at a time.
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Retrieves the content as HTTP[S] by means of internal functivity
 * added with JDK 1.4
 *
 */
public class SslResourceProvider14 
        extends ResourceProvider {

    /**
     * Message of the IOException thrown when the opened connection is not an HttpsURLConnection,
     * so a caller can tell this case apart by its text.
     */
    public static final String OLD_SSL_VERSION = "older ssl version";

    /**
     * Set only once the connection is known to be HTTPS, and read by closeResourceStream.
     */
    private HttpsURLConnection urlConnect;

    /**
     * Define if resource will be loaded or ignored
     * @param resource URL / file name
     * @return true if resource can be processed
     */
    public boolean canLoad(String resource, FileCache cache) {
        // Plain http: and protocol-relative // strings are refused here.
        if (resource != null && resource.startsWith("https:")) {
            return true;
        }
        return false;
    }

    /**
     * Closes the connection associated with resource
     */
    public void closeResourceStream() {
        // Does nothing if no HTTPS connection was ever opened by this instance.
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

        // Log level is copied from the cache on each load, so log() and the LOG_TRACE stats check
        // follow the cache's current setting.
        debugLevel = cache.getLogLevel();

        long start = System.currentTimeMillis();
        // testTermination is called between each blocking step, so the cache's check runs again
        // before the next network action.
        cache.testTermination();
        SSLSocketFactory factory;
        try {
            // A new context is made on every call, and null key managers mean no client
            // certificate is offered. KeyManagementException and NoSuchAlgorithmException are both
            // rethrown as IOException carrying only the message text.
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // default trust managers validate the server certificate chain
            sslcontext.init(null, null, new SecureRandom());
            factory = sslcontext.getSocketFactory();
        } catch (KeyManagementException e) {
            log(LOG_CACHE, "KeyManagementException " + e.getMessage());
            throw new IOException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            log(LOG_CACHE, "NoSuchAlgorithmException " + e.getMessage());
            throw new IOException(e.getMessage());
        }
        cache.testTermination();

        // append the session ID if needed
        if (!cache.suppressSessionID && cache.appendSessionID
                && null != cache.sessionID && resource.indexOf(';' + cache.sessionIDVariable) < 0) {
            int ind = resource.indexOf('?');
            if (ind >= 0) { // this URLs has parameters
                resource = resource.substring(0, ind) + ';' + cache.sessionIDVariable + '=' + cache.sessionID + resource.substring(ind);
            } else {
                resource = resource + ';' + cache.sessionIDVariable + '=' + cache.sessionID;
            }
        }
        URL src = new URL(resource);
        String px = src.getPath();
        boolean changed = false;
        // Each pass removes one leading /.. segment, so /../../img/a.png becomes /img/a.png after
        // two passes.
        while (px.startsWith("/..")) {
            px = px.substring(3);
            changed = true;
        }
        if (changed) {
            // The URL is rebuilt with the https scheme and the same host, port (-1 keeps the
            // default) and query. The #fragment is not carried over.
            src = new URL("https", src.getHost(), src.getPort(), src.getQuery() == null ? px : px + "?" + src.getQuery());
        }
        cache.testTermination();
        Object connection = src.openConnection();
        cache.testTermination();
        boolean gzipped = false;
        InputStream is = null;

        if (connection instanceof HttpsURLConnection) {
            // The SSL factory, authentication, timeouts and cookies must all be set before
            // getResponseCode below sends the request.
            urlConnect = (HttpsURLConnection) connection;
            if (cache.basicAuthentication != null) {
                // The credential string's bytes (platform charset) are Base64-encoded into a Basic
                // Authorization header, e.g. user:pass becomes dXNlcjpwYXNz.
                String encoding = new String(Base64.encodeBytes(cache.basicAuthentication.getBytes()));
                urlConnect.addRequestProperty("Authorization", "Basic " + encoding);
                urlConnect.setAllowUserInteraction(false);
            }
            urlConnect.setSSLSocketFactory(factory);
            urlConnect.setDoOutput(true);
            // The one value is used for both the connect and the read timeout. Zero or a negative
            // value leaves the JDK defaults.
            if (cache.connectionTimeout > 0) {
                urlConnect.setConnectTimeout(cache.connectionTimeout);
                urlConnect.setReadTimeout(cache.connectionTimeout);
            }
            cache.cm.setCookies(urlConnect);
            cache.testTermination();
            try {
                // Reading the status sends the request. An IOException from it is not caught here
                // and reaches the caller.
                int status = urlConnect.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER) {
                        // get redirect url from "location" header field
                        String newUrl = urlConnect.getHeaderField("Location");

                        if (newUrl != null && !"".equals(newUrl.trim())) {
                            // RedirectException is an IOException, so it passes the
                            // RuntimeException handler below and leaves the method. A redirect
                            // with no usable Location falls through like any other non-OK status.
                            throw new RedirectException(newUrl);
                        }
                    }
                    // Statuses other than 200, a handled redirect and 401 carry on to connect and
                    // to getInputStream.
                    if (status == 401) {
                        log(LOG_CACHE, "not authorized to load " + src.toString());
                        return null;
                    }
                }

            } catch (RuntimeException e) {
                // Only unchecked exceptions thrown while reading the status are turned into a null
                // result.
                log(LOG_CACHE, "resource loading error " + e.getMessage());
                return null;
            }
            cache.testTermination();
            try {
                // Runs after the status is read, so any connection problem is handled in the catch
                // below.
                urlConnect.connect();
            } catch (Throwable e) {
                if (debugLevel >= LOG_TRACE) {
                    stats(resource, start);
                }
                // This message means a Diffie-Hellman handshake failure, reported as fatal with
                // advice to update the JDK.
                if (e.getMessage().indexOf("Could not generate DH keypair") >= 0) {
                    log(LOG_FATAL, "cannot establish SSL connection with the outdated Java libraries. Update JDK to resolve.");
                } else if (cache.httpRequest == null) {
                    log(LOG_INFO, "failed to load " + resource + ". if it is a local webapp path, useHttpRequest() API call may help");
                }
                // The timeout is added to the warning only when Util reports Java 1.5 or later.
                log(LOG_WARN, e.getMessage() + ": " + src + (Util.isVersionOlder15() ? "" : " (socket timeout " + urlConnect.getConnectTimeout() + "ms)"));
                // With enabled404 the failure becomes an IOException for the caller; otherwise the
                // load quietly yields null.
                if (cache.enabled404) {
                    log(LOG_INFO, "Propagating document loading error (404): " + e.getMessage());
                    throw new IOException("Document loading error: " + e.getMessage());
                }
                // do not throw
                return null;
            }
            // storeCookies runs only after a successful connect.
            cache.cm.storeCookies(urlConnect);
            cache.testTermination();
            if (urlConnect != null) {
                String enc = urlConnect.getContentEncoding();
                // A gzip content encoding marks the body for decompression, and the MIME type is
                // then taken from Content-Type instead.
                if ("gzip".equals(enc)) {
                    gzipped = true;
                    enc = null;
                }

                if (enc == null) {
                    // no contentEncoding
                    enc = urlConnect.getContentType();
                    if (enc != null) {
                        // For text/html; charset=UTF-8, ind is 11, so encoding gets UTF-8 and enc
                        // is cut at the semicolon (index 9) to text/html. Without a semicolon, the
                        // text before charset= is trimmed instead. A value starting with charset=
                        // (ind 0) is left whole.
                        int ind = enc.indexOf("charset=");
                        if (ind > 0) {
                            encoding = enc.substring(ind + 8);
                            int semi = enc.indexOf(";");
                            enc = semi >= 0 ? enc.substring(0, semi) : enc.substring(0, ind).trim();
                        }
                    }
                }

                if (enc != null) {
                    // mime keeps its earlier value when both headers are absent.
                    mime = enc;
                }
                // note, there may be no encoding (both are "null")

            }
            // HttpURLConnection throws FileNotFoundException from getInputStream for 404 and 410
            // responses, and that case returns null.
            try {
                is = urlConnect.getInputStream();
                cache.testTermination();
                if (is == null) {
                    return null;
                }
            } catch (FileNotFoundException e) {
                return null;
            }
            // The stream is wrapped in GZIPInputStream only when Util does not report a pre-1.4
            // Java.
            if (gzipped && !Util.isVersionOlder14()) {
                is = new GZIPInputStream(is);
            }
            return new BufferedInputStream(is);

        } else {
            throw new IOException(OLD_SSL_VERSION);
        }
    }

    /**
     * Loads the resource as a URL
     * @param resource URL / file name
     */
    public URL getResource(String resource) {
        // Treats the string as a local file path and turns it into a file: URL, returning null
        // after printing the stack trace if that fails.
        try {
            return new File(resource).toURL();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Trust manager that accepts every certificate
     */
    public static class DummyTrustManager
            implements X509TrustManager {

        public DummyTrustManager() {
        }

        public boolean isClientTrusted(X509Certificate[] cert) {
            return true;
        }

        public boolean isServerTrusted(X509Certificate[] cert) {
            return true;
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
        }

        public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
        }
    }

    /**
     * Hostname verifier that accepts every host
     */
    public static class DummyHostnameVerifier
            implements HostnameVerifier {

        public DummyHostnameVerifier() {
        }

        public boolean verify(String urlHostname, String certHostname) {
            return true;
        }

        public boolean verify(String arg0, SSLSession arg1) {
            return true;
        }
    }

    /**
     * No local file backs a network resource.
     */
    public File localFile(){
        return null;
    }
}
