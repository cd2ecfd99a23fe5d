/*
 * Carries the outcome of a render step: done or failed flags, a page-break request with the y
 * position to continue from, a required width, or a new-row request. Page-break constructors also
 * write that continue position into the Context's pageBreakPosition.
 */
package com.melvatro.html.doc.render.to;

public class RStatus {
	public static final RStatus OK	  	= new RStatus();
	public static final RStatus DONE    = new RStatus(true, false);
	public static final RStatus FAILED  = new RStatus(false, true);

	public boolean done;
	public boolean failure;
	public int needNewPages;
	public int continueFrom;
	public float requiredWidth;
	public boolean needNewRow;

	/* Plain Status */
	public RStatus()	  		  { }
	public RStatus(boolean done, boolean failed) {
		this.done = done; failure = failed;
	}

	/* Page Break Status */
	public RStatus(Context ctx) {
		needNewPages = 1;
		// Each term is truncated to int on its own before adding, so 1000.7 and 842.5 give 1842.
		continueFrom = (int)ctx.pageTopY + (int)ctx.getPageHeight();
		ctx.pageBreakPosition = continueFrom;
	}
	public RStatus(int pagesRequired, Context ctx) {
		this(pagesRequired, ctx, 0);
	}
	public RStatus(int pagesRequired, Context ctx, int jumpTo) {
		needNewPages = pagesRequired;
		continueFrom = jumpTo;
		ctx.pageBreakPosition = continueFrom;
	}
	public RStatus(int continueAt) {
		continueFrom = continueAt;
	}
	public RStatus(int continueAt, boolean needNewRow) {
		this(continueAt);
		this.needNewRow = needNewRow;
	}

	public RStatus(float requiredWidth) {
		this.requiredWidth = requiredWidth;
	}

	/**
	 * Only the shared OK instance prints "OK"; a separately built default status prints its
	 * fields.
	 */
	public String toString() {
		return this == OK ? "OK" : "continueFrom: " + continueFrom + ", requiredWidth: " + requiredWidth
				+ ", needNewRow: " + needNewRow;
	}
}
