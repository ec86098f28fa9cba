/*
 * Feeds JournalIssue the JSON list of a journal's issues, built from rdfProperty/value entries,
 * and checks how parseJournalIssueJson groups them by year and what the getters then report. A
 * reply lacking recordCount, or an empty one, must be refused and leave the object with no years.
 */
package com.drarorel.android.data.server;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JournalIssueTest {

	/**
	 * One store entry holding the year, the issue within that year, and the combined year-issue
	 * key.
	 */
	private static String record(String year, String issue, String yearIssue) {
		return "{\"data\":[{\"rdfProperty\":\"cnki:journalsyearinfoyear\",\"value\":\"" + year + "\"},"
				+ "{\"rdfProperty\":\"cnki:journalsyearinfoissue\",\"value\":\"" + issue + "\"},"
				+ "{\"rdfProperty\":\"cnki:journalsyearinfoyearissue\",\"value\":\"" + yearIssue + "\"}]}";
	}

	@Test
	public void issuesAreGroupedByYearNewestFirst() {
		JournalIssue issues = new JournalIssue();
		assertTrue(issues.parseJournalIssueJson("{\"recordCount\":\"3\",\"store\":["
				+ record("2014", "02", "201402") + "," + record("2014", "01", "201401") + ","
				+ record("2013", "12", "201312") + "]}"));
		// Three issues over two years give two year groups. The latest year is 2014, and its
		// first-listed issue, 201402, is the current one.
		assertEquals(2, issues.size());
		assertEquals(2014, issues.getJournalLatestYear());
		assertEquals("201402", issues.getJournalCurrentIssue());
		assertEquals(2, issues.getYearData(2014).size());
		assertEquals("12", issues.getYearData(2013).get(0).mIssue);
		// An index past the two groups gives -1 instead of throwing.
		assertEquals(-1, issues.getYear(5));
	}

	@Test
	public void replyWithoutRecordCountIsRefused() {
		JournalIssue issues = new JournalIssue();
		assertFalse(issues.parseJournalIssueJson("{\"store\":[" + record("2014", "01", "201401") + "]}"));
		assertFalse(issues.parseJournalIssueJson(""));
		assertEquals(-1, issues.getJournalLatestYear());
	}
}
