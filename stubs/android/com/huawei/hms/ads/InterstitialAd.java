// Stand-in for com.huawei.hms.ads.InterstitialAd (Huawei HMS Ads SDK). No network: the ad counts
// as loaded once loadAd is called; show() closes it at once (onAdClosed is posted to the main looper,
// reading the listener when it runs, so a listener set right after show() still gets it).
package com.huawei.hms.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private String adId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public String getAdId() { return adId; }
    public void setAdId(String adId) { this.adId = adId; }

    public AdListener getAdListener() { return adListener; }
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    /**
     * No onAdLoaded or onAdFailed call here, while HMS reports the load outcome to the listener.
     */
    public void loadAd(AdParam adParam) { loaded = true; }

    public boolean isLoaded() { return loaded; }

    public void show(Activity activity) {
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener listener = adListener;
            if (listener != null) listener.onAdClosed();
        });
    }
}
