package com.drarorel.android.cnkireader;

/**
 * Message sink handed to the reader engine through ReaderExLib.SetNotifyMessageCallback and
 * ReaderExLib.PeekMessage. The engine delivers each message by calling OnMessage, which passes it
 * on to the listener. Known ids: 5 = page param became available, 8 = download complete.
 */
public class ReaderMessageObj {
	public interface ReaderMessageListener {
		public void onReaderMessage(int nMsgId, int handle, int param);
	}

	private ReaderMessageListener mListener;

	public ReaderMessageObj(ReaderMessageListener listener) {
		mListener = listener;
	}

	/**
	 * Called by the engine, on the thread that called PeekMessage, once per pending message.
	 */
	public void OnMessage(int nMsgId, int handle, int param) {
		mListener.onReaderMessage(nMsgId, handle, param);
	}
}
