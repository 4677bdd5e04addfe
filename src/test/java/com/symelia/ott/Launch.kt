package com.symelia.ott

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README, "Run"): `mvn -B test -Dtest=Launch`. Robolectric is the host: the
 * stub server starts, SplashActivity starts as the launcher would start it, the account
 * (-Dlaunch.account, -Dlaunch.password; default 1001 / Secret123) is typed into the login form,
 * MainActivity starts from the intent the splash screen sent, and the texts it shows are printed.
 * Not named *Test, so the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val main = loginAndStartMain(System.getProperty("launch.account", "1001"), System.getProperty("launch.password", "Secret123"))
        // The screen runs for three seconds (the programme guide arrives meanwhile), then is read.
        val end = System.currentTimeMillis() + 3000
        waitUntil("the main screen to run") { System.currentTimeMillis() > end }
        println("The main screen shows:")
        printTexts(main.window.decorView)
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.isShown && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
