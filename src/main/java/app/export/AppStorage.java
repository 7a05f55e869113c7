package app.export;

import ui.HostActivity;
import util.ExtensionUtils;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Scanner;

@SuppressWarnings("ResultOfMethodCallIgnored")
public abstract class AppStorage {

    public static Uri rootUri;
    public static File externalDir;
    public static File resourcesDir;
    public static File accessDir;
    public static File conXDir;
    public static File documentsDir;

    /**
     * Held while getExternalDir resolves the folder.
     */
    private static final Object externalDirLock = new Object();

    public static final Uri primaryDocumentUri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ASITEDATA");

    /**
     * Token file.
     */
    public static File tokenFile;

    /**
     * Gets the token file in the access directory.
     *
     * @return token file
     */
    public static File getTokenFile() {
        if (tokenFile == null) {
            tokenFile = new File(getAccessDir(), ".token");
        }
        return tokenFile;
    }

    /**
     * Gets the ConX directory
     *
     * @return ConX directory
     */
    public static File getConXDir() {

        if (conXDir == null) {

            // Get the ConX directory
            conXDir = new File(getExternalDir(), "ConX");

            // Make sure it exists
            if (!conXDir.exists())
                conXDir.mkdir();
        }
        return conXDir;
    }

    /**
     * Gets the Access directory
     *
     * @return Access directory
     */
    public static File getAccessDir() {

        if (accessDir == null) {

            // Get the access directory
            accessDir = new File(getExternalDir(), "Access");

            // Make sure it exists
            if (!accessDir.exists())
                accessDir.mkdir();
        }
        return accessDir;
    }

