/*
 * Enumerates property keys for item impression analytics, as EventProperty values.
 */
package app.analytics2;

public enum ItemImpressionProperty implements EventProperty {
    SOURCE_COMP,
    MESSAGE_ID,
    EVENT_ACTION,
    ITEM_TYPE,
    ITEM_POSITION
}
