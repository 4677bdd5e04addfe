/*
 * Wraps a SimpleExoPlayer that plays an HLS stream from a URL, sends an authmac token header with
 * each HTTP request, and binds the player to a SimpleExoPlayerView. create() first tears down any
 * earlier player with stop(). It then builds the track selector, quality helper and media source,
 * starts playback, and starts a 300 ms timer that posts the stream size and bitrate on the Bus. A
 * playback error stops the player and schedules create() again after a delay that grows until the
 * stream reaches READY; at READY the delay is reset and any fixed bitrate choice is reapplied.
 * Most controls act only while a player exists, and the quality methods expect create() to have
 * run first.
 */
package com.symelia.ott.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.text.TextUtils

import androidx.fragment.app.FragmentManager

import com.symelia.ott.Bus
import com.symelia.ott.events.StreamInfoRefreshedEvent
import com.symelia.ott.settings.Settings
import com.symelia.ott.utils.Helper
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util

import java.util.Timer
import java.util.TimerTask

import kotlin.math.abs

class WebPlayer
{
    // Passed to each HLS source's adaptive listener in create(); its currentBitrate is the bitrate
    // the info broadcast reports.
    val playerSettings = WebPlayerSettings()

    // Null before create() and after stop(); the volume setter, pause, mute and unmute treat null
    // as no playback and do nothing.
    internal var player : SimpleExoPlayer? = null

    val currentPlayer : SimpleExoPlayer?
        get() = player

    private lateinit var exoView : SimpleExoPlayerView
    private var url : String? = null
    private val context : Context
    // True only while a player exists with playWhenReady off, so a stopped player reports false
    // here and true from isStopped.
    val isPaused : Boolean
        get()
        {
            return if (player!=null && !player!!.playWhenReady)
                true
            else
                false
        }

    val isStopped : Boolean
        get()
        {
            return player == null
        }

    private var hlsMediaSource : HlsMediaSource? = null

    private var volumeBeforeMute = 0.0f

    private var trackSelector : DefaultTrackSelector? = null

    private var mappingSelector : MappingTrackSelector? = null

    private var qualitySelectionHelper : QualitySelectionHelper? = null

    private var timerInfo : Timer? = null

    // The setter also records the value in the shared initialVolume, so a re-created player starts
    // at that level; with no player the call is ignored entirely.
    var volume : Float
        get()
        {
            return if (player != null)
                player!!.volume
            else
                0.0f
        }
        set(value)
        {
            if (player!=null) {
                initialVolume = value
                player!!.volume = value
            }
        }

    val duration : Long
        get()
        {
            return player?.duration ?: 0L
        }

    var currentPosition : Long
        get()
        {
            return player?.currentPosition ?: 0L
        }
        set(value)
        {
            player?.seekTo(value)
        }

    // Returns -1 with no player, while duration and currentPosition fall back to 0.
    val bufferedPosition : Long
        get()
        {
            return player?.bufferedPosition ?: -1L
        }

    private var timerError : Timer? = null

    // Delay in ms before the next create() after a playback error; onPlayerError grows it and the
    // READY state resets it.
    private var errorDelay = INIT_ERROR_DELAY

    constructor(context : Context)
    {
        this.context = context
    }

    // The view must be supplied here or through setExoView before create(), which assigns
    // exoView.player to the lateinit field.
    constructor(context : Context, view : SimpleExoPlayerView) : this(context)
    {
        exoView = view
    }

    fun setExoView(exoView: SimpleExoPlayerView)
    {
        this.exoView = exoView
    }



