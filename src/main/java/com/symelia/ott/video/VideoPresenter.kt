/*
 * Drives full-screen video playback by turning bus events, remote-control keys and touch gestures
 * into calls on a shared WebPlayer and on VideoFragment. Shared state (current channel, channel
 * list, playlist, film and player mode) lives in the State singleton. The PlayEvent handler and
 * the switching methods update State first and then call play(), which reads
 * State.currentVideoStream. initialize() must run first: it creates the audio manager and player
 * and fills State, whose lateinit fields every other path reads. Timers fire on background threads
 * and pass their work back through MainHandler. On teardown, the player and State may be handed to
 * PlayerNotificationService.
 */
package com.symelia.ott.video

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.KeyEvent.KEYCODE_0
import android.view.KeyEvent.KEYCODE_1
import android.view.KeyEvent.KEYCODE_2
import android.view.KeyEvent.KEYCODE_3
import android.view.KeyEvent.KEYCODE_4
import android.view.KeyEvent.KEYCODE_5
import android.view.KeyEvent.KEYCODE_6
import android.view.KeyEvent.KEYCODE_7
import android.view.KeyEvent.KEYCODE_8
import android.view.KeyEvent.KEYCODE_9
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
import android.view.KeyEvent.KEYCODE_MEDIA_NEXT
import android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
import android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS
import android.view.KeyEvent.KEYCODE_MEDIA_REWIND
import android.view.KeyEvent.KEYCODE_MEDIA_STOP
import android.view.KeyEvent.KEYCODE_VOLUME_DOWN
import android.view.KeyEvent.KEYCODE_VOLUME_MUTE
import android.view.KeyEvent.KEYCODE_VOLUME_UP
import com.symelia.ott.Bus
import com.symelia.ott.Config
import com.symelia.ott.DeviceSettings
import com.symelia.ott.PlayerMode
import com.symelia.ott.R
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.ScreenState
import com.symelia.ott.ScrollType
import com.symelia.ott.base.BasePresenter
import com.symelia.ott.events.ChangeAspectRatioEvent
import com.symelia.ott.events.HideControlsEvent
import com.symelia.ott.events.HideMenuEvent
import com.symelia.ott.events.OnVideoKeyEvent
import com.symelia.ott.events.PlayEvent
import com.symelia.ott.events.PlayIfStoppedEvent
import com.symelia.ott.events.ShowControlsEvent
import com.symelia.ott.events.ShowEpgOnVideoEvent
import com.symelia.ott.events.ShowMenuEvent
import com.symelia.ott.events.ShowSelectQualityDialogEvent
import com.symelia.ott.events.StopEvent
import com.symelia.ott.main.MainActivity
import com.symelia.ott.models.Channel
import com.symelia.ott.models.ChannelsList
import com.symelia.ott.models.Film
import com.symelia.ott.models.TVProgram
import com.symelia.ott.models.VideoStream
import com.symelia.ott.player.WebPlayer
import com.symelia.ott.services.PlayerNotificationService
import com.symelia.ott.settings.Settings
import com.symelia.ott.utils.data_base.DatabaseProvider
import com.symelia.ott.utils.log
import com.symelia.ott.video.controls.ControlsPresenter
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.squareup.otto.Subscribe
import java.util.Timer
import java.util.TimerTask

class VideoPresenter(private val view: VideoFragment) : BasePresenter() {

