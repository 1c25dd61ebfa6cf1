/*
 * An IntentService that handles one intent at a time on a worker thread and ends each with exactly
 * one broadcast naming the outcome. onHandleIntent picks the target folder and media-store flag
 * from the ringtone type, opens the source stream, then writes the copy by one of two paths: from
 * Android 10 on it creates the media-store entry first and writes into it; before that it writes a
 * file in the public folder and inserts its path afterward. Every exception, bad extras included,
 * turns into the ERROR broadcast.
 */
package com.mivorio.dev598876.app709455;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes AUDIO_ITEM the default sound of RINGTONE_TYPE: copies its audio (an asset under
 * AUDIO_FOLDER, or a remote file) into the shared folder of that kind, adds the copy to the media
 * store flagged for the kind and sets it through RingtoneManager. Broadcasts RINGTONE_SET, or
 * ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays RINGTONE_SET only if every step below completes without throwing.
        String result = "RINGTONE_SET";
        try {
            AudioItem item = intent.getParcelableExtra("com.mivorio.dev598876.app709455.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.mivorio.dev598876.app709455.SetRingtoneService.AUDIO_FOLDER");
            // A missing type defaults to -1, which matches no case and fails the whole request.
            int type = intent.getIntExtra("com.mivorio.dev598876.app709455.SetRingtoneService.RINGTONE_TYPE", -1);
            String directory;
            String flag;
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    directory = Environment.DIRECTORY_RINGTONES;
                    flag = MediaStore.Audio.Media.IS_RINGTONE;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    flag = MediaStore.Audio.Media.IS_ALARM;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }

            // The copy is named after the last segment of the item's uri, and the mime type is
            // first guessed from that name.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            InputStream in;
            // Assets are read relative to AUDIO_FOLDER when it is non-empty: folder "tones" and
            // uri "x.ogg" open "tones/x.ogg".
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // Any status but 200 fails before a byte is copied.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
                // The server's type replaces the guess, without parameters: "audio/ogg;
                // codecs=opus" becomes "audio/ogg".
                if (connection.getContentType() != null)
                    mimeType = connection.getContentType().split(";")[0].trim();
                in = connection.getInputStream();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // audio/mpeg is used when neither the guess nor the server gives a type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(flag, true);
            ContentResolver resolver = getContentResolver();
            Uri uri = null;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, shared folders are written through the media store.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = resolver.openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // If the folder cannot be created, opening the file throws and the request reports
                // ERROR.
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
            }
            try {
                // Copies in 16 KB chunks; both streams are closed whether or not the copy
                // completes.
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            } finally {
                out.close();
                in.close();
            }
            // Only the path before Android 10 arrives here with no uri; it registers the file now
            // that its data is written.
            if (uri == null)
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null)
                throw new IOException("Media store refused " + name);
            // The new media-store uri becomes the default sound for the chosen type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the class-qualified prefix plus RINGTONE_SET or ERROR, sent with the
        // default category.
        Intent broadcastIntent = new Intent("com.mivorio.dev598876.app709455.SetRingtoneService." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }
}
