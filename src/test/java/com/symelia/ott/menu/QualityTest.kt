/*
 * Checks the quality icon of the stream controls and the quality dialog it opens. The test waits
 * for the icon to show the bitmap that ResourceKeeper gives for a bitrate. It then taps the icon
 * to open the QualitySelectionHelper fragment, found by its tag, picks a button and confirms. The
 * choice shows up in the icon and in Settings.bitrate, and the first button hands the choice back
 * to the player.
 */
package com.symelia.ott.menu

import android.graphics.drawable.BitmapDrawable
import android.util.Pair
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.symelia.ott.R
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.events.ShowControlsEvent
import com.symelia.ott.main.MainActivity
import com.symelia.ott.player.QualitySelectionHelper
import com.symelia.ott.settings.Settings
import com.symelia.ott.video.controls.StreamControlsFragment
import com.symelia.ott.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QualityTest {

    @After
    fun close() = closeMain()

    /**
     * Waits until the dialog fragment is resumed and has a view, then returns that view.
     */
    private fun MainActivity.qualityDialog() =
        shown { supportFragmentManager.findFragmentByTag("qualitySelectionHelper") as QualitySelectionHelper? }.requireView()

    @Test
    fun theIconFollowsTheStreamAndTheDialogAppliesAVariant() {
        val main = startMain()
        post(ShowControlsEvent())
        val icon = main.controls<StreamControlsFragment>().requireView().findViewById<ImageView>(R.id.qualityIcon)
        // Compares bitmaps by identity, so this holds only when the icon uses the very bitmap
        // ResourceKeeper hands out for that bitrate.
        fun shows(bitrate: Int) = (icon.drawable as? BitmapDrawable)?.bitmap === ResourceKeeper.getQualityIcon(bitrate)
        waitUntil("the icon of the best variant") { shows(2192000) }

        icon.tap()
        val dialog = main.qualityDialog()
        val buttons = dialog.findViewById<LinearLayout>(R.id.container)
        assertEquals(3, buttons.childCount)
        // The first button carries no variant pair and the other two carry their variant as a Pair
        // tag. Tapping child 1 picks the (0, 0) variant, which then shows as 960000 in both the
        // icon and Settings.bitrate.
        assertEquals(listOf(Pair.create(0, 0), Pair.create(0, 1)), (1..2).map { buttons.getChildAt(it).tag })
        buttons.getChildAt(1).tap()
        dialog.findViewById<TextView>(R.id.positive).tap()
        waitUntil("the icon of the chosen variant") { shows(960000) }
        assertEquals(960000, Settings.bitrate)

        // The first button leaves the choice to the player again: the best variant.
        icon.tap()
        main.qualityDialog().run {
            findViewById<LinearLayout>(R.id.container).getChildAt(0).tap()
            findViewById<View>(R.id.positive).tap()
        }
        waitUntil("the icon of the best variant again") { shows(2192000) }
    }
}
