/*
 * Drives the menu screen: it picks which content fragment MenuFragment shows, keeps a ticking
 * clock, and turns menu actions into events for the rest of the app. initialize must run first; it
 * starts the clock timer, announces that the menu is open and builds the first view.
 * prepareToDestroy undoes this. Logging out goes from the exit dialog to DeleteLoginRequest on a
 * worker thread, and the result comes back on the main thread to onUnloginSuccessful or
 * onUnloginFailed.
 */
package com.symelia.ott.menu

import android.app.AlertDialog
import android.content.Intent
import android.os.Handler
import com.symelia.ott.Config
import com.symelia.ott.R
import com.symelia.ott.base.BasePresenter
import com.symelia.ott.events.ChangeAspectRatioEvent
import com.symelia.ott.events.PlayIfStoppedEvent
import com.symelia.ott.events.ScreenStateChangedEvent
import com.symelia.ott.events.ShowPersonalAccountEvent
import com.symelia.ott.events.ShowSettingsEvent
import com.symelia.ott.events.StopEvent
import com.symelia.ott.main.MainActivity
import com.symelia.ott.models.Channel
import com.symelia.ott.settings.Settings
import com.symelia.ott.settings.SettingsPresenter
import com.symelia.ott.splash.SplashActivity
import com.symelia.ott.utils.Helper
import com.symelia.ott.video.VideoPresenter
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

class MenuPresenter(val view: MenuFragment) : BasePresenter() {

    private var clockRefreshTimer: Timer? = null
    /**
     * Picks mosaic or list in every show method. It starts false, so a new presenter opens in list
     * mode.
     */
    private var isMosaicEnabled = false

    /**
     * Handler() binds to the Looper of the thread that builds the presenter, so clock ticks posted
     * here run on that thread.
     */
    val handler = Handler()

    override fun initialize() {
        super.initialize()
        initClockRefreshTimer()
        postEvent(ScreenStateChangedEvent("menu", true))
        showCurrentInformation()
    }

    override fun prepareToDestroy() {
        // A second call returns early, so the closed-screen event is posted at most once.
        if (isDestroyed) return
        postEvent(ScreenStateChangedEvent("menu", false))
        clockRefreshTimer?.cancel()
        super.prepareToDestroy()
    }

    /**
     * Only the list branch posts PlayIfStoppedEvent. Opening the mosaic leaves playback as it is.
     */
    fun showAllChannels() {
        if (isMosaicEnabled)
            view.addMosaicFragment(false, true)
        else {
            view.addChannelsListFragment(false, true)
            postEvent(PlayIfStoppedEvent())
        }
    }

    /**
     * This differs from showAllChannels only in passing true as the first argument.
     */
    fun showFavoriteChannels() {
        if (isMosaicEnabled)
            view.addMosaicFragment(true, true)
        else {
            view.addChannelsListFragment(true, true)
            postEvent(PlayIfStoppedEvent())
        }
    }

    /**
     * The view is rebuilt with the first argument true and the second false, unlike the show
     * methods, which pass true as the second argument.
     */
    fun switchBetweenMosaicAndList() {
        isMosaicEnabled = !isMosaicEnabled

        view.setListMosaicIcon(isMosaicEnabled)
        if (isMosaicEnabled)
            view.addMosaicFragment(true, false)
        else {
            view.addChannelsListFragment(true, false)
            postEvent(PlayIfStoppedEvent())
        }
    }

    fun showSearch() {
        view.addSearchFragment()
    }

    fun showCameras() {
        view.addCamerasFragment(true)
        postEvent(PlayIfStoppedEvent())
    }

    fun showCinema() {
        view.addCinemaFragment()
        // Cinema posts StopEvent, while cameras and the channel list post PlayIfStoppedEvent.
        postEvent(StopEvent())
    }

    fun preparePromo() {
        view.showPromoAlert()
    }

    fun showSettings() {
        postEvent(ShowSettingsEvent())
    }

    fun changeRatio() {
        postEvent(ChangeAspectRatioEvent())
    }

    fun showPersonalAccount() {
        postEvent(ShowPersonalAccountEvent())
    }

    fun exit() {
        val builder = AlertDialog.Builder(view.context)
        builder.setMessage(view.resources.getString(R.string.dialog_exit))
        builder.setNegativeButton(view.resources.getString(R.string.change_account)) { _, _ ->
            var executor = Executors.newSingleThreadExecutor()
            executor.execute(DeleteLoginRequest())
            // Its thread ends once the request is done.
            executor.shutdown()
        }
        builder.setPositiveButton(view.resources.getString(R.string.yes)) { _, _ ->
            VideoPresenter.playerExit = true
            view.activity?.finish()
        }
        builder.show()
    }


