package com.renrilin.rest;

import java.io.IOException;
import java.lang.reflect.Type;

import javax.ws.rs.core.MediaType;

/**
 * Turns a response body string into Java values of one media type.
 */
public interface IRestSerializerDeserializer {

    public MediaType getMediaType();

    public <T> T deserialize(String body, Class<T> clazz) throws DeserializationException, IOException;

    /**
     * For generic targets such as List<Item>, which a Class cannot express.
     */
    public <T> T deserialize(String body, Type typeOfT) throws DeserializationException, IOException;

    /**
     * The body does not hold a valid value of the requested type in this serializer's format.
     */
    public static class DeserializationException extends Exception {

        public DeserializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
