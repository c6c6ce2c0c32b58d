/*
 * Base Gson mapping for deep-link query JSON, holding the keys that any link type may carry;
 * subclasses add their own keys. Numeric ids default to 0 and strings to null when absent.
 */
package app.deeplink;

import com.google.gson.annotations.SerializedName;

public class LinkParams {

    @SerializedName("xtid")
    private String xtid;

    @SerializedName("email-descriptor")
    private String emailDescriptor;

    /**
     * Gson fills id from either the id key or the query-id key.
     */
    @SerializedName(
            alternate = {"query-id"},
            value = "id"
    )
    private long id;

    @SerializedName("workspace-id")
    private long workspaceId;

    @SerializedName("g_ajs_param_source_comp")
    private String source;

    @Override
    public String toString() {
        // emailDescriptor is left out of this string.
        return com.google.common.base.MoreObjects.toStringHelper(this).add("mId", this.id).add("mWorkspaceId", this.workspaceId).add("mSource", this.source)
                .add("mXtid", this.xtid).toString();
    }

    public long getId() {
        return this.id;
    }

    public long getWorkspaceId() {
        return this.workspaceId;
    }
}
