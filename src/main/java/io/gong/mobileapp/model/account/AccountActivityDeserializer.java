/*
 * Gson adapter that reads the "type" field of an activity object and builds the matching concrete
 * subclass.
 */
package io.gong.mobileapp.model.account;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * Reads the JSON "type" field and hands the whole object to the matching concrete subclass,
 * because AccountActivityItem is abstract.
 */
public class AccountActivityDeserializer implements JsonDeserializer<AccountActivityItem> {
    @Override
    public AccountActivityItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Going through the context lets the enum's @SerializedName names apply. A missing field
        // or an unknown name gives null, and a non-object element makes getAsJsonObject throw.
        AccountActivityItem.ActivityType type = context.deserialize(json.getAsJsonObject().get("type"),
                                                                 AccountActivityItem.ActivityType.class);
        // The item itself becomes null, so lists built through this adapter can hold null entries.
        if (type == null) {
            return null;
        }
        // OPPORTUNITY_HEADER parses by its constant name but has no case here, so it also falls
        // through to null.
        switch (type) {
            case EMAIL:
                // Naming the concrete class makes Gson use that class's own adapter; this adapter
                // is registered for the abstract type, so the call does not come back here.
                return context.deserialize(json, EmailActivity.class);
            case CALL:
                return context.deserialize(json, CallActivity.class);
            case CRM:
                return context.deserialize(json, CrmActivity.class);
        }
        return null;
    }
}
