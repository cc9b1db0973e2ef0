/*
 * Redraws one clock widget each time the service is started. It reads that widget's preferences,
 * picks one of four layouts, renders each tube from a PNG asset (tinted if chosen) and pushes the
 * views through AppWidgetManager. Starts come from NixieClockConfig.scheduleNextUpdate, and each
 * redraw calls it again with 1000 or 60000 ms, so the service keeps its own update chain going.
 * onCreate makes it a foreground service and resolves the clock and calendar launch intents once;
 * onStartCommand reuses them as the widget's tap target.
 */
package com.lannevik.android.nixieclockwidget;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

public class NixieClkService extends Service {
    /**
     * Asset names indexed by digit value, so nixieImgFile[d] is the tube image for digit d (0..9);
     * any index outside 0..9 throws.
     */
    private final String[] nixieImgFile = new String[] {"n0.png", "n1.png", "n2.png", "n3.png",
            "n4.png", "n5.png", "n6.png", "n7.png", "n8.png", "n9.png"};
    /**
     * Resolved once in onCreate and shared by every later redraw of every widget this service
     * instance handles.
     */
    private PendingIntent alarmIntent, calendarIntent;

    /**
     * True when at least one installed activity matches the intent; the lookup runs with no flags.
     */
    private boolean isIntentAvailable(Intent inIntent) {
        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(inIntent, 0);
        return list.size() > 0;
    }

