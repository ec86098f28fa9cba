/*
 * Runs a recommended-journals reply through Journals: parse it, write it to the cache, and read it
 * back into a fresh instance for the same user key. Replies that report no update or a false
 * result parse as false, so only a reply carrying data is worth caching.
 */
package com.drarorel.android.data.server;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.drarorel.android.cajviewercloud.AppRunner;

@RunWith(RobolectricTestRunner.class)
public class JournalsTest {

	@Test
	public void recommendationReplyIsCachedAndReadBack() {
		AppRunner.startMain(false); // sets up the folders
		Journals got = new Journals("u");
		// isupdate false means nothing new was sent, so the parse reports false.
		assertFalse(got.parseRecommendJournalJson("{\"result\":true,\"isupdate\":false,\"updatetime\":\"t0\"}"));
		assertFalse(got.parseRecommendJournalJson("{\"result\":false}"));
		assertTrue(got.parseRecommendJournalJson("{\"result\":true,\"isupdate\":true,\"updatetime\":\"2015-06-01 10:00:00\","
				+ "\"data\":[{\"instance\":\"jsjs\",\"title\":\"计算技术学报\"},{\"instance\":\"xxkx\",\"title\":\"信息科学进展 & <更多>\"}]}"));
		assertEquals(2, got.getRecordCount());
		assertTrue(got.saveToCache());

		Journals cached = new Journals("u");
		assertTrue(cached.readCache());
		assertEquals("2015-06-01 10:00:00", cached.getUpdateTime());
		assertEquals(2, cached.size());
		assertEquals("jsjs", cached.get(0).getValue("instance"));
		assertEquals("信息科学进展 & <更多>", cached.get(1).getJournalName());
		// the grid's items: the slider spanning the row, then one cell per journal
		assertEquals(3, cached.getJournalData1().size());
		assertEquals(4, cached.getJournalData1().get(0).getColumnSpan());
		assertEquals(1, cached.getJournalData1().get(2).getColumnSpan());
	}
}
