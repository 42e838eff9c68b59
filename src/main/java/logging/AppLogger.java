/*
 * Lazily creates one shared logger that forwards messages to app.log.Logger.logger under the tag
 * "AppLogger", at INFO, DEBUG or ERROR level.
 */
package logging;

import android.util.Log;

import app.log.Logger;

/**
 * The app's diagnostics log. Every entry goes out through app.log.Logger.logger.
 */
public class AppLogger {
    private static final String TAG = "AppLogger";
    private static AppLogger instance;

    /**
     * synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized AppLogger getInstance() {
        if (instance == null) {
            instance = new AppLogger();
        }
        return instance;
    }

    public void log(String msg) {
        Logger.logger.println(Log.INFO, TAG, msg, null);
    }

    public void debug(String msg) {
        Logger.logger.println(Log.DEBUG, TAG, msg, null);
    }

    public void logException(Throwable t) {
        // The message is the throwable's toString; a null throwable gives the message "null".
        Logger.logger.println(Log.ERROR, TAG, String.valueOf(t), t);
    }

    public void logFlag(String key, boolean value) {
        // Key "premium" with value true is logged as "premium: true" at INFO level.
        log(key + ": " + value);
    }
}
