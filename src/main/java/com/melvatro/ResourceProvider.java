package com.melvatro;

import com.melvatro.cache.FileCache;
import com.melvatro.cache.RedirectException;
import com.melvatro.util.Base;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Loads resources of one kind (web, file, class path, data: URL ...) for the FileCache. The cache
 * asks each provider in turn whether it canLoad a location and reads the first capable one through
 * getResourceAsBytes; afterwards it takes the MIME type, encoding and redirect the provider found.
 * A provider instance serves one load at a time.
 */
public abstract class ResourceProvider extends Base {
    // set by getResourceAsStream for the resource last opened
    public String mime;
    public String encoding;
    public URL redirected;
    protected boolean dir;

    public abstract boolean canLoad(String resource, FileCache cache);

    /**
     * Opens the resource, or returns null when it cannot be read. May throw RedirectException.
     */
    public abstract BufferedInputStream getResourceAsStream(String resource, FileCache cache) throws IOException;

    /**
     * Releases what getResourceAsStream held open, such as a connection.
     */
    public abstract void closeResourceStream();

    /**
     * The file behind the resource, or null when there is none on disk.
     */
    public abstract File localFile() throws RedirectException, IOException;

    /**
     * The whole resource read through getResourceAsStream, or null when it cannot be read.
     */
    public byte[] getResourceAsBytes(String resource, FileCache cache) throws RedirectException, IOException {
        mime = null;
        encoding = null;
        redirected = null;
        dir = false;
        BufferedInputStream is = getResourceAsStream(resource, cache);
        if (is == null) {
            closeResourceStream();
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            is.close();
            closeResourceStream();
        }
    }

    public String getMime() throws RedirectException, IOException {
        return mime;
    }

    public String getEncoding() throws RedirectException, IOException {
        return encoding;
    }

    public boolean isDirectory() throws RedirectException, IOException {
        return dir;
    }

    /**
     * true when the content must not be kept in the cache's disk store.
     */
    public boolean dontCache() throws RedirectException, IOException {
        return false;
    }

    /**
     * Logs, at trace level, how long loading the resource took since start.
     */
    protected void stats(String resource, long start) {
        log(LOG_TRACE, "loaded " + resource + " in " + (System.currentTimeMillis() - start) + " ms");
    }
}
