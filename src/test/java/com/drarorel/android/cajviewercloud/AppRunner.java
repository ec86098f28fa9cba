package com.drarorel.android.cajviewercloud;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Context;

/** Test set-up: the local server, and the program started as Android starts it. */
public final class AppRunner {
	private AppRunner() {
	}

	/** Starts the local server (once per JVM), then MainActivity with its splash timer run out. */
	public static MainActivity startMain(boolean homeVisible) {
		stubserver.StubServer.start();
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putBoolean("HomeVisible", homeVisible).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(4000);
		return main;
	}

	/** A child activity that MainActivity hosts ("Home", "MYFAVORITES", "Personal", "SEARCH", ...). */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public static <T extends Activity> T child(MainActivity main, String id) {
		return (T) main.getLocalActivityManager().getActivity(id);
	}

	/** Runs the main looper for the given time, with the background work it waits for. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}
}
