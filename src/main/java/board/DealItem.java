package board;

/**
 * A row of the deals list: the filter header (BoardOverrides) or a deal (DealRow).
 */
public interface DealItem {
}
