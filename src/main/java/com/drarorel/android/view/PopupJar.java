package com.drarorel.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.drarorel.android.cajviewercloud.R;

/**
 * Popup that holds a caller-built root view and places itself next to an anchor: below it when
 * there is room, otherwise above it, centred on the anchor and kept inside the screen. When the
 * root view has arrow_up/arrow_down children, the one pointing at the anchor is shown and moved
 * over the anchor's centre.
 * mWindow is public so callers can set its soft input mode, focus and outside touch before show.
 */
public class PopupJar {
	private Context mContext;
	public PopupWindow mWindow;
	private View mRootView;

	/**
	 * Also a PopupWindow.OnDismissListener, so the reader's PopupWindow listeners and these go
	 * through the same setter.
	 */
	public interface OnDismissListener extends PopupWindow.OnDismissListener {
		public void onDismiss();
	}

	public PopupJar(Context context) {
		mContext = context;
		mWindow = new PopupWindow(context);
		// Defaults; callers may change them through mWindow before show.
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		// PopupWindow needs a background drawable for outside touches and Back to dismiss it.
		// An empty one lets the root view's own background show.
		mWindow.setBackgroundDrawable(new BitmapDrawable());
	}

	public void setRootView(View root) {
		mRootView = root;
		mWindow.setContentView(root);
	}

	/**
	 * Called whenever the window goes away, by dismiss() or by an outside touch.
	 */
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	/**
	 * Shows the popup next to anchor.
	 */
	public void show(View anchor) {
		show(anchor, anchor);
	}

	/**
	 * Shows the popup next to anchor, using parent's window. For an anchor that sits in another
	 * window, such as a toolbar popup.
	 */
	public void show(View anchor, View parent) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1],
				location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
		show(parent, anchorRect);
	}

	/**
	 * Shows the popup next to anchorRect, given in screen coordinates, using parent's window.
	 */
	public void show(View parent, Rect anchorRect) {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		View arrowUp = mRootView.findViewById(R.id.arrow_up);
		View arrowDown = mRootView.findViewById(R.id.arrow_down);

		// The arrow that is hidden does not count in the measured height.
		boolean onTop = anchorRect.top > screenHeight - anchorRect.bottom;
		showArrow(arrowUp, !onTop);
		showArrow(arrowDown, onTop);

		mRootView.measure(
				View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
		int rootWidth = mRootView.getMeasuredWidth();
		int rootHeight = mRootView.getMeasuredHeight();

		// Centred on the anchor, then pushed back inside the screen.
		int xPos = anchorRect.centerX() - rootWidth / 2;
		if (xPos + rootWidth > screenWidth) {
			xPos = screenWidth - rootWidth;
		}
		if (xPos < 0) {
			xPos = 0;
		}

		int yPos;
		if (onTop) {
			yPos = anchorRect.top - rootHeight;
			if (yPos < 0) {
				// Not enough room above either: the popup takes the space above the anchor.
				yPos = 0;
				mWindow.setHeight(anchorRect.top);
			} else {
				mWindow.setHeight(LayoutParams.WRAP_CONTENT);
			}
		} else {
			yPos = anchorRect.bottom;
			if (yPos + rootHeight > screenHeight) {
				mWindow.setHeight(screenHeight - yPos);
			} else {
				mWindow.setHeight(LayoutParams.WRAP_CONTENT);
			}
		}
		mWindow.setWidth(LayoutParams.WRAP_CONTENT);

		View arrow = onTop ? arrowDown : arrowUp;
		if (arrow != null) {
			ViewGroup.LayoutParams p = arrow.getLayoutParams();
			if (p instanceof ViewGroup.MarginLayoutParams) {
				int arrowWidth = arrow.getMeasuredWidth();
				((ViewGroup.MarginLayoutParams) p).leftMargin =
						Math.max(0, anchorRect.centerX() - xPos - arrowWidth / 2);
				arrow.setLayoutParams(p);
			}
		}

		mWindow.showAtLocation(parent, Gravity.NO_GRAVITY, xPos, yPos);
	}

	/**
	 * Shows the popup with its top left corner at (x, y) in v's window.
	 */
	public void showAsPopupMenu(View v, int x, int y) {
		View arrowUp = mRootView.findViewById(R.id.arrow_up);
		View arrowDown = mRootView.findViewById(R.id.arrow_down);
		showArrow(arrowUp, false);
		showArrow(arrowDown, false);

		mWindow.setWidth(LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(LayoutParams.WRAP_CONTENT);
		mWindow.showAtLocation(v, Gravity.NO_GRAVITY, x, y);
	}

	private void showArrow(View arrow, boolean show) {
		if (arrow != null) {
			arrow.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
}
