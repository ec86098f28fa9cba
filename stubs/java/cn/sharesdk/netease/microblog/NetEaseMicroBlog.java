// A stand-in for the share service's NetEaseMicroBlog platform, not the real one.
package cn.sharesdk.netease.microblog;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class NetEaseMicroBlog extends Platform {
	public static final String NAME = "NetEaseMicroBlog";

	public NetEaseMicroBlog(Context context) {
		super(context);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
