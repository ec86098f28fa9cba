package com.drarorel.android.cajviewercloud;

import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.content.Context;
import android.view.View;
import android.widget.TableLayout;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void server() {
		stubserver.StubServer.start();
	}

	private MainActivity start(boolean homeVisible) {
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putBoolean("HomeVisible", homeVisible).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		return main;
	}

	private static boolean shown(MainActivity main, String child) {
		return main.getLocalActivityManager().getActivity(child).getWindow().getDecorView()
				.getVisibility() == View.VISIBLE;
	}

	@Test
	public void startShowsTabBarAndHome() {
		MainActivity main = start(true);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_navi_layout).getVisibility());
		assertTrue(shown(main, "Home"));
		assertFalse(shown(main, "MYFAVORITES"));
		assertFalse(shown(main, "Personal"));
		assertFalse(((TableLayout) main.findViewById(R.id.TableLayout1)).isColumnCollapsed(0));
	}

	@Test
	public void startShowsBookshelfWhenHomeIsHidden() {
		MainActivity main = start(false);
		assertFalse(shown(main, "Home"));
		assertTrue(shown(main, "MYFAVORITES"));
		assertTrue(((TableLayout) main.findViewById(R.id.TableLayout1)).isColumnCollapsed(0));
	}
}
