/*
 * Deep-link parameters for a board. Gson fills boardId from the board-id key along with the
 * inherited LinkParams fields. queryParamsJson has no key annotation and can also be set after
 * parsing through its setter.
 */
package app.deeplink;

import com.google.gson.annotations.SerializedName;

public class BoardLinkParams extends LinkParams {


    @SerializedName("board-id")
    private long boardId;

    private String queryParamsJson;

    @Override
    public String toString() {
        return com.google.common.base.MoreObjects.toStringHelper(this).add("mBoardId", this.boardId).add("mQueryParamsJson", this.queryParamsJson).toString();
    }

    public long getBoardId() {
        return this.boardId;
    }

    public String getQueryParamsJson() {
        return this.queryParamsJson;
    }

    public void setQueryParamsJson(String queryParamsJson) {
        this.queryParamsJson = queryParamsJson;
    }

}
