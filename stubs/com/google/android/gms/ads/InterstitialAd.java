// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here). loadAd answers with
// onAdLoaded on the main looper after the current message, so a listener set right after loadAd
// hears it; show() only logs that the stand-in interstitial was shown. As in the SDK, an ad's unit
// ID can be set only once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        if (this.adUnitId != null) {
            throw new IllegalStateException("The ad unit ID is already set on this InterstitialAd.");
        }
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The request is ignored and no unit ID check is made here, whereas the SDK throws if loadAd
     * is called before setAdUnitId.
     */
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        Log.i("InterstitialAd", "stand-in interstitial shown: " + adUnitId);
    }
}
