package model;

/**
 * Cut and fill figures of a range.
 */
public class FillStats {

    /**
     * True for metric units, false for imperial.
     */
    public boolean metric;

    /**
     * Start and end of the range.
     */
    public String rangeStart;
    public String rangeEnd;

    /**
     * True to show numericStart in place of rangeStart.
     */
    public boolean useNumericStart;
    /**
     * Read only when useNumericStart is true; the row shows it with two decimals, so 12.5 becomes
     * 12.50.
     */
    public double numericStart;

    /**
     * True to show the cut and fill volumes.
     */
    public boolean showCutFill;

    /**
     * In metres and square metres when metric, feet and square feet otherwise.
     */
    public double length;
    public double area;

    /**
     * Cut and fill volumes.
     */
    public double cut;
    public double fill;

    /**
     * @return cut volume
     */
    public double cutVolume() {
        return cut;
    }

    /**
     * @return fill volume, before compaction
     */
    public double fillVolume() {
        // The row shows this times ReportContext.compaction, e.g. 100 × 1.2 = 120.
        return fill;
    }
}
