/*
 * Describes one column of a deal board as Gson reads it: the raw field object, its display label,
 * the kind of value it holds, and whether it is sortable or hidden. The board deserializer copies
 * the label, type and hidden flag into each FieldValue of that column.
 */
package io.gong.mobileapp.model.deals;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class FieldDescriptor implements Serializable
{
    /**
     * Drives how FieldValue formats a cell and which starting direction SortCriteria picks. Each
     * constant is read from the matching upper-case JSON string.
     */
    public enum FieldValueType
    {
        @SerializedName ("CURRENCY")
        CURRENCY,
        @SerializedName ("PERCENTAGE")
        PERCENTAGE,
        @SerializedName ("USER_ID")
        USER_ID,
        @SerializedName ("WARNINGS")
        WARNINGS,
        @SerializedName ("STRING")
        STRING,
        @SerializedName ("FLOAT")
        FLOAT,
        @SerializedName ("DATE")
        DATE,
        @SerializedName ("INT")
        INT,
        @SerializedName ("UNKNOWN")
        UNKNOWN,
    }

    @SerializedName ("field")
    private JsonObject field;
    @SerializedName ("label")
    private String label;
    @SerializedName ("valueType")
    private FieldValueType valueType;
    @SerializedName ("sortable")
    private boolean sortable;
    @SerializedName ("hidden")
    private boolean hidden;

    /**
     * Private no-arg constructor used by Gson, which keeps this UNKNOWN default when the JSON has
     * no "valueType" key.
     */
    private FieldDescriptor ()
    {
        valueType = FieldValueType.UNKNOWN;
    }

    public JsonObject getField ()
    {
        return field;
    }

    public String getLabel ()
    {
        return label;
    }

    public FieldValueType getValueType ()
    {
        return valueType;
    }

    public boolean isHidden ()
    {
        return hidden;
    }

    public boolean isSortable ()
    {
        return sortable;
    }

    @Override
    public boolean equals (Object o)
    {
        if (this == o) return true;
        if (o == null || getClass () != o.getClass ()) return false;
        FieldDescriptor that = (FieldDescriptor) o;
        // Compares the JSON field object by content, so two descriptors parsed from identical JSON
        // are equal. hashCode uses the same five fields, keeping the two consistent.
        return sortable == that.sortable &&
            hidden == that.hidden &&
            Objects.equals (field, that.field) &&
            Objects.equals (label, that.label) &&
            valueType == that.valueType;
    }

    @Override
    public int hashCode ()
    {
        return Objects.hash (field, label, valueType, sortable, hidden);
    }
}
