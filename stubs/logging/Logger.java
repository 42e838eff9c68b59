// Small replacement for the analytics SDK's logger (the SDK can't be had): writes through
// the app's app.log.Logger.logger.
package logging;

import android.util.Log;

/**
 * Sends each level to app.log.Logger.logger. notice logs at INFO, since android.util.Log has no
 * notice level, and printf formats its arguments before logging at INFO.
 */
public class Logger {
    public static void debug(String tag, String msg) {
        app.log.Logger.logger.println(Log.DEBUG, tag, msg, null);
    }

    public static void info(String tag, String msg) {
        app.log.Logger.logger.println(Log.INFO, tag, msg, null);
    }

    public static void notice(String tag, String msg) {
        app.log.Logger.logger.println(Log.INFO, tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        app.log.Logger.logger.println(Log.WARN, tag, msg, null);
    }

    public static void error(String tag, String msg) {
        app.log.Logger.logger.println(Log.ERROR, tag, msg, null);
    }

    public static void printf(String tag, String format, Object... args) {
        info(tag, String.format(format, args));
    }
}
