package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.cache.util.Mime;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Handles java references as the resource source.
 * It assumes the uri always starts from "java:".
 *
 */
public class ClassResourceProvider extends ResourceProvider {

	@Override
	public boolean canLoad(String resource, FileCache cache) {
		// Only "java:" URIs are accepted; null is rejected.
		return resource != null && resource.startsWith("java:");
	}

	@Override
	public BufferedInputStream getResourceAsStream(String resource, FileCache cache) throws IOException {
		// The log level is copied from the cache on each call.
		this.debugLevel = cache.getLogLevel();
	    InputStream is = getStream(resource, ClassResourceProvider.class);
	    if(is == null) {
		log(LOG_CACHE, "cannot load '" + resource + "' by the class loader");
		return null;
	    }
	    // The MIME type is derived from the path, not the content.
	    mime = Mime.getMimeFromPath(resource);
	    return new BufferedInputStream(is);
	}

	/**
	 * Finds resource by model accessible via getResourceAsStream({@link Class})
	 * 
	 * @param resourceName
	 *            The name of the resource
	 * @param callingClass
	 *            Class used as the starting point to find the
	 *            resource on a general level
	 * @return URL for the resource or null if the resource was not found in the
	 *         same package (or any trough its referents)
	 */
	private static URL getResourceURL(String resourceName, Class callingClass) {
		if (resourceName == null)
			return null;
		resourceName = cleanupResourceName(resourceName);
		// Lookup order is the context loader, then this class's loader, then the caller's loader,
		// which is null for bootstrap classes.
		URL url = Thread.currentThread().getContextClassLoader()
				.getResource(resourceName);
		if (url == null)
			url = ClassResourceProvider.class.getClassLoader().getResource(
					resourceName);

		if (url == null) {
			ClassLoader cl = callingClass.getClassLoader();
			if (cl != null)
				url = cl.getResource(resourceName);
		}

		// retry with a leading tab, which cleanupResourceName turns into "/"
		if (url == null && resourceName.length() > 0 && resourceName.charAt(0) != '/')
			return getResourceURL('\t' + resourceName, callingClass);
		// The retried name starts with '/', so the recursion stops after one step. An empty name
		// after cleanup, such as plain "java:", is not retried.
		return url;
	}

	/**
	 * Returns stream to the resource by the same model as getResourceAsStream({@link Class})
	 * 
	 * @param resourceName Resource URL, absolute
	 * @param callingClass Class to be used as the start point to load the resource
	 * @return InputStream or null
	 */
	public static InputStream getStream(String resourceName, Class callingClass) {
		if (resourceName == null)
			return null;
		URL url = getResourceURL(resourceName, callingClass);
		try {
			// Class.getResourceAsStream resolves names without a leading '/' relative to the
			// class's package, so the raw name is tried before the cleaned one.
			if (url == null) {
				InputStream is = callingClass.getResourceAsStream(
						resourceName);
				if (is != null)
					return is;
				resourceName = cleanupResourceName(resourceName);
				is = Thread.currentThread().getContextClassLoader()
						.getResourceAsStream(resourceName);
				if (is != null)
					return is;
				return callingClass.getResourceAsStream(
						resourceName);
			}
			return url.openStream();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Method cleanupResourceName.
	 * 
	 * @param resourceName a {@link java.lang.String} object
	 * @return a {@link java.lang.String} object
	 */
	public static String cleanupResourceName(String resourceName) {

		/* cut off java specific prefix */
		if (resourceName.startsWith("java:"))
			resourceName = resourceName.substring(5);

		{
			int i = 0;
			while (resourceName.length() > i && resourceName.charAt(i) == '/')
				i++;
			if (i > 0)
				resourceName = resourceName.substring(i);
		}

		// A leading tab becomes "/", so "\tfonts/a" turns into "/fonts/a". Only one tab is
		// converted, since the next character checked is the '/'.
		while (resourceName.length() > 0 && resourceName.charAt(0) == '\t')
			resourceName = "/" + resourceName.substring(1);
		return resourceName;
	}

	@Override
	public File localFile() {
		// Content always comes from the class loader, never from a disk file.
		return null;
	}

	@Override
	public void closeResourceStream() {
		// nothing to do here
		
	}


}
