/*
 * Static helpers that the plug-in calls with a Context to find where recordings go, to size and
 * orient the capture, to ask for permissions and to hand a finished video to the gallery or to
 * other apps. Nothing is kept between calls; every method works only on what it is passed.
 * Recordings are written under the app's private files folder. The FileProvider authority built
 * here, together with its configured paths, is what lets shareVideo give other apps a content URI
 * to that private folder. Permission requests go through PermissionRequestFragment, which answers
 * through the callback that the caller passes in.
 */
package com.priterex.replaykit.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.internal.PermissionRequestFragment;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Helper {
    private static final String TAG = "Helper";

    /**
     * Folder for new recordings inside the app's private files, which the plug-in's FileProvider
     * paths (res/xml/rk_file_paths.xml) serve.
     */
    private static final String RECORDINGS_FOLDER = "ReplayKit";

    /**
     * The game's activity, the same one ReplayKitHandler takes from Unity.
     */
    public static Context getCurrentContext() {
        return UnityPlayer.currentActivity;
    }

    /**
     * false is the app's private storage, where recordings are written; true is the public
     * Movies/<app name> folder, where the gallery copy goes before API 29.
     */
    public static String getRecordingsFolder(Context context, boolean useExternalStorage) {
        // With a public Movies folder at /storage/emulated/0/Movies and an app labelled Game, this
        // returns /storage/emulated/0/Movies/Game, so the folder name follows the app's label and
        // not its package.
        if (useExternalStorage) {
            File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            return movies.getAbsolutePath() + "/" + getApplicationName(context);
        }
        // With a files folder at /data/user/0/pkg/files this gives
        // /data/user/0/pkg/files/ReplayKit, the folder that RecordingTest expects a finished
        // recording's parent to be.
        return context.getFilesDir().getAbsolutePath() + "/" + RECORDINGS_FOLDER;
    }

    /**
     * Creates the folders above a file path, never the path itself: for /a/b/c.mp4 it makes /a/b.
     * A bare name such as c.mp4 has no parent, so nothing is created.
     */
    public static void makePathValid(String path) {
        File folder = new File(path).getParentFile();
        if (folder != null && !folder.exists()) {
            folder.mkdirs();
        }
    }

    public static int getDensityDpi(Context context) {
        // The screen density as dots per inch, for example 320 on an xhdpi screen.
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * The default display's real size in pixels, system bars included.
     */
    public static Point getRawScreenSize(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Point size = new Point();
        // getRealSize counts the status and navigation bars that the app's window size leaves out,
        // so a 360x640dp xhdpi portrait screen gives 720x1280.
        displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRealSize(size);
        return size;
    }

    public static boolean isLandscape(Context context) {
        // Only landscape counts; portrait and an undefined orientation both give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Stops at the first permission not granted. An empty array passes every check and so gives
     * true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for one permission through PermissionRequestFragment. The rationale is shown first when
     * the system says one is due, that is after an earlier denial.
     */
    public static void requestPermission(Context context, String permission, final String rationale, IPermissionRequestCallback callback) {
        // The context must be an Activity, or the cast throws ClassCastException before anything
        // is asked.
        final Activity activity = (Activity) context;
        // shouldShowRequestPermissionRationale exists only from API 23, so older devices never see
        // the rationale. The toast is posted to the UI thread because callers need not be on it,
        // and the request below goes ahead without waiting for the toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
                }
            });
        }
        // The fragment takes a list, so the one permission is wrapped in a list of one.
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(permission);
        PermissionRequestFragment.requestPermissions(context, permissions, callback);
    }

    /**
     * Whether the whole file was copied.
     */
    public static boolean copyFile(File source, File destination) {
        // Both streams are closed by try-with-resources on success and on failure alike, and the
        // destination is written from its start, replacing what it held.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at the end of the file, which ends the loop; each pass writes only
            // the length actually read, so the last partial buffer is not padded.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Copying " + source + " to " + destination + " failed : " + e);
            return false;
        }
    }

    /**
     * Lets the media scanner add the file to the gallery.
     */
    public static void scanMedia(Context context, String path) {
        // No MIME types and no completion callback are passed, so the caller is not told when the
        // scan ends.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Removes the media store's entry of the file, then the file itself.
     */
    public static void deleteFileFromMediaStore(Context context, File file) {
        Uri collection = MediaStore.Files.getContentUri("external");
        // Rows of the external Files collection whose DATA column equals the absolute path are
        // removed. When no row matches, nothing is removed there and the file is still deleted
        // below.
        context.getContentResolver().delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * The authority that the manifest gives the plug-in's FileProvider in the app that holds it.
     */
    public static String getFileProviderAuthoityName(Context context) {
        // For the package com.priterex.replaykit this gives
        // com.priterex.replaykit.replaykit.fileprovider, the authority in the content URIs that
        // RecordingFileTest expects.
        return context.getPackageName() + ".replaykit.fileprovider";
    }

    public static void shareVideo(Context context, String path, String text, String subject) {
        // FileProvider.getUriForFile throws IllegalArgumentException for a file outside the paths
        // configured for this authority.
        Uri uri = FileProvider.getUriForFile(context, getFileProviderAuthoityName(context), new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Lets the app the user picks read the content URI without holding a storage permission of
        // its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null chooser title leaves the title to the system.
        context.startActivity(Intent.createChooser(intent, null));
    }
}
