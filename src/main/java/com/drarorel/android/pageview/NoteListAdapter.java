package com.drarorel.android.pageview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.note.NoteObject;

import java.util.List;

/**
 * Note rows: the icon of the note's type, its text, page number and date.
 */
public class NoteListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<NoteObject> mNotes;

	public NoteListAdapter(Context context, List<NoteObject> notes) {
		mInflater = LayoutInflater.from(context);
		mNotes = notes;
	}

	@Override
	public int getCount() {
		return mNotes.size();
	}

	@Override
	public Object getItem(int position) {
		return mNotes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.notelist_row, null);
		}
		NoteObject note = mNotes.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		icon.setImageResource(note.getIcon());
		TextView text = (TextView) convertView.findViewById(R.id.note_desc);
		text.setText(note.desc);
		text = (TextView) convertView.findViewById(R.id.page);
		text.setText(String.valueOf(note.page));
		text = (TextView) convertView.findViewById(R.id.date_time);
		text.setText(note.date);
		return convertView;
	}
}
