// Stand-in for com.huawei.hms.ads.HwAds (Huawei HMS Ads SDK, not served by any registry). Does nothing.
package com.huawei.hms.ads;

import android.content.Context;

public final class HwAds {
    private HwAds() {}

    public static void init(Context context) {}
}
