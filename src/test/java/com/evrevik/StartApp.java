package com.evrevik;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.evrevik.api.models.Event;
import com.evrevik.kiks.SportsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone would, against the stub API server, and reports what it shows:
 * `mvn test -Dtest=StartApp` (see README.md). Not one of the tests.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        System.out.println("Stub API server: " + mServer.getUrl());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Launched MainActivity; showing the splash: "
                + (main.getSupportFragmentManager().findFragmentByTag("SPLASH_FRAGMENT") != null));
        waitUntil("the drawer", () -> main.getNavigationDrawerFragment().getListAdapter() != null);
        System.out.println("Drawer rows: " + StartTest.rows(main)
                + " (Live events: " + com.evrevik.api.models.Sport.live.getEventsCount() + ")");

        // The app asks for the sports screen; the launcher starts it, as the system would.
        SportsActivity sports = startNext(SportsActivity.class);
        ListView list = sports.findViewById(R.id.sports_pager_0).findViewById(android.R.id.list);
        waitUntil("the events", () -> list.getAdapter() != null);
        System.out.println("Opened " + sports.getClass().getSimpleName() + ", titled \"" + sports.getTitle() + "\", listing:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Event event = (Event) list.getAdapter().getItem(i);
            System.out.println("  " + event.getName() + " (" + event.getKiks_count() + " kiks)");
        }

        // Give the team logos time to arrive, then draw the screen.
        long end = System.currentTimeMillis() + 2000;
        waitUntil("the logos", () -> System.currentTimeMillis() > end);
        View screen = sports.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start/sports-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
