// Stand-in for com.huawei.hms.ads.nativead.NativeAdLoader (Huawei HMS Ads SDK). No network: loadAd
// posts one plain ad (title "Ad") to the loaded listener on the main looper.
package com.huawei.hms.ads.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;

public class NativeAdLoader {
    private final NativeAd.NativeAdLoadedListener loadedListener;

    private NativeAdLoader(NativeAd.NativeAdLoadedListener loadedListener) {
        this.loadedListener = loadedListener;
    }

    public void loadAd(AdParam adParam) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loadedListener != null) loadedListener.onNativeAdLoaded(new NativeAd("Ad"));
        });
    }

    public static class Builder {
        private NativeAd.NativeAdLoadedListener loadedListener;
        private AdListener adListener;

        public Builder(Context context, String adId) {}

        public Builder setNativeAdLoadedListener(NativeAd.NativeAdLoadedListener listener) {
            this.loadedListener = listener;
            return this;
        }

        public Builder setAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        /**
         * The AdListener set above is dropped here, so its callbacks never fire, unlike in HMS.
         */
        public NativeAdLoader build() { return new NativeAdLoader(loadedListener); }
    }
}
