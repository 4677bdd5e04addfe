/*
 * Drives app startup: if the player notification service is already running it jumps straight to
 * the main screen, otherwise each start removes old database files and either shows the
 * authorization screen, when no mini token is stored, or starts a PlaylistLoader. Loader callbacks
 * drive the progress bar, retry failed loads every 3000 ms until Config.PLAYLIST_DOWNLOAD_TIMEOUT
 * has elapsed since loadingStartTime, and on success store both playlists in ResourceKeeper, start
 * EPGController and open MainActivity. The authorization, registration, reset-password and
 * information fragments share the mainframe container and report back through the implemented
 * callbacks, which swap fragments or restart the download with a fresh timing window.
 */
package com.symelia.ott.splash

import android.app.ActivityManager
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.symelia.ott.Config
import com.symelia.ott.DeviceSettings
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.R
import com.symelia.ott.base.BaseActivity
import com.symelia.ott.main.MainActivity
import com.symelia.ott.main.epg_controller.EPGController
import com.symelia.ott.models.ChannelsList
import com.symelia.ott.services.PlayerNotificationService
import com.symelia.ott.settings.Settings
import com.symelia.ott.utils.log

import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity: BaseActivity(), PlaylistLoader.Callback, AuthorizationFragment.AuthorizationCallback, InformationFragment.InformationCallback, RegistrationFragment.RegistrationCallback {

    // Held in a field so that the exact instance posted for a retry can be removed again in onStop
    // and onBackPressed.
    private val downloadWithDelay = Runnable { downloadPlaylist() }
    // Created during construction on the main thread, so delayed retries run on the UI thread and
    // may touch views.
    private val handler = Handler()
    private var authorizationFragment: AuthorizationFragment? = null
    private var registrationFragment: RegistrationFragment? = null
    private var resetPasswordFragment: ResetPasswordFragment? = null
    private var informationFragment: InformationFragment? = null
    private var playlistLoader: PlaylistLoader? = null
    // Zero means no download window is open; downloadPlaylist opens one and onLoadFailed measures
    // elapsed time against it.
    private var loadingStartTime = 0L


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When playback is already running, the user goes straight to MainActivity; the rest of
        // onCreate still runs before the activity closes.
        if(isMyServiceRunning(PlayerNotificationService::class.java)){
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_splash)
        setFullScreen()
        // Must happen here, before onStart reads Settings.miniToken and the scaled font size.
        Settings.initialize(this)
        DeviceSettings.initialize(this)
    }


    private fun downloadPlaylist() {
        log("START DOWNLOADING")
        // Only the first attempt sets the start time, so retries don't extend the 3-minute window.
        // onRepeat and onAuthorizationSuccessful clear it to 0 to begin a fresh window.
        if (loadingStartTime == 0L)
            loadingStartTime = System.currentTimeMillis()
        loadingProgress.visibility = View.VISIBLE
        loadingProgress.progress = 0
        loadingProgress.indeterminateDrawable.setColorFilter(ContextCompat.getColor(this, R.color.format_green), PorterDuff.Mode.SRC_IN)
        // The green indeterminate state marks waiting for the server; the first progress update
        // switches it to determinate.
        loadingProgress.isIndeterminate = true
        textWaitForConnection.visibility = View.VISIBLE
        // A new loader is built for every attempt, and the field always points at the latest one
        // so it can be cancelled.
        playlistLoader = PlaylistLoader(this, this)
        playlistLoader?.execute()
    }


    // Called from onStart, so every return to the foreground re-checks the token and starts
    // loading again.
    private fun checkMiniToken() {
        if (Settings.miniToken == null ) {
            showAuthorzationScreen()
        }else{
            downloadPlaylist()
        }
    }


    private fun showInformationScreen() {
        // Unlike the authorization and registration screens, the information fragment is created
        // once and reused.
        if (informationFragment == null) informationFragment = InformationFragment()
        supportFragmentManager.beginTransaction()
                .replace(R.id.mainframe, informationFragment!!)
                .commitAllowingStateLoss()
    }


    private fun showAuthorzationScreen() {
        authorizationFragment = AuthorizationFragment()
        supportFragmentManager.beginTransaction()
                .replace(R.id.mainframe, authorizationFragment!!)
                .commitAllowingStateLoss()
    }


    private fun showRegistrationScreen() {
        registrationFragment = RegistrationFragment()
        supportFragmentManager.beginTransaction()
                .replace(R.id.mainframe, registrationFragment!!)
                .commitAllowingStateLoss()
    }


    override fun onStart() {
        super.onStart()
        deleteOldDatabases()
        textWaitForConnection.textSize = Settings.getScaledFontSize(1.3f)
        checkMiniToken()
    }

    override fun onStop() {
        // Drops any pending retry and cancels the current loader so no new attempt starts while
        // the activity is stopped.
        handler.removeCallbacks(downloadWithDelay)
        playlistLoader?.cancel(false)
        super.onStop()
    }


    private fun showDialogServerUnavailable(){
        val msg = getString(R.string.msg_connection_error)
        showDialog(msg) { finish() }
    }



    override fun onLoadSuccessful(listOfChannelsList: ArrayList<ChannelsList>, listOfCamerasList: ArrayList<ChannelsList>) {
        ResourceKeeper.generalPlaylist = listOfChannelsList
        ResourceKeeper.camerasPlaylist = listOfCamerasList
        EPGController().start()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }


    override fun onLoadFailed(msg: String) {
        // For example, with the window opened at time 0 and a failure at 10000 ms, the next
        // attempt starts at 13000 ms; once the elapsed time reaches the timeout, the dialog is
        // shown instead.
        if(System.currentTimeMillis()-loadingStartTime < Config.PLAYLIST_DOWNLOAD_TIMEOUT)
            handler.postDelayed(downloadWithDelay, 3000)
        else {
            loadingProgress.visibility = View.INVISIBLE
            loadingProgress.isIndeterminate = false
            // Choosing OK opens the information screen, whose onRepeat opens a fresh window.
            showDialog(R.string.msg_check_internet_connection, null, R.string.ok) { showInformationScreen() }
        }
    }



    override fun onConnectionRejected(msg: String) {
        // A rejected connection is treated like any failure, so it is retried within the same
        // window.
        onLoadFailed(msg)
    }


    override fun onAuthorizationRequest(msg: String) {
        loadingProgress.isIndeterminate = false
        showDialog(msg) { showAuthorzationScreen() }
    }


    override fun onLoadStart() {
        loadingProgress.visibility = View.VISIBLE
    }



    override fun onLoadProgressUpdate(max: Int, progress: Int) {
        // Only the first update hides the waiting text; later ones just set max and progress.
        if (loadingProgress.isIndeterminate){
            loadingProgress.isIndeterminate = false
            textWaitForConnection.visibility = View.INVISIBLE
        }
        loadingProgress.max = max
        loadingProgress.progress = progress
    }


    override fun onAuthorizationSuccessful() {
        if (authorizationFragment != null){
            supportFragmentManager.beginTransaction().remove(authorizationFragment!!).commit()
        }
        // Reset so the download after login gets a full timeout window of its own.
        loadingStartTime = 0
        downloadPlaylist()
    }


    override fun onResponseWithError(msg: String) {
        showDialog(msg) {showInformationScreen()}
    }


    override fun onRegistrationRequest() {
        showRegistrationScreen()
    }


    override fun onSameLoginData() {
        showResetPasswordFragment()
    }


    fun showResetPasswordFragment() {
        // The null check keeps a second tap from adding another instance;
        // hideResetPasswordFragment clears it so the screen can be shown again.
        if (resetPasswordFragment == null) {
            resetPasswordFragment = ResetPasswordFragment()
            supportFragmentManager.beginTransaction().replace(R.id.mainframe, resetPasswordFragment!!).commit()
        }
    }


    fun hideResetPasswordFragment() {
        showAuthorzationScreen()
        resetPasswordFragment = null
    }


    override fun onRepeat() {
        if (informationFragment != null){
            supportFragmentManager.beginTransaction().remove(informationFragment!!).commit()
        }
        loadingStartTime = 0
        downloadPlaylist()
    }


    override fun onRegistrationSuccessful() {
        showAuthorzationScreen()
    }


    // Back steps out of the reset-password screen first, then out of a visible registration
    // screen. While the bar is still waiting for its first progress it cancels loading; otherwise
    // it falls through to the default behaviour.
    override fun onBackPressed() {
        if (resetPasswordFragment != null) hideResetPasswordFragment()
        else if(registrationFragment?.isVisible == true) showAuthorzationScreen()
        else if(loadingProgress.isIndeterminate){
            // Indeterminate means no progress has arrived yet, so back cancels the retry and the
            // loader and shows the information screen.
            loadingProgress.isIndeterminate = false
            handler.removeCallbacks(downloadWithDelay)
            playlistLoader?.cancel(false)
            showInformationScreen()
        }else super.onBackPressed()
    }



    private fun deleteOldDatabases(){
        // удаление старых баз данных
        deleteDatabase("channel_settings.db")
        deleteDatabase("favorite.db")
        deleteDatabase("icon.db")
        deleteDatabase("interface_icon.db")
        deleteDatabase("quality_icon.db")
    }

    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Matches by fully qualified class name across the running services; Integer.MAX_VALUE
        // places no limit on how many are returned.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }


}
