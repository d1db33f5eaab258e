/*
 * Maps JSON objects to NuageVspObject instances of the current entity and back. Deserialization
 * looks up each JSON key as an attribute of that entity, drops unknown keys and JSON nulls, and
 * converts values by their JSON kind and the attribute's declared type. External-ID fields carry
 * an "@"+cmsId suffix on the wire: it is stripped on read (also recording CMS_ID on the object)
 * and appended on write. Arrays typed as object lists are parsed recursively with a child entity
 * chosen from the parent entity. The entity field is mutable shared state, so setEntity must be
 * called before parsing a response for another entity.
 */
package net.evdebex.vsp.acs.client.common.model.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.evdebex.vsp.acs.client.common.FilterProcessor;
import net.evdebex.vsp.acs.client.common.NuageVspApiVersion;
import net.evdebex.vsp.acs.client.common.model.NuageVspAttribute;
import net.evdebex.vsp.acs.client.common.model.NuageVspEntity;
import net.evdebex.vsp.acs.client.common.model.NuageVspObject;

public class NuageVspObjectTypeAdapter implements JsonDeserializer<NuageVspObject>, JsonSerializer<NuageVspObject> {
    /**
     * Compared with attribute types to decide whether a JSON array holds child objects to parse
     * recursively.
     */
    public static final Type LIST_TYPE = new TypeToken<List<NuageVspObject>>() {
    }.getType();
    /**
     * Only the public deserialize reads this field; recursive child parsing passes its own entity
     * explicitly instead.
     */
    private NuageVspEntity entity;
    private final NuageVspApiVersion apiVersion;
    private final String externalIdSuffix;
    private final String cmsId;

    public NuageVspObjectTypeAdapter(final NuageVspEntity entity, final NuageVspApiVersion apiVersion, final String cmsId) {
        this.entity = entity;
        this.apiVersion = apiVersion;
        this.cmsId = cmsId;
        // For cmsId "abc" the suffix is "@abc".
        this.externalIdSuffix = '@' + cmsId;
    }

    public void setEntity(final NuageVspEntity entity) {
        this.entity = entity;
    }

    @Override
    public NuageVspObject deserialize(final JsonElement src, final Type srcType, final JsonDeserializationContext context) throws JsonParseException {
        return deserialize(entity, src, context);
    }

    /**
     * Reads one JSON object as the given entity; values are set only for recognised, non-null
     * keys, so an absent or null key leaves the attribute unset rather than set to null.
     */
    private NuageVspObject deserialize(final NuageVspEntity entity, final JsonElement src, final JsonDeserializationContext context) throws JsonParseException {
        final NuageVspObject obj = new NuageVspObject(entity);
        final JsonObject json = src.getAsJsonObject();

        for (final Map.Entry<String, JsonElement> entry : json.entrySet()) {
            final NuageVspAttribute attribute = NuageVspAttribute.lookup(entry.getKey(), entity);
            if (attribute == null) {
                continue;
            }

            final JsonElement jsonValue = entry.getValue();
            if (jsonValue.isJsonNull()) {
                continue;
            }

            Object value = null;
            if (jsonValue.isJsonPrimitive()) {
                value = deserializePrimitive(context, obj, attribute, jsonValue);
                // A primitive that converts to null is skipped, like a JSON null.
                if (value == null) {
                    continue;
                }
            } else if (jsonValue.isJsonObject()) {
                // Nested objects go through whatever Gson has registered for NuageVspObject, not
                // through the entity-specific overload below.
                value = context.deserialize(jsonValue, NuageVspObject.class);
            } else if (jsonValue.isJsonArray()) {
                if (attribute.getType().equals(LIST_TYPE)) {
                    value = deserializeChild(entity, context, jsonValue);
                } else {
                    // Arrays of attributes not typed as an object list fall back to Gson's default
                    // List handling.
                    value = context.deserialize(jsonValue, List.class);
                }
            }

            if (value != null) {
                obj.set(attribute, value);
            }
        }

        return obj;
    }

