/*
 * Drives MainActivity as a user would, after a real login against the stub server in startMain.
 * Keys go through dispatchKeyEvent, taps and swipes go through the video view's touch handling,
 * and buttons are clicked. Results are read from the fragment containers, VideoPresenter.State,
 * ScreenState, Settings and general_prefs. The stub channel list is 101 to 104 in that order, and
 * the channel-switching numbers below rely on it.
 */
package com.symelia.ott.main

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.symelia.ott.Bus
import com.symelia.ott.Config.Values
import com.symelia.ott.DeviceSettings
import com.symelia.ott.R
import com.symelia.ott.ScreenState
import com.symelia.ott.close
import com.symelia.ott.loginAndStartMain
import com.symelia.ott.events.PlayEvent
import com.symelia.ott.menu.MenuFragment
import com.symelia.ott.menu.TVMenuFragment
import com.symelia.ott.menu.television.TVListFragment
import com.symelia.ott.player.AspectRatio
import com.symelia.ott.settings.Settings
import com.symelia.ott.splash.SplashActivity
import com.symelia.ott.utils.data_base.DatabaseProvider
import com.symelia.ott.video.VideoFragment
import com.symelia.ott.video.VideoPresenter
import com.symelia.ott.video.controls.CatchupControlsFragment
import com.symelia.ott.video.controls.StreamControlsFragment
import com.symelia.ott.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The main screen, started as the app starts it: its jobs, keys and gestures. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * A test may replace it with a rebuilt activity; stopMain then closes the new one.
     */
    private lateinit var main: MainActivity

    @Before
    fun startMain() { main = loginAndStartMain() }

    /**
     * Skips the close when startMain failed before assigning main.
     */
    @After
    fun stopMain() { if (::main.isInitialized) close(main) }

    /**
     * Runs the main-looper tasks that are due now, such as the fragment transactions MainActivity
     * commits and the results loaders post.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun video() = main.supportFragmentManager.findFragmentById(R.id.videoContainer) as VideoFragment
    /**
     * Null while the menu is closed, because MainActivity removes the fragment rather than hiding
     * it.
     */
    private fun menu() = main.supportFragmentManager.findFragmentById(R.id.menuFrame) as MenuFragment?
    private fun controls(): Fragment? = video().childFragmentManager.findFragmentById(R.id.controlsContainer)
    private fun channelId() = VideoPresenter.State.currentChannel.id
    /**
     * Searches the whole activity, so it also finds views of the screens laid over the video.
     */
    private fun <T : View> find(id: Int): T = main.findViewById(id)

    /** The number of variants the player read from the playlist of what it plays. */
    private fun variants() = VideoPresenter.player.currentPlayer?.currentTrackGroups?.takeIf { it.length > 0 }?.get(0)?.length ?: 0

    /**
     * Each key goes down and then up through MainActivity.dispatchKeyEvent, so the video-first
     * routing and the consumed-release rule both apply. The idle after each key lets its
     * transactions land before the next key.
     */
    private fun press(vararg codes: Int) = codes.forEach {
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        idle()
    }

    /** A touch on the video from one point to another; with a hold, the finger rests before it moves. */
    private fun gesture(x0: Float, y0: Float, x1: Float = x0, y1: Float = y0, holdMs: Long = 0) {
        val view = video().requireView()
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
        if (holdMs > 0) {
            Thread.sleep(holdMs)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_MOVE, x1, y1, 0))
        }
        // Without a hold, the touch lasts 50 ms, so a move from (x0, y0) to (x1, y1) arrives as a
        // quick swipe; with equal points it is a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs + 50, MotionEvent.ACTION_UP, x1, y1, 0))
        idle()
    }

    /** Clicks the row of a list in the menu that shows the given text. */
    private fun clickRow(text: String) {
        val list = menu()!!.requireView().findViewById<RecyclerView>(R.id.mainList)
        // RecyclerView binds rows only during layout, so without this measure and layout
        // childCount would be 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 800, 2000)
        // first throws when no bound row shows the text, which fails the test. A row may show the
        // text either in name or in channelName.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { row ->
            row.findViewById<TextView>(R.id.name)?.text == text || row.findViewById<TextView>(R.id.channelName)?.text == text
        }
        row.performClick()
        idle()
    }

    private val audio get() = main.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * The test's numbers take 15 steps as the maximum of this stream.
     */
    private val volume get() = audio.getStreamVolume(AudioManager.STREAM_MUSIC)

    /**
     * The centre key opens the menu. The click on its close view then shows the ratio, settings,
     * privateOffice and exit buttons that the tests below click.
     */
    private fun openMainMenu() {
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        find<View>(R.id.close).performClick()
        idle()
    }

    @Test
    fun liveChannelPlaysWithItsControls() {
        // After login, the first channel of the list, 101, plays.
        assertEquals(101, channelId())
        waitUntil("the player to read the channel's playlist") { variants() == 2 }
        assertTrue(controls() is StreamControlsFragment)
        waitUntil("the programme now and next") { find<View>(R.id.nextProgram).visibility == View.VISIBLE }
        assertEquals("Symelia News", find<TextView>(R.id.channelName).text)
        // The number is the channel's place in the list, followed by a dot and a space.
        assertEquals("1. ", find<TextView>(R.id.channelNumber).text.toString())
        assertNotNull(find<ImageView>(R.id.channelIcon).drawable)
        val now = VideoPresenter.State.currentChannel.epg.currentTVProgram!!
        // The current programme shows its start time and title, separated by one space.
        assertEquals(now.stringOfTimeStart + " " + now.title, find<TextView>(R.id.currentProgram).text.toString())
        assertEquals(View.VISIBLE, find<View>(R.id.progress).visibility)
    }

    @Test
    fun menuOpensAndClosesByTapCentreKeyAndBackAndShowsTheTime() {
        // A tap on the video opens the menu, and the same tap below closes it.
        gesture(100f, 100f)
        assertTrue(menu() != null && ScreenState.isMenuScreenVisible)
        val clock = menu()!!.requireView().findViewById<TextView>(R.id.clock)
        waitUntil("the clock") { clock.text.isNotEmpty() }
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        // The minute may turn between the clock's update and this check, so the previous minute is
        // accepted too.
        assertTrue(clock.text in listOf(format.format(Date()), format.format(Date(System.currentTimeMillis() - 60000))))
        gesture(100f, 100f)
        assertTrue(menu() == null && !ScreenState.isMenuScreenVisible)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertNotNull(menu())
        // With the menu open, no focused view takes the centre key here, so it goes to the video,
        // which closes the menu.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertNull(menu())
        // With the menu open, back closes it and the activity stays. With nothing open, the next
        // back finishes the activity.
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK)
        assertTrue(menu() == null && !main.isFinishing)
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(main.isFinishing)
    }

    @Test
    fun genreBrowsingPlaysAChannelThatIsRemembered() {
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        find<View>(R.id.allChannels).performClick()
        idle()
        // A genre row first, then a channel row in that genre.
        clickRow("Entertainment")
        clickRow("Symelia Cinema HD")
        assertEquals(102, channelId())
        assertNull(menu())
        waitUntil("the player to read the HD playlist") { variants() == 3 }
        close(main)
        // onStop saved Settings, so the chosen channel reached the preferences.
        assertEquals(102, main.getSharedPreferences("general_prefs", 0).getInt("last_played_channel_id", 0))
        // The player notification opens the main screen again in the same process.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // ResourceKeeper still holds the playlist in this process, so onCreate does not send the
        // user back to the splash screen, and the last played channel plays again.
        assertEquals(102, channelId())
    }

    @Test
    @Config(qualifiers = "dpad")
    fun onATvBoxTheTvMenuAndListTakeTheCentreKey() {
        // The test expects the dpad qualifier to give TVMenuFragment, which MainActivity picks
        // when DeviceSettings.isTVBox holds.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(menu() is TVMenuFragment)
        assertTrue(find<View>(R.id.allChannels).isFocused)
        // With a screen open, the centre key goes to the focused allChannels view first. That view
        // takes the key and opens the list as the menu's only child, so the video never sees it.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(menu()!!.childFragmentManager.fragments.single() is TVListFragment)
        clickRow("Radio")
        clickRow("Symelia FM")
        assertEquals(104, channelId())
        assertNull(menu())
        assertEquals(View.VISIBLE, find<View>(R.id.radioBackground).visibility)
    }

    @Test
    fun ratioButtonCyclesTheChannelsRatioWhichIsSavedAndAppliedWhenItPlays() {
        val layout = video().requireView().findViewById<View>(R.id.aspectRatioLayout)
        // Measures the layout in an exact 1000 by 1000 box, so its height shows the ratio that was
        // applied.
        fun height(): Int {
            val exactly = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)
            layout.measure(exactly, exactly)
            return layout.measuredHeight
        }
        openMainMenu()
        find<View>(R.id.ratio).performClick()
        assertEquals(AspectRatio.RATIO_16x9, VideoPresenter.State.currentChannel.aspectRatio)
        // 16:9 across a width of 1000 gives 1000 × 9 / 16 = 562.5, which is measured as 563.
        assertEquals(563, height())
        find<View>(R.id.ratio).performClick()
        assertEquals(750, height())
        // The ratio is saved per channel, under id 101.
        assertEquals(AspectRatio.RATIO_4x3, DatabaseProvider.channelSettingsDatabase.load()[101])
        // Back closes the menu, then up switches to channel 102, whose layout fills the whole 1000
        // height.
        press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(1000, height())
        // Channels switch at most once a second, so without this wait the next key would be
        // ignored.
        Thread.sleep(1000)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // Back on 101, its saved 4:3 applies again: 1000 × 3 / 4 = 750.
        assertEquals(750, height())
        openMainMenu()
        repeat(3) { find<View>(R.id.ratio).performClick() }
        // Three more clicks on from 4:3 reach RATIO_AUTO.
        assertEquals(AspectRatio.RATIO_AUTO, VideoPresenter.State.currentChannel.aspectRatio)
    }

    @Test
    fun settingsSaveOrDiscardTheDefaultQuality() {
        openMainMenu()
        find<View>(R.id.settings).performClick()
        idle()
        assertTrue(ScreenState.isSettingsScreenVisible)
        find<View>(R.id.btnHD).performClick()
        assertEquals(R.drawable.bg_selected, shadowOf(find<View>(R.id.btnHD).background).createdFromResId)
        find<View>(R.id.saveAndExit).performClick()
        idle()
        // Save and exit writes the bitrate to general_prefs at once.
        assertEquals(Settings.BITRATE_HD, main.getSharedPreferences("general_prefs", 0).getInt("bitrate", 0))
        assertTrue(settings() == null && !ScreenState.isSettingsScreenVisible)
        // The menu stays open under the settings screen, so its settings button can be clicked
        // again.
        find<View>(R.id.settings).performClick()
        idle()
        find<View>(R.id.btnLow).performClick()
        find<View>(R.id.exitWithoutSave).performClick()
        idle()
        // Exit without save drops the low choice, and the saved HD bitrate stays.
        assertEquals(Settings.BITRATE_HD, Settings.bitrate)
        assertNull(settings())
    }

    private fun settings() = main.supportFragmentManager.findFragmentById(R.id.settingsFrame)

    @Test
    fun floatingPlayerSwitchAsksForTheOverlayPermissionAndIsOnOnceGranted() {
        openMainMenu()
        find<View>(R.id.settings).performClick()
        idle()
        find<Switch>(R.id.settingsOverlaySwitch).performClick()
        idle()
        // The switch stays off until the permission is granted.
        assertFalse(find<Switch>(R.id.settingsOverlaySwitch).isChecked)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(25, request.requestCode)
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        ShadowSettings.setCanDrawOverlays(true)
        // A cancelled result still turns the setting on, because onActivityResult reads the grant
        // from canDrawOverlays and ignores the result code.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(Settings.showOverlay)
        // The settings screen was added anew, so the switch found here is the new one, and it
        // shows the setting.
        assertTrue(find<Switch>(R.id.settingsOverlaySwitch).isChecked)
    }

    @Test
    fun leavingSettingsWithoutALoginGoesBackToTheSplashScreen() {
        openMainMenu()
        find<View>(R.id.settings).performClick()
        idle()
        // A missing mini token stands for no login.
        Settings.miniToken = null
        find<View>(R.id.exitWithoutSave).performClick()
        idle()
        assertTrue(main.isFinishing)
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun personalAccountWithoutAUserTakesTheDpadAndBackClosesItFirst() {
        // The user load started in onCreate arrives later. Waiting for it first keeps that load
        // from undoing the null set next.
        waitUntil("the user's data") { Values.user != null }
        Values.user = null
        openMainMenu()
        find<View>(R.id.privateOffice).performClick()
        idle()
        assertTrue(ScreenState.isPersonalAccountVisible)
        // With the personal account open, right goes to it and not to the video. Back then closes
        // it and leaves the menu under it open.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BACK)
        assertNull(main.supportFragmentManager.findFragmentById(R.id.personalAccountFrame))
        assertNotNull(menu())
    }

    /**
     * Opens the exit dialog from the main menu and returns it unanswered.
     */
    private fun exitDialog(): android.app.AlertDialog {
        openMainMenu()
        find<View>(R.id.exit).performClick()
        idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun exitDialogYesClosesTheApp() {
        exitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(main.isFinishing && VideoPresenter.playerExit)
    }

    @Test
    fun exitDialogChangeAccountLogsOutToTheSplashScreen() {
        // The negative button changes the account. The logout finishes in the background, so the
        // test waits for the splash screen to start.
        exitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil("the splash screen") { shadowOf(main).nextStartedActivity?.component?.className == SplashActivity::class.java.name }
        assertNull(Settings.miniToken)
        assertTrue(main.isFinishing)
    }

    @Test
    fun digitsTypeAChannelNumberAndSwitchToIt() {
        // A number never starts with 0, and 9 is past the list.
        press(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_9)
        assertEquals(101, channelId())
        // 4 is the fourth channel of the list, 104.
        press(KeyEvent.KEYCODE_4)
        assertEquals(104, channelId())
        // The channel is kept in Settings at once; it reaches the preferences only when onStop
        // saves.
        assertEquals(104, Settings.lastPlayedChannelId)
        assertEquals("Symelia FM", find<TextView>(R.id.channelName).text)
        // A radio channel shows its poster.
        assertEquals(View.VISIBLE, find<View>(R.id.radioBackground).visibility)
    }

    @Test
    fun volumeKeysAndLeftRightChangeTheVolumeWithTheIndicator() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        press(KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals(6, volume)
        assertEquals(View.VISIBLE, find<View>(R.id.volume).visibility)
        // The bar shows a percentage of the 15 steps: 6 × 100 / 15 = 40.
        assertEquals(6 * 100 / 15, find<ProgressBar>(R.id.volume).progress)
        // Volume down takes 6 to 5, and left takes 5 to 4: left and right change the volume by one
        // step, like the volume keys.
        press(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(4, volume)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(5, volume)
        press(KeyEvent.KEYCODE_VOLUME_MUTE)
        assertEquals(0, volume)
        assertEquals("", find<TextView>(R.id.infoText).text.toString())
        // A second mute restores the volume from before, 5.
        press(KeyEvent.KEYCODE_VOLUME_MUTE)
        assertEquals(5, volume)
    }

    @Test
    fun upDownAndNextPreviousSwitchChannelsAtMostOncePerSecond() {
        // Up goes to the next channel in the list, from 101 to 102.
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(102, channelId())
        // Within a second of the last switch, down is ignored.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(102, channelId())
        Thread.sleep(1000)
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertEquals(101, channelId())
        Thread.sleep(1000)
        // Down from the first channel wraps to the last one, 104.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(104, channelId())
    }

    @Test
    fun centreTogglesTheControlsOfACatchUpProgramme() {
        val channel = VideoPresenter.State.currentChannel
        // Catch-up needs a programme that has ended, so the guide must have loaded first.
        waitUntil("the programme guide") { channel.epg.tvPrograms.any { it.isCompleted } }
        channel.enableCatchUp(channel.epg.tvPrograms.first { it.isCompleted })
        Bus.post(PlayEvent(channel, VideoPresenter.State.currentChannelsList, VideoPresenter.State.playlist))
        // The first centre key hides the controls that the new play showed. With catch-up, the
        // centre key toggles the controls and does not open the menu.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertNull(controls())
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(controls() is CatchupControlsFragment)
        assertNull(menu())
        // Closed again before their name starts its marquee a second later.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertNull(controls())
    }

    @Test
    fun flingsShowAndHideTheControlsAndSwitchChannels() {
        // A swipe down hides the controls, and a swipe up shows them again.
        gesture(160f, 100f, 160f, 300f)
        assertNull(controls())
        gesture(160f, 300f, 160f, 100f)
        assertTrue(controls() is StreamControlsFragment)
        // A 250 px swipe left switches to the next channel. After the one-second wait, a swipe
        // right switches back.
        gesture(300f, 200f, 50f, 200f)
        assertEquals(102, channelId())
        Thread.sleep(1000)
        gesture(50f, 200f, 300f, 200f)
        assertEquals(101, channelId())
    }

    @Test
    fun holdAndDragSetsTheVolumeOnTheRightAndTheBrightnessOnTheLeft() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        // A drag over 45% of the screen height covers the whole range of a setting.
        val span = DeviceSettings.screenHeight * 0.45f
        // Up by a quarter of the span: a quarter of the 15 steps more.
        gesture(300f, 200f, 300f, 200f - span / 4, holdMs = 350)
        // 5 + 15 / 4 = 8.75, which the test expects to end at 8.
        assertEquals(8, volume)
        assertEquals(8 * 100 / 15, find<ProgressBar>(R.id.volume).progress)
        // The value stays, but the indicator is gone again by the end of the touch.
        assertEquals(View.GONE, find<View>(R.id.volume).visibility)
        // Down by half the span from full brightness (0.99 at most).
        gesture(50f, 100f, 50f, 100f + span / 2, holdMs = 350)
        // 0.99 − 0.5 = 0.49, which is set on the window and kept in Settings.
        assertEquals(0.49f, main.window.attributes.screenBrightness, 0.01f)
        assertEquals(0.49f, Settings.brightness, 0.01f)
        // A quick touch is no drag: the volume stays.
        gesture(300f, 200f, 300f, 100f)
        assertEquals(8, volume)
    }
}
