// Stand-in for com.huawei.hms.ads.nativead.MediaView (Huawei HMS Ads SDK): a plain View holding a MediaContent.
package com.huawei.hms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MediaView extends View {
    private MediaContent mediaContent;

    public MediaView(Context context) { super(context); }
    public MediaView(Context context, AttributeSet attrs) { super(context, attrs); }

    public MediaContent getMediaContent() { return mediaContent; }
    public void setMediaContent(MediaContent mediaContent) { this.mediaContent = mediaContent; }
}
