/*
 * Runs the whole app path once and reports on it, using the same AppHost steps as the tests.
 * Native graphics mode is needed so that drawing the decor view produces real pixels for the PNG.
 * The server is stopped in finally, so port 443 is released even when a step throws.
 */
package com.welvenex.gif.FantasyGIFPhotoFrames;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import feedserver.SpreadsheetServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host, Robolectric (README: mvn -q test -Dtest=Start). With WIFI on and
 * the spreadsheet server's replacement serving stubs/feed, it launches HomeActivity, taps its
 * button, lets the Recommended Apps screen settle, prints what it shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        AppHost.reset();
        AppHost.setNetworks(true, false);
        HttpsServer server = SpreadsheetServer.start(new File("stubs/feed"));
        try {
            RecommendedApps screen = AppHost.openFromHome(
                    Robolectric.buildActivity(HomeActivity.class).setup().get()).get();
            // This is printed before settling, so the count is the fixed grid's and the dialog is
            // the one shown at creation.
            System.out.println("Recommended Apps opened: " + screen.grid.getAdapter().getCount()
                    + " grid items, dialog shown: " + shadowOf(screen.progressDialog).getTitle()
                    + " / " + shadowOf(screen.progressDialog).getMessage());
            AppHost.settle(() -> screen.isDynamicPromotionalAppImagesAndURLsDownloaded);
            // A further second lets the image loads that follow the download finish and draw; the
            // condition never holds, so the full second always runs.
            AppHost.settle(() -> false, 1_000);

            View root = screen.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("Recommended Apps screen, settled");
            System.out.println("  texts:" + texts);
            System.out.println("  grid items: " + screen.grid.getAdapter().getCount()
                    + (screen.isDynamicPromotionalAppImagesAndURLsDownloaded ? " (downloaded images)" : ""));
            System.out.println("  loading dialog showing: " + screen.progressDialog.isShowing());

            // The host draws no frames, so the zoom-in of the views that the grid replaced never
            // ends and would still be drawn: drop them, as their ended animation would.
            screen.grid.clearDisappearingChildren();
            // The root has been laid out by the settles, so its size is the emulated screen's; a
            // width or height of zero would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/recommended-apps.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop(0);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Empty TextViews are skipped; the walk is depth-first, so the texts appear in view-tree
        // order, each one in brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
