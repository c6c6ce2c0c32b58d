/*
 * Wraps a single name that Gson can fill through the no-argument constructor; equality, hash and
 * text form all come from that name alone.
 */
package io.gong.mobileapp.model.search;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * A search query with a name: a recent query (its text) or a saved query (SavedQuery).
 */
public class NamedSearchItem
{
    @SerializedName ("name")
    protected String name;

    public NamedSearchItem ()
    {
    }

    public NamedSearchItem (String name)
    {
        this.name = name;
    }

    public String getName ()
    {
        return name;
    }

    @Override
    public boolean equals (Object o)
    {
        if (this == o) return true;
        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // NamedSearchItem with the same name.
        if (o == null || getClass () != o.getClass ()) return false;
        NamedSearchItem that = (NamedSearchItem) o;
        // Objects.equals counts two null names as equal.
        return Objects.equals (name, that.name);
    }

    @Override
    public int hashCode ()
    {
        return Objects.hash (name);
    }

    @Override
    public String toString ()
    {
        return "NamedSearchItem{" + "mName='" + name + '\'' + '}';
    }
}
