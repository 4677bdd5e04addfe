/*
 * Runs the sign-in screen. A tap on the commit button checks that the account field holds only
 * digits and that the password is not empty. It then locks the form, shows a progress dialog and
 * starts an AuthorizationLoader, which reports back through the four callback overrides here. Each
 * override unlocks the form and closes the dialog before showing a message, except success with
 * equal account and password, which first posts a device-removal request through unlogin and only
 * then releases the form and notifies the host.
 */
package com.symelia.ott.splash

import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.symelia.ott.Config
import com.symelia.ott.R
import com.symelia.ott.base.BaseFragment
import com.symelia.ott.settings.Settings
import com.symelia.ott.utils.Helper
import java.io.IOException
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class AuthorizationFragment : BaseFragment(), AuthorizationLoader.AuthorizationCallback {

    companion object {

        /**
         * Kept in the companion, so the trimmed account from the latest attempt outlives this
         * fragment; it is set when the request starts, before any result, so a failed attempt also
         * overwrites it.
         */
        var lastClientIdLogin: String = ""
    }

    private var listener: AuthorizationCallback? = null
    private var authLoader: AuthorizationLoader? = null

    /**
     * The host activity receives results through these calls via listener; onCreate calls
     * fatalError when the host does not implement this interface.
     */
    interface AuthorizationCallback {
        fun onAuthorizationSuccessful()
        fun onSameLoginData()
        fun onRegistrationRequest()
    }

    /**
     * Called by the loader with the server message and token. When account and password were equal
     * (sameLoginData), the form stays locked and the dialog open until unlogin's request finishes;
     * otherwise the token is stored and saved, the full token reset, and the host is told only
     * after the user dismisses the message dialog.
     */
    override fun onAuthorizationSuccessful(msg: String, miniToken: String) {
        if (sameLoginData) {
            // unlogin builds its request from the token passed in, not from Settings, so assigning
            // Settings.miniToken after the launch does not change what is sent.
            unlogin(miniToken)
            Settings.miniToken = miniToken
        } else {
            Settings.miniToken = miniToken
            Settings.save()
            Helper.resetFullToken()
            unlockInterface()
            closeProgressDialog()
            showDialog(msg) { listener?.onAuthorizationSuccessful() }
        }
    }

    override fun onAuthorizationFailed(msg: String) {
        // The loader's message is compared with the resource text; a match is replaced by the
        // dialog-specific wording, and any other text is shown as it came.
        val errorMessage = if (msg == view?.resources?.getString(R.string.service_not_connected)) {
            view?.resources?.getString(R.string.service_not_connected_dialog).toString()
        } else {
            msg
        }

        unlockInterface()
        closeProgressDialog()
        showDialog(errorMessage)
    }

    override fun onServerUnavailable() {
        unlockInterface()
        closeProgressDialog()
        showDialog(getString(R.string.msg_check_internet_connection))
    }

    override fun onConnectionRejected() {
        unlockInterface()
        closeProgressDialog()
        showDialog(getString(R.string.msg_only_in_format_network))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activity = activity

        // listener is only assigned when the host implements the interface, so every later
        // listener call depends on this check having passed.
        if (activity != null && activity is AuthorizationCallback) {
            listener = activity
        } else {
            fatalError()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_authorization, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        var textView = requireView().findViewById<TextView>(R.id.btnCommit)
        textView?.setOnClickListener {
            val editText = requireView().findViewById<EditText>(R.id.etPersonalAccount)
            // Both validation failures end in the same incorrect-data dialog, so the message does
            // not say which field was rejected.
            if (checkData(editText?.text.toString())) {
                val passwordEditText = requireView().findViewById<EditText>(R.id.etPassword)
                if (!TextUtils.isEmpty(passwordEditText?.text.toString())) {
                    lockInterface()
                    showProgressDialog(getString(R.string.wait))
                        context?.let {
                            val editText= requireView().findViewById<EditText>(R.id.etPersonalAccount)
                            lastClientIdLogin=editText?.text.toString().trim()
                            // The comparison uses trimmed text, so "123 " and "123" count as
                            // equal, while the loader below receives the untrimmed text of both
                            // fields.
                            sameLoginData =
                                requireView().findViewById<EditText>(R.id.etPersonalAccount)?.text.toString().trim() == requireView().findViewById<EditText>(R.id.etPassword)?.text.toString().trim()
                            // The fragment itself is passed as the callback, so the loader's
                            // results arrive in the overrides above.
                            authLoader = AuthorizationLoader(requireView().findViewById<EditText>(R.id.etPersonalAccount)?.text.toString(), requireView().findViewById<EditText>(R.id.etPassword)?.text.toString(), requireContext(), this@AuthorizationFragment)
                            authLoader?.execute()
                        }

                } else {
                    showDialog(getString(R.string.msg_incorrect_data))
                }
            } else {
                showDialog(getString(R.string.msg_incorrect_data))
            }
        }

        textView = requireView().findViewById(R.id.btnRegistration)
        textView?.setOnClickListener {
            // Registration stays reachable even while a request runs, since lockInterface leaves
            // this button untouched.
            listener?.onRegistrationRequest()
        }
        initFont()
    }

    /**
     * matches() needs the whole string to be digits: "12345" passes, "12a45" fails, and an empty
     * string passes as zero digits.
     */
    private fun checkData(personalAccount: String): Boolean {
        val pattern = Pattern.compile("\\d*")
        val matcher = pattern.matcher(personalAccount)
        return matcher.matches()
    }

    /**
     * Sizes each control as a multiple of the scaled font size from Settings: 1.2 for the inputs,
     * both buttons and the phone lines, 2.0 for tvText1 and 1.3 for tvText2.
     */
    private fun initFont() {
        Settings.scaledFontSize

        var editText = requireView().findViewById<EditText>(R.id.etPersonalAccount)
        editText?.setTextSize(Settings.getScaledFontSize(1.2f))

        editText = requireView().findViewById(R.id.etPassword)
        editText?.setTextSize(Settings.getScaledFontSize(1.2f))

        var textView = requireView().findViewById<TextView>(R.id.btnCommit)
        textView?.setTextSize(Settings.getScaledFontSize(1.2f))

        textView = requireView().findViewById(R.id.btnRegistration)
        textView?.setTextSize(Settings.getScaledFontSize(1.2f))

        textView = requireView().findViewById(R.id.tvText1)
        textView?.setTextSize(Settings.getScaledFontSize(2.0f))

        textView = requireView().findViewById(R.id.tvText2)
        textView?.setTextSize(Settings.getScaledFontSize(1.3))

        textView = requireView().findViewById(R.id.tvTelephon1)
        textView?.setTextSize(Settings.getScaledFontSize(1.2f))

        textView = requireView().findViewById(R.id.tvTelephon2)
        textView?.setTextSize(Settings.getScaledFontSize(1.2f))

        textView = requireView().findViewById(R.id.tvTelephon3)
        textView?.setTextSize(Settings.getScaledFontSize(1.2f))

        textView = requireView().findViewById(R.id.tvTelephon4)
        textView?.setTextSize(Settings.getScaledFontSize(1.2f))
    }

    override fun onStart() {
        super.onStart()
        // Focus goes to the commit button on each start rather than to an input field.
        var textView = requireView().findViewById<TextView>(R.id.btnCommit)
        textView?.requestFocus()
    }

    override fun onStop() {
        // Cancels an in-flight login when the fragment stops, so no callback arrives for a hidden
        // screen; as none will, the form is unlocked and the progress dialog closed here.
        if (authLoader?.status == AsyncTask.Status.RUNNING) { unlockInterface(); closeProgressDialog() }
        authLoader?.cancel(true)
        super.onStop()
    }

    /**
     * Disables both inputs and the commit button while a request runs, so values cannot change or
     * be submitted twice; unlockInterface reverses every step, and each result path calls it.
     */
    private fun lockInterface() {
        var editText = requireView().findViewById<EditText>(R.id.etPersonalAccount)
        editText?.isEnabled = false
        editText = requireView().findViewById(R.id.etPersonalAccount)
        editText?.isClickable = false

        editText = requireView().findViewById(R.id.etPassword)
        editText?.isEnabled = false

        editText = requireView().findViewById(R.id.etPassword)
        editText?.isClickable = false

        var textView = requireView().findViewById<TextView>(R.id.btnCommit)
        textView?.isClickable = false
    }

    private fun unlockInterface() {
        var editText = requireView().findViewById<EditText>(R.id.etPersonalAccount)
        editText?.isEnabled = true
        editText = requireView().findViewById(R.id.etPersonalAccount)
        editText?.isClickable = true

        editText = requireView().findViewById(R.id.etPassword)
        editText?.isEnabled = true

        editText = requireView().findViewById(R.id.etPassword)
        editText?.isClickable = true

        var textView = requireView().findViewById<TextView>(R.id.btnCommit)
        textView?.isClickable = true
    }

    /**
     * Holds the coroutine started by unlogin so onDetach can cancel it; the scope it runs in is
     * created on the spot and not otherwise tied to the fragment.
     */
    private var job: Job? = null
    private fun unlogin(miniToken: String) {

        // authmac joins the token and this device's ID with a dot, e.g. token "abc" and ID "d1"
        // give "abc.d1".
        val authmac = miniToken + "." + Helper.getUniqueDeviceID(requireContext())
        val okClient = OkHttpClient()
        val requestBody = FormBody.Builder()
            .add("action", "jdeldevice")
            .add("authmac", authmac)
            .build()

        val request = Request.Builder()
            .url(Config.Api.SERVER_ADDRESS_NEW)
            .post(requestBody)
            .build()


         // The response is closed but not inspected, so unloginSuccess runs on any HTTP status.
         // If execute throws, the failure is shown as onServerUnavailable, which unlocks the interface.
         job = CoroutineScope(Dispatchers.Default).launch {
            launch {
                                val done = async { try { okClient.newCall(request).execute().close(); true } catch (e: IOException) { false } }.await()
                                // The outcome is handed to the main dispatcher because both
                                // handlers change views and dialogs.
                                launch(Dispatchers.Main) { if (done) unloginSuccess() else onServerUnavailable() } } }
    }

    override fun onDetach() {
        job?.cancel()
        super.onDetach()
    }

    /**
     * Ends the equal-credentials path: the form is unlocked, the dialog closed, and the host told
     * through onSameLoginData instead of onAuthorizationSuccessful.
     */
    internal fun unloginSuccess() {
        unlockInterface()
        closeProgressDialog()
        listener?.onSameLoginData()
    }

    /**
     * Set on each submit from the field comparison and read when the success callback arrives to
     * choose its branch.
     */
    private var sameLoginData = false
}
