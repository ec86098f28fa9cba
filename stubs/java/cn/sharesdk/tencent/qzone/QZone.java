// A stand-in for the share service's QZone platform, not the real one.
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {
	public static final String NAME = "QZone";

	public QZone(Context context) {
		super(context);
	}

	public static class ShareParams extends Platform.ShareParams {
		public String title;
		public String titleUrl;
		public String imageUrl;
		public String comment;
		public String site;
		public String siteUrl;
	}
}