    /*** When first time player launched, then we use this method
     * from where we can explicitly set the HLS Url
     * For repeated call from InfiniteError case we will call default method
     * From where the last url is used as source url
     * */
    @JvmOverloads
    fun create(url : String? = this.url)
    {
        // A null or empty URL, including the case where no URL has been stored yet, returns
        // without touching the current player.
        if(TextUtils.isEmpty(url)) return
        this.url = url  //for repeated call during InfiniteError case

        // Releases any existing player, source and timers first, so repeated calls do not leave
        // two players running.
        stop()

        // Handler() binds to the calling thread's Looper, so create() must run on a thread that
        // has one; the HLS source delivers its events there.
        val mainHandler = Handler()
        val bandwidthMeter = DefaultBandwidthMeter()
        // Settings.bitrate feeds both this adaptive factory and the selector's max video bitrate
        // cap set just below.
        val videoTrackSelectionFactory: TrackSelection.Factory = AdaptiveTrackSelection.Factory(bandwidthMeter, Settings.bitrate, 2000, 2000, 0.99f)

        val trackSelectorLocal = DefaultTrackSelector(videoTrackSelectionFactory)
        trackSelector = trackSelectorLocal

        trackSelectorLocal.setParameters(
            trackSelectorLocal.buildUponParameters()
                .setMaxVideoBitrate(Settings.bitrate)
                .build()
        )

        // A new helper is built on each create() and wired to this selector, so the quality dialog
        // acts on the current player's tracks.
        qualitySelectionHelper = QualitySelectionHelper()
        qualitySelectionHelper!!.selector = trackSelectorLocal
        qualitySelectionHelper!!.adaptiveTrackSelectionFactory = videoTrackSelectionFactory

        val loadControl = DefaultLoadControl()

        player = ExoPlayerFactory.newSimpleInstance(context, trackSelectorLocal, loadControl)

        val httpDataSourceFactory = DefaultHttpDataSourceFactory(Util.getUserAgent(context, "OTT"), bandwidthMeter)

        // Add session param to http request.
        val token = Helper.getFullToken(context)
        // Every request made through this data source factory carries the token in an authmac
        // header.
        httpDataSourceFactory.setDefaultRequestProperty("authmac", token)

        val uri = Uri.parse(url)
        hlsMediaSource = HlsMediaSource(uri, httpDataSourceFactory, mainHandler, MyAdaptiveListener(playerSettings))

        hlsMediaSource?.let { player?.prepare(it) }

        // initialVolume lives in the companion object, so all WebPlayer instances share it and it
        // survives stop()/create() cycles.
        player?.volume = initialVolume
        exoView.player = player
        player?.playWhenReady = true
        player?.addListener(object : ExoPlayer.EventListener
        {
            override fun onPlayerError(error: ExoPlaybackException)
            {
                // The failed player is released before the retry, and stop() also cancels the
                // previous error timer, so only one retry is pending.
                stop()
                timerError = Timer()
                // This handler is created on the thread that delivers player events, so the
                // message from the timer thread brings create() back onto that thread, reusing the
                // stored URL.
                val h = object : Handler()
                {
                    override fun handleMessage(msg: Message)
                    {
                        create()
                    }
                }

                val tt = object : TimerTask()
                {
                    override fun run()
                    {
                        h.sendEmptyMessage(0)
                    }
                }
                timerError!!.schedule(tt, errorDelay)

                // The delay grows by 1000 ms per error (500, 1500, 2500, and so on) and stops
                // growing once it is at least 60000, so the last step lands at 60500 ms.
                if (errorDelay < MAX_ERROR_DELAY)
                    errorDelay += 1000
            }

            override fun onLoadingChanged(isLoading: Boolean)
            {}

            override fun onPositionDiscontinuity(reason: Int)
            {}

            override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int)
            {}

            override fun onSeekProcessed()
            {}

            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters)
            {}

            override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray)
            { }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int)
            {
                // Runs on every transition to READY, including after rebuffering, so the override
                // is reapplied each time. A stream that got ready restarts the backoff at 500 ms.
                if(playbackState == Player.STATE_READY) {
                    errorDelay = INIT_ERROR_DELAY
                    initQuality()
                }
            }

            override fun onRepeatModeChanged(repeatMode: Int)
            {}

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean)
            {}

        })

        startStreamInfoBroadcast()
    }

    private fun initQuality()
    {
        // With automatic bitrate no override is set, and the adaptive selection and max-bitrate
        // cap from create() stay in charge.
        if(Settings.bitrate==Settings.BITRATE_AUTO)
            return
        // Only renderer index 0 of the currently mapped track info is examined.
        val trackGroups = trackSelector!!.currentMappedTrackInfo?.getTrackGroups(0)

        if(trackGroups!=null && trackGroups.length==0)
            return

        // Keeps the track nearest Settings.bitrate: with tracks of 800000, 1500000 and 3000000 and
        // a setting of 1200000, the differences 400000, 300000 and 1800000 pick index 1.
        var howClose = Int.MAX_VALUE
        var groupIndex = 0
        var trackIndex = 0

        if (trackGroups != null)
        {
            for (i in 0 until trackGroups.length)
            {
                val group = trackGroups[i]
                for (j in 0 until group.length)
                {
                    if(group.getFormat(j).bitrate == Settings.bitrate)
                    {
                        groupIndex = i
                        trackIndex = j
                        break
                    }
                    else
                    {
                        val diff = abs(group.getFormat(j).bitrate - Settings.bitrate)
                        if(diff < howClose)
                        {
                            howClose = diff
                            groupIndex = i
                            trackIndex = j
                        }
                    }
                }
            }
        }

        // If no track was inspected, the indices stay at group 0, track 0.
        val override = DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex)
        val parameters = if (trackGroups != null) trackSelector!!.buildUponParameters()
            ?.setSelectionOverride(0, trackGroups, override) //Renderer index 0
            ?.build() else null
        trackSelector!!.setParameters(parameters!!)
    }

    // With no player, play() builds a new one from the last stored URL.
    fun play()
    {
        if(player!=null)
            player!!.playWhenReady = true
        else
            create()
    }

    fun pause()
    {
        if(player!=null)
            player!!.playWhenReady = false
    }

    fun stop()
    {
        // The source is released with a no-op listener before the player itself is stopped and
        // released.
        hlsMediaSource?.releaseSource(object : MediaSource.SourceInfoRefreshListener
        {
            override fun onSourceInfoRefreshed(source: MediaSource?, timeline: Timeline?, manifest: Any?)
            {}
        })

        hlsMediaSource = null
        player?.stop()
        player?.release()
        player = null
        stopSteamInfoBroadcast()
        timerError?.cancel()
        qualitySelectionHelper = null
    }

    fun startStreamInfoBroadcast()
    {
        timerInfo?.cancel()
        timerInfo = Timer()
        val handler = Handler()
        val tt = object : TimerTask()
        {
            override fun run()
            {
                // Runs on the timer thread; width and height read 0 when there is no player or no
                // video format yet.
                val width = player?.videoFormat?.width ?: 0
                val height = player?.videoFormat?.height ?: 0
                // Posting through the handler makes Bus.post run on the thread that called
                // startStreamInfoBroadcast.
                handler.post(object : Runnable
                {
                    override fun run() {
                        Bus.post(StreamInfoRefreshedEvent(width, height, playerSettings.currentBitrate))
                    }
                })
            }
        }
        // The first tick comes after 300 ms, then one every 300 ms until stopSteamInfoBroadcast or
        // stop cancels the timer.
        timerInfo?.schedule(tt, 300, 300)
    }

    fun stopSteamInfoBroadcast()
    {
        timerInfo?.cancel()
    }

    // Saves the volume before zeroing it and zeroes initialVolume too, so a re-created player also
    // starts muted; a second mute leaves the saved value alone.
    fun mute()
    {
        val p = player ?: return

        if(p.volume!=0.0f)
        {
            volumeBeforeMute = p.volume
            initialVolume = 0.0f
            p.volume = 0.0f
        }
    }

    // Restores only when the player is silent, so an audible player keeps its level;
    // volumeBeforeMute is 0 if mute() never ran.
    fun unmute()
    {
        val p = player ?: return

        if(p.volume==0.0f)
        {
            initialVolume = volumeBeforeMute
            p.volume = volumeBeforeMute
        }
    }

    fun setQuality(maxBitrate : Int)
    {
        // Rebuilds the parameters only when the cap actually changes; trackSelector must already
        // have been set by create().
        if(trackSelector!!.parameters.maxVideoBitrate != maxBitrate)
            trackSelector!!.setParameters(trackSelector!!.buildUponParameters()
                .setMaxVideoBitrate(maxBitrate)
                .build())
    }

    fun showSelectionDialog(fragmentManager : FragmentManager)
    {
        // The tag lookup stops a second dialog from opening while one is shown, and no dialog
        // opens before tracks have been mapped.
        if (trackSelector!!.currentMappedTrackInfo != null && fragmentManager.findFragmentByTag("qualitySelectionHelper")==null)
        {
            qualitySelectionHelper?.trackInfo = trackSelector!!.currentMappedTrackInfo
            qualitySelectionHelper?.show(fragmentManager, "qualitySelectionHelper")
        }
    }

    // Returns the bitrates of the first track group with at least two tracks, in track order, or
    // null when no group has two; it needs a live player.
    fun getBitrates(): IntArray? {
        val groupsCount = player!!.currentTrackGroups.length

        for (i in 0 until groupsCount)
        {
            val trackGroup = player!!.currentTrackGroups[i]

            if (trackGroup.length < 2)
                continue

            val bitratesInGroup = IntArray(trackGroup.length)

            for (j in 0 until trackGroup.length)
            {
                bitratesInGroup[j] = trackGroup.getFormat(j).bitrate
            }

            return bitratesInGroup
        }

        return null
    }


    companion object
    {
        // Upper bound in ms beyond which onPlayerError stops growing the retry delay.
        private var MAX_ERROR_DELAY : Long = 1000 * 60
        private var INIT_ERROR_DELAY : Long = 500
        private var initialVolume = 1.0f
    }

    interface StreamInfoCallback
    {
        fun onStreamInfoRefreshed(width : Int, height : Int, bitrate : Int)
    }
}
