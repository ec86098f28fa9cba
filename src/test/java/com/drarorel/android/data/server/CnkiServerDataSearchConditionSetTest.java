package com.drarorel.android.data.server;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CnkiServerDataSearchConditionSetTest {

	private static CnkiServerDataSearchCondition condition(int property, int relation, String value) {
		CnkiServerDataSearchCondition c = new CnkiServerDataSearchCondition();
		c.mProperty = property;
		c.mRelation = relation;
		c.setText(value);
		return c;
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
		String root = "http://api.data-service.example/data/journals" + CnkiServerDataSearchConditionSet.GetFields();
		assertEquals(root + "&filter=dc:title eq %E6%B7%B1%E5%BA%A6+%E5%AD%A6%E4%B9%A0 or dc:creator eq %E7%8E%8B%E6%98%8E"
				+ "&order=cnki:citedtime asc", set.getUrl());
		assertEquals("篇名:深度 学习 或者 作者:王明", set.getSubscribeString(RuntimeEnvironment.getApplication()));

		CnkiServerDataSearchConditionSet empty = new CnkiServerDataSearchConditionSet();
		empty.add(condition(0, -1, null));
		assertEquals("http://api.data-service.example/data/literatures" + CnkiServerDataSearchConditionSet.GetFields()
				+ "&order=cnki:downloadedtime desc", empty.getUrl());
		assertNull(empty.getSubscribeString(RuntimeEnvironment.getApplication()));
	}
}
