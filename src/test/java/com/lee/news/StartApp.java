/*
 * Runs as a single Robolectric test that starts the app for a person to look at, using native
 * graphics so the drawn screen has real pixels. It starts the local feed server, launches
 * whichever activity the manifest's launcher intent names, and waits until the list has more than
 * one child view. It then prints the title and each row, and draws the window's decor view into a
 * PNG under target.
 */
package com.lee.news;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (mvn -Pstart test): boots the manifest's application, opens the launcher
 * activity, waits for the first sync, prints the screen and saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.startFeedServer();
        Application app = RuntimeEnvironment.getApplication();
        // The launcher class is looked up through the package manager rather than named in the
        // code, so it is loaded by its class name below.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The result of runUntil is ignored, so after a time-out the test still prints and saves
        // whatever rows exist.
        AppHost.runUntil(() -> list.getChildCount() > 1);

        System.out.println("== " + activity.getTitle() + " ==");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView headline = (TextView) row.findViewById(R.id.headline);
            TextView prologue = (TextView) row.findViewById(R.id.prologue);
            // A row with no headline view is printed as its own text in brackets, which works only
            // if that row is itself a TextView. Other rows print as headline plus prologue.
            System.out.println(headline == null ? "[" + ((TextView) row).getText() + "]"
                    : "* " + headline.getText() + " (" + prologue.getText() + ")");
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the size of the decor view after setup() has laid it out.
        // Bitmap.createBitmap throws if either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }
}
