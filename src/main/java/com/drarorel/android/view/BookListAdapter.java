package com.drarorel.android.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.MyFavorites;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.data.BooksManager;
import com.drarorel.android.data.server.CajObjectDownloadHandlers;
import com.drarorel.android.data.server.CnkiArticle;
import com.drarorel.android.note.NoteObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * Bookshelf rows: thumbnail, name, author, last read time and read duration, a flag for the
 * record's state (favourite, downloaded, not downloaded), the download progress while a download
 * runs, and buttons that toggle the download, open the document detail and open the comments.
 * In edit mode the buttons give way to a check box showing "Selected".
 * Progress is read from the record's download percentages, which the download registry
 * (CajObjectDownloadHandlers.refreshAllDownload) writes.
 */
public class BookListAdapter extends BookListBaseAdapter {

	View.OnClickListener btn_download_ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MyFavorites.ToggleDownload(getBook(v));
		}
	};

	View.OnClickListener btn_detail_ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MyFavorites.ShowDocumentDetail(getBook(v).get("instance").toString());
		}
	};

	View.OnClickListener btn_comment_ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MyFavorites.ShowComments(getBook(v));
		}
	};

	public BookListAdapter(Context context, List<Map<String, Object>> books) {
		super(context, books);
	}

	/**
	 * The row buttons carry their position as tag.
	 */
	private Map<String, Object> getBook(View v) {
		return mBooks.get((Integer) v.getTag());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.booklist_row, null);
		}
		Map<String, Object> data = mBooks.get(position);

		CheckBox check = (CheckBox) convertView.findViewById(R.id.item_check);
		if (editing) {
			Boolean selected = (Boolean) data.get("Selected");
			check.setVisibility(View.VISIBLE);
			check.setChecked(selected != null && selected);
		} else {
			check.setVisibility(View.GONE);
		}

		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		String path = NoteObject.getNotePath(data);
		if (path != null) {
			ImageLoader.getInstance().displayImage("file://" + path + "/thumbnail.png", icon,
					MainActivity.msDisplayImageOptions, null);
		} else {
			icon.setImageResource(R.drawable.bookcover);
		}

		setText(convertView, R.id.title, data.get("Name"));
		setText(convertView, R.id.author, data.get("Author"));

		Object date = data.get("Latest Read Time");
		if (date == null || date.toString().equals("N/A")) {
			setText(convertView, R.id.date_time, null);
		} else {
			setText(convertView, R.id.date_time,
					mContext.getString(R.string.text_last_read, date.toString()));
		}

		Object duration = data.get("ReadDuration");
		if (duration == null || ((Integer) duration).intValue() <= 0) {
			setText(convertView, R.id.read_duration, null);
		} else {
			setText(convertView, R.id.read_duration,
					mContext.getString(R.string.text_already_read, formatDuration((Integer) duration)));
		}

		boolean favorites = BooksManager.isFavorites(data);
		boolean complete = BooksManager.isDownloadComplete(data);
		ImageView flag = (ImageView) convertView.findViewById(R.id.flag);
		if (favorites) {
			flag.setImageResource(R.drawable.doc_favority_highlight);
		} else if (complete) {
			flag.setImageResource(R.drawable.doc_download_complete);
		} else {
			flag.setImageResource(R.drawable.doc_download_no);
		}

		// A record with a live download handle is downloading: the CAJ file while it is not
		// complete, otherwise its EPUB copy.
		boolean downloading = MyFavorites.GetCnkiArticlesDownloadManager()
				.lookupFileFromDownloadList(data) != null;
		ProgressBar cajProgress = (ProgressBar) convertView.findViewById(R.id.caj_download_progress);
		ProgressBar epubProgress = (ProgressBar) convertView.findViewById(R.id.epub_download_progress);
		if (downloading && !complete) {
			cajProgress.setVisibility(View.VISIBLE);
			cajProgress.setProgress(getPercent(data.get(CajObjectDownloadHandlers.DOWNLOAD_PERCENT)));
		} else {
			cajProgress.setVisibility(View.GONE);
		}
		if (downloading && complete) {
			epubProgress.setVisibility(View.VISIBLE);
			epubProgress.setProgress(getPercent(data.get(CajObjectDownloadHandlers.EPUB_DOWNLOAD_PERCENT)));
		} else {
			epubProgress.setVisibility(View.GONE);
		}

		Button btnDownload = (Button) convertView.findViewById(R.id.btn_download);
		Button btnDetail = (Button) convertView.findViewById(R.id.btn_detail);
		Button btnComment = (Button) convertView.findViewById(R.id.btn_comment);
		btnDownload.setTag(position);
		btnDetail.setTag(position);
		btnComment.setTag(position);
		btnDownload.setOnClickListener(btn_download_ocl);
		btnDetail.setOnClickListener(btn_detail_ocl);
		btnComment.setOnClickListener(btn_comment_ocl);

		if (editing) {
			btnDownload.setVisibility(View.GONE);
			btnDetail.setVisibility(View.GONE);
			btnComment.setVisibility(View.GONE);
		} else {
			// Only an unfinished download can be started or stopped here: a running one stops, a
			// journal issue (CAJ-Touch) starts through the QR download; an article continues by
			// opening it.
			if (!favorites && !complete && (downloading || BooksManager.isCajTouch(data))) {
				btnDownload.setVisibility(View.VISIBLE);
				btnDownload.setText(downloading ? R.string.text_stop_cur_download
						: R.string.text_start_cur_download);
			} else {
				btnDownload.setVisibility(View.GONE);
			}
			btnDetail.setVisibility(data.get("instance") != null ? View.VISIBLE : View.GONE);
			btnComment.setVisibility(CnkiArticle.IsICNKIArticle(data) ? View.VISIBLE : View.GONE);
		}
		return convertView;
	}

	/**
	 * Empty values hide the text view.
	 */
	private void setText(View row, int id, Object value) {
		TextView text = (TextView) row.findViewById(id);
		if (value == null || value.toString().length() == 0) {
			text.setVisibility(View.GONE);
		} else {
			text.setVisibility(View.VISIBLE);
			text.setText(value.toString());
		}
	}

	private int getPercent(Object value) {
		if (value == null) {
			return 0;
		}
		return ((Integer) value).intValue();
	}

	/**
	 * Seconds as h:mm:ss, e.g. 3725 gives "1:02:05".
	 */
	private String formatDuration(int seconds) {
		return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}
}
