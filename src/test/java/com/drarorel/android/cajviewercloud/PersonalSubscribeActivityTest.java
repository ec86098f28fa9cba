/*
 * Robolectric tests of the subscription lists opened from the Personal screen, driven through a
 * MainActivity started with startMain(true) and signed in through OnlineSteps. Each test opens the
 * journal or search list with a Personal button, then adds, refreshes, edits or deletes entries
 * through the UI. It checks row texts, counts and the account's subscribe set. One test reads the
 * saved subscriptions back from the server and decodes them. Tests share the server's and the
 * static account's state, so open backs out of a list left showing, and some tests log out at
 * their end.
 */
package com.drarorel.android.cajviewercloud;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarorel.android.data.ServerAddr;
import com.drarorel.android.data.server.Journal;
import com.drarorel.android.util.Httputil;

@RunWith(RobolectricTestRunner.class)
public class PersonalSubscribeActivityTest {

	/** Signs in and opens a list of the Personal tab (left first when a subscription list is still shown). */
	private static PersonalSubscribeActivity open(MainActivity main, int button) {
		OnlineSteps.login(main);
		PersonalSubscribeActivity shown = AppRunner.child(main, "Subscribe");
		if (shown != null && shown.getWindow().getDecorView().getVisibility() == View.VISIBLE) {
			main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			AppRunner.idle(500);
		}
		// The Subscribe child is looked up only after the click and the 1500 ms idle have brought
		// the list up.
		AppRunner.child(main, "Personal").findViewById(button).performClick();
		AppRunner.idle(1500);
		return AppRunner.child(main, "Subscribe");
	}

	/**
	 * Accepts the latest alert, which in these tests is the delete confirmation, then idles 1000
	 * ms.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle(1000);
	}

	/** A journal found by its name and subscribed; listed, refreshed, then deleted. */
	@Test
	public void journalFoundSubscribedListedAndDeleted() {
		MainActivity main = AppRunner.startMain(true);
		PersonalSubscribeActivity ps = open(main, R.id.journal_subscribe);
		// Add opens the journal search. A search by name finds one result.
		ps.findViewById(R.id.add_btn).performClick();
		((EditText) ps.findViewById(R.id.search_edit)).setText("环境");
		ps.findViewById(R.id.search_btn).performClick();
		AppRunner.idle(2000);
		assertEquals("共找到 1 条结果", ((TextView) ps.findViewById(R.id.search_info)).getText().toString());
		// Tapping the found journal opens its detail, whose subscribe button adds it.
		OnlineSteps.tapRow((ListView) ps.findViewById(R.id.journals_list), "环境科学通讯");
		View journal = ps.findViewById(R.id.fragment_journal_view);
		journal.findViewById(R.id.detail_journal_subscribe).performClick();
		AppRunner.idle(500);
		// Two back presses leave the detail and then the search, returning to the subscribed
		// journals list.
		ps.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		ps.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		AppRunner.idle(500);
		ListView list = (ListView) ps.findViewById(R.id.jouranls_listview_result);
		assertEquals(View.VISIBLE, ps.findViewById(R.id.subscribe_journals_view).getVisibility());
		list.setSelection(0); // the newest row, at the top, may be scrolled off by earlier subscriptions
		// Refresh fills each row with the journal's details, checked here by the organiser label.
		ps.findViewById(R.id.journal_refresh).performClick();
		AppRunner.idle(2000);
		View row = null;
		for (int i = 0; i < list.getChildCount(); i++)
			if (OnlineSteps.text(list.getChildAt(i)).contains("环境科学通讯"))
				row = list.getChildAt(i);
		assertTrue(OnlineSteps.text(row).contains("主办单位: "));
		// The count is taken before deleting, so the removal shows as one row fewer.
		int n = list.getCount();
		row.findViewById(R.id.journal_delete).performClick();
		confirm();
		assertEquals(n - 1, list.getCount());
		assertFalse(OnlineSteps.text(list).contains("环境科学通讯"));
		// The account's subscribe set loses the journal too, not only the list.
		assertNull(PersonalActivity.GetMyCnkiAccount().getSubscribeSet().findByJournalName("环境科学通讯"));
	}

