// Stand-in for the Xandr (AppNexus) Mobile SDK view com.appnexus.opensdk.AdView, written from the
// app's calls only. It requests no ad: loadAd() always ends in the listener's
// onAdRequestFailed(UNABLE_TO_FILL), so the app's own failure path runs.
package com.appnexus.opensdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class AdView extends FrameLayout {
    /**
     * Placement, inventory code, member and keywords are only stored here and never sent anywhere,
     * unlike the SDK, which puts them in its ad request.
     */
    private String placementID;
    private String inventoryCode;
    private int memberID;
    private final List<String[]> customKeywords = new ArrayList<>();
    private ANClickThroughAction clickThroughAction = ANClickThroughAction.OPEN_DEVICE_BROWSER;
    private AdListener adListener;
    private boolean destroyed = false;

    public AdView(Context context) {
        super(context);
    }

    public String getPlacementID() {
        return placementID;
    }

    public void setPlacementID(String placementID) {
        this.placementID = placementID;
    }

    public void setInventoryCodeAndMemberID(int memberID, String inventoryCode) {
        this.memberID = memberID;
        this.inventoryCode = inventoryCode;
    }

    public void addCustomKeywords(String key, String value) {
        customKeywords.add(new String[]{key, value});
    }

    public ANClickThroughAction getClickThroughAction() {
        return clickThroughAction;
    }

    public void setClickThroughAction(ANClickThroughAction clickThroughAction) {
        this.clickThroughAction = clickThroughAction;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * No ad is ever fetched: the listener is told on the main thread that the request could not be
     * filled.
     */
    public boolean loadAd() {
        if (destroyed) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener listener = adListener;
            if (!destroyed && listener != null) {
                listener.onAdRequestFailed(this, new ResultCode(ResultCode.UNABLE_TO_FILL, "UNABLE_TO_FILL"));
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
