/*
 * Makes each home-screen widget open the barcode capture screen when its text is tapped; onUpdate
 * rebuilds the layout and click intent for every id the manager passes, while the enable and
 * disable hooks do nothing.
 */
package de.zallarex.document.qrcode.scanner;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import de.zallarex.document.qrcode.scanner.barcodereader.BarcodeCaptureActivity;

/**
 * Implementation of App Widget functionality.
 */
public class QrCodeWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            int widgetId = appWidgetIds[i];


            Intent intent = new Intent(context, BarcodeCaptureActivity.class);
            // The scanner marks the app as launched from the widget once this tap opens it.
            intent.putExtra("launchedFromWidget", true);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // Request code 0 and an equal intent make all widgets share one PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its extras instead of creating another.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.qr_code_widget);

            // Only the view with id appwidget_text starts the scan, so taps elsewhere on the
            // widget do nothing.
            views.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent);
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}
