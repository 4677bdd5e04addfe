/*
 * Checks the personal account screen reached from the menu. The test stores a notification history
 * in shared preferences before login, opens the menu and then the account. It reads the user
 * fields that come from the test server, then moves between the information and notifications tabs
 * with dpad keys. It closes the account with back and expects its page fragments to be removed
 * with it. close(main) ends the activity at the end.
 */
package com.symelia.ott.personalaccount

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.symelia.ott.Bus
import com.symelia.ott.Config
import com.symelia.ott.R
import com.symelia.ott.events.ShowMenuEvent
import com.symelia.ott.close
import com.symelia.ott.loginAndStartMain
import com.symelia.ott.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PersonalAccountTest {

    /**
     * Reads a view's text as a String; it throws if the id is not in the current layout.
     */
    private fun text(main: android.app.Activity, id: Int) = main.findViewById<TextView>(id).text.toString()

    @Test
    fun menuOpensPersonalAccountWithUserAndStoredNotifications() {
        // History stored by an earlier run of the push service.
        RuntimeEnvironment.getApplication().getSharedPreferences("notifications", Context.MODE_PRIVATE).edit()
            .putString("notifications", """[{"title":"Maintenance","body":"Tonight 2-4"}]""").commit()
        val main = loginAndStartMain()
        // The wait makes sure the user has arrived before any account field is read.
        waitUntil("the user from the server") { Config.Values.user != null }

        Bus.post(ShowMenuEvent())
        waitUntil("the menu") { main.findViewById<View>(R.id.close) != null }
        main.findViewById<View>(R.id.close).performClick()
        main.findViewById<View>(R.id.privateOffice).performClick()
        waitUntil("the information tab") { main.findViewById<TextView>(R.id.textViewFio) != null }
        assertEquals("1001", text(main, R.id.textViewPersonalAccount))
        assertEquals("125.5 uah", text(main, R.id.textViewBalance))
        assertEquals("Koval Olena Petrivna", text(main, R.id.textViewFio))
        assertEquals("380501234567", text(main, R.id.textViewPhone))
        assertEquals("olena@example.com", text(main, R.id.textViewEmail))

        val pager = main.findViewById<ViewPager2>(R.id.personalViewPager)
        val tabs = main.findViewById<TabLayout>(R.id.personalTabLayout)
        // Only a down event is sent. The wait ends once the notifications list has bound its one
        // stored entry.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        waitUntil("the notifications tab") { main.findViewById<RecyclerView>(R.id.notificationRecycler)?.childCount == 1 }
        assertEquals(1, tabs.selectedTabPosition)
        assertEquals("Maintenance", text(main, R.id.notificationTitle))
        // The switch back to the information page is checked at once, with no wait.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals(0, pager.currentItem)

        main.onBackPressed()
        waitUntil("the account to close") { main.findViewById<View>(R.id.personalViewPager) == null }
        // Its pages go with it.
        assertEquals(0, main.supportFragmentManager.fragments.count { it is PersonalInformationFragment || it is PersonalNotifications })
        close(main)
    }
}
