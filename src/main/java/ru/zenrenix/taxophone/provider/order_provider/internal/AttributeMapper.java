package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import crewtypes.CrewTypeManager;

import requirements.RequirementsManager;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * Order requirements as the server's attribute values: [{"id": 5, "bool_value": true},
 * {"id": 7, "num_value": 2.0}, {"id": 9, "str_value": "text"}].
 */
public class AttributeMapper {

    private AttributeMapper() {
    }

    public static JsonArray buildCreatedOrderAttributes(CreatedOrder order) {
        return buildAttributes(order.getRequirements());
    }

    /**
     * Without a created order, the options the rider has chosen for the selected crew type, as the
     * create call sends them.
     */
    public static JsonArray buildDefaultAttributes() {
        return buildAttributes(RequirementsManager.getInstance().getSelectedFor(CrewTypeManager.getInstance().getSelectedCrewType()));
    }

    /**
     * The requirements that have a value; a logical one only when it is on.
     */
    private static JsonArray buildAttributes(List<Requirement> requirements) {
        JsonArray attributes = new JsonArray();
        if (requirements == null) {
            return attributes;
        }
        for (Requirement requirement : requirements) {
            Requirement.Value value = requirement.getValue();
            if (value == null || value.getCurrentValue() == null) {
                continue;
            }
            JsonObject attribute = new JsonObject();
            attribute.addProperty("id", requirement.getRequirementId());
            if (value.isLogicalValue()) {
                if (!value.getBooleanValue()) {
                    continue;
                }
                attribute.addProperty("bool_value", true);
            } else if (value.getCurrentValue() instanceof Number) {
                attribute.addProperty("num_value", value.getDecimalValue());
            } else {
                attribute.addProperty("str_value", value.getStringValue());
            }
            attributes.add(attribute);
        }
        return attributes;
    }

    /**
     * Puts the attributes into the request under key, inside the parentKey object when one is
     * given. skipIfEmpty leaves the request alone for an empty list; append adds them to a list
     * already there instead of replacing it.
     */
    public static JsonObject mapAttributes(JsonObject request, JsonArray attributes, String key,
                                           String parentKey, boolean skipIfEmpty, boolean append) {
        if (skipIfEmpty && attributes.size() == 0) {
            return request;
        }
        JsonObject target = parentKey != null ? request.getAsJsonObject(parentKey) : request;
        JsonElement existing = target.get(key);
        if (append && existing != null && existing.isJsonArray()) {
            existing.getAsJsonArray().addAll(attributes);
        } else {
            target.add(key, attributes);
        }
        return request;
    }
}
