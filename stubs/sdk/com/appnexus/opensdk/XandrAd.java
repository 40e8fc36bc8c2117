// Stand-in for the Xandr (AppNexus) Mobile SDK class com.appnexus.opensdk.XandrAd, written from the
// app's calls only. It records the initialisation and reports it finished; no network is used.
package com.appnexus.opensdk;

import android.content.Context;

public final class XandrAd {
    private static boolean initialised = false;

    private XandrAd() {
    }

    public static void init(int memberId, Context context, boolean preCacheContent, InitListener listener) {
        initialised = true;
        if (listener != null) {
            // Always true and called before init returns, unlike the SDK's asynchronous setup.
            listener.onInitFinished(true);
        }
    }

    public static boolean isInitialised() {
        return initialised;
    }
}
