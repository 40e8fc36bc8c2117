// Stand-in for the Xandr (AppNexus) Mobile SDK class com.appnexus.opensdk.utils.Settings, written
// from the app's calls only: the SDK-wide settings holder with its user agent.
package com.appnexus.opensdk.utils;

public class Settings {
    private static final Settings settings = new Settings();

    public String ua = null;

    private Settings() {
    }

    public static Settings getSettings() {
        return settings;
    }
}
