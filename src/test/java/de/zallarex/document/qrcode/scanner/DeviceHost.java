/*
 * Supplies device behaviour that the tests register with Robolectric. A content provider backs
 * each media-store insert with its own file in the cache directory. A MediaStore shadow decodes
 * bitmaps from the stored bytes. Inserts hand out rising ids, and reads and writes both reach the
 * file named by that id through openFile, so getBitmap returns exactly what a test wrote.
 */
package de.zallarex.document.qrcode.scanner;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** What a device has and the test machine lacks, shared by the tests. */
public class DeviceHost {

    /** The device's media store: each inserted picture is a file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Last id handed out, shared by every provider instance; the first insert gets 1.
         */
        static int next;

        /**
         * parseId reads the URI's trailing number, so one id always names the same media-<id> file
         * in the cache directory.
         */
        public static File file(Uri uri) {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), "media-" + ContentUris.parseId(uri));
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Writes nothing: the backing file only exists once a caller opens the URI for writing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++next); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string becomes ParcelFileDescriptor flags. Opening an id that was never
            // written, in read mode, throws FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 1; }
        /**
         * Reports 1 only when the backing file existed and was removed.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return file(uri).delete() ? 1 : 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
    }

    /** MediaStore's getBitmap decoding the stream as on a device (Robolectric's answers a blank 100x100 bitmap). */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaBitmaps {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            // The stream is closed once decoding ends; decodeStream gives null for bytes it cannot
            // decode.
            try (InputStream in = cr.openInputStream(url)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }
}
