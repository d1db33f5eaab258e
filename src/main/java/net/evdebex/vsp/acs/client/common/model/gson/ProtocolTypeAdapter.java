/*
 * Reads a Protocol from its JSON string form and writes it as its protocol number. Because
 * getAsString also returns the text of a JSON number, numeric input reaches Protocol.fromString as
 * a string, so written values can be read back only if fromString accepts numeric text.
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

import net.evdebex.vsp.acs.client.api.model.Protocol;

public class ProtocolTypeAdapter implements JsonDeserializer<Protocol>, JsonSerializer<Protocol> {
    @Override
    public Protocol deserialize(final JsonElement src, final Type srcType, final JsonDeserializationContext context) throws JsonParseException {
        return Protocol.fromString(src.getAsString());
    }

    @Override
    public JsonElement serialize(final Protocol entity, final Type typeOfSrc, final JsonSerializationContext context) {
        return new JsonPrimitive(entity.getProtocolNumber());
    }
}
