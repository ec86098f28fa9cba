package com.drarorel.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.data.server.comment.ArticleComments;

/**
 * Rows of an article's comments: user name, time, score and text. The comments are loaded a page
 * at a time; showing the last loaded row asks for the next page while fewer than the server's
 * count are loaded. The list is redrawn when the page arrives (CommentsFragment).
 */
public class CommentsListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArticleComments mComments;

	public CommentsListAdapter(Context context, ArticleComments comments) {
		mInflater = LayoutInflater.from(context);
		mComments = comments;
	}

	@Override
	public int getCount() {
		return mComments.size();
	}

	@Override
	public Object getItem(int position) {
		return mComments.getContent(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.commentslist_row, null);
		}
		TextView text = (TextView) convertView.findViewById(R.id.username);
		text.setText(mComments.getUserName(position));
		text = (TextView) convertView.findViewById(R.id.time);
		text.setText(mComments.getDate(position));
		text = (TextView) convertView.findViewById(R.id.content);
		text.setText(mComments.getContent(position));
		RatingBar star = (RatingBar) convertView.findViewById(R.id.rating_star);
		star.setRating(mComments.getScore(position));

		if (position == mComments.size() - 1 && mComments.size() < mComments.getCount()) {
			mComments.getComments();
		}
		return convertView;
	}
}
