package com.melvatro.cache;

import com.melvatro.ForcedTerminationException;
import com.melvatro.ResourceProvider;
import com.melvatro.cache.util.Encodings;
import com.melvatro.util.Base;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The class <code>CachedItem</code> allows to handle a specific resource
 * referenced by URL.
 * 
 * The resource is stored in RAM, but font resources can be stored on disk,
 * so available RAM can be freed up.
 * 
 * The location of a resource is supposed to be a string that is used by a
 * resource provider to provide a way to get access to the resource.
 * The {@link ResourceProvider#canLoad(String location, FileCache cache)} member
 * of the provider decides whether the provider is able to load the location,
 * whereas the provider delivers the actual content of the resource.
 * 
 * Access can be performed using the content bytes or a file 
 * system pointer {@link File}.
 */
public class CachedItem extends Base implements Runnable {
	/**
	 * Constant <code>MAX_REDIRECTS</code> storing the maximum number of
	 * attempts to follow the redirect requests in case of access to a 
	 * third-party resource.
	 */
	public static final int MAX_REDIRECTS = 5;

	/**
	 * Constant <code>TMP_FILE_PREFIX</code> holding the prefix used to build
	 * a name for a temporary file used to store backed-up resources.
	 */
	private static final String TMP_FILE_PREFIX = "pdtmp";

	/**
	 * Field <code>uri</code> stores the URI used by a provider to get access
	 * with the resource.
	 */
	public String uri;

	/**
	 * Field <code>tmpcache</code> stores a reference to the cache used for
	 * asynchronous loading of the resource.
	 */
	public FileCache tmpcache;

	/**
	 * Field <code>local</code> stores information regarding whether or not the
	 * provider asked not to keep the content in memory.
	 */
	private boolean local;
	/**
	 * Field <code>bytesRead</code> indicates if an attempt to read the
	 * resource content was already made.
	 */
	private boolean bytesRead;

	/**
	 * Field <code>notFound</code> indicates that no provider could
	 * deliver the resource.
	 */
	private boolean notFound;
	/**
	 * Field <code>bytes</code> stores the actual content of the resource
	 * returned per provider request.
	 */
	private byte[] bytes;
	/**
	 * Field <code>mime</code> stores the MIME type code as it is provided by
	 * the resource provider.
	 */
	protected String mime;
	/**
	 * Field <code>encoding</code> stores the encoding of the content data.
	 * It may be set by the provider or be defined by the Byte Order Mark in the
	 * header of the content.
	 */
	protected String encoding;
	/**
	 * Field <code>dir</code> indicates if the resource is a directory
	 * (is for file-system-like storages).
	 */
	protected boolean dir;
	/**
	 * Field <code>expires</code> keeps the expiration time of the content.
	 */
	private long expires;

	/**
	 * Field <code>bomLength</code> informs the number of bytes for the
	 * byte-order-mark header.
	 */
	private int bomLength;
	/**
	 * Field <code>localFile</code> stores the file referring to the backup 
	 * (if the resource was backed up or if the resource is a file-system-like).
	 */
	private File localFile;
	/**
	 * Field <code>provider</code> stores a reference to the provider that
	 * performed the last operation with the resource item.
	 */
	private ResourceProvider provider;
	/**
	 * Field <code>redirected</code> stores the URL referring to the actual 
	 * location of the resource (if the request finally lead to redirection).
	 */
	private String redirected;
	
	/**
	 * Indicates whether the loading is asynchronous and in progress.
	 * Accessing properties of the loading resource waits for the
	 * loading completion.
	 */
	private volatile boolean asyncInProgress;
	
	/**
	 * For subclasses; leaves uri null and loads nothing.
	 */
	protected CachedItem(short debugLevel, String componentName) {
		super(debugLevel, componentName);
	}
	
	/**
	 * Constructor CachedItem - assumes an item identified by the referencing
	 * URI.
	 * 
	 *@param uri
	 *            a {@link java.lang.String} object the string kind
	 *            dereferencing a resource via registered providers.
	 *@param cache
	 *            a {@link FileCache} from where the item must be taken
	 * @param allowAsync an asynchronous loading is allowed in case the FileCache has loader thread pool created
	 */
	public CachedItem(String uri, FileCache cache, boolean allowAsync) {
		// uri must not be null, because trim() is called on it. The trimmed form is what providers
		// receive.
		super(cache.getLogLevel(), "CACHED ITEM");
		uri = uri.trim();
		this.uri = uri;
		// Async mode applies only when the cache has a thread pool and the caller allows it. The
		// flag is cleared only in run()'s finally, so run() must execute for this item, or every
		// accessor that waits will block.
		if(cache.threadPool != null && allowAsync) {
			// asynchronous mode
			asyncInProgress = true;
			tmpcache = cache;
			log(LOG_CACHE, "enqueue: " + uri);
		}
	}

	/**
	 * Method toString gets the location of the resource.
	 * 
	 * @return a {@link String} object
	 */
	public String toString() {
		return uri;
	}

	/**
	 * Method waitAsyncCompleted.
	 */
	public void waitAsyncCompleted() {
	    try {
		// Polls with a doubling delay of 1, 2, 4, ... 64 ms, then 100 ms from there on. An
		// interrupt ends the wait even if loading is still running.
		int waitDelay = 1;
		while(asyncInProgress) {
		    Thread.sleep(waitDelay);
		    waitDelay *= 2;
		    waitDelay = Math.min(waitDelay, 100);
		}
	    } catch (InterruptedException ex) {
		// do nothing, just continue
	    }
	}

	/**
	 * Overrides the content. May be used after redirection to provide details
	 * to the redirected resource.
	 * 
	 * @param bytes
	 *            The new content
	 */
	public void overrideBytes(byte[] bytes) {
		// Drops the disk copy so later reads use the new content rather than the older file.
		localFile = null;
		this.bytes = bytes;
	}

	/**
	 * Forces creation of the local version (disk backup) of the resource.
	 * 
	 * @throws ForcedTerminationException 
	 */
	public void forceLocalVersion(FileCache cache) throws ForcedTerminationException {
		// Reads only when neither memory nor disk holds the content. saveLocally writes only when
		// there is no local file yet.
		waitAsyncCompleted();
		if (localFile == null && bytes == null)
			readBytes(cache);
		saveLocally(cache);
	}

	/**
	 * Method getStream gets the binary stream open access to the content.
	 * 
	 * @return a {@link java.io.BufferedInputStream} object
	 */
	public BufferedInputStream getStream() {
	    return null;
	}

	/**
	 * Method exists checks if the resource is available.
	 * The positive result indicates the possibility to get access to the 
	 * resource and read its content.
	 * 
	 * @return a boolean value
	 * @param cache a FileCache value
	 * @throws ForcedTerminationException 
	 */
	public boolean exists(FileCache cache) throws ForcedTerminationException {
		if (notFound)
			return false;

		// getBytes may set notFound through readBytes, or move the content to disk and null the
		// bytes, so both are checked again afterwards.
		if (bytes == null && localFile == null) {
			byte[] bb = getBytes(cache, false);
			if (notFound)
				return false;
			if (bb == null && localFile == null)
				return false;
			return true;
		}
		return true;
	}

	/**
	 * Gets readable name for an object. For most providers this will be just
	 * the filename.
	 * 
	 * @return String with readable / printable name.
	 */
	public String getName() {
		if (uri == null)
			return "NULL";
		// The padding keeps substring(0, 25) valid for short data URIs; "data:x" becomes "data:x",
		// 19 spaces and "...".
		if (uri.startsWith("data:"))
			return (uri + "                         ").substring(0, 25)
					+ "...";
		return uri;
	}

	/**
	 * Gets all the available content of the resource
	 * 
	 * @return byte[] with the local file copy of the found resource.
	 * @param cache
	 *            The cache for now processing
	 * @throws ForcedTerminationException 
	 */
	public byte[] getBytes(FileCache cache) throws ForcedTerminationException {
		return getBytes(cache, false);
	}

	/**
	 * Gets all the available content of the resource
	 * 
	 * @param forceLocalTmp
	 *            If set to true, the backing tmp version on disk will be always
	 *            created
	 * @return byte[] with the local file copy of the found resource.
	 * @param cache
	 *            The cache for now processing
	 * @throws ForcedTerminationException 
	 */
	// Synchronized because renders in other threads share the item through the static cache, and
	// for a provider that forbids keeping the bytes one call would drop them before another returns.
	public synchronized byte[] getBytes(FileCache cache, boolean forceLocalTmp) throws ForcedTerminationException {
		waitAsyncCompleted();
		if (notFound)
			return null;

		// Expired or absent content is read again. readBytes prefers the disk file, so if that
		// yields nothing the file is dropped and the providers are asked instead.
		if (bytes == null || isExpired()) {
			// may need to try read
			readBytes(cache);
			if (bytes == null && localFile != null) {
				localFile = null;
				readBytes(cache);
			}
		}
		// The result is captured before the field may be nulled. The caller still gets the content
		// when the item keeps it only on disk, or not at all for dontCache providers.
		byte[] bb = bytes;
		if (local)
			bytes = null;
		else {
			if (cache.freeRam || forceLocalTmp) {
				saveLocally(cache);
				// if file is created, nullify the bytes
				if (localFile != null)
					bytes = null;
			}
		}
		return bb;
	}

	/**
	 * <code>getAllocatedSize</code> gets the number of bytes currently 
	 * allocated in memory for a resource.
	 *
	 * @return Number of bytes
	 */
	public int getAllocatedSize() {
		// Only in-memory content counts; an item held on disk reports 0.
		return bytes != null ? bytes.length : 0;
	}

	/**
	 * Gets the content type MIME identification
	 * 
	 * @return  a String containing MIME as provided by the resource provider.
	 */
	public String getMime() {
	    waitAsyncCompleted();	
	    return mime;
	}

	/**
	 * Gets the declared encoding name of the content
	 * 
	 * @return String with IANA encoding name for the content. May be null if
	 *         the encoding header was not provided
	 */
	public String getEncoding() {
		waitAsyncCompleted();
		if (encoding == null)
			return null;
		return Encodings.getEncodingName(encoding);
	}

	/**
	 * The check is true if the resource was earlier found as not having
	 * present version and this answer was cached
	 * 
	 * @return bolean result
	 * @param cache
	 *            The cache for now processing
	 * @throws ForcedTerminationException 
	 */
	public boolean notFound(FileCache cache) throws ForcedTerminationException {
		waitAsyncCompleted();
		// Reads at most once for this check; later calls return the cached answer.
		if (!bytesRead)
			readBytes(cache);
		return notFound;
	}

	/**
	 * Checks if there is an immediate access to the resource present
	 * 
	 * @return boolean
	 */
	public boolean isInCache() {
		waitAsyncCompleted();
		// && binds tighter than ||, so held bytes always count, and a disk file counts only when
		// the provider allowed caching.
		return bytes != null || localFile != null && !local;
	}

	/**
	 * Returns true if the resource is a directory. It is usual for file system
	 * like resources
	 * 
	 * @return boolean
	 */
	public boolean isDirectory() {
		waitAsyncCompleted();
		if (dir)
			return true;
		if (localFile != null)
			return localFile.isDirectory();
		return false;
	}

	/**
	 * Returns true if an expiration time is set and has passed.
	 * 
	 * @return boolean
	 */
	public boolean isExpired() {
		waitAsyncCompleted();
		// A value of 0 or less means the content never expires.
		if (expires > 0 && System.currentTimeMillis() > expires) {
			return true;		    
		}
		return false;

	}

	/**
	 * Gets rid of the item by removing the temporary file
	 */
	public void cleanup() {
		waitAsyncCompleted();
		if (localFile != null && !local) {
			// Only paths containing the temp prefix are deleted; any other file is logged and
			// kept.
			if (localFile.getAbsolutePath().indexOf(TMP_FILE_PREFIX) < 0)
				// ensure we only delete TMP file, not local local copy
				// of the HTTP-referenced resource
				log(LOG_WARN, "attempt to remove non-TMP file: "
						+ localFile.getAbsolutePath());
			else {
				log(LOG_CACHE, "remove file: "
						+ localFile.getAbsolutePath());
				localFile.delete();
				localFile = null;
			}
		}
	}

	/**
	 * Returns the local copy of the resource, if any.
	 *
	 * @return File or null
	 */
	public File localFile() {
		waitAsyncCompleted();
		return localFile;
	}

	/**
	 * Stores bytes of a font resource to a temporary file
	 * 
	 * @param cache
	 */
	protected void saveLocally(FileCache cache) {
		File tmp = null;
		if (localFile == null && bytes != null)
			try {
				String ext;
				// With no '.', ptr is 0 and the whole uri becomes the extension. For
				// "fonts/Arial.TTF" it is ".ttf", and "x.ttc_2" matches ".ttc_".
				int ptr = Math.max(0, uri.lastIndexOf('.'));
				ext = uri.substring(ptr);
				boolean font = false;
				if (ext != null) {
					ext = ext.toLowerCase();
					font = ".ttf".equals(ext) || ".otf".equals(ext)
						|| ext.startsWith(".ttc_")
						|| ext.startsWith(".woff") || ext.startsWith(".woff2");
				} else {
					ext = ".dat";
				}
				// only font resources are backed up on disk
				if (!font)
					return;
				if (font) {
					File d = null;
					try {
						d = new File(System.getProperty("java.io.tmpdir"));
					} catch (Exception ex) {
						font = false;
					}
					if (font) {
						String fn = null;
						int ptr2 = Math.max(uri.lastIndexOf('/'),
								uri.lastIndexOf('\\'));
						if (ptr2 < 0) {
							fn = uri;
							tmp = new File(d, fn);
						} else {
							// as addressing full path may include the
							// "X:" drive label
							if (ptr2 + 2 < uri.length()
									&& uri.charAt(ptr2 + 2) == ':')
								ptr2++;
							// At least two characters must follow the separator; otherwise a temp
							// file is used instead of a named font file.
							if (ptr2 + 2 < uri.length()) {
								fn = uri.substring(ptr2 + 1).toLowerCase();
								tmp = new File(d, fn);
							} else
								font = false;
						}
						// in case we have two different fonts with the
						// same
						// name
						if (tmp != null && tmp.exists()
								&& tmp.length() != bytes.length) {
							// just in case we have several fonts with
							// the
							// same file name
							synchronized (cache) {
								int i = 1;
								while (true) {
									tmp = new File(d, i + "_" + fn);
									if (!tmp.exists()
											|| tmp.exists()
													&& tmp.length() == bytes.length)
										break;
									i++;
								}
							}
						}
					}
				}
				// The temp prefix marks these files as deletable by cleanup().
				if (!font) {
					tmp = File.createTempFile(TMP_FILE_PREFIX, ext);
					tmp.deleteOnExit();
				}
				log(LOG_CACHE,
						"write: "
								+ uri + " -> "
								+ (tmp == null ? "null" : tmp.getAbsolutePath()));
				// An existing font file of equal size is reused unwritten. local is then set, so
				// the bytes are not kept in RAM and cleanup() leaves the file alone.
				if (!font || !tmp.exists()) {
					FileOutputStream fos = new FileOutputStream(tmp);
					try {
						fos.write(bytes);
					} finally {
						fos.close();
					}
					tmp.deleteOnExit();
				} else {
					local = true;
				}
				// Set only on success; after an IOException localFile stays null and callers keep
				// the bytes in memory.
				localFile = tmp;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
	    try {
		// Runs on a pool thread and does the same post-processing as getBytes without
		// forceLocalTmp.
		readBytes(tmpcache);
		log(LOG_CACHE, "async load completed: " + uri);
		if (local)
			bytes = null;
		else {
			if (tmpcache.freeRam) {
				saveLocally(tmpcache);
				// if file is created, nullify the bytes
				if (localFile != null)
					bytes = null;
			}
		}
	    } catch (ForcedTerminationException ex) {
		// do nothing
	    } finally {
		// Cleared even on termination or a runtime error, so waiting accessors are released.
		asyncInProgress = false;
		tmpcache        = null;
	    }
	}
	    
	/**
	 * Method readBytes.
	 * 
	 * @throws ForcedTerminationException 
	 */
	protected void readBytes(FileCache cache) throws ForcedTerminationException {

		// Once notFound is set, it is never retried.
		if (notFound)
			return;

		bytesRead = true;
		String uri = this.uri;

		/* transform font alias to font name */
		if (uri != null && uri.indexOf(".ttc_") > 0) {
			uri = uri.substring(0, uri.lastIndexOf('_'));
		}

		// An existing disk copy takes precedence over providers. If reading it fails, bytes are
		// left unchanged and no provider is tried.
		if (localFile != null && localFile.exists()) {
			log(LOG_CACHE, "read:  " + uri + " <- "
					+ localFile.getAbsolutePath());
			try {
				ByteArrayOutputStream fos = new ByteArrayOutputStream();
				byte buffer[] = new byte[2048];
				FileInputStream is = new FileInputStream(localFile);
				int read;
				try {
					do {
						read = is.read(buffer, 0, buffer.length);
						if (read > 0)
							fos.write(buffer, 0, read);
					} while (read > -1);
				} finally {
					is.close();
				}

				fos.close();
				bytes = fos.toByteArray();
			} catch (IOException e) {
				if (debugLevel >= LOG_DEBUG)
					log(LOG_DEBUG,
							"CACHE cannot restore file: "
									+ localFile.getAbsolutePath());
			}
			return;
		}
		// Redirects during the provider search count down from 5, so at most 5 are followed. A
		// redirect from the remembered provider restarts the search without counting.
		int redirectLimit = MAX_REDIRECTS;

		for (;;) {
			boolean repeat = false;
			boolean providerFound = false;
			if (provider == null) {
				for (int i = 0; i < cache.providers.length; i++) {
					ResourceProvider rp = cache.providers[i];
					log(LOG_DEBUG, "try resource provider: "
							+ (rp == null ? null : rp.getClass().getName()));
					try {
						if (rp != null && rp.canLoad(uri, cache)) {
							log(LOG_CACHE,
									"capable provider: " + rp.getClass().getName());
							providerFound = true;
							// A fresh instance, made through the no-argument constructor, keeps
							// concurrent loads from sharing provider state such as mime or
							// redirected. A NoClassDefFoundError ends the search.
							if(asyncInProgress)
							    try {
								// if we read asynchronously,
								// create own copy of the provider 
								Class c = rp.getClass();
								rp = (ResourceProvider) c.newInstance();
							    } catch (NoClassDefFoundError ex) {
								log(LOG_ERROR, "cannot instantiate " + rp.getClass().getName());
								break;
							    }
							try {
							    bytes = rp.getResourceAsBytes(uri, cache);
							    redirected = rp.redirected != null ? rp.redirected
								    .toString() : null;
							    // The first provider that returns bytes wins and is remembered, so
							    // later reads skip canLoad.
							    if (bytes != null) {
								mime = rp.getMime();
								local = rp.dontCache();
								localFile = rp.localFile();
								encoding = rp.getEncoding();
								provider = rp;
								String bomenc = decodeBOM();
								if (bomenc != null)
								    encoding = bomenc;
								break;
							    }
							    // pre-parsed may be directory
							    localFile = rp.localFile();
							    dir = rp.isDirectory();
							    if (localFile != null)
								break;
							} catch (RedirectException e) {
							    // Only the local uri follows the redirect; this.uri keeps the
							    // requested location.
							    uri = e.url;
							    provider = null;
							    log(LOG_CACHE, "Redirect: "
								    + e.url);
							    if (redirectLimit-- > 0) {
								redirected = e.url;
								repeat = true;
							    }
							    break;
							} catch(ForcedTerminationException ex) {
							    throw ex;
							} catch (Exception e) {
							    cache.testTermination();
							    // Clears any MIME type left from the failed attempt before the
							    // next provider is tried.
							    rp.mime = null;
							    log(LOG_CACHE,
								    e.getMessage());
							    if (debugLevel >= LOG_DEBUG)
								e.printStackTrace();
							}
						}
					} catch(ForcedTerminationException ex) {
					    throw ex;
					} catch (Exception e) {
						// if we have some problem with eg. some
						// URL where the
						// class cannot be instantiated, let's try
						// with another
						// suitable one
						log(LOG_CACHE, e.getMessage());
						if (debugLevel >= LOG_DEBUG)
							e.printStackTrace();
					}
				}
				if (repeat)
					continue;

				if (!providerFound)
					log(LOG_CACHE,
							"no capable resource provider found to load " + uri);
				break;
			} else {
			    try {
				log(LOG_TRACE,
					"use resource provider: "
					+ (provider == null ? null : provider
						.getClass().getName()));
				bytes = provider.getResourceAsBytes(uri, cache);
				if (bytes != null) {
				    mime = provider.getMime();
				    encoding = provider.getEncoding();
				    local = provider.dontCache();
				    String bomenc = decodeBOM();
				    if (bomenc != null)
					encoding = bomenc;
				}
				localFile = provider.localFile();
				dir = provider.isDirectory();
			    } catch (RedirectException e) {
				uri = e.url;
				provider = null;
				redirected = e.url;
				log(LOG_CACHE, "Redirect: " + e.url);
				continue;
			  } catch (IOException e) {
				log(LOG_CACHE,
					e.getMessage());
				if (debugLevel >= LOG_DEBUG)
				    e.printStackTrace();
			  }
			    break;
			}
		}

		if (bytes == null && localFile == null) {
			if(uri != "java:/defaultfonts")
			log(LOG_ERROR, "" + uri + " not found / not readable");
			notFound = true;
		}
	}

	public int bomLength() {
		waitAsyncCompleted();
		return bomLength;
	}

	/**
	 * Requires non-null bytes. Returns a Java charset name for the BOM found and sets bomLength.
	 * With no BOM, bomLength keeps its previous value.
	 */
	private String decodeBOM() {
		if (bytes.length < 2)
			return null;
		else if ((bytes[0] & 0xFF) == 0xFE
				&& (bytes[1] & 0xFF) == 0xFF) {
			bomLength = 2;
			return "UnicodeBig";
		} else if ((bytes[0] & 0xFF) == 0xFF
				&& (bytes[1] & 0xFF) == 0xFE
				&& !(bytes.length >= 4 && bytes[2] == 0 && bytes[3] == 0)) {
			bomLength = 2;
			return "UnicodeLittle";
		}

		if (bytes.length < 3)
			return null;
		if ((bytes[0] & 0xFF) == 0xEF
				&& (bytes[1] & 0xFF) == 0xBB
				&& (bytes[2] & 0xFF) == 0xBF) {
			bomLength = 3;
			return "UTF8";
		}

		if (bytes.length < 4)
			return null;
		if ((bytes[0] & 0xFF) == 0x00
				&& (bytes[1] & 0xFF) == 0x00
				&& (bytes[2] & 0xFF) == 0xFE
				&& (bytes[3] & 0xFF) == 0xFF) {
			bomLength = 4;
			return "UTF-32BE";
		} else if ((bytes[0] & 0xFF) == 0xFF
				&& (bytes[1] & 0xFF) == 0xFE
				&& (bytes[2] & 0xFF) == 0x00
				&& (bytes[3] & 0xFF) == 0x00) {
			bomLength = 4;
			return "UTF-32LE";
		}

		return null;
	}

	/**
	 * Gets the URL refered after redirection (in case it was received per
	 * provider request)
	 * 
	 * @return String or null
	 */
	public String getRedirected() {
		waitAsyncCompleted();
		return redirected;
	}

}
