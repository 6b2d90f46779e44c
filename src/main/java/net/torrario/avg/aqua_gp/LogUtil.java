/*
 * Logging wrappers: verbose, debug and stdout output happen only when BuildConfig.DEBUG is true,
 * errors are logged in every build, and null messages are dropped.
 */
package net.torrario.avg.aqua_gp;

import android.util.Log;

public class LogUtil {
	public static final void logv(String tag, String msg) {
		if(BuildConfig.DEBUG) {
			if(msg != null)
				Log.v(tag, msg);
		}
	}
	
	public static final void logd(String tag, String msg) {
		if(BuildConfig.DEBUG) {
			if(msg != null)
				Log.d(tag, msg);
		}
	}
	
	public static final void loge(String tag, String msg) {
		if(msg != null)
			Log.e(tag, msg);
	}
	
	public static final void log(String msg) {
		if(BuildConfig.DEBUG) {
			if(msg != null)
				System.out.println(msg);
		}
	}
}
