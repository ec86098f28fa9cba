/*
 * Tests BookClassRoot, whose first two rows are the fixed All and Unclassified entries and whose
 * added classes follow from index 2. It covers renaming by index, the change flag, and writing the
 * tree to a file and reading it back.
 */
package com.drarorel.android.data;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The class tree of the bookshelf: fixed rows, names, and keeping it per account. */
@RunWith(RobolectricTestRunner.class)
public class BookClassRootTest {
	@Test
	public void renameRefusesADuplicateNameAndMarksChanges() {
		BookClassRoot tree = new BookClassRoot("All", "Unclassified");
		assertTrue(tree.get(0).isAll() && tree.get(1).isUnclassified());
		BookClassObject math = tree.addClass("");
		assertTrue(tree.setName("Math", 2));
		BookClassObject art = tree.addClass("");
		tree.setName("Art", 3);
		// Clearing the flag shows which renames mark a change. A refused rename does not (a name
		// already used by a class or by a fixed row), nor does a rename to the same name; a new
		// name does.
		tree.setModified(false);
		assertFalse(tree.setName("Math", 3));
		assertFalse(tree.setName("All", 3));
		assertEquals("Art", art.getName());
		assertFalse(tree.isChanged());
		assertTrue(tree.setName("Art", 3));
		assertFalse(tree.isChanged());
		assertTrue(tree.setName("Music", 3));
		assertTrue(tree.isChanged());
		assertTrue(math.isClassByUid(math.getClassOwnUid()) && !math.isClassByUid(art.getClassOwnUid()));
	}

	@Test
	public void theTreeIsSavedAndReloadedInPlace() {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bookclass.xml");
		BookClassRoot tree = new BookClassRoot("All", "Unclassified");
		String uid = tree.addClass("").getClassOwnUid();
		tree.setName("数学", 2);
		tree.saveToLocal(f.getPath());
		BookClassRoot other = new BookClassRoot("All", "Unclassified");
		other.addClass("x");
		// Reading replaces the contents: the extra class "x" is gone, leaving the two fixed rows
		// plus the saved class with its uid, and the tree is marked changed.
		other.readFromLocal(f.getPath());
		assertEquals(3, other.size());
		assertEquals("数学", other.get(2).getName());
		assertTrue(other.get(2).isClassByUid(uid));
		assertTrue(other.isChanged());
		// A missing file leaves only the two fixed rows.
		other.readFromLocal(new File(f.getParent(), "none.xml").getPath());
		assertEquals(2, other.size());
	}
}
