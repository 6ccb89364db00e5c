/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.transport;

/**
 * Measures the bytes read while framebuffer updates come in, over the time they take.
 */
public class BaudrateMeter {
	private long bytes, nanos, start;
	private boolean measuring;

	public synchronized void startMeasuringCycle() {
		measuring = true;
		start = System.nanoTime();
	}

	public synchronized void stopMeasuringCycle() {
		if (measuring) {
			nanos += System.nanoTime() - start;
			measuring = false;
		}
	}

	synchronized void count(int n) {
		if (measuring) {
			bytes += n;
		}
	}

	/** Kilobits a second, -1 before anything was measured. */
	public synchronized int kBPS() {
		return nanos == 0 ? -1 : (int) Math.min(Integer.MAX_VALUE, bytes * 8000000L / nanos);
	}
}
