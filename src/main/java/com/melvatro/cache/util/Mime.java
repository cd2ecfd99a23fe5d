package com.melvatro.cache.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types of resources by their file name extension.
 */
public class Mime {
    /**
     * The type of content nothing else is known about: HTML.
     */
    public static final String defaultMime = "text/html";

    private static final Map<String, String> byExtension = new HashMap<String, String>();

    static {
        add("text/html", "html", "htm", "shtml");
        add("application/xhtml+xml", "xhtml");
        add("text/css", "css");
        add("text/plain", "txt");
        add("text/xml", "xml");
        add("application/javascript", "js");
        add("image/png", "png");
        add("image/jpeg", "jpg", "jpeg", "jpe");
        add("image/gif", "gif");
        add("image/bmp", "bmp");
        add("image/tiff", "tif", "tiff");
        add("image/svg+xml", "svg");
        add("font/ttf", "ttf");
        add("font/otf", "otf");
        add("font/collection", "ttc");
        add("font/woff", "woff");
        add("font/woff2", "woff2");
        // the same string as CachedType1Font.X_FONT_TYPE1, which is compared by identity
        add("application/x-font-type1", "pfb", "pfa");
        add("application/pdf", "pdf");
    }

    private static void add(String mime, String... extensions) {
        for (String ext : extensions) {
            byExtension.put(ext, mime);
        }
    }

    /**
     * The type for the path's extension, ignoring any query or fragment; null when the extension
     * is missing or unknown.
     */
    public static String getMimeFromPath(String path) {
        if (path == null) {
            return null;
        }
        int end = path.length();
        int q = path.indexOf('?');
        if (q >= 0) {
            end = q;
        }
        int h = path.indexOf('#');
        if (h >= 0 && h < end) {
            end = h;
        }
        String p = path.substring(0, end);
        int dot = p.lastIndexOf('.');
        if (dot < 0 || dot < p.lastIndexOf('/') || dot < p.lastIndexOf('\\')) {
            return null;
        }
        return byExtension.get(p.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
