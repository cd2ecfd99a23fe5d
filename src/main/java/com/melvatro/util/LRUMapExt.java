/*
 * LRUMap with volume fields: maxVolume defaults to -1, and updateCurrentVolume replaces
 * currentVolume rather than adding to it.
 */
package com.melvatro.util;

public class LRUMapExt extends LRUMap {
	protected long maxVolume = -1;  
	protected long currentVolume = 0;

	public LRUMapExt() {
		this(100, -1);
	}
	
	public LRUMapExt(int size) {
		super(size);
	}
	
	public LRUMapExt(int size, long volume) {
		super(size);
		this.maxVolume = volume;
	}
	
	public void updateCurrentVolume(long vol) {
		currentVolume = vol;
	}
	
}
