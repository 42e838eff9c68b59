/*
 * Sends messages to logcat, and a throwable's stack trace follows as a separate entry.
 */
package app.log

import android.util.Log

internal class LogcatLogger : Logger {
	override fun println(priority: Int, tag: String, msg: String, tr: Throwable?) {
		Log.println(priority, tag, msg)
		if (tr != null) {
			Log.println(priority, tag, Log.getStackTraceString(tr))
		}
	}
}
