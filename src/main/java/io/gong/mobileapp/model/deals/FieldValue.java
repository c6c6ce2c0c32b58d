/*
 * Holds one cell of a deal row (its value type, column title, hidden flag and raw JSON value) and
 * turns the raw value into display text. The board deserializer builds cells with the no-arg
 * constructor and setters; the four-argument constructor builds them from plain Java values.
 */
package io.gong.mobileapp.model.deals;

import app.util.AppUtils;
import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.model.deals.FieldDescriptor.FieldValueType;
import datetime.ActivityStartDate;

import com.google.gson.JsonElement;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;

public class FieldValue
{
    private FieldValueType type;
    private String title;
    private boolean hidden;
    private JsonElement value;

    public FieldValue ()
    {
        // Stays UNKNOWN until setType runs, which sends displayValue to the plain-string case.
        type = FieldValueType.UNKNOWN;
    }

    public FieldValue (FieldValueType type, String title, boolean hidden, Object value)
    {
        this.type = type;
        this.title = title;
        this.hidden = hidden;
        // Converts any Java value into a JSON tree with the app's Gson, so displayValue reads it
        // the same way as parsed values. For example, the int 40 becomes the primitive 40.
        this.value = AppUtils.getGson ().toJsonTree (value);
    }

    public String getTitle ()
    {
        return title;
    }

    public boolean isHidden ()
    {
        return hidden;
    }

    public void setHidden (boolean hidden)
    {
        this.hidden = hidden;
    }

    /**
     * Abbreviated US month name, unpadded day and four-digit year, used only for DATE cells.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat ("MMM d, yyyy", Locale.US);

    public void setTitle (String title)
    {
        this.title = title;
    }

    public void setType (FieldValueType type)
    {
        this.type = type;
    }

    public void setValue (JsonElement value)
    {
        this.value = value;
    }

    public String displayValue ()
    {
        // A missing value, a JSON null, or a blank primitive such as "  " all show as a dash
        // before any type-specific formatting runs.
        if (value == null || value.isJsonNull () || (value.isJsonPrimitive () && value.getAsString ().trim ().isEmpty ()))
        {
            return "-";
        }

        switch (type)
        {
            case PERCENTAGE:
            {
                // Shows the value as sent, with no scaling: "12.5" gives "12.5%".
                return value.getAsString () + "%";
            }

            case CURRENCY:
            {
                // Uses the company's currency format from the app model singleton.
                NumberFormat currencyFormat = AppModel.getInstance ().getCompanySettings ().getCurrencyFormat ();
                return currencyFormat.format (value.getAsNumber ());
            }

            case DATE:
            {
                // DATE values are parsed as ActivityStartDate objects, and only their date part is
                // printed.
                ActivityStartDate date = AppUtils.getGson ().fromJson (value, ActivityStartDate.class);
                return DATE_FORMAT.format (date.getDate ());
            }

            case USER_ID:
            {
                String userId = value.getAsString ();
                // Looks up the stored user id to get a display name through the app model.
                return AppModel.getInstance ().resolveUserName (userId);
            }

            default:
            {
                // STRING, INT, FLOAT, WARNINGS and UNKNOWN all print the raw primitive text.
                return value.getAsString ();
            }

        }
    }

    @Override
    public boolean equals (Object o)
    {
        if (this == o) return true;
        if (o == null || getClass () != o.getClass ()) return false;
        FieldValue that = (FieldValue) o;
        // Compares the raw JSON values by content, so equal cells from different parses count as
        // equal.
        return hidden == that.hidden && type == that.type && Objects.equals (title, that.title) &&
            Objects.equals (value, that.value);
    }

    @Override
    public int hashCode ()
    {
        return Objects.hash (type, title, hidden, value);
    }

    @Override
    public String toString ()
    {
        return "FieldValue{" + "mType=" + type + ", mTitle='" + title + '\'' + ", mHidden=" + hidden + ", mValue=" +
            value + '}';
    }
}
