/*
 * Sends update and delete broadcasts to the provider and checks the service starts and preferences
 * they lead to. Only widget 21 is marked configured, so the update must start exactly one redraw.
 * The delete then clears its preferences and stops it, so a later scheduling call yields nothing.
 */
package com.lannevik.android.nixieclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NixieClockProviderTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private void broadcast(Intent intent) {
        // setClass addresses the provider directly; the 50 ms idle delivers the broadcast and lets
        // the posted service start run.
        context.sendBroadcast(intent.setClass(context, NixieClockProvider.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void updateRestartsConfiguredWidgetsAndDeleteStopsAndClearsThem() {
        SharedPreferences prefs = context.getSharedPreferences(NixieClockConfig.PREFS_NAME + 21, 0);
        prefs.edit().putBoolean(NixieClockConfig.IS_CONFIGURED, true).commit();
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {21, 22}));
        assertEquals(21, shadowOf(context).getNextStartedService()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Widget 22 has no IS_CONFIGURED flag, so no second start is queued.
        assertNull(shadowOf(context).getNextStartedService());

        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 21));
        assertTrue(prefs.getAll().isEmpty());
        // The redraw that the service would schedule next finds the widget stopped.
        NixieClockConfig.scheduleNextUpdate(context, 21, 60000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(shadowOf(context).getNextStartedService());
    }
}
