package com.symelia.ott.main

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager

import androidx.fragment.app.Fragment

import com.symelia.ott.Bus
import com.symelia.ott.Config
import com.symelia.ott.DeviceSettings
import com.symelia.ott.R
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.ScreenState
import com.symelia.ott.base.BaseActivity
import com.symelia.ott.events.HideMenuEvent
import com.symelia.ott.events.HidePersonalAccountEvent
import com.symelia.ott.events.HideSettingsEvent
import com.symelia.ott.events.OnVideoKeyEvent
import com.symelia.ott.events.SetFullScreenEvent
import com.symelia.ott.events.ShowMenuEvent
import com.symelia.ott.events.ShowPersonalAccountEvent
import com.symelia.ott.events.ShowSettingsEvent
import com.symelia.ott.menu.MenuFragment
import com.symelia.ott.menu.TVMenuFragment
import com.symelia.ott.personalaccount.PersonalAccountFragment
import com.symelia.ott.personalaccount.PersonalLoader
import com.symelia.ott.services.PlayerNotificationService
import com.symelia.ott.settings.Settings
import com.symelia.ott.settings.SettingsFragment
import com.symelia.ott.splash.SplashActivity
import com.symelia.ott.utils.Helper
import com.symelia.ott.video.VideoFragment
import com.symelia.ott.video.VideoPresenter
import com.squareup.otto.Subscribe

/**
 * Hosts the video and the screens over it. Every screen is a new fragment each time it shows and
 * is removed when it hides, because a presenter registers on the bus only in its constructor.
 */
class MainActivity : BaseActivity() {

    companion object {
        /**
         * Starts and stops the floating player service. Set in onCreate, before VideoFragment
         * starts, since VideoPresenter.initialize stops the service with it.
         */
        lateinit var notificationServiceIntent: Intent

        // Request code of the overlay-permission screen opened by Permissions.
        const val REQUEST_OVERLAY_PERMISSION = 25
    }

    // A non-null screen field means the screen is open. The fields outlive onStop, so onStart
    // opens the same screens again as new fragments.
    private var videoFragment: VideoFragment? = null
    private var menuFragment: MenuFragment? = null
    private var settingsFragment: SettingsFragment? = null
    private var personalAccountFragment: PersonalAccountFragment? = null
    // The release of a key whose press the video consumed is consumed too.
    private var consumedKeyCode = KeyEvent.KEYCODE_UNKNOWN


    override fun onCreate(savedInstanceState: Bundle?) {
        // No fragment is restored from saved state: onStart adds new ones, and a restored
        // VideoFragment would leave its presenter on the bus.
        super.onCreate(null)
        notificationServiceIntent = Intent(this, PlayerNotificationService::class.java)
        // The playlists, Settings and DeviceSettings are built by the splash screen. A new process
        // (opened from the player notification) has none of them, so the splash screen runs first.
        if (!isSplashDataLoaded()) {
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
            return
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)
        setFullScreen()
        // The first access registers ScreenState on the bus, so it must come before any presenter
        // posts a ScreenStateChangedEvent.
        ScreenState.isMenuScreenVisible
        PersonalLoader().loadUser(Helper.getFullToken(this)) { Config.Values.user = it }
    }


    override fun onStart() {
        super.onStart()
        Bus.register(this)
        // The video goes first: the menu reads the playback state that VideoPresenter.initialize
        // sets. Screens removed in onStop come back as new fragments.
        videoFragment = addScreen(R.id.videoContainer, VideoFragment())
        if (menuFragment != null) menuFragment = addScreen(R.id.menuFrame, newMenuFragment())
        if (settingsFragment != null) settingsFragment = addScreen(R.id.settingsFrame, SettingsFragment())
        if (personalAccountFragment != null) personalAccountFragment = addScreen(R.id.personalAccountFrame, PersonalAccountFragment())
    }

    override fun onStop() {
        // Removing the screens stops their presenters now; VideoPresenter may hand the player to
        // the overlay service and finish this activity.
        removeScreen(videoFragment)
        removeScreen(menuFragment)
        removeScreen(settingsFragment)
        removeScreen(personalAccountFragment)
        supportFragmentManager.executePendingTransactions()
        videoFragment = null
        // Values changed while playing, such as lastPlayedChannelId, are kept only once saved.
        Settings.save()
        Bus.unregister(this)
        super.onStop()
    }


