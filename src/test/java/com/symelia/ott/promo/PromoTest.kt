/*
 * Tests the promo flow reached from the menu, which runs through a chain of dialogs. openPromo
 * opens the menu only when the promo entry is not already on screen. dialog waits for the newest
 * showing dialog that meets a condition, and the other helpers find the phones list, the new phone
 * form and the result messages by their views or message text. One test adds phones and registers
 * them for the default login. The other logs in with a subscribed account, then switches the
 * device to another account by a direct server request and opens promo again.
 */
package com.symelia.ott.promo

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.symelia.ott.Bus
import com.symelia.ott.Config
import com.symelia.ott.R
import com.symelia.ott.events.ShowMenuEvent
import com.symelia.ott.network.Network
import com.symelia.ott.close
import com.symelia.ott.loginAndStartMain
import com.symelia.ott.settings.Settings
import com.symelia.ott.utils.Helper
import com.symelia.ott.waitUntil
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PromoTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun openPromo(main: Activity) {
        // The entry may still be on screen from an earlier opening, so the menu is opened only
        // when it is missing.
        if (main.findViewById<View>(R.id.megogo) == null) {
            Bus.post(ShowMenuEvent())
            waitUntil("the menu") { main.findViewById<View>(R.id.close) != null }
            main.findViewById<View>(R.id.close).performClick()
        }
        main.findViewById<View>(R.id.megogo).performClick()
    }

    private fun dialog(what: String, condition: (Dialog) -> Boolean): Dialog {
        var shown: Dialog? = null
        waitUntil(what) {
            // Takes the last matching dialog among all dialogs ever shown, skipping those already
            // dismissed.
            shown = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && condition(it) }
            shown != null
        }
        return shown!!
    }

    /**
     * Matches by prefix, since the message text may go on after the string resource.
     */
    private fun message(what: String, id: Int) = dialog(what) { it.findViewById<TextView>(android.R.id.message)?.text?.startsWith(app.getString(id)) == true }

    /** Types a number into the new phone form, opening it from the phones list unless it is still open. */
    private fun addPhone(number: String): TextInputLayout {
        // A refused number leaves the form open, so the next call types into it again instead of
        // opening it from the phones list.
        if (ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<View>(R.id.promo_add_numer_add) != null }) {
            dialog("the phones") { it.findViewById<View>(R.id.promo_add_number) != null }.findViewById<View>(R.id.promo_add_number).performClick()
        }
        val add = dialog("the new phone form") { it.findViewById<View>(R.id.promo_add_numer_add) != null }
        val field = add.findViewById<TextInputLayout>(R.id.promo_add_phone_text_layout)
        field.editText!!.setText(number)
        add.findViewById<View>(R.id.promo_add_numer_add).performClick()
        // Idles so the add click is handled before the caller reads the field's error or the list.
        shadowOf(Looper.getMainLooper()).idle()
        return field
    }

    private fun register() = dialog("the phones") { it.findViewById<View>(R.id.promo_ok) != null }.findViewById<View>(R.id.promo_ok).performClick()

    private fun phones() = dialog("the phones") { it.findViewById<View>(R.id.promo_phones_list_view) != null }
        .findViewById<ListView>(R.id.promo_phones_list_view)

    @Test
    fun promoRefusesAnInvalidAddedPhoneAndRegistersAListedOne() {
        val main = loginAndStartMain()
        openPromo(main)
        val list = phones()
        // Listed numbers arrive partly hidden, with ??? in place of the middle digits.
        assertEquals(listOf("050???4567", "067???2233"), (0 until list.count).map { list.getItemAtPosition(it) })
        // Six digits fail the form's own check, and the error is set on the layout.
        assertEquals(app.getString(R.string.invalid_phone_format), addPhone("093111").error)

        // Ten characters pass the form, and the server refuses what is not a phone.
        addPhone("09311x2233")
        // An accepted number is added to the list and becomes the checked item to register.
        assertEquals("09311x2233", list.getItemAtPosition(list.checkedItemPosition))
        register()
        (message("the invalid phone", R.string.invalid_custom_phone) as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // A listed number is hidden in part, so it is registered by its place in the list.
        openPromo(main)
        // Clicks the second item through the list view, as a tap would, so the checked position
        // moves to it.
        phones().run { performItemClick(this, 1, getItemIdAtPosition(1)) }
        register()
        message("the success", R.string.register_promo_success_message)
        close(main)
    }

    /** Logs this device in to an account by the server's own request, as the login form does. */
    private fun useAccount(account: String, password: String) {
        // Posts the device id, the account and the encoded password. The reply is read as JSON,
        // and its mtoken becomes Settings.miniToken before the full token is reset.
        val form = FormBody.Builder().add("action", "jadddevice").add("authmac", Helper.getUniqueDeviceID(app))
            .add("userid", account).add("userpwd", Helper.encodePassword(password)).build()
        val reply = Network.okHttpClient.newCall(Request.Builder().url(Config.Api.SERVER_ADDRESS_NEW).post(form).build()).execute()
        Settings.miniToken = JSONObject(reply.body()!!.string()).getString("mtoken")
        Helper.resetFullToken()
    }

    @Test
    fun activeSubscriptionOffersPartnerAppAndUsedPromoShowsSupportPhones() {
        // Account 1003 is expected to have an active subscription, so promo shows the open-in-app
        // message instead of the phones.
        val main = loginAndStartMain("1003", "Movie2024")
        openPromo(main)
        (message("the subscription", R.string.open_in_megogo) as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The partner app is not installed here, so its store page opens.
        shadowOf(Looper.getMainLooper()).idle()
        // With the partner app missing, the positive button opens the store page for the package
        // name taken from resources.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getString(R.string.app_megogo),
            shadowOf(app).nextStartedActivity.dataString)

        useAccount("1002", "1002")
        openPromo(main)
        // For account 1002 the message starts with the callback string and contains the support
        // phone.
        val used = message("the used promo", R.string.callback).findViewById<TextView>(android.R.id.message).text
        assertTrue(used.contains(app.getString(R.string.tel1)))
        close(main)
    }
}
