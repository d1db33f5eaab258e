/*
 * Maps enums that implement CodedEnum to and from their code as a JSON string. Writing emits
 * getCode(); reading scans the constants of the requested enum class for a matching code. The
 * adapter holds no state.
 */
package net.evdebex.vsp.acs.client.common.model.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import net.evdebex.vsp.acs.client.common.model.CodedEnum;

/**
 * Maps an enum that carries a text code to and from that JSON string.
 */
public class CodedEnumTypeAdapter<T extends Enum<T> & CodedEnum> implements JsonDeserializer<CodedEnum>, JsonSerializer<CodedEnum> {
    @Override
    public CodedEnum deserialize(final JsonElement src, final Type srcType, final JsonDeserializationContext context) throws JsonParseException {
        String value = src.getAsString();
        // srcType must be the enum Class itself.
        Class<T> clazz = (Class<T>) srcType;
        for (T codedEnum : clazz.getEnumConstants()) {
            // The match ignores case, so "floating" and "FLOATING" give the same constant, and the
            // first match in declaration order wins.
            if (codedEnum.getCode().equalsIgnoreCase(value)) {
                return codedEnum;
            }
        }
        // An unknown code gives null rather than an exception.
        return null;
    }

    @Override
    public JsonElement serialize(final CodedEnum entity, final Type typeOfSrc, final JsonSerializationContext context) {
        return new JsonPrimitive(entity.getCode());
    }
}
