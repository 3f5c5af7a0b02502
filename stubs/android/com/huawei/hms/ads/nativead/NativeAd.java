// Stand-in for com.huawei.hms.ads.nativead.NativeAd (Huawei HMS Ads SDK): a plain ad with a title
// and no media content, source or call to action.
package com.huawei.hms.ads.nativead;

public class NativeAd {
    private final String title;

    public NativeAd(String title) { this.title = title; }

    public String getTitle() { return title; }
    public MediaContent getMediaContent() { return null; }
    public String getAdSource() { return null; }
    public String getCallToAction() { return null; }

    public interface NativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
