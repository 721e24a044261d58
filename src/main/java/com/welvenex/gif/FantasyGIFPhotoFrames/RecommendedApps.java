package com.welvenex.gif.FantasyGIFPhotoFrames;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;
import com.welvenex.gif.FantasyGIFPhotoFrames.RecAppsLoadFromServer.AsyncResult;
import com.welvenex.gif.FantasyGIFPhotoFrames.RecAppsLoadFromServer.DownloadWebpageTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendedApps extends Activity implements AdapterView.OnItemClickListener {

    private static final String TAG = "RecommendedApps";
    /**
     * Prefix of the per-entry SharedPreferences keys; entry i's store path is saved under this
     * prefix plus i, e.g. recAppImage_playstore_url_0 for the first image.
     */
    private static final String recAppsPlayStoreUrlSharedPrefKey = "recAppImage_playstore_url_";

    GridView grid;
    /**
     * Built in onCreate as a fade from opacity 1 to 0.2, played on the cancel and exit buttons
     * when they are tapped.
     */
    AlphaAnimation alphaAnimation;
    /**
     * Loaded from R.anim.zoomin in onCreate and set on every grid cell's layout.
     */
    Animation zoomin;
    /**
     * Shown at the start of onCreate; dismissed on a slow mobile link, on a null active network,
     * or when either ad reports loaded or an error.
     */
    ProgressDialog progressDialog;

    /**
     * Count read back from SharedPreferences by the download check; zero means nothing has been
     * cached yet.
     */
    private static int recAppsFilesLength;
    /**
     * Base of the cached image names: entry i is written as recAppImage + i + .png in the app's
     * files directory, e.g. recAppImage2.png for index 2.
     */
    private static String recAppsFileName = "recAppImage";

    /**
     * Appended to the spreadsheet query URL built in downloadDynamicRecApps.
     */
    private static final String recAppsSpreadSheetKey = "YOUR_SPREADSHEET_KEY";
    /**
     * Store paths and image URLs from the latest parse, paired by index; each parse swaps in new
     * lists rather than clearing these.
     */
    private static ArrayList<String> playstoreUrls = new ArrayList<>();
    private static ArrayList<String> imageUrls = new ArrayList<>();

    private static final String SHARED_PREF_NAME_DYNAMIC_REC_APPS = "DynamicRecApps";
    private static final String recAppsFilesLengthSharedPrefKey = "recAppsFilesLength";

    /**
     * Filled by the download check in index order, one store path and one absolute file path per
     * cached entry, then split into the two list pairs below.
     */
    private static ArrayList<String> playstoreUrlsFromSharedPref = new ArrayList<>();
    private static ArrayList<String> downloadedImageNamesFromSharedPref = new ArrayList<>();

    /**
     * Public so other classes can read the promotional part of the split, which holds the cached
     * entries below the cut-off.
     */
    public static ArrayList<String> promotionalAppsPlaystoreUrlsFromSharedPref = new ArrayList<>();
    public static ArrayList<String> promotionalAppsDownloadedImageNamesFromSharedPref = new ArrayList<>();
    /**
     * Cut-off used by the split: cached entries with a lower index are promotional, the rest are
     * shown in this grid.
     */
    private static int promotionalAppsFilesLength;

    /**
     * The cached entries at or above the cut-off; these back the grid and its clicks in file mode.
     */
    private static ArrayList<String> recAppsPlaystoreUrlsFromSharedPref = new ArrayList<>();
    private static ArrayList<String> recAppsDownloadedImageNamesFromSharedPref = new ArrayList<>();

    /**
     * Set in onCreate when a parse has left store paths; selects URL mode in the adapter and click
     * handler when file mode is off.
     */
    boolean isDynamicRecAppsURLsPossible = false;
    /**
     * Result of the last download check; when true the grid shows cached files, and this mode
     * takes precedence over URL mode.
     */
    boolean isDynamicPromotionalAppImagesAndURLsDownloaded = false;

    InterstitialAd mInterstitialAd1 = new InterstitialAd(RecommendedApps.this);
    /**
     * Created and loaded in onCreate, released in onDestroy.
     */
    private com.facebook.ads.InterstitialAd interstitialAd_fb;

    @Override
    protected void onDestroy() {
        if (interstitialAd_fb != null) {
            interstitialAd_fb.destroy();
        }
        // These lists are static and outlive this activity, so they are emptied here and the image
        // task is stopped; a cancelled AsyncTask calls onCancelled instead of onPostExecute, so it
        // will not refresh this destroyed activity's grid.
        playstoreUrlsFromSharedPref.clear();
        downloadedImageNamesFromSharedPref.clear();
        promotionalAppsPlaystoreUrlsFromSharedPref.clear();
        promotionalAppsDownloadedImageNamesFromSharedPref.clear();
        recAppsPlaystoreUrlsFromSharedPref.clear();
        recAppsDownloadedImageNamesFromSharedPref.clear();
        stopDownloadImagesAndSaveToFilesAsync();
        super.onDestroy();
    }

    /**
     * Bundled icons for the fallback mode; the adapter's count in that mode is this length, so
     * positions 0 to 11 match the click cases below.
     */
    final static int APPICONS[] = new int[]{R.drawable.iconurl1,
            R.drawable.iconurl2, R.drawable.iconurl3, R.drawable.iconurl4,
            R.drawable.iconurl5, R.drawable.iconurl6, R.drawable.iconurl7,
            R.drawable.iconurl8, R.drawable.iconurl9, R.drawable.iconurl10,
            R.drawable.iconurl11, R.drawable.iconurl12};

    /**
     * Returns true if any network whose type name is WIFI or MOBILE is connected; other types are
     * ignored. Used to decide whether to fetch the spreadsheet.
     */
    public static boolean haveNetworkConnection(Context context) {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo ni : cm.getAllNetworkInfo()) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_act_recommended_apps);
        alphaAnimation = new AlphaAnimation(1, 0.2f);
        // The static lists may still hold entries from an earlier instance, so they are cleared
        // before this instance fills them.
        playstoreUrlsFromSharedPref.clear();
        downloadedImageNamesFromSharedPref.clear();
        promotionalAppsPlaystoreUrlsFromSharedPref.clear();
        promotionalAppsDownloadedImageNamesFromSharedPref.clear();
        recAppsPlaystoreUrlsFromSharedPref.clear();
        recAppsDownloadedImageNamesFromSharedPref.clear();

        // The dialog stays up until a slow-network branch below or an ad callback dismisses it.
        progressDialog = ProgressDialog.show(this, "Loading", "Please Wait...");

        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null when no network is active, and then the dialog is dismissed at once.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        try {
            if (activeNetwork == null) {
                progressDialog.dismiss();
            }
            // On mobile data, the GPRS, EDGE, EVDO_0, EVDO_A and UNKNOWN subtypes dismiss the
            // dialog at once instead of waiting for an ad; other subtypes and Wi-Fi leave it to
            // the ad callbacks.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                int subType = activeNetwork.getSubtype();
                if (subType == TelephonyManager.NETWORK_TYPE_GPRS) {
                    progressDialog.dismiss();
                } else if (subType == TelephonyManager.NETWORK_TYPE_EDGE) {
                    progressDialog.dismiss();
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mInterstitialAd1.setAdUnitId("");
                    mInterstitialAd1.loadAd(adRequest);
                    // Shows this ad as soon as it reports loaded.
                    mInterstitialAd1.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            mInterstitialAd1.show();
                        }
                    });
                } else if (subType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
                    progressDialog.dismiss();
                } else if (subType == TelephonyManager.NETWORK_TYPE_EVDO_0) {
                    progressDialog.dismiss();
                } else if (subType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
        }
        // The Facebook interstitial is tried first: on load it dismisses the dialog and shows
        // itself, and on error a Google Mobile Ads interstitial is loaded instead.
        interstitialAd_fb = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
        interstitialAd_fb.loadAd();
        interstitialAd_fb.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Error path: the dialog closes now, and the fallback ad appears only if it loads.
                progressDialog.dismiss();
                AdRequest adRequest = new AdRequest.Builder().build();
                // A unit ID is set only once on an ad object, and the EDGE branch may have set one.
                mInterstitialAd1 = new InterstitialAd(RecommendedApps.this);
                mInterstitialAd1.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
                mInterstitialAd1.loadAd(adRequest);
                mInterstitialAd1.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        mInterstitialAd1.show();
                    }
                });
            }

            @Override
            public void onAdLoaded(Ad ad) {
                progressDialog.dismiss();
                interstitialAd_fb.show();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        // The fetched list reaches the grid only through the image task, which rebuilds the
        // adapter when it finishes.
        if (haveNetworkConnection(this)) {
            downloadDynamicRecApps(this, this, null);
        }

        grid = findViewById(R.id.listView1);
        // Runs the download check now, so files cached by an earlier run show at once.
        updateGridView();
        grid.setOnItemClickListener(this);

        zoomin = AnimationUtils.loadAnimation(this, R.anim.zoomin);

        RelativeLayout cancel = findViewById(R.id.cancelButton);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns to HomeActivity and closes this screen, whereas the exit button below
                // only closes it.
                v.startAnimation(alphaAnimation);
                Intent home = new Intent(getApplicationContext(),
                        HomeActivity.class);
                startActivity(home);
                finish();
            }
        });

        RelativeLayout exit = findViewById(R.id.exitButton);
        exit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.startAnimation(alphaAnimation);
                finish();
            }
        });
        // playstoreUrls is static and is not cleared in onCreate, so this can see lists left by a
        // parse made under an earlier instance.
        if (playstoreUrls != null && playstoreUrls.size() > 0) {
            isDynamicRecAppsURLsPossible = true;
        }
    }

    /**
     * Reruns the download check, which also refills the split lists, then sets a new adapter so
     * the grid picks up the chosen mode. Called from onCreate and, on the main thread, from the
     * image task's onPostExecute.
     */
    private void updateGridView() {
        Log.d(TAG, "updateGridView: ");
        isDynamicPromotionalAppImagesAndURLsDownloaded = isDynamicPromotionalAppImagesAndURLsDownloaded(RecommendedApps.this);
        CustomAdapter adapter = new CustomAdapter();
        grid.setAdapter(adapter);
    }

    /**
     * Checks the cache entry by entry: it reads the stored count, then for each index needs both a
     * saved store path and its recAppImage{i}.png file. E.g. a count of 3 with file 1 missing adds
     * entry 0 to the lists, stops and returns false. Only a full pass runs the split.
     */
    public static boolean isDynamicPromotionalAppImagesAndURLsDownloaded(Context context) {
        Log.d(TAG, "isDynamicPromotionalAppImagesAndURLsDownloaded: " + context);
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME_DYNAMIC_REC_APPS, Context.MODE_PRIVATE);
        // The default of 0 covers a first run, when nothing has been written yet.
        recAppsFilesLength = sharedPreferences.getInt(recAppsFilesLengthSharedPrefKey, 0);
        playstoreUrlsFromSharedPref.clear();
        downloadedImageNamesFromSharedPref.clear();
        Log.d(TAG, "isDynamicPromotionalAppImagesAndURLsDownloaded:1234 " + recAppsFilesLength);
        boolean returnvalue = true;
        if (recAppsFilesLength == 0) {
            returnvalue = false;
        } else {
            for (int i = 0; i < recAppsFilesLength; i++) {
                Log.d(TAG, "isDynamicPromotionalAppImagesAndURLsDownloaded: ------------------- " + i);
                String url = sharedPreferences.getString(recAppsPlayStoreUrlSharedPrefKey + i, null);
                Log.d(TAG, "isDynamicPromotionalAppImagesAndURLsDownloaded: url " + url);
                if (url == null) {
                    returnvalue = false;
                    break;
                }
                File file = new File(context.getFilesDir(), recAppsFileName + i + ".png");
                Log.d(TAG, "isDynamicPromotionalAppImagesAndURLsDownloaded: file " + file + " " + file.exists());
                if (file.exists()) {
                    playstoreUrlsFromSharedPref.add(url);
                    downloadedImageNamesFromSharedPref.add(file.toString());
                } else {
                    returnvalue = false;
                    break;
                }
            }
        }
        if (returnvalue) {
            separatePromotionalAppsAndRecApps();
        }
        return returnvalue;
    }

    /**
     * Splits the cached entries by index: entries below promotionalAppsFilesLength go to the
     * promotional lists, and those at or above it go to the rec lists. E.g. with a cut-off of 2
     * and five entries, indices 0 and 1 are promotional and 2 to 4 are shown in the grid. Path and
     * file lists move together, so their indices stay paired.
     */
    private static void separatePromotionalAppsAndRecApps() {
        promotionalAppsPlaystoreUrlsFromSharedPref.clear();
        promotionalAppsDownloadedImageNamesFromSharedPref.clear();
        recAppsPlaystoreUrlsFromSharedPref.clear();
        recAppsDownloadedImageNamesFromSharedPref.clear();

        for (int i = 0; i < playstoreUrlsFromSharedPref.size(); i++) {
            if (i < promotionalAppsFilesLength) {
                promotionalAppsPlaystoreUrlsFromSharedPref.add(playstoreUrlsFromSharedPref.get(i));
                promotionalAppsDownloadedImageNamesFromSharedPref.add(downloadedImageNamesFromSharedPref.get(i));
            }
            if (i >= promotionalAppsFilesLength) {
                recAppsPlaystoreUrlsFromSharedPref.add(playstoreUrlsFromSharedPref.get(i));
                recAppsDownloadedImageNamesFromSharedPref.add(downloadedImageNamesFromSharedPref.get(i));
            }
        }
    }

    /**
     * recAppsActivity and fragment may be null. recAppsActivity is used only to refresh the grid
     * when images are saved, and fragment is only checked in onPostExecute.
     */
    public static void downloadDynamicRecApps(final Context context, final RecommendedApps recAppsActivity, final Fragment fragment) {
        // The callback parses the result before it starts the image task, so the task reads the
        // freshly parsed lists.
        DownloadWebpageTask downloadWebpageTask = new DownloadWebpageTask(new AsyncResult() {
            @Override
            public void onResult(JSONObject object) {
                processJsonForRecApps(context, object);
                startDownloadImagesAndSaveToFilesAsync(context, recAppsActivity, fragment);
            }
        });
        // The query is the spreadsheet's tq endpoint with the key appended.
        downloadWebpageTask
                .execute("https://spreadsheets.google.com/tq?key=" + recAppsSpreadSheetKey);
    }

    /**
     * Cell 2's "v" of each row's "c" array is the store path and cell 3's "v" is the image URL. A
     * row without both is skipped. Rows whose store path contains this app's package name are
     * skipped, so the app never recommends itself. Both lists are replaced by new ones, then
     * appended in pairs, so their indices match.
     */
    private static void processJsonForRecApps(Context context, JSONObject json) {
        // If rows is missing, the exception comes before the lists are replaced, so the previous
        // parse is kept; a bad row later stops the loop, and the rows added before it stay.
        try {
            JSONArray rows = json.getJSONArray("rows");
            JSONObject r;
            JSONArray cols;
            String playstoreUrl, imageUrl;
            playstoreUrls = new ArrayList<>();
            imageUrls = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                r = rows.getJSONObject(i);
                cols = r.getJSONArray("c");
                // optJSONObject gives null for an absent cell and optString with a null fallback
                // gives null for a missing v, so either case leads to the skip below.
                playstoreUrl = cols.optJSONObject(2) != null ? cols.optJSONObject(2).optString("v", null) : null;
                imageUrl = cols.optJSONObject(3) != null ? cols.optJSONObject(3).optString("v", null) : null;
                if (playstoreUrl != null && imageUrl != null) {
                    Log.d(TAG, playstoreUrl + " processJson: " + imageUrl);
                    if (playstoreUrl.contains(context.getPackageName())) {
                        //Do nothing
                    } else {
                        playstoreUrls.add(playstoreUrl);
                        imageUrls.add(imageUrl);
                    }

                } else
                    Log.d(TAG, "processJson: something went wrong");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter's mode follows the two flags, checked in the same order in getCount, getView and
     * onItemClick, so a position means the same entry in all three.
     */
    class CustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // In file mode the grid shows only the rec part of the split, in URL mode the parsed
            // list. Otherwise it shows the 12 fixed icons.
            if (isDynamicPromotionalAppImagesAndURLsDownloaded)
                return recAppsDownloadedImageNamesFromSharedPref.size();
            else if (isDynamicRecAppsURLsPossible)
                return imageUrls.size();
            else
                return APPICONS.length;
        }

        /**
         * Items and ids are not used; clicks are resolved by position in onItemClick.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh cell is inflated on every call; convertView is not reused.
            View v = getLayoutInflater().inflate(
                    R.layout.custom_act_recommended_apps, null);
            LinearLayout layout = v.findViewById(R.id.layout_siri);
            TextView itemText = v.findViewById(R.id.textView2);
            ImageView itemImg = v.findViewById(R.id.imageView_rec);

            if (isDynamicPromotionalAppImagesAndURLsDownloaded) {
                // skipMemoryCache makes Picasso bypass its memory cache, so an image rewritten
                // under the same recAppImage{i}.png name is read again from disk.
                Picasso.with(RecommendedApps.this).load(new File(recAppsDownloadedImageNamesFromSharedPref.get(position))).error(R.drawable.error).skipMemoryCache().placeholder(R.drawable.loading).into(itemImg);
            } else if (isDynamicRecAppsURLsPossible) {
                Picasso
                        .with(RecommendedApps.this)
                        .load(imageUrls.get(position))
                        .error(R.drawable.error)
                        .placeholder(R.drawable.loading)
                        .into(itemImg);
            } else {
                // position is below APPICONS.length here because getCount returned that length in
                // this mode.
                itemImg.setImageResource(APPICONS[position]);
            }
            // Every cell shares the one zoomin instance.
            layout.setAnimation(zoomin);
            return v;
        }

    }

    /**
     * Static, so it holds no implicit reference to an activity; the activity to refresh and the
     * fragment are passed in and either may be null. The raw AsyncTask types leave params and the
     * result untyped, and neither is used.
     */
    static class DownloadImagesAndSaveToFilesAsync extends AsyncTask {

        Context context;
        RecommendedApps recAppsActivityRef;
        Fragment fragment;

        DownloadImagesAndSaveToFilesAsync(Context context, RecommendedApps recAppsActivityRef, Fragment fragment) {
            this.context = context;
            this.recAppsActivityRef = recAppsActivityRef;
            this.fragment = fragment;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs the whole download loop on the pool thread; Picasso's blocking get() is only
            // allowed off the main thread.
            downloadAndSaveImageURLToFile(context);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // onPostExecute runs on the main thread, so rebuilding the adapter here touches views
            // safely from the UI thread.
            if (recAppsActivityRef != null) {
                Log.d(TAG, "onPostExecute:1234 updateGridView");
                recAppsActivityRef.updateGridView();
            }
            // With a fragment caller, only a log line is written here.
            if (fragment != null) {
                Log.d(TAG, "onPostExecute:1234 initializePromotionalApps");
            }
        }
    }

    /**
     * For each parsed entry, downloads the image, commits its store path under the indexed key,
     * replaces recAppImage{i}.png with a PNG, then records the total count. The count is the
     * parsed list size even if some entries failed, e.g. three URLs with the second failing still
     * store 3, and the download check then stops at the first index lacking a path or file.
     */
    private static void downloadAndSaveImageURLToFile(Context context) {
        // A parse on the main thread replaces the static lists; this keeps the ones it started on.
        ArrayList<String> imageUrls = RecommendedApps.imageUrls;
        ArrayList<String> playstoreUrls = RecommendedApps.playstoreUrls;
        Bitmap bitmap;
        for (int i = 0; i < imageUrls.size(); i++) {
            // A failed download only skips this entry
            try {
                bitmap = Picasso.with(context).load(imageUrls.get(i)).get();

                if (bitmap != null) {

                    SharedPreferences mPrefs = context.getSharedPreferences(SHARED_PREF_NAME_DYNAMIC_REC_APPS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mPrefs.edit();
                    // commit() writes synchronously, which blocks only this background thread.
                    editor.putString(recAppsPlayStoreUrlSharedPrefKey + i, playstoreUrls.get(i));
                    editor.commit();
                    FileOutputStream out = null;
                    try {
                        File f = new File(context.getFilesDir(), recAppsFileName + i + ".png");
                        Log.d(TAG, "downloadAndSaveImageURLToFile: " + f);
                        // The same index always maps to the same name, so a new run overwrites the
                        // previous image in place.
                        if (f.exists()) {
                            Log.d(TAG, "downloadAndSaveImageURLToFile: file exists " + f.toString());
                            f.delete();
                        } else {
                            Log.d(TAG, "downloadAndSaveImageURLToFile: file not exists");
                        }
                        out = new FileOutputStream(f);
                        // PNG is lossless, so the quality argument of 100 has no effect on the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        Log.d(TAG, "downloadAndSaveImageURLToFile: finally");
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The count is written last, after every entry; the check treats 0 as nothing cached, so
        // an empty parse makes the cache read as empty.
        SharedPreferences mPrefs = context.getSharedPreferences(SHARED_PREF_NAME_DYNAMIC_REC_APPS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        Log.d(TAG, "downloadAndSaveImageURLToFile:1234 " + imageUrls.size());
        editor.putInt(recAppsFilesLengthSharedPrefKey, imageUrls.size());
        editor.commit();

    }

    /**
     * Interrupts the running task if there is one; the static handle stays set.
     */
    private static void stopDownloadImagesAndSaveToFilesAsync() {
        if (filesAsync != null) {
            filesAsync.cancel(true);
        }
    }

    /**
     * One shared handle for the image task, so start does not launch a second task while one is
     * running.
     */
    private static DownloadImagesAndSaveToFilesAsync filesAsync;

    private static void startDownloadImagesAndSaveToFilesAsync(Context context, RecommendedApps recAppsActivity, Fragment fragment) {
        // A task still running keeps its original activity and fragment; a finished or
        // never-started one is replaced by a new task.
        if (filesAsync != null && filesAsync.getStatus() == AsyncTask.Status.RUNNING) {
            Log.d(TAG, "startDownloadImagesAndSaveToFilesAsync: Async running");
        } else {
            filesAsync = new DownloadImagesAndSaveToFilesAsync(context, recAppsActivity, fragment);
            // The thread pool executor lets this task run alongside other AsyncTasks instead of
            // queueing on the serial executor.
            filesAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (isDynamicPromotionalAppImagesAndURLsDownloaded) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://" + recAppsPlaystoreUrlsFromSharedPref.get(position)));
            startActivity(intent);
            Log.d(TAG, "onItemClick: " + recAppsPlaystoreUrlsFromSharedPref.get(position));
        } else if (isDynamicRecAppsURLsPossible) {
            // Indexed into playstoreUrls because the adapter's count in this mode is
            // imageUrls.size(), and both lists are filled in pairs.
            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://" + playstoreUrls.get(position))));
        } else
            switch (position) {

                case 0:

                    startActivity(new Intent(
                            android.content.Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=com.example.gif.LovePhotoFramesGIF&referrer=utm_source%3Dcrossreco")));

                    break;
                case 1:

                    startActivity(new Intent(
                            android.content.Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=com.example.gif.FantasyGIFPhotoFrames&referrer=utm_source%3Dcrossreco")));
                    break;

                case 2:

                    startActivity(new Intent(
                            android.content.Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=com.example.gif.RomanticLoveGIFFrames&referrer=utm_source%3Dcrossreco")));
                    break;
                case 3:

                    startActivity(new Intent(
                            android.content.Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=com.example.gif.LoveRomanticPhotoFramesGIF&referrer=utm_source%3Dcrossreco")));
                    break;
                case 4:

                    startActivity(new Intent(
                            android.content.Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=com.example.gif.LoveGIFPhotoFrames&referrer=utm_source%3Dcrossreco")));
                    break;
                case 5:

                    startActivity(new Intent(
                            android.content.Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=com.example.gif.HappyBirthdayGIFPhotoFrames&referrer=utm_source%3Dcrossreco")));
                    break;
                case 6:

                    startActivity(new Intent(
                            android.content.Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=com.example.photo.LovePhotoFrames&referrer=utm_source%3Dcrossreco")));
                    break;
                case 7:

                    startActivity(new Intent(
                            android.content.Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=com.example.gif.LoveRomanticGIFFrames&referrer=utm_source%3Dcrossreco")));
                    break;
                case 8:

                    startActivity(new Intent(
                            android.content.Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=com.example.gif.LovePhotoFramesGIF&referrer=utm_source%3Dcrossreco")));
                    break;
                case 9:

                    startActivity(new Intent(
                            android.content.Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=com.example.gif.LovePhotoFramesGIF&referrer=utm_source%3Dcrossreco")));
                    break;
                case 10:

                    startActivity(new Intent(
                            android.content.Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=com.example.gif.LovePhotoFramesGIF&referrer=utm_source%3Dcrossreco")));
                    break;
                case 11:

                    startActivity(new Intent(
                            android.content.Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=com.example.gif.ChristmasFramesGIF&referrer=utm_source%3Dcrossreco")));
                    break;

                default:
                    break;
            }

    }
}
