package model;

/**
 * Stats row of a track.
 */
public class TrackStats extends FillStats {
}
