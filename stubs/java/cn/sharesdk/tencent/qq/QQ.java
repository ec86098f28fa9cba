// A stand-in for the share service's QQ platform, not the real one.
package cn.sharesdk.tencent.qq;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
	public static final String NAME = "QQ";

	public QQ(Context context) {
		super(context);
	}

	public static class ShareParams extends Platform.ShareParams {
		public String title;
		public String titleUrl;
		public String imageUrl;
	}
}
