/*
 * Enumerates NPS property keys for the submitted score, comment presence and show date.
 */
package app.analytics2;

public enum NpsProperty implements EventProperty {
    NPS_SCORE_SUBMITTED,
    NPS_HAS_COMMENT,
    SHOW_NPS_DATE
}
