/*
 * Data holder for one catalog entry: title, type, page, x and y position, and nesting level.
 */
package com.drarorel.android.pageview;

public class CatalogElement {
	public String Title;
	public int Type;
	public int Page;
	public int x;
	public int y;
	public int Level;
}
