package com.symelia.ott.menu

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.squareup.picasso.PicassoProvider
import com.symelia.ott.Bus
import com.symelia.ott.PlayerMode
import com.symelia.ott.R
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.ScreenState
import com.symelia.ott.TestServer
import com.symelia.ott.events.Event
import com.symelia.ott.events.ShowMenuEvent
import com.symelia.ott.emptyBus
import com.symelia.ott.loginAndStartMain
import com.symelia.ott.main.MainActivity
import com.symelia.ott.menu.television.TelevisionState
import com.symelia.ott.splash.SplashActivity
import com.symelia.ott.video.VideoPresenter
import com.symelia.ott.waitUntil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the main screen as a new process would, from the splash screen, with the token that this
 * process keeps from an earlier login, else with a login. Robolectric keeps the app's objects
 * between tests, so the player mode and the browsed lists of an earlier test are reset; and it
 * does not create the app's content providers, so the test does it for Picasso's.
 */
fun startMain(): MainActivity {
    TestServer.server
    emptyBus()
    VideoPresenter.State.playerMode = PlayerMode.STREAM
    Robolectric.setupContentProvider(PicassoProvider::class.java, "com.symelia.ott.com.squareup.picasso")
    Robolectric.buildActivity(SplashActivity::class.java).setup()
    var intent: Intent? = null
    waitUntil("the main screen or the login") {
        intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        intent != null || ShadowDialog.getLatestDialog()?.isShowing == true
    }
    val main = if (intent != null) Robolectric.buildActivity(MainActivity::class.java, intent).setup().get() else {
        ShadowDialog.getLatestDialog().dismiss()
        loginAndStartMain()
    }
    TelevisionState.playlist = ResourceKeeper.generalPlaylist
    TelevisionState.currentChannelsList = ResourceKeeper.generalPlaylist[0]
    TelevisionState.selectedChannelsList = ResourceKeeper.generalPlaylist[0]
    started = main
    return main
}

private var started: MainActivity? = null

/** Opens the menu as a tap on the video does, and returns it once its view is there. */
fun MainActivity.openMenu(): MenuFragment {
    Bus.post(ShowMenuEvent())
    return shown { menu }
}

/** The menu if it is open. */
val MainActivity.menu get() = supportFragmentManager.findFragmentById(R.id.menuFrame) as MenuFragment?

val MainActivity.video get() = supportFragmentManager.findFragmentById(R.id.videoContainer)!!

/** The controls over the video, once shown. */
inline fun <reified T : Fragment> MainActivity.controls(): T =
    shown { video.childFragmentManager.fragments.filterIsInstance<T>().firstOrNull() }

/** The content screen of the menu (channels, mosaic, search, cinema, cameras), once shown. */
inline fun <reified T : Fragment> MenuFragment.content(): T =
    shown { childFragmentManager.fragments.filterIsInstance<T>().firstOrNull() }

fun <T : Fragment> shown(find: () -> T?): T {
    var found: T? = null
    waitUntil("a screen") { found = find()?.takeIf { it.isResumed && it.view != null }; found != null }
    return found!!
}

fun View.tap() {
    performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Lays the list out tall enough for all its rows, and returns the row at the position. */
fun RecyclerView.row(position: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1000, 100000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** The items of all rows. */
fun RecyclerView.tags() = (0 until adapter!!.itemCount).map { row(it).tag }

fun RecyclerView.tapRow(position: Int) = row(position).tap()

/** The row that shows the item (rows carry their item as tag). */
fun RecyclerView.rowOf(item: Any) = row(tags().indexOf(item))

fun RecyclerView.tapRowOf(item: Any) = rowOf(item).tap()

/** Waits for the EPG download that the splash screen started to land in the database. */
fun waitForEpg() = waitUntil("the EPG download", 60000) {
    ResourceKeeper.generalPlaylist[0].all { it.hasEPG && it.epg.currentTVProgram != null }
}

/** Presses the positive button of the dialog on screen and returns its message. */
fun answerDialog(): String {
    var dialog: Dialog? = null
    waitUntil("a dialog") { dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }; dialog != null }
    val message = dialog!!.findViewById<TextView>(android.R.id.message)?.text.toString()
    val ok = DialogInterface.BUTTON_POSITIVE
    ((dialog as? AlertDialog)?.getButton(ok) ?: (dialog as android.app.AlertDialog).getButton(ok)).tap()
    return message
}

/** Posts an event of the app and lets the screens follow it. */
fun post(event: Event) {
    Bus.post(event)
    shadowOf(Looper.getMainLooper()).idle()
}

fun MainActivity.press(keyCode: Int) {
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Stops the main screen and the player after a test, so that nothing of it stays on the bus. */
fun closeMain() {
    val main = started ?: return
    started = null
    VideoPresenter.player.stop()
    InstrumentationRegistry.getInstrumentation().callActivityOnStop(main)
    shadowOf(Looper.getMainLooper()).idle()
}
