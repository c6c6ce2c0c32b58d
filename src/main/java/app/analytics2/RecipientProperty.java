/*
 * Single-constant property enum holding the SELECTED_RECIPIENT_IDS key.
 */
package app.analytics2;

public enum RecipientProperty implements EventProperty {
    SELECTED_RECIPIENT_IDS
}
