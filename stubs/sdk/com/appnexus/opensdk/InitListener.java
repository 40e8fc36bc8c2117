// Stand-in for the Xandr (AppNexus) Mobile SDK interface com.appnexus.opensdk.InitListener,
// written from the app's calls only.
package com.appnexus.opensdk;

public interface InitListener {
    void onInitFinished(boolean success);

    void onInitFinished();
}
