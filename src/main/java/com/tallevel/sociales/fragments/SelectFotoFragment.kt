/*
 * Gets one photo from a picker or camera app, shrinks it, shows it as a preview and shares it by
 * e-mail. Both outside apps answer through onActivityResult, which hands process a way to open the
 * image. process decodes and scales the image on an IO thread, writes the JPEG to a fixed file in
 * the cache, and reports back through onProcessStart and onProcessEnd, which drive the progress
 * bar and the send button. The two file paths are the only state and are saved across recreation,
 * so a result that arrives after the fragment was rebuilt still finds its file.
 */
package com.tallevel.sociales.fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.tallevel.grdroid.log.Log
import com.tallevel.sociales.R
import com.tallevel.sociales.utils.GI
import com.tallevel.sociales.utils.Utils
import com.tallevel.sociales.utils.imagescanner.ImageProcessingCommand
import com.tallevel.sociales.utils.imagescanner.ImageProcessorListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Lets the user pick a photo from the gallery or take one with the camera for a Gossip tip. The
 * photo is scaled down, shown as a preview, and sent attached to an e-mail addressed to the
 * configured "email_cartas" recipient.
 */
class SelectFotoFragment : Fragment(), ImageProcessorListener {

    /** Camera output, handed to the camera app through the file provider. */
    private var cameraFile: File? = null

    /** The processed photo that is attached to the e-mail. */
    private var fotoFile: File? = null

    /**
     * Commands run in list order, each receiving the previous one's output.
     */
    private val commands: List<ImageProcessingCommand> = listOf(ScaleCommand(MAX_SIDE))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            // The restored paths let a camera result that arrives after recreation be read, and
            // let the processed photo be shown again.
            cameraFile = it.getString(KEY_CAMERA_FILE)?.let { path -> File(path) }
            fotoFile = it.getString(KEY_FOTO_FILE)?.let { path -> File(path) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_select_foto, container, false)

        v.findViewById<View>(R.id.select_foto_btn_galeria).setOnClickListener { pickImage() }
        v.findViewById<View>(R.id.select_foto_btn_camara).setOnClickListener { takePhoto(it.context) }
        v.findViewById<View>(R.id.select_foto_btn_enviar).setOnClickListener { sendEmail(it.context) }

