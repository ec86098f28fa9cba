/*
 * Extends ListAdapter with ways to replace its recommendation items or append more of them.
 */
package com.drarorel.android.view;

import android.widget.ListAdapter;

import com.drarorel.android.data.RecommendationItem;

import java.util.List;

public interface DemoAdapter extends ListAdapter {
	void setItems(List<RecommendationItem> data);
	void appendItems(List<RecommendationItem> data);
}
