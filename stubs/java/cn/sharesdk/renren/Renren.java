// A stand-in for the share service's Renren platform, not the real one.
package cn.sharesdk.renren;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Renren extends Platform {
	public static final String NAME = "Renren";

	public Renren(Context context) {
		super(context);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
