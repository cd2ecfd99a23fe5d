/*
 * Raw Hashtable with int put and get that box keys and values; get returns 0 for an absent key.
 */
package com.melvatro.util;

import java.util.Hashtable;

public class IntHashtableTemporalImplement extends Hashtable {
	public void put(int k, int v) {
		put(new Integer(k), new Integer(v));
	}
	public int get(int k) {
		Integer i = (Integer)get(new Integer(k));
		return i != null ? i : 0;
	}
}
