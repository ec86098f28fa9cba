package com.drarorel.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.MyFavorites;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.data.BookClassObject;
import com.drarorel.android.data.BookClassRoot;

/**
 * Rows of the bookshelf class list. The current class (checked) carries a mark.
 * editing: class edit mode; every class but the fixed rows 0 ("all") and 1 ("unclassified")
 * shows a delete button, which removes it through MyFavorites.removeClass.
 * text_editing: the row at in_edit_position is an edit box, for a rename or a new class; the
 * caller reads the name from its edit_class_title.
 * A class added by addClass stays only if endAddClass is called before endEdit.
 */
public class BookClassMyAdapter extends BaseAdapter {
	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_EDIT = 1;

	private Context mContext;
	private LayoutInflater mInflater;
	private BookClassRoot mRoot;

	public boolean editing = false;
	public boolean text_editing = false;
	public int in_edit_position = -1;

	/** The class added by addClass and not yet confirmed by endAddClass. */
	private BookClassObject mNewClass = null;
	/** The text typed in the edit box, kept so a rebound row shows it again. */
	private String mEditText = "";
	/** The row for which mEditText was filled; -1 when no edit has started. */
	private int mEditTextPosition = -1;

	private TextWatcher edit_text_watcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			mEditText = s.toString();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	private View.OnClickListener btn_delete_ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((MyFavorites) mContext).removeClass((Integer) v.getTag());
		}
	};

	public BookClassMyAdapter(Context context, BookClassRoot root) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mRoot = root;
	}

	public void initial(BookClassRoot root) {
		mRoot = root;
	}

	/**
	 * Appends a class with an empty name and opens its row for typing.
	 */
	public void addClass() {
		mNewClass = mRoot.addClass("");
		editing = true;
		text_editing = true;
		in_edit_position = mRoot.size() - 1;
	}

	/**
	 * Keeps the class added by addClass.
	 */
	public void endAddClass() {
		mNewClass = null;
	}

	/**
	 * Leaves edit mode. A class added by addClass and not kept is taken out of the tree again,
	 * unless the caller already removed it.
	 */
	public void endEdit() {
		if (mNewClass != null) {
			int index = mRoot.indexOf(mNewClass);
			if (index >= 0) {
				mRoot.remove(index);
			}
			mNewClass = null;
		}
		editing = false;
		text_editing = false;
		in_edit_position = -1;
		mEditTextPosition = -1;
	}

	@Override
	public int getCount() {
		return mRoot.size();
	}

	@Override
	public Object getItem(int position) {
		return mRoot.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return (text_editing && position == in_edit_position) ? TYPE_EDIT : TYPE_NORMAL;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookClassObject cl = mRoot.get(position);
		if (getItemViewType(position) == TYPE_EDIT) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.bookclasslist_row, null);
				EditText edit = (EditText) convertView.findViewById(R.id.edit_class_title);
				edit.addTextChangedListener(edit_text_watcher);
			}
			// A new edit starts from the class's current name.
			if (mEditTextPosition != in_edit_position) {
				mEditText = cl.getName();
				mEditTextPosition = in_edit_position;
			}
			EditText edit = (EditText) convertView.findViewById(R.id.edit_class_title);
			String text = mEditText;
			edit.setText(text);
			edit.setSelection(text.length());
		} else {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.bookclass_row_mystyle1, null);
			}
			TextView title = (TextView) convertView.findViewById(R.id.class_title);
			title.setText(cl.getName());
			convertView.findViewById(R.id.class_btn2).setVisibility(
					cl.checked ? View.VISIBLE : View.INVISIBLE);
			View delete = convertView.findViewById(R.id.btn_delete);
			if (editing && !text_editing && position > 1) {
				delete.setVisibility(View.VISIBLE);
				delete.setTag(position);
				delete.setOnClickListener(btn_delete_ocl);
			} else {
				delete.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
}
