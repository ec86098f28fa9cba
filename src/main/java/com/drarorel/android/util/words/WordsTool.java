package com.drarorel.android.util.words;

import android.os.Handler;
import android.os.Looper;

import com.drarorel.android.data.ServerAddr;
import com.drarorel.android.util.HttpGetThread;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Word segmentation of a selected sentence and dictionary entries for its words.
 * <p>
 * Segmentation: GET ServerAddr.WORDS_SEGMENTATION + "words=" + the URL-encoded sentence. The
 * reply is XML whose root holds elements whose children hold one word each, e.g.
 * &lt;words&gt;&lt;item&gt;&lt;w&gt;中国&lt;/w&gt;&lt;w&gt;人民&lt;/w&gt;&lt;/item&gt;&lt;/words&gt; (see
 * Words.readData). The word that covers the tapped character is moved to the front of the list.
 * <p>
 * Dictionary: GET ServerAddr.DICTIONARY + the URL-encoded word. The reply is the XML read by
 * Words.readInterpretation (&lt;more url=.../&gt; and &lt;tab name="百科|语词|翻译"&gt; entries).
 * <p>
 * Both requests run on their own threads; the listener is called on the main thread.
 */
public class WordsTool {
	public interface SegWordsListener {
		/** Segmentation finished; result is the raw reply, null when the request failed. */
		public void getSegWords(String result);

		/** A dictionary reply for word arrived; dict is the raw reply, null when it failed. */
		public void getDictionary(String word, String dict);
	}

	private String mSentence;
	private SegWordsListener mListener;
	private Words mWords = new Words();
	private int mPos;
	private String mWord;
	/** Words whose dictionary entry was asked for and has not failed. */
	private Set<String> mRequested = new HashSet<String>();
	/** Words whose dictionary entry has arrived. */
	private Set<String> mReceived = new HashSet<String>();
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public WordsTool(String sentence, SegWordsListener listener) {
		mSentence = sentence;
		mListener = listener;
	}

	/**
	 * Segments the sentence; pos is the index of the tapped character in it.
	 */
	public void getSegmentation(int pos) {
		mPos = pos;
		mWord = (pos >= 0 && pos < mSentence.length()) ? mSentence.substring(pos, pos + 1) : null;
		final String url = ServerAddr.WORDS_SEGMENTATION + "words=" + encode(mSentence);
		new Thread() {
			@Override
			public void run() {
				final String result = httpGet(url);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							mWords.readData(result);
							moveTappedWordFirst();
						}
						mListener.getSegWords(result);
					}
				});
			}
		}.start();
	}

	/**
	 * Finds the words in the sentence from left to right and puts the one covering the tapped
	 * character first, which also becomes getWord().
	 */
	private void moveTappedWordFirst() {
		List<String> list = mWords.getWordsList();
		int from = 0;
		for (int i = 0; i < list.size(); i++) {
			String word = list.get(i);
			int start = mSentence.indexOf(word, from);
			if (start < 0) {
				continue;
			}
			if (mPos >= start && mPos < start + word.length()) {
				list.remove(i);
				list.add(0, word);
				mWord = word;
				return;
			}
			from = start + word.length();
		}
	}

	/**
	 * Asks for the dictionary entry of word index. False when there is no such word.
	 */
	public boolean getDictionary(int index) {
		if (index < 0 || index >= size()) {
			return false;
		}
		final String word = mWords.getWordsList().get(index);
		mRequested.add(word);
		final String url = ServerAddr.DICTIONARY + encode(word);
		new Thread() {
			@Override
			public void run() {
				final String result = httpGet(url);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							mWords.readInterpretation(word, result);
							mReceived.add(word);
						} else {
							// A failed request may be asked again.
							mRequested.remove(word);
						}
						mListener.getDictionary(word, result);
					}
				});
			}
		}.start();
		return true;
	}

	public boolean interetationIsRequest(int index) {
		if (index < 0 || index >= size()) {
			return false;
		}
		return mRequested.contains(mWords.getWordsList().get(index));
	}

	/**
	 * HTML of the dictionary entry of word index, null until it has arrived.
	 */
	public String getInteretation(int index) {
		if (index < 0 || index >= size()) {
			return null;
		}
		String word = mWords.getWordsList().get(index);
		if (!mReceived.contains(word)) {
			return null;
		}
		return mWords.getInteretationXml(word);
	}

	public List<String> getWordsList() {
		return mWords.getWordsList();
	}

	public String getSentence() {
		return mSentence;
	}

	/**
	 * The tapped word: before or without a segmentation, the tapped character (null when pos is
	 * outside the sentence).
	 */
	public String getWord() {
		return mWord;
	}

	public int getPos() {
		return mPos;
	}

	public int size() {
		return mWords.getWordsList().size();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	private static String httpGet(String url) {
		byte[] bytes = HttpGetThread.httpGet1(url);
		if (bytes == null) {
			return null;
		}
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
