package com.drarorel.android.view;

/**
 * Row of segments of which one is chosen. Only its click callback is used: it reports the index
 * of the chosen segment.
 */
public class SegmentedButton {

	public interface OnClickListenerSegmentedButton {
		public void onClick(int index);
	}
}
