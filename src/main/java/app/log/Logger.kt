/*
 * Logging interface whose shared default instance writes to logcat.
 */
package app.log

interface Logger {
		fun println(priority: Int, tag: String, msg: String, tr: Throwable? = null)
	companion object {
		@JvmField
		val logger: Logger = LogcatLogger()
	}
}
