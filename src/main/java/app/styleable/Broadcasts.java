package app.styleable;

/**
 * Actions and extras of the app's local broadcasts (LocalBroadcastManager). Several screens name
 * the same action differently; those names share one value here.
 */
public final class Broadcasts {

    private static final String PREFIX = "io.gong.mobileapp.";

    /**
     * A call's data changed (listened, downloaded, ...); carries EXTRA_CALL_ID.
     */
    public static final String ACTION_CALL_UPDATED = PREFIX + "CALL_UPDATED";
    public static final String CALL_UPDATED_ACTION = ACTION_CALL_UPDATED;

    /**
     * A call was added to or removed from listen later; carries EXTRA_CALL_ITEM and EXTRA_TRIGGER.
     */
    public static final String ACTION_LISTEN_LATER_ADD = PREFIX + "LISTEN_LATER_ADD";
    public static final String ACTION_LISTEN_LATER_REMOVE = PREFIX + "LISTEN_LATER_REMOVE";
    public static final String CALL_REMOVED_ACTION = ACTION_LISTEN_LATER_REMOVE;

    /**
     * The data shown may be stale (e.g. the workspace changed): every list reloads.
     */
    public static final String DATA_REFRESH = PREFIX + "DATA_REFRESH";
    public static final String REFRESH_ACTION = DATA_REFRESH;
    public static final String ACTION_REFRESH_CALLS = DATA_REFRESH;
    public static final String ACTION_REFRESH_DEALS = DATA_REFRESH;

    public static final String LIBRARY_CHANGED = PREFIX + "LIBRARY_CHANGED";

    /**
     * Playback started; carries EXTRA_START_TIME.
     */
    public static final String ACTION_PLAYBACK_POSITION = PREFIX + "PLAYBACK_POSITION";
    /**
     * What the NPS survey waits for: a call was played.
     */
    public static final String NPS_TRIGGER_ACTION = ACTION_PLAYBACK_POSITION;

    /**
     * long call id.
     */
    public static final String EXTRA_CALL_ID = "extra_call_id";
    /**
     * The Serializable CallItem concerned.
     */
    public static final String EXTRA_CALL_ITEM = "extra_call_item";
    /**
     * Who sent the broadcast, for the log.
     */
    public static final String EXTRA_TRIGGER = "extra_trigger";
    public static final String EXTRA_SOURCE = EXTRA_TRIGGER;
    public static final String EXTRA_START_TIME = "extra_start_time";

    private Broadcasts() {
    }
}
