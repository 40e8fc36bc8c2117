/*
 * Builds an email composer screen from fragment arguments: each field name becomes a label with an
 * input below it, and a send button hands a composed message to an email app. getInstance packs
 * the field names, recipients and subject into arguments. onCreate unpacks them, onCreateView
 * builds the generated inputs, and onViewCreated fills the recipient box and wires up the button.
 * On send, every generated input and the comments box must be non-empty, or a toast is shown
 * instead.
 */
package com.tallevel.sociales.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.tallevel.grdroid.notifications.NotificationsManager
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.utils.Utils

class ComposerEmailFragment : Fragment() {

  /**
   * Label text for each generated input; onCreate reads it so that onCreateView can build the
   * label and input pairs.
   */
  private var arrayFields: List<String>? = emptyList()
  /**
   * Recipients: all of them go into EXTRA_EMAIL, but only the first is shown in edtTo.
   */
  private var arrayEmail: List<String>? = emptyList()
  /**
   * Serves both as the hint of the subject box and as EXTRA_SUBJECT; it stays null if no subject
   * was passed.
   */
  private var subject: String? = null

  // Number of empty input fields found on the last send attempt
  private var no_empty_layout = 0

  private fun loadUI(rootView: View?) {
    if (rootView == null) return

    val edtTo = rootView.findViewById<EditText>(R.id.edtTo)
    val btnSend = rootView.findViewById<Button>(R.id.btnSend)

    // Stays empty if no email list was passed, since arguments fall back to an empty list with
    // no first element.
    edtTo.setText(arrayEmail?.firstOrNull() ?: "")

    btnSend.setOnClickListener { sendEmailInvitanos() }
  }

  private fun sendEmailInvitanos() {
    val rootView = view	?: return
    val layout = rootView.findViewById<LinearLayout>(R.id.ll_fields)

    no_empty_layout = 0
    // Only EditText children of ll_fields are counted here; the comments box is checked separately
    // in the condition below.
    for (i in 0 until layout.childCount) {
      val child = layout.getChildAt(i)
      if (child is EditText) {

        if (child.text.toString() == "") no_empty_layout++
      }
    }

    if (no_empty_layout == 0 && !Utilities.isNullorEmpty(
        rootView.findViewById<EditText>(R.id.edtComentarios).text.toString()
      )
    ) {
      // SENDTO with a mailto URI limits the chooser to email apps; the recipients go in
      // EXTRA_EMAIL, not in the URI.
      val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null))
      emailIntent.putExtra(
        Intent.EXTRA_EMAIL,
        arrayEmail!!.toTypedArray()
      )
      // The subject comes from the arguments, not from what was typed in edtSubject; that text
      // goes into the body instead.
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
      if (!Utils.isNullOrEmpty(rootView.findViewById<EditText>(R.id.edtCcBc).text.toString())) {
        // BCC is added only when the box has text, and then as a one-element array holding the
        // whole box text.
        emailIntent.putExtra(
          Intent.EXTRA_BCC,
          arrayOf(rootView.findViewById<EditText>(R.id.edtCcBc).text.toString())
        )
      }

      val clip_text = StringBuilder()
      clip_text.append(rootView.findViewById<EditText>(R.id.edtSubject).text.toString())
      for (i in 0 until layout.childCount) {
        val child = layout.getChildAt(i)
        // EditText extends TextView, so the null-tag test keeps the generated inputs, which are
        // tagged "check", out of this branch. Labels get two newlines and inputs three. For
        // example, a field Name with input Ana adds Name, two newlines, Ana, then three newlines.
        if (child is TextView && child.getTag() == null) {
          clip_text.append(child.text.toString()).append("\n\n")
        }
        if (child is EditText) {
          clip_text
            .append(child.text.toString())
            .append("\n\n\n")
        }
      }
      // The comments section always ends the body, after all the label and value pairs.
      clip_text.append("Comentarios:\n\n")
      clip_text.append(rootView.findViewById<EditText>(R.id.edtComentarios).text.toString())


      emailIntent.putExtra(Intent.EXTRA_TEXT, clip_text.toString())
      try {
        startActivity(Intent.createChooser(emailIntent, "Enviando email..."))
      } catch (ex: ActivityNotFoundException) {
        // Reached when no installed app can handle the chooser intent.
        NotificationsManager.sendToast(activity!! as Context, getString(R.string.noEmailClients), 1)
      }
    } else {
      NotificationsManager.sendToast(activity!! as Context, getString(R.string.emailEmptyFields), 1)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Missing arrays fall back to empty lists so that the later !! uses on these fields do not
    // fail.
    if (getArguments() != null) {
      arrayFields = requireArguments().getStringArray(KEY_ARRAY_FIELDS)?.toList() ?: emptyList()
      arrayEmail = requireArguments().getStringArray(KEY_ARRAY_EMAIL)?.toList() ?: emptyList()
      subject = requireArguments().getString(KEY_SUBJECT)
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val rootView: View = inflater.inflate(R.layout.fragment_invitanos, container, false)

    val layout = rootView.findViewById<LinearLayout>(R.id.ll_fields)
    val edtSubject = rootView.findViewById<EditText>(R.id.edtSubject)

    edtSubject.hint = subject

    var i: Int = 0
    // Adds one label and one input per field name, in order; a pair is skipped if the fragment has
    // no context.
    while (i < arrayFields!!.size) {
      if (getContext() != null) {
        val textView = TextView(getContext())
        textView.text = arrayFields!!.get(i)
        textView.setPadding(0, 8, 0, 8)
        textView.setTextColor(ContextCompat.getColor(context!!, R.color.txt_primary_dark))

        val editText = EditText(
          ContextThemeWrapper(getContext(), R.style.EditText),
          null,
          0
        )
        // The tag marks this view as an input so the body builder treats it as a value rather than
        // a label.
        editText.setTag("check")
        // Each id is the field's index, from 0 up to the size minus one.
        editText.setId(i)
        editText.inputType = InputType.TYPE_CLASS_TEXT
        editText.isFocusable = true
        editText.isFocusableInTouchMode = true
        editText.isClickable = true

        layout.addView(textView)
        layout.addView(editText)
      }
      i++
    }
    return rootView
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // This runs after onCreateView, so the generated fields and the send button already exist.
    loadUI(view)
  }

  companion object {

    private const val KEY_ARRAY_FIELDS = "arrayFields"
    private const val KEY_ARRAY_EMAIL = "arrayEmail"
    private const val KEY_SUBJECT = "subject"

    fun getInstance(
      _arrayFields: List<String>?,
      _arrayEmail: List<String>?,
      _subject: String?
    ): ComposerEmailFragment {
      val fragment = ComposerEmailFragment()
      val args = Bundle()
      // Null lists are stored as null arrays, which onCreate reads back as empty lists.
      args.putStringArray(KEY_ARRAY_FIELDS, _arrayFields?.toTypedArray())
      args.putStringArray(KEY_ARRAY_EMAIL, _arrayEmail?.toTypedArray())
      args.putString(KEY_SUBJECT, _subject)

      fragment.setArguments(args)
      return fragment
    }
  }
}
