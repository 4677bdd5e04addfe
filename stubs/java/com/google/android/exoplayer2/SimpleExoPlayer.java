// Stand-in for ExoPlayer 2.8/2.9's SimpleExoPlayer, not the library: it decodes and shows nothing.
// prepare() goes to STATE_BUFFERING and has the media source load its playlists off the main thread,
// then to STATE_READY (or, on a load failure, to STATE_IDLE with onPlayerError). It "plays" the variant
// the track selector picks, re-picked whenever the selector's parameters change, and names it to the
// source, which reports it as the downstream format. It keeps playWhenReady and volume, and a position
// that advances with SystemClock.elapsedRealtime() while playWhenReady and READY (up to the duration).
// Listeners hear on the main looper: onPlayerStateChanged, onTimelineChanged, onTracksChanged,
// onLoadingChanged(true) once loaded, onPlayerError, onSeekProcessed.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SimpleExoPlayer implements ExoPlayer {
    private final MappingTrackSelector trackSelector;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaSource source;
    private MediaSource.SourceInfoRefreshListener sourceListener;
    private Timeline timeline; // null until the source has loaded
    private TrackGroupArray trackGroups = new TrackGroupArray();
    private volatile Format videoFormat;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private float volume = 1f;
    private long positionMs; // the position at clockStartMs
    private long clockStartMs;

    SimpleExoPlayer(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
        trackSelector.init(this::selectTracks);
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        releaseSource();
        timeline = null;
        trackGroups = new TrackGroupArray();
        videoFormat = null;
        source = mediaSource;
        sourceListener = new MediaSource.SourceInfoRefreshListener() {
            @Override
            public void onSourceInfoRefreshed(MediaSource s, Timeline loaded, Object manifest) {
                timeline = loaded;
                trackGroups = loaded.trackGroups;
                selectTracks();
                notifyListeners(l -> l.onTimelineChanged(loaded, manifest, 0)); // 0: the prepared timeline
                notifyListeners(l -> l.onTracksChanged(loaded.trackGroups, new TrackSelectionArray()));
                notifyListeners(l -> l.onLoadingChanged(true));
                setState(STATE_READY);
            }

            @Override
            public void onSourceInfoRefreshError(IOException error) {
                releaseSource();
                setState(STATE_IDLE);
                ExoPlaybackException e = new ExoPlaybackException(error);
                notifyListeners(l -> l.onPlayerError(e));
            }
        };
        setState(STATE_BUFFERING);
        mediaSource.prepareSource(sourceListener);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        syncClock();
        this.playWhenReady = playWhenReady;
        int state = playbackState;
        notifyListeners(l -> l.onPlayerStateChanged(playWhenReady, state));
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /** Timeline.TIME_UNSET until loaded and for a stream with no end. */
    public long getDuration() {
        return timeline == null ? Timeline.TIME_UNSET : timeline.durationMs;
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (playWhenReady && playbackState == STATE_READY) position += SystemClock.elapsedRealtime() - clockStartMs;
        long duration = getDuration();
        return duration == Timeline.TIME_UNSET ? position : Math.min(position, duration);
    }

    /** Nothing is fetched ahead, so this is the current position. */
    public long getBufferedPosition() {
        return getCurrentPosition();
    }

    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, positionMs);
        clockStartMs = SystemClock.elapsedRealtime();
        notifyListeners(Player.EventListener::onSeekProcessed);
    }

    /** The variant being played, or null before loading or with the video renderer disabled. */
    public Format getVideoFormat() {
        return videoFormat;
    }

    public TrackGroupArray getCurrentTrackGroups() {
        return trackGroups;
    }

    public void stop() {
        releaseSource();
        setState(STATE_IDLE);
    }

    public void release() {
        stop();
        trackSelector.init(null);
        listeners.clear();
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void selectTracks() {
        if (timeline == null || source == null) return;
        Format format = trackSelector.selectTracks(trackGroups);
        if (format != null && format != videoFormat) source.selectFormat(format);
        videoFormat = format;
    }

    private void releaseSource() {
        if (source != null) source.releaseSource(sourceListener);
        source = null;
        sourceListener = null;
    }

    private void setState(int state) {
        if (state == playbackState) return;
        syncClock();
        playbackState = state;
        boolean play = playWhenReady;
        notifyListeners(l -> l.onPlayerStateChanged(play, state));
    }

    private void syncClock() {
        positionMs = getCurrentPosition();
        clockStartMs = SystemClock.elapsedRealtime();
    }

    private void notifyListeners(Consumer<Player.EventListener> event) {
        mainHandler.post(() -> {
            for (Player.EventListener listener : listeners) event.accept(listener);
        });
    }
}
