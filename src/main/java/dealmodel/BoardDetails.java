package dealmodel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import board.DealRow;
import datetime.ActivityStartDate;
import dealboard.DealBoardDescription;
import deals.BoardOverrides;
import io.gong.mobileapp.model.deals.FieldDescriptor;

/**
 * A board with its columns, deals, totals and the overrides the server applied. Read through
 * DealBoardDetailsDeserializer, which fills each deal's field values from its column.
 */
public class BoardDetails {

    @SerializedName("board")
    private Board board;
    @SerializedName("fields")
    private List<FieldDescriptor> fields = new ArrayList<>();
    @SerializedName("dealList")
    private List<DealRow> deals = new ArrayList<>();
    @SerializedName("totals")
    private BoardTotals totals;
    @SerializedName("overrides")
    private BoardOverrides overrides;
    @SerializedName("description")
    private DealBoardDescription description;
    /**
     * First day of the activity timeline the deal cards show.
     */
    @SerializedName("activityStartDate")
    private ActivityStartDate activityStartDate;

    public Board getBoard() {
        return board;
    }

    public String getBoardId() {
        return String.valueOf(board.getId());
    }

    public List<FieldDescriptor> getSortOptions() {
        return fields;
    }

    public List<DealRow> getDeals() {
        return deals;
    }

    public BoardTotals getTotals() {
        return totals;
    }

    public BoardOverrides getOverrides() {
        return overrides;
    }

    public DealBoardDescription getDescription() {
        return description;
    }

    public ActivityStartDate getActivityStartDate() {
        return activityStartDate;
    }
}
