// Stand-in for ExoPlayer 2.8/2.9's DefaultHttpDataSourceFactory, not the library: its data sources open
// a GET with HttpURLConnection carrying the user agent and every default request property. The
// TransferListener is kept as a type only (nothing measures bandwidth).
package com.google.android.exoplayer2.upstream;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
    private static final int TIMEOUT_MS = 8000;

    private final String userAgent;
    private final Map<String, String> requestProperties = new ConcurrentHashMap<>();

    public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener) {
        this.userAgent = userAgent;
    }

    public void setDefaultRequestProperty(String name, String value) {
        requestProperties.put(name, value);
    }

    @Override
    public DataSource createDataSource() {
        return uri -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", userAgent);
            for (Map.Entry<String, String> property : requestProperties.entrySet())
                connection.setRequestProperty(property.getKey(), property.getValue());
            return connection.getInputStream(); // throws on an HTTP error status
        };
    }
}
