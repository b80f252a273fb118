/*
 * Launches the driver screen through the shared test base and waits until the driver tab exists.
 * It then prints the screen class, server URL, title, drawer entries and tab tags to standard
 * output, and draws the window into a PNG file. Nothing is asserted; the test only reports what
 * was rendered.
 */
package com.obromex.ubi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start under Robolectric, its host here (README: mvn -q test -Dtest=StartApp ...): opens the
 * launcher screen for the seeded driver against the server stand-in, lets the requests answer, prints what
 * the screen shows and saves a screenshot to target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        DriverActivity activity = launch().get();
        ShadowTabHost tabs = shadowOf((TabHost) activity.findViewById(android.R.id.tabhost));
        // The driver tab's presence shows the tab host has been filled from the loaded data, so
        // the reads below see the finished screen.
        waitFor(() -> tabs.getSpecByTag(activity.getString(R.string.driver)) != null);

        System.out.println("Screen: " + activity.getClass().getSimpleName() + " on " + server.getUrl());
        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.tvTitle)).getText());
        ListView drawer = activity.findViewById(R.id.left_drawer);
        StringBuilder entries = new StringBuilder();
        // Each row is inflated fresh from the adapter with no recycled view, so every entry is
        // read even while the drawer is closed and its list shows no children.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            entries.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(R.id.tvDrawerItemTitle)).getText());
        }
        System.out.println("Drawer: " + entries);
        StringBuilder labels = new StringBuilder();
        // The tab host shadow keeps added specs in a private list, which is read here so every tag
        // comes out in insertion order; getSpecByTag only finds one known tag.
        List<TabHost.TabSpec> specs = ReflectionHelpers.getField(tabs, "tabSpecs");
        for (TabHost.TabSpec spec : specs) {
            labels.append(labels.length() == 0 ? "" : ", ").append(spec.getTag());
        }
        System.out.println("Tabs: " + labels);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view, and drawing into it yields real
        // pixels because the class runs in native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and PNG is lossless, so the quality
        // argument has no effect.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }
}
