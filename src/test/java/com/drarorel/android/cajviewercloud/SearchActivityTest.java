/*
 * Robolectric tests that drive the search tab of MainActivity end to end. Each test starts the
 * main screen through AppRunner and reaches SearchActivity through OnlineSteps. It then clicks
 * real views by id and reads the texts shown, checking the results drawn from the server's
 * answers. Many steps press back through onKeyDown to return to the entry page before the next
 * action, so the order of steps matters: each assertion reads whatever view the step before it
 * left showing. Some checks read static state such as UserData.mSearchHistoryList directly after
 * the UI has acted.
 */
package com.drarorel.android.cajviewercloud;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.CnkiServerDataSearchConditionSet;

import zxing.com.zxing.activity.CaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	/**
	 * Casts the view to TextView before reading it, so an id that belongs to another view type
	 * fails with ClassCastException rather than returning an empty string.
	 */
	private static String info(SearchActivity s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	/** The author field picked in its list, the words searched, the hits shown and kept in the history. */
	@Test
	public void searchByPickedFieldListsHitsAndKeepsHistory() {
		MainActivity main = AppRunner.startMain(true);
		SearchActivity s = OnlineSteps.searchTab(main);
		s.findViewById(R.id.search_type_list).performClick();
		// Entry 3 of the popup is the one the next assertion expects to show as 作者 on the type
		// button.
		OnlineSteps.pickInPopup(3);
		assertEquals("作者", info(s, R.id.search_type_list));
		// The search helper hands back the SearchActivity to use from here on, so s is reassigned
		// rather than reused.
		s = OnlineSteps.search(main, "张伟");
		assertEquals("共找到 1 条结果", info(s, R.id.search_info));
		ListView list = (ListView) s.findViewById(R.id.search_list_result);
		assertTrue(OnlineSteps.text(list.getChildAt(0)).contains("分布式数据库的一致性协议分析"));
		// With one search run, the term sits at index 0 both in the static history list and in the
		// adapter that feeds the input box's suggestions.
		assertEquals("张伟", UserData.mSearchHistoryList.get(0));
		assertEquals("张伟", ((android.widget.AutoCompleteTextView) s.findViewById(R.id.search_text_content)).getAdapter().getItem(0));
	}

	/** A document type browsed from the grid, the next page loaded as the list reaches its end; a later journal list links to its journal. */
	@Test
	public void browsedTypePagesAsListScrollsAndJournalLinkOpens() {
		MainActivity main = AppRunner.startMain(true);
		SearchActivity s = OnlineSteps.searchTab(main);
		GridView grid = (GridView) s.findViewById(R.id.gridview_searchtype);
		// Grid position 2, with id 2, is the type whose name shows as 硕士 on the spinner; its list
		// holds 3 hits.
		grid.performItemClick(null, 2, 2);
		AppRunner.idle(2000);
		assertEquals("硕士", info(s, R.id.search_type_select_spinner));
		assertEquals("共找到 3 条结果", info(s, R.id.search_info));
		// Back with a null event returns from the result list to the type grid, so the next grid
		// click reaches a visible grid.
		s.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		grid.performItemClick(null, 0, 0);
		AppRunner.idle(2000);
		ListView list = (ListView) s.findViewById(R.id.search_list_result);
		assertEquals("共找到 20 条结果", info(s, R.id.search_info));
		// The first page holds 10 of the 20 hits; moving the selection to row 9, the last loaded
		// row, loads the next page, so the count becomes 10 + 10 = 20.
		assertEquals(10, list.getCount());
		list.setSelection(9);
		AppRunner.idle(2000);
		assertEquals(20, list.getCount());
		s.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		grid.performItemClick(null, 1, 1);
		AppRunner.idle(2000);
		// The same ListView id now shows the journal list from grid position 1; the source
		// TextView in row 0 acts as the link to that journal.
		TextView source = (TextView) list.getChildAt(0).findViewById(R.id.search_source);
		source.performClick();
		AppRunner.idle(2000);
		View journal = s.findViewById(R.id.fragment_journal_view);
		assertEquals(View.VISIBLE, journal.getVisibility());
		// The journal page's title has to match the source text that was tapped.
		assertEquals(source.getText(), ((TextView) journal.findViewById(R.id.detail_journal_title)).getText());
	}

	/** A reference-book search run after going back still asks for the entry's text; after 高级检索 a plain search is a 文献 search again. */
	@Test
	public void referenceBookSearchAfterBackShowsEntryText() {
		MainActivity main = AppRunner.startMain(true);
		SearchActivity s = OnlineSteps.searchTab(main);
		((GridView) s.findViewById(R.id.gridview_searchtype)).performItemClick(null, 6, 6);
		// Grid position 6 picks the reference-book type; after back, a plain search keeps that
		// type, which is why the tapped entry is loaded as HTML into the WebView.
		AppRunner.idle(2000);
		s.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		s = OnlineSteps.search(main, "算法");
		OnlineSteps.tapRow((ListView) s.findViewById(R.id.search_list_result), "算法");
		WebView web = (WebView) s.findViewById(R.id.fragment_document_view).findViewById(R.id.referencebook_webview);
		// The WebView shadow keeps the last loadDataWithBaseURL call, so the check reads the HTML
		// handed over rather than a rendered page.
		assertTrue(Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<h3>算法</h3>"));
		// 高级检索 sets the type to 文献: a later plain search lists the authors
		s.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// Two back presses are used here, one for the opened entry and one for the result list,
		// before the advanced search button is reachable.
		s.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		s.findViewById(R.id.search_btn_senior).performClick();
		s.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		s = OnlineSteps.search(main, "一致性");
		// Row 0 now contains the author name, which the test takes as proof that the plain search
		// ran as a 文献 search again.
		assertTrue(OnlineSteps.text(((ListView) s.findViewById(R.id.search_list_result)).getChildAt(0)).contains("张伟"));
	}

	/** A new sort field orders the shown results; picking it again flips the direction. */
	@Test
	public void sortByCitedThenFlip() {
		MainActivity main = AppRunner.startMain(true);
		// An empty term still runs a search, and its shown list is what the sort then reorders.
		SearchActivity s = OnlineSteps.search(main, "");
		ListView list = (ListView) s.findViewById(R.id.search_list_result);
		s.findViewById(R.id.order_btn).performClick();
		OnlineSteps.pickInPopup(2);
		// Sort entry 2 orders by cited count; row 0 shows 58, the top of that order.
		assertEquals("58", ((TextView) list.getChildAt(0).findViewById(R.id.search_cited)).getText().toString());
		// Picking the same entry again reverses the order, so row 0 shows the other end, 0.
		OnlineSteps.pickInPopup(2);
		assertEquals("0", ((TextView) list.getChildAt(0).findViewById(R.id.search_cited)).getText().toString());
	}

	/** Advanced search with a row added and removed again; the filled rows make the query. */
	@Test
	public void seniorSearchWithAddedAndRemovedRow() {
		MainActivity main = AppRunner.startMain(true);
		SearchActivity s = OnlineSteps.searchTab(main);
		s.findViewById(R.id.search_btn_senior).performClick();
		ViewGroup rows = (ViewGroup) s.findViewById(R.id.list_conditions);
		// The advanced form opens with 3 condition rows.
		assertEquals(3, rows.getChildCount());
		((EditText) rows.getChildAt(0).findViewById(R.id.search_condition_content)).setText("数据");
		((EditText) rows.getChildAt(2).findViewById(R.id.search_condition_content)).setText("一致性");
		s.findViewById(R.id.search_senior_btn_add).performClick();
		assertEquals(4, rows.getChildCount());
		((EditText) rows.getChildAt(3).findViewById(R.id.search_condition_content)).setText("图像");
		s.findViewById(R.id.search_senior_btn_sub).performClick();
		// The sub button brings the count back from 4 to 3, while the text typed into row 0 is
		// still there.
		assertEquals(3, rows.getChildCount());
		assertEquals("数据", ((EditText) rows.getChildAt(0).findViewById(R.id.search_condition_content)).getText().toString());
		s.findViewById(R.id.search_senior_btn_search).performClick();
		AppRunner.idle(2000);
		// Rows 0 and 2 together match a single document, so the info line reports 1 hit.
		assertEquals("共找到 1 条结果", info(s, R.id.senior_search_info));
		ListView list = (ListView) s.findViewById(R.id.senior_search_list_result);
		assertTrue(OnlineSteps.text(list.getChildAt(0)).contains("分布式数据库的一致性协议分析"));
	}

	/** The advanced search saved under a name as a subscription; the same name again is refused. */
	@Test
	public void seniorSearchSavedAsSubscription() {
		MainActivity main = AppRunner.startMain(true);
		// The test logs in first because the saved search is read back from the account's
		// subscribe set.
		OnlineSteps.login(main);
		SearchActivity s = OnlineSteps.searchTab(main);
		s.findViewById(R.id.search_btn_senior).performClick();
		ViewGroup rows = (ViewGroup) s.findViewById(R.id.list_conditions);
		((EditText) rows.getChildAt(0).findViewById(R.id.search_condition_content)).setText("湿地");
		// The same name is submitted twice: the first save is kept, and the second must be refused
		// with the duplicate-name message.
		for (int k = 0; k < 2; k++) {
			s.findViewById(R.id.search_senior_btn_subscribe).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).setText("湿地订阅");
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppRunner.idle(1000);
		}
		CnkiServerDataSearchConditionSet saved = PersonalActivity.GetMyCnkiAccount().getSubscribeSet().findBySearchName("湿地订阅");
		// The stored filter is built from the row 0 text on the subject field.
		assertEquals("&filter=cnki:subject eq %E6%B9%BF%E5%9C%B0", saved.getFilter());
		assertEquals(s.getString(R.string.text_dup_name),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** After a search the scan button is back on the search tab; the scanner's article link opens the article. */
	@Test
	public void scanFromSearchTabOpensArticle() {
		MainActivity main = AppRunner.startMain(true);
		SearchActivity s = OnlineSteps.search(main, "数据");
		assertEquals(View.GONE, s.findViewById(R.id.search_scan).getVisibility());
		s.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// The scan button is hidden while results are shown and returns once back leaves the list.
		assertEquals(View.VISIBLE, s.findViewById(R.id.search_scan).getVisibility());
		while (Shadows.shadowOf(main).getNextStartedActivityForResult() != null);
		s.findViewById(R.id.search_scan).performClick();
		// The request is recorded on main, not on s.
		ShadowActivity.IntentForResult r = Shadows.shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), r.intent.getComponent().getClassName());
		Intent scanned = new Intent().putExtra("result", "http://api.docs.example/a?instanceid=journals:JSJS201504002");
		// The scanner's answer reaches s as RESULT_OK with a "result" extra holding a link whose
		// instanceid names the article.
		Shadows.shadowOf(s).receiveResult(r.intent, Activity.RESULT_OK, scanned);
		AppRunner.idle(3000);
		// The article opens in main's Home child, not in the search tab.
		View doc = AppRunner.child(main, "Home").findViewById(R.id.fragment_document_view);
		assertEquals("分布式数据库的一致性协议分析", ((TextView) doc.findViewById(R.id.detail_docment_title)).getText().toString());
	}
}
