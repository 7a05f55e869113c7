package model;

/**
 * Loads the stats of a track.
 */
public interface StatsConverter {

    /**
     * Loads the stats of a track into a stats row.
     *
     * @param track track to read
     * @param stats row to fill in
     */
    void loadStats(Track track, TrackStats stats);
}
