package dealmodel;

import com.google.gson.annotations.SerializedName;

/**
 * A deal board as listed in the board picker. toString gives the name the spinner shows.
 */
public class Board {

    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
