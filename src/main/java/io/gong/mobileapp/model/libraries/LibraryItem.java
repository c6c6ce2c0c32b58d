/*
 * A call as it appears in a library, extending CallItem with a note, when and by whom it was
 * added, and its highlights. Both constructors are package-private, so only code in this package,
 * such as the library deserializer, creates instances.
 */
package io.gong.mobileapp.model.libraries;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import zalreto.CallItem;

import datetime.ActivityStartDate;
import app.highlights.Highlight;

public class LibraryItem extends CallItem
{
    @SerializedName ("note")
    private String note;

    @SerializedName ("addedOn")
    private ActivityStartDate addedOn;

    @SerializedName ("addedByName")
    private String addedByName;

    @SerializedName ("highlights")
    private List <Highlight> highlights;

    LibraryItem ()
    {}

    /**
     * Passes other to CallItem's constructor and copies the four library fields by reference, so
     * the highlights list is shared with thisObject.
     */
    LibraryItem (CallItem other, LibraryItem thisObject)
    {
        super (other);
        this.addedByName = thisObject.addedByName;
        this.addedOn = thisObject.addedOn;
        this.note = thisObject.note;
        this.highlights = thisObject.highlights;
    }

    public String getAddedByName ()
    {
        return addedByName;
    }

    public ActivityStartDate getAddedOn ()
    {
        return addedOn;
    }

    public List <Highlight> getHighlights ()
    {
        return highlights;
    }

    public String getNote ()
    {
        return note;
    }
}
