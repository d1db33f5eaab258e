/*
 * Converts enums that implement IntCodedEnum to and from their integer codes for Gson, so each
 * constant travels as a plain JSON number.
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

import net.evdebex.vsp.acs.client.common.model.IntCodedEnum;

public class IntCodedEnumTypeAdapter<T extends Enum<T> & IntCodedEnum> implements JsonDeserializer<IntCodedEnum>, JsonSerializer<IntCodedEnum> {
    @Override
    public IntCodedEnum deserialize(JsonElement src, Type srcType, JsonDeserializationContext context) throws JsonParseException {
        int value = src.getAsInt();
        // The unchecked cast needs srcType to be the concrete enum class; getEnumConstants lists
        // constants in declaration order, so with duplicate codes the first match wins.
        Class<T> clazz = (Class<T>) srcType;
        for (T codedEnum : clazz.getEnumConstants()) {
            if (value == codedEnum.getCode()) {
                return codedEnum;
            }
        }
        // A number that matches no constant's code yields null instead of an exception.
        return null;
    }

    @Override
    public JsonElement serialize(IntCodedEnum entity, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(entity.getCode());
    }
}
