/*
 * Robolectric tests of the Recommended Apps screen that drive it through its views and check the
 * intents it starts, the SharedPreferences file "DynamicRecApps", the recAppImageN.png files in
 * the app's files directory and the static filesAsync task. Each test starts from AppHost.reset()
 * and sets the networks before opening the screen. Tests that need a feed start SpreadsheetServer
 * on a temporary folder that holds the CSV and the images, and tearDown stops it so that port 443
 * is free for the next test. With no network the screen shows a fixed twelve-icon grid; with a
 * feed it downloads images, records them and swaps the grid's adapter.
 */
package com.welvenex.gif.FantasyGIFPhotoFrames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpsServer;

import feedserver.SpreadsheetServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsTest {

    /**
     * The feed host resolves to the local server, so an image URL in a row, such as FEED +
     * "app1.png", fetches app1.png from the temporary folder.
     */
    private static final String FEED = "https://spreadsheets.google.com/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpsServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @After
    public void tearDown() {
        if (server != null) {
            // stop(0) closes the server at once, so the next test can bind port 443 again.
            server.stop(0);
        }
    }

    /** Serves the feed rows and the sample images app1.png to app3.png. */
    private void serveFeed(String... rows) throws Exception {
        // The sample images are read from stubs/feed relative to the working directory, so these
        // tests must run from the project root.
        for (String image : new String[]{"app1.png", "app2.png", "app3.png"}) {
            Files.copy(new File("stubs/feed", image).toPath(), new File(folder.getRoot(), image).toPath());
        }
        // The file name must match the key in the app's feed URL, because the server answers
        // /tq?key=K from K.csv; each joined line becomes one spreadsheet row.
        Files.write(new File(folder.getRoot(), "YOUR_SPREADSHEET_KEY.csv").toPath(),
                String.join("\n", rows).getBytes(StandardCharsets.UTF_8));
        server = SpreadsheetServer.start(folder.getRoot());
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("DynamicRecApps", Context.MODE_PRIVATE);
    }

    private static RecommendedApps open() {
        return Robolectric.buildActivity(RecommendedApps.class).setup().get();
    }

    private static String tap(RecommendedApps screen, int position) {
        // performItemClick with a null view and id 0 invokes the grid's item listener for that
        // position only.
        screen.grid.performItemClick(null, position, 0);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static AsyncTask<?, ?, ?> filesAsync() {
        // filesAsync is read by reflection; because it is static it outlives any one screen, which
        // is why reset() sets it to null.
        return ReflectionHelpers.getStaticField(RecommendedApps.class, "filesAsync");
    }

    @Test
    public void launcherButtonOpensScreenWithDialogAndGrid() {
        AppHost.setNetworks(false, false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.moreAppsButton).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(RecommendedApps.class.getName(), intent.getComponent().getClassName());

        RecommendedApps screen = Robolectric.buildActivity(RecommendedApps.class, intent).setup().get();
        // getShownDialogs lists every dialog shown so far, so this passes even though, with no
        // network, the dialog is closed at once, as the network test below checks.
        assertTrue(ShadowDialog.getShownDialogs().contains(screen.progressDialog));
        assertSame(screen.grid, screen.findViewById(R.id.listView1));
        // getChildCount counts views that have been laid out, so 12 also proves the grid was
        // measured and placed all of its icons during setup().
        assertEquals(12, screen.grid.getChildCount());
    }

    @Test
    public void fixedGridShowsTwelveIconsAndTapOpensThatPositionsStorePage() {
        AppHost.setNetworks(false, false);
        RecommendedApps screen = open();
        assertEquals(12, screen.grid.getAdapter().getCount());
        // Child 11 is the twelfth icon and comes from iconurl12: positions count from zero, while
        // the drawable names count from one.
        ImageView icon = screen.grid.getChildAt(11).findViewById(R.id.imageView_rec);
        assertEquals(R.drawable.iconurl12, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("market://details?id=com.example.gif.HappyBirthdayGIFPhotoFrames&referrer=utm_source%3Dcrossreco",
                tap(screen, 5));
        assertEquals("market://details?id=com.example.gif.ChristmasFramesGIF&referrer=utm_source%3Dcrossreco",
                tap(screen, 11));
    }

    @Test
    public void networkCheckNeedsConnectedWifiOrMobileAndNoNetworkClosesDialogAtOnce() {
        AppHost.setNetworks(true, false);
        assertTrue(RecommendedApps.haveNetworkConnection(context));
        AppHost.setNetworks(false, true);
        assertTrue(RecommendedApps.haveNetworkConnection(context));
        AppHost.setNetworks(false, false);
        assertFalse(RecommendedApps.haveNetworkConnection(context));

        // Only create() runs here, so with no network the dialog is already closed before start or
        // resume.
        ActivityController<RecommendedApps> controller = Robolectric.buildActivity(RecommendedApps.class).create();
        assertFalse(controller.get().progressDialog.isShowing());
    }

    @Test
    public void facebookErrorClosesDialogAndShowsAdMobInterstitial() throws Exception {
        AppHost.setNetworks(true, false);
        ActivityController<RecommendedApps> controller = Robolectric.buildActivity(RecommendedApps.class).create();
        assertTrue(controller.get().progressDialog.isShowing());
        // The Facebook interstitial under stubs always posts onError on the next main-looper
        // message; the screen's reaction, closing the dialog and showing an AdMob interstitial, is
        // detected through the InterstitialAd log tag that show() writes.
        AppHost.settle(() -> !ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        assertFalse(controller.get().progressDialog.isShowing());
        assertEquals("stand-in interstitial shown: YOUR_ADMOB_INTERSTITIAL_UNIT_ID",
                ShadowLog.getLogsForTag("InterstitialAd").get(0).msg);

        // On EDGE an AdMob interstitial is already set up before the Facebook error comes.
        ShadowLog.reset();
        AppHost.setNetworks(false, true);
        // The subtype is set on the active network after setNetworks, because setNetworks builds
        // fresh NetworkInfo objects with subtype 0.
        shadowOf(context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo())
                .setSubType(TelephonyManager.NETWORK_TYPE_EDGE);
        Robolectric.buildActivity(RecommendedApps.class).create();
        // ShadowLog.reset() cleared the WIFI run's entries, so both entries counted here come from
        // this EDGE screen.
        AppHost.settle(() -> ShadowLog.getLogsForTag("InterstitialAd").size() == 2);
        assertEquals("stand-in interstitial shown: YOUR_ADMOB_INTERSTITIAL_UNIT_ID",
                ShadowLog.getLogsForTag("InterstitialAd").get(1).msg);
    }

    @Test
    public void cancelOpensHomeAndExitAndBackCloseTheScreen() {
        AppHost.setNetworks(false, false);
        RecommendedApps screen = open();
        // Cancel both starts HomeActivity and finishes the screen, so the old screen is not left
        // beneath the new home.
        screen.findViewById(R.id.cancelButton).performClick();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        screen = open();
        screen.findViewById(R.id.exitButton).performClick();
        assertTrue(screen.isFinishing());

        screen = open();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void feedDownloadSavesImagesSkipsOwnAppAndRefreshesGrid() throws Exception {
        // The middle row names this app's own package, so only two of the three rows are stored
        // and the indexes close up: com.example.c is stored at index 1, not 2.
        serveFeed("A,1,details?id=com.example.a," + FEED + "app1.png",
                "Self,2,details?id=com.welvenex.gif.FantasyGIFPhotoFrames," + FEED + "app2.png",
                "C,3,details?id=com.example.c," + FEED + "app3.png");
        AppHost.setNetworks(true, false);
        RecommendedApps screen = open();
        // The fixed adapter is kept so the test can prove the grid receives a new adapter rather
        // than a refilled one.
        ListAdapter fixed = screen.grid.getAdapter();
        AppHost.settle(() -> screen.isDynamicPromotionalAppImagesAndURLsDownloaded);

        assertEquals(2, prefs().getInt("recAppsFilesLength", 0));
        assertEquals("details?id=com.example.a", prefs().getString("recAppImage_playstore_url_0", null));
        assertEquals("details?id=com.example.c", prefs().getString("recAppImage_playstore_url_1", null));
        assertTrue(new File(context.getFilesDir(), "recAppImage0.png").length() > 0);
        assertTrue(new File(context.getFilesDir(), "recAppImage1.png").length() > 0);
        // No third file exists, because the skipped row takes no image slot.
        assertFalse(new File(context.getFilesDir(), "recAppImage2.png").exists());
        assertNotSame(fixed, screen.grid.getAdapter());
        assertEquals(2, screen.grid.getAdapter().getCount());
    }

    @Test
    public void downloadedGridTapOpensStoredStorePathAndIncompleteSetIsNotDownloaded() throws Exception {
        AppHost.setNetworks(false, false);
        // This writes by hand the record that a finished download leaves behind: one image file
        // and one store path per index, plus the count.
        for (int i = 0; i < 2; i++) {
            Files.copy(new File("stubs/feed/app" + (i + 1) + ".png").toPath(),
                    new File(context.getFilesDir(), "recAppImage" + i + ".png").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            prefs().edit().putString("recAppImage_playstore_url_" + i, "details?id=com.example.app" + i).commit();
        }
        prefs().edit().putInt("recAppsFilesLength", 2).commit();

        RecommendedApps screen = open();
        assertTrue(screen.isDynamicPromotionalAppImagesAndURLsDownloaded);
        assertEquals(2, screen.grid.getAdapter().getCount());
        assertEquals("market://details?id=com.example.app1", tap(screen, 1));

        // Deleting a single file makes the whole set count as not downloaded, even though the
        // count and the paths are still stored.
        assertTrue(new File(context.getFilesDir(), "recAppImage0.png").delete());
        assertFalse(RecommendedApps.isDynamicPromotionalAppImagesAndURLsDownloaded(context));
    }

    @Test
    public void feedRowWithTooFewCellsIsSkippedAndOtherRowsKept() throws Exception {
        // Row B has only three cells and no image URL; it is dropped, and C still takes index 1
        // right after A.
        serveFeed("A,1,details?id=com.example.a," + FEED + "app1.png",
                "B,2,details?id=com.example.b",
                "C,3,details?id=com.example.c," + FEED + "app3.png");
        AppHost.setNetworks(true, false);
        RecommendedApps screen = open();
        AppHost.settle(() -> screen.isDynamicPromotionalAppImagesAndURLsDownloaded);

        assertEquals(2, prefs().getInt("recAppsFilesLength", 0));
        assertEquals("details?id=com.example.a", prefs().getString("recAppImage_playstore_url_0", null));
        assertEquals("details?id=com.example.c", prefs().getString("recAppImage_playstore_url_1", null));
        assertEquals(2, screen.grid.getAdapter().getCount());
    }

    @Test
    public void incompleteDownloadReopensAsUrlGrid() throws Exception {
        // missing.png is not in the folder, so the server answers 404 for it and the image set can
        // never be complete.
        serveFeed("A,1,details?id=com.example.a," + FEED + "app1.png",
                "B,2,details?id=com.example.b," + FEED + "missing.png");
        AppHost.setNetworks(true, false);
        ActivityController<RecommendedApps> first = AppHost.openFromHome(
                Robolectric.buildActivity(HomeActivity.class).setup().get());
        // A count of 2 shows that both rows were recorded even though one of the two images
        // failed.
        AppHost.settle(() -> prefs().getInt("recAppsFilesLength", 0) == 2);
        first.get().findViewById(R.id.cancelButton).performClick();
        // Cancel started a HomeActivity, and that intent builds the new home from which the screen
        // is reopened, as a user leaving and coming back would.
        first.pause().stop().destroy();

        RecommendedApps screen = AppHost.openFromHome(Robolectric.buildActivity(HomeActivity.class,
                shadowOf(first.get()).getNextStartedActivity()).setup().get()).get();
        // Because the set is incomplete, this screen falls back to a two-item grid that loads its
        // images by URL instead of from files.
        assertFalse(screen.isDynamicPromotionalAppImagesAndURLsDownloaded);
        assertEquals(2, screen.grid.getAdapter().getCount());
        ImageView loaded = screen.grid.getChildAt(0).findViewById(R.id.imageView_rec);
        ImageView failed = screen.grid.getChildAt(1).findViewById(R.id.imageView_rec);
        // Both images load asynchronously, so the test waits until the missing one shows the error
        // drawable and the other has moved past the loading placeholder.
        AppHost.settle(() -> shadowOf(failed.getDrawable()).getCreatedFromResId() == R.drawable.error
                && shadowOf(loaded.getDrawable()).getCreatedFromResId() != R.drawable.loading);
        assertNotEquals(R.drawable.error, shadowOf(loaded.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.error, shadowOf(failed.getDrawable()).getCreatedFromResId());
        // The failed row's store link still works: tapping position 1 opens com.example.b.
        assertEquals("market://details?id=com.example.b", tap(screen, 1));
    }

    @Test
    public void leavingScreenStopsRunningImageDownload() throws Exception {
        // The latch holds the slow image request open, so the task is still running when the
        // screen is destroyed.
        final CountDownLatch release = new CountDownLatch(1);
        serveFeed("A,1,details?id=com.example.a," + FEED + "slow.png");
        // This context is more specific than "/", so it takes /slow.png even though it is added
        // after the server has started.
        server.createContext("/slow.png", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Once released, the request fails with 404, so the cancelled task can finish without
            // an image.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        AppHost.setNetworks(true, false);
        ActivityController<RecommendedApps> controller = Robolectric.buildActivity(RecommendedApps.class).setup();
        AppHost.settle(() -> filesAsync() != null);
        AsyncTask<?, ?, ?> task = filesAsync();
        assertNotNull(task);
        ListAdapter before = controller.get().grid.getAdapter();

        controller.pause().stop().destroy();
        // Destroying the screen must have cancelled the task before the server lets the request go
        // on.
        assertTrue(task.isCancelled());
        release.countDown();
        AppHost.settle(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        // The grid keeps its old adapter, because a task cancelled in this way does not refresh
        // the screen.
        assertSame(before, controller.get().grid.getAdapter());
    }
}
