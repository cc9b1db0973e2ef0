/*
 * Lets the user set up one newly placed widget, with a live preview of a single tube, tinted or
 * not. It saves the choices into a preferences file named PREFS_NAME plus the widget id and
 * returns RESULT_OK with that id to the host. It also holds the static update scheduler shared
 * with NixieClkService: a per-widget state in widgetsStateMap decides whether a delayed Handler
 * callback is posted to start the service. ok_btn_clickHandler starts the chain with interval 0,
 * each service redraw continues it, and delete stops it and wipes the widget's preferences.
 */
package com.lannevik.android.nixieclockwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.ArrayMap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

/**
 * The configuration screen for the Nixie clock remote view app widget.
 */
public class NixieClockConfig extends Activity {
    /**
     * Static, so it holds the id from the most recent onCreate across instances of this activity.
     */
    private static int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Prefix of each widget's preferences file; widget 42 uses "NxClk42". The short constants
     * below are the keys inside that file.
     */
    public final static String PREFS_NAME = "NxClk";
    public final static String IS_CONFIGURED = "c";
    public final static String SHOW_DATE = "d";
    public final static String ADD_DIGITS = "a";
    public final static String SOLID_BACKGRD = "b";
    public final static String TUBE_IS_TINTED = "w";
    public final static String TUBE_COLOR = "o";
    /**
     * Set as the action on every service start intent built by scheduleNextUpdate.
     */
    public final static String UPDATE_CMD = "u";
    private static final boolean DEBUG_ENABLED = false;

    /**
     * Per-widget scheduler state. TO_ARM means a callback may be posted, ARMED means one is
     * already pending, and STOPPED makes a pending callback do nothing.
     */
    private enum updateState {
        STOPPED, TO_ARM, ARMED
    }

    private static Map<Integer, updateState> widgetsStateMap = new ArrayMap<>();

