/*
 * Enumerates library item property keys such as folder type and item positions.
 */
package app.analytics2;

public enum LibraryItemProperty implements EventProperty {
    FOLDER_TYPE,
    ITEM_POSITION,
    ITEM_SECTION_POSITION,
    HAS_NOTE
}