        // After recreation the photo already processed is shown again.
        fotoFile?.takeIf { it.exists() }?.let { showFoto(v, BitmapFactory.decodeFile(it.absolutePath)) }
        return v
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_CAMERA_FILE, cameraFile?.absolutePath)
        outState.putString(KEY_FOTO_FILE, fotoFile?.absolutePath)
        super.onSaveInstanceState(outState)
    }

    private fun pickImage() {
        // A picked image comes back as a content URI, which is opened through the content
        // resolver.
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        @Suppress("DEPRECATION")
        startActivityForResult(Intent.createChooser(intent, getString(R.string.frag_foto_galeria)), GI.ACTIVITY_PICK_IMAGE)
    }

    private fun takePhoto(ctx: Context) {
        // Each shot gets a time-stamped name in the cache work directory.
        val file = File(workDir(ctx), "camara_${System.currentTimeMillis()}.jpg")
        // Stored before launching so that onActivityResult knows where the camera wrote.
        cameraFile = file
        // The authority must match a FileProvider declared for the app, otherwise getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + PROVIDER_SUFFIX, file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, GI.ACTIVITY_TAKE_PHOTO)
        } catch (ex: ActivityNotFoundException) {
            // With no camera app only a message is shown, and nothing is written to the file.
            Toast.makeText(ctx, R.string.frag_foto_sin_camara, Toast.LENGTH_LONG).show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed result keeps any photo already processed.
        if (resultCode != Activity.RESULT_OK) return
        val ctx = context ?: return
        when (requestCode) {
            // Each source lambda opens a new stream, because process reads the image twice.
            GI.ACTIVITY_PICK_IMAGE -> data?.data?.let { uri -> process { ctx.contentResolver.openInputStream(uri) } }
            GI.ACTIVITY_TAKE_PHOTO -> cameraFile?.let { file -> process { file.inputStream() } }
        }
    }

    /**
     * Decodes the image off the main thread (sampled so it never loads far above MAX_SIDE), runs
     * the processing commands in order and writes the result as the JPEG to be attached.
     */
    private fun process(source: () -> InputStream?) {
        val ctx = context ?: return
        onProcessStart()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    // The first pass reads only the dimensions, without allocating pixels.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    source()?.use { BitmapFactory.decodeStream(it, null, bounds) }
                    var sample = 1
                    // Doubles the sample while halving once more would still stay at or above
                    // MAX_SIDE. A 4000×3000 photo stops at 2 (4000/4 = 1000 is below 1600) and
                    // decodes to 2000×1500; ScaleCommand then brings it to 1600×1200.
                    while (bounds.outWidth / (sample * 2) >= MAX_SIDE || bounds.outHeight / (sample * 2) >= MAX_SIDE) sample *= 2
                    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
                    var bmp = source()?.use { BitmapFactory.decodeStream(it, null, opts) }
                    if (bmp != null) {
                        for (c in commands) {
                            Log.d(TAG, "process() ${c.getId()}")
                            bmp = c.process(bmp!!)
                        }
                        // The file name never changes, so each new photo replaces the previous
                        // one.
                        val out = File(workDir(ctx), FOTO_NAME)
                        FileOutputStream(out).use { bmp!!.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
                        // Assigned only after the JPEG has been written.
                        fotoFile = out
                    }
                    bmp
                } catch (e: Exception) {
                    Log.e(TAG, "process() " + e.message)
                    null
                }
            }
            // Runs back on the main thread; lifecycleScope drops this step if the fragment is
            // destroyed first.
            onProcessEnd(result)
        }
    }

    override fun onProcessStart() {
        view?.findViewById<View>(R.id.select_foto_pbr)?.visibility = View.VISIBLE
        // Sending stays blocked while a photo is being processed.
        view?.findViewById<View>(R.id.select_foto_btn_enviar)?.isEnabled = false
    }

    override fun onProcessEnd(result: Bitmap?) {
        // Without a view there is nothing to update.
        val v = view ?: return
        v.findViewById<View>(R.id.select_foto_pbr).visibility = View.GONE
        if (result == null) {
            // A failed attempt also forgets any earlier photo, so the send button stays disabled.
            fotoFile = null
            Toast.makeText(v.context, R.string.frag_foto_error, Toast.LENGTH_LONG).show()
        }
        showFoto(v, result)
    }

    private fun showFoto(v: View, bmp: Bitmap?) {
        v.findViewById<ImageView>(R.id.select_foto_img_preview).setImageBitmap(bmp)
        // The send button is enabled only when there is a photo to show.
        v.findViewById<View>(R.id.select_foto_btn_enviar).isEnabled = bmp != null
    }

    private fun sendEmail(ctx: Context) {
        // With no processed file on disk there is nothing to send.
        val file = fotoFile?.takeIf { it.exists() } ?: return
        val uri: Uri = FileProvider.getUriForFile(ctx, ctx.packageName + PROVIDER_SUFFIX, file)
        val email = Utils.getDataManager(ctx).getConfig("email_cartas")
        val comentarios = view?.findViewById<EditText>(R.id.select_foto_edt_comentarios)?.text?.toString() ?: ""
        // EXTRA_EMAIL expects an array of addresses, and the read grant lets the chosen mail app
        // open the attachment URI.
        val intent = Intent(Intent.ACTION_SEND)
            .setType("image/jpeg")
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.frag_gossip_asunto))
            .putExtra(Intent.EXTRA_TEXT, comentarios)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.frag_enviando)))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(ctx, R.string.noEmailClients, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Created on demand; mkdirs does nothing if the folder already exists.
     */
    private fun workDir(ctx: Context) = File(ctx.cacheDir, DIR).apply { mkdirs() }

    /** Scales the bitmap so its longer side is at most maxSide pixels. */
    private class ScaleCommand(private val maxSide: Int) : ImageProcessingCommand {
        override fun process(input: Bitmap): Bitmap {
            val longSide = maxOf(input.width, input.height)
            // Images that are already small enough are returned as the same instance.
            if (longSide <= maxSide) return input
            // One factor for both sides keeps the aspect ratio. For 3000×2000 the factor is about
            // 0.533, giving 1600×1066 after truncation.
            val f = maxSide.toFloat() / longSide
            return Bitmap.createScaledBitmap(input, (input.width * f).toInt(), (input.height * f).toInt(), true)
        }

        override fun getId(): String = "scale_$maxSide"
    }

    companion object {
        private const val TAG = "SelectFotoFragment"
        private const val KEY_CAMERA_FILE = "SFF.cameraFile"
        private const val KEY_FOTO_FILE = "SFF.fotoFile"
        private const val DIR = "gossip"
        private const val FOTO_NAME = "gossip_foto.jpg"
        private const val PROVIDER_SUFFIX = ".provider"
        private const val MAX_SIDE = 1600
        private const val JPEG_QUALITY = 85

        fun newInstance(): SelectFotoFragment = SelectFotoFragment()
    }
}
