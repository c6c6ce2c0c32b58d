/*
 * Pairs a column's field object with an ascending or descending order, the shape Gson reads and
 * writes as "field" and "order". A criterion can take its starting order from the column's value
 * type, and callers flip it with toggleSortOrder.
 */
package io.gong.mobileapp.model.deals;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import io.gong.mobileapp.model.deals.FieldDescriptor.FieldValueType;

import java.util.Objects;

public class SortCriteria
{
    public enum SortOrder
    {
        @SerializedName ("DESC")
        DESC,
        @SerializedName ("ASC")
        ASC;

        /**
         * Text-like types (STRING, USER_ID, UNKNOWN) start ascending. Every other type, such as
         * CURRENCY or DATE, starts descending.
         */
        public static SortOrder getSortOrderForValueType (FieldValueType vt)
        {
            switch (vt)
            {
                case STRING:
                case UNKNOWN:
                case USER_ID:
                {
                    return ASC;
                }

                default:
                {
                    return DESC;
                }
            }
        }
    }

    @SerializedName ("field")
    private JsonObject field;
    @SerializedName ("order")
    private SortOrder order;

    public SortCriteria (JsonObject field, SortOrder order)
    {
        this.field = field;
        this.order = order;
    }

    public SortCriteria ()
    {
        // DESC stays in place when Gson reads JSON without an "order" key.
        order = SortOrder.DESC;
    }

    public JsonObject getField ()
    {
        return field;
    }

    public SortOrder getSortOrder ()
    {
        return order;
    }

    public void toggleSortOrder()
    {
        // Only ASC turns into DESC; DESC, and also a null order, become ASC.
        order = (order == SortOrder.ASC ? SortOrder.DESC : SortOrder.ASC);
    }

    @Override
    public boolean equals (Object o)
    {
        if (this == o) return true;
        if (o == null || getClass () != o.getClass ()) return false;
        SortCriteria that = (SortCriteria) o;
        // Expects field to be set; toString dereferences it as well.
        return field . equals (that.field) && order == that.order;
    }

    @Override
    public int hashCode ()
    {
        return Objects.hash (field, order);
    }

    @Override
    public String toString ()
    {
        return field.toString () + " [" + order + "]";
    }
}
