package model;

/**
 * A recorded track.
 */
public class Track {
}
