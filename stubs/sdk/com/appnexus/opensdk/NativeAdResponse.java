// Stand-in for the Xandr (AppNexus) Mobile SDK interface com.appnexus.opensdk.NativeAdResponse,
// written from the app's calls only.
package com.appnexus.opensdk;

public interface NativeAdResponse {
    String getTitle();

    String getDescription();

    String getAdditionalDescription();

    String getCallToAction();
}
