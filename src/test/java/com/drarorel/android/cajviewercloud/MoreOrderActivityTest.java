/*
 * Robolectric tests of the "More Order" child of the main screen. They cover its first grid tile
 * ("my subscribe"): the login prompt when logged out, adding journal and search subscriptions,
 * running a search tile, and deleting tiles. They also check how logout and a subscription taken
 * on Home change the tile grid when More is entered again. Shared helpers such as dialog, login,
 * logout, layout, text, shown and back come from HomeActivityTest, and the tests leave the account
 * logged out.
 */
package com.drarorel.android.cajviewercloud;

import static com.drarorel.android.cajviewercloud.HomeActivityTest.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class MoreOrderActivityTest {

	/**
	 * Clicks the tab bar's More button and returns the child registered as "More Order". Calling
	 * it again re-enters that screen, which the tests use to check state after a logout or a
	 * change made on Home.
	 */
	private static Activity more(MainActivity main) {
		main.findViewById(R.id.button_more).performClick();
		AppRunner.idle(500);
		return AppRunner.child(main, "More Order");
	}

	/**
	 * The first order_grid item is used as "my subscribe". layout is called before the click
	 * because getChildAt only returns views once the grid has children, and again after it so the
	 * new screen's views can be read.
	 */
	private static void openMySubscribe(MainActivity main, Activity more) {
		GridView grid = (GridView) more.findViewById(R.id.order_grid);
		layout(main);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		AppRunner.idle(1000);
		layout(main);
	}

	/** The tile of the subscription with this name, or null. */
	private static View tile(MainActivity main, Activity more, String name) {
		layout(main);
		TextView t = text(more.findViewById(R.id.subscribe_grid), name);
		// The title TextView sits two levels below the grid item, so its grandparent is the tile
		// that the click, long press and delete_btn calls act on.
		return t == null ? null : (View) t.getParent().getParent();
	}

	private static View addTile(Activity more) {
		GridView grid = (GridView) more.findViewById(R.id.subscribe_grid);
		// The add tile is the last child of subscribe_grid. It holds the subscribe_journals and
		// subscribe_search buttons.
		return grid.getChildAt(grid.getChildCount() - 1);
	}

	@Test
	public void mySubscribeAsksForLoginFirstAndBackReturnsToTheGrid() {
		MainActivity main = AppRunner.startMain(true);
		// The login prompt only appears when nobody is logged in.
		if (PersonalActivity.GetMyCnkiAccount().isLogin1())
			logout(main); // left so by an earlier test
		Activity more = more(main);
		openMySubscribe(main, more);
		AlertDialog prompt = dialog();
		assertEquals(string(R.string.text_login_prompt), message(prompt));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // cancel
		AppRunner.idle(300);
		assertTrue(shown(more.findViewById(R.id.order_grid)));
		assertFalse(shown(more.findViewById(R.id.fragment_group)));

		login(main);
		openMySubscribe(main, more);
		assertTrue(shown(more.findViewById(R.id.subscribe_grid)));
		assertFalse(shown(more.findViewById(R.id.order_grid)));
		// While "my subscribe" is open the main tab bar is hidden, and one back restores both the
		// order grid and the tab bar.
		assertFalse(naviShown(main));
		back(main);
		assertTrue(shown(more.findViewById(R.id.order_grid)));
		assertTrue(naviShown(main));

		// logging out unwinds "my subscribe" from wherever it is
		openMySubscribe(main, more);
		// The journal-add view is opened first, so the logout below is tested from a screen nested
		// below the tile grid.
		addTile(more).findViewById(R.id.subscribe_journals).performClick();
		AppRunner.idle(300);
		assertTrue(shown(more.findViewById(R.id.journal_add)));
		logout(main);
		// Entering More again after the logout must show order_grid with fragment_group hidden.
		more(main);
		assertTrue(shown(more.findViewById(R.id.order_grid)));
		assertFalse(shown(more.findViewById(R.id.fragment_group)));
	}

	@Test
	public void mySubscribeAddsJournalsAndSearchesAndDeletesThem() {
		MainActivity main = AppRunner.startMain(true);
		login(main);
		Activity more = more(main);
		openMySubscribe(main, more);

		// a journal: search it, open it, subscribe
		addTile(more).findViewById(R.id.subscribe_journals).performClick();
		AppRunner.idle(300);
		((TextView) more.findViewById(R.id.search_edit)).setText("环境");
		more.findViewById(R.id.search_btn).performClick();
		AppRunner.idle(1500);
		layout(main);
		ListView journals = (ListView) more.findViewById(R.id.journals_list);
		// The first result row's title is checked, so this step depends on what the journal search
		// returns for the text typed above.
		assertEquals("环境科学通讯", ((TextView) journals.getChildAt(0).findViewById(R.id.journal_title)).getText().toString());
		journals.performItemClick(journals.getChildAt(0), 0, 0);
		AppRunner.idle(1500);
		TextView subscribe = (TextView) more.findViewById(R.id.detail_journal_subscribe);
		subscribe.performClick();
		// The button text switching to text_subscribe1 shows the subscription was taken.
		assertEquals(string(R.string.text_subscribe1), subscribe.getText().toString());
		back(main); // journal view
		back(main); // journal search
		// After two backs the grid is shown again, and the new journal tile is found by its title.
		assertNotNull(tile(main, more, "环境科学通讯"));

		// a search: a name and one condition, a preview, then finish
		addTile(more).findViewById(R.id.subscribe_search).performClick();
		AppRunner.idle(300);
		((TextView) more.findViewById(R.id.subscribe_name)).setText("首页测试检索");
		((TextView) more.findViewById(R.id.search_condition_content)).setText("学习");
		more.findViewById(R.id.search_senior_btn_search).performClick();
		AppRunner.idle(1500);
		// The preview writes its match count through text_count_formatter, and 4 is the count
		// expected for this condition.
		assertEquals(String.format(string(R.string.text_count_formatter), 4),
				((TextView) more.findViewById(R.id.subscribe_add_search_info)).getText().toString());
		more.findViewById(R.id.finish_btn).performClick();
		AppRunner.idle(500);
		View search = tile(main, more, "首页测试检索");
		assertNotNull(search);

		// a search tile runs its search
		GridView grid = (GridView) more.findViewById(R.id.subscribe_grid);
		// performItemClick needs the tile's position, which is taken from indexOfChild among the
		// grid's child views.
		grid.performItemClick(search, grid.indexOfChild(search), 0);
		AppRunner.idle(1500);
		assertEquals("首页测试检索", ((TextView) more.findViewById(R.id.subscribe_search_title)).getText().toString());
		assertTrue(shown(more.findViewById(R.id.subscribe_search_list_result)));
		back(main);

		// delete mode: a long press shows the delete buttons
		search = tile(main, more, "首页测试检索");
		// The grid's long-click listener is called directly. It puts the tiles into delete mode,
		// where each one shows its delete_btn.
		grid.getOnItemLongClickListener().onItemLongClick(grid, search, grid.indexOfChild(search), 0);
		AppRunner.idle(300);
		tile(main, more, "首页测试检索").findViewById(R.id.delete_btn).performClick();
		AppRunner.idle(300);
		tile(main, more, "环境科学通讯").findViewById(R.id.delete_btn).performClick();
		AppRunner.idle(300);
		// Both tiles are gone after their delete buttons are clicked. The logout at the end keeps
		// this login from reaching later tests.
		assertNull(tile(main, more, "首页测试检索"));
		assertNull(tile(main, more, "环境科学通讯"));
		logout(main);
	}

	@Test
	public void journalSubscribedFromHomeShowsWhenMoreIsEnteredAgain() {
		MainActivity main = AppRunner.startMain(true);
		login(main);
		Activity more = more(main);
		openMySubscribe(main, more);
		logout(main); // a new login brings a new subscription set
		login(main);
		openMySubscribe(main, more);
		// The fresh login starts without this journal's tile, so finding it later shows the
		// subscription taken on Home.
		assertNull(tile(main, more, "计算技术学报"));
		main.findViewById(R.id.button_home).performClick();
		AppRunner.idle(300);
		openJournal(main, "计算技术学报");
		// The subscribe button on the Home child's journal detail is clicked, and back returns to
		// Home before More is entered again.
		home(main).findViewById(R.id.detail_journal_subscribe).performClick();
		back(main);
		more(main);
		assertNotNull(tile(main, more, "计算技术学报"));
		View t = tile(main, more, "计算技术学报");
		GridView grid = (GridView) more.findViewById(R.id.subscribe_grid);
		// The tile is deleted again, so this subscription is not left on the account for later
		// tests.
		grid.getOnItemLongClickListener().onItemLongClick(grid, t, grid.indexOfChild(t), 0);
		AppRunner.idle(300);
		tile(main, more, "计算技术学报").findViewById(R.id.delete_btn).performClick();
		logout(main);
	}
}
