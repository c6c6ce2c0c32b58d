/*
 * Gson fills this folder record from JSON, taking each field from the key in its SerializedName
 * annotation rather than from the field name. The class only exposes getters, with no setters.
 * toString prints all seven fields through Guava's MoreObjects helper, which gives a readable form
 * for logs.
 */
package app.folders;

import com.google.gson.annotations.SerializedName;

import com.google.common.base.MoreObjects;
import datetime.ActivityStartDate;

public class Folder {
    @SerializedName("id")
    private String mId;
    @SerializedName("name")
    private String mName;
    /**
     * When a key is missing from the JSON, the int counters stay 0 and the object fields stay
     * null, so callers can't tell an absent count from a real zero.
     */
    @SerializedName("numberOfCalls")
    private int mNumberOfCalls;
    @SerializedName("numberOfSubFolders")
    private int mNumberOfSubFolders;
    @SerializedName("folderType")
    private FolderType mFolderType;
    @SerializedName("addedByName")
    private String mAddedByName;
    @SerializedName("lastUpdatedAt")
    private ActivityStartDate mLastUpdatedAt;

    public String getAddedByName() {
        return mAddedByName;
    }

    public FolderType getFolderType() {
        return mFolderType;
    }

    public String getId() {
        return mId;
    }

    public ActivityStartDate getLastUpdatedAt() {
        return mLastUpdatedAt;
    }

    public String getName() {
        return mName;
    }

    public int getNumberOfCalls() {
        return mNumberOfCalls;
    }

    public int getNumberOfSubFolders() {
        return mNumberOfSubFolders;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("mId", mId)
                .add("mName",mName)
                .add("mNumberOfCalls", mNumberOfCalls)
                .add("mNumberOfSubFolders", mNumberOfSubFolders)
                .add("mFolderType", mFolderType)
                .add("mAddedByName", mAddedByName)
                .add("mLastUpdatedAt", mLastUpdatedAt)
                .toString();
    }

}
