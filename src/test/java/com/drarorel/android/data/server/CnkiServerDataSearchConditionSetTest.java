/*
 * Drives CnkiServerDataSearchConditionSet from conditions to parsed pages. Conditions built by a
 * helper become a query URL, which DataQueryWebApi sends to the local server. The reply comes back
 * through a main-looper Handler into a shared field, and JSONReader then fills one
 * CnkiServerDataSet page after page. The second test checks only the URL and the subscription
 * text, with no server involved.
 */
package com.drarorel.android.data.server;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drarorel.android.cajviewercloud.AppRunner;
import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.util.JSONReader;

/** An advanced search as SearchActivity runs it, answered by the local server, read page by page. */
@RunWith(RobolectricTestRunner.class)
public class CnkiServerDataSearchConditionSetTest {

	/**
	 * Last reply delivered by the handler; await() hands it over and resets it to null, so each
	 * query waits for its own message rather than reusing an earlier one.
	 */
	private Bundle reply;
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			reply = msg.getData();
		}
	};

	/**
	 * Idles the main looper up to 100 times, 100 each, until the handler has stored a reply. If
	 * nothing arrives it returns null, so the caller's getString would then fail.
	 */
	private Bundle await() {
		for (int i = 0; i < 100 && reply == null; i++)
			AppRunner.idle(100);
		Bundle b = reply;
		reply = null;
		return b;
	}

	/**
	 * Sets the condition's fields directly. The relation joins a condition to the filled one
	 * before it, and the tests give the first condition -1.
	 */
	private static CnkiServerDataSearchCondition condition(int property, int relation, String value) {
		CnkiServerDataSearchCondition c = new CnkiServerDataSearchCondition();
		c.mProperty = property;
		c.mRelation = relation;
		c.setText(value);
		return c;
	}

	@Test
	public void secondPageOfFilteredOrderedSearch() {
		stubserver.StubServer.start();
		// all literature whose abstract holds 的, not by 王明, oldest first
		CnkiServerDataSearchConditionSet set = new CnkiServerDataSearchConditionSet();
		set.setTypeId(0);
		set.add(condition(5, -1, "的"));
		set.add(condition(3, 2, "王明"));
		set.setOrder(1, true);
		// The result set is built from the same URL that is queried; nextPage() later returns the
		// URL of the page after it.
		String url = set.getUrl();
		CnkiServerDataSet result = new CnkiServerDataSet(url);
		result.setTypeId(0);
		DataQueryWebApi.addQuery(url, handler, 0, result);
		assertTrue(JSONReader.parseJsonForSearch(await().getString("result"), result));
		// 18 matching records at 10 per page: the first reply fills 10, leaving 8 for a second
		// page, after which nextPage() has nothing left and returns null.
		assertEquals(18, result.getRecordCount());
		assertEquals(10, result.getData().size());

		// the next page as SearchResultAdapter asks for it, keyed by its URL
		String next = result.nextPage();
		// Passing the URL as the key makes the reply carry it back under "String", which the next
		// assertion checks.
		DataQueryWebApi.addQuery(next, handler, next, 0);
		Bundle page2 = await();
		assertEquals(next, page2.getString("String"));
		assertTrue(JSONReader.parseJsonForSearch(page2.getString("result"), result));
		assertNull(result.nextPage());
		List<String> ids = new ArrayList<String>();
		// The second page is appended after the first, so indexes 10 to 17 hold its 8 records.
		// Each id reads "type:instance", and they run in the ascending order asked for by
		// setOrder(1, true).
		for (CnkiServerData d : result.getData().subList(10, 18))
			ids.add(d.getInstanceIdEx());
		assertEquals(Arrays.asList("newspapers:HQXX20150311002", "journals:JSJS201503001", "journals:JSJS201504002",
				"conferences:XXFW2015C002", "newspapers:BLKJ20150520001", "mastertheses:BLDX2015M001",
				"mastertheses:XHSF2015M003", "doctortheses:QZYK2015D002"), ids);
		assertEquals("2015-03-11", result.getData().get(10).getDate());
	}

	/** Query URLs: type, fields, the filled conditions joined by the relations, the order; none filled gives no filter. */
	@Test
	public void urlFromConditionsAndOrder() {
		CnkiServerDataSearchConditionSet set = new CnkiServerDataSearchConditionSet();
		set.setTypeId(1);
		set.add(condition(2, -1, "深度 学习"));
		set.add(condition(1, 0, null));
		set.add(condition(3, 1, "王明"));
		set.setOrder(2, true);
		// GetFields() supplies the fixed field list appended to every path; setTypeId(1) selects
		// the journals path, while a set left untyped uses the literatures path.
		String root = "http://api.data-service.example/data/journals" + CnkiServerDataSearchConditionSet.GetFields();
		// Condition two has no text, so it is dropped, and condition three's relation 1 joins it
		// to the first as "or". Values are percent-encoded UTF-8 with the space as "+", and
		// setOrder(2, true) gives citedtime ascending.
		assertEquals(root + "&filter=dc:title eq %E6%B7%B1%E5%BA%A6+%E5%AD%A6%E4%B9%A0 or dc:creator eq %E7%8E%8B%E6%98%8E"
				+ "&order=cnki:citedtime asc", set.getUrl());
		// Each filled condition is labelled with its field name from the app's strings, and the
		// conditions are joined by the word for their relation.
		assertEquals("篇名:深度 学习 或者 作者:王明", set.getSubscribeString(RuntimeEnvironment.getApplication()));

		CnkiServerDataSearchConditionSet empty = new CnkiServerDataSearchConditionSet();
		// With its only condition empty, the URL has no filter part and takes the downloadedtime
		// descending order. There is nothing to subscribe to, so getSubscribeString returns null.
		empty.add(condition(0, -1, null));
		assertEquals("http://api.data-service.example/data/literatures" + CnkiServerDataSearchConditionSet.GetFields()
				+ "&order=cnki:downloadedtime desc", empty.getUrl());
		assertNull(empty.getSubscribeString(RuntimeEnvironment.getApplication()));
	}
}