    @Subscribe
    fun onShowMenu(event: ShowMenuEvent) {
        if (menuFragment == null) menuFragment = addScreen(R.id.menuFrame, newMenuFragment())
    }

    @Subscribe
    fun onHideMenu(event: HideMenuEvent) {
        removeScreen(menuFragment)
        menuFragment = null
    }

    @Subscribe
    fun onShowSettings(event: ShowSettingsEvent) {
        if (settingsFragment == null) settingsFragment = addScreen(R.id.settingsFrame, SettingsFragment())
    }

    @Subscribe
    fun onHideSettings(event: HideSettingsEvent) {
        hideSettings()
        // Without a login the splash screen asks for one. As in the menu's logout, playerExit
        // keeps the overlay service from taking the player while this activity finishes.
        if (event.isNeedUnlogin) {
            VideoPresenter.playerExit = true
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }
    }

    @Subscribe
    fun onShowPersonalAccount(event: ShowPersonalAccountEvent) {
        if (personalAccountFragment == null) personalAccountFragment = addScreen(R.id.personalAccountFrame, PersonalAccountFragment())
    }

    @Subscribe
    fun onHidePersonalAccount(event: HidePersonalAccountEvent) {
        hidePersonalAccount()
    }

    @Subscribe
    fun onSetFullScreen(event: SetFullScreenEvent) {
        setFullScreen()
    }


    /**
     * Keys go to the video before any view, and a key it reports as handled goes no further.
     * While a screen covers the video, the D-pad moves focus on that screen instead; the personal
     * account also gets each D-pad press to turn its pages. The centre key that no focused view
     * of the screen takes still goes to the video, which closes the menu with it.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            val isDpad = isDpadKey(event.keyCode)
            if (isDpad) personalAccountFragment?.onKeyEvent(event)
            val isScreenOpen = menuFragment != null || settingsFragment != null || personalAccountFragment != null
            if (isScreenOpen && event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER && super.dispatchKeyEvent(event)) return true
            if (!(isDpad && isScreenOpen && event.keyCode != KeyEvent.KEYCODE_DPAD_CENTER)
                    && Bus.postEventWithResult<OnVideoKeyEvent, Boolean>(OnVideoKeyEvent(event.keyCode)) == true) {
                consumedKeyCode = event.keyCode
                return true
            }
        } else if (event.action == KeyEvent.ACTION_UP && event.keyCode == consumedKeyCode) {
            consumedKeyCode = KeyEvent.KEYCODE_UNKNOWN
            return true
        }
        return super.dispatchKeyEvent(event)
    }


    /**
     * The top open screen closes first: personal account, settings, then the menu.
     */
    override fun onBackPressed() {
        when {
            personalAccountFragment != null -> hidePersonalAccount()
            settingsFragment != null -> hideSettings()
            // Posted, so VideoPresenter also resumes a stopped player, as when a tap hides it.
            menuFragment != null -> Bus.post(HideMenuEvent())
            else -> super.onBackPressed()
        }
    }


    /**
     * The overlay-permission screen returns no result of its own, so the grant is read back. It
     * was asked for by turning the settings overlay switch on, so the setting is turned on and an
     * open settings screen is shown anew with it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_OVERLAY_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && android.provider.Settings.canDrawOverlays(this)) {
            Settings.showOverlay = true
            if (settingsFragment != null) {
                hideSettings()
                settingsFragment = addScreen(R.id.settingsFrame, SettingsFragment())
            }
        }
    }


    private fun hideSettings() {
        removeScreen(settingsFragment)
        settingsFragment = null
    }

    private fun hidePersonalAccount() {
        removeScreen(personalAccountFragment)
        personalAccountFragment = null
    }

    private fun newMenuFragment(): MenuFragment = if (DeviceSettings.isTVBox) TVMenuFragment() else MenuFragment()

    // Each show and hide is its own transaction, so a screen hidden and shown again stops its old
    // presenter before the new one starts.
    private fun <T : Fragment> addScreen(containerId: Int, fragment: T): T {
        supportFragmentManager.beginTransaction().add(containerId, fragment).commitAllowingStateLoss()
        return fragment
    }

    private fun removeScreen(fragment: Fragment?) {
        if (fragment != null) {
            supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
    }

    private fun isDpadKey(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
    }

    private fun isSplashDataLoaded(): Boolean {
        return try {
            ResourceKeeper.generalPlaylist
            true
        } catch (e: UninitializedPropertyAccessException) {
            false
        }
    }
}
