/*
 * Hosts a promo flow in a transparent dialog fragment that shows a loading spinner and asks the
 * presenter to load promo data. When given a client's phones, it lists them for a single choice,
 * lets the user add a ten-character number, and registers the promo for the chosen phone. Result
 * methods hide the spinner and show an alert; closing that alert also dismisses the phones list
 * and the fragment. The phones dialog is hidden, not dismissed, while the add-phone dialog or a
 * request is active, because dismissing it closes the fragment.
 */
package com.symelia.ott.promo

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment

import com.symelia.ott.R
import com.google.android.material.textfield.TextInputLayout

class PromoFragment : DialogFragment() {
    /**
     * Backs the list adapter directly, so a number added here shows in the list once the adapter
     * is notified.
     */
    private var customPhones = arrayListOf<String>()
    private lateinit var progressBar: ProgressBar
    private val presenter = PromoPresenter(this)
    /**
     * Created once and reused by later calls to showPhonesDialog.
     */
    var dialogPhones: AlertDialog? = null
    private var dialogAddPhone: AlertDialog? = null
    private lateinit var listView: ListView
    private lateinit var phonesAdapter: ArrayAdapter<String>
    /**
     * Set in loadPhonesView; it must be set before showPhonesDialog runs with its default
     * argument.
     */
    private lateinit var client: PromoPhonesItem
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_loader, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clears the window background so only the layout's own views are drawn.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressBar = view.findViewById(R.id.progressBarPromo)
        presenter.loadPromo()
    }

    fun loadPhonesView(item: PromoPhonesItem) {
        progressBar.visibility = ProgressBar.INVISIBLE
        client = item
        showPhonesDialog()
    }

    /**
     * Appends the item's phones to customPhones and binds them to a single-choice list in a new
     * layout, then shows the layout in the reused dialog.
     */
    private fun showPhonesDialog(item: PromoPhonesItem = client) {
        val layout = layoutInflater.inflate(R.layout.dialog_promo_phones, null, false) as ConstraintLayout
        if (dialogPhones == null) {
            dialogPhones = AlertDialog.Builder(requireContext()).create()
        }
        listView = layout.findViewById(R.id.promo_phones_list_view)
        for (phone in item.phonesList) {
            customPhones.add(phone)
        }
        phonesAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_single_choice, customPhones)
        listView.adapter = phonesAdapter
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        // Gives the add-number button initial focus.
        layout.findViewById<TextView>(R.id.promo_add_number).requestFocus()
        layout.findViewById<TextView>(R.id.promo_add_number).setOnClickListener {
            // Uses hide rather than dismiss so the dismiss listener set below does not close the
            // fragment; the add-phone dialog shows this one again when it closes.
            dialogPhones?.hide()
            showDialogAddPhone()
        }
        layout.findViewById<TextView>(R.id.promo_ok).setOnClickListener {
            // A position of -1 means no row is checked, so OK does nothing until a phone is
            // picked.
            if (listView.checkedItemPosition >= 0) {
                progressBar.visibility = ProgressBar.VISIBLE
                dialogPhones!!.hide()
                // The index is valid for customPhones because the adapter wraps that same list.
                val phone = customPhones[listView.checkedItemPosition]
                // A number containing '?' is registered by its position in the client's list
                if (checkNumber(phone)) presenter.registerPromo(client.clientId, phone)
                else presenter.registerPromo(client.clientId, position = item.getPhonePosition(phone))
            }
        }
        dialogPhones!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Dismissing the phones list, by back or from a result alert, closes the whole fragment.
        dialogPhones!!.setOnDismissListener { dismiss() }
        dialogPhones!!.setView(layout)
        dialogPhones!!.show()
    }

    /**
     * Returns false as soon as it finds a '?', and true for a number without one, including an
     * empty string.
     */
    private fun checkNumber(number: String): Boolean {
        for (char in number.toCharArray()) {
            if (char.toString() == "?") return false
        }
        return true
    }

    fun showDialogAddPhone() {
        val layout = layoutInflater.inflate(R.layout.dialog_promo_add_phone, null, false) as ConstraintLayout
        dialogAddPhone = AlertDialog.Builder(requireContext()).create()
        dialogAddPhone!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val layoutText = layout.findViewById<TextInputLayout>(R.id.promo_add_phone_text_layout)
        // Only beforeTextChanged is used, to clear a shown error once the user starts editing
        // again.
        layoutText.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                if (layoutText.error != null) {
                    layoutText.error = null
                }
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
            }

        })
        layout.findViewById<TextView>(R.id.promo_add_numer_back).requestFocus()
        layout.findViewById<TextView>(R.id.promo_add_numer_back).setOnClickListener {
            dialogAddPhone?.dismiss()
        }
        layout.findViewById<TextView>(R.id.promo_add_numer_add).setOnClickListener {
            addNumber(layoutText)
        }
        dialogAddPhone!!.setView(layout)
        // Whether closed by Back, by the back button or after a valid add, the phones list
        // reappears.
        dialogAddPhone!!.setOnDismissListener {
            dialogPhones?.show()
        }
        dialogAddPhone!!.show()
    }

    private fun addNumber(numberTextInputLayout: TextInputLayout) {
        // The blank check uses trimmed text but the length check does not. For example,
        // "0501234567" passes, "050123456" fails at nine characters, and ten spaces fail as blank.
        if (((numberTextInputLayout.editText?.text.toString()).trim() == "") || (((numberTextInputLayout.editText?.text.toString()).length != 10))) {
            numberTextInputLayout.error = getString(R.string.invalid_phone_format)
            return
        } else {
            // The new number goes to index 0 and is checked, so pressing OK next registers it.
            customPhones.add(0, numberTextInputLayout.editText?.text.toString())
            phonesAdapter.notifyDataSetChanged()
            listView.setItemChecked(0, true)
            listView.setSelectionAfterHeaderView()
            dialogAddPhone?.dismiss()
        }
    }

    /**
     * Default strings make this the prompt for an existing subscription; registerPromoSuccess
     * passes success strings to reuse the same yes/no prompt.
     */
    fun hasActiveMegogoSubscription(
        title: String = getString(R.string.has_active_megogo_subscription),
        message: String = getString(R.string.open_in_megogo)
    ) {
        progressBar.visibility = ProgressBar.INVISIBLE
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setNegativeButton(getString(R.string.no)) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        builder.setPositiveButton(getString(R.string.yes)) { _, _ ->
            openMegogo()
        }
        val alertDialog = builder.create()
        alertDialog.setOnShowListener {
            // Focus starts on the Yes button once the dialog is shown.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus()
        }
        // Whichever button is used, closing this dialog closes the fragment and the phones list
        // hidden behind it.
        alertDialog.setOnDismissListener { dialogPhones?.dismiss(); dismiss() }
        alertDialog.show()
    }

    /**
     * Tries to start the app named by R.string.app_megogo. Any exception, such as when no launch
     * intent can be built, falls back to its store page by URL; if nothing can open that URL, it
     * returns silently.
     */
    private fun openMegogo() {
        val app = context?.getString(R.string.app_megogo)
        val url = "https://play.google.com/store/apps/details?id=$app"
        try {
            context?.startActivity(context?.packageManager?.getLaunchIntentForPackage(app!!))
        } catch (e: Exception) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                this.activity?.startActivity(intent)
            } catch (anfe: ActivityNotFoundException) {
                return
            }
        }
    }

    /**
     * The default message joins the callback text and four phone strings, one per line.
     */
    fun promoPreviewUnavailable(
        title: String = getString(R.string.promo_preview_unavailable),
        message: String = getString(R.string.callback) + "\n" + getString(R.string.tel1) + "\n" + getString(R.string.tel2) + "\n" + getString(
            R.string.tel3
        ) + "\n" + getString(R.string.tel4)
    ) {
        progressBar.visibility = ProgressBar.INVISIBLE
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(getString(R.string.yes)) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        // Closing this notice also closes the fragment and the phones list hidden behind it.
        builder.setOnDismissListener { dialogPhones?.dismiss(); dismiss() }
        val alertDialog = builder.create()
        alertDialog.setOnShowListener {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus()
        }
        alertDialog.show()
    }

    /**
     * Reports success with the same dialog as an existing subscription, so the user is offered to
     * open the app.
     */
    fun registerPromoSuccess() {
        progressBar.visibility = ProgressBar.INVISIBLE
        hasActiveMegogoSubscription(
            getString(R.string.register_promo_success),
            getString(R.string.register_promo_success_message)
        )
    }

    /**
     * Reuses the unavailable notice with an error title, so dismissing it also ends the fragment.
     */
    fun invalidCustomPhone() {
        promoPreviewUnavailable(
            getString(R.string.error),
            getString(R.string.invalid_custom_phone),
        )
    }
}
