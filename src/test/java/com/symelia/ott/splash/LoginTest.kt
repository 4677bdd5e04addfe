package com.symelia.ott.splash

import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.symelia.ott.R
import com.symelia.ott.TestServer
import com.symelia.ott.utils.Helper
import com.symelia.ott.confirmDialog
import com.symelia.ott.waitUntil
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.util.concurrent.FutureTask

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Test
    fun loginFormRefusesWhatTheCodeChecksAndShowsTheServersRefusal() {
        val splash = splashAtLogin()
        val incorrect = splash.getString(R.string.msg_incorrect_data)
        splash.logIn("10a1", "Secret123")
        assertEquals(incorrect, confirmDialog("the non-digit account refused"))
        splash.logIn("1001", "")
        assertEquals(incorrect, confirmDialog("the empty password refused"))
        // The digits check lets an empty account through, so the server refuses it.
        splash.logIn("", "Secret123")
        assertEquals("Wrong account number or password.", confirmDialog("the server's refusal"))
        splash.logIn("1001", "Wrong123")
        assertEquals("Wrong account number or password.", confirmDialog("the server's refusal"))
    }

    @Test
    fun newSubscriberRegistersThenChangesTheDefaultPassword() {
        val splash = splashAtRegistration()
        // A phone number that no earlier registration used.
        val answer = splash.register("380" + (100000000 + System.nanoTime() % 900000000))
        val account = Regex("Account (\\d+)").find(answer)!!.groupValues[1]

        // A new account's password is its number: logging in with it leads to the reset screen.
        splash.logIn(account, account)
        waitUntil("the reset-password screen") { splash.findViewById<View>(R.id.new_password_edit_text) != null }
        splash.setNewPassword("newpass123")
        assertEquals(splash.getString(R.string.requires_new_password), confirmDialog("the weak password refused"))
        // A space typed after the repeated password is not kept in it.
        splash.setNewPassword("NewPass123", "NewPass123 ")
        assertEquals(splash.getString(R.string.change_password_success), confirmDialog("the password changed"))

        // Back on the login form, the new password logs in.
        splash.logIn(account, "NewPass123")
        assertEquals("This device is now registered to account $account.", confirmDialog("the login message"))
    }

    @Test
    fun registrationChecksThePhone() {
        val splash = splashAtRegistration()
        val phone = splash.findViewById<EditText>(R.id.etPhoneNumber)
        phone.setText("0501234567")
        assertEquals("380", phone.text.toString())
        assertEquals(splash.getString(R.string.msg_incorrect_data), splash.register("38050123456"))
        assertEquals("This phone number is already registered.", splash.register("380501234567"))
    }

    @Test
    fun defaultPasswordLoginWhoseLogoutFailsShowsTheFailureAndUnlocksTheForm() {
        val splash = splashAtLogin()
        val logins = PausedExecutorService()
        ShadowPausedAsyncTask.overrideExecutor(logins)
        splash.logIn("1002", "1002")
        logins.runAll()
        // The login has its answer; the logout that follows it meets the server down.
        TestServer.restart {
            assertEquals(splash.getString(R.string.msg_check_internet_connection), confirmDialog("the connection message"))
        }
        assertTrue(splash.findViewById<View>(R.id.btnCommit).isClickable)
    }

    @Test
    fun leavingWhileALoginOrARegistrationIsSentLeavesTheFormUsableOnReturn() {
        val splash = splashAtLogin()
        ShadowPausedAsyncTask.overrideExecutor(PausedExecutorService())
        splash.logIn("1001", "Secret123")
        splash.leaveAndReturn()
        splash.findViewById<View>(R.id.btnRegistration).performClick()
        idle()
        splash.findViewById<EditText>(R.id.etPhoneNumber).setText("380501234567")
        splash.findViewById<EditText>(R.id.etName).setText("Taras")
        splash.findViewById<View>(R.id.btnCommit).performClick()
        splash.leaveAndReturn()
    }

    /** The request on its way is dropped when the screen stops; the form is usable on return. */
    private fun SplashActivity.leaveAndReturn() {
        val progress = ShadowDialog.getLatestDialog()
        InstrumentationRegistry.getInstrumentation().run { callActivityOnStop(this@leaveAndReturn); callActivityOnStart(this@leaveAndReturn) }
        assertFalse(progress.isShowing)
        assertTrue(findViewById<View>(R.id.btnCommit).isClickable)
    }

    private fun splashAtRegistration() = splashAtLogin().also {
        it.findViewById<View>(R.id.btnRegistration).performClick()
        idle()
    }

    private fun SplashActivity.register(phone: String): String {
        findViewById<EditText>(R.id.etPhoneNumber).setText(phone)
        findViewById<EditText>(R.id.etName).setText("Taras")
        findViewById<View>(R.id.btnCommit).performClick()
        return confirmDialog("the registration answer")
    }

    private fun SplashActivity.setNewPassword(password: String, repeat: String = password) {
        findViewById<EditText>(R.id.new_password_edit_text).setText(password)
        findViewById<EditText>(R.id.repeat_password_edit_text).setText(repeat)
        findViewById<View>(R.id.change_password).performClick()
    }
}

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Starts the splash screen as a new process would (no token cached from an earlier test), meets
 * the 401 for its default token and comes to the login form.
 */
internal fun splashAtLogin(): SplashActivity {
    TestServer.server
    // A load that an earlier test left running ends first, so that it can't cache its token again.
    FutureTask<Unit> {}.also { AsyncTask.SERIAL_EXECUTOR.execute(it) }.get()
    Helper.resetFullToken()
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    confirmDialog("the 401 message")
    return splash
}

internal fun SplashActivity.logIn(account: String, password: String) {
    findViewById<EditText>(R.id.etPersonalAccount).setText(account)
    findViewById<EditText>(R.id.etPassword).setText(password)
    findViewById<View>(R.id.btnCommit).performClick()
}
