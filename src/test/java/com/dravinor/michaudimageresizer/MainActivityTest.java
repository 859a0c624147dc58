/*
 * Drives MainActivity's "ImageSaver" plugin under Robolectric, through the stub bridge, by plugin
 * and method name, and checks how each call settles, which intents reach the system chooser and
 * what toast appears. Each test gets a fresh activity. openDestination and shareImage only work
 * after an image is saved, so the tests that use them call save() first and expect the media store
 * URI that the save produced.
 */
package com.dravinor.michaudimageresizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** Names run in order: the saved image's URI is static, so the first test runs before any save. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainActivityTest {

    /** A 1x1 PNG. */
    private static final String PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";
    /** Robolectric's content resolver numbers a test's inserts from 1. */
    private static final Uri SAVED_URI =
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);

    private MainActivity activity;
    private File folder;

    @Before
    public void launch() {
        // setup() takes the activity through onCreate, where the bridge builds and names a new
        // instance of each registered plugin.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The plugin reports paths under this folder, and the tests use it to build the expected
        // fullPath and to check that no file is written there directly.
        folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "SampleImageResizer");
    }

    /**
     * Options are key/value pairs in turn, so call("saveImage", "filename", "t.png") sends
     * {"filename":"t.png"}; an odd count throws at options[i + 1].
     */
    private PluginCall call(String method, String... options) {
        JSObject data = new JSObject();
        for (int i = 0; i < options.length; i += 2) {
            data.put(options[i], options[i + 1]);
        }
        // The stub bridge runs the method synchronously, so the returned call is already resolved
        // or rejected.
        return activity.call("ImageSaver", method, data);
    }

    private PluginCall save() {
        // The data-URL prefix is sent as a web page would send it; the write test shows that only
        // the bytes after the prefix reach the media store.
        return call("saveImage", "base64Data", "data:image/png;base64," + PNG, "filename", "t.png");
    }

    private Intent startedChooser() {
        // This removes the intent it returns, and it is null if nothing was started, which would
        // fail on getAction.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the intent that does the work in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void appStartsAndImageSaverAnswers() {
        assertEquals("Image Resizer", activity.getTitle().toString());
        assertEquals("Image Resizer", activity.getString(R.string.app_name));
        // Nothing has been saved yet, so sharing is rejected rather than resolved.
        PluginCall call = call("shareImage");
        assertNull(call.getResult());
        assertEquals("No image available to share", call.getError());
    }

    @Test
    public void openDestinationShowsTheSavedImage() {
        save();
        // resolve() with no data still sets an empty object, so a non-null result means the call
        // was not rejected.
        assertNotNull(call("openDestination").getResult());
        Intent view = startedChooser();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(SAVED_URI, view.getData());
        assertEquals("image/*", view.getType());
    }

    @Test
    public void saveImageRejectsBadInput() {
        assertEquals("Empty image data received", call("saveImage", "filename", "t.png").getError());
        assertEquals("Invalid filename",
                call("saveImage", "base64Data", PNG, "filename", "../x.jpg").getError());
        // "../x.jpg" would land in Pictures itself, the parent of the folder.
        assertFalse(new File(folder.getParentFile(), "x.jpg").exists());
        // A lone base64 character is not a whole group, so decoding fails and the call is rejected
        // with the cause appended to "Save failed: ".
        PluginCall malformed = call("saveImage", "base64Data", "A", "filename", "t.png");
        assertNull(malformed.getResult());
        assertTrue(malformed.getError(), malformed.getError().startsWith("Save failed: "));
        // A failed save leaves no partial file behind.
        assertFalse(new File(folder, "t.png").exists());
    }

    @Test
    public void saveImageWritesTheImageAndResolves() throws Exception {
        ByteArrayOutputStream mediaStore = new ByteArrayOutputStream();
        // The shadow resolver returns this stream whenever SAVED_URI is opened for writing, so it
        // captures the bytes written to the new media store entry.
        shadowOf(activity.getContentResolver()).registerOutputStream(SAVED_URI, mediaStore);
        PluginCall call = save();
        System.out.println("ImageSaver.saveImage resolved with " + call.getResult());

        byte[] png = Base64.decode(PNG, Base64.DEFAULT);
        File file = new File(folder, "t.png");
        assertArrayEquals(png, mediaStore.toByteArray());
        // From Android 10 the MediaStore entry is the one copy; a direct write would throw or duplicate it.
        assertFalse(file.exists());
        JSObject result = call.getResult();
        assertTrue(result.getBoolean("success"));
        // path is relative to the shared storage root, while fullPath is absolute under folder,
        // even though no file exists there.
        assertEquals("Pictures/SampleImageResizer/t.png", result.getString("path"));
        assertEquals(file.getAbsolutePath(), result.getString("fullPath"));
        assertEquals("t.png", result.getString("filename"));
        assertEquals("Saved to Pictures/SampleImageResizer/t.png", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareImageSendsTheSavedImage() {
        save();
        assertNotNull(call("shareImage").getResult());
        Intent send = startedChooser();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share carries the media store URI, not a file path.
        assertEquals(SAVED_URI, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }
}