    /**
     * An interval of 0 forces a start 50 ms from now, and -1 stops the widget. Any other value is
     * aligned to wall-clock boundaries, but it posts only when the widget's state is TO_ARM. The
     * running callback sets TO_ARM again just before starting the service, so the redraw's own
     * call re-arms the chain. A call with a regular interval while the state is ARMED, or for an
     * unknown id (get returns null), posts nothing.
     */
    public static void scheduleNextUpdate(final Context context, final int widgetId, int intervalInMs) {
        long delayMillis;

        if (intervalInMs == 0) {
            widgetsStateMap.put(widgetId,
                    updateState.TO_ARM);
            delayMillis = 50;
        } else if (intervalInMs == -1) {
            widgetsStateMap.put(widgetId, updateState.STOPPED);
            delayMillis = 50;
        } else {
            // This lands 50 ms after the next multiple of the interval. For interval 60000 with
            // currentTimeMillis() % 60000 = 12345, the delay is 60000 - 12345 + 50 = 47705 ms,
            // just past the next minute.
            delayMillis =
                    intervalInMs - System.currentTimeMillis() % intervalInMs + 50;
        }

        if (widgetsStateMap.get(widgetId) == updateState.TO_ARM) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked at run time, so a delete or -1 call made after posting cancels this
                    // redraw without removing the callback.
                    if (widgetsStateMap.get(widgetId) != updateState.STOPPED) {
                        widgetsStateMap.put(widgetId, updateState.TO_ARM);
                        final Intent intent = new Intent(context, NixieClkService.class);
                        intent.setAction(UPDATE_CMD);
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                        // From Android O a background start must be a foreground-service start,
                        // which NixieClkService matches by calling startForeground in its
                        // onCreate.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(intent);
                        } else {
                            context.startService(intent);
                        }
                    }
                }
            }, delayMillis);
            // Set after posting, so further regular-interval calls for this widget post nothing
            // until the callback runs.
            widgetsStateMap.put(widgetId, updateState.ARMED);
        }
    }

    /**
     * Marking the widget STOPPED makes any already-posted callback skip the service start. The
     * cleared preferences file is left empty rather than removed.
     */
    public static void delete(Context context, int widgetId) {
        // we stop updates for the deleted widget and clear shared prefs
        widgetsStateMap.put(widgetId, updateState.STOPPED);
        SharedPreferences config = context.getSharedPreferences(PREFS_NAME + widgetId, Context.MODE_PRIVATE);
        final SharedPreferences.Editor confEdit = config.edit();
        confEdit.clear();
        confEdit.apply();
    }

    /**
     * Color.argb packs each bar's progress as an 8-bit channel with full alpha, so red 255, green
     * 128, blue 0 gives 0xFFFF8000.
     */
    private int getChosenColor() {
        int redValue = ((SeekBar) findViewById(R.id.seekbar_Red)).getProgress();
        int greenValue = ((SeekBar) findViewById(R.id.seekbar_Green)).getProgress();
        int blueValue = ((SeekBar) findViewById(R.id.seekbar_Blue)).getProgress();
        return Color.argb(0xff, redValue, greenValue, blueValue);
    }

    /**
     * Rebuilds the preview from the digit-7 asset, using the same copy-and-draw steps the service
     * uses for real tubes, so the preview matches the widget's tint. The current seek-bar colour
     * is applied only when isTinted is true.
     */
    private void updatePreviewDigit(Boolean isTinted) {
        InputStream ins = null;
        try {
            ins = this.getAssets().open("n7.png");
            Bitmap ob = BitmapFactory.decodeStream(ins);
            Bitmap obm = Bitmap.createBitmap(ob.getWidth(), ob.getHeight(), ob.getConfig());
            Canvas canvas = new Canvas(obm);
            Paint p = new Paint();
            if (isTinted)
                p.setColorFilter(new PorterDuffColorFilter(getChosenColor(), PorterDuff.Mode.MULTIPLY));
            canvas.drawBitmap(ob, 0, 0, p);
            ((ImageView) findViewById(R.id.previewDigit)).setImageBitmap(obm);
            ob.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Handler for an option that is not offered in this app. It puts the selection back on
     * none_rb, then shows a dialog whose Yes opens a store listing and whose No does nothing.
     */
    public void addtext_clickHandler(View target) {
        ((RadioButton) findViewById(R.id.none_rb)).setChecked(true);
        DialogInterface.OnClickListener YesClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String url = "market://details?id=com.lannevik.android.nixieclockwidgetdx";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The start comes from the application context rather than this activity, which is
                // why FLAG_ACTIVITY_NEW_TASK is added above.
                getApplicationContext().startActivity(intent);
            }
        };
        DialogInterface.OnClickListener NoClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        AlertDialog.Builder alert = new AlertDialog.Builder(NixieClockConfig.this);
        alert.setMessage(R.string.about_dx_version).setIcon(R.drawable.icon)
                .setTitle(R.string.about_dx_title).setCancelable(true)
                .setPositiveButton(R.string.loc_yes, YesClickListener)
                .setNegativeButton(R.string.loc_no, NoClickListener).show();
    }

    /**
     * Only ticking the box while time mode is selected asks for confirmation. Unticking it, or
     * ticking it in date mode, shows nothing.
     */
    public void adddigits_cb_clickHandler(View target) {
        RadioButton timeRb = findViewById(R.id.time_rb);
        if (timeRb.isChecked() && ((CheckBox) target).isChecked()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(NixieClockConfig.this);
            DialogInterface.OnClickListener dialogClickListener =
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog cannot be cancelled, so every path ends in one of the two
                            // buttons, and anything other than Yes unticks the box.
                            if (which != DialogInterface.BUTTON_POSITIVE)
                                ((CheckBox) findViewById(R.id.adddigits_cb)).setChecked(false);
                        }
                    };
            alert.setMessage(R.string.about_seconds).setIcon(R.drawable.icon)
                    .setTitle(R.string.about_sec_title).setCancelable(false)
                    .setPositiveButton(R.string.loc_yes, dialogClickListener)
                    .setNegativeButton(R.string.loc_no, dialogClickListener).show();
        }
    }

    /**
     * Same flow as addtext_clickHandler, except the selection is put back on euformat_rb.
     */
    public void usformat_rb_clickHandler(View target) {
        ((RadioButton) findViewById(R.id.euformat_rb)).setChecked(true);
        DialogInterface.OnClickListener YesClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String url = "market://details?id=com.lannevik.android.nixieclockwidgetdx";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        };
        DialogInterface.OnClickListener NoClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        AlertDialog.Builder alert = new AlertDialog.Builder(NixieClockConfig.this);
        alert.setMessage(R.string.about_dx_version).setIcon(R.drawable.icon)
                .setTitle(R.string.about_dx_title).setCancelable(true)
                .setPositiveButton(R.string.loc_yes, YesClickListener)
                .setNegativeButton(R.string.loc_no, NoClickListener).show();
    }

    /**
     * The three seek bars are usable only while tinting is on, and the preview is redrawn to match
     * the box's new state.
     */
    public void tintedTubes_cb_clickHandler(View target) {
        final Boolean isTinted = ((CheckBox) target).isChecked();
        ((SeekBar) findViewById(R.id.seekbar_Red)).setEnabled(isTinted);
        ((SeekBar) findViewById(R.id.seekbar_Green)).setEnabled(isTinted);
        ((SeekBar) findViewById(R.id.seekbar_Blue)).setEnabled(isTinted);
        updatePreviewDigit(isTinted);
    }

    /**
     * Every choice is written to this widget's preferences file. The colour is saved even when
     * tinting is off, and the service reads it only when TUBE_IS_TINTED is true.
     */
    public void ok_btn_clickHandler(View target) {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
            this.finish();
        SharedPreferences config = getSharedPreferences(PREFS_NAME + appWidgetId, MODE_PRIVATE);
        final SharedPreferences.Editor confEdit = config.edit();
        final boolean isDateSelected = ((RadioButton) findViewById(R.id.date_rb)).isChecked();
        confEdit.putBoolean(SHOW_DATE, isDateSelected);
        final boolean addDigits = ((CheckBox) findViewById(R.id.adddigits_cb)).isChecked();
        confEdit.putBoolean(ADD_DIGITS, addDigits);
        final boolean background = ((CheckBox) findViewById(R.id.background_cb)).isChecked();
        confEdit.putBoolean(SOLID_BACKGRD, background);
        final boolean tintedTubes = ((CheckBox) findViewById(R.id.tintedTubes_cb)).isChecked();
        confEdit.putBoolean(TUBE_IS_TINTED, tintedTubes);
        confEdit.putInt(TUBE_COLOR, getChosenColor());

        // Committed before the first update is scheduled, so the service's first read 50 ms later
        // sees the new values.
        confEdit.putBoolean(IS_CONFIGURED, true);
        confEdit.commit();
        // this will update everything and start repeated updates
        scheduleNextUpdate(getApplicationContext(), appWidgetId, 0);

        // return the expected result
        Intent resultValue = new Intent();
        // The host needs RESULT_OK together with the same widget id to keep the widget it just
        // placed.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // force default result as canceled in case app exits by other means than ok button
        setResult(RESULT_CANCELED);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing extra falls back to INVALID_APPWIDGET_ID, which the check below turns into
            // finish().
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // set default return values if back button is used
            Intent cancelResultValue = new Intent();
            cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_CANCELED, cancelResultValue);
        }
        // If this activity was started with an intent without an app widget ID, finish.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // Everything from here needs the inflated layout.
        setContentView(R.layout.config);

        // Starts untinted to match the seek bars, which are disabled at the end of onCreate.
        updatePreviewDigit(false);
        ((RadioButton) findViewById(R.id.datetxt_rb)).setText(getString(R.string.date_lbl) + " : "
                + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()));
        ((RadioButton) findViewById(R.id.timetxt_rb)).setText(getString(R.string.time_lbl) + " : "
                + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));
        ((RadioButton) findViewById(R.id.time_rb))
                .setOnCheckedChangeListener(new CheckedChangeListener());

        // Any progress change redraws the preview tinted. This includes changes made from code,
        // since fromUser is ignored.
        SeekBar.OnSeekBarChangeListener seekBarChgListener = new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {}

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updatePreviewDigit(true);
            }
        };
        ((SeekBar) findViewById(R.id.seekbar_Red)).setOnSeekBarChangeListener(seekBarChgListener);
        ((SeekBar) findViewById(R.id.seekbar_Green)).setOnSeekBarChangeListener(seekBarChgListener);
        ((SeekBar) findViewById(R.id.seekbar_Blue)).setOnSeekBarChangeListener(seekBarChgListener);

        ((SeekBar) findViewById(R.id.seekbar_Red)).setEnabled(false);
        ((SeekBar) findViewById(R.id.seekbar_Green)).setEnabled(false);
        ((SeekBar) findViewById(R.id.seekbar_Blue)).setEnabled(false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A recreated screen keeps the box ticked, so the seek bars and preview follow it again.
        tintedTubes_cb_clickHandler(findViewById(R.id.tintedTubes_cb));
    }

    /**
     * Attached to time_rb only, and it also fires when that button is unchecked by selecting date.
     * Either way the format labels and the add-digits text switch between time and date wording.
     * The extra-digits box is then unticked and the format goes back to euformat_rb.
     */
    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                TextView tv = findViewById(R.id.format_txt);
                tv.setText(R.string.time_format);
                ((RadioButton) findViewById(R.id.euformat_rb)).setText(R.string.eu_hour);
                ((RadioButton) findViewById(R.id.usformat_rb)).setText(R.string.us_hour);
                ((CheckBox) findViewById(R.id.adddigits_cb)).setText(R.string.show_sec);
            } else {
                TextView tv = findViewById(R.id.format_txt);
                tv.setText(R.string.date_format);
                ((RadioButton) findViewById(R.id.euformat_rb)).setText(R.string.eu_date);
                ((RadioButton) findViewById(R.id.usformat_rb)).setText(R.string.us_date);
                ((CheckBox) findViewById(R.id.adddigits_cb)).setText(R.string.show_year);
            }
            ((CheckBox) findViewById(R.id.adddigits_cb)).setChecked(false);
            ((RadioButton) findViewById(R.id.euformat_rb)).setChecked(true);
        }
    }
}
