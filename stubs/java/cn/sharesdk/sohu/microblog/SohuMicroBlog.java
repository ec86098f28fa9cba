// A stand-in for the share service's SohuMicroBlog platform, not the real one.
package cn.sharesdk.sohu.microblog;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class SohuMicroBlog extends Platform {
	public static final String NAME = "SohuMicroBlog";

	public SohuMicroBlog(Context context) {
		super(context);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
