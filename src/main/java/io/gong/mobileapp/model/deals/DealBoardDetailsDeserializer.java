/*
 * Deserializes a deal board response in two passes. A plain Gson parse first fills the board, its
 * sort options and its deal rows. Then each row's raw "fieldValues" array is reread from the same
 * JSON and turned into typed, titled FieldValue objects, with each value's metadata taken by
 * position from the sort options.
 */
package io.gong.mobileapp.model.deals;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.List;

import dealmodel.BoardDetails;
import board.DealRow;
import app.util.AppLog;

public class DealBoardDetailsDeserializer implements JsonDeserializer<BoardDetails>
{
    /**
     * Gson with no adapters registered, so parsing BoardDetails here never calls back into this
     * deserializer.
     */
    private Gson gson;

    public DealBoardDetailsDeserializer()
    {
        gson = new Gson ();
    }

    @Override
    public BoardDetails deserialize (JsonElement jsonElement, Type type, JsonDeserializationContext context)
    {
        long startTime = System.nanoTime ();
        BoardDetails details = gson.fromJson (jsonElement, BoardDetails.class);
        JsonArray dealListJson = jsonElement.getAsJsonObject ().getAsJsonArray ("dealList");
        List<FieldDescriptor> fieldDescriptors = details.getSortOptions ();
        List<DealRow> dealRows = details.getDeals ();
        for (int i = 0; i < dealRows.size (); i++)
        {
            DealRow dealRow = dealRows.get (i);
            // Each row is stamped with the board id, since the row JSON alone does not carry it.
            dealRow.setBoardId (details.getBoard ().getId ());
            // Assumes the i-th "dealList" entry matches the i-th parsed row. The j-th value is
            // described by the j-th sort option, so a row with more values than options throws
            // IndexOutOfBoundsException.
            JsonArray rowValues = dealListJson.get (i).getAsJsonObject ().getAsJsonArray ("fieldValues");
            for (int j = 0; j < rowValues.size (); j++)
            {
                FieldDescriptor fd = fieldDescriptors.get (j);
                FieldValue fv = new FieldValue ();
                fv.setType (fd.getValueType ());
                fv.setValue (rowValues.get (j));
                fv.setTitle (fd.getLabel ());
                fv.setHidden (fd.isHidden ());
                // Values are appended, so the row's list gains one entry per value in
                // "fieldValues".
                dealRow.getFieldValues () . add (fv);
            }
        }

        AppLog.logTiming ("Deserialized board details", startTime);

        return details;
    }
}
