package com.drarorel.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.R;

import java.io.File;
import java.util.HashSet;
import java.util.List;

/**
 * Rows of the folder/file picker. items holds the names and paths the full paths, index by index.
 * The names "b1" and "b2" mark the entries for the root and the parent folder.
 * In folder mode each folder row has a check box that adds its path to or removes it from
 * selected; with selectOne a new check replaces the previous selection. In file mode there are
 * no check boxes, since a tap on a file returns it.
 */
public class MyAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<String> mItems;
	private List<String> mPaths;
	private HashSet<String> mSelected;
	private boolean mSelectOne;
	private boolean mSelectFile;

	private View.OnClickListener check_click_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String path = (String) v.getTag();
			if (((CheckBox) v).isChecked()) {
				if (mSelectOne) {
					mSelected.clear();
				}
				mSelected.add(path);
			} else {
				mSelected.remove(path);
			}
			notifyDataSetChanged();
		}
	};

	public MyAdapter(Context context, List<String> items, List<String> paths,
			HashSet<String> selected, boolean selectOne, boolean selectFile) {
		mInflater = LayoutInflater.from(context);
		mItems = items;
		mPaths = paths;
		mSelected = selected;
		mSelectOne = selectOne;
		mSelectFile = selectFile;
	}

	public void setData(List<String> items, List<String> paths) {
		mItems = items;
		mPaths = paths;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.file_row, null);
		}
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		TextView text = (TextView) convertView.findViewById(R.id.text);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.check);

		String name = mItems.get(position);
		String path = mPaths.get(position);
		boolean folder = true;
		// Only the first two rows can be the navigation entries; see MyFileManager.getFileDir.
		if (position < 2 && name.equals("b1")) {
			icon.setImageResource(R.drawable.folderh_32);
			text.setText(R.string.text_return_to_root);
			check.setVisibility(View.GONE);
		} else if (position < 2 && name.equals("b2")) {
			icon.setImageResource(R.drawable.folderb_32);
			text.setText(R.string.text_return_to_up);
			check.setVisibility(View.GONE);
		} else {
			folder = new File(path).isDirectory();
			icon.setImageResource(folder ? R.drawable.folder_32 : getFileIcon(name));
			text.setText(name);
			if (mSelectFile || !folder) {
				check.setVisibility(View.GONE);
			} else {
				check.setVisibility(View.VISIBLE);
				check.setTag(path);
				check.setChecked(mSelected.contains(path));
				check.setOnClickListener(check_click_listener);
			}
		}
		return convertView;
	}

	/**
	 * Icon by extension; CAJ and the other CAJ family files (.teb) use the CAJ icon.
	 */
	private int getFileIcon(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".pdf")) {
			return R.drawable.ic_pdf;
		} else if (lower.endsWith(".epub")) {
			return R.drawable.ic_epub;
		} else if (lower.endsWith(".kdh")) {
			return R.drawable.ic_kdh;
		} else if (lower.endsWith(".nh")) {
			return R.drawable.ic_nh;
		}
		return R.drawable.ic_caj;
	}
}
