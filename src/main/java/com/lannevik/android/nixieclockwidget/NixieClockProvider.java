package com.lannevik.android.nixieclockwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * The widget's receiver. The redraw states live in process memory only, so an update from the
 * host (e.g. after a reboot) restarts the redraws of each configured widget.
 */
public class NixieClockProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // A widget not yet saved by NixieClockConfig waits for its OK button.
            if (context.getSharedPreferences(NixieClockConfig.PREFS_NAME + appWidgetId, Context.MODE_PRIVATE)
                    .getBoolean(NixieClockConfig.IS_CONFIGURED, false))
                NixieClockConfig.scheduleNextUpdate(context.getApplicationContext(), appWidgetId, 0);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds)
            NixieClockConfig.delete(context, appWidgetId);
    }
}
