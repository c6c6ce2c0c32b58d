package dealboard;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One titled paragraph of a board's "about this board" text.
 */
public class DealBoardDescriptionItem implements Serializable {

    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
