/*
 * Runs the app's start and a full KMZ export, then prints the results instead of asserting them.
 * It answers HostActivity's folder picker and waits for the background thread to publish the
 * external folder. Next it collects stats rows for two tracks and writes each as a placemark into
 * the doc.kml entry of a uniquely named file. Finally it shares that file.
 */
package app.export;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import model.ResultItem;
import model.StatsConverter;
import model.Track;
import model.TrackStats;
import report.ReportContext;
import report.Selection;
import ui.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Runs the app's start and its KML export in Robolectric and prints what they give:
 * mvn -B -q test -Dtest=ExportExample
 */
@RunWith(RobolectricTestRunner.class)
public class ExportExample {

    @Test
    public void run() throws Exception {

        // Start the app and pick the SITEDATA folder as the user would
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // onCreate started the picker; answering it with RESULT_OK stores the tree and wakes the
        // thread waiting in getExternalDir.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ASITEDATA");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        File folder = activity.getExternalFilesDir("SITEDATA");
        // Polls for up to 100 × 50 ms = 5 s and ends quietly if the folder never appears.
        for (int i = 0; i < 100 && !folder.equals(AppStorage.externalDir); i++) {
            Thread.sleep(50);
        }

        // Two tracks, each with its own figures
        List<Track> tracks = List.of(new Track(), new Track());
        // n is the track's 1-based position, so track 1 gets length 120.5, area 840, cut 300 and
        // fill 180. Track 2 gets 241.0, 1680, cut 150 (integer division 300 / 2) and fill 360.
        StatsConverter converter = (track, stats) -> {
            int n = tracks.indexOf(track) + 1;
            stats.metric = true;
            stats.showCutFill = true;
            stats.rangeStart = "Station " + n;
            stats.rangeEnd = "Station " + (n + 1);
            stats.length = 120.5 * n;
            stats.area = 840 * n;
            stats.cut = 300 / n;
            stats.fill = 180 * n;
        };
        ReportContext r = new ReportContext();
        r.selection = new Selection();
        for (Track t : tracks) {
            ResultItem item = new ResultItem();
            item.value = t;
            r.selection.items.add(item);
        }
        r.notes = "Checked on site";
        // Fill is shown multiplied by this factor, so track 1's fill of 180 shows as about 207.
        r.compaction = 1.15;
        r.trailer = "Exported by the example";

        // Write the KMZ
        File kmz = AppStorage.createUniqueFile(activity, "Reports", "KML", "report", "kmz");
        AppStorage.ensureDir(kmz.getParentFile());
        Location center = new Location("example");
        center.setLatitude(45.5);
        center.setLongitude(-73.6);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            // The two times are 3,600,000 ms apart, one hour, and a non-zero end gives the
            // document a TimeSpan.
            KmlWriter kml = new KmlWriter(activity, "Site survey", "Cut & fill by track", "ExportExample",
                    center, 1700000000000L, 1700003600000L, zip);
            kml.startFolder("Cut and fill");
            // As KmlWriterTest shows, this gives one row per track and then one for the first
            // track again, so two tracks make three placemarks.
            ArrayList rows = KmlWriter.collectRows(r, converter);
            for (Object row : rows) {
                r.stats = (TrackStats) row;
                kml.writeLine("      ", "<Placemark>");
                kml.writeElement("         ", "name", r.stats.rangeStart);
                kml.writeElement("         ", "description", "<![CDATA[" + kml.buildRowHtml(r, null) + "]]>");
                kml.writeLine("      ", "</Placemark>");
            }
            // startFolder leaves its folder open, so these lines close it and the Document and kml
            // elements the constructor began.
            kml.writeLine("   ", "</Folder>");
            kml.writeLine("", "</Document>");
            kml.writeLine("", "</kml>");
            // Flushing the writer before closeEntry ensures any text it holds lands inside
            // doc.kml.
            kml.out.flush();
            zip.closeEntry();
        }

        // Share it
        AppStorage.shareFile(activity, kmz, "app.export.fileprovider", "application/vnd.google-earth.kmz", "Share KMZ");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the SEND intent, whose stream and grant flag are printed below.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);

        System.out.println("File: " + kmz);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(kmz))) {
            System.out.println("Entry: " + in.getNextEntry().getName());
            System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        System.out.println("Share: " + chooser);
        System.out.println("  " + send + " stream=" + send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                + " grant-read=" + ((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0));
    }
}
