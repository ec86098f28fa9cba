/*
 * Drives the article detail view end to end under Robolectric. Each test starts the main screen
 * through AppRunner and usually signs in through OnlineSteps. It then searches and taps a result
 * so the search tab shows the detail, clicks its buttons, and checks labels, toasts, dialogs,
 * stored account and bookshelf state, and the intents the app starts. Account, subscription and
 * bookshelf state is read back through static accessors on PersonalActivity and MyFavorites.
 * Robolectric records started activities without running them, so screens the app opens in their
 * own activity are built by hand from the recorded intent.
 */
package com.drarorel.android.customwidget;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.AppRunner;
import com.drarorel.android.cajviewercloud.DetailDocumentActivity;
import com.drarorel.android.cajviewercloud.FragmentLoadActivity;
import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.MyFavorites;
import com.drarorel.android.cajviewercloud.OnlineSteps;
import com.drarorel.android.cajviewercloud.PersonalActivity;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.cajviewercloud.SearchActivity;
import com.drarorel.android.data.BooksManager;

@RunWith(RobolectricTestRunner.class)
public class DocumentViewFragmentTest {

	/** An article of the search results opened in the search tab's detail view. */
	private static View open(MainActivity main, String words, String title) {
		// The detail container is looked up in the SearchActivity the search returns, so later
		// clicks act on views inside that one screen. Its visibility is not checked here.
		SearchActivity s = OnlineSteps.search(main, words);
		OnlineSteps.tapRow((ListView) s.findViewById(R.id.search_list_result), title);
		return s.findViewById(R.id.fragment_document_view);
	}

	private static String text(View v, int id) {
		// Casts without checking, so the id must name a TextView inside v.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The bookshelf row (holding a detail button) that shows the title. */
	private static View row(View v, String title) {
		// A match needs all three conditions: a parent that is a list, a detail button inside, and
		// the title within the text OnlineSteps.text gathers from the view.
		if (v.getParent() instanceof AbsListView && v.findViewById(R.id.btn_detail) != null
				&& OnlineSteps.text(v).contains(title))
			return v;
		// Otherwise the children are searched depth first and the first match in child order wins.
		// A view that is not a ViewGroup ends the loop at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = row(((ViewGroup) v).getChildAt(i), title);
			if (r != null)
				return r;
		}
		// Returns null when no row under v shows the title, so a caller that clicks on the result
		// would throw.
		return null;
	}

	private static ShadowApplication app() {
		// The application's shadow records the intents of activities the app starts;
		// getNextStartedActivity pops them one at a time.
		return Shadows.shadowOf(RuntimeEnvironment.getApplication());
	}

	/** The article's detail, its journal subscribed from there, back to the results. */
	@Test
	public void detailShowsArticleAndSubscribesItsJournal() {
		MainActivity main = AppRunner.startMain(true);
		OnlineSteps.login(main);
		View doc = open(main, "图像", "基于深度学习的图像检索方法研究");
		assertEquals(View.VISIBLE, doc.getVisibility());
		assertEquals("计算技术学报", text(doc, R.id.source));
		assertEquals("王明,李华", text(doc, R.id.creator));
		assertEquals("TP391.4", text(doc, R.id.clccode));
		assertEquals("出版年期：2015年第04期", text(doc, R.id.supplement));
		assertTrue(text(doc, R.id.description).trim().startsWith("图像检索是信息检索"));
		// Subscribing is checked in two places: the button's label changes, and the signed-in
		// account's subscription set now holds the journal under its name.
		doc.findViewById(R.id.detail_subscribe).performClick();
		assertEquals("已订阅", text(doc, R.id.detail_subscribe));
		assertNotNull(PersonalActivity.GetMyCnkiAccount().getSubscribeSet().findByJournalName("计算技术学报"));
		// Back hides the detail view but stays in the same screen.
		doc.findViewById(R.id.btn_back).performClick();
		assertEquals(View.GONE, doc.getVisibility());
	}