    private fun initClockRefreshTimer() {
        // Cancelling any earlier timer first keeps a repeat call from leaving two timers running.
        clockRefreshTimer?.cancel()
        clockRefreshTimer = Timer()
        val task: TimerTask = object : TimerTask() {
            override fun run() {
                handler.post {
                    view.refreshClock()
                }
            }
        }

        // The first tick runs at once (delay 0) and then repeats every TIMER_REFRESH_INTERVAL ms
        // until prepareToDestroy cancels it.
        clockRefreshTimer?.schedule(task, 0, Config.TIMER_REFRESH_INTERVAL)
    }

    private fun showCurrentInformation() {
        // currentChannel!! assumes currentChannel is set whenever the current stream is a Channel.
        // Any other stream type opens the cinema view.
        if (VideoPresenter.State.currentVideoStream is Channel) {
            if (VideoPresenter.State.currentChannel!!.isCamera) {
                view.addCamerasFragment(false)
                view.showGeneralMenu()
            }
            else
            {
                if (isMosaicEnabled) {
                    view.addMosaicFragment(false, false)
                    view.setListMosaicIcon(isMosaicEnabled)
                    view.showTVMenu()
                }
                else
                {
                    view.addChannelsListFragment(false, false)
                    view.showTVMenu()
                }
            }
        }
        else
        {
            view.addCinemaFragment()
            view.showGeneralMenu()
        }
    }

    inner class DeleteLoginRequest : Runnable {
        private val POSITION_ERROR_CODE: Int = 0
        private val POSITION_MESSAGE: Int = 1

        private val RESULT_SUCCESSFUL: Int = 0

        /**
         * DeleteLoginRequest is built in the click listener on the UI thread, so this Handler
         * posts results back there from the executor thread.
         */
        private val handler = Handler()


        override fun run() {
            val logout: Request?
            var response: Response?

            val formLogout: RequestBody?

            val context = view.context
            // With no context or no token, both the form and the request stay null and no call is
            // made.
            val fullToken = if (context != null) Helper.getFullToken(context) else null

            if (fullToken != null) {
                formLogout = FormBody.Builder()
                    .add("action", "jdeldevice")
                    .add("authmac", fullToken)
                    .build()
            } else {
                formLogout = null
            }

            if (formLogout != null) {
                logout = Request.Builder()
                    .url(Config.Api.SERVER_ADDRESS_NEW)
                    .post(formLogout)
                    .build()
            } else {
                logout = null
            }

            try { // Отправляем сигнал деавторизации.
                if (logout != null) {
                    response = OkHttpClient().newCall(logout).execute()
                } else {
                    response = null
                }

                // A body that is not JSON, a missing "status" key or a missing "msg" key throws,
                // and the catch handles it.
                val answer = JSONObject(response?.body()?.string())
                if (answer.getInt("status") == RESULT_SUCCESSFUL) {
                    handler.post {
                        onUnloginSuccessful()

                    }
                } else { // Если произошла другая ошибка.
                    val context = view.context
                    // The server's message is preferred. If it is empty, the localized error is
                    // used, or "" when the fragment has no context.
                    val msg: String = if (answer.getString("msg").length > 0) answer.getString("msg")
                    else if (context != null) context.getString(R.string.msg_unlogin_error)
                                            else  ""

                    handler.post {
                        onUnloginFailed(msg)
                    }
                }
            } catch (e: Exception) {// Обрабатываем ошибки запроса.
                val context = view.context
                val msg: String = if (context != null) context.getString(R.string.msg_unlogin_error) else ""

                handler.post {
                    onUnloginFailed(msg)
                }
            }
        }
    }

    /**
     * Settings are saved and the token reset before the activity finishes. The notification
     * service is then stopped and SplashActivity is started to sign in again.
     */
    internal fun onUnloginSuccessful() {
        VideoPresenter.playerExit = true

        Settings.miniToken = null
        // The stored bitrate is taken from SettingsPresenter.bitrate rather than cleared.
        Settings.bitrate = SettingsPresenter.bitrate
        Settings.save()

        Helper.resetFullToken()

        view.showProgressDialog(R.string.wait)
        view.activity?.finish()
        view.activity?.stopService(MainActivity.notificationServiceIntent)
        view.activity?.startActivity(Intent(view.context, SplashActivity::class.java))
    }

    internal fun onUnloginFailed(msg: String) {
        //Показываем сообщение об ошибке.
        view.closeProgressDialog()
        view.showMessage(msg)

    }
}
