/*
 * A saved search query with an id and a public flag; the name comes from NamedSearchItem.
 */
package io.gong.mobileapp.model.search;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class SavedQuery extends NamedSearchItem
{
    @SerializedName ("id")
    private String id;

    @SerializedName ("isPublic")
    private boolean isPublic;

    public String getId ()
    {
        return id;
    }

    public boolean isPublic ()
    {
        return isPublic;
    }

    @Override
    public boolean equals (Object o)
    {
        if (this == o) return true;
        if (o == null || getClass () != o.getClass ()) return false;
        SavedQuery that = (SavedQuery) o;
        // Calls id.equals directly, so id must be non-null. hashCode covers the same id, flag and
        // name, keeping it consistent with equals.
        return isPublic == that.isPublic &&
            id.equals (that.id) &&
            Objects.equals (this.name, that.name);
    }

    @Override
    public int hashCode ()
    {
        return Objects.hash (id, isPublic, name);
    }

    @Override
    public String toString ()
    {
        return "SavedQuery{" + "mId='" + id + '\'' + ", mPublic=" + isPublic + ", mName='" + name + '\'' + '}';
    }
}
