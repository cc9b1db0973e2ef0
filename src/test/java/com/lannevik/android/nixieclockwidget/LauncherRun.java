/*
 * Plays the launcher under Robolectric. It creates a widget id through the shadow
 * AppWidgetManager, opens the setup activity with the configure intent and renders that screen to
 * a PNG. It then presses OK, starts the service that the click queued, and renders the widget's
 * resulting view to a second PNG. The order matters, because the service intent exists only after
 * the click and its posted start have run on the main looper.
 */
package com.lannevik.android.nixieclockwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Not a test: does the launcher's part, which Robolectric has no launcher for. It places the
 * widget, opens its setup screen, presses OK, lets the service draw the widget and saves both
 * screens as PNG files. Run it with: mvn -q test -Dtest=LauncherRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherRun {
    /**
     * Renders a view into an ARGB_8888 bitmap, writes it as a PNG at quality 100 and prints the
     * path so the run shows where the file went.
     */
    private static void save(View view, String path) throws IOException {
        // A view that was never laid out, such as the host's widget view, has width zero, and
        // createBitmap rejects a zero size. So it is first measured at its natural size and laid
        // out at the origin.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(path);
    }

    @Test
    public void placeSetUpAndShowTheWidget() throws IOException {
        ShadowAppWidgetManager host =
                shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // The returned id is what the setup screen and the service receive through
        // EXTRA_APPWIDGET_ID.
        int widgetId = host.createWidget(NixieClockProvider.class, R.layout.clock);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity screen = Robolectric.buildActivity(NixieClockConfig.class, configure).setup().get();
        // Runs pending main-thread work so the setup screen is complete before it is captured.
        shadowOf(Looper.getMainLooper()).idle();
        save(screen.getWindow().getDecorView(), "target/config.png");

        screen.findViewById(R.id.ok_btn).performClick();
        // Advancing the clock 100 ms lets the delayed start that OK schedules come due;
        // NixieClockConfigTest sees that start after 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent started = shadowOf(screen.getApplication()).getNextStartedService();
        // Robolectric only records started services, so the recorded intent is replayed into a
        // real service instance, and its start command draws the widget.
        Robolectric.buildService(NixieClkService.class, started).create().startCommand(0, 1);
        save(host.getViewFor(widgetId), "target/widget.png");
    }
}
