/*
 * Passes process lifecycle events to AppOpenManager in the form of a Lifecycle library generated
 * adapter. ON_START calls onMoveToForeground, ON_STOP calls onMoveToBackground, and every other
 * event is ignored.
 */
package de.zallarex.document.qrcode.scanner;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import androidx.lifecycle.MethodCallsLogger;

public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {
    public final AppOpenManager appOpenManager;

    public AppOpenManager_LifecycleAdapter(AppOpenManager appOpenManager) {
        this.appOpenManager = appOpenManager;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
            boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The ON_ANY pass returns at once, since neither method is registered for every event.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // Without a logger every event is delivered. With one, approveCall decides for each
            // method name.
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                appOpenManager.onMoveToForeground();
            }
            // Returning keeps an ON_START from also being checked against ON_STOP.
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            // The same approval rule as for ON_START is applied to onMoveToBackground.
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                appOpenManager.onMoveToBackground();
            }
        }
    }
}
