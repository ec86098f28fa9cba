// A stand-in for the share service's SinaWeibo platform, not the real one.
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
	public static final String NAME = "SinaWeibo";

	public SinaWeibo(Context context) {
		super(context);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
