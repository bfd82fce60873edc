package com.ralmetec.dailycuriosity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.stubserver.ContentServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * The host's part for tests and the start command: runs the content server stand-in in this JVM,
 * points the app's dev environment at it, starts activities the way Android would and lets the
 * main looper run while the app waits for the network.
 */
public final class AppRunner {

    private static ContentServer server;

    private AppRunner() {
    }

    /** Starts the server once per JVM (HostApplication does, before the app); port 0 picks a free port. */
    public static synchronized ContentServer server(int port) {
        if (server == null) {
            server = ContentServer.start(port);
            System.setProperty(AppConfig.SERVER_PROPERTY, server.getBaseUrl());
        }
        return server;
    }

    public static ContentServer server() {
        return server(0);
    }

    /**
     * Lets the main looper run until the condition holds (network replies arrive meanwhile); its
     * clock moves on as real time passes, so delayed messages run too.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Waits for the activity to start another one and starts it in turn, as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from, long timeoutMillis) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMillis);
        if (next[0] == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
            return launch(cls, next[0]);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts on screen, one per line, with their views' class names. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        appendTexts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void appendTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendTexts(group.getChildAt(i), out);
            }
        }
    }
}