    /**
     * Booleans are kept as they are; numbers are narrowed to the attribute's Integer or Long type;
     * strings are either stripped of the external-ID suffix or converted to the attribute type by
     * Gson.
     */
    private Object deserializePrimitive(final JsonDeserializationContext context, final NuageVspObject obj, final NuageVspAttribute attribute, final JsonElement jsonValue) {
        Object value = null;
        final JsonPrimitive primitive = jsonValue.getAsJsonPrimitive();

        if (primitive.isBoolean()) {
            value = primitive.getAsBoolean();
        } else if (primitive.isNumber()) {
            Number n = jsonValue.getAsNumber();
            if (attribute.getType() == Integer.class) {
                // intValue narrows like a cast, so 3000000000 becomes -1294967296.
                value = n.intValue();
            } else if (attribute.getType() == Long.class) {
                value = n.longValue();
            } else {
                // Other attribute types keep Gson's Number as is.
                value = n;
            }
        } else if (primitive.isString()) {
            String primitiveAsString = primitive.getAsString();

            // With cmsId "abc", "x1@abc" has length 6 and the suffix length 4, giving "x1". The
            // CMS_ID attribute is set as a side effect; a value without the suffix is left as is.
            if (FilterProcessor.EXTERNAL_ID_FIELDS.contains(attribute) && primitiveAsString.endsWith(externalIdSuffix)) {
                value = primitiveAsString.substring(0, primitiveAsString.length() - externalIdSuffix.length());
                obj.set(NuageVspAttribute.CMS_ID, cmsId);
            } else {
                value = context.deserialize(jsonValue, attribute.getType());
            }
        }
        return value;
    }

    /**
     * Only the three ACL template entities and VM have a child entity; any other parent with a
     * list-typed array fails the whole parse with JsonParseException.
     */
    private Object deserializeChild(final NuageVspEntity entity, final JsonDeserializationContext context, final JsonElement jsonValue) {
        final NuageVspEntity childEntity;
        switch (entity) {
            case EGRESS_ACLTEMPLATES:
                childEntity = NuageVspEntity.EGRESS_ACLTEMPLATES_ENTRIES;
                break;
            case EGRESS_DOMAIN_FIP_ACLTEMPLATES:
                childEntity = NuageVspEntity.EGRESS_DOMAIN_FIP_ACLTEMPLATES_ENTRIES;
                break;
            case INGRESS_ACLTEMPLATES:
                childEntity = NuageVspEntity.INGRESS_ACLTEMPLATES_ENTRIES;
                break;
            case VM:
                childEntity = NuageVspEntity.VM_INTERFACE;
                break;
            default:
                throw new JsonParseException("Unexpected Child entity");
        }
        final List<NuageVspObject> elements = new LinkedList<>();
        for (final JsonElement element : jsonValue.getAsJsonArray()) {
            // Calls the private overload directly so that each element's keys are looked up
            // against the child entity rather than the field.
            elements.add(deserialize(childEntity, element, context));
        }
        return elements;
    }

    @Override
    public JsonElement serialize(final NuageVspObject entity, final Type typeOfSrc, final JsonSerializationContext context) {
        final JsonObject jsonObject = new JsonObject();
        for (final NuageVspAttribute attribute : entity.getEntityType().getAttributes()) {
            if (!entity.hasAttribute(attribute)) {
                continue;
            }

            final JsonElement value;
            final Object o = entity.get(attribute);
            if (FilterProcessor.EXTERNAL_ID_FIELDS.contains(attribute) && o != null) {
                // Appends the suffix to the value's toString, so "x1" with cmsId "abc" is sent as
                // "x1@abc".
                value = new JsonPrimitive(o.toString() + externalIdSuffix);
            } else {
                // A null value goes through context.serialize, which Gson writes as JSON null.
                value = context.serialize(o);
            }

            jsonObject.add(attribute.getAttributeName(), value);
        }

        return jsonObject;
    }
}