    /**
     * Tries each package/activity pair in order and stops at the first one that resolves. If none
     * resolves, the intent keeps the last pair tried. The PendingIntent uses request code 0 with
     * FLAG_UPDATE_CURRENT.
     */
    private PendingIntent getTargetAlarmIntent() {
        String clockImpls[][] = {{"com.android.deskclock",
                "com.android.deskclock.AlarmClock"}, {"com.android.deskclock",
                        "com.android.deskclock.DeskClock"}, {"com.google.android.deskclock",
                                "com.android.deskclock.AlarmClock"},
                {"com.google.android.deskclock",
                        "com.android.deskclock.DeskClock"}, {"com.htc.android.worldclock",
                                "com.htc.android.worldclock.WorldClockTabControl"},
                {"com.motorola.blur.alarmclock",
                        "com.motorola.blur.alarmclock.AlarmClock"}, {"com.sec.android.app.alarm",
                                "com.sec.android.app.alarm.AlarmList"},
                {"com.sec.android.app.clockpackage",
                        "com.sec.android.app.clockpackage.ClockPackage"},
                {"com.sonyericsson.organizer",
                        "com.sonyericsson.organizer.Organizer_WorldClock"},
                {"com.sonyericsson.alarm", "com.sonyericsson.alarm.Alarm"},
                {"com.android.alarmclock", "com.android.alarmclock.AlarmClock"},};
        Intent intent = new Intent();
        Boolean clockImplFound = false;
        for (int j = 0; j < clockImpls.length && !clockImplFound; j++) {
            intent.setClassName(clockImpls[j][0], clockImpls[j][1]);
            if (isIntentAvailable(intent))
                clockImplFound = true;
        }
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Tries a fixed sequence of calendar launch activities, each replacing the previous class name
     * only when the one before did not resolve. The result is then wrapped like the alarm intent.
     */
    private PendingIntent getTargetCalendarIntent() {
        Intent intent = new Intent();
        intent.setClassName("com.android.calendar", "com.android.calendar.LaunchActivity");
        if (!isIntentAvailable(intent))
            intent.setClassName("com.google.android.calendar", "com.android.calendar.LaunchActivity");
        if (!isIntentAvailable(intent))
            intent.setClassName("com.htc.calendar", "com.htc.calendar.LaunchActivity");
        if (!isIntentAvailable(intent))
            intent.setClassName("com.android.calendar", "com.android.calendar.LaunchActivity");
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Draws the asset into a new bitmap of the same size and config through the given Paint, so
     * any colour filter on it is baked into the pixels before they go to the RemoteViews. On an
     * IOException the stack trace is printed and that tube keeps its previous image.
     */
    private void updateTube(RemoteViews rmtVws, int DigitId, String nixieDigitFile, Paint p) {
        InputStream ins = null;
        try {
            ins = this.getAssets().open(nixieDigitFile);
            Bitmap ob = BitmapFactory.decodeStream(ins);
            Bitmap obm = Bitmap.createBitmap(ob.getWidth(), ob.getHeight(), ob.getConfig());
            Canvas canvas = new Canvas(obm);
            canvas.drawBitmap(ob, 0, 0, p);
            rmtVws.setImageViewBitmap(DigitId, obm);
            // Only the decoded source is recycled; the drawn copy is still held by the
            // RemoteViews.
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
     * Below Android O the channel id stays empty, because channels exist only from O on. The
     * notification is minimum priority and uses the service category.
     */
    private void startForeground() {
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel();
        }

        final Notification notification = new NotificationCompat.Builder(this, channelId)
                .setOngoing(false).setSmallIcon(R.drawable.icon).setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE).setAutoCancel(true).build();
        // Notification id 101 is the one stopForeground(true) in onDestroy removes.
        startForeground(101, notification);
    }

    /**
     * Creates an invisible, badge-free channel; a second call with the same id does not add
     * another channel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = "default";
        String channelNm = "Service stop";
        NotificationChannel channel = new NotificationChannel(channelId, channelNm,
                NotificationManager.IMPORTANCE_NONE);
        channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);

        return channelId;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground();
        alarmIntent = getTargetAlarmIntent();
        calendarIntent = getTargetCalendarIntent();
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent or null extras raises the NullPointerException caught below. This
            // happens when the system restarts the sticky service with no intent. A missing id
            // reads as 0.
            final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            final SharedPreferences mPref =
                    getSharedPreferences(NixieClockConfig.PREFS_NAME + appWidgetId, MODE_PRIVATE);
            RemoteViews rmtVws;
            final boolean layoutHas6digits = mPref.getBoolean(NixieClockConfig.ADD_DIGITS, false);
            // Two preference flags pick the layout: solid background selects the wood variant, and
            // added digits selects the six-tube variant.
            if (mPref.getBoolean(NixieClockConfig.SOLID_BACKGRD, false))
                if (layoutHas6digits)
                    rmtVws = new RemoteViews(this.getApplicationContext().getPackageName(),
                            R.layout.clock6digits_wood);
                else
                    rmtVws = new RemoteViews(this.getApplicationContext().getPackageName(),
                            R.layout.clock_wood);
            else if (layoutHas6digits)
                rmtVws = new RemoteViews(this.getApplicationContext().getPackageName(),
                        R.layout.clock6digits);
            else
                rmtVws = new RemoteViews(this.getApplicationContext().getPackageName(),
                        R.layout.clock);
            final Calendar mCalendar = Calendar.getInstance();
            int unites, dizaines;
            final boolean dateIsShown = mPref.getBoolean(NixieClockConfig.SHOW_DATE, false);
            // The first pair of tubes gets dizaines and the second pair gets unites. In date mode
            // that is day then month (7 March shows 0 7 0 3). In time mode it is hour then minute
            // (14:05 shows 1 4 0 5).
            if (dateIsShown) {
                dizaines = mCalendar.get(Calendar.DAY_OF_MONTH);
                unites = mCalendar.get(Calendar.MONTH) + 1; // first month is 0
                rmtVws.setOnClickPendingIntent(R.id.nixieClockId, calendarIntent);
            } else {
                unites = mCalendar.get(Calendar.MINUTE);
                dizaines = mCalendar.get(Calendar.HOUR_OF_DAY);
                rmtVws.setOnClickPendingIntent(R.id.nixieClockId, alarmIntent);
            }
            Paint paint = new Paint();
            // MULTIPLY scales each pixel channel by the tint, so the default white leaves the tube
            // image unchanged.
            if (mPref.getBoolean(NixieClockConfig.TUBE_IS_TINTED, false)) {
                int colorForTubes = mPref.getInt(NixieClockConfig.TUBE_COLOR, Color.WHITE);
                paint.setColorFilter(
                        new PorterDuffColorFilter(colorForTubes, PorterDuff.Mode.MULTIPLY));
            }
            updateTube(rmtVws, R.id.firstDigitId, nixieImgFile[dizaines / 10], paint);
            updateTube(rmtVws, R.id.secondDigitId, nixieImgFile[dizaines % 10], paint);
            updateTube(rmtVws, R.id.thirdDigitId, nixieImgFile[unites / 10], paint);
            updateTube(rmtVws, R.id.fourthDigitId, nixieImgFile[unites % 10], paint);
            // With six tubes, time mode shows seconds and reschedules every second. Date mode
            // shows the last two year digits (2024 gives 2 4). Both paths reschedule, so the chain
            // continues.
            if (layoutHas6digits && !dateIsShown) {
                unites = mCalendar.get(Calendar.SECOND);
                updateTube(rmtVws, R.id.fifthDigitId, nixieImgFile[unites / 10], paint);
                updateTube(rmtVws, R.id.sixthDigitId, nixieImgFile[unites % 10], paint);
                NixieClockConfig.scheduleNextUpdate(getApplicationContext(), appWidgetId, 1000);
            } else {
                if (layoutHas6digits) {
                    unites = mCalendar.get(Calendar.YEAR) % 100;
                    updateTube(rmtVws, R.id.fifthDigitId, nixieImgFile[unites / 10], paint);
                    updateTube(rmtVws, R.id.sixthDigitId, nixieImgFile[unites % 10], paint);
                }
                NixieClockConfig.scheduleNextUpdate(getApplicationContext(), appWidgetId, 60000);
            }

            AppWidgetManager appWidgetManager =
                    AppWidgetManager.getInstance(getApplicationContext());

            // Only the widget whose id came in the intent is replaced.
            appWidgetManager.updateAppWidget(appWidgetId, rmtVws);
        } catch (NullPointerException e) {
            // intent or its extras may be null
        }
        // Asks the system to recreate the service after it is killed; such restarts arrive with a
        // null intent, which the catch above absorbs.
        return START_STICKY;
    }
}
