package dealboard;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The "about this board" text: a list of titled paragraphs. Serializable, as it travels in an
 * Intent.
 */
public class DealBoardDescription implements Serializable {

    @SerializedName("items")
    private ArrayList<DealBoardDescriptionItem> items = new ArrayList<>();

    public List<DealBoardDescriptionItem> getItems() {
        return items;
    }
}
