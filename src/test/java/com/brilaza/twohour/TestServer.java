package com.brilaza.twohour;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.config.SpUtils;
import app.remote.NewApiClient;
import server.StandInServer;

/**
 * The stand-in server for tests and the start: started once on a free port of 127.0.0.1, with the
 * app's API and file settings pointed at it.
 */
public final class TestServer {

    private static StandInServer server;

    public static synchronized StandInServer start() {
        try {
            if (server == null) {
                server = StandInServer.start(0);
            }
            // SpUtils keeps the preferences of the test before this one; each test has a new app.
            Field instances = SpUtils.class.getDeclaredField("instances");
            instances.setAccessible(true);
            ((Map<?, ?>) instances.get(null)).clear();
            // The view-model factory keeps the first Application it saw; each test has a new one.
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
            // Material's SnackbarManager keeps the snackbar of the test before this one as current,
            // its timeout lost with that test's looper; a new one waits behind it, held only weakly.
            Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                    .getDeclaredField("snackbarManager");
            snackbars.setAccessible(true);
            snackbars.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        SpUtils.getDefault().putString(NewApiClient.BASE_URL_KEY, server.baseUrl(), true);
        SpUtils.getDefault().putString(NewApiClient.FILE_URL_KEY, server.baseUrl() + "new/files/", true);
        SpUtils.getDefault().putString("photoCheckUrl", server.face.photoCheck.url(), true);
        return server;
    }

    /**
     * Runs the main looper until the condition holds, its clock moving 10 ms a round: answers
     * arrive from the server's thread and delayed work comes due.
     */
    public static void await(BooleanSupplier condition) {
        await(condition, Duration.ofMillis(10));
    }

    /** The same, the looper's clock moving the given step a round. */
    public static void await(BooleanSupplier condition, Duration step) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
