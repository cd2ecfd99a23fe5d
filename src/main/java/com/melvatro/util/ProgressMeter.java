/*
 * Turns numbered pipeline events passed to update into a 0-100 percentage and forwards them to a
 * wrapped ProgressListener with elapsed milliseconds and a ms-per-percent rate. Fixed IDs jump to
 * phase marks, ID 20 creeps by one up to 60 and ID 40 adds subStepDelta, so setSubSteps must be
 * called before rendering steps are reported. Its own progressUpdate ignores calls.
 */
package com.melvatro.util;

import com.melvatro.ProgressListener;

public class ProgressMeter implements ProgressListener {
	private ProgressListener listener;
	private float progress = 0;
	private float subStepDelta;
	private long startTime;
	private int lastID = -1,
			lastProgressState = -1;
	private final static int htmlReadPhase = 1;
	private final static int htmlParsedPhase = 25;
	private final static int htmlRendererTreeBuiltPhase = 30;
	private final static int htmlLayoutDonePhase = 60;
	private final static int pageBreaksAlignedPhase = 69;
	private final static int docRenderedPhase = 94;
	private final static int docWrittenPhase = 100;
	private final static int rtfPrerenderedPhase = 69;
	
	public ProgressMeter(ProgressListener listener) {
		startTime = System.currentTimeMillis();
		this.listener = listener;
	}
	
	public void progressUpdate(int messageID, int progress, String message, long msec) {
		// do nothing
	}

	public void update(int ID, String message) {
		if (listener == null) {
			return;
		}
		if (message == null) {
			message = "";
		}
		switch (ID) {
			case 0: {
				// ID 0 is passed on with 0% and no timing, and leaves progress and the last-state
				// tracking unchanged.
				listener.progressUpdate(ID, 0, message, 0L);
				return;
			}
			case 5: {
				progress = htmlReadPhase;
				break;
			}
			case 10: {
				progress = htmlParsedPhase;
				break;
			}
			case 15: {
				progress = htmlRendererTreeBuiltPhase;
				break;
			}
			case 20: {
				// Each layout tick adds 1, so from 30 after ID 15 it takes 30 ticks to reach 60,
				// then stops.
				if (progress < htmlLayoutDonePhase) {
					++progress;
				}
				break;
			}
			case 25: {
				progress = htmlLayoutDonePhase;
				break;
			}
			case 30: {
				progress = pageBreaksAlignedPhase;
				break;
			}
			case 40:
				// With setSubSteps(25) each call adds (94-69)/25 = 1; before any setSubSteps the
				// delta is 0.
				progress += subStepDelta;
				break;
			case 45: {
				progress = docRenderedPhase;
				break;
			}
			case 50: {
				progress = docWrittenPhase;
				long lat = System.currentTimeMillis() - startTime;
				float rate = progress > 0? lat/progress: 0;
				// The final event is always sent, with rate = elapsed / 100; replace turns a
				// locale comma decimal into a dot.
				listener.progressUpdate(ID, 100, message + " (rate: " + String.format("%.2f", rate).replace(',', '.') + " ms/%)", lat);
				return;
			}
			case 55: {
				progress = rtfPrerenderedPhase;
				break;
			}
			default:
		}
		long lat = System.currentTimeMillis() - startTime;
		float rate = progress > 0? lat/progress: 0;
		// Unknown IDs keep the current progress; a call is forwarded only if the integer
		// percentage or the ID differs from the last one, so repeated ticks at 60 are dropped.
		if (lastProgressState != (int)progress || lastID != ID) {
			listener.progressUpdate(ID, (int)progress, message
						+ " (rate: " + String.format("%.2f", rate).replace(',', '.') + " ms/%)", lat);
		}
		lastProgressState = (int)progress;
		lastID = ID;
	}

	public void setSubSteps(int steps) {
		// Counts below 1 become 1, so steps of 0 give a delta of the full 25.
		int subSteps = Math.max(1, steps);
		subStepDelta = (float)(docRenderedPhase - pageBreaksAlignedPhase)/subSteps;
	}
}
