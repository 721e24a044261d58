/*
 * Test helpers that put the emulated device into a known state and drive it. reset clears static
 * state of RecommendedApps and Picasso that would otherwise carry over between tests, setNetworks
 * fakes connectivity, openFromHome follows the real launch path, and settle pumps the main looper
 * while real background threads run. Tests call reset first, set the networks before opening a
 * screen, and then settle on a condition they expect the screen to reach.
 */
package com.welvenex.gif.FantasyGIFPhotoFrames;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.squareup.picasso.Picasso;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The emulated device and process state that the start and the tests share. */
final class AppHost {

    private AppHost() {
    }

    /** Robolectric keeps one class loader for all tests: empty what a process would start without. */
    static void reset() {
        ReflectionHelpers.<List<?>>getStaticField(RecommendedApps.class, "playstoreUrls").clear();
        ReflectionHelpers.<List<?>>getStaticField(RecommendedApps.class, "imageUrls").clear();
        ReflectionHelpers.setStaticField(RecommendedApps.class, "filesAsync", null);
        // With the singleton cleared, the next use of Picasso builds a fresh instance for this
        // test's application instead of reusing one left over from an earlier test.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    /** Taps the home screen's "More Apps" button as a user would and opens the screen it starts. */
    static ActivityController<RecommendedApps> openFromHome(Activity home) {
        home.findViewById(R.id.moreAppsButton).performClick();
        // The started intent is passed on, so the screen receives the same intent it would get on
        // a device; setup() runs create, start and resume and makes the activity visible.
        return Robolectric.buildActivity(RecommendedApps.class,
                shadowOf(home).getNextStartedActivity()).setup();
    }

    private static NetworkInfo network(int type, String typeName, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // The factory takes no type name, so it is set here; code that compares against "WIFI" or
        // "MOBILE" reads this field.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    /** Sets the WIFI and MOBILE networks; the active one is the first connected, or none. */
    static void setNetworks(boolean wifiConnected, boolean mobileConnected) {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", wifiConnected);
        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, "MOBILE", mobileConnected);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // WIFI wins when both are connected: (true, true) makes wifi active, while (false, false)
        // leaves no active network at all.
        cm.setActiveNetworkInfo(wifiConnected ? wifi : mobileConnected ? mobile : null);
    }

    /** Runs the main looper while background work goes on, until done or 20 seconds have passed. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        settle(done, 20_000);
    }

    static void settle(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // Advancing the clock also lets the frames that lay out and draw the views run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The sleep gives the real background and server threads wall-clock time, because
            // idleFor alone only advances the emulated clock.
            Thread.sleep(20);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        // A final idle runs the callbacks that the last background step posted after the loop
        // ended.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
