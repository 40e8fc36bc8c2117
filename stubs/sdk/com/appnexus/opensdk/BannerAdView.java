// Stand-in for the Xandr (AppNexus) Mobile SDK view com.appnexus.opensdk.BannerAdView, written from
// the app's calls only. It keeps the banner settings; loading is AdView's (no ad is ever shown).
package com.appnexus.opensdk;

import android.content.Context;

public class BannerAdView extends AdView {
    public enum AdAlignment {
        CENTER
    }

    private int adWidth;
    private int adHeight;
    private boolean resizeAdToFitContainer = false;
    private boolean expandsToFitScreenWidth = false;
    private int autoRefreshInterval = 30000;
    private AdAlignment adAlignment = AdAlignment.CENTER;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setAdSize(int width, int height) {
        this.adWidth = width;
        this.adHeight = height;
    }

    public boolean getResizeAdToFitContainer() {
        return resizeAdToFitContainer;
    }

    public void setResizeAdToFitContainer(boolean resizeAdToFitContainer) {
        this.resizeAdToFitContainer = resizeAdToFitContainer;
    }

    public boolean getExpandsToFitScreenWidth() {
        return expandsToFitScreenWidth;
    }

    public void setExpandsToFitScreenWidth(boolean expandsToFitScreenWidth) {
        this.expandsToFitScreenWidth = expandsToFitScreenWidth;
    }

    public int getAutoRefreshInterval() {
        return autoRefreshInterval;
    }

    public void setAutoRefreshInterval(int autoRefreshInterval) {
        // Any value is kept as given and no refresh timer runs; the SDK's banner raises small
        // positive intervals to its minimum and reloads on that timer.
        this.autoRefreshInterval = autoRefreshInterval;
    }

    public AdAlignment getAdAlignment() {
        return adAlignment;
    }

    public void setAdAlignment(AdAlignment adAlignment) {
        this.adAlignment = adAlignment;
    }
}