    /**
     * Built with the no-argument Handler constructor, so it delivers to the looper of the thread
     * that constructs the presenter; the timer tasks below use it to get off their Timer threads
     * before touching the view.
     */
    private var handler = MainHandler(this)
    private lateinit var audioManager: AudioManager
    /**
     * Measures the pause allowed between digits of a typed channel number; a new Timer replaces it
     * on each digit, and it is cancelled when a channel is picked or the presenter is torn down.
     */
    private var channelNumberTimer: Timer? = null
    private var closeInfoTimer: Timer? = null
    /**
     * Digits typed so far; empty means no entry is in progress, and the first digit is never "0".
     */
    private var enteredChannelNumber = ""
    /**
     * Brightness and volume captured by onScrollStart; onScroll offsets from these start values
     * rather than adding up deltas.
     */
    private var initialBrightness = 0f
    private var initialVolume: Int = 0
    /**
     * Timestamp of the last accepted switch, shared by channel and catch-up switching so both are
     * throttled by one delay; 0 lets the first switch through.
     */
    private var lastChannelChangedTime: Long = 0
    private var scrollType = ScrollType.VOLUME
    /**
     * Restored by the second mute press; it starts at 0, so unmuting before any mute leaves the
     * volume at 0.
     */
    private var volumeBeforeMute: Int = 0

