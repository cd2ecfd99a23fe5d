/*
 * Holds one FileCache reference behind package-private get and set methods.
 */
package org.wellarel.melvatro;

import com.melvatro.cache.FileCache;

public class PD4Cache {
	
	private FileCache cache;
	
	void setCache(FileCache cache) {
		this.cache = cache;
	}
	
	FileCache getCache() {
		return cache;
	}
}
