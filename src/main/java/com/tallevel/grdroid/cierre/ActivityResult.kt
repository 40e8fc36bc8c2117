/*
 * Lets a caller get a result back through a throwaway activity, which returns whatever extras it
 * was started with unchanged.
 */
package com.tallevel.grdroid.cierre

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Activity with no UI that hands the extras it was started with back to the caller as its result
 * (resultCode extra as result code) and finishes.
 */
class ActivityResult : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a resultCode extra the result code is 0, which is Activity.RESULT_CANCELED. The
        // resultCode extra itself is also among the returned extras.
        setResult(intent.getIntExtra("resultCode", 0), Intent().putExtras(intent))
        finish()
    }
}
