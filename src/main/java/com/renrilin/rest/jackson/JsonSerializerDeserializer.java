/*
 * Turns a JSON body into Java values with one Jackson ObjectMapper held for the life of the
 * instance. Both deserialize overloads end in the Type-based one, which builds a Jackson type from
 * the given Type and reports malformed or mismatched JSON as a checked DeserializationException.
 */
package com.renrilin.rest.jackson;

import com.renrilin.rest.IRestSerializerDeserializer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Type;

import javax.ws.rs.core.MediaType;

public class JsonSerializerDeserializer implements IRestSerializerDeserializer {

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public MediaType getMediaType() {
        return MediaType.APPLICATION_JSON_TYPE;
    }

    @Override
    public <T> T deserialize(String body, Class<T> clazz) throws DeserializationException, IOException {
        // A Class is itself a Type, so the cast routes to the Type overload; without it, overload
        // resolution would pick this method again and recurse without end.
        return deserialize(body, (Type) clazz);
    }

    @Override
    public <T> T deserialize(String body, Type typeOfT) throws DeserializationException, IOException {
        try {
            return objectMapper.readValue(body, objectMapper.getTypeFactory().constructType(typeOfT));
        } catch (JsonProcessingException e) {
            // Only JsonProcessingException is converted, so any other IOException from readValue
            // passes through unchanged.
            throw new DeserializationException("Unable to deserialize JSON into " + typeOfT.getTypeName(), e);
        }
    }
}
