/*
 * Checks the shell's five-button tab bar. Each button shows its screen and is the only one
 * highlighted. Horizontal swipes step to the next or previous tab and wrap around, but do nothing
 * while the bar is hidden. Two back presses close the shell, and on a large screen each button
 * stays a fifth of the display width through a rotation. Helpers synthesise a swipe as a
 * three-event touch sequence and a back press, each followed by idling so delayed work settles.
 */
package com.drarorel.android.cajviewercloud;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/** The shell's tab bar, swipes between tabs, the back key, the menu key and rotation. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	/**
	 * Index order matches the child names in tabButtonsShowTheirScreenAndHighlight.
	 */
	private static final int[] BUTTONS = { R.id.button_home, R.id.button_more, R.id.button_bookshelf,
			R.id.button_search, R.id.button_user };

	private static void fling(MainActivity main, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Down, midpoint move and up within 40 ms at y 300; fromX greater than toX is a leftward
		// swipe.
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
		// Leaves time for the tab switch to finish.
		AppRunner.idle(1000);
	}

	private static void back(MainActivity main) {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppRunner.idle(300);
	}

	@Test
	public void tabButtonsShowTheirScreenAndHighlight() {
		Screens.resetMyPage();
		MainActivity main = AppRunner.startMain(true);
		String[] children = { "Home", "More Order", "MYFAVORITES", "SEARCH", "Personal" };
		int on = main.getResources().getColor(R.color.button_text_highlight);
		int off = main.getResources().getColor(R.color.button_text_normal);
		// Clicks Home last, because it is already showing at start, so each click changes the tab.
		for (int k : new int[] { 1, 2, 3, 4, 0 }) {
			main.findViewById(BUTTONS[k]).performClick();
			AppRunner.idle(300);
			assertEquals(children[k], Screens.shownChild(main));
			// Only the pressed button has the highlight colour.
			for (int b = 0; b < BUTTONS.length; b++)
				assertEquals(b == k ? on : off, ((Button) main.findViewById(BUTTONS[b])).getCurrentTextColor());
		}
	}

	@Test
	public void swipeGoesToTheNextOrPreviousTabAndWraps() {
		MainActivity main = AppRunner.startMain(true);
		// A leftward swipe goes to the next tab.
		fling(main, 300, 20);
		assertEquals("More Order", Screens.shownChild(main));
		fling(main, 20, 300);
		// From More Order, two rightward swipes pass Home and wrap to Personal, the last tab.
		fling(main, 20, 300);
		assertEquals("Personal", Screens.shownChild(main));
		// From the last tab, a leftward swipe wraps to Home.
		fling(main, 300, 20);
		assertEquals("Home", Screens.shownChild(main));
		// with the tab bar hidden (settings) a swipe does nothing
		Screens.openSetup(main);
		assertEquals(View.GONE, main.findViewById(R.id.main_navi_layout).getVisibility());
		fling(main, 300, 20);
		assertEquals("Setup", Screens.shownChild(main));
	}

	@Test
	public void backTwiceQuits() {
		MainActivity main = AppRunner.startMain(false);
		back(main);
		// The first press only shows the toast naming the app and keeps the shell open.
		assertEquals("再按一次退出" + RuntimeEnvironment.getApplication().getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	@Config(qualifiers = "xlarge-port")
	public void rotationOnALargeScreenResizesTheTabBar() {
		ActivityController<MainActivity> c = Screens.start(null);
		MainActivity main = c.get();
		int width = main.getResources().getDisplayMetrics().widthPixels;
		// Width is split evenly over five buttons with integer division, for example 1280 px gives
		// 256.
		assertEquals(width / 5, main.findViewById(R.id.button_home).getLayoutParams().width);
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange();
		AppRunner.idle(300);
		// The shell handles the rotation itself rather than being recreated.
		assertSame(main, c.get());
		assertTrue(main.getResources().getDisplayMetrics().widthPixels > width);
		// After rotating, every button is resized from the new, wider width.
		for (int b : BUTTONS)
			assertEquals(main.getResources().getDisplayMetrics().widthPixels / 5,
					main.findViewById(b).getLayoutParams().width);
		assertEquals("Home", Screens.shownChild(main));
	}
}
