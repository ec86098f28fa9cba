package com.drarorel.android.util;

/**
 * Held by the reader as mTimeCtrl; nothing uses it yet.
 */
public class IntervalLimit {
	public IntervalLimit() {
	}
}
