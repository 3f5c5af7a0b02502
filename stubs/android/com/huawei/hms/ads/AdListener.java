// Stand-in for com.huawei.hms.ads.AdListener (Huawei HMS Ads SDK): callbacks with empty bodies.
package com.huawei.hms.ads;

public class AdListener {
    public void onAdLoaded() {}
    public void onAdFailed(int errorCode) {}
    public void onAdOpened() {}
    public void onAdClicked() {}
    public void onAdClosed() {}
}
