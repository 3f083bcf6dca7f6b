/*
 * Stand-in for the Smart AdServer SDK's com.smartadserver.android.library.SASBannerView (an ad
 * service that can't be had here). A plain stand-in: an empty view that serves no ad.
 */
package com.smartadserver.android.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SASBannerView extends FrameLayout {

    public SASBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Serves no ad. */
    public void loadAd(int siteId, String pageId, int formatId, boolean master) {
    }

    public void onDestroy() {
    }
}
