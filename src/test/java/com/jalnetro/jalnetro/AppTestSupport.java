package com.jalnetro.jalnetro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * Starts the app the way a user does (MainActivity, its WorkerFragment, the stub server on
 * 127.0.0.1) and lets the main looper and the requests run until a condition holds.
 */
public final class AppTestSupport {
    private static StubServer server;
    private static ActivityController<MainActivity> controller;

    private AppTestSupport() {
    }

    /** The stub server of this test JVM; the app is pointed at it before its first request. */
    public static StubServer server() throws Exception {
        if (server == null) {
            server = new StubServer(0);
            IWaiterRequest.setServerStartPoint(server.getBaseUrl());
        }
        return server;
    }

    /** Launches MainActivity (the manifest's launcher) with the given intent extras, or none. */
    public static MainActivity launch(Intent intent) throws Exception {
        server().reset();
        // A request thread still running when a test ends must not end the test JVM (as Android's
        // default handler would): it is reported instead.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                System.err.println("Uncaught in " + thread.getName() + ": " + e);
                e.printStackTrace();
            }
        });
        // On a device the manifest's FacebookInitProvider does this before the app starts.
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        return controller.setup().get();
    }

    /** The lifecycle of the activity that launch() started (to pause it, as another screen on top does). */
    public static ActivityController<MainActivity> controller() {
        return controller;
    }

    /** Runs the main looper until the condition holds, failing after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the screen container shows a fragment of the given class and no request is under
     * way (the progress bar is hidden), and returns it.
     */
    public static <T extends Fragment> T waitForScreen(final MainActivity activity, final Class<T> screen) throws Exception {
        waitFor(screen.getSimpleName(), 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isInstance(shown(activity)) && shown(activity).getView() != null
                        && activity.findViewById(R.id.activity_main_progress_bar).getVisibility() != View.VISIBLE;
            }
        });
        return screen.cast(shown(activity));
    }

    /** Sets the local clock to this week's day (Calendar.MONDAY ...) at the time given. */
    public static void localTime(int day, int hour, int minute) {
        long now = System.currentTimeMillis();
        Calendar target = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        target.setTimeInMillis(now);
        target.set(Calendar.DAY_OF_WEEK, day);
        target.set(Calendar.HOUR_OF_DAY, hour);
        target.set(Calendar.MINUTE, minute);
        target.set(Calendar.SECOND, 0);
        TimeZone.setDefault(new SimpleTimeZone((int) (target.getTimeInMillis() - now), "Local"));
    }

    public static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
    }

    /** The texts of the visible TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        collect(view, result);
        return result;
    }

    private static void collect(View view, List<String> result) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), result);
            }
        }
    }
}
