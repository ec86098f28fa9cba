package com.drarorel.android.data.server;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.util.JSONReader;

/**
 * Fetches the record of one article, "<type>:<id>", from the data service
 * (GET <root><type>/<id>?fields=...). The listener is called on the main thread with the parsed
 * set, or null when nothing could be read, and the raw reply.
 */
public class GetArticleData {

	private static final int GET_ARTICLE_DATA = 0;

	public interface OnRevDataListener {
		void onRevData(CnkiServerDataSet serverDataSet, String sCnki);
	}

	private OnRevDataListener mListener = null;
	private CnkiServerDataSet mDataSet = null;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_ARTICLE_DATA:
				if (msg.obj != mDataSet) {
					break;
				}
				String sResult = msg.getData().getString("result");
				CnkiServerDataSet dataSet = null;
				if (sResult != null && JSONReader.parseJsonForSearch(sResult, mDataSet)) {
					dataSet = mDataSet;
				}
				if (mListener != null) {
					mListener.onRevData(dataSet, sResult);
				}
				break;
			}
		}
	};

	public void searchDataByInstance(String sInstance, OnRevDataListener listener) {
		mListener = listener;
		String url = CnkiServerDataSearchConditionSet.GetUrlRoot() + sInstance.replace(':', '/')
				+ CnkiServerDataSearchConditionSet.GetFields();
		mDataSet = new CnkiServerDataSet(url);
		int index = sInstance.indexOf(':');
		if (index >= 0) {
			mDataSet.setTypeId(CnkiServerData.search_String2ID(sInstance.substring(0, index)));
		}
		DataQueryWebApi.addQuery(url, mHandler, GET_ARTICLE_DATA, mDataSet);
	}
}
