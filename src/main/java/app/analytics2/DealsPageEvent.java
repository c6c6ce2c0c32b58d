/*
 * Enumerates deals page analytics events covering filters, sorting, board selection, help and
 * onboarding; all of them share one event name.
 */
package app.analytics2;

public enum DealsPageEvent implements AnalyticsEvent {
    DEALS_ADJUST_FILTERS_BUTTON,
    DEALS_ABOUT_THIS_BOARD,
    DEALS_BOARD_SELECTED,
    DEAL_SCREEN_BOARDS_LIST,
    DEALS_WHATS_THIS_SELECTED,
    DEALS_HELP_ICON,
    DEALS_FILTER_DONE_BUTTON,
    DEALS_FILTER_RESET_BUTTON,
    DEALS_FILTER_MENU_ITEM,
    DEALS_SORT_MENU_ITEM,
    DEALS_ONBOARDING_CLOSE,
    DEALS_SCREEN_BACK_ARROW,
    DEALS_SORT_BY,
    DEALS_SORT_FILTER_DIALOG_BACKGROUND,
    DEAL_INFO_SCREEN_IMPRESSION;

    /**
     * This method does not tell the constants apart: every one returns "deals_page".
     */
    @Override
    public String getEventName() {
        return "deals_page";
    }
}