	/** A journal subscribed from an article's detail is listed with its description. */
	@Test
	public void journalSubscribedFromArticleListedWithDescription() {
		MainActivity main = AppRunner.startMain(true);
		PersonalSubscribeActivity ps = open(main, R.id.journal_subscribe);
		// Subscribes from an article's detail in search, then reopens the journal list from
		// Personal to see the new row.
		SearchActivity s = OnlineSteps.search(main, "机器学习");
		OnlineSteps.tapRow((ListView) s.findViewById(R.id.search_list_result), "机器学习在推荐系统中的应用");
		s.findViewById(R.id.fragment_document_view).findViewById(R.id.detail_subscribe).performClick();
		AppRunner.idle(1500);
		AppRunner.child(main, "Personal").findViewById(R.id.journal_subscribe).performClick();
		AppRunner.idle(1500);
		assertTrue(OnlineSteps.text(ps.findViewById(R.id.jouranls_listview_result)).contains("主办单位: 南川信息学会"));
	}

	/** A new account starts with the shipped subscriptions, a journal and a search that finds articles. */
	@Test
	public void newAccountStartsWithDefaultSubscriptions() {
		MainActivity main = AppRunner.startMain(true);
		PersonalActivity p = AppRunner.child(main, "Personal");
		// isLogin1 being true means an earlier test left someone signed in. Logging out first lets
		// fresh14 come in as a new account.
		if (PersonalActivity.GetMyCnkiAccount().isLogin1())
			p.findViewById(R.id.user_logout).performClick(); // left so by an earlier test
		OnlineSteps.login(main, "fresh14", "pw1414");
		p.findViewById(R.id.journal_subscribe).performClick();
		AppRunner.idle(1500);
		PersonalSubscribeActivity ps = AppRunner.child(main, "Subscribe");
		// A default journal is listed without having been added.
		assertTrue(OnlineSteps.text(ps.findViewById(R.id.jouranls_listview_result)).contains("医学研究杂志"));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		AppRunner.idle(500);
		p.findViewById(R.id.search_subscribe).performClick();
		AppRunner.idle(1500);
		OnlineSteps.tapRow((ListView) ps.findViewById(R.id.search_list_result), "信息检索");
		// Opening the default search subscription runs it, and it reports three results.
		assertEquals("共找到 3 条结果", ((TextView) ps.findViewById(R.id.subscribe_search_info)).getText().toString());
		ps.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// Logs out at the end so later tests do not start signed in as this account.
		p.findViewById(R.id.user_logout).performClick();
		AppRunner.idle(1000);
	}

