/*
 * Runs each request on the IntentService worker thread. It reads the track, asset folder and sound
 * type from the intent, then setSound makes the copy and registers it with RingtoneManager. The
 * outcome is broadcast locally, and both possible answers carry the sound type. setSound opens the
 * track before it touches MediaStore and registers the default only after the copy and its
 * MediaStore entry exist.
 */
package com.BrimeVio.music;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification or alarm sound: copies it to the matching
 * public folder (through MediaStore from Android 10 on, where apps may not write there directly),
 * adds it to MediaStore and sets it as the default of that type. Answers
 * RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and action name is this prefix plus a short name, for example PREFIX +
     * "AUDIO_ITEM", so senders and receivers must use the same full strings.
     */
    private static final String PREFIX = "com.BrimeVio.music.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does no work and sends no answer.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String audioFolder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the type extra is missing, a ringtone is set.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            Uri uri = setSound(item, audioFolder, type);
            answer = new Intent(PREFIX + "RINGTONE_SET");
            answer.putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            answer = new Intent(PREFIX + "ERROR");
        }
        // The type goes on both answers so a receiver can tell which sound the reply concerns.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private Uri setSound(AudioItem item, String audioFolder, int type) throws IOException {
        // Any type other than notification or alarm goes to the ringtones folder; for example,
        // TYPE_ALARM gives DIRECTORY_ALARMS.
        String folderName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the URI's last path segment, so "a/b/song.mp3" gives "song.mp3"; a
        // missing or empty segment gives "track.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        name = name != null && name.length() > 0 ? name : "track.mp3";
        // The MIME type follows the name's extension; an extension with no known type falls back
        // to audio/mpeg below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For a ringtone, notification or alarm, exactly one of the three flags is true; for any
        // other type, all three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;

        // The track is opened (a web track fetched) first, so one that cannot be read adds nothing.
        try (InputStream in = item.isAsset()
                ? getAssets().open(audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore writes the file into the public folder; a copy made earlier is
                // replaced, not listed twice.
                Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // The relative path ends in "/", for example "Ringtones/", and the lookup compares
                // against this exact string.
                String path = folderName + "/";
                try (Cursor earlier = resolver.query(table, new String[] { BaseColumns._ID }, MediaStore.MediaColumns.DISPLAY_NAME
                        + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[] { name, path }, null)) {
                    // The entry stays pending (hidden from other apps) until the bytes are
                    // written; the flag is cleared further down.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    // An entry with the same name and folder is reused: its fields are updated
                    // while its name and path stay as they are.
                    if (earlier != null && earlier.moveToFirst()) {
                        uri = ContentUris.withAppendedId(table, earlier.getLong(0));
                        resolver.update(uri, values, null, null);
                    } else {
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
                        uri = resolver.insert(table, values);
                    }
                }
                if (uri == null) {
                    throw new IOException("MediaStore did not take " + name);
                }
                // "wt" truncates, so a shorter new copy leaves no trailing bytes from the earlier
                // one.
                try (OutputStream out = resolver.openOutputStream(uri, "wt")) {
                    copy(in, out);
                } catch (IOException e) {
                    // A failed copy removes the entry, a reused one too, so no half-written
                    // pending entry is left behind.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                // The values are cleared so the final update changes only the pending flag.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            } else {
                File folder = Environment.getExternalStoragePublicDirectory(folderName);
                // The result of mkdirs is not checked; if the folder is still missing,
                // FileOutputStream throws an IOException and the answer is ERROR.
                folder.mkdirs();
                File file = new File(folder, name);
                // A file of the same name already in the folder is overwritten.
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath picks the internal or the external audio table from the
                // file's path.
                Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                // A copy made earlier is replaced, not listed twice.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
                uri = resolver.insert(table, values);
                if (uri == null) {
                    throw new IOException("MediaStore did not take " + file);
                }
            }
        }
        // Both branches reach this line only with a non-null uri whose bytes are fully written.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    /**
     * Copies in 16 KB chunks until read returns -1; the callers' try blocks close both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
