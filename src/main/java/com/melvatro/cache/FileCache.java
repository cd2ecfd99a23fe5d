/*
 * Turns resource URIs into CachedItem objects and serves their bytes, encodings and decoded
 * images. Items sit in a static LRU map shared by every FileCache, bounded by entry count and by
 * allocated volume. The constructor reads settings from system properties and then from
 * runtimeProperties, and builds the ordered providers array: custom classes first, then the
 * default providers from this package. getItem checks the optional allowed-location scope, keys
 * each entry by base plus the normalized URI, and hands non-synchronous items to the thread pool
 * when there is one. Images are cached per instance, and the page formats and margins collected
 * from CSS are handed out once and then reset.
 */
package com.melvatro.cache;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.ResourceProvider;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.ImageFileFormatException;
import com.melvatro.html.doc.util.LengthFactory;
import com.melvatro.util.Base;
import com.melvatro.util.Commons;
import com.melvatro.util.LRUMapExt;
import com.melvatro.util.Util;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileCache extends Base
{

	public static final String MELVATRO_SOCKET_TIMEOUT = "melvatro.socket.timeout";
	public static final String MELVATRO_FAKE_BROWSER = "melvatro.fake.browser";
	public static final String MELVATRO_CACHE_ENABLE = "melvatro.cache.enable";
	public static final String MELVATRO_SESSIONID_APPEND = "melvatro.sessionid.append";
	public static final String MELVATRO_HTTP_PROXY = "melvatro.http.proxy";
	public static final String MELVATRO_EXTRA_RESOURCE_LOADERS = "melvatro.extra.resource.loaders";
	public static final String MELVATRO_BASIC_AUTHENTICATION = "melvatro.basic.authentication";
	public static final String MELVATRO_SESSIONID_VARNAME = "melvatro.sessionid.varname";
	public static final String MELVATRO_ALLOWED_RESOURCE_LOCATION = "melvatro.allowed.resource.location";
	public static final String MELVATRO_CACHE_IMAGES_IN_TMP_DIR = "melvatro.cache.images.in.tmp.dir";
	public static final String MELVATRO_ENABLE_HTTP_ERRORS = "melvatro.enable.http.errors";


	public static final String ISO8859_1 = "ISO8859_1";

	/**
	 * Holds soft references to CachedItem, so the garbage collector may clear an entry; getItem
	 * then reloads it. It is created once, lazily, in getItem under the FileCache.class lock, as a
	 * synchronized view of internalMap.
	 */
	public static Map<String, SoftReference> cache;

	/**
	 * The LRU map behind cache; setCacheSize and getItem use it directly while holding the cache
	 * lock.
	 */
	private static LRUMapExt internalMap;

	protected final MELVATRO melvatro;
	/**
	 * Keyed by the URI exactly as passed to getImage; created on the first getImage call and
	 * emptied by cleanInlineResources.
	 */
	private Map<String, CachedImage> imageCache;

	public Map<String, CustomTag> customTags;

	/**
	 * Filled by addPageFormatFromCSS, keyed by scope; getPageFormatsFromCSS returns it and resets
	 * it to null.
	 */
	private HashMap<String, PageSize> pageFormatsFromCSS;
	private HashMap<String, PageMargins> pageMarginsFromCSS;

	/**
	 * Entry limit used when the shared map is first built; melvatro.max.cache.size can override
	 * it, and setCacheSize changes it later.
	 */
	private int cacheSize = 1024;
	/**
	 * -1 means no volume limit; when it is 0 or more, getItem sums the allocated size of all live
	 * entries on every lookup.
	 */
	private int cacheVolume = -1;

	public Properties runtimeProperties;

	public CookieManager cm;
	public String base;

	public HttpServletRequest httpRequest;
	public HttpServletResponse httpResponse;

	public String sessionID;
	public String sessionIDVariable = "jsessionid";

	public boolean appendSessionID = true;
	public boolean suppressSessionID;

	private String	resourceScope;

	public boolean enabled404;
	public String basicAuthentication;

	public String proxy;
	public boolean fakeBrowser;
	public boolean freeRam;
	public String charset = ISO8859_1;
	public int connectionTimeout = -1;
	
	private boolean disableCache;
	/**
	 * Simple class names resolved in this class's package; the Ssl entry gets a "13" or "14"
	 * suffix before loading.
	 */
	private String[] defaultProviderClassNames = {
		"EmbeddedResourceProvider",
		"WebResourceProvider",
		"ClassResourceProvider",
		"DispatchedResourceProvider",
		"ServletResourceProvider",
		"SslResourceProvider",
		"FileResourceProvider"
	};

	/**
	 * Custom providers come first, then the defaults in list order; entries can be null where a
	 * provider could not be created.
	 */
	public ResourceProvider[] providers;
	private ArrayList omitCSS;

	/**
	 * Stays null unless threadPoolSize is above 1 or below 0, so sizes 0 and 1 give no background
	 * loading.
	 */
	ExecutorService threadPool;

	public LengthFactory lengthFactory = new LengthFactory();
	
	public FileCache( MELVATRO melvatro, String base, List<String> addedProviderClassNames, Properties runtimeProperties, short debug)
	{
		this(melvatro, base, addedProviderClassNames, runtimeProperties, 0, debug);
	}

	public FileCache( MELVATRO melvatro, String base, List<String> addedProviderClassNames, Properties runtimeProperties, int threadPoolSize, short debug)
	{
		super(debug, "FILE CACHE");
		this.base = base;
		this.runtimeProperties = runtimeProperties;
		this.melvatro = melvatro;
		
		
		if(threadPoolSize > 1)
		{
			threadPool = Executors.newFixedThreadPool(threadPoolSize);
		}else if(threadPoolSize < 0)
		{
			threadPool = Executors.newCachedThreadPool();
		}
		

		String s, f;
		ArrayList<Class> addedProviderClasses = new ArrayList<Class>();

		try{
			// The enclosing catch of Throwable also covers SecurityException from
			// System.getProperty, which leaves the field defaults in place.
			sessionIDVariable = System.getProperty(MELVATRO_SESSIONID_VARNAME, sessionIDVariable);

			f = System.getProperty(MELVATRO_SESSIONID_APPEND, "true");
			if("false".equalsIgnoreCase(f))
			{
				appendSessionID = false;
			}

			f = System.getProperty(MELVATRO_CACHE_IMAGES_IN_TMP_DIR, "false");
			if("true".equalsIgnoreCase(f))
			{
				freeRam = true;
				log(LOG_CACHE, "free ram: " + freeRam);
			}

			try{
				// The default is the current value, so a missing property keeps 1024; a
				// non-numeric value throws before the assignment and is ignored.
				String mcs = System.getProperty("melvatro.max.cache.size", "" + cacheSize);
				cacheSize = Integer.parseInt(mcs);
				log(LOG_CACHE, "Overridden image cache size: " + cacheSize);
			}catch(NumberFormatException e)
			{
			}

			try{
				String mcs = System.getProperty("melvatro.max.cache.volume", "" + cacheVolume);
				cacheVolume = Integer.parseInt(mcs);
				log(LOG_CACHE, "Overridden image cache volume: " + cacheVolume);
			}catch(NumberFormatException e)
			{
			}
		}catch(Throwable e)
		{
		}


		if(runtimeProperties != null)
		{
			// overrides system properties:

			resourceScope = runtimeProperties.getProperty(MELVATRO_ALLOWED_RESOURCE_LOCATION);

			try{
				// Read after the system property with the current value as default, so a runtime
				// setting wins over the system one.
				String mcs = runtimeProperties.getProperty("melvatro.max.cache.size", "" + cacheSize);
				cacheSize = Integer.parseInt(mcs);
				log(LOG_CACHE, "Overridden image cache size: " + cacheSize);
			}catch(NumberFormatException e)
			{
			}

			try{
				String mcs = runtimeProperties.getProperty("melvatro.max.cache.volume", "" + cacheVolume);
				cacheVolume = Integer.parseInt(mcs);
				log(LOG_CACHE, "Overridden image cache volume: " + cacheVolume);
			}catch(NumberFormatException e)
			{
			}

			sessionIDVariable = runtimeProperties.getProperty(MELVATRO_SESSIONID_VARNAME, sessionIDVariable);

			f = runtimeProperties.getProperty(MELVATRO_SESSIONID_APPEND, "true");
			if("false".equalsIgnoreCase(f))
			{
				appendSessionID = false;
			}

			f = runtimeProperties.getProperty(MELVATRO_CACHE_IMAGES_IN_TMP_DIR, "false");
			if("true".equalsIgnoreCase(f))
			{
				freeRam = true;
				log(LOG_CACHE, "free ram: " + freeRam);
			}

			// Semicolon-separated substrings; ignoreCSS skips any stylesheet path that contains
			// one of them.
			s = runtimeProperties.getProperty("melvatro.stylesheets.to.omit", null);
			if(s != null)
			{
				StringTokenizer st = new StringTokenizer(s, ";");
				while(st.hasMoreTokens())
				{
					s = st.nextToken();
					if(omitCSS == null)
					{
						omitCSS = new ArrayList();
					}
					omitCSS.add(s);
				}
			}

			f = runtimeProperties.getProperty(MELVATRO_FAKE_BROWSER, "false");
			if("true".equalsIgnoreCase(f))
			{
				fakeBrowser = true;
			}

			f = runtimeProperties.getProperty(MELVATRO_CACHE_ENABLE, "true");
			if("false".equalsIgnoreCase(f))
			{
				disableCache = true;
				log(LOG_CACHE, "disable cache: " + disableCache);
			}

			if(!Util.isVersionOlder15())
			{
				try{
					s = runtimeProperties.getProperty(MELVATRO_SOCKET_TIMEOUT, "-1");
					connectionTimeout = Integer.parseInt(s);
				}catch(NumberFormatException e)
				{
				}
			}
		}

		try{
			// Read last with the current value as default, so a system property overrides the
			// runtime socket timeout.
			s = System.getProperty(MELVATRO_SOCKET_TIMEOUT, "" + connectionTimeout);
			connectionTimeout = Integer.parseInt(s);
		}catch(Throwable e)
		{
		}

		// Each name is tried with Class.forName, then the context class loader, then this class's
		// loader; names that none of them resolve are logged and skipped.
		for (int i = 0; addedProviderClassNames != null &&  i < addedProviderClassNames.size(); i++)
		{
			String className = addedProviderClassNames.get(i);

			Class c = null;
			try
			{
				c = Class.forName(className);
			}catch (ClassNotFoundException e)
			{
				try
				{
					c = Thread.currentThread().getContextClassLoader().loadClass(className);
				}catch (ClassNotFoundException e1)
				{
					try
					{
						Class me = FileCache.class;
						c = me.getClassLoader().loadClass(className);
					}catch (ClassNotFoundException e2)
					{
					}
				}
			}
			if(c != null)
			{
				addedProviderClasses.add(c);
			}else
			{
				log(LOG_ERROR, "Cannot instantiate custom resource provider. Make sure the " + className + ".class is in the classpath and available by the current ClassLoader");
			}
		}
		int ctr = 0;
		// Sized for every resolved custom class plus every default name.
		providers = new ResourceProvider[addedProviderClasses.size() + defaultProviderClassNames.length];


		String pkg = getClass().getPackage().getName();

		try
		{
			Iterator ii = addedProviderClasses.iterator();
			while(ii.hasNext())
			{
				Class c = (Class)ii.next();
				try
				{
					// The index is taken before newInstance runs, so a failing constructor leaves
					// a null slot at that position.
					providers[ctr++] = (ResourceProvider)c.newInstance();
				}catch(Exception e)
				{
					log(LOG_ERROR, "Cannot instantiate custom resource provider " + c.getName());
				}
			}

			for (int i = 0; i < defaultProviderClassNames.length; i++)
			{
				String n = defaultProviderClassNames[i];
				if(n.startsWith("Ssl"))
				{
					// For example SslResourceProvider becomes SslResourceProvider14 unless
					// Util.isVersionOlder14 returns true.
					n += Util.isVersionOlder14() ? "13" : "14";
				}

				try
				{
					Class c = Class.forName(pkg + "." + n);
					providers[ctr++] = (ResourceProvider)c.newInstance();
				}catch(NoClassDefFoundError | ClassNotFoundException fs)
				{
					if(httpResponse != null)
					{
						log(LOG_ERROR, "servlet-api.jar seems to be not in the classpath");
					}
				}
			}

		}catch(Exception e)
		{
			log(LOG_FATAL, "cannot initialize MELVATRO resources (loaders)");
			e.printStackTrace(System.err);
		}


	}

	public boolean supportsAsync()
	{
		// True only when the constructor created a pool and shutdownThreadPool has not run since.
		return threadPool != null;
	}

	
	public void shutdownThreadPool()
	{
		if(threadPool != null)
		{
			// shutdownNow interrupts running loads and drops queued ones; clearing the field stops
			// getItem from submitting new items.
			threadPool.shutdownNow();
			threadPool = null;
		}
	}

	
	public final void log(short level, String message)
	{
		super.log(level, message);
	}

	public FileCache(MELVATRO melvatro, String base, List<String> addedProviderClassNames, String sessionID, Properties runtimeProperties, int threadPoolSize, short debug)
	{
		this(melvatro, base, addedProviderClassNames, runtimeProperties, threadPoolSize, debug);
		this.sessionID = sessionID;
	}

	/**
	 * The request and response arrive as Object and are cast to servlet types, so any other type
	 * throws ClassCastException.
	 */
	public FileCache(MELVATRO melvatro, String base, List<String> addedProviderClassNames, Object httpRequest, Object httpResponse, Properties runtimeProperties, int threadPoolSize, short debug)
	{
		this(melvatro, base, addedProviderClassNames, runtimeProperties, threadPoolSize, debug);
		this.httpRequest = (HttpServletRequest)httpRequest;
		this.httpResponse = (HttpServletResponse)httpResponse;
	}

	public void testTermination() throws ForcedTerminationException
	{
		if(melvatro != null)
		{
			melvatro.testTermination();
		}
	}


	public void setBase(String base)
	{
		this.base = base;
	}

	public void addResourceLoaders(String[] classNames)
	{
		defaultProviderClassNames = classNames;
	}

	public void setLogLevel(short level)
	{
		this.debugLevel = level;
	}

	public short getLogLevel()
	{
		return debugLevel;
	}


	public CookieManager getCookieManager()
	{
		// Created lazily here; getItem creates one too if it is still null.
		if(cm == null)
		{
			cm = new CookieManager();
		}
		return cm;
	}

	public void setCookieManager(CookieManager cm)
	{
		this.cm = cm;
	}

	/**
	 * Returns null when getItem rejects the URI, as with an empty URI or one outside the allowed
	 * scope.
	 */
	public byte[] getBytes(String uri, boolean forceLocalFile) throws ForcedTerminationException
	{
		CachedItem item = getItem(uri);
		if(item == null)
		{
			return null;
		}
		return item.getBytes(this, forceLocalFile);

	}

	public String getEncoding(String uri)
	{
		CachedItem item = getItem(uri);
		if(item == null)
		{
			return null;
		}
		return item.getEncoding();

	}

	public CustomTag getTagHandler(String tagName)
	{
		return customTags.get(tagName);
	}

	public CachedItem getItem(String uri)
	{
		return getItem(uri, false);
	}

	/**
	 * Returns null for a blank URI or one outside the scope. It builds the shared map on first
	 * use, returns a live cached item when there is one, and otherwise creates a new CachedItem.
	 * The item is stored unless notCached is true or caching is disabled.
	 */
	public CachedItem getItem(String uri, boolean notCached)
	{

		if(uri == null || "".equals(uri.trim()))
		{
			return null;
		}

		// data: URIs carry their content inline, so the location scope check does not apply to
		// them.
		boolean inline = uri.startsWith("data:");

		if(!inline && resourceScope != null && !uri.startsWith("java:"))
		{
			// Resolved against base with entities replaced, so it compares with scope entries; a
			// Unix absolute path such as /srv/a.css becomes file:/srv/a.css.
			String pathToObject = Commons.replaceEntities(resolveRelative(base, uri), false);
			if(pathToObject.startsWith("/") && !pathToObject.startsWith("//"))
			{
				pathToObject = "file:" + pathToObject;
			}
			// Checks the raw URI, decoding percent-escapes as well, so %2e%2e is rejected the same
			// way as "..".
			if(containsParentReference(uri))
			{
				log(LOG_CACHE, "Loading of '" + uri + "' is rejected. '..' in the resource path is prohibited when 'MELVATRO_ALLOWED_RESOURCE_LOCATION != null'");
				return null;
			}
			boolean accepted = false;

			String[] paths = resourceScope.split(",");
			for(String path : paths)
			{
				path = path.trim();
				// Scope entries such as /srv/res or C:\res get a file: prefix so they match
				// resolved file URLs.
				if(path.startsWith("/") || path.length() > 1 && path.charAt(1) == ':')
				{
					path = "file:" + path;
				}
				String p = pathToObject.toLowerCase();
				String l = path.toLowerCase();
				// A case-insensitive prefix match that must end on a path boundary: scope
				// file:/srv/res accepts file:/srv/res/a.png but not file:/srv/resources/a.png.
				if(p.startsWith(l) && (p.length() == l.length() || l.endsWith("/") || l.endsWith("\\") || p.charAt(l.length()) == '/' || p.charAt(l.length()) == '\\'))
				{
					accepted = true;
					break;
				}
			}

			if(!accepted)
			{
				log(LOG_CACHE, "Loading of '" + uri + "' is rejected. '" + pathToObject + "' is out of scope defined with 'MELVATRO_ALLOWED_RESOURCE_LOCATION=" + resourceScope + "'");
				return null;
			}
		}

		// The lock is on the class because cache is static, so concurrent first calls from
		// different instances still build only one map.
		synchronized (FileCache.class)
		{
		if(cache == null)
		{
			// Built with the calling instance's cacheSize and cacheVolume; instances constructed
			// later do not change these limits.
			internalMap = new LRUMapExt(cacheSize, cacheVolume){
				@Override
				protected void processRemovedLRU(Object key, Object value)
				{
					FileCache.this.log(LOG_CACHE, "purge: " + key + ", " + value.getClass().getSimpleName());
					CachedItem item = (CachedItem)((SoftReference)value).get();
					if(item != null)
					{
						item.cleanup();
						if(maxVolume != -1L)
						{
							currentVolume -= item.getAllocatedSize();
						}
					}
				}

				@Override
				public Object put(Object key, Object value)
				{
					// Before inserting, it evicts least-recently-used entries while the map is
					// over volume, at most 24 per put, so a large entry cannot make put loop
					// without end.
					int maxdrop = 24;
					while(maxVolume > 0L && currentVolume > maxVolume && maxdrop-- > 0)
					{
						if ( !containsKey(key) )
						{
							removeLRU();
						}

					}

					return super.put(key, value);
				}
			};

			cache = Collections.synchronizedMap(internalMap);
		}
		}

		if(cm == null)
		{
			cm = new CookieManager();
		}

		uri = uri.replace('\\', '/');
		// Every occurrence of "file:/" is removed, so file:/tmp/x.css and tmp/x.css produce the
		// same key.
		String nuri = uri.replace("file:/", "");

		String key = (base == null ? "" : base) + "#" + (nuri.length() > 280 ? "" + (long)nuri.hashCode():nuri);
		synchronized (cache)
		{
			// Recomputes the live volume on each lookup so the put override compares against
			// current sizes; the cost grows with the number of entries.
			if(cacheVolume >= 0)
			{
				long total = 0;
				Object[] ii = cache.keySet().toArray();
				for (int i = 0; i < ii.length; i++)
				{
					String k = (String)ii[i];
					SoftReference sr = cache.get(k);
					CachedItem item = (CachedItem)sr.get();
					if(item != null)
					{
						total += item.getAllocatedSize();
					}
				}
				internalMap.updateCurrentVolume(total);
			}

			SoftReference sr = cache.get(key);
			// When reuse is not wanted, the old entry is dropped so a fresh item is built and not
			// stored.
			if(sr != null &&  (notCached || disableCache))
			{
				cache.remove(key);
				sr = null;
				log(LOG_CACHE, "found in cache, but invalidated: " + key + "(" + notCached + "/" + disableCache + ")");
			}

			if(sr != null)
			{
				CachedItem item = (CachedItem)sr.get();
				if(item != null)
				{
					log(LOG_CACHE, "got from cache: " + key);
					return item;
				}
				// The soft reference was cleared, so control falls through to a reload, and the
				// new put replaces the stale entry.
				log(LOG_CACHE, "found in cache, but item has expired: " + key);
			}
	        uri = resolveRelative(this.base, uri);
			log(LOG_CACHE, "first time read: " + key + " from " + uri);
	
	        // Fonts, license files, properties files and URIs ending in "/" are marked
	        // synchronous; every other URI is marked for background loading.
	        boolean sync = preferSyncLoad(uri);
	        
			CachedItem item = new CachedItem(uri, this, !sync);
			sr = new SoftReference(item);
			if(!notCached && !disableCache)
			{
				cache.put(key, sr);
				log(LOG_CACHE, "cached: " + key);
			}else
			{
				log(LOG_CACHE, "not cached: " + key + "(" + notCached + "/" + disableCache + ")");
			}
			
			// Only items marked for background loading are submitted, and only when a pool exists;
			// the item is returned right away and may still be loading.
			if(threadPool != null && !sync)
			{
				threadPool.execute(item);
			}
			
			return item;
		}
	}

    private static boolean containsParentReference(String uri)
    {
        // For example a/%2e%2e/b decodes to a/../b and is rejected; if decoding fails on a stray
        // '%', %2e is replaced case-insensitively before the check.
        if(uri.indexOf("..") >= 0)
        {
            return true;
        }
        if(uri.indexOf('%') >= 0)
        {
            try
            {
                return URLDecoder.decode(uri, "UTF-8").indexOf("..") >= 0;
            }catch(IllegalArgumentException | UnsupportedEncodingException e)
            {
                return uri.toLowerCase().replace("%2e", ".").indexOf("..") >= 0;
            }
        }
        return false;
    }

    private boolean preferSyncLoad(String uri)
    {
        // Trimmed and lowercased first, so Font.TTF matches; the ".ttc_" test also catches names
        // that continue after the .ttc extension.
        uri = uri.trim().toLowerCase();
        return uri.endsWith("/") 
               || uri.endsWith(".lic")
               || uri.endsWith(".ttf") 
               || uri.endsWith(".otf") 
               || uri.endsWith(".ttc") 
               || uri.contains(".ttc_")
               || uri.endsWith(".woff")
               || uri.endsWith(".woff2")
               || uri.endsWith(".properties") 
               ;
    }

    private String resolveRelative(String base, String uri)
    {
        // URIs with a scheme listed here, or starting with "//", are returned unchanged.
        if(!uri.startsWith("file:") 
        		&& !uri.startsWith("http:") 
        		&& !uri.startsWith("https:") 
        		&& !uri.startsWith("data:") 
        		&& !uri.startsWith("java:")
        		&& !uri.startsWith("//")
        )
		{
			if(uri.startsWith("/"))
			{
			    // valid local path
			    if(new File(uri).exists())
			    {
			        return uri;    
			    }
			}
			
			
			uri = uri.replace('\\', '/');
			try
			{
                URL b = new URL(base);
                URL url = new URL(b, uri);
				return url.toURI().toString();
			}catch(Exception e)
			{
			    log(LOG_DEBUG, "cannot resolve relative URL: \"" + base + "\" + \"" + uri + "\"");
			}
		}

		return uri;
    }

    public CachedImage getImage(String uri) throws ForcedTerminationException, ImageFileFormatException
	{
		// The CSS keyword none means no image.
		if("none".equals(uri))
		{
			return null;
		}


		if(imageCache == null)
		{
			imageCache = new HashMap<String, CachedImage>();
		}else
		{
			CachedImage result = imageCache.get(uri);
			if(result != null)
			{
				return result;
			}
		}

		// Only images that loaded are stored in imageCache; a missing, unknown-type or unreadable
		// image returns null and is tried again on the next call.
		CachedItem item = getItem(uri);
		if(item == null || item.notFound(this))
		{
			return null;
		}

		try{
			CachedImage img = new CachedImage(this, item);
			if(img.notFound() || img.getType() == CachedImage.ImageType.UNKNOWN)
			{
				return null;
			}
			imageCache.put(uri, img);
			return img;
		}catch(IOException e)
		{
			return null;
		}

	}

	public CachedImage cacheImage(Image img, String id)
	{
		// Only wraps the image; nothing is stored in imageCache or the shared cache.
		return new CachedImage(img, id);
	}


	public static void clearCache()
	{
		// Empties the shared map used by every FileCache instance.
		if(cache != null)
		{
			cache.clear();
		}
	}

	/**
	 * @param b the freeRam to set
	 */
	public void setFreeRam(boolean b)
	{
		this.freeRam = b;
	}

	/**
	 * @return the cacheSize
	 */
	public int getCacheSize()
	{
		return cacheSize;
	}

	/**
	 * @param cacheSize the cacheSize to set
	 */
	public void setCacheSize(int cacheSize)
	{
		this.cacheSize = cacheSize;
		// Changes the limit on the shared map, so every instance is affected.
		if(cache != null)
		{
			synchronized (cache)
			{
				internalMap.setMaximumSize(cacheSize);
			}
		}
	}

	public boolean ignoreCSS(String path, short debug)
	{
		// A null or empty path counts as ignored; otherwise the path is ignored when it contains
		// any pattern from melvatro.stylesheets.to.omit.
		if(path == null || path.length() == 0)
		{
			return true;
		}

		if(omitCSS == null)
		{
			return false;
		}

		Iterator ii = omitCSS.iterator();
		while(ii.hasNext())
		{
			String pattern = (String)ii.next();
			if(path.indexOf(pattern) >= 0)
			{
				log(LOG_DEBUG, "Stylesheet '" + path + "' disabled by '" + pattern + "' CSS omit pattern.");
				return true;
			}
		}

		return false;

	}

	/**
	 * @return the pageFormatsFromCSS
	 */
	public HashMap<String, PageSize> getPageFormatsFromCSS()
	{
		// One-shot handoff: the collected map is returned and the field reset, so a second call
		// returns null until more formats are added.
		HashMap<String, PageSize> res = pageFormatsFromCSS;
		pageFormatsFromCSS = null;
		return res;
	}

	/**
	 * @param format the page format to add
	 */
	public void addPageFormatFromCSS(PageSize format, String scope)
	{
		if(pageFormatsFromCSS == null)
		{
			pageFormatsFromCSS = new HashMap<String, PageSize>();
		}
		pageFormatsFromCSS.put(scope, format);
	}

	/**
	 * @return the pageMarginsFromCSS
	 */
	public HashMap<String, PageMargins> getPageMarginsFromCSS()
	{
		HashMap<String, PageMargins> res = pageMarginsFromCSS;
		pageMarginsFromCSS = null;
		return res;
	}

	/**
	 * @param margins the page margins to add
	 */
	public void addPageMarginsFromCSS(PageMargins margins, String scope)
	{
		if(pageMarginsFromCSS == null)
		{
			pageMarginsFromCSS = new HashMap<String, PageMargins>();
		}
		pageMarginsFromCSS.put(scope, margins);
	}

	public void cleanInlineResources()
	{
	    // Clears only this instance's images; the shared item cache is left as it is.
	    if(imageCache != null)
		{
		    imageCache.clear();
		}
	}

	public String getBasicAuthentication()
	{
		return basicAuthentication;
	}

	public void setBasicAuthentication(String basicAuthentication)
	{
		this.basicAuthentication = basicAuthentication;
	}

	public String getProxy()
	{
		return proxy;
	}


	public void setProxy(String proxy)
	{
		this.proxy = proxy;
	}


	public void setSessionID(String sessionID)
	{
		this.sessionID = sessionID;
	}

	
	protected void finalize() throws Throwable
	{
	    super.finalize();
	    // Stops the pool when the instance is finalized, in case shutdownThreadPool was never
	    // called.
	    shutdownThreadPool();
	}


	public LengthFactory getLengthFactory()
	{
		return lengthFactory;
	}
}
