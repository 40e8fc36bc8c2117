/*
 * Shows the user's saved articles in a list, lets them open one, and lets them remove entries
 * while a toggleable delete mode is on. onCreate builds the list and starts MyFolderTask. On an IO
 * coroutine, that task fetches articles the database marks as missing, drops entries the web
 * service reports as errors, then reads the folder and hands it back on the main thread through
 * MyFolderTaskListener. setDeleteMode mirrors mDeleteMode into the adapter and the icon colour,
 * and the flag survives recreation through the saved instance state.
 */
package com.tallevel.sociales.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.adapters.MyFolderAdapter
import com.tallevel.sociales.database.DataBaseManager
import com.tallevel.sociales.objects.ArticuloBase
import com.tallevel.sociales.parser.WSNoticiasParser
import com.tallevel.sociales.utils.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MyFolderActivity : ParentActivity() {
    /**
     * Restored from the saved state in onCreate and changed only through setDeleteMode, so the
     * adapter and icon always match it.
     */
    private var mDeleteMode = false
    private var mLstMyFolder: List<ArticuloBase>? = null
    private var mAdapter: MyFolderAdapter? = null
    private var mColorDeleteOn = 0
    private var mColorDeleteOff = 0
    private var isLibre: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_my_folder)
        mColorDeleteOff = ContextCompat.getColor(this, R.color.mf_icon_delete_off)
        mColorDeleteOn = ContextCompat.getColor(this, R.color.mf_icon_delete_on)

        // The flag is read before the adapter is built, so the adapter starts in the restored
        // mode.
        if (savedInstanceState != null) {
            mDeleteMode = savedInstanceState.getBoolean(KEY_DELETE_MODE_ENABLED)
        }

        val lManager: RecyclerView.LayoutManager

        // In landscape the list is a two-column grid in which position 0 spans both columns.
        // Position 0 fills the first row alone, and positions 1 and 2 then share the next row.
        if (Screen.isLandscape(this)) {
            val lm = GridLayoutManager(this, 2, RecyclerView.VERTICAL, false)
            lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (position == 0) 2 else 1
                }
            }
            lManager = lm
        } else {
            lManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        }

        mAdapter = MyFolderAdapter(
            this@MyFolderActivity,
            mItemClickListener,
            mDeleteMode
        )

        val recycler: RecyclerView = findViewById(R.id.rv_my_folder)
        recycler.layoutManager = lManager
        recycler.adapter = mAdapter

        // The placeholder stays hidden until the task reports whether the folder is empty.
        showEmpty(false)

        /*
		 * Click Listeners.
		 */
        findViewById<View>(R.id.btn_back_my_folder).setOnClickListener { finish() }

        findViewById<View>(R.id.btn_delete_mode_my_folder)
            .setOnClickListener { setDeleteMode(!mDeleteMode) }
        // Returns at once; the list arrives later through mFolderTaskListener.
        MyFolderTask(this, mFolderTaskListener).start()

        // Must come after the adapter is assigned, because setDeleteMode dereferences mAdapter
        // with !!.
        setDeleteMode(mDeleteMode)

        isLibre = intent.getStringExtra(KEY_IS_LIBRE)
    }

    /**
     * Property initializers run at construction, so this listener exists before onCreate passes it
     * to the task. It runs on the main thread, hides the progress bar, swaps the data into the
     * adapter and shows the placeholder only for an empty list.
     */
    private val mFolderTaskListener: MyFolderTaskListener =
        MyFolderTaskListener { lstMyFolder ->
            findViewById<View>(R.id.pgb_loading_folder).visibility = View.GONE
            mLstMyFolder = lstMyFolder
            mAdapter!!.swapData(mLstMyFolder)
            Log.i(TAG, "MyFolderTaskListener lstMyFolder size: " + lstMyFolder.size)
            showEmpty(lstMyFolder.isEmpty())
        }

    private val mItemClickListener: MyFolderAdapter.ItemClickListener = object : MyFolderAdapter.ItemClickListener {
        // The article is opened with a one-item list holding only itself.
        override fun onItemClick(a: ArticuloBase?) {
            if (a != null) {
                Log.i(TAG, "onItemClick id: " + a.id + ", titulo:" + a.titulo)
                val listaArticulos = ArrayList<ArticuloBase>()
                listaArticulos.add(a)
                Utils.openArticle(this@MyFolderActivity, a, listaArticulos)
            }
        }

        // The adapter reports whether its data set is now empty. Emptying the folder leaves delete
        // mode, so the icon does not stay in the "on" colour with nothing to delete.
        override fun onItemDeleted(a: ArticuloBase?, datasetEmpty: Boolean) {
            Log.w(TAG, "Deleting article id: ${a?.id} - title: ${a?.titulo} - datasetEmpty: $datasetEmpty")

            if (a != null) {
                Utils.getDataManager(this@MyFolderActivity).deleteFromMyFolder(a.id)
                showEmpty(datasetEmpty)
                if (datasetEmpty) {
                    setDeleteMode(false)
                }
            }
        }
    }

    /*
	 * private method to toggle delete mode enabled
	 */
    private fun setDeleteMode(enabled: Boolean) {
        // Requires mAdapter to be set; calling this before the adapter is created throws.
        mDeleteMode = enabled
        mAdapter!!.setDeleteMode(enabled)
        val iconDel = findViewById<ImageView>(R.id.btn_delete_mode_my_folder)
        iconDel.setColorFilter(if (enabled) mColorDeleteOn else mColorDeleteOff)
    }

    /*
	 * private method to show or hide the empty folder placeholder
	 */
    private fun showEmpty(empty: Boolean) {
        findViewById<View>(R.id.group_empty_folder).visibility = if (empty) View.VISIBLE else View.GONE
        val emptyFolder = findViewById<ImageView>(R.id.img_empty_folder)
        // Image alpha is on a 0 to 255 scale, so the image is drawn at 200 when the folder is
        // empty and 20 otherwise.
        emptyFolder.imageAlpha = if (empty) ALPHA_EMPTY else ALPHA_NOT_EMPTY
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Lets a rotation bring the user back into the same mode.
        outState.putBoolean(KEY_DELETE_MODE_ENABLED, mDeleteMode)
        super.onSaveInstanceState(outState)
    }

    public override fun onBackPressed() {
        // With delete mode on, the first back press only leaves delete mode, and a second press
        // closes the screen.
        if (mDeleteMode) {
            setDeleteMode(false)
        } else {
            super.onBackPressed()
        }
    }

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(1)
            .moduleExperience(mExpContentId, mExpOpenByDef)
    }

    /**
     * The config value is read on the constructing thread. All network and database work in start
     * runs on Dispatchers.IO.
     */
    class MyFolderTask(ctx: Context?, myFolderTaskListener: MyFolderTaskListener?) {
        private val mMyFolderTaskListener: MyFolderTaskListener?
        private val dbm: DataBaseManager
        private val idApp: String

        init {
            mMyFolderTaskListener = myFolderTaskListener
            dbm = Utils.getDataManager(ctx)
            idApp = dbm.getConfig("idgrupo")
        }

        fun start() {
            CoroutineScope(Dispatchers.IO).launch {
                dbm.recoverFav()
                val urlTemplate = dbm.getConfig("url_ws_noticias")

                val lstMissingArts = dbm.getMissingArts()
                if (lstMissingArts != null) {
                    for (tipows in lstMissingArts) {
                        Log.i(TAG, "Recovering article tipowss: $tipows")
                        val urlTemplateReplaced =
                            urlTemplate.replace("[tipowss]", tipows).replace("[idapp]", idApp)
                        val wsResponse =
                            JsonDownloader().parser(WSNoticiasParser())
                                .sync(urlTemplateReplaced)

                        // The parser's result map carries the raw JSON under "jsonResponse" and
                        // any parsed article under "articulo".
                        val jResponse = wsResponse["jsonResponse"] as JSONObject?

                        if (jResponse != null && tipows.contains("/")) {
                            val message = jResponse.optString("Message", null)
                            // Takes the text after the first slash, so "n/42" gives "42" and id
                            // 42.
                            val idStr = tipows.substring(tipows.indexOf("/") + 1)
                            val id = Utilities.coarseInt(idStr, 0)
                            // The entry is removed only when the message contains "err" and the id
                            // parsed above 0, so a 0 from coarseInt deletes nothing.
                            if (message != null && message.contains("err") && id > 0) {
                                Log.w(TAG, "Removing $tipows due:$message")
                                dbm.deleteFromMyFolder(id)
                            }
                        }

                        val a = wsResponse["articulo"] as ArticuloBase?

                        if (a != null) {
                            dbm.saveMissingArt(a)
                        }

                    }
                }

                // Read after every fetch, so deletions and saved articles are reflected in the
                // list.
                val lstMyFolder = dbm.myFolder
                Log.i(TAG, "size:" + lstMyFolder.size)
                if (mMyFolderTaskListener != null) {
                    // Switches to the main thread because the listener touches views.
                    withContext(Dispatchers.Main) {
                        mMyFolderTaskListener.onFolderReady(lstMyFolder)
                    }
                }
            }
        }
    }

    /**
     * Declared as a fun interface so the activity can supply it as a lambda.
     */
    fun interface MyFolderTaskListener {
        fun onFolderReady(lstMyFolder: List<ArticuloBase>)
    }

    companion object {
        const val KEY_DELETE_MODE_ENABLED = "eraseModeEnabled"
        const val KEY_IS_LIBRE = "is_libre"
        const val TAG = "MyFolderActivity"
        const val ALPHA_EMPTY = 200
        const val ALPHA_NOT_EMPTY = 20

        @JvmStatic
        fun open(ctx: Context, isLibre: String?) {
            ctx.startActivity(Intent(ctx, MyFolderActivity::class.java).putExtra(KEY_IS_LIBRE, isLibre))
        }
    }
}