    /**
     * Order matters: the player and State must be ready before play() and showControls() read
     * them. The player is kept in the companion object, so it outlives this presenter.
     */
    override fun initialize() {
        super.initialize()
        if (view.context != null) {
            audioManager = view.requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
            player = WebPlayer(view.requireContext(), view.view!!.findViewById<SimpleExoPlayerView>(R.id.exoView))
        }
        // Fills State with the first channel list and the last played channel before the first
        // play.
        State.initialize()
        play(PlayEvent(State.currentVideoStream, State.currentChannelsList, State.playlist))
        showControls()
        playerExit = false
        // The service check passes below API 23, where no overlay permission exists, or when
        // canDrawOverlays is granted; prepareToDestroy applies the same check before starting the
        // service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.provider.Settings.canDrawOverlays(view.context)) {
            stopService()
        }
    }

    /**
     * Stores the event's stream in State and picks the mode: a Channel needs a non-null channel
     * list and playlist (otherwise IllegalStateException) and selects STREAM, a Film selects
     * CINEMA, and any other stream keeps the current channel but drops its catch-up and selects
     * STREAM.
     */
    @Subscribe
    fun play(event: PlayEvent) {
        // Cleared first so artwork from a previous radio channel is not left behind; it is set
        // again only when the new channel is a radio.
        view.setRadioBackground(null)
        if (event.videoStream is Channel) {
            // Camera channels are played but not saved as the last played channel, so
            // State.initialize never restores one.
            if (!(event.videoStream as Channel).isCamera) {
                Settings.lastPlayedChannelId = (event.videoStream as Channel).id
            }
            val channelsList = event.channelsList ?: throw IllegalStateException("VideoStream is Channel, channels list must be not null")
            val playlist = event.playlist ?: throw IllegalStateException("VideoStream is Channel, playlist must be not null")
            State.currentChannel = event.videoStream as Channel
            State.currentChannelsList = channelsList
            State.playlist = playlist
            State.playerMode = PlayerMode.STREAM
            if (State.currentChannel.isRadio) {
                view.setRadioBackground(State.currentChannel.backgroundUrl)
            }
        } else if (event.videoStream is Film) {
            State.currentFilm = event.videoStream as Film
            State.playerMode = PlayerMode.CINEMA
        } else {
            State.currentChannel.disableCatchUp()
            State.playerMode = PlayerMode.STREAM
        }
        play()
    }

    /**
     * Restarts only a stopped player; a paused or playing one is left as it is.
     */
    @Subscribe
    fun play(event: PlayIfStoppedEvent) {
        if (player.isStopped) {
            view.setRadioBackground(null)
            play()
        }
    }

    /**
     * Plays whatever State.currentVideoStream resolves to, so callers must update State first; it
     * also lifts the black screen that stop() sets.
     */
    fun play() {
        view.setBlackScreen(false)
        // The stream's saved aspect ratio is applied each time it plays.
        view.setAspectRatio(State.currentVideoStream.aspectRatio)
        player.create(State.currentVideoStream.url)
    }

    fun stop() {
        view.setRadioBackground(null)
        view.setBlackScreen(true)
        player.stop()
    }

    @Subscribe
    fun stop(event: StopEvent) {
        stop()
    }

    fun pause() {
        player.pause()
    }

    fun resume() {
        player.play()
    }

    /**
     * Cycles the current stream's aspect ratio, shows it, then saves State.currentChannel through
     * the channel settings database.
     */
    @Subscribe
    fun changeAspectRatio(event: ChangeAspectRatioEvent) {
        State.currentVideoStream.changeAspectRatio()
        view.setAspectRatio(State.currentVideoStream.aspectRatio)
        DatabaseProvider.channelSettingsDatabase.save(State.currentChannel)
    }

    @Subscribe
    fun showEPG(e: ShowEpgOnVideoEvent) {
        view.showEPG(State.currentChannel)
    }

    @Subscribe
    fun showSelectQualityDialog(e: ShowSelectQualityDialogEvent) {
        // fragmentManager is null once the fragment is detached, and then no dialog is shown.
        view.fragmentManager?.let { player.showSelectionDialog(it) }
    }

    /**
     * event.result is true when the presenter acted on or swallowed the key and false otherwise.
     * Up/down and left/right compute their own result because they are consumed only in some
     * states; rewind and fast forward are swallowed with no action.
     */
    @Subscribe
    fun handleKey(event: OnVideoKeyEvent) {
        when (event.keyCode) {
            // mute
            KEYCODE_VOLUME_MUTE -> {
                mute()
                event.result = true
            }
            // digital remote control
            KEYCODE_0, KEYCODE_1, KEYCODE_2, KEYCODE_3,
        KEYCODE_4, KEYCODE_5, KEYCODE_6, KEYCODE_7, KEYCODE_8, KEYCODE_9 -> {
                onRemoteControlDigitalPress(event.keyCode)
                event.result = true
            }
            // channel list prev/next
            KEYCODE_MEDIA_NEXT, KEYCODE_MEDIA_PREVIOUS, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN -> event.result = handleDpadUpDownPreviousNext(event.keyCode)
            // left right
            KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT -> event.result = handleDpadRightLeft(event.keyCode)
            // volume
            KEYCODE_VOLUME_UP -> {
                volumeUp()
                event.result = true
            }
            KEYCODE_VOLUME_DOWN -> {
                volumeDown()
                event.result = true
            }

            // playback
            KEYCODE_MEDIA_PLAY_PAUSE -> {
                handleDpadPlayPause()
                event.result = true
            }
            KEYCODE_MEDIA_STOP -> {
                handleDpadStop()
                event.result = true
            }
            KEYCODE_MEDIA_REWIND, KEYCODE_MEDIA_FAST_FORWARD -> {
                event.result = true
            }
            // select
            KEYCODE_DPAD_CENTER -> {
                onSingleClick()
                event.result = true
            }
            else -> event.result = false
        }
    }

    /**
     * On a channel, up/next and down/previous step through catch-up programs while catch-up is on
     * and the controls are hidden, and through channels while catch-up is off. The key is not
     * consumed when catch-up is on with the controls visible, or for a film.
     */
    private fun handleDpadUpDownPreviousNext(keyCode: Int): Boolean {
        val result: Boolean
        if (State.currentVideoStream is Channel) {
            if (State.currentChannel.isCatchupEnabled && !ScreenState.isControlsVisible) {
                result = true
                if (keyCode == KEYCODE_DPAD_UP || keyCode == KEYCODE_MEDIA_NEXT) {
                    switchToNextCatchUpProgram()
                } else {
                    switchToPreviousCatchUpProgram()
                }
            } else if (!State.currentChannel.isCatchupEnabled) {
                result = true
                if (keyCode == KEYCODE_DPAD_UP || keyCode == KEYCODE_MEDIA_NEXT) {
                    switchToNextChannel()
                } else {
                    switchToPreviousChannel()
                }
            } else {
                result = false
            }
        } else {
            result = false
        }
        return result
    }

    /**
     * Left lowers and right raises the volume by one step. The key is consumed for a live channel
     * without catch-up, or whenever the controls are hidden. Example: a film with controls hidden
     * fails the first test but passes the second, so the volume changes.
     */
    private fun handleDpadRightLeft(keyCode: Int): Boolean {
        val result: Boolean
        if ((State.currentVideoStream is Channel && !State.currentChannel.isCatchupEnabled) || !ScreenState.isControlsVisible) {
            result = true
            if (keyCode == KEYCODE_DPAD_LEFT) {
                volumeDown()
            } else {
                volumeUp()
            }
        } else {
            result = false
        }
        return result
    }

    /**
     * Play/pause and stop act only on films and catch-up. A live channel without catch-up ignores
     * them, but handleKey still reports the key as consumed.
     */
    private fun handleDpadPlayPause() {
        if (State.currentVideoStream !is Channel || State.currentChannel.isCatchupEnabled) {
            if (player.isPaused) {
                player.play()
            } else {
                player.pause()
            }
        }
    }

    private fun handleDpadStop() {
        if (State.currentVideoStream !is Channel || State.currentChannel.isCatchupEnabled) {
            player.stop()
        }
    }

    /**
     * The isDestroyed guard makes repeat calls return at once. If overlays are allowed and
     * playerExit is false, the service is started (which may finish the activity) before the
     * player is paused. Pending timers are cancelled so that they post nothing to the handler
     * after teardown.
     */
    override fun prepareToDestroy() {
        if (isDestroyed) {
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.provider.Settings.canDrawOverlays(view.context)) {
            if (!playerExit) {
                startService()
            }
        }
        player.pause()
        closeInfoTimer?.cancel()
        channelNumberTimer?.cancel()
        super.prepareToDestroy()
    }

    private fun stopService() {
        // Acts only off TV devices and with the overlay setting on, the same conditions
        // startService checks.
        if (!isDirectToTV() && Settings.showOverlay) {
            println("stopService")
            view.context?.stopService(MainActivity.notificationServiceIntent)
        }
    }

    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = view.context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Checks the device features and the UI mode type
     * to know if we run on a TV set.
     *
     * @return true if a TV set.
     */
    private fun isDirectToTV(): Boolean {
        val uiModeManager = view.context?.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // Any one of the three signals is enough to count the device as a TV.
        return (view.context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_TELEVISION) == true
                || view.context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_LEANBACK) == true
                || uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
    }

    /**
     * Publishes the shared player and State through the service's static fields before starting
     * it, then finishes the hosting activity.
     */
    private fun startService() {
        if (!isDirectToTV() && Settings.showOverlay) {
            println("startService")
            PlayerNotificationService.webplayer = player
            PlayerNotificationService.state = State
            view.context?.startService(MainActivity.notificationServiceIntent)
            view.activity?.finish()
        }
    }

    fun showMenu() {
        Bus.post(ShowMenuEvent())
    }

    fun hideMenu() {
        Bus.post(HideMenuEvent())
    }

    fun onCatchupProgramSelected(program: TVProgram) {
        view.showTVProgramInfo(program)
    }

    /**
     * The channel is switched to catch-up for the program; play() then reads
     * State.currentVideoStream, which in STREAM mode is this channel.
     */
    fun playCatchup(program: TVProgram) {
        view.hideEpg()
        State.currentChannel.enableCatchUp(program)
        play()
    }

    /**
     * Tap and centre key priority: close the EPG if it is open; for a film or catch-up toggle the
     * controls; for a live channel swap the menu and the controls, showing one and hiding the
     * other.
     */
    fun onSingleClick() {
        if (view.isEpgVisible) {
            view.hideEpg()
        } else if (State.currentVideoStream is Film || State.currentChannel.isCatchupEnabled) {
            if(view.isControlsVisible) hideControls() else showControls()
        } else {
            if (ScreenState.isMenuScreenVisible) {
                hideMenu()
                showControls()
            } else {
                showMenu()
                hideControls()
            }
        }
    }

    fun onFlingUp() {
        if (!ScreenState.isMenuScreenVisible) {
            showControls()
        }
    }

    fun onFlingDown() {
        hideControls()
    }

    /**
     * A right fling goes back (previous program or channel) and a left fling goes forward; both
     * are ignored while the menu is shown. Controls are shown afterwards even if the switch was
     * throttled or not possible.
     */
    fun onFlingRight() {
        if (ScreenState.isMenuScreenVisible) {
            return
        }
        if (State.currentChannel.isCatchupEnabled) {
            switchToPreviousCatchUpProgram()
        } else {
            switchToPreviousChannel()
        }
        showControls()
    }

    fun onFlingLeft() {
        if (ScreenState.isMenuScreenVisible) {
            return
        }
        if (State.currentChannel.isCatchupEnabled) {
            switchToNextCatchUpProgram()
        } else {
            switchToNextChannel()
        }
        showControls()
    }

    /**
     * The right half of the screen selects volume and the left half selects brightness. The stored
     * brightness is clamped to 0..0.99, so a negative stored value starts from 0.
     */
    fun onScrollStart(x: Float, y: Float) {
        if (ScreenState.isMenuScreenVisible) {
            return
        }
        if (x > DeviceSettings.screenWidth / 2) {
            scrollType = ScrollType.VOLUME
            initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        } else {
            scrollType = ScrollType.BRIGHTNESS
            initialBrightness = Settings.brightness
            if (initialBrightness < 0) {
                initialBrightness = 0f
            }
            if (initialBrightness > 0.99f) {
                initialBrightness = 0.99f
            }
        }
    }

    /**
     * Drag distance maps to a change from the start value, with 45% of the screen height covering
     * the full range. Example: max volume 15, height 1000 and deltaY 90 give 15*90/450 = 3 steps
     * added to initialVolume; toInt truncates toward zero.
     */
    fun onScroll(deltaX: Float, deltaY: Float) {
        if (ScreenState.isMenuScreenVisible) {
            return
        }
        if (scrollType == ScrollType.VOLUME) {
            var newStreamVolume =
                initialVolume + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * deltaY / (DeviceSettings.screenHeight * 0.45f)
            // Flag 0 asks AudioManager not to show its own volume UI; this view's info panel is
            // used instead.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newStreamVolume.toInt(), 0)
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 1) {
                player.volume = 1f
            }
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < 0) {
                player.volume = 0f
            }
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                view.showInfo(scrollType, 0)
            } else {
                view.showInfo(scrollType, getVolumeInPercent())
            }
        }

        if (scrollType == ScrollType.BRIGHTNESS) {
            val lp = view.activity?.window?.attributes
            var brightness = initialBrightness
            // Example: start 0.5, height 1000 and deltaY 225 give 0.5 + 225/450 = 1.0, which the
            // clamp below keeps at 1. The value is written to the window and saved in Settings on
            // every scroll step.
            brightness += deltaY / (DeviceSettings.screenHeight * 0.45f)
            if (brightness < 0) {
                brightness = 0f
            }
            if (brightness > 1) {
                brightness = 1f
            }
            lp?.screenBrightness = brightness
            view.activity?.window?.attributes = lp
            view.showInfo(scrollType, (brightness * 100).toInt())
            Settings.brightness = brightness
        }
    }

    fun onScrollEnd() {
        view.hideInfo()
    }

    @Subscribe
    fun showControls(event: ShowControlsEvent) {
        showControls()
    }

    @Subscribe
    fun hideControls(event: HideControlsEvent) {
        hideControls()
    }

    /**
     * Builds a channel number digit by digit, one digit per key code. The full length is the digit
     * count of the list size: 120 channels need three digits. While the entry is shorter, each
     * digit restarts the timer, and setChannelFromNumber then uses what was typed. At full length
     * the channel is picked at once if it is in range. Otherwise the last digit is dropped: "130"
     * with 120 channels falls back to "13", and the timer started for "13" is still pending.
     */
    @Subscribe
    fun onRemoteControlDigitalPress(keyCode: Int) {
        // KEYCODE_0 to KEYCODE_9 are consecutive, so the offset from KEYCODE_0 is the digit.
        val digitPressed = (keyCode - KEYCODE_0).toString()

        if (TextUtils.isEmpty(enteredChannelNumber)) {
            // a channel number never starts with zero
            if (digitPressed == "0") {
                return
            }
            enteredChannelNumber = digitPressed
        } else {
            enteredChannelNumber += digitPressed
        }
        view.showChannelNumber(enteredChannelNumber)
        if (enteredChannelNumber.length < State.currentChannelsList.size.toString().length) {
            channelNumberTimer?.cancel()
            channelNumberTimer = Timer()
            channelNumberTimer?.schedule(TaskForCNTimer(), Config.Television.TIME_TO_ENTER_DIGIT)
        } else if (enteredChannelNumber.toInt() <= State.currentChannelsList.size) {
            setChannelFromNumber()
        } else {
            enteredChannelNumber = enteredChannelNumber.substring(0, enteredChannelNumber.length - 1)
        }
    }

    /**
     * Hiding the menu restarts a stopped player, for example after the menu was opened over a
     * stopped stream.
     */
    @Subscribe
    fun onHideMenuEvent(event: HideMenuEvent) {
        if (player.isStopped) {
            play()
        }
    }

    /**
     * Each call restarts the timer, so repeated presses keep the panel up until
     * INFORMATION_DISPLAY_TIME after the last one. The hide runs on the handler's thread.
     */
    private fun showVolumeInfoWithTimer() {
        view.showInfo(ScrollType.VOLUME, getVolumeInPercent())
        closeInfoTimer?.cancel()
        closeInfoTimer = Timer()
        closeInfoTimer?.schedule(object : TimerTask() {
            override fun run() {
                handler.sendEmptyMessage(MainHandler.MSG_HIDE_INFO)
            }
        }, Config.INFORMATION_DISPLAY_TIME)
    }

    /**
     * Volume moves one step, bounded to 0 and the stream maximum; the info panel is shown even
     * when the volume is already at a bound.
     */
    private fun volumeDown() {
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1, 0)
        }
        showVolumeInfoWithTimer()
    }

    private fun volumeUp() {
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, 0)
        }
        showVolumeInfoWithTimer()
    }

    /**
     * Toggles between silence and the saved level: a non-zero volume is saved and set to 0; at 0,
     * the saved level is restored.
     */
    private fun mute() {
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
            volumeBeforeMute = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBeforeMute, 0)
        }
        showVolumeInfoWithTimer()
    }

    private fun getVolumeInPercent(): Int {
        // Integer percent: volume 7 of 15 gives 700/15 = 46.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }

    /**
     * Throttled by CHANNEL_CHANGE_DELAY; a press inside the window is dropped and does not move
     * the timestamp. maxBitrate is reset even for dropped presses. Switching needs STREAM mode and
     * more than one channel, and it wraps from the last channel to the first. If the current
     * channel is not in the list, indexOf gives -1 and the switch goes to index 0.
     */
    private fun switchToNextChannel() {
        ControlsPresenter.maxBitrate = 0
        if (System.currentTimeMillis() - lastChannelChangedTime >= Config.Television.CHANNEL_CHANGE_DELAY) {
            lastChannelChangedTime = System.currentTimeMillis()
            if (State.playerMode == PlayerMode.STREAM && State.currentChannelsList.size > 1) {
                State.currentChannel.disableCatchUp()
                val currentChannelIndex = State.currentChannelsList.indexOf(State.currentChannel)
                if (currentChannelIndex < State.currentChannelsList.size - 1) {
                    State.currentChannelsList.currentChannelNumber = currentChannelIndex + 1
                } else {
                    State.currentChannelsList.currentChannelNumber = 0
                }
                State.currentChannel = State.currentChannelsList.currentChannel ?: return
                // Going through the PlayEvent handler saves the new channel as the last played one
                // and re-applies the mode.
                play(PlayEvent(State.currentVideoStream, State.currentChannelsList, State.playlist))
                showControls()
            }
        }
    }

    /**
     * Mirror of switchToNextChannel that wraps from the first channel to the last; indexOf -1 is
     * not above 0, so an unlisted channel switches to the last one.
     */
    private fun switchToPreviousChannel() {
        ControlsPresenter.maxBitrate = 0
        if (System.currentTimeMillis() - lastChannelChangedTime >= Config.Television.CHANNEL_CHANGE_DELAY) {
            lastChannelChangedTime = System.currentTimeMillis()
            if (State.playerMode == PlayerMode.STREAM && State.currentChannelsList.size > 1) {
                State.currentChannel.disableCatchUp()
                val currentChannelIndex = State.currentChannelsList.indexOf(State.currentChannel)
                if (currentChannelIndex > 0) {
                    State.currentChannelsList.currentChannelNumber = currentChannelIndex - 1
                } else {
                    State.currentChannelsList.currentChannelNumber = State.currentChannelsList.size - 1
                }
                State.currentChannel = State.currentChannelsList.currentChannel ?: return
                play(PlayEvent(State.currentVideoStream, State.currentChannelsList, State.playlist))
                showControls()
            }
        }
    }

    /**
     * Moves to the next program in the channel's EPG only if that program is completed. At the
     * last program, or when the next one is not completed, nothing plays, yet the throttle
     * timestamp has already been updated. A catch-up program that is not in the list returns
     * early.
     */
    private fun switchToNextCatchUpProgram() {
        var currentProgramIndex: Int
        if (System.currentTimeMillis() - lastChannelChangedTime >= Config.Television.CHANNEL_CHANGE_DELAY) {
            lastChannelChangedTime = System.currentTimeMillis()
            val channel = State.currentChannel
            if (State.playerMode == PlayerMode.STREAM && State.currentChannel.isCatchupEnabled) {
                val programs: List<TVProgram> = channel.epg.tvPrograms
                currentProgramIndex = programs.indexOf(channel.catchupProgram)
                if (currentProgramIndex == -1) {
                    return
                }
                if (currentProgramIndex < programs.size - 1) {
                    currentProgramIndex++
                    if (programs[currentProgramIndex].isCompleted) {
                        channel.enableCatchUp(programs[currentProgramIndex])
                        play(PlayEvent(State.currentVideoStream, State.currentChannelsList, State.playlist))
                        showControls()
                    }
                }
            }
        }
    }

    /**
     * Mirror of switchToNextCatchUpProgram toward earlier programs; a null catch-up program
     * returns before the list is searched.
     */
    private fun switchToPreviousCatchUpProgram() {
        var currentProgramIndex: Int
        if (System.currentTimeMillis() - lastChannelChangedTime >= Config.Television.CHANNEL_CHANGE_DELAY) {
            lastChannelChangedTime = System.currentTimeMillis()
            val channel = State.currentChannel
            if (State.playerMode == PlayerMode.STREAM && State.currentChannel.isCatchupEnabled) {
                val programs: List<TVProgram> = channel.epg.tvPrograms
                val program = channel.catchupProgram ?: return
                currentProgramIndex = programs.indexOf(program)
                if (currentProgramIndex == -1) {
                    return
                }
                if (currentProgramIndex > 0) {
                    currentProgramIndex--
                    if (programs[currentProgramIndex].isCompleted) {
                        channel.enableCatchUp(programs[currentProgramIndex])
                        play(PlayEvent(State.currentVideoStream, State.currentChannelsList, State.playlist))
                        showControls()
                    }
                }
            }
        }
    }

    /**
     * Reached from the digit timer through the handler, or directly once enough digits are typed.
     * Numbers are 1-based, so "5" selects index 4.
     */
    private fun setChannelFromNumber() {
        if (enteredChannelNumber.isEmpty()) {
            return
        }

        val channelNumber = enteredChannelNumber.toInt() - 1

        if (channelNumber < 0) {
            return
        }

        // Selection always uses the first list of the general playlist and resets State to it,
        // whichever list was current. A number beyond that list changes nothing, and the typed
        // digits stay on screen.
        val playlist = ResourceKeeper.generalPlaylist
        if (playlist[0].size > channelNumber) {
            // As in switchToNextChannel: the old channel leaves catch-up, and the new one plays as
            // a channel, is remembered as last played and gets its controls.
            State.currentChannel.disableCatchUp()
            State.playlist = ResourceKeeper.generalPlaylist
            State.currentChannelsList = State.playlist[0]
            State.currentChannel = State.currentChannelsList[channelNumber]
            play(PlayEvent(State.currentChannel, State.currentChannelsList, State.playlist))
            showControls()
            enteredChannelNumber = ""
            channelNumberTimer?.cancel()
            view.hideChannelNumber()
        }
    }

    private fun showControls() {
        // The controls fragment gets the current stream and the shared player.
        view.addControlsFragment(State.currentVideoStream, player)
    }

    private fun hideControls() {
        view.removeControlsFragment()
    }

    /**
     * Message codes are sent from Timer threads; handleMessage runs on the handler's looper, where
     * the view and channel selection are touched.
     */
    private class MainHandler(private val presenter: VideoPresenter) : Handler() {
        companion object {
            const val MSG_HIDE_INFO = 101
            const val MSG_CHANNEL_TIMER = 201
        }

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_HIDE_INFO -> presenter.view.hideInfo()
                MSG_CHANNEL_TIMER -> presenter.setChannelFromNumber()
            }
        }
    }

    /**
     * Inner class, so run() can reach the presenter's handler.
     */
    private inner class TaskForCNTimer : TimerTask() {
        override fun run() {
            handler.sendEmptyMessage(MainHandler.MSG_CHANNEL_TIMER)
        }
    }

    /**
     * Process-wide singleton, so it outlives the presenter and can be handed to
     * PlayerNotificationService. currentChannel stays set in CINEMA mode and keeps the last
     * channel.
     */
    object State {
        lateinit var currentChannel: Channel
        lateinit var currentChannelsList: ChannelsList
        var currentFilm: Film? = null
        lateinit var playlist: List<ChannelsList>
        var playerMode: PlayerMode = PlayerMode.STREAM
        /**
         * STREAM mode resolves to the channel; any other mode needs currentFilm to be set, or the
         * !! throws.
         */
        val currentVideoStream: VideoStream
            get() = if(playerMode == PlayerMode.STREAM) currentChannel else currentFilm!!


        /**
         * currentChannelsList must be assigned before lastChannelNumber is read, because that
         * getter searches it.
         */
        fun initialize() {
            playlist = ResourceKeeper.generalPlaylist
            currentChannelsList = playlist[0]
            currentChannelsList.currentChannelNumber = lastChannelNumber
            currentChannel = currentChannelsList.currentChannel!!
            log("VideoState: " + currentChannel)
        }

        /**
         * Index of the last played channel in the current list; an id of -1, or an id not in the
         * list, gives 0.
         */
        private val lastChannelNumber: Int
            private get() {
                val id = Settings.lastPlayedChannelId
                if (id == -1) {
                    return 0
                }
                for (i in 0 until currentChannelsList.size) {
                    if (currentChannelsList[i].id == id) {
                        return i
                    }
                }
                return 0
            }

    }

    /**
     * Static, so the player and the exit flag survive across presenters and can be reached by the
     * service. When playerExit is true, prepareToDestroy does not start the service; initialize
     * resets it to false.
     */
    companion object {
        lateinit var player: WebPlayer
        var playerExit = false
    }
}
