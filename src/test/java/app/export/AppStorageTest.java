/*
 * Checks AppStorage's folder handling under Robolectric with the root URI set before each test, so
 * getExternalDir resolves at once. The tests cover the folder layout, lookups, recursive delete,
 * the extension filter, the last-access id file, unique names and sharing. The static reset clears
 * the cached root and folder fields, and HostActivityTest reuses it.
 */
package app.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;

import ui.HostActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStorageTest {

    private Context context;
    private File external;

    /** Clears AppStorage's cached folders. */
    public static void reset() {
        // Static fields can carry over between tests run in the same class loader, so a field left
        // set would hand a later test an earlier test's folder instead of resolving it anew.
        AppStorage.rootUri = null;
        AppStorage.externalDir = null;
        AppStorage.accessDir = null;
        AppStorage.conXDir = null;
        AppStorage.resourcesDir = null;
        AppStorage.tokenFile = null;
    }

    @Before
    public void setUp() {
        reset();
        // The folder is known before the app starts, so nothing waits for the picker
        AppStorage.rootUri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ASITEDATA");
        context = RuntimeEnvironment.getApplication();
        // The test expects this to equal getExternalFilesDir("SITEDATA"), the folder named at the
        // end of the tree URI above.
        external = AppStorage.getExternalDir(context);
    }

    @After
    public void tearDown() {
        reset();
    }

    @Test
    public void foldersLieInExternalFolder() {
        assertEquals(context.getExternalFilesDir("SITEDATA"), external);
        // Each subfolder is expected to exist after its getter runs and to sit directly under the
        // external folder.
        for (File dir : new File[]{AppStorage.getAccessDir(), AppStorage.getConXDir(), AppStorage.getResourcesDir()}) {
            assertEquals(external, dir.getParentFile());
            assertTrue(dir.isDirectory());
        }
        // The token file is only checked as a path under Access; the test does not require it to
        // exist.
        assertEquals(new File(external, "Access/.token"), AppStorage.getTokenFile());

        File deep = new File(external, "a/b/c");
        // ensureDir is expected to create all three missing levels, not just the last one.
        AppStorage.ensureDir(deep);
        assertTrue(deep.isDirectory());
    }

    @Test
    public void findsManFiles() throws Exception {
        // False on a fresh folder, then true once DevMan.txt sits at the top of the external
        // folder.
        assertFalse(AppStorage.hasManFiles());
        assertTrue(new File(external, "DevMan.txt").createNewFile());
        assertTrue(AppStorage.hasManFiles());
    }

    @Test
    public void deleteRecursiveEmptiesFolder() throws Exception {
        File dir = new File(external, "old");
        AppStorage.ensureDir(new File(dir, "sub"));
        assertTrue(new File(dir, "a.txt").createNewFile());
        assertTrue(new File(dir, "sub/b.txt").createNewFile());
        AppStorage.deleteRecursive(dir);
        // The folder itself is expected to survive with only its contents gone, including the
        // nested subfolder, so list() gives an empty array rather than null.
        assertEquals(0, dir.list().length);
    }

    /**
     * Sorting makes the comparison independent of listFiles order, which the platform does not
     * fix.
     */
    private static String[] names(File[] files) {
        return Arrays.stream(files).map(File::getName).sorted().toArray(String[]::new);
    }

    @Test
    public void extensionFilterPicksMatchingFiles() throws Exception {
        for (String name : new String[]{"a.adf", "b.kml", "c.kmz", "d.txt"}) {
            assertTrue(new File(external, name).createNewFile());
        }
        // With no arguments, only the .adf file of the four passes.
        assertArrayEquals(new String[]{"a.adf"}, names(external.listFiles(AppStorage.getExtensionFilter(null))));

        Bundle args = new Bundle();
        // A comma-separated list under this key replaces the default, so the .kml and .kmz files
        // pass and the .txt and .adf files do not.
        args.putString("*param*extension", "kml,kmz");
        assertArrayEquals(new String[]{"b.kml", "c.kmz"}, names(external.listFiles(AppStorage.getExtensionFilter(args))));
    }

    @Test
    public void lastAccessIdReadsBackOrZero() throws Exception {
        // Reads as 0 while no id has been written.
        assertEquals(0, AppStorage.readLastAccessId());
        AppStorage.writeLastAccessId(42);
        // The second write replaces the first rather than adding to it.
        AppStorage.writeLastAccessId(1234);
        assertEquals(1234, AppStorage.readLastAccessId());

        try (PrintWriter w = new PrintWriter(new File(AppStorage.getAccessDir(), "LastAccessMsg.txt"))) {
            w.println("garbled");
        }
        // Text that is not a number reads back as 0 instead of throwing.
        assertEquals(0, AppStorage.readLastAccessId());
    }

    @Test
    public void uniqueFileCountsTakenNames() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        File first = AppStorage.createUniqueFile(activity, "Reports", "KML", "report", "kmz");
        assertEquals(new File(AppStorage.getAccessDir(), "Reports/KML"), first.getParentFile());
        assertTrue(first.getName().matches("report_.+\\.kmz"));

        AppStorage.ensureDir(first.getParentFile());
        // createNewFile returning true shows createUniqueFile only names the file, so the test has
        // to create it to take the name.
        assertTrue(first.createNewFile());
        File second = AppStorage.createUniqueFile(activity, "Reports", "KML", "report", "kmz");
        // Once the name is taken, "(1)" goes just before the extension.
        assertEquals(first.getName().replace(".kmz", "(1).kmz"), second.getName());
    }

    @Test
    public void shareFileStartsChooserWithGrant() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        File file = new File(external, "out.kmz");
        AppStorage.shareFile(activity, file, "app.export.fileprovider", "application/zip", "Share");
        // A file that does not exist starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        File outside = new File(context.getFilesDir(), "out.kmz");
        assertTrue(outside.createNewFile());
        AppStorage.shareFile(activity, outside, "app.export.fileprovider", "application/zip", "Share");
        // An existing file outside the external folder also starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(file.createNewFile());
        AppStorage.shareFile(activity, file, "app.export.fileprovider", "application/zip", "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        assertEquals("app.export.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/out.kmz"));
        // The read grant is what lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
