/*
 * Builds a library item from JSON whose call details sit in a nested "call" object. The top level
 * is parsed once for the library fields and the nested object once as a CallItem. The two results
 * are then merged through LibraryItem's copying constructor.
 */
package io.gong.mobileapp.model.libraries;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import zalreto.CallItem;

public class LibraryCallItemDeserializer implements JsonDeserializer <LibraryItem>
{
    private Gson gson;

    public LibraryCallItemDeserializer()
    {
        gson = new Gson ();
    }

    @Override
    public LibraryItem deserialize (JsonElement jsonElement, Type type, JsonDeserializationContext context)
    {
        long startTime = System.nanoTime ();
        LibraryItem result = gson.fromJson (jsonElement, LibraryItem.class);
        // The element must be an object containing a "call" object, or the next line fails on
        // null.
        JsonObject callItemJson = jsonElement.getAsJsonObject ().getAsJsonObject ("call");
        CallItem callItem = gson.fromJson (callItemJson.toString (), CallItem.class);


        return new LibraryItem (callItem, result);
    }
}
