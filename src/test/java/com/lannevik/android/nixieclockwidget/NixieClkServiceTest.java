/*
 * Checks what the service draws into a widget placed through the shadow AppWidgetManager: tube
 * images per mode, layout choices, tint, tap target and when the next redraw is asked for.
 * placeWidget writes the per-widget preferences the setup screen would save. draw starts the
 * service the way the OK button does and returns the time it drew. The asserts compare pixel (0,0)
 * of each tube bitmap with the matching digit asset. Redraws appear as started-service intents
 * after the main looper is advanced, so the helpers advance the looper and then read those
 * intents.
 */
package com.lannevik.android.nixieclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NixieClkServiceTest {
    /**
     * Tube view ids from left to right; assertTubes puts the two digits of value i at indexes 2i
     * and 2i+1.
     */
    private static final int[] TUBES = {R.id.firstDigitId, R.id.secondDigitId, R.id.thirdDigitId,
            R.id.fourthDigitId, R.id.fifthDigitId, R.id.sixthDigitId};

    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets =
            shadowOf(AppWidgetManager.getInstance(context));
    /**
     * Set by draw to the service it last created, so a test can read that service's foreground
     * notification.
     */
    private NixieClkService service;

    /**
     * Each call creates a new widget id, so preferences stored under PREFS_NAME plus that id never
     * mix between widgets. The tint flag is set for any colour other than white.
     */
    private int placeWidget(boolean date, boolean sixDigits, boolean background, int tint) {
        int widgetId = widgets.createWidget(NixieClockProvider.class, R.layout.clock);
        context.getSharedPreferences(NixieClockConfig.PREFS_NAME + widgetId, 0).edit()
                .putBoolean(NixieClockConfig.SHOW_DATE, date)
                .putBoolean(NixieClockConfig.ADD_DIGITS, sixDigits)
                .putBoolean(NixieClockConfig.SOLID_BACKGRD, background)
                .putBoolean(NixieClockConfig.TUBE_IS_TINTED, tint != Color.WHITE)
                .putInt(NixieClockConfig.TUBE_COLOR, tint)
                .putBoolean(NixieClockConfig.IS_CONFIGURED, true).commit();
        return widgetId;
    }

    /** Starts the service as the OK button does and returns the time it drew, to the second. */
    private Calendar draw(int widgetId) {
        // Repeats until the start command ran within one wall-clock second, so the returned time
        // matches the time the service read. Without this, a run from 12:59:59.9 to 13:00:00.1
        // could draw digits other than the expected ones.
        while (true) {
            // Earlier redraw posts fire first, so the next started service is this widget's.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            // Clears intents left by earlier widgets' redraws, so the next one read is the one
            // scheduled just below.
            shadowOf(context).clearStartedServices();
            // Delay 0 is the first scheduling, whose start comes 50 ms later, as
            // NixieClockConfigTest checks; hence the 50 ms idle.
            NixieClockConfig.scheduleNextUpdate(context, widgetId, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent intent = shadowOf(context).getNextStartedService();
            Calendar before = Calendar.getInstance();
            service = Robolectric.buildService(NixieClkService.class, intent).create()
                    .startCommand(0, 1).get();
            Calendar after = Calendar.getInstance();
            if (before.get(Calendar.SECOND) == after.get(Calendar.SECOND))
                return after;
        }
    }

    private int tubePixel(int widgetId, int tube) {
        ImageView view = widgets.getViewFor(widgetId).findViewById(TUBES[tube]);
        // The tests treat the top-left pixel as the fingerprint of a tube image.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /**
     * For a value such as 7 minutes, tube 2i must show digit 0 and tube 2i+1 digit 7; the messages
     * number tubes from 1.
     */
    private void assertTubes(int widgetId, int... values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            assertEquals("tube " + (i * 2 + 1), NixieClockConfigTest.assetPixel(context,
                    values[i] / 10), tubePixel(widgetId, i * 2));
            assertEquals("tube " + (i * 2 + 2), NixieClockConfigTest.assetPixel(context,
                    values[i] % 10), tubePixel(widgetId, i * 2 + 1));
        }
    }

    /**
     * Clicks the clock area and returns the short name of the activity the click launched, e.g.
     * "com.android.alarmclock/.AlarmClock".
     */
    private String tapTarget(int widgetId) {
        widgets.getViewFor(widgetId).findViewById(R.id.nixieClockId).performClick();
        return shadowOf(context).getNextStartedActivity().getComponent().flattenToShortString();
    }

    /**
     * True only if, after the wait, the first started service is for this widget; an intent for
     * another widget counts as no redraw.
     */
    private boolean redrawnWithin(int widgetId, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Intent next = shadowOf(context).getNextStartedService();
        return next != null && next.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) == widgetId;
    }

    @Test
    public void drawsHoursAndMinutesInTheForegroundEachMinute() throws IOException {
        // Registers a desk clock activity, which the tap is expected to prefer over the alarm
        // clock fallback seen in tapsFallBackThroughTheKnownClockAndCalendarApps.
        ComponentName clock = new ComponentName("com.google.android.deskclock",
                "com.android.deskclock.DeskClock");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(clock);
        int widgetId = placeWidget(false, false, false, Color.WHITE);
        Calendar now = draw(widgetId);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("default", notification.getChannelId());
        assertTubes(widgetId, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        assertNull(widgets.getViewFor(widgetId).findViewById(R.id.fifthDigitId));
        assertEquals(clock.flattenToShortString(), tapTarget(widgetId));
        // In minute mode the next redraw is expected within 60 s plus the 50 ms start delay.
        assertTrue(redrawnWithin(widgetId, 60050));
    }

    @Test
    public void sixDigitsShowSecondsEverySecondOrTheYear() throws IOException {
        int widgetId = placeWidget(false, true, false, Color.WHITE);
        Calendar now = draw(widgetId);
        assertTubes(widgetId, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND));
        // With seconds shown, the next redraw is expected within about one second.
        assertTrue(redrawnWithin(widgetId, 1050));

        widgetId = placeWidget(true, true, false, Color.WHITE);
        now = draw(widgetId);
        assertTubes(widgetId, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.YEAR) % 100);
        // In date mode with the year, no start may come in 1050 ms unless the drawn second was 58
        // or 59, when the minute boundary plus 50 ms can fall inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1050));
        if (now.get(Calendar.SECOND) < 58)
            assertNull(shadowOf(context).getNextStartedService());
        assertTrue(redrawnWithin(widgetId, 60000));
    }

    @Test
    public void layoutFollowsDigitsAndBackgroundPrefs() {
        for (int variant = 0; variant < 4; variant++) {
            // Bits 0 and 1 of variant cover all four cases: 0 neither, 1 six digits, 2 background,
            // 3 both.
            boolean sixDigits = (variant & 1) != 0, background = (variant & 2) != 0;
            int widgetId = placeWidget(false, sixDigits, background, Color.WHITE);
            draw(widgetId);
            View view = widgets.getViewFor(widgetId);
            assertEquals(sixDigits, view.findViewById(R.id.sixthDigitId) != null);
            // A solid background is expected to show as a ColorDrawable on the root view.
            assertEquals(background, view.getBackground() instanceof ColorDrawable);
        }
    }

    @Test
    public void tintedTubesAreMultipliedByTheColour() throws IOException {
        int widgetId = placeWidget(true, false, false, Color.rgb(255, 0, 255));
        Calendar now = draw(widgetId);
        int tube = NixieClockConfigTest.assetPixel(context, now.get(Calendar.DAY_OF_MONTH) / 10);
        // Magenta (255, 0, 255) multiplies each channel, so the asset's red and blue stay and its
        // green drops to 0.
        assertEquals(Color.rgb(Color.red(tube), 0, Color.blue(tube)), tubePixel(widgetId, 0));
    }

    @Test
    public void tapsFallBackThroughTheKnownClockAndCalendarApps() {
        int widgetId = placeWidget(false, false, false, Color.WHITE);
        draw(widgetId);
        // With no clock app registered, the tap is expected to fall back to the alarm clock
        // component.
        assertEquals("com.android.alarmclock/.AlarmClock", tapTarget(widgetId));

        widgetId = placeWidget(true, false, false, Color.WHITE);
        draw(widgetId);
        assertEquals("com.android.calendar/.LaunchActivity", tapTarget(widgetId));
        // Registering another calendar component must change the target; the widget is drawn again
        // so its tap intent is rebuilt.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.htc.calendar", "com.htc.calendar.LaunchActivity"));
        draw(widgetId);
        assertEquals("com.htc.calendar/.LaunchActivity", tapTarget(widgetId));
    }

    @Test
    public void stickyRestartWithoutIntentDrawsNothing() {
        int widgetId = placeWidget(false, false, false, Color.WHITE);
        // A sticky restart delivers a null intent; the service is expected to return START_STICKY,
        // leave the tubes empty and schedule nothing for two minutes.
        NixieClkService restarted = Robolectric.buildService(NixieClkService.class).create().get();
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1));
        assertNull(((ImageView) widgets.getViewFor(widgetId).findViewById(R.id.firstDigitId))
                .getDrawable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(shadowOf(context).getNextStartedService());
    }
}
