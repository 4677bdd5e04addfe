/*
 * Checks that the application starts under Robolectric: its database answers, and SplashActivity
 * inflates a layout with its frame, progress bar and wait text.
 */
package com.symelia.ott

import android.view.View
import com.symelia.ott.splash.SplashActivity
import com.symelia.ott.utils.data_base.DatabaseProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appOpensDatabaseAndSplashShowsItsLayout() {
        // The first access starts the stub server and sets ott.server before Config is read.
        TestServer.server
        // App.onCreate has run: the database answers.
        DatabaseProvider.favoritesDatabase.clear()
        assertEquals(emptySet<Int>(), DatabaseProvider.epgDatabase.getAvailableChannelIds())

        // setup runs create, start and resume, so the content view is set before the view lookups.
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<View>(R.id.mainframe))
        assertNotNull(activity.findViewById<View>(R.id.loadingProgress))
        assertNotNull(activity.findViewById<View>(R.id.textWaitForConnection))
    }
}