	/** Favourite, download of a free article, and the fee prompt of a priced one (unpaid). */
	@Test
	public void favouriteDownloadAndFeePrompt() {
		MainActivity main = AppRunner.startMain(true);
		OnlineSteps.login(main);
		View doc = open(main, "图像", "基于深度学习的图像检索方法研究");
		// This article is free, so download needs no fee dialog. After the wait, the bookshelf
		// holds a record under the article's instance key.
		doc.findViewById(R.id.download_btn).performClick();
		AppRunner.idle(2000);
		assertNotNull(MyFavorites.GetBooksManager().lookupBookByInstance("journals:JSJS201504001"));
		doc = open(main, "一致性", "分布式数据库的一致性协议分析");
		doc.findViewById(R.id.favorites_btn).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals("已收藏", text(doc, R.id.favorites_btn));
		// Reading the priced article while unpaid opens the fee dialog. It shows the price in the
		// fee field with the first message row visible, unlike the paid-from-balance case below,
		// where that row is invisible.
		doc.findViewById(R.id.read_btn).performClick();
		AppRunner.idle(2000);
		AlertDialog fee = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("3.00", ((TextView) fee.findViewById(R.id.fee)).getText().toString());
		assertEquals(View.VISIBLE, fee.findViewById(R.id.fee_msg1).getVisibility());
		while (app().getNextStartedActivity() != null);
		// The started-activity queue was drained just above, so the one intent popped after this
		// click is the one it caused, a view of the recharge page.
		fee.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRunner.idle(300);
		assertEquals("http://account.example/recharging/czzx.html", app().getNextStartedActivity().getDataString());
	}

	/** A priced article paid from the account's balance, then downloaded. */
	@Test
	public void pricedArticlePaidFromBalance() {
		MainActivity main = AppRunner.startMain(true);
		OnlineSteps.login(main);
		// The stub server's balance for the test user is set before the article opens, so the fee
		// dialog reports that balance.
		stubserver.StubServer.setBalance(OnlineSteps.USER, 2.0);
		View doc = open(main, "推荐系统", "机器学习在推荐系统中的应用");
		doc.findViewById(R.id.download_btn).performClick();
		AppRunner.idle(2000);
		AlertDialog fee = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("账户余额：2.00元，卡券余额：0.00元", ((TextView) fee.findViewById(R.id.fee_msg2)).getText().toString());
		assertEquals(View.INVISIBLE, fee.findViewById(R.id.fee_msg1).getVisibility());
		// After the negative button the article is downloaded; the longer wait lets that finish
		// before the record is checked.
		fee.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRunner.idle(3000);
		assertTrue(BooksManager.isDownloadComplete(MyFavorites.GetBooksManager().lookupBookByInstance("journals:XXKX201406001")));
	}

