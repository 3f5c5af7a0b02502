// Stand-in for com.huawei.hms.ads.nativead.MediaContent (Huawei HMS Ads SDK): a marker type.
package com.huawei.hms.ads.nativead;

public interface MediaContent {}
