/*
 * Checks, under Robolectric, how JSONReader.parseJsonForSearch fills a CnkiServerDataSet and how
 * the set pages through results. Before any reply, nextPage is null. A reply that reports 3
 * records but holds 2 yields the page=2 URL, the third record ends paging, and a non-JSON reply
 * returns false and adds nothing.
 */
package com.drarorel.android.util;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.drarorel.android.data.server.CnkiServerData;
import com.drarorel.android.data.server.CnkiServerDataSet;

@RunWith(RobolectricTestRunner.class)
public class JSONReaderTest {

	/**
	 * Each record holds two titles (cn and en), a source under lang py, two creators, and a
	 * download count as a string; the test expects the cn title, getSourcePY, a comma-joined
	 * creator list and the int 15 from it.
	 */
	private static String record(String instance, String title) {
		return "{\"instance\":\"" + instance + "\",\"data\":[{\"rdfProperty\":\"dc:title\",\"value\":\"" + title + "\",\"lang\":\"cn\"},"
				+ "{\"rdfProperty\":\"dc:title\",\"value\":\"T-" + title + "\",\"lang\":\"en\"},"
				+ "{\"rdfProperty\":\"dc:source\",\"value\":\"jsjs\",\"lang\":\"py\"},"
				+ "{\"rdfProperty\":\"dc:creator\",\"value\":\"王明\",\"lang\":\"cn\"},{\"rdfProperty\":\"dc:creator\",\"value\":\"李华\",\"lang\":\"cn\"},"
				+ "{\"rdfProperty\":\"cnki:downloadedtime\",\"value\":\"15\",\"lang\":\"cn\"}]}";
	}

	/** A reply fills the set (count, one item per record, type from the instance, language keys); pages follow until all are read. */
	@Test
	public void replyFillsSetAndPagesOn() {
		CnkiServerDataSet set = new CnkiServerDataSet("http://h/data/literatures?fields=dc:title");
		set.setTypeId(0);
		assertNull(set.nextPage());
		assertTrue(JSONReader.parseJsonForSearch("{\"recordCount\":\"3\",\"store\":[" + record("journals:J1", "甲") + ","
				+ record("other:X2", "乙") + "]}", set));
		assertEquals(3, set.getRecordCount());
		assertEquals(2, set.size());
		CnkiServerData first = set.getData().get(0);
		// The instance prefix sets the type: journals gives 1, mastertheses gives 2, and an
		// unknown prefix gives 0.
		assertEquals(1, first.getTypeId());
		assertEquals("J1", first.getInstanceId());
		assertEquals("甲", first.getTitle());
		assertEquals("jsjs", first.getSourcePY());
		assertNull(first.getSource());
		assertEquals("王明,李华", first.getCreatorToOne());
		assertEquals(15, first.getDownloadTime());
		assertEquals(0, set.getData().get(1).getTypeId());
		assertEquals("http://h/data/literatures?fields=dc:title&page=2", set.nextPage());
		assertTrue(JSONReader.parseJsonForSearch("{\"recordCount\":\"3\",\"store\":[" + record("mastertheses:M3", "丙") + "]}", set));
		assertEquals(2, set.getData().get(2).getTypeId());
		assertNull(set.nextPage());
		assertFalse(JSONReader.parseJsonForSearch("<html>busy</html>", set));
		assertEquals(3, set.getData().size());
	}
}