	/** A search subscription added, run, edited (and sent), kept over signing in again, deleted. */
	@Test
	public void searchSubscriptionAddedRunEditedAndDeleted() throws Exception {
		MainActivity main = AppRunner.startMain(true);
		PersonalSubscribeActivity ps = open(main, R.id.search_subscribe);
		ps.findViewById(R.id.add_btn).performClick();
		AppRunner.idle(500);
		// The condition rows group is kept; the modify step below writes into the same group.
		ViewGroup rows = (ViewGroup) ps.findViewById(R.id.list_conditions);
		((EditText) rows.getChildAt(0).findViewById(R.id.search_condition_content)).setText("数据");
		((EditText) ps.findViewById(R.id.subscribe_name)).setText("数据检索");
		// Searching with one condition and a name shows nine results before anything is saved.
		ps.findViewById(R.id.search_senior_btn_search).performClick();
		AppRunner.idle(2000);
		assertEquals("共找到 9 条结果", ((TextView) ps.findViewById(R.id.subscribe_add_search_info)).getText().toString());
		// Finish saves the subscription. Tapping its row shows the result count and its condition
		// text.
		ps.findViewById(R.id.finish_btn).performClick();
		AppRunner.idle(1500);
		ListView list = (ListView) ps.findViewById(R.id.search_list_result);
		View row = OnlineSteps.tapRow(list, "数据检索");
		assertTrue(((TextView) ps.findViewById(R.id.subscribe_search_info)).getText().toString().startsWith("共找到"));
		assertEquals("主题:数据", ((TextView) ps.findViewById(R.id.subscribe_search_content)).getText().toString());
		ps.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// Modify reopens the form, and only the condition content is changed before finishing
		// again.
		row.findViewById(R.id.subscribe_modify).performClick();
		AppRunner.idle(500);
		((EditText) rows.getChildAt(0).findViewById(R.id.search_condition_content)).setText("一致性");
		ps.findViewById(R.id.finish_btn).performClick();
		AppRunner.idle(2500);
		assertTrue(OnlineSteps.text(list).contains("主题:一致性"));
		ps.findViewById(R.id.add_btn).performClick(); // the next one starts without the last name
		AppRunner.idle(500);
		assertEquals("", ((EditText) ps.findViewById(R.id.subscribe_name)).getText().toString());
		ps.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// Reads the stored subscriptions from the server with the current token. The first
		// record's classxml is Base64, decoded to check that the edited condition was sent.
		JSONObject get = new JSONObject("{\"name\":\"subscribe\",\"time\":\"\",\"classxml\":\"\"}")
				.put("usertoken", MainActivity.GetSyncUtility().getToken());
		JSONObject sent = (JSONObject) Httputil.httpPost(ServerAddr.URL_USER_TOKEN_CLOUD + "/info/get", get.toString()).nextValue();
		String xml = new String(Base64.decode(sent.getJSONArray("data").getJSONObject(0).getString("classxml"), Base64.NO_WRAP), "UTF-8");
		assertTrue(xml, xml.contains("<conditions><condition><field>cnki:subject</field><operator>=</operator><relation>and</relation><value>一致性</value>"));
		// Logging out and opening the list again, which signs in anew, shows the edit kept with
		// the account.
		AppRunner.child(main, "Personal").findViewById(R.id.user_logout).performClick();
		AppRunner.idle(1000);
		ps = open(main, R.id.search_subscribe);
		assertTrue(OnlineSteps.text(list).contains("数据检索\n主题:一致性"));
		// Presses delete on each row holding the name, and confirm then accepts the dialog.
		for (int i = 0; i < list.getChildCount(); i++)
			if (OnlineSteps.text(list.getChildAt(i)).contains("数据检索"))
				list.getChildAt(i).findViewById(R.id.subscribe_delete).performClick();
		confirm();
		assertFalse(OnlineSteps.text(list).contains("数据检索"));
	}

	/** The open list shows the signed-in account's subscriptions, not those of the account before. */
	@Test
	public void listFollowsTheAccountSignedIn() {
		MainActivity main = AppRunner.startMain(true);
		PersonalActivity p = AppRunner.child(main, "Personal");
		OnlineSteps.login(main, "subs14one", "pw1414");
		// Puts a journal straight into the first account's subscribe set and refreshes the list,
		// without the UI.
		Journal j = new Journal("计算技术学报");
		j.setInstance("jsjs");
		PersonalActivity.GetMyCnkiAccount().getSubscribeSet().add(j, true); // as a journal's subscribe button does
		PersonalSubscribeActivity.RefreshJournalList();
		p.findViewById(R.id.journal_subscribe).performClick();
		AppRunner.idle(1500);
		PersonalSubscribeActivity ps = AppRunner.child(main, "Subscribe");
		ListView list = (ListView) ps.findViewById(R.id.jouranls_listview_result);
		assertTrue(OnlineSteps.text(list).contains("计算技术学报"));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		AppRunner.idle(500);
		p.findViewById(R.id.user_logout).performClick();
		AppRunner.idle(1000);
		// After logging out and in as a second account, the same list no longer holds that
		// journal.
		OnlineSteps.login(main, "subs14two", "pw1414");
		p.findViewById(R.id.journal_subscribe).performClick();
		AppRunner.idle(1500);
		assertFalse(OnlineSteps.text(list).contains("计算技术学报"));
	}
}
