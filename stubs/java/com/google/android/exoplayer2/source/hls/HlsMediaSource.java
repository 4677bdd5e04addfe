// Stand-in for ExoPlayer 2.8/2.9's HlsMediaSource, not the library. prepareSource fetches the playlist
// the Uri names through the DataSource.Factory (so with its user agent and request headers), off the
// main thread: each #EXT-X-STREAM-INF variant's BANDWIDTH and RESOLUTION become a Format in one
// TrackGroup, and the first variant's media playlist gives the duration (the sum of its #EXTINF when it
// has #EXT-X-ENDLIST, else unknown). A media playlist named directly is one variant with no bitrate or
// size. It reports to the player on the main looper. It fetches no segments and decodes nothing.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each call to prepareSource reads each playlist once. In the library, a live media playlist is
 * fetched again and again as it grows. Here, a live stream's duration stays unknown and its
 * segment list never changes after loading.
 */
public final class HlsMediaSource implements MediaSource {
    private static final String STREAM_INF = "#EXT-X-STREAM-INF:";
    private static final Pattern BANDWIDTH = Pattern.compile("(?:^|,)BANDWIDTH=(\\d+)");
    private static final Pattern RESOLUTION = Pattern.compile("(?:^|,)RESOLUTION=(\\d+)x(\\d+)");

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;
    private final MediaSourceEventListener eventListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SourceInfoRefreshListener listener;

    public HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler,
                          MediaSourceEventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public void prepareSource(SourceInfoRefreshListener l) {
        listener = l;
        DataSource dataSource = dataSourceFactory.createDataSource();
        new Thread(() -> {
            Runnable report;
            try {
                Timeline timeline = load(dataSource);
                report = () -> l.onSourceInfoRefreshed(this, timeline, null);
            } catch (IOException e) {
                report = () -> l.onSourceInfoRefreshError(e);
            }
            Runnable r = report;
            mainHandler.post(() -> {
                if (listener == l) r.run(); // else released meanwhile
            });
        }, "HlsMediaSource").start();
    }

    @Override
    public void releaseSource(SourceInfoRefreshListener l) {
        if (listener == l) listener = null;
    }

    @Override
    public void selectFormat(Format format) {
        if (eventHandler != null && eventListener != null)
            eventHandler.post(() -> eventListener.onDownstreamFormatChanged(format));
    }

    private Timeline load(DataSource dataSource) throws IOException {
        List<String> lines = read(dataSource, uri);
        List<Format> formats = new ArrayList<>();
        String firstVariant = null;
        try {
            for (int i = 0; i < lines.size(); i++) {
                if (!lines.get(i).startsWith(STREAM_INF)) continue;
                String attributes = lines.get(i).substring(STREAM_INF.length());
                Matcher b = BANDWIDTH.matcher(attributes);
                Matcher r = RESOLUTION.matcher(attributes);
                boolean sized = r.find();
                formats.add(new Format(b.find() ? Integer.parseInt(b.group(1)) : -1,
                        sized ? Integer.parseInt(r.group(1)) : -1, sized ? Integer.parseInt(r.group(2)) : -1));
                if (firstVariant == null && i + 1 < lines.size() && !lines.get(i + 1).startsWith("#"))
                    firstVariant = lines.get(i + 1);
            }
            List<String> media = lines;
            if (formats.isEmpty()) {
                formats.add(new Format(-1, -1, -1));
            } else if (firstVariant == null) {
                throw new IOException("No variant URI in " + uri);
            } else {
                media = read(dataSource, Uri.parse(new URL(new URL(uri.toString()), firstVariant).toString()));
            }
            double seconds = 0;
            for (String line : media) {
                if (!line.startsWith("#EXTINF:")) continue;
                int comma = line.indexOf(',');
                seconds += Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma).trim());
            }
            long durationMs = media.contains("#EXT-X-ENDLIST") ? Math.round(seconds * 1000) : Timeline.TIME_UNSET;
            return new Timeline(durationMs, new TrackGroupArray(new TrackGroup(formats.toArray(new Format[0]))));
        } catch (NumberFormatException e) {
            throw new IOException("Malformed playlist " + uri, e);
        }
    }

    /** The playlist's non-blank lines, trimmed. */
    private static List<String> read(DataSource dataSource, Uri playlist) throws IOException {
        List<String> lines = new ArrayList<>();
        try (InputStream in = dataSource.open(playlist);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine())
                if (!line.trim().isEmpty()) lines.add(line.trim());
        }
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U"))
            throw new IOException("Not an HLS playlist: " + playlist);
        return lines;
    }
}
