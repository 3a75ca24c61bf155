/*
 * Wraps an HTTP response, either read from an Apache HttpClient response or built from a given
 * status and body, so callers can inspect status, headers, cookies and body and assert on them.
 * The HttpResponse constructor reads the entity into a string once, takes the first value of three
 * headers, copies all headers into a multimap and parses Set-Cookie headers. It then delegates to
 * the full constructor, which rejects a null body, headers map, cookies map or serializer. The
 * JSON accessors parse the body with Gson on every call. The typed getters first check the content
 * type against the serializer's media type, then pass the body or its "data" member to the
 * serializer, wrapping failures in DebugRuntimeException.
 */
package com.renrilin.rest;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.rest.jackson.JsonSerializerDeserializer;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.core.Cookie;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class RestHttpResponse {

    /**
     * HTTP status code, compared exactly by assertStatus and the named assert helpers.
     */
    private final int status;

    /**
     * Never null; it is the empty string when the response has no entity.
     */
    private final String body;

    private final String contentDisposition; // content-disposition
    /**
     * Header text as received, not a number, and null when the header is absent.
     */
    private final String contentLength;
    private final String contentType;

    /**
     * Every header with its name in the case it was sent; getHeader looks names up
     * case-sensitively here.
     */
    private final Multimap<String, String> headers;

    /**
     * Cookies keyed by cookie name, as parsed from Set-Cookie headers or passed in.
     */
    private final Map<String, Cookie> cookies;

    /**
     * Its media type decides whether the typed getters accept this response's content type.
     */
    private final IRestSerializerDeserializer serializerDeserializer;

    public RestHttpResponse(HttpResponse response, IRestSerializerDeserializer serializerDeserializer) throws IOException {
        this(
            response.getStatusLine().getStatusCode(),
            response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity()),
            firstHeader(response, "Content-Disposition"),
            firstHeader(response, "Content-Length"),
            firstHeader(response, "Content-Type"),
            convertHeaders(response.getAllHeaders()),
            getCookies(response.getAllHeaders()),
            serializerDeserializer
        );
    }

    /**
     * The three header strings may be null, and a null contentType makes every typed getter fail
     * its content-type check.
     */
    public RestHttpResponse(int status, String body, String contentDisposition, String contentLength, String contentType, Multimap<String, String> headers, Map<String, Cookie> cookies, IRestSerializerDeserializer serializerDeserializer) {
        this.status = status;
        this.body = Objects.requireNonNull(body);
        this.contentDisposition = contentDisposition;
        this.contentLength = contentLength;
        this.contentType = contentType;
        this.headers = Objects.requireNonNull(headers);
        this.cookies = Objects.requireNonNull(cookies);
        this.serializerDeserializer = Objects.requireNonNull(serializerDeserializer);
    }

    /**
     * Creates a RestHttpResponse with the JSON-specific implementations of Content-Disposition, Content-Length,
     * ContentType, and Serializer/Deserializer.
     *
     * @param status HTTP status code
     * @param body Raw HTTP body
     * @param cookies Map from cookie name to cookie
     */
    public RestHttpResponse(int status, String body, Map<String, Cookie> cookies) {
        // Content-Length is the byte count of the body in UTF-8, as a real header gives it.
        this(status, body, "inline", String.valueOf(body.getBytes(StandardCharsets.UTF_8).length), "application/json", ImmutableMultimap.of(), cookies, new JsonSerializerDeserializer());
    }

    /**
     * Creates a RestHttpResponse with the JSON-specific implementations of Content-Disposition, Content-Length,
     * ContentType, and Serializer/Deserializer. In addition, this method sets the Cookies object to an empty ImmutableMap.of().
     *
     * @param status HTTP status code.
     * @param body Raw HTTP body
     */
    public RestHttpResponse(int status, String body) {
        // Passes no cookies, so getCookie returns null for every name.
        this(status, body, ImmutableMap.of());
    }

    /**
     * Repeated headers stay as separate values in arrival order, so two Vary headers give two
     * entries under the same key.
     */
    private static Multimap<String, String> convertHeaders(Header[] headers) {
        Multimap<String, String> multimap = ArrayListMultimap.create();
        for (Header header : headers) {
            multimap.put(header.getName(), header.getValue());
        }
        return multimap;
    }

    /**
     * Header names are matched case-insensitively, so "set-cookie" counts too; with no such header
     * the map is empty.
     */
    private static Map<String, Cookie> getCookies(Header[] headers) {
        // When two Set-Cookie headers carry the same cookie name, the later one wins, as a client
        // keeps it.
        return Arrays.stream(headers)
            .filter(header -> header.getName().equalsIgnoreCase("Set-Cookie"))
            .map(header -> Cookie.valueOf(header.getValue()))
            .collect(Collectors.toMap(Cookie::getName, Function.identity(), (earlier, later) -> later));
    }

    /**
     * Apache's header lookup ignores case, so "content-type" also matches; only the first of
     * repeated values is kept, and an absent header gives null.
     */
    private static String firstHeader(HttpResponse response, String key) {
        return response.containsHeader(key) ? response.getHeaders(key)[0].getValue() : null;
    }

    /**
     * Package-private, so code outside this package cannot reach the configured serializer.
     */
    IRestSerializerDeserializer getDeserializer() {
        return serializerDeserializer;
    }

    public int getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }

    public String contentDisposition() {
        return contentDisposition;
    }

    public String contentLength() {
        return contentLength;
    }

    public String contentType() {
        return contentType;
    }

    /**
     * Exact-case lookup: null when the name is absent, the value when there is one, and
     * IllegalStateException when it repeats, e.g. two Set-Cookie headers.
     */
    public String getHeader(String name) {
        Collection<String> values = headers.get(name);
        if (values.isEmpty()) {
            return null;
        } else if (values.size() == 1) {
            return values.iterator().next();
        } else {
            throw new IllegalStateException("Multiple header values for " + name);
        }
    }

    public Multimap<String, String> getHeaders() {
        return headers;
    }

    public Cookie getCookie(String name) {
        return cookies.get(name);
    }

    /**
     * The body must be a JSON object. An array or primitive makes getAsJsonObject throw
     * IllegalStateException, and malformed text throws a Gson JsonParseException. An explicit
     * "data": null yields JsonNull rather than null, so it passes the check below.
     */
    public JsonElement getDataAsJsonElement() {
        JsonElement topJsonElement = JsonParser.parseString(getBody());
        JsonElement dataJsonElement = topJsonElement.getAsJsonObject().get("data");
        if (dataJsonElement == null) {
            throw new DebugRuntimeException("Rest resource response body has no 'data'!");
        }
        return dataJsonElement;
    }

    /**
     * Throws IllegalStateException when "data" is an array, primitive or JSON null.
     */
    public JsonObject getDataAsJsonObject() {
        return getDataAsJsonElement().getAsJsonObject();
    }

    /**
     * Parses afresh on each call; nothing is cached between calls.
     */
    public JsonObject getBodyAsJsonObject() throws JsonParseException {
        return JsonParser.parseString(this.getBody()).getAsJsonObject();
    }

    public JsonArray getBodyAsJsonArray() {
        return JsonParser.parseString(this.getBody()).getAsJsonArray();
    }

    /**
     * The content-type check runs before parsing, so a mismatched response fails with
     * IllegalStateException even when its body is valid.
     */
    public <T> T getBody(Class<T> clazz) {
        validateContentTypeConsistency();
        try {
            return serializerDeserializer.deserialize(getBody(), clazz);
        } catch (IRestSerializerDeserializer.DeserializationException | IOException e) {
            throw new DebugRuntimeException("Unable to deserialize body!", e);
        }
    }

    public <T> T getBody(Type typeOfT) {
        validateContentTypeConsistency();
        try {
            return serializerDeserializer.deserialize(getBody(), typeOfT);
        } catch (IRestSerializerDeserializer.DeserializationException | IOException e) {
            throw new DebugRuntimeException("Unable to deserialize body!", e);
        }
    }

    /**
     * Only the exceptions listed in the catch are wrapped; a missing "data" surfaces as the
     * DebugRuntimeException thrown by getDataAsJsonElement, and a body that is not an object
     * surfaces as IllegalStateException.
     */
    public <T> T getData(Class<T> clazz) {
        validateContentTypeConsistency();
        try {
            // The JSON of 'data' itself: getDataAsString strips a string's quotes, which is no JSON.
            return serializerDeserializer.deserialize(getDataAsJsonElement().toString(), clazz);
        } catch (IRestSerializerDeserializer.DeserializationException | IOException | JsonParseException e) {
            throw new DebugRuntimeException("Unable to deserialize 'data'!", e);
        }
    }

    /**
     * Same as the Class variant, but takes a Type so generic targets such as a parameterized list
     * can be built.
     */
    public <T> T getData(Type typeOfT) {
        validateContentTypeConsistency();
        try {
            return serializerDeserializer.deserialize(getDataAsJsonElement().toString(), typeOfT);
        } catch (IRestSerializerDeserializer.DeserializationException | IOException | JsonParseException e) {
            throw new DebugRuntimeException("Unable to deserialize 'data'!", e);
        }
    }

    private void validateContentTypeConsistency() {
        // String.valueOf turns a null contentType into the text "null", so the lowercasing never
        // throws.
        String contentTypeLowerCase = String.valueOf(contentType).toLowerCase();
        String mediaTypeLowerCase = serializerDeserializer.getMediaType().toString().toLowerCase();
        // Prefix match so parameters after the media type still pass, e.g. "application/json;
        // charset=UTF-8" against "application/json". A null contentType fails this check too.
        Preconditions.checkState(contentTypeLowerCase.startsWith(mediaTypeLowerCase), "The content type of this response is not consistent with the media type of the configured serializer/deserializer! contentTypeLowerCase=" + contentTypeLowerCase + ", mediaTypeLowerCase=" + mediaTypeLowerCase);
    }

    /**
     * Unlike getData, this does no content-type check, so it also works on responses from non-JSON
     * serializers.
     */
    public String getDataAsString() {
        try {
            // Gson's toString keeps the quotes of a string value, so they are stripped here:
            // "data":"abc" yields abc, while an object or number passes through unchanged. A body
            // without "data" fails like getDataAsJsonElement.
            return getDataAsJsonElement().toString().replaceAll("^\"|\"$", "");
        } catch (JsonParseException e) {
            throw new DebugRuntimeException("Rest resource response body has no 'data'!", e);
        }
    }

    /**
     * Expects the whole body to be an array of error objects, with no content-type check. An empty
     * array gives an empty list. Arrays.asList returns a fixed-size list backed by the array.
     */
    public List<Error> getErrors() {
        try {
            Error[] errors = serializerDeserializer.deserialize(getBody(), Error[].class);
            return Arrays.asList(errors);
        } catch (IRestSerializerDeserializer.DeserializationException | IOException e) {
            throw new DebugRuntimeException("Unable to deserialize body!", e);
        }
    }

    /**
     * Exactly one error is required; a body of [] or of two errors throws IllegalStateException
     * with the count found.
     */
    public Error getError() {
        List<Error> errors = getErrors();
        Preconditions.checkState(errors.size() == 1, "Expected 1 error but found %s", errors.size());
        return errors.iterator().next();
    }

    /**
     * Passes when the body is not a JSON object or has no "data" key. "data": null still throws,
     * because Gson stores JsonNull, which is not null.
     */
    public void assertNoData() {
        JsonObject json;
        try {
            json = getBodyAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            // a body that is not a JSON object has no 'data'
            return;
        }
        if (json.get("data") != null) {
            throw new IllegalStateException("The 'data' exists.");
        }
    }

    /**
     * Each named assert helper below only supplies its fixed code to assertStatus.
     */
    public void assertOK() {
        assertStatus(200);
    }

    public void assertForbidden() {
        assertStatus(403);
    }

    public void assertBadRequest() {
        assertStatus(400);
    }

    public void assertUnavailable() {
        assertStatus(503);
    }

    public void assertNotFound() {
        assertStatus(404);
    }

    public void assertMethodNotAllowed() {
        assertStatus(405);
    }

    public void assertAccepted() {
        assertStatus(202);
    }

    public void assertNoContent() {
        assertStatus(204);
    }

    public void assertExpectationFailed() {
        assertStatus(417);
    }

    public void assertInternalServerError() {
        assertStatus(500);
    }

    public void assertConflict() {
        assertStatus(409);
    }

    public void assertNotImplemented() {
        assertStatus(501);
    }

    public void assertBadGateway() {
        assertStatus(502);
    }

    public void assertCreated() {
        assertStatus(201);
    }

    public void assertPaymentRequired() {
        assertStatus(402);
    }

    public void assertUnauthorized() {
        assertStatus(401);
    }

    public void assertFound() {
        assertStatus(302);
    }

    /**
     * On mismatch, e.g. expecting 200 and holding 404, it throws "Expected httpStatusCode=200,
     * received=404".
     */
    public void assertStatus(int expectedHttpStatusCode) {
        if (expectedHttpStatusCode != status) {
            throw new IllegalStateException(String.format("Expected httpStatusCode=%d, received=%d", expectedHttpStatusCode, status));
        }
    }

    /**
     * Public mutable fields that the serializer fills from each element of the array in getErrors.
     */
    public static class Error {
        public String name;
        public String description;
    }
}
