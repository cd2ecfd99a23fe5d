package com.melvatro.cache;

import com.melvatro.util.Base;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

public class ProxyForwarder {

    // returns null if any problem occured
    public static URLConnection openConnection(URL src, FileCache cache) {
        // cache.proxy must be "host:port", for example "proxy:8080". Any other token count skips
        // the proxy and returns null, and WebResourceProvider then opens a direct connection.
        StringTokenizer st = new StringTokenizer(cache.proxy, ":");
        if (st.countTokens() == 2) {
            String server = st.nextToken();
            int port = -1;
            try {
                port = Integer.parseInt(st.nextToken());
                // A port outside 1 to 65535 is routed through the NumberFormatException handler,
                // so it is logged as an invalid specification.
                if (port <= 0 || port > 65535) {
                    throw new NumberFormatException("Port number out of range");
                }

                Proxy proxyServer = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server, port));
                cache.log(Base.LOG_DEBUG, "Using proxy [" + cache.proxy + "]");
                return src.openConnection(proxyServer);

                // NumberFormatException is subclass of IllegalArgumentException
            } catch (IOException e) {
                cache.log(Base.LOG_DEBUG, "Failed to open proxy connection [" + cache.proxy + "]");
            } catch (NumberFormatException e) {
                cache.log(Base.LOG_DEBUG, "Invalid proxy specification [" + cache.proxy + "]. Ignored");
            }
        }
        return null;
    }
}
