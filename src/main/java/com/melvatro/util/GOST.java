package com.melvatro.util;

/**
 * Holder of the licence information the renderers consult.
 */
public class GOST {

	/**
	 * Stand-in for the licence check: it always refuses. The licence is invalid and allows
	 * nothing, so every output keeps its evaluation marks. There is no key and no setting that
	 * changes this.
	 */
	public static class Auth {
		public final boolean invalid = true;

		public boolean allowsPdfA1a() {
			return false;
		}

		public boolean allowsPdfA1b() {
			return false;
		}

		public boolean allowsRtf() {
			return false;
		}
	}
}
