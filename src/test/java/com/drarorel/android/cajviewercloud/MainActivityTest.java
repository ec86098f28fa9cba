/*
 * Robolectric tests that start the main screen with the home tab shown or hidden, then check the
 * tab bar, which child screens' windows are visible, and whether column 0 of TableLayout1 is
 * collapsed.
 */
package com.drarorel.android.cajviewercloud;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.TableLayout;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Reads the decor view visibility of the child activity registered under this name, so a child
	 * that exists but is hidden gives false.
	 */
	private static boolean shown(MainActivity main, String child) {
		return AppRunner.child(main, child).getWindow().getDecorView().getVisibility() == View.VISIBLE;
	}

	@Test
	public void startShowsTabBarAndHome() {
		MainActivity main = AppRunner.startMain(true);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_navi_layout).getVisibility());
		assertTrue(shown(main, "Home"));
		assertFalse(shown(main, "MYFAVORITES"));
		assertFalse(shown(main, "Personal"));
		assertFalse(((TableLayout) main.findViewById(R.id.TableLayout1)).isColumnCollapsed(0));
	}

	@Test
	public void startShowsBookshelfWhenHomeIsHidden() {
		MainActivity main = AppRunner.startMain(false);
		assertFalse(shown(main, "Home"));
		assertTrue(shown(main, "MYFAVORITES"));
		assertTrue(((TableLayout) main.findViewById(R.id.TableLayout1)).isColumnCollapsed(0));
	}
}