    /**
     * Gets the app's external storage folder, creating it if needed.
     *
     * @return external storage folder
     */
    public static File getExternalDir(Context... ctx) {

        // One caller resolves the folder at a time, so a caller that comes while another waits for
        // ROOT_URI gets that caller's folder.
        synchronized (externalDirLock) {
            // The result is cached, so the wait and the context are used only on the first call that
            // finds externalDir null.
            if (externalDir == null) {

                String folder = "SITEDATA";

                // Default to the public folder
                externalDir = Environment.getExternalStoragePublicDirectory("SITEDATA");

                // Version 11+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                    // Wait for ROOT_URI
                    synchronized (AppStorage.class) {

                        try {

                            // On SDK 30 and later the caller blocks until another thread sets rootUri
                            // and notifies AppStorage.class, with each wait lasting up to 10 s.
                            while (rootUri == null) {

                                Log.d("AppStorage", "waiting for ROOT_URI");

                                // If rootUri is still null after a wait, the next line throws
                                // NullPointerException; the catch below ends the wait, and folder
                                // keeps "SITEDATA".
                                AppStorage.class.wait(10000);

                                // The regex drops everything up to the last colon, so a path ending in
                                // "primary:SITEDATA" gives "SITEDATA".
                                folder = rootUri.getPath().replaceAll(".+:", "");
                            }

                        } catch (Exception e) {
                            Log.d("AppStorage", "timed out");
                        }
                    }

                    // If we have context
                    if (ctx.length > 0) {

                        // Use the external directory
                        externalDir = ctx[0].getExternalFilesDir(folder);
                    }
                }

                // If no external dir, make it
                if (!externalDir.exists()) {
                    // mkdir creates only the last level and its result is ignored.
                    externalDir.mkdir();
                }
            }
            return externalDir;
        }
    }


    /**
     * Gets the Resources folder inside the external folder
     *
     * @return Resources folder
     */
    public static File getResourcesDir() {

        if (resourcesDir == null) {

            // Get the resources directory
            resourcesDir = new File(getExternalDir(), "Resources");

            // Make sure it exists
            if (!resourcesDir.exists())
                resourcesDir.mkdir();
        }
        return resourcesDir;
    }


    /**
     * Checks whether EggMan.txt or DevMan.txt exists in the external folder
     *
     * @return true if either file exists
     */
    public static boolean hasManFiles() {
        File ef = new File(getExternalDir(), "EggMan.txt");
        File df = new File(getExternalDir(), "DevMan.txt");
        return ef.exists() || df.exists();
    }

    /**
     * Deletes the contents of a folder, recursively.
     *
     * @param dir the folder to empty
     */
    public static void deleteRecursive(File dir) {


        // Check that it exists
        if (dir.exists()) {

            // Loop all items
            for (File item : dir.listFiles()) {

                // If file, delete
                if (item.isFile()) {
                    item.delete();
                }

                // Else folder
                else {

                    // Recurse
                    deleteRecursive(item);

                    // Then delete
                    item.delete();
                }
            }
        }
    }


    // Get extensions we're looking for
    public static ExtensionFilter getExtensionFilter(Bundle args) {

        // Defaults ADF files
        String ext = "adf";

        // Get extension if specified
        if (args != null) {

            String candidate = args.getString("*param*extension");

            if (candidate != null) {
                ext = candidate;
            }

        }

        // Create the filter
        String[] exts = ext.split(",");

        // Init filter
        ExtensionFilter filter = new ExtensionFilter();
        filter.extensions = new String[exts.length];

        // Initialize filter object
        int i = 0;
        for (String e : exts) {

            // Prefix with delimiter
            filter.extensions[i++] = ExtensionUtils.concat(".", e);
        }
        return filter;
    }

    /**
     * Reads the last access msg id
     *
     * @return last access msg id, or 0 if unavailable
     */
    public static int readLastAccessId() {
        try {

            // Open for reading
            File idFile = new File(getAccessDir(), "LastAccessMsg.txt");

            if (idFile.exists()) {

                // Read last announce id
                try (Scanner scn = new Scanner(idFile)) {
                    // Only the first line is read; a missing file or any parse error yields 0.
                    return Integer.parseInt(scn.nextLine());
                }
            } else {
                return 0;
            }
        } catch (Throwable ex) {

            // Log and return 0
            Log.w("AppStorage", "Error getting last announcement id, using 0: " + ex.getMessage());
            return 0;
        }
    }

    /**
     * Ensure directory exists.
     */
    public static void ensureDir(File path) {
        if (!path.exists()) {
            File parent = path.getParentFile();
            if (!parent.exists()) {
                // Missing ancestors are created first, from the top down; a path with no parent
                // would throw, because getParentFile returns null.
                ensureDir(parent);
            }
            path.mkdir();
        }
    }

    /**
     * Writes the last access id to the user's storage.
     *
     * @param lastId id to store
     * @throws IOException if the file cannot be written
     */
    public static void writeLastAccessId(int lastId) throws IOException {
        // Open for write
        File idFile = new File(getAccessDir(), "LastAccessMsg.txt");

        if (idFile.exists()) {
            // The file is deleted and then recreated, so it holds only the latest id.
            if (!idFile.delete()) {
                Log.w("AppStorage", "Unable to delete last announcement id file, maybe problem coming");
            }
        }

        if (idFile.createNewFile()) {
            PrintWriter ps = new PrintWriter(idFile);
            ps.println(lastId);
            ps.close();
        } else {
            Log.w("AppStorage", "Unable to create last announcement id file, maybe problem coming");
        }
    }


    /**
     * Sends a file to another application.
     *
     * @param ctx      context to launch from
     * @param file     file to share
     * @param authority authority as declared in manifest
     * @param type     MIME type of file
     * @param title    title
     */
    public static void shareFile(Context ctx, File file, String authority, String type, String title) {

        // Verify existence
        if (!file.exists()) {
            return;
        }

        Uri uri;

        // Attempt to get a file from the provider
        try {
            // A file outside the provider's configured paths throws here; the share is then
            // dropped with only a log entry.
            uri = FileProvider.getUriForFile(ctx, authority, file);
        } catch (Exception ex) {
            Log.e("AppStorage", ex.getMessage());
            return;
        }

        // Create intent for sharing the exported file.

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(type);
        // ClipData and the read-grant flag together pass read permission for the URI on to the
        // chosen app.
        shareIntent.setClipData(ClipData.newRawUri(null, uri));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // Create and start the chooser
        ctx.startActivity(Intent.createChooser(shareIntent, title));
    }


    /**
     * Creates an unused name within the specified category based on date and time.
     *
     * @param c        context to use for localized formatting of date and time.
     * @param category category
     * @param extended subfolder within the category
     * @param type     prefix for file or null
     * @param ext      extension
     * @return file reference that does NOT exist
     */
    public static File createUniqueFile(HostActivity c,
                                        String category,
                                        String extended,
                                        String type,
                                        String ext) {

        // Get access directory
        File sub = new File(getAccessDir(), category);

        // The category/extended folders are not created here; a caller must create them before
        // writing.
        sub = new File(sub, extended);

        // Create date format
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(c);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(c);
        Date now = new Date();

        // Create a new report file, starting with date-time stamp
        String date = dateFormat.format(now).replace('/', '_');
        String time = timeFormat.format(now);

        // Remove anything after a space (am/pm)
        int suffix = time.indexOf(" ");
        // A 12-hour time such as "3:45 PM" loses its AM/PM part, so 3:45 AM and 3:45 PM give the
        // same stamp and are told apart only by the counter.
        if (suffix >= 0) {
            time = time.substring(0, suffix);
        }

        // Replace with underscores
        time = time.replace(':', '_');

        // Set prefix and stamp
        String prefix;
        if (type == null)
            prefix = "";
        else
            prefix = type + "_";
        String stamp = prefix + date + "_" + time;

        // Find an unused name
        File report = new File(sub, stamp + "." + ext);
        int counter = 1;
        // Taken names get "(1)", "(2)" and so on, e.g. report_1_5_24_10_30(1).kml; the
        // check-then-use is not atomic.
        while (report.exists()) {
            String number = String.format("(%d)", counter);
            report = new File(sub, stamp + number + "." + ext);
            ++counter;
        }
        return report;
    }
}
