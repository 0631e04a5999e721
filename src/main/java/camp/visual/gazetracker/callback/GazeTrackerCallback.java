package camp.visual.gazetracker.callback;

/**
 * Common type of the listeners that {@code GazeTrackerCore.setCallbacks} takes.
 */
public interface GazeTrackerCallback {
}
