/*
 * Gson maps the folderType strings PUBLIC_FOLDER and PRIVATE_FOLDER onto these two constants.
 */
package app.folders;

import com.google.gson.annotations.SerializedName;

public enum FolderType {
    @SerializedName("PUBLIC_FOLDER")
    PUBLIC,
    @SerializedName("PRIVATE_FOLDER")
    PRIVATE;
}
