/*
 * Models one search suggestion: a display name, a category and a set of ids, read by Gson from
 * "name", "simpleCategory" and "ids". Equality and hashing cover all three fields, so suggestions
 * with the same name, category and ids are interchangeable in sets and maps.
 */
package io.gong.mobileapp.model.search;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class CompoundSearchSuggestion implements Serializable
{
    public enum SuggestionCategory
    {
        @SerializedName ("ACCOUNT")
        ACCOUNT,
        @SerializedName ("CUSTOMER")
        CUSTOMER,
        @SerializedName ("CALL_OWNER")
        CALL_OWNER,
        @SerializedName ("COMMENT_HASHTAG")
        COMMENT_HASHTAG,
        @SerializedName ("TRACKER")
        TRACKER,
        @SerializedName ("UNSUPPORTED")
        UNSUPPORTED,

        CALL_TITLE,
        TRANSCRIPT,
        SEPARATOR
    }

    /**
     * A separator with an empty name. Its ids set holds "8", the ordinal of SEPARATOR.
     */
    public static final transient CompoundSearchSuggestion EMPTY = new CompoundSearchSuggestion ("", SuggestionCategory.SEPARATOR);

    @SerializedName ("name")
    private String name;

    @SerializedName ("simpleCategory")
    private SuggestionCategory category;
    @SerializedName ("ids")
    private Set<String> ids;

    /**
     * Used by Gson; ids stays null unless the JSON has an "ids" array.
     */
    public CompoundSearchSuggestion ()
    {}

    public CompoundSearchSuggestion (String name, SuggestionCategory category)
    {
        this.name = name;
        this.category = category;
        ids = new HashSet<String> ();
        // Uses the category's ordinal as the only id; for example, TRACKER gives {"4"}. Reordering
        // the enum changes these ids.
        ids.add (String.valueOf (category.ordinal ()));
    }

    public SuggestionCategory getCategory ()
    {
        return category;
    }

    public Set <String> getIds ()
    {
        return ids;
    }

    public String getName ()
    {
        return name;
    }

    @Override
    public boolean equals (Object o)
    {
        if (this == o) return true;
        if (o == null || getClass () != o.getClass ()) return false;
        CompoundSearchSuggestion that = (CompoundSearchSuggestion) o;
        return Objects.equals (name, that.name) &&
            category == that.category &&
            Objects.equals (ids, that.ids);
    }

    @Override
    public int hashCode ()
    {
        return Objects.hash (name, category, ids);
    }

    @Override
    public String toString ()
    {
        return "CompoundSearchSuggestion{" + "mName='" + name + '\'' + ", mCategory=" + category + ", mIds=" +
            ids + '}';
    }
}
