/*
 * Carries an AppOpenManager.AppOpenAdLoader reference as the marker for one app open ad display,
 * with no behaviour of its own.
 */
package de.zallarex.document.qrcode.scanner;

/**
 * Marks an app open ad display started by AppOpenManager. AppOpenAdCallback requires it before it
 * reloads the loader.
 */
public class AppOpenCallback implements AppOpenManager.AdDisplayMarker {
    public final AppOpenManager.AppOpenAdLoader loader;

    public AppOpenCallback(AppOpenManager.AppOpenAdLoader loader) {
        this.loader = loader;
    }
}
