package report;

import model.FillStats;

/**
 * What a report is made of.
 */
public class ReportContext {

    /**
     * Each item's value is a track, and each track gives one stats row.
     */
    public Selection selection;

    /**
     * Stats row to render.
     */
    public FillStats stats;

    /**
     * Empty notes leave the Notes line out of the row.
     */
    public String notes;

    /**
     * Factor the fill volume is multiplied by.
     */
    public double compaction;

    /**
     * Text that ends the row.
     */
    public String trailer;
}