	/** Praise asked for before signing in, then given once signed in. */
	@Test
	public void praiseAfterSigningIn() {
		MainActivity main = AppRunner.startMain(true);
		// No sign-in yet, so the first praise tap raises a dialog, and its positive button is
		// clicked before signing in.
		View doc = open(main, "图数据", "大规模图数据的分布式计算模型研究");
		String before = text(doc, R.id.recommand_count);
		doc.findViewById(R.id.tuijian_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		OnlineSteps.login(main);
		doc.findViewById(R.id.tuijian_btn).performClick();
		AppRunner.idle(1500);
		// Non-digits are stripped from the count label taken before praising. For example, "(12)"
		// gives 12, so the label must read "(13)" after one praise.
		int n = Integer.parseInt(before.replaceAll("\\D", ""));
		assertEquals("(" + (n + 1) + ")", text(doc, R.id.recommand_count));
	}

	/** Comments opened in their own screen, turned, one written with a score, back to the count. */
	@Test
	public void commentWithScoreAndText() {
		MainActivity main = AppRunner.startMain(true);
		OnlineSteps.login(main);
		View doc = open(main, "数据", "面向大规模数据的并行算法设计");
		int n = Integer.parseInt(text(doc, R.id.comments_count).replaceAll("\\D", ""));
		while (app().getNextStartedActivity() != null);
		// The queue was drained above, so the comment button's intent is the next one popped. A
		// FragmentLoadActivity is built from it by hand.
		doc.findViewById(R.id.pinglun_btn).performClick();
		ActivityController<FragmentLoadActivity> c = Robolectric.buildActivity(FragmentLoadActivity.class,
				app().getNextStartedActivity()).setup();
		AppRunner.idle(1500);
		c.recreate(); // turning the device keeps the comments screen
		// recreate swaps in a new activity instance, so views must be read from c.get() after it,
		// not from the instance built before.
		FragmentLoadActivity f = c.get();
		AppRunner.idle(1500);
		assertEquals("评论：面向大规模数据的并行算法设计", ((TextView) f.findViewById(R.id.title)).getText().toString());
		f.findViewById(R.id.comment_add_btn).performClick();
		assertEquals(View.VISIBLE, f.findViewById(R.id.comment_write).getVisibility());
		((RatingBar) f.findViewById(R.id.rating_star)).setRating(4);
		((EditText) f.findViewById(R.id.comment_edit)).setText("实验部分很扎实");
		// Sending with four stars and text puts the new comment at row 0 of the list, under the
		// test user's name.
		f.findViewById(R.id.comment_send).performClick();
		AppRunner.idle(2000);
		assertEquals("评论发送成功", ShadowToast.getTextOfLatestToast());
		View row = ((ListView) f.findViewById(R.id.comments_list)).getChildAt(0);
		assertEquals("实验部分很扎实", ((TextView) row.findViewById(R.id.content)).getText().toString());
		assertEquals(OnlineSteps.USER, ((TextView) row.findViewById(R.id.username)).getText().toString());
		assertEquals(4f, ((RatingBar) row.findViewById(R.id.rating_star)).getRating(), 0f);
		// Closing the comments screen finishes it and raises the detail's comment count by one.
		f.findViewById(R.id.btn_back).performClick();
		AppRunner.idle(1500);
		assertTrue(f.isFinishing());
		assertEquals("(" + (n + 1) + ")", text(doc, R.id.comments_count));
	}

	/** More comments than a page; the next page loads as the list reaches its end. */
	@Test
	public void commentsPageAsListReachesItsEnd() {
		MainActivity main = AppRunner.startMain(true);
		OnlineSteps.login(main);
		View doc = open(main, "水质", "城市河流水质监测数据分析");
		while (app().getNextStartedActivity() != null);
		doc.findViewById(R.id.pinglun_btn).performClick();
		ActivityController<FragmentLoadActivity> c = Robolectric.buildActivity(FragmentLoadActivity.class,
				app().getNextStartedActivity()).setup();
		// Posts 21 comments, one more than the 20 rows the reopened list shows at first.
		for (int i = 0; i < 21; i++) {
			((EditText) c.get().findViewById(R.id.comment_edit)).setText("评论" + i);
			c.get().findViewById(R.id.comment_send).performClick();
			AppRunner.idle(400);
		}
		c.get().findViewById(R.id.btn_back).performClick();
		AppRunner.idle(1500);
		// The first comments screen is torn down fully before the button opens a fresh one, so the
		// counts below come from a newly built screen.
		c.pause().stop().destroy();
		doc.findViewById(R.id.pinglun_btn).performClick();
		FragmentLoadActivity f = Robolectric.buildActivity(FragmentLoadActivity.class,
				app().getNextStartedActivity()).setup().get();
		AppRunner.idle(1500);
		ListView list = (ListView) f.findViewById(R.id.comments_list);
		assertEquals(20, list.getCount());
		// Selecting row 19, the last row of the first page, reaches the list's end. That loads the
		// next page and brings the count to 21.
		list.setSelection(19);
		AppRunner.idle(1500);
		assertEquals(21, list.getCount());
	}

	/** A favourite's detail opened from the bookshelf in its own screen, closed by back. */
	@Test
	public void favouriteDetailFromBookshelf() {
		MainActivity main = AppRunner.startMain(true);
		OnlineSteps.login(main);
		View doc = open(main, "湿地", "湿地生态系统碳储量估算研究");
		doc.findViewById(R.id.favorites_btn).performClick();
		// Switches to the bookshelf tab. The favourite's row is then searched for in the window of
		// the MYFAVORITES child activity.
		main.findViewById(R.id.button_bookshelf).performClick();
		AppRunner.idle(1000);
		View row = row(AppRunner.child(main, "MYFAVORITES").getWindow().getDecorView(), "湿地生态系统碳储量估算研究");
		while (app().getNextStartedActivity() != null);
		// A bookshelf row's detail button opens the detail in its own DetailDocumentActivity,
		// built here from the popped intent. It already shows the favourite state set earlier.
		row.findViewById(R.id.btn_detail).performClick();
		AppRunner.idle(2000);
		Intent intent = app().getNextStartedActivity();
		DetailDocumentActivity d = Robolectric.buildActivity(DetailDocumentActivity.class, intent).setup().get();
		assertEquals("湿地生态系统碳储量估算研究", ((TextView) d.findViewById(R.id.detail_docment_title)).getText().toString());
		assertEquals("已收藏", ((TextView) d.findViewById(R.id.favorites_btn)).getText().toString());
		d.findViewById(R.id.btn_back).performClick();
		assertTrue(d.isFinishing());
	}
}
