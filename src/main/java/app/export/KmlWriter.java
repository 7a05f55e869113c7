package app.export;

import model.ResultItem;
import model.Track;
import model.TrackStats;
import model.StatsConverter;
import model.FillStats;
import report.ReportContext;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipOutputStream;

/**
 * Writes KML output.
 */
public final class KmlWriter {

    /**
     * Stream that output is written to.
     */
    public PrintStream out;

    /**
     * Format for timestamp in KML output.
     */
    public final SimpleDateFormat timestampFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());

    /**
     * Format for dates.
     */
    public DateFormat dateFormat = DateFormat.getDateInstance();

    /**
     * Format for times.
     */
    public DateFormat timeFormat = DateFormat.getTimeInstance();


    /**
     * Start time for export.
     */
    public final long startTime;

    /**
     * End time for export. 0 omits the time span.
     */
    public final long endTime;

    /**
     * Unit label for metric lengths.
     */
    public final String metricLengthUnit;

    /**
     * Unit label for imperial lengths.
     */
    public final String imperialLengthUnit;

    /**
     * Unit label for metric areas.
     */
    public final String metricAreaUnit;

    /**
     * Unit label for imperial areas.
     */
    public final String imperialAreaUnit;

    /**
     * Unit label for metric volumes.
     */
    public final String metricVolumeUnit;

    /**
     * Unit label for imperial volumes.
     */
    public final String imperialVolumeUnit;

    /**
     * name of open folder or null if none.
     */
    public String openFolder;

    public boolean isFolderOpen;

    public String placemarkLabel;

    public String folderLabel;

    public boolean isExported;

    public String pendingName;

    /**
     * Constructs writer.
     *
     * @param context   context
     * @param title     title
     * @param description description text or null if none
     * @param creator   text for the leading comment
     * @param zoomTo    position to center around
     * @param startTime start of the time span
     * @param endTime   end of the time span, 0 for none
     * @param kml       stream for output
     */
    public KmlWriter(Context context,
              String title, String description, String creator,
              Location zoomTo, long startTime, long endTime, ZipOutputStream kml) {
        // These are written before the header, because writeLookAt at the end of the constructor
        // reads endTime and startTime.
        this.startTime = startTime;
        this.endTime = endTime;

        // Get unit strings
        metricLengthUnit = context.getString(R.string.unit_m);
        imperialLengthUnit = context.getString(R.string.unit_ft);
        metricAreaUnit = context.getString(R.string.unit_m2);
        imperialAreaUnit = context.getString(R.string.unit_ft2);
        metricVolumeUnit = context.getString(R.string.unit_m3);
        imperialVolumeUnit = context.getString(R.string.unit_cu_yd);

        // Begin writing
        out = new PrintStream(kml);
        // The header, the tool comment, Document, name, description and LookAt are written here;
        // Document and kml are left open, so later output nests inside them and the stream stays
        // open.
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        out.print("<kml xmlns=\"http://www.opengis.net/kml/2.2\" ");
        out.print("xmlns:gx=\"http://www.google.com/kml/ext/2.2\" ");
        out.print("xmlns:kml=\"http://www.opengis.net/kml/2.2\" ");
        out.println("xmlns:atom=\"http://www.w3.org/2005/Atom\"> ");

        // Tool comment
        out.print("<!-- ");
        // The creator text goes in unescaped, so a "--" inside it would break the XML comment.
        out.print(creator);
        out.println(" -->");

        // Begin document
        out.println("<Document>");

        // Write name
        writeElement("   ", "name", TextUtils.htmlEncode(title));
        out.println("   <open>1</open>");

        // Write description if any
        if (description != null) {
            // The description is HTML-encoded just like the title, so markup in it shows as text.
            writeElement("   ", "description", TextUtils.htmlEncode(description));
        }

        // Write look at
        writeLookAt("   ", zoomTo);
    }


    /**
     * Collects stats rows for the selected items.
     *
     * @param r         report context
     * @param converter converter that loads the stats
     * @return list of stats rows, may be empty
     */
    public static ArrayList collectRows(ReportContext r, StatsConverter converter) {

        // An empty selection returns an empty list; otherwise the list holds one row per item plus
        // the repeated first row.
        ArrayList rows = new ArrayList();

        // Iterate over the selected items
        for (Object result : r.selection.items) {

            // Every selected item must be a ResultItem whose value is a Track; any other type
            // throws ClassCastException.
            Track t = (Track) ((ResultItem) result).value;

            // Create the stats object and load it with track data
            TrackStats row = new TrackStats();
            converter.loadStats(t, row);

            // add stats row to output buffer
            rows.add(row);
        }

        // If not empty, add the first item again
        if (!r.selection.isEmpty()) {
            // Create the stats object and load it with track data
            TrackStats row = new TrackStats();
            // The first selected item is loaded a second time and appended, so a selection of n
            // items yields n + 1 rows, the last repeating the first.
            converter.loadStats((Track) ((ResultItem) r.selection.getItem(0)).value, row);

            // add stats row to output buffer
            rows.add(row);
        }
        return rows;
    }


    /**
     * Formats time in format for KML, with colon in timezone offset
     *
     * @param unixTime unix timestamp for time
     * @return time in format for kml
     */
    public final String formatTimestamp(long unixTime) {
        // Add timestamp
        String timeStamp = timestampFormat.format(unixTime);
        // SimpleDateFormat "Z" yields an offset such as +0200 and KML wants +02:00, so a colon
        // goes before the last two characters, e.g. "2024-01-05T10:30:00.000+0200" becomes
        // "...+02:00".
        int pivot = timeStamp.length() - 2;
        timeStamp = timeStamp.substring(0, pivot) + ":" + timeStamp.substring(pivot);
        return timeStamp;
    }

    /**
     * Build an HTML summary to go in as description
     *
     * @param r    report context with the fill data
     * @param note memo to be included
     */
    public final String buildRowHtml(ReportContext r,
                                String note) {

        // Set units for output
        String lengthUnit, areaUnit, volumeUnit;

        FillStats s = r.stats;
        String description = r.notes;

        // Set the units and number format
        if (s.metric) {
            lengthUnit = metricLengthUnit;
            areaUnit = metricAreaUnit;
            volumeUnit = metricVolumeUnit;
        } else {
            lengthUnit = imperialLengthUnit;
            areaUnit = imperialAreaUnit;
            volumeUnit = imperialVolumeUnit;
        }

        // Pattern "#.#" with a minimum of one fraction digit shows at least one decimal, so 12
        // prints as "12.0"; the two-decimal format below prints 1.5 as "1.50".
        DecimalFormat defaultFormat = new DecimalFormat("##,###,###.#");
        defaultFormat.setDecimalSeparatorAlwaysShown(true);
        defaultFormat.setMinimumFractionDigits(1);

        DecimalFormat format = new DecimalFormat("##,###,###.##");
        format.setDecimalSeparatorAlwaysShown(true);
        format.setMinimumFractionDigits(2);

        // Format numbers
        StringBuilder html = new StringBuilder();

        // Make table
        html.append("<table style=\"margin-left:20px\"><tr style=\"border-bottom:1px; border-bottom-color:#666666\">");

        // Show target range
        String title = s.rangeStart;
        // When useNumericStart is set, the numeric start is formatted to two decimals and replaces
        // the text start.
        if (s.useNumericStart)
            title = String.format(Locale.getDefault(), "%.2f", s.numericStart);

        String designRange = s.rangeEnd;

        // The range heading is written only when both ends are non-null.
        if (title != null && designRange != null) {
            html.append("<td nowrap align=\"left\" colspan=\"3\" style=\"padding-bottom: 25px;\"><strong>");
            html.append(title);
            html.append("-");
            html.append(designRange);
            html.append("</strong></td>");
        }

        // Show the compaction
        if (s.showCutFill) {
            html.append("<td nowrap align=\"right\" colspan=\"3\" style=\"padding-left:25px; padding-bottom: 25px;\" nowrap=\"nowrap\"><strong>Fill Compaction:</strong>");
            html.append(format.format(r.compaction));
            html.append("</td>");
        }
        html.append("</tr><tr height=\"2px\">");

        html.append("<td  nowrap align=\"right\" style=\"padding-right: 10px;\"><strong>Length:</strong></td><td nowrap align=\"right\">");
        html.append(defaultFormat.format(s.length));
        html.append("</td><td nowrap align=\"left\">");
        html.append(lengthUnit);
        html.append("</td>");

        // For cut
        if (s.showCutFill) {
            html.append("<td nowrap align=\"right\" style=\"padding-left:25px;\"><strong>Cut:</strong></td><td nowrap align=\"right\">");
            html.append(defaultFormat.format(s.cutVolume()));
            html.append("</td><td nowrap align=\"left\">");
            html.append(volumeUnit);
            html.append("</td>");
        }
        html.append("</tr><tr height=\"2px\">");

        html.append("<td nowrap align=\"right\" style=\"padding-right: 10px;\"><strong>Area:</strong></td><td nowrap align=\"right\">");
        html.append(defaultFormat.format(s.area));
        html.append("</td><td nowrap align=\"left\">");
        html.append(areaUnit);
        html.append("</td>");

        // Show required fill material
        if (s.showCutFill) {
            html.append("<td nowrap align=\"right\" style=\"padding-left:25px;\"><strong>Fill:</strong></td><td nowrap align=\"right\">");
            // Fill is scaled by the compaction factor; with fill 100 and compaction 1.2 the cell
            // shows 120.0.
            html.append(defaultFormat.format(s.fillVolume() * r.compaction));
            html.append("</td><td nowrap align=\"left\">");
            html.append(volumeUnit);
            html.append("</td>");
        }
        html.append("</tr>");

        // Summarize export or import
        if (s.showCutFill) {
            // Show import value
            html.append("<tr><td nowrap colspan=\"3\"></td>");
            html.append("<td nowrap colspan=\"3\" style=\"padding-left:25px; padding-top:0px;\"><hr></td></tr>");
            html.append("<tr><td nowrap colspan=\"3\"></td><td nowrap align=\"right\">");

            // Cut exceeding compacted fill is an export, otherwise an import, a tie included;
            // the amount is the absolute difference, so cut 150 against compacted fill 120
            // shows Export 30.0.
            if (s.cutVolume() > (s.fillVolume() * r.compaction)) {
                html.append("<strong>Export:</strong></td>");
            } else {
                html.append("<strong>Import:</strong></td>");
            }

            html.append("<td nowrap align=\"right\" >");
            html.append(defaultFormat.format(Math.abs(s.cutVolume() - (s.fillVolume() * r.compaction))));
            html.append("</td><td nowrap align=\"left\">");
            html.append(volumeUnit);
            html.append("</td></tr>");
        }

        // Close table, then add notes
        html.append("</table>");
        html.append("<br>");

        // r.notes must not be null here, since length() is called on it.
        if (description.length() > 0) {
            html.append("<strong>Notes:&emsp;<span>");

            // HTML encode, then turn newlines into line breaks
            String encoded = description.replace("<", "&lt;");
            encoded = encoded.replace(">", "&gt;");
            encoded = encoded.replace("\n", "<br>");

            // Collapse doubled closing brackets
            while (encoded.contains("]]")) {
                // The loop runs until no "]]" is left, so any run of closing brackets collapses to
                // one; this keeps a CDATA terminator out of the text.
                encoded = encoded.replace("]]", "]");
            }
            html.append(encoded);
            html.append("</span></strong><br>");
        }

        // If memo is included, add it
        if (note != null) {
            html.append("<br>");
            // The memo is fully HTML-encoded and then appended after a line break.
            html.append(TextUtils.htmlEncode(note));
        }

        // Add the trailing text
        html.append("<br>").append(r.trailer);
        return html.toString();
    }


    /**
     * Writes LookAt element.
     *
     * @param indent indent
     * @param center position for center of look at
     */
    public final void writeLookAt(String indent,
                             Location center) {

        // Increase indent for nested items
        String nestedIndent = indent + "   ";

        // Begin lookAt
        writeLine(indent, "<LookAt>");

        // Add time span if meaningful
        if (endTime != 0) {
            // An endTime of 0 leaves out the whole gx:TimeSpan; a nonzero endTime writes both
            // begin and end, with startTime taken as given.
            writeLine(nestedIndent, "<gx:TimeSpan>");
            writeElement(nestedIndent + "   ", "begin", formatTimestamp(startTime));
            writeElement(nestedIndent + "   ", "end", formatTimestamp(endTime));
            writeLine(nestedIndent, "</gx:TimeSpan>");
        }

        // Write center point
        writeElement(nestedIndent, "longitude", String.valueOf(center.getLongitude()));
        writeElement(nestedIndent, "latitude", String.valueOf(center.getLatitude()));
        writeLine(nestedIndent, "<altitude>0</altitude>");
        writeLine(nestedIndent, "<heading>0</heading>");
        writeElement(nestedIndent, "tilt", String.valueOf(0.0));
        // The view looks straight down (tilt 0) from a range of 500 around the center.
        writeElement(nestedIndent, "range", String.valueOf(500.0));

        // End lookAt
        writeLine(indent, "</LookAt>");
    }


    /**
     * Writes line to output stream (println with indentation)
     *
     * @param indent indent string
     * @param text   text to write (followed by line terminator)
     */
    public final void writeLine(String indent, String text) {
        out.print(indent);
        out.println(text);
    }

    /**
     * Writes element to output stream.
     *
     * @param indent    indent to use
     * @param tag       tag
     * @param innerText inner text
     */
    public final void writeElement(String indent, String tag, String innerText) {
        out.print(indent);
        out.print("<");
        out.print(tag);
        out.print(">");
        out.print(innerText);
        out.print("</");
        out.print(tag);
        out.println(">");
    }

    /**
     * Starts a new folder, closing the previous one if any.
     *
     * @param name name for folder
     */
    public final void startFolder(String name) {

        // If prior open folder complete it.
        if (openFolder != null) {
            // Only one folder is open at a time; starting a new one closes the previous Folder
            // first.
            writeLine("   ", "</Folder>");
        }

        // Set new open folder name
        openFolder = name;

        // Begin folder
        writeLine("   ", "<Folder>");

        // Write name
        writeElement("      ", "name", TextUtils.htmlEncode(name));
        // The open flag makes the folder show expanded when it is loaded.
        writeElement("      ", "open", "1");
    }
}
