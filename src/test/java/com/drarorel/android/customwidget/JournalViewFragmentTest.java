/*
 * Walks a journal's detail on the home tab with native graphics, so the decoded cover bitmap holds
 * real pixels. It checks the title, description and cover colour, then steps from years to an
 * issue's articles to one article and back up one level at a time. Finally it opens the current
 * issue. The helpers home, openJournal, shown, layout, back and the list text lookup come from
 * HomeActivityTest's static imports.
 */
package com.drarorel.android.customwidget;

import static com.drarorel.android.cajviewercloud.HomeActivityTest.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.AppRunner;
import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JournalViewFragmentTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void tapRow(MainActivity main, ListView list, int row) {
		// Layout runs first because a ListView has no child views to click until it is measured
		// and laid out. The row index counts from the first visible child, and the item id passed
		// is 0.
		layout(main);
		list.performItemClick(list.getChildAt(row), row, 0);
		AppRunner.idle(1500);
	}

	@Test
	public void journalViewShowsItsDetailAndBrowsesIssuesDownToAnArticle() {
		MainActivity main = AppRunner.startMain(true);
		Activity home = home(main);
		openJournal(main, "信息科学进展");
		assertEquals("Advances in Information Science", text(home, R.id.detail_journal_title_en));
		assertTrue(shown(home.findViewById(R.id.detail_journal_title_en)));
		assertTrue(text(home, R.id.journal_description).contains("ISSN: 1000-0002"));
		Bitmap cover = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.detail_journal_cover)).getDrawable()).getBitmap();
		// Samples the pixel at the centre of the cover bitmap.
		assertEquals(0xff1e7145, cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2));

		// years and their issues
		home.findViewById(R.id.year_issue_btn).performClick();
		AppRunner.idle(300);
		TextView year = (TextView) home.findViewById(R.id.book_year);
		assertTrue(shown(year));
		assertEquals("2015", year.getText().toString());
		ListView issues = (ListView) home.findViewById(R.id.jouranls_list_year_issue);
		layout(main);
		assertEquals("2015年第02期", ((TextView) issues.getChildAt(0).findViewById(R.id.journal_issue_year)).getText().toString());
		year.performClick();
		// Tapping the year opens a popup. Its year list is taken from the latest popup window
		// Robolectric recorded, and row 1 picks the second year.
		ListView years = (ListView) org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView1);
		tapRow(main, years, 1);
		assertEquals("2014", year.getText().toString());
		// The issue list is laid out again after the year change, so its first child shows the new
		// year's issue.
		layout(main);
		assertEquals("2014年第06期", ((TextView) issues.getChildAt(0).findViewById(R.id.journal_issue_year)).getText().toString());

		// an issue's articles, then an article
		tapRow(main, issues, 0);
		assertEquals("2014年第06期", text(home, R.id.issue_info));
		ListView articles = (ListView) home.findViewById(R.id.jouranls_list_year_issue_search);
		assertTrue(shown(articles));
		tapRow(main, articles, 0);
		View article = home.findViewById(R.id.fragment_document_in_journal_view);
		assertTrue(shown(article));
		assertEquals("机器学习在推荐系统中的应用", ((TextView) article.findViewById(R.id.detail_docment_title)).getText().toString());

		// back: article, issue's articles, years, then the journal itself
		back(main);
		assertFalse(shown(article));
		assertTrue(shown(articles));
		back(main);
		assertTrue(shown(issues));
		back(main);
		assertTrue(shown(home.findViewById(R.id.detail_journal_right)));

		// the current issue
		home.findViewById(R.id.current_issue_btn).performClick();
		AppRunner.idle(1500);
		assertEquals("2015年第02期", text(home, R.id.issue_info));
		layout(main);
		assertNotNull(com.drarorel.android.cajviewercloud.HomeActivityTest.text(articles, "信息检索模型综述"));
	}
}
