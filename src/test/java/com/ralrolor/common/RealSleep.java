package com.ralrolor.common;

import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's SystemClock.sleep only moves its clock on, so the app's InvalidateThread loop
 * (sleep 1.5 s, post) would flood the main looper; off the main thread it sleeps for real here.
 * Registered for all tests in robolectric.properties.
 */
@Implements(android.os.SystemClock.class)
public class RealSleep extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			ShadowPausedSystemClock.sleep(millis);
		} else {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
