/*
 * Gson fills this with a folder's children: Folder records from the subFolders key and LibraryItem
 * entries from the calls key. A missing key leaves its list null.
 */
package app.folders;

import com.google.gson.annotations.SerializedName;

import io.gong.mobileapp.model.libraries.LibraryItem;

import java.util.List;

public class FolderContents {

    @SerializedName("subFolders")
    private List<Folder> subFolders;

    @SerializedName("calls")
    private List<LibraryItem> calls;

    public List<LibraryItem> getCalls() {
        return calls;
    }

    public List<Folder> getSubFolders() {
        return subFolders;
    }
}
