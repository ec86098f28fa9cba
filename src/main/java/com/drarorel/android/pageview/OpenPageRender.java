/*
 * Offers a static openBook entry point taking a CAJObject; its body is empty.
 */
package com.drarorel.android.pageview;

import com.drarorel.android.cnkireader.CAJObject;

public class OpenPageRender {
	public static void openBook(CAJObject caj) {
	}

}
