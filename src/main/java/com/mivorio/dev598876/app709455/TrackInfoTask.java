/*
 * Fetches a stream server's status page on a background thread and delivers the parsed figures on
 * the main thread. doInBackground stores the URL and an error code in fields as it goes.
 * onPostExecute reads those fields later, so they carry state from one phase to the other. A null
 * result always calls onError first and then onTrackInfo with the empty instance.
 */
package com.mivorio.dev598876.app709455;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Looks up a live stream's figures on the status page of its server (the stream URL's host and
 * port, path /7.html). A page that cannot be read is reported through onError with the stream
 * URL and code -1 (no page) or -3 (not a status page); any other failure gives -2 (bad URL) or
 * the HTTP status. After an error the listener still gets TrackInfo.empty(), so the lookup always
 * ends.
 */
class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
    interface Listener {
        void onTrackInfo(TrackInfo info);

        void onError(String url, int code);
    }

    private final Listener listener;
    private String url;
    private int errorCode;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            // Keeps the scheme, host and port of the stream URL and swaps only the path. A stream
            // on port 8000 with path /nature maps to the same host and port with path /7.html.
            // getPort's -1 for a URL without a port keeps the scheme's default.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Stream servers send the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                errorCode = status;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Reading stops at end of stream, on cancellation, or once 16384 bytes are buffered.
            // The cap is checked before each 1024-byte read, so at most 1023 bytes more can land
            // past it.
            while (!isCancelled() && out.size() < 16384 && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            TrackInfo info = TrackInfo.parse(out.toString("UTF-8"));
            if (info == null) {
                // A 200 response whose body parse rejects is reported as -3, kept apart from
                // transport failures (-1) and bad URLs (-2).
                errorCode = -3;
            }
            return info;
        } catch (MalformedURLException e) {
            errorCode = -2;
        } catch (IOException e) {
            errorCode = -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            info = TrackInfo.empty();
        }
        listener.onTrackInfo(info);
    }
}
