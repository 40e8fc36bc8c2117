/*
 * Base for the app's activities. It passes every activity result first to Share, then to FBHelper,
 * then to the inherited handler, so subclasses receive these results without their own override.
 */
package com.tallevel.sociales.activities

import android.content.Intent
import com.tallevel.grdroid.cierre.FBHelper
import com.tallevel.grdroid.cierre.paywall.CierreActivity
import com.tallevel.grdroid.log.Log
import com.tallevel.grshare.Share

abstract class ParentActivity : CierreActivity() {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(TAG, "onActivityResult() requestCode:$requestCode - resultCode:$resultCode")

        Share.onActivityResult(requestCode, resultCode, data)

        FBHelper.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val TAG = "ParentActivity"
        private const val RC_SIGN_IN = 9001
    }
}
