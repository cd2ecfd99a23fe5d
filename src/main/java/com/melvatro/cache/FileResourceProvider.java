/*
 * Loads resources from the local file system. canLoad reports whether a URI names an existing
 * file, and getResourceAsStream opens that file and records it in currentFile, which localFile
 * returns. Both methods percent-decode the URI and cut any '#' or '?' suffix from file: URLs. For
 * a plain path that does not exist as given, both resolve it against the directory of the cache's
 * base URL.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.cache.util.Mime;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class FileResourceProvider extends ResourceProvider
{

	private File currentFile;
	
	public boolean canLoad(String resource, FileCache cache)
    {
		debugLevel = cache.getLogLevel();
	    if(resource == null)
	    {
	        return false;
	    }

	    if(resource.indexOf('%') >= 0)
		{
			try{
				// Decodes as UTF-8; a bare '%' makes decoding fail, and the raw string is used.
				resource = URLDecoder.decode(resource, "UTF-8");
			}catch (IllegalArgumentException e)
			{
				// resource contains % symbol instead of %25
			}catch (UnsupportedEncodingException e)
			{
			}
		}

	    if(
				resource.startsWith("http:")
						|| resource.startsWith("https:")
						|| resource.startsWith("data:")
						|| resource.startsWith("java:")
		)
	    {
	        return false;
	    }
	    
		if(resource.startsWith("file:"))
		{
			try
			{
				// Cuts at the later of '#' and '?'; for example file:/a/b.css?v=1 has '?' at index
				// 13 and becomes file:/a/b.css.
				int idx = Math.max(resource.indexOf('#'), resource.indexOf('?'));
				if(idx > 0)
				{
					resource = resource.substring(0, idx);
				}

				File f = new File(new URL(resource).getPath());
				if(!f.exists())
				{
					log(LOG_CACHE, resource + " not found");
				}
				return f.exists();
			}catch (MalformedURLException e)
			{
				return false;
			}
		}else
		{
			File f = new File(resource);
			if(f.exists())
			{
				return true;
			}else
			{
				// If the base names a file, its parent directory is used: base
				// file:/docs/index.html and img/a.png give /docs/img/a.png; a base that is not a
				// URL leaves parent null, and the path is resolved against the working directory.
				File parent = null;
				try
				{
					URL u = new URL(cache.base);
					parent = new File(u.getFile());
				}catch (Exception e)
				{
				}

				if(parent != null && !parent.isDirectory())
				{
					parent = parent.getParentFile();
				}

				f = new File(parent, resource);
				return f.exists();
			}
		}
    }

	public BufferedInputStream getResourceAsStream(String resource, FileCache cache) throws IOException
	{
		debugLevel = cache.getLogLevel();
		if(resource.indexOf('%') >= 0)
		{
			try{
				resource = URLDecoder.decode(resource, "UTF-8");
			}catch (IllegalArgumentException e)
			{
				// resource contains % symbol instead of %25
			}catch (UnsupportedEncodingException e)
			{
			}
		}

		if(resource.startsWith("file:"))
		{
			try
			{
				int idx = Math.max(resource.indexOf('#'), resource.indexOf('?'));
				if(idx > 0)
				{
					resource = resource.substring(0, idx);
				}

				currentFile = new File(new URL(resource).getPath());
			}catch (MalformedURLException e)
			{
			}
		}else
		{
			File f = new File(resource);
			if(f.exists())
			{
				currentFile = f;
			}else
			{
				File parent = null;
				try
				{
					URL u = new URL(cache.base);
					parent = new File(u.getFile());
				}catch (Exception e)
				{
				}

				if(parent != null && !parent.isDirectory())
				{
					parent = parent.getParentFile();
				}

				currentFile = new File(parent, resource);
			}
		}

		// The MIME type comes from the decoded resource string, not from the resolved file.
		mime = Mime.getMimeFromPath(resource);

		log(LOG_CACHE, "opening " + currentFile.getAbsolutePath());
		// A directory gives a null stream, a null currentFile and the dir flag set.
		if(currentFile.isDirectory())
		{
			log(LOG_WARN, currentFile.getAbsolutePath() + " is a directory");
			currentFile = null;
			dir = true;
			return null;
		}
		FileInputStream is = new FileInputStream(currentFile);
		return new BufferedInputStream(is);
	}

	public File localFile()
	{
		return currentFile;
	}

	public boolean dontCache()
	{
		return true;
	}

	public void closeResourceStream()
	{
	}
}
