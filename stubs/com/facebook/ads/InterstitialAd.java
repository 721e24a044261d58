// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here). No ad is
// served: loadAd() answers with onError on the main looper after the current message, so a
// listener set right after loadAd() hears it.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    private InterstitialAdListener listener;

    /**
     * The context and placement ID are ignored.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(InterstitialAd.this, new AdError());
                }
            }
        });
    }

    /**
     * This does nothing, whereas the SDK's show() displays a loaded interstitial.
     */
    public void show() {
    }

    public void destroy() {
        listener = null;
    }
}
