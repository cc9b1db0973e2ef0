/*
 * Drives the setup activity for a given widget id. It covers defaults and the cancel result,
 * relabelling between time and date modes, the seconds confirmation dialog, tint seek bars and
 * preview, the options that point to the dx edition, and the OK path that saves preferences and
 * starts the service. The last test calls the static scheduler directly. The helpers open the
 * screen with an id, click a view and fetch the dialog it raised, press a dialog button and drain
 * the looper, and read pixel (0,0) of the preview or of a digit asset. NixieClkServiceTest reuses
 * assetPixel.
 */
package com.lannevik.android.nixieclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NixieClockConfigTest {

    /**
     * Only the id extra is set; setup() runs create, start and resume so the views are ready to
     * query.
     */
    private static NixieClockConfig open(int widgetId) {
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(NixieClockConfig.class, intent).setup().get();
    }

    private static int previewPixel(Activity activity) {
        ImageView preview = activity.findViewById(R.id.previewDigit);
        return ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /**
     * Reads asset "n<digit>.png", e.g. n7.png for digit 7, so expected pixels come from the same
     * images the widget draws.
     */
    static int assetPixel(Context context, int digit) throws IOException {
        Bitmap tube = BitmapFactory.decodeStream(context.getAssets().open("n" + digit + ".png"));
        return tube.getPixel(0, 0);
    }

    /**
     * Returns the newest dialog Robolectric recorded. If the click raised none, this is an earlier
     * dialog, which secondsAskForConfirmationInTimeModeOnly uses to show that no new one appeared.
     */
    private static AlertDialog clickAndGetDialog(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button handlers may post work, so the looper is drained before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setupScreenShowsDefaultsAndCancelsWithoutWidgetId() throws IOException {
        NixieClockConfig activity = open(11);
        // The default preview is expected to be digit 7, untinted.
        assertEquals(assetPixel(activity, 7), previewPixel(activity));
        assertTrue(((RadioButton) activity.findViewById(R.id.time_rb)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.none_rb)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.euformat_rb)).isChecked());
        assertTrue(((TextView) activity.findViewById(R.id.datetxt_rb)).getText().toString()
                .startsWith("Date : "));
        assertTrue(((TextView) activity.findViewById(R.id.timetxt_rb)).getText().toString()
                .startsWith("Time : "));
        assertFalse(activity.findViewById(R.id.seekbar_Red).isEnabled());
        assertFalse(activity.isFinishing());
        // The result is expected to be set to canceled with this id before the user acts, so
        // leaving without OK reports a cancel for this widget.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(11, shadowOf(activity).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // Without a valid id the screen is expected to finish at once.
        NixieClockConfig noWidget = open(AppWidgetManager.INVALID_APPWIDGET_ID);
        assertTrue(noWidget.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noWidget).getResultCode());
    }

    @Test
    public void switchingModeRelabelsAndResetsOptions() {
        NixieClockConfig activity = open(12);
        CheckBox addDigits = activity.findViewById(R.id.adddigits_cb);
        addDigits.setChecked(true);
        ((RadioButton) activity.findViewById(R.id.date_rb)).setChecked(true);
        assertEquals(activity.getString(R.string.date_format),
                ((TextView) activity.findViewById(R.id.format_txt)).getText().toString());
        assertEquals(activity.getString(R.string.us_date),
                ((TextView) activity.findViewById(R.id.usformat_rb)).getText().toString());
        assertEquals(activity.getString(R.string.show_year), addDigits.getText().toString());
        assertFalse(addDigits.isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.euformat_rb)).isChecked());

        ((RadioButton) activity.findViewById(R.id.time_rb)).setChecked(true);
        assertEquals(activity.getString(R.string.eu_hour),
                ((TextView) activity.findViewById(R.id.euformat_rb)).getText().toString());
        assertEquals(activity.getString(R.string.show_sec), addDigits.getText().toString());
    }

    @Test
    public void secondsAskForConfirmationInTimeModeOnly() {
        NixieClockConfig activity = open(13);
        CheckBox addDigits = activity.findViewById(R.id.adddigits_cb);
        // In time mode, clicking add-digits raises a dialog that can't be cancelled; the negative
        // button leaves the box clear and the positive one ticks it.
        AlertDialog dialog = clickAndGetDialog(activity, R.id.adddigits_cb);
        assertFalse(shadowOf(dialog).isCancelable());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(addDigits.isChecked());

        press(clickAndGetDialog(activity, R.id.adddigits_cb), DialogInterface.BUTTON_POSITIVE);
        assertTrue(addDigits.isChecked());

        ((RadioButton) activity.findViewById(R.id.date_rb)).setChecked(true);
        // In date mode the box toggles without a dialog, which shows as the latest dialog staying
        // the same object.
        Object lastDialog = ShadowAlertDialog.getLatestDialog();
        addDigits.performClick();
        assertTrue(addDigits.isChecked());
        assertSame(lastDialog, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void tintedTubesEnableSeekBarsAndMultiplyThePreview() throws IOException {
        NixieClockConfig activity = open(14);
        int tube = assetPixel(activity, 7);
        activity.findViewById(R.id.tintedTubes_cb).performClick();
        SeekBar green = activity.findViewById(R.id.seekbar_Green);
        assertTrue(green.isEnabled());
        // Green at 0 must leave the asset's red and blue unchanged, so the red and blue bars must
        // start at full scale.
        green.setProgress(0);
        assertEquals(Color.rgb(Color.red(tube), 0, Color.blue(tube)), previewPixel(activity));

        // Unticking must disable the bars and restore the plain asset pixel.
        activity.findViewById(R.id.tintedTubes_cb).performClick();
        assertFalse(green.isEnabled());
        assertEquals(tube, previewPixel(activity));

        // A rotation recreates the screen with the box still ticked.
        ActivityController<NixieClockConfig> controller = Robolectric.buildActivity(
                NixieClockConfig.class, activity.getIntent()).setup();
        controller.get().findViewById(R.id.tintedTubes_cb).performClick();
        ((SeekBar) controller.get().findViewById(R.id.seekbar_Green)).setProgress(0);
        // recreate() rebuilds the activity from saved state; the enabled bars and tinted preview
        // are expected to survive.
        NixieClockConfig rotated = controller.recreate().get();
        assertTrue(rotated.findViewById(R.id.seekbar_Green).isEnabled());
        assertEquals(Color.rgb(Color.red(tube), 0, Color.blue(tube)), previewPixel(rotated));
    }

    @Test
    public void paidOptionsFallBackAndOfferTheDxVersion() {
        NixieClockConfig activity = open(15);
        // Choosing the time text option and accepting its dialog is expected to fall back to none
        // and open the store listing for the dx package, with the new-task flag set, since it
        // starts from the application context.
        press(clickAndGetDialog(activity, R.id.timetxt_rb), DialogInterface.BUTTON_POSITIVE);
        assertTrue(((RadioButton) activity.findViewById(R.id.none_rb)).isChecked());
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lannevik.android.nixieclockwidgetdx",
                store.getDataString());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Declining the dialog for US format must keep EU format and start nothing.
        press(clickAndGetDialog(activity, R.id.usformat_rb), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(((RadioButton) activity.findViewById(R.id.euformat_rb)).isChecked());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void okSavesPrefsStartsTheServiceAndReturnsTheId() {
        NixieClockConfig activity = open(16);
        ((RadioButton) activity.findViewById(R.id.date_rb)).setChecked(true);
        activity.findViewById(R.id.background_cb).performClick();
        activity.findViewById(R.id.tintedTubes_cb).performClick();
        ((SeekBar) activity.findViewById(R.id.seekbar_Blue)).setProgress(0);
        activity.findViewById(R.id.ok_btn).performClick();

        // The file name is the literal that PREFS_NAME plus 16 is expected to give, so a change to
        // PREFS_NAME shows up here.
        SharedPreferences prefs = activity.getSharedPreferences("NxClk16", 0);
        assertTrue(prefs.getBoolean(NixieClockConfig.SHOW_DATE, false));
        assertFalse(prefs.getBoolean(NixieClockConfig.ADD_DIGITS, true));
        assertTrue(prefs.getBoolean(NixieClockConfig.SOLID_BACKGRD, false));
        assertTrue(prefs.getBoolean(NixieClockConfig.TUBE_IS_TINTED, false));
        // Blue at 0 with red and green at full gives yellow.
        assertEquals(Color.YELLOW, prefs.getInt(NixieClockConfig.TUBE_COLOR, 0));
        assertTrue(prefs.getBoolean(NixieClockConfig.IS_CONFIGURED, false));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(16, shadowOf(activity).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // The OK button's service start is posted 50 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(NixieClkService.class.getName(), started.getComponent().getClassName());
        assertEquals(16, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void redrawsWaitForTheIntervalAndStopWhenAsked() {
        Application context = RuntimeEnvironment.getApplication();
        // Delay 0 starts after 50 ms. The id arriving at exactly 50 ms shows that the second call,
        // made while that post was pending, added nothing.
        NixieClockConfig.scheduleNextUpdate(context, 17, 0);
        // A second call while a post is pending adds none.
        NixieClockConfig.scheduleNextUpdate(context, 17, 60000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(49));
        assertNull(shadowOf(context).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(17, shadowOf(context).getNextStartedService()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The next redraw comes at the next whole second plus 50 ms.
        NixieClockConfig.scheduleNextUpdate(context, 17, 1000);
        // 1050 ms covers the longest wait: a full second to the next boundary plus 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1050));
        assertEquals(17, shadowOf(context).getNextStartedService()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The test runs no service after that start, so nothing schedules again and two minutes
        // pass with no start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(shadowOf(context).getNextStartedService());

        NixieClockConfig.scheduleNextUpdate(context, 18, 0);
        // A delay of -1 is expected to stop widget 18: the pending first start is dropped, and the
        // later 1000 ms call schedules nothing.
        NixieClockConfig.scheduleNextUpdate(context, 18, -1);
        NixieClockConfig.scheduleNextUpdate(context, 18, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(shadowOf(context).getNextStartedService());
    }
}
