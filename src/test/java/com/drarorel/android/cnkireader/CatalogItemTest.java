/*
 * Tests how CatalogItem.fromXML turns a catalog XML into a linked tree: each <items> opens an
 * empty entry with page 0 whose siblings are the real entries, and children link back to the
 * owning entry through Parent.
 */
package com.drarorel.android.cnkireader;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The catalog XML of the engine, as the reader's catalog popup reads it. */
@RunWith(RobolectricTestRunner.class)
public class CatalogItemTest {

	@Test
	public void catalogXmlBecomesATreeUnderEmptyPlaceholders() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><catalog><items>"
				+ "<item><name> 1 引言 </name><dest type=\"0\" page=\"1\" x=\"7200\" y=\"9000\"/>"
				+ "<items><item><name>1.1 背景</name><dest page=\"3\" y=\"14400\"/></item></items></item>"
				+ "<item><name>2 &amp; 3</name><dest page=\"5\"/></item>"
				+ "</items></catalog>";
		CatalogItem head = CatalogItem.fromXML(xml.getBytes("UTF-8"));
		assertNull(head.Title);
		assertNull(head.Sibling);
		// each <items> opens an empty entry of page 0 whose siblings are the real entries
		CatalogItem level1 = head.Child;
		assertNull(level1.Title);
		assertEquals(0, level1.Page);
		CatalogItem intro = level1.Sibling;
		// The name is trimmed of its spaces.
		assertEquals("1 引言", intro.Title);
		assertEquals(1, intro.Page);
		assertEquals(7200, intro.x);
		assertEquals(9000, intro.y);
		assertSame(head, intro.Parent);
		CatalogItem background = intro.Child.Sibling;
		assertEquals(0, intro.Child.Page);
		assertEquals("1.1 背景", background.Title);
		assertEquals(3, background.Page);
		// A missing x attribute reads as 0.
		assertEquals(0, background.x);
		assertEquals(14400, background.y);
		assertSame(intro, background.Parent);
		assertNull(background.Sibling);
		CatalogItem two = intro.Sibling;
		// The &amp; entity is decoded to "&".
		assertEquals("2 & 3", two.Title);
		assertEquals(5, two.Page);
		// With no type attribute, Type is 0.
		assertEquals(0, two.Type);
		assertNull(two.Sibling);
		assertNull(two.Child);
	}
}
