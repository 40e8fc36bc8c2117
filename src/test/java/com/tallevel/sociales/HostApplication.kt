/*
 * Subclasses MyApplication so that each provider the package manager lists is built and created by
 * Robolectric before super.onCreate runs.
 */
package com.tallevel.sociales

import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric

/**
 * MyApplication as Android starts it: the content providers of the manifest are created before
 * Application.onCreate, a step Robolectric leaves out. Set in robolectric.properties.
 */
class HostApplication : MyApplication() {
    override fun onCreate() {
        val providers = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers
        for (provider in providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        }
        // super.onCreate comes last, so its code finds every provider already created.
        super.onCreate()
    }
}
