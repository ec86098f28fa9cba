package com.drarorel.android.cajviewercloud;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Test helpers for the shell's screens: what they show, and the ways into them. */
public final class Screens {
	private Screens() {
	}

	/** MainActivity started with the intent (null: from the launcher), splash timer run out. */
	public static ActivityController<MainActivity> start(Intent intent) {
		stubserver.StubServer.start();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		AppRunner.idle(4000);
		return c;
	}

	/** The texts of the visible TextViews under v, one a line. */
	public static String texts(View v) {
		StringBuilder s = new StringBuilder();
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView)
			s.append(((TextView) v).getText()).append('\n');
		if (v.getVisibility() == View.VISIBLE && v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s.append(texts(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

	/** The showing dialog whose texts contain text, or null. */
	public static Dialog dialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text))
				return d;
		return null;
	}

	/** The latest started activity whose class or action is name, or null; it and those started after it are taken off. */
	public static Intent started(String name) {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (name.equals(i.getAction()) || i.getComponent() != null && name.equals(i.getComponent().getClassName()))
				return i;
		return null;
	}

	/** The LocalActivityManager id of the one child MainActivity shows. */
	public static String shownChild(MainActivity main) {
		String shown = null;
		for (String id : new String[] { "Home", "More Order", "MYFAVORITES", "SEARCH", "Personal", "Subscribe", "Setup" })
			if (AppRunner.child(main, id) != null
					&& AppRunner.child(main, id).getWindow().getDecorView().getVisibility() == View.VISIBLE)
				shown = shown == null ? id : shown + "+" + id;
		return shown;
	}

	/** The "my" page's state as a new process has it (a static an earlier test may have left at settings). */
	public static void resetMyPage() {
		ReflectionHelpers.setStaticField(PersonalActivity.class, "mViewStatusId", 0);
	}

	/** Settings, as the user opens it: the "my" tab, then its settings button. */
	public static SetupActivity openSetup(MainActivity main) {
		resetMyPage();
		main.findViewById(R.id.button_user).performClick();
		AppRunner.idle(300);
		AppRunner.child(main, "Personal").findViewById(R.id.btn_setup).performClick();
		AppRunner.idle(500);
		return AppRunner.child(main, "Setup");
	}
}
