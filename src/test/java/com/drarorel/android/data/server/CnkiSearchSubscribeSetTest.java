/*
 * Round-trips a subscription set through its local file. One journal item and one saved-search
 * item, each with a date, plus the set's sync time, are saved with saveSubscribeSetToLocal. They
 * are then read into a fresh set and compared field by field, including the search's conditions
 * and the filter built from them.
 */
package com.drarorel.android.data.server;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CnkiSearchSubscribeSetTest {

	/** The subscription file: a journal and a search with its conditions and relations, written and read back. */
	@Test
	public void fileWrittenAndReadBack() {
		CnkiServerDataSearchConditionSet search = new CnkiServerDataSearchConditionSet();
		search.setName("检索一");
		search.setTypeId(2);
		// Builds three conditions with properties 2, 3 and 4 and relations -1, 0 and 1. For
		// example, k = 2 gives property 4, relation 1 and the last text.
		for (int k = 0; k < 3; k++) {
			CnkiServerDataSearchCondition c = new CnkiServerDataSearchCondition();
			c.mProperty = 2 + k;
			c.mRelation = k == 0 ? -1 : k - 1;
			c.setText("词" + k);
			search.add(c);
		}
		Journal journal = new Journal("计算技术学报");
		journal.add("instance", "jsjs");
		journal.setDescription("ISSN: 1000-0001");
		CnkiSubscribeItem j = new CnkiSubscribeItem();
		j.setJournal(journal);
		j.setDate(1000);
		CnkiSubscribeItem s = new CnkiSubscribeItem();
		s.setSearchCondition(search);
		s.setDate(2000);
		CnkiSearchSubscribeSet set = new CnkiSearchSubscribeSet();
		set.add(j);
		set.add(s);
		set.setSyncTime(3000);
		String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "subscribe.xml").getPath();
		assertTrue(CnkiSearchSubscribeSet.saveSubscribeSetToLocal(path, set));

		CnkiSearchSubscribeSet read = new CnkiSearchSubscribeSet();
		assertTrue(CnkiSearchSubscribeSet.readSubscribeSetFromLocal(path, read));
		assertEquals(3000, read.getSyncTimeLong());
		assertEquals(2, read.size());
		// Both items come back: the journal, found by name, with its instance value and
		// description, and the search, found by its name with its type id.
		assertEquals("jsjs", read.findByJournalName("计算技术学报").getValue("instance"));
		assertEquals("ISSN: 1000-0001", read.findByJournalName("计算技术学报").getDescription());
		CnkiServerDataSearchConditionSet back = read.findBySearchName("检索一");
		assertEquals(2, back.getTypeId());
		assertEquals(2000, read.get(1).getDate());
		List<CnkiServerDataSearchCondition> conditions = back.getSearchConditionData();
		assertEquals(3, conditions.size());
		assertEquals("词2", conditions.get(2).getValue());
		// Comparing the filters built on each side checks the conditions as a whole, beyond the
		// single text checked above.
		assertEquals(search.getFilter(), back.getFilter());
	}
}
