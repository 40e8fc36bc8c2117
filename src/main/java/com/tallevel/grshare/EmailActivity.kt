/*
 * Previews an HTML body from the intent extras and sends it by email through a web service. When a
 * body extra exists, onCreate loads the preview and wires the buttons. The send click checks the
 * To and From fields, runs send on an IO coroutine, then returns to the main thread, where it
 * closes the activity on success or re-enables the button on failure.
 */
package com.tallevel.grshare

import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.net.HttpURLConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EmailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_email)

        val b = intent.extras

        if (b != null && b.containsKey(KEY_BODY)) {
            val web = findViewById<WebView>(R.id.email_web_preview)
            // Base64-encoding the HTML keeps characters such as '#' or '%' from being read as URL
            // syntax by loadData; the third argument tells the WebView to decode it that way.
            b.getString(KEY_BODY)?.let { body ->
                web.loadData(
                    android.util.Base64.encodeToString(
                        body.toByteArray(),
                        android.util.Base64.NO_PADDING
                    ), "text/html", Util.ENCODING_BASE64
                )
            }
            val layoutPams = web.layoutParams
            // Height is 1300 times the Util.getDensity factor, so a factor of 2.0 gives 2600
            // pixels.
            layoutPams.height = (1300 * Util.getDensity(
                this
            )).toInt()

            findViewById<View>(R.id.email_btn_send).setOnClickListener { view ->
                val context = view.context
                val toStr: CharSequence? = findViewById<EditText>(R.id.edt_to).text
                val fromStr: CharSequence? = findViewById<EditText>(R.id.edt_from).text

                // Any '@' makes the address pass, so 'a@b' is accepted while 'ab' stops here with
                // a toast.
                if (toStr == null || !toStr.toString().contains("@")) {
                    Toast.makeText(
                        context,
                        "El campo 'Para' debe contener un correo válido.",
                        Toast.LENGTH_LONG
                    ).show()
                    return@setOnClickListener
                }

                // The From text only has to be non-empty; send takes the sender from string
                // resources, not from this field.
                if (fromStr == null || fromStr.toString().isEmpty()) {
                    Toast.makeText(
                        context,
                        "El campo 'De' debe contener un nombre válido.",
                        Toast.LENGTH_LONG
                    ).show()
                    return@setOnClickListener
                }

                // Disabling the button before the request keeps a second tap from starting another
                // send while one is running.
                view.isEnabled = false
                findViewById<View>(R.id.email_pbr_main).visibility = View.VISIBLE
                // Network access on the main thread throws NetworkOnMainThreadException, hence the
                // IO dispatcher.
                CoroutineScope(Dispatchers.IO).launch {
                    val isSuccess = send()
                    withContext(Dispatchers.Main) {
                        findViewById<View>(R.id.email_pbr_main).visibility = View.GONE
                        Toast.makeText(
                            context,
                            if (isSuccess) "Email enviado" else "No se logró enviar el email",
                            Toast.LENGTH_LONG
                        ).show()
                        if (isSuccess) {
                            finish()
                        } else {
                            findViewById<View>(R.id.email_btn_send)?.let {
                                it.isEnabled = true
                            }
                        }
                    }
                }
            }


            findViewById<View>(R.id.email_btn_cancel).setOnClickListener { finish() }
        } else {
            // Without a body the preview is hidden, and the send and cancel buttons get no
            // listeners.
            findViewById<View>(R.id.email_web_preview).visibility = View.GONE
        }

        if (b != null && b.containsKey(KEY_SUBJECT)) {
            findViewById<EditText>(R.id.edt_subject).setText(b.getString(KEY_SUBJECT))
        }
    }

    /**
     * Collects the subject, comments and To fields plus the intent extras into name/value pairs
     * and connects to the KEY_URL_SERVICE address. It returns true when reading the response
     * raised no exception, and the connection is disconnected in every case.
     */
    fun send(): Boolean {
        var urlConn: HttpURLConnection? = null
        val subjectText: CharSequence? = findViewById<EditText>(R.id.edt_subject).text
        val commentsTxt: CharSequence? = findViewById<EditText>(R.id.edt_comments).text
        val subjectStr = subjectText?.toString() ?: ""
        val commentsStr = commentsTxt?.toString() ?: ""

        val extraValues = intent.extras

        val values = Util.buildContentValues(
            "userName", "",
            "fromEmail", getString(R.string.from_name) + " " + getString(R.string.from_email),
            "toEmail", findViewById<EditText>(R.id.edt_to).text.toString(),
            "subjectText", removeHTMLTags(subjectStr),
            "messageText", removeHTMLTags(commentsStr),
            "urlData", extraValues?.getString(KEY_URL),
            "idapp", extraValues?.getString(KEY_IDAPP),
            "versionapp", extraValues?.getString(KEY_VERSION),
            "grid", extraValues?.getString(KEY_GRID),
            "fingerprint", extraValues?.getString(KEY_FINGER),
            "usuario", extraValues?.getString(KEY_USER)
        )
        try {
            urlConn = Util.getConnection(extraValues?.getString(KEY_URL_SERVICE), values, null, null)
            // Getting the input stream makes HttpURLConnection finish the exchange and throw an
            // IOException for HTTP error statuses, which the catch turns into false.
            urlConn?.inputStream
            return true
        } catch (ex: Exception) {
            Log.e("Share_email", "Ex sending email " + ex.message + " / " + ex.javaClass.toString())
            return false
        } finally {
            Util.disconnect(urlConn)
        }


    }

    /**
     * The non-greedy pattern removes each span from '<' to the nearest '>' on the same line, so
     * '<b>Hola</b> mundo' becomes 'Hola mundo'. Since '.' does not match line breaks, a tag split
     * across lines stays.
     */
    private fun removeHTMLTags(str: String): String = Regex("\\<.*?\\>").replace(str, "")

    /**
     * Extra names callers must use; only the body enables the preview and buttons, and the rest
     * feed the request built in send.
     */
    companion object {
        const val KEY_BODY: String = "email_body"
        const val KEY_SUBJECT: String = "email_subject"
        const val KEY_URL_SERVICE: String = "email_service"
        const val KEY_URL: String = "email_wsurl"
        const val KEY_IDAPP: String = "email_idapp"
        const val KEY_VERSION: String = "email_version"
        const val KEY_GRID: String = "email_grid"
        const val KEY_FINGER: String = "email_finger"
        const val KEY_USER: String = "email_user"
    }
}
