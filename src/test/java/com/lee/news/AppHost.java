package com.lee.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Plays the parts of Android that Robolectric leaves out: runs the feed stand-in (stubs/), starts
 * the services the app asks for, and runs the main looper until the app has done its work.
 */
public final class AppHost {

    public static final int FEED_PORT = 8765;

    private AppHost() {}

    /** Starts stubs/feed_server.py on this machine unless one is already listening. */
    public static synchronized void startFeedServer() throws Exception {
        // A server that is already listening is reused across tests. The method is synchronized so
        // two callers cannot both start one.
        if (isListening()) {
            return;
        }
        final Process server = new ProcessBuilder("python3", "stubs/feed_server.py",
                String.valueOf(FEED_PORT), "target/feedback.jsonl").inheritIO().start();
        // The child process is only stopped when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Waits at most 200 × 50 ms = 10 s. If the server never listens, this returns without
        // error and the caller's requests fail instead.
        for (int i = 0; i < 200 && !isListening(); i++) {
            Thread.sleep(50);
        }
    }

    private static boolean isListening() {
        // A successful connect counts as ready. The socket is closed at once.
        try (Socket socket = new Socket("127.0.0.1", FEED_PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Starts each service intent the app has sent, as Android would. */
    public static void runStartedServices() throws Exception {
        Intent intent;
        // Polls again after every start, so services started by other services are also run.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> service =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Each intent gets a fresh service instance, with flags 0 and startId 1.
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
    }

    /** Runs services and the main looper until the condition holds; false on time-out. */
    public static boolean runUntil(BooleanSupplier condition) throws Exception {
        // A 20 s wall-clock budget. The condition is checked before the deadline, so a condition
        // that is met on the last pass still returns true.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Services run first so the work they post is drained by the idle that follows.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(25);
        }
    }
}
