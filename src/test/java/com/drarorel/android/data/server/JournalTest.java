/*
 * Parses one journal's detail reply with Journal.parseJournalJson and checks how the values are
 * keyed. The plain property holds the "cn" value, and "property@lang" holds the others. The
 * description is built from labels in the app's resources, so the app is started first.
 */
package com.drarorel.android.data.server;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.drarorel.android.cajviewercloud.AppRunner;

@RunWith(RobolectricTestRunner.class)
public class JournalTest {

	/**
	 * One data entry; its lang decides whether the value is stored under the bare property or
	 * under property@lang.
	 */
	private static String value(String property, String value, String lang) {
		return "{\"rdfProperty\":\"" + property + "\",\"value\":\"" + value + "\",\"lang\":\"" + lang + "\"}";
	}

	@Test
	public void journalDetailIsParsedByPropertyAndLanguage() {
		AppRunner.startMain(false); // the labels of the description come from the app's resources
		Journal j = new Journal();
		assertTrue(j.parseJournalJson("{\"recordCount\":\"1\",\"store\":[{\"instance\":\"journalinfo:jsjs\",\"data\":["
				+ value("dc:title", "计算技术学报", "cn") + "," + value("dc:title", "Journal of Computing Technology", "en") + ","
				+ value("dc:creator", "北岭计算技术学会", "cn") + "," + value("cnki:issn", "1000-0001", "cn") + "]}]}"));
		assertTrue(j.isLoad());
		// INSTANCE holds the instance with its "journalinfo:" prefix removed.
		assertEquals("jsjs", j.getValue(Journal.INSTANCE));
		assertEquals("计算技术学报", j.getJournalName());
		assertEquals("Journal of Computing Technology", j.getValue("dc:title@en"));
		String[] labels = org.robolectric.RuntimeEnvironment.getApplication().getResources()
				.getStringArray(com.drarorel.android.cajviewercloud.R.array.journal_desc_fields);
		// Only labelled fields that have a value appear, each as "label: value" on its own line.
		// Here labels 0 and 4 go with the creator and the ISSN.
		assertEquals(labels[0] + ": 北岭计算技术学会\n" + labels[4] + ": 1000-0001", j.getDescription());
		// The image and issue URLs are both derived from the instance id "jsjs".
		assertEquals("http://api.journals.example/image/journals/jsjs/big", j.getImageUrlByInstance(Journal.IMAGE_URL_BIG));
		assertTrue(j.getJournalIssueUrl().contains("&filter=dc:title@py eq jsjs&"));
		// An empty reply fails to parse.
		assertFalse(new Journal().parseJournalJson(""));
	}
}
