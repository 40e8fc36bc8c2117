/*
 * Shows a row of share buttons for the content passed in the launching intent. It closes itself
 * when there are no buttons or when the user touches outside the box. onCreate reads the intent
 * extras and asks Share which networks apply. It turns each one into an icon button via getButton
 * and stores the icon index in the button's tag. One shared click listener reads that tag back and
 * passes it, with the SHARE_CONTENT bundle, to Share.shareBy. Activity results go to
 * Share.onActivityResult.
 */
package com.tallevel.grshare

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ComunidadesActivity : AppCompatActivity() {

    /**
     * The R.id.content view; its on-screen bounds decide what counts as an outside touch.
     */
    private lateinit var container : LinearLayout
    /**
     * Must be set before getButton runs, because each new button gets the value current at that
     * moment.
     */
    private var cListener : View.OnClickListener? = null

    private val ICON_IDS = intArrayOf(
        R.drawable.ic_share_fb,
        R.drawable.ic_share_x,
        R.drawable.ic_share_mail,
        R.drawable.ic_share_wp,
        R.drawable.ic_share_msj,
        R.drawable.ic_share_all,
        R.drawable.ic_share_mi_carpeta
    )

    companion object {
        const val KEY_MYFOLDER = "Com_showfolder"
    }

    @SuppressLint("InflateParams")
    private fun getButton(inflater : LayoutInflater, parent: LinearLayout, buttonType : Int) : ImageView? {
        // Any index outside 0..6, such as a negative one, gives null, and the caller then skips
        // that network.
        return if(buttonType in ICON_IDS.indices) {
            (inflater.inflate(R.layout.item_share_button, parent, false) as ImageView?).apply {
                this?.setImageResource(ICON_IDS[buttonType])
                this?.setOnClickListener(cListener)
                // The icon index is stored here; the click listener turns it back into an Int to
                // choose the share target.
                this?.tag = buttonType
            }
        } else
            null
    }

    /**
     * Reads the intent extras:
     *  SHARE_TYPE to set the type of share buttons to display
     *  SHARE_CONTENT bundle with the content of the item (title, url, etc)
     *  KEY_MYFOLDER to set if myFolder button is included
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_share)
        container = findViewById<View>(R.id.content) as LinearLayout

        val inflater = layoutInflater
        val bundle = intent.extras
        // The bundle is captured now, but SHARE_CONTENT is only read when a button is clicked.
        cListener = View.OnClickListener { view ->
            bundle?.let { myBundle ->
                Share.shareBy(this@ComunidadesActivity, myBundle.getBundle("SHARE_CONTENT"), view.tag.toString().toInt())
            }
        }
        bundle?.let {
            val share = Share.getButtons(it.getInt("SHARE_TYPE"))
            // This local shadows the field and holds the button row, not the content view.
            val container = findViewById<LinearLayout>(R.id.Share_lyt_controls)

            for(item in share) {
                val socialNetwork = item.getAsString(ConfigParser.KEY_NAME)
                val button = getButton(inflater, container, Util.findTag(ConfigParser.TAGS_SHARE, socialNetwork))
                button?.let { btn -> container.addView(btn) }
            }
            // This check runs before the my-folder button is added, so the activity still closes
            // when KEY_MYFOLDER is the only button.
            if(container.childCount == 0)
                // Posted to the main dispatcher, so finish runs after onCreate returns.
                CoroutineScope(Dispatchers.Main).launch { finish() }

            // Index 6 is the "my folder" icon
            if(it.getBoolean(KEY_MYFOLDER))
                // Inserted at position 0 so it comes before the network buttons.
                container.addView(getButton(inflater, container, 6),0)
        }
    }

    /**
     * Close this activity if user touch outside the box.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let {
            if(ev.action == MotionEvent.ACTION_DOWN) {
                val outLocation = intArrayOf(0, 0)
                container.getLocationOnScreen(outLocation)
                // Container bounds in screen coordinates, matched against the raw touch point.
                val rect =  Rect(outLocation[0], outLocation[1], outLocation[0] + container.width, outLocation[1] + container.height)
                if(!rect.contains(ev.rawX.toInt(), ev.rawY.toInt()))
                    finish()
            }
        }
        // The event is still dispatched after finish is requested.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Handle the different results from shares
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Share handles the result before the default handling.
        Share.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }
}
