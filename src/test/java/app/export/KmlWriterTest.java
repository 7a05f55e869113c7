/*
 * Checks KmlWriter's three jobs under Robolectric. These are the document header and folders
 * written into a zip entry, the rows collectRows builds from a selection, and the HTML table
 * buildRowHtml makes for one stats row in metric and imperial units. writeKml and writer work over
 * in-memory zips, so the output can be read back without a file. context builds a row with length
 * 12 and area 1.5 and lets each test choose units, volumes and compaction.
 */
package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import model.FillStats;
import model.ResultItem;
import model.Track;
import model.TrackStats;
import report.ReportContext;
import report.Selection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class KmlWriterTest {

    /** Writes a document with two folders into a zip entry and reads the entry back. */
    private static String writeKml(long endTime) throws Exception {
        Location at = new Location("test");
        at.setLatitude(45.5);
        at.setLongitude(-73.25);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("doc.kml"));
        // The title holds an ampersand and the description holds markup to check escaping; the
        // comment text is checked to appear verbatim.
        KmlWriter kml = new KmlWriter(RuntimeEnvironment.getApplication(), "Cut & fill", "<b>today</b>",
                "made by tests", at, 1700000000000L, endTime, zip);
        kml.startFolder("One");
        kml.startFolder("Two");
        // Flushed before closing so the writer's pending text reaches the entry; closing the zip
        // also closes the open entry.
        kml.out.flush();
        zip.close();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("doc.kml", in.getNextEntry().getName());
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void writesDocumentOnZipEntry() throws Exception {
        String kml = writeKml(1700003600000L);
        assertTrue(kml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns="));
        assertTrue(kml.contains("<!-- made by tests -->\n<Document>"));
        assertTrue(kml.contains("<name>Cut &amp; fill</name>"));
        // The description is escaped rather than embedded as markup.
        assertTrue(kml.contains("<description>&lt;b&gt;today&lt;/b&gt;</description>"));
        assertTrue(kml.contains("<longitude>-73.25</longitude>"));
        assertTrue(kml.contains("<latitude>45.5</latitude>"));
        // KML timestamps carry a colon in the zone offset
        String stamp = "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d\\d:\\d\\d";
        // (?s) lets .* cross line breaks, since begin and end sit on separate lines.
        assertTrue(kml.matches("(?s).*<gx:TimeSpan>\\s*<begin>" + stamp + "</begin>\\s*<end>" + stamp + "</end>\\s*</gx:TimeSpan>.*"));
        // Starting Two closes One first, with open set to 1. Folder is indented three spaces and
        // its children six.
        assertTrue(kml.contains("<name>One</name>\n      <open>1</open>\n   </Folder>\n   <Folder>\n      <name>Two</name>"));

        // An end time of 0 drops the TimeSpan block entirely.
        assertFalse(writeKml(0).contains("TimeSpan"));
    }

    @Test
    public void collectsRowPerTrackThenFirstAgain() {
        List<Track> loaded = new ArrayList<>();
        ReportContext r = new ReportContext();
        r.selection = new Selection();
        // An empty selection yields no rows.
        assertTrue(KmlWriter.collectRows(r, (t, s) -> loaded.add(t)).isEmpty());

        for (int i = 0; i < 2; i++) {
            ResultItem item = new ResultItem();
            item.value = new Track();
            r.selection.items.add(item);
        }
        ArrayList rows = KmlWriter.collectRows(r, (t, s) -> {
            loaded.add(t);
            // Each row's length records the call's position in the order of loads.
            s.length = loaded.size();
        });
        assertEquals(3, rows.size());
        // The third row comes from the third load.
        assertEquals(3.0, ((TrackStats) rows.get(2)).length, 0);
        // That third load is of the first track again.
        assertEquals(((ResultItem) r.selection.getItem(0)).value, loaded.get(2));
        assertEquals(((ResultItem) r.selection.getItem(1)).value, loaded.get(1));
    }

    /**
     * Builds a row with fixed range A to B, length 12 and area 1.5, and the given units, volumes
     * and compaction.
     */
    private static ReportContext context(boolean metric, double cut, double fill, double compaction) {
        ReportContext r = new ReportContext();
        r.stats = new FillStats();
        r.stats.metric = metric;
        r.stats.showCutFill = true;
        r.stats.rangeStart = "A";
        r.stats.rangeEnd = "B";
        r.stats.length = 12;
        r.stats.area = 1.5;
        r.stats.cut = cut;
        r.stats.fill = fill;
        r.compaction = compaction;
        // Empty notes leave the Notes line out, as buildsImperialRowWithImport checks.
        r.notes = "";
        r.trailer = "end";
        return r;
    }

    private static KmlWriter writer() {
        // Null description, zero times and a discarded zip, since only buildRowHtml is used.
        return new KmlWriter(RuntimeEnvironment.getApplication(), "t", null, "c",
                new Location("test"), 0, 0, new ZipOutputStream(new ByteArrayOutputStream()));
    }

    @Test
    public void buildsMetricRowWithExport() {
        // Fill 100 × 1.2 shows as 120.0. Cut 150 exceeds it by 30, which appears as Export.
        ReportContext r = context(true, 150, 100, 1.2);
        // The run of brackets becomes one, the line break becomes <br> and the tag is escaped.
        r.notes = "a]]]b\n<x>";
        // The extra text is escaped and placed after two <br>, before the trailer.
        String html = writer().buildRowHtml(r, "m&m");
        assertTrue(html.contains("<strong>A-B</strong>"));
        assertTrue(html.contains("Fill Compaction:</strong>1.20</td>"));
        // Values carry one decimal, with the unit in its own left-aligned cell.
        assertTrue(html.contains("Length:</strong></td><td nowrap align=\"right\">12.0</td><td nowrap align=\"left\">m</td>"));
        assertTrue(html.contains("Area:</strong></td><td nowrap align=\"right\">1.5</td><td nowrap align=\"left\">m²</td>"));
        assertTrue(html.contains("Cut:</strong></td><td nowrap align=\"right\">150.0</td><td nowrap align=\"left\">m³</td>"));
        assertTrue(html.contains("Fill:</strong></td><td nowrap align=\"right\">120.0</td>"));
        assertTrue(html.contains("<strong>Export:</strong></td><td nowrap align=\"right\" >30.0</td>"));
        assertTrue(html.contains("<strong>Notes:&emsp;<span>a]b<br>&lt;x&gt;</span></strong><br>"));
        assertTrue(html.endsWith("<br><br>m&amp;m<br>end"));
    }

    @Test
    public void buildsImperialRowWithImport() {
        // Cut 50 falls short of fill 100 × 1.0 by 50, which appears as Import in cu yd.
        ReportContext r = context(false, 50, 100, 1.0);
        r.stats.useNumericStart = true;
        // Shown with two decimals in place of A.
        r.stats.numericStart = 12.5;
        String html = writer().buildRowHtml(r, null);
        assertTrue(html.contains("<strong>12.50-B</strong>"));
        assertTrue(html.contains("12.0</td><td nowrap align=\"left\">ft</td>"));
        assertTrue(html.contains("1.5</td><td nowrap align=\"left\">ft²</td>"));
        assertTrue(html.contains("<strong>Import:</strong></td><td nowrap align=\"right\" >50.0</td><td nowrap align=\"left\">cu yd</td>"));
        assertFalse(html.contains("Notes:"));
        // With null extra text, the table is followed by two <br> and then the trailer.
        assertTrue(html.endsWith("</table><br><br>end"));
    }
}
