package open.menthal.trackers;

/**
 * One of the trackers TrackerRunner runs. start and stop are called on the main
 * thread, and only when isRunning says the call changes something.
 */
public interface Tracker {

    void start();

    void stop();

    boolean isRunning();
}
