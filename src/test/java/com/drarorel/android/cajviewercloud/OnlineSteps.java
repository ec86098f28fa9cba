package com.drarorel.android.cajviewercloud;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.drarorel.android.data.ServerAddr;
import com.drarorel.android.data.server.SyncUtilityTest;
import com.drarorel.android.util.Httputil;

/** Steps the search, subscription and document tests share. */
public final class OnlineSteps {
	public static final String USER = "online09";

	private OnlineSteps() {
	}

	/** Signs in as USER. */
	public static void login(MainActivity main) {
		login(main, USER, "pw0909");
	}

	/** Signs in on the Personal screen; the account is registered with the local server first. */
	public static void login(MainActivity main, String user, String password) {
		Httputil.httpPost(ServerAddr.URL_USER_TOKEN_CLOUD + "/users/register",
				"{\"username\":\"" + user + "\",\"password\":\"" + password + "\",\"email\":\"" + user + "@example.org\"}");
		PersonalActivity p = AppRunner.child(main, "Personal");
		((EditText) p.findViewById(R.id.user_name_text)).setText(user);
		((EditText) p.findViewById(R.id.user_pwd_text)).setText(password);
		p.findViewById(R.id.btn_login).performClick();
		AppRunner.idle(3000);
	}

	/** Writes n comments on the article TYPE:ID as another account of the local server. */
	public static void comment(String instance, int n) throws Exception {
		String[] a = instance.split(":");
		String t = SyncUtilityTest.otherDevice("commenter");
		for (int i = 0; i < n; i++)
			SyncUtilityTest.post("/comment/add", "usertoken", t, "typeid", a[0], "fileid", a[1], "score", "3", "content", "评论" + i);
	}

	/** Opens the Search tab and returns it. */
	public static SearchActivity searchTab(MainActivity main) {
		main.findViewById(R.id.button_search).performClick();
		AppRunner.idle(500);
		return AppRunner.child(main, "SEARCH");
	}

	/** Opens the Search tab, searches its current field for the words and returns the tab. */
	public static SearchActivity search(MainActivity main, String words) {
		SearchActivity s = searchTab(main);
		((EditText) s.findViewById(R.id.search_text_content)).setText(words);
		s.findViewById(R.id.search_btn_start).performClick();
		AppRunner.idle(2000);
		return s;
	}

	/** Taps the row of the list whose text holds the words (e.g. a title) and returns the row. */
	public static View tapRow(ListView list, String words) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (text(list.getChildAt(i)).contains(words)) {
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
				AppRunner.idle(1500);
				return list.getChildAt(i);
			}
		throw new AssertionError("no row with " + words);
	}

	/** Picks an entry of the popup list that is open now (MySpinner, order). */
	public static void pickInPopup(int position) {
		View v = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		AdapterView<?> list = (AdapterView<?>) v.findViewById(R.id.listView1);
		list.performItemClick(null, position, position);
		AppRunner.idle(1500);
	}

	/** The texts shown in a view and its children. */
	public static String text(View v) {
		if (v instanceof android.widget.TextView)
			return ((android.widget.TextView) v).getText().toString();
		StringBuilder s = new StringBuilder();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				if (((android.view.ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE)
					s.append(text(((android.view.ViewGroup) v).getChildAt(i))).append('\n');
		return s.toString();
	}
}
