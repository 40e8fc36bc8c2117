// Stand-in for the Xandr (AppNexus) Mobile SDK enum com.appnexus.opensdk.ANClickThroughAction,
// written from the app's calls only.
package com.appnexus.opensdk;

public enum ANClickThroughAction {
    /**
     * Lacks the SDK's OPEN_SDK_BROWSER.
     */
    OPEN_DEVICE_BROWSER,
    RETURN_URL
}
