/*
 * A translate animation that also keeps a reference to the TiledView it was built for.
 */
package com.drarorel.android.pageview;

import android.view.animation.TranslateAnimation;

public class MyTranslateAnimation extends TranslateAnimation {
	TiledView view;
	public MyTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, TiledView _view)
	{
		super(fromXDelta, toXDelta, fromYDelta, toYDelta);
		view = _view;
	}
}
