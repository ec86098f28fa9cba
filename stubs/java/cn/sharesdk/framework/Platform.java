// A stand-in for the share service's Platform, not the real one: share() sends nothing over the
// network, it reports complete when the picture to share exists and an error otherwise.
package cn.sharesdk.framework;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public abstract class Platform {
	public static final int ACTION_SHARE = 9;

	protected Context mContext;
	private PlatformActionListener mListener;

	public Platform(Context context) {
		mContext = context;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	/** Reports to the listener on the calling thread. */
	public void share(ShareParams sp) {
		if (mListener == null)
			return;
		if (sp.imagePath != null && new File(sp.imagePath).isFile()) {
			HashMap<String, Object> res = new HashMap<String, Object>();
			res.put("text", sp.text);
			res.put("imagePath", sp.imagePath);
			mListener.onComplete(this, ACTION_SHARE, res);
		} else {
			mListener.onError(this, ACTION_SHARE, new FileNotFoundException(String.valueOf(sp.imagePath)));
		}
	}

	public static class ShareParams {
		public String text;
		public String imagePath;
	}
}
