// A stand-in for the share service's ShareSDK entry class, not the real one.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.netease.microblog.NetEaseMicroBlog;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.sohu.microblog.SohuMicroBlog;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

public class ShareSDK {
	/** The stand-in connects to no service, so there is nothing to set up. */
	public static void initSDK(Context context) {
	}

	/** The platform of that name (its class's simple name), or null for an unknown name. */
	public static Platform getPlatform(Context context, String name) {
		if (SinaWeibo.NAME.equals(name))
			return new SinaWeibo(context);
		if (NetEaseMicroBlog.NAME.equals(name))
			return new NetEaseMicroBlog(context);
		if (Renren.NAME.equals(name))
			return new Renren(context);
		if (QQ.NAME.equals(name))
			return new QQ(context);
		if (QZone.NAME.equals(name))
			return new QZone(context);
		if (SohuMicroBlog.NAME.equals(name))
			return new SohuMicroBlog(context);
		return null;
	}
}
