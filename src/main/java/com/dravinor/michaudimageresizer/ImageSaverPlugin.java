/*
 * Exposes an "ImageSaver" Capacitor plugin that saves base64 image data into
 * Pictures/SampleImageResizer and then opens or shares the saved image. On API 29 and later,
 * saveImage writes through a MediaStore insert; on older devices, or when the insert returns null,
 * it writes the file directly. Each save records its result in two static fields. openDestination
 * and shareImage read only lastSavedUri, so they act on the most recent save. Both launch their
 * intents on the UI thread.
 */
package com.dravinor.michaudimageresizer;

import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@CapacitorPlugin(name = "ImageSaver")
public class ImageSaverPlugin extends Plugin {

    /**
     * Static, so it is shared by every plugin instance for the life of the process and is null
     * until a save succeeds. The media scanner callback may replace it later with the URI it
     * reports.
     */
    private static Uri lastSavedUri = null;
    /**
     * Absolute file path of the last save. On API 29 and later it is built from the folder and
     * name, not read back from MediaStore.
     */
    private static String lastSavedPath = null;

    @PluginMethod
    public void saveImage(PluginCall call) {
        // The empty default makes a missing key fall into the rejection below.
        String base64Data = call.getString("base64Data", "");
        // The default is "resized_" followed by the current time in milliseconds.
        String filename   = call.getString("filename",
                "resized_" + System.currentTimeMillis() + ".jpg");
        String mimeType   = call.getString("mimeType", "image/jpeg");

        if (base64Data == null || base64Data.trim().isEmpty()) {
            call.reject("Empty image data received");
            return;
        }

        File targetDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "SampleImageResizer");
        // Rejects names that resolve outside the folder, such as "../x.jpg". An empty name also
        // fails, because it resolves to the folder itself.
        if (filename == null || !isInsideDirectory(targetDir, new File(targetDir, filename))) {
            call.reject("Invalid filename");
            return;
        }

        // Strip a data-URL prefix such as "data:image/jpeg;base64,"
        if (base64Data.contains(",")) {
            // Keeps everything after the first comma, so "data:image/png;base64,AAA" becomes
            // "AAA".
            base64Data = base64Data.substring(base64Data.indexOf(",") + 1);
        }
        base64Data = base64Data.trim();

        try {
            // Malformed base64 throws IllegalArgumentException here, which the catch below turns
            // into "Save failed".
            byte[] imageBytes = Base64.decode(base64Data, Base64.DEFAULT);

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);

            // RELATIVE_PATH only exists from API 29; older devices rely on the direct file write
            // below, with no MediaStore entry that would be a second copy elsewhere.
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH places the file in the app's subfolder of Pictures
                values.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + File.separator + "SampleImageResizer");
                // A null result leaves uri null, so the code falls through to the direct file
                // write.
                uri = getContext().getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }

            if (uri != null) {
                try (OutputStream out = getContext().getContentResolver()
                        .openOutputStream(uri)) {
                    if (out != null) {
                        out.write(imageBytes);
                        out.flush();
                    }
                }
                lastSavedUri = uri;
            }

            // ── Without a MediaStore entry, write directly to the public Pictures folder ──
            File picturesDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            File appDir      = new File(picturesDir, "SampleImageResizer");
            // Runs on every path, because outputFile also supplies the reported path and the scan
            // target even when MediaStore already wrote the bytes.
            if (!appDir.exists()) appDir.mkdirs();
            File outputFile = new File(appDir, filename);

            // Skipped when a MediaStore entry exists, so API 29 and later never get a second copy.
            if (uri == null) {
                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                    fos.write(imageBytes);
                    fos.flush();
                }
                lastSavedUri = Uri.fromFile(outputFile);
            }

            lastSavedPath = outputFile.getAbsolutePath();

            // Scanning is asynchronous. Its callback can overwrite lastSavedUri after the call has
            // already resolved, for example replacing the file URI from the direct write.
            MediaScannerConnection.scanFile(getContext(),
                    new String[]{outputFile.getAbsolutePath()},
                    new String[]{mimeType},
                    (path, scannedUri) -> { if (scannedUri != null) lastSavedUri = scannedUri; });

            // Posted to the UI thread so the Toast is created on the main thread, whichever thread
            // runs saveImage.
            getActivity().runOnUiThread(() ->
                Toast.makeText(getContext(),
                        "Saved to Pictures/SampleImageResizer/" + filename,
                        Toast.LENGTH_SHORT).show()
            );

            JSObject result = new JSObject();
            result.put("success",  true);
            // A fixed relative label for display; fullPath carries the absolute location.
            result.put("path",     "Pictures/SampleImageResizer/" + filename);
            result.put("fullPath", lastSavedPath);
            result.put("filename", filename);
            call.resolve(result);

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in decoding, inserting or writing ends here and rejects the call. Static
            // fields already set by this save stay set.
            call.reject("Save failed: " + e.getMessage());
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. Appending the separator stops a
     * sibling such as "SampleImageResizerX", or the folder itself, from matching. An IOException
     * counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @PluginMethod
    public void openDestination(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                Intent intent;
                // With a saved image, the viewer opens that URI; otherwise it opens the whole
                // images collection.
                if (lastSavedUri != null) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(lastSavedUri, "image/*");
                    // The read grant lets the chosen app open a content URI this app owns.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                getContext().startActivity(Intent.createChooser(intent, "Open Resized Images"));
                call.resolve();
            } catch (Exception e) {
                // If the chooser launch throws, this retries once with a plain gallery intent and
                // no chooser. The call is rejected, with a long Toast, only if that retry also
                // throws.
                try {
                    Intent galleryIntent = new Intent(Intent.ACTION_VIEW,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(galleryIntent);
                    call.resolve();
                } catch (Exception e2) {
                    Toast.makeText(getContext(),
                            "Could not open gallery: " + e2.getMessage(),
                            Toast.LENGTH_LONG).show();
                    call.reject(e2.getMessage());
                }
            }
        });
    }

    @PluginMethod
    public void shareImage(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // Rejects until some save in this process has set the URI.
                if (lastSavedUri != null) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, lastSavedUri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(
                            Intent.createChooser(shareIntent, "Share Resized Image"));
                    call.resolve();
                } else {
                    call.reject("No image available to share");
                }
            } catch (Exception e) {
                call.reject("Share failed: " + e.getMessage());
            }
        });
    }
}
