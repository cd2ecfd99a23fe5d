package com.melvatro.cache;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cookies of one render. Cookies added through addCookie go with every request; cookies servers
 * send are kept and go back to the hosts and paths they belong to.
 */
public class CookieManager {
    private final Map<String, String> cookies = new LinkedHashMap<String, String>();
    private final java.net.CookieManager received = new java.net.CookieManager(null, CookiePolicy.ACCEPT_ALL);

    public synchronized void addCookie(String name, String value) {
        cookies.put(name, value);
    }

    /**
     * Adds the cookies for the connection's URL as its Cookie header; call before it connects.
     */
    public synchronized void setCookies(URLConnection connection) {
        StringBuilder header = new StringBuilder();
        for (Map.Entry<String, String> e : cookies.entrySet()) {
            append(header, e.getKey() + "=" + (e.getValue() == null ? "" : e.getValue()));
        }
        try {
            Map<String, List<String>> stored = received.get(connection.getURL().toURI(),
                    Collections.<String, List<String>>emptyMap());
            for (List<String> values : stored.values()) {
                for (String v : values) {
                    // a cookie added through addCookie wins over one of the same name a server sent
                    int eq = v.indexOf('=');
                    if (eq < 0 || !cookies.containsKey(v.substring(0, eq).trim())) {
                        append(header, v);
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            // a URL that is no URI has no stored cookies
        }
        if (header.length() > 0) {
            connection.setRequestProperty("Cookie", header.toString());
        }
    }

    /**
     * Keeps the cookies the connection's response sets.
     */
    public synchronized void storeCookies(URLConnection connection) {
        try {
            URI uri = connection.getURL().toURI();
            received.put(uri, connection.getHeaderFields());
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            // cookies that cannot be stored are dropped
        }
    }

    private static void append(StringBuilder header, String cookie) {
        if (header.length() > 0) {
            header.append("; ");
        }
        header.append(cookie);
    }
}
