// Stand-in for com.huawei.hms.ads.AdParam (Huawei HMS Ads SDK): an empty ad request.
package com.huawei.hms.ads;

public class AdParam {
    private AdParam() {}

    /**
     * No setters here, unlike HMS, whose builder sets request options.
     */
    public static class Builder {
        public AdParam build() { return new AdParam(); }
    }
}
