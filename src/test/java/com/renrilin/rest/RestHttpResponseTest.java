/*
 * Exercises RestHttpResponse over a live response from a local HTTP server and through
 * constructors that take just a status and a body. The tests cover headers and cookies, and
 * reading the body and its 'data' member as JSON trees, strings or typed objects. They also cover
 * the error list and the status and no-data assertions.
 */
package com.renrilin.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.rest.jackson.JsonSerializerDeserializer;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Cookie;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;

class RestHttpResponseTest {

    /**
     * Public fields and the implicit no-argument constructor let Jackson fill name and count by
     * field name.
     */
    public static class Item {
        public String name;
        public int count;
    }

    /**
     * The non-ASCII name checks that the body is decoded as UTF-8, the charset the server
     * declares.
     */
    private static final String ITEM_DATA = "{\"data\":{\"name\":\"é\",\"count\":2}}";

    @Test
    void wrapsLiveResponse() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ITEM_DATA.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            exchange.getResponseHeaders().add("Location", "/items/1");
            // Two Set-Cookie headers with the same name; the test expects getCookie to return the
            // later value, 'new'.
            exchange.getResponseHeaders().add("Set-Cookie", "session=old");
            exchange.getResponseHeaders().add("Set-Cookie", "session=new");
            // The status 201 makes assertCreated pass, and the exact byte length tells the client
            // where the body ends.
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpResponse response = client.execute(new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
            RestHttpResponse rest = new RestHttpResponse(response, new JsonSerializerDeserializer());
            rest.assertCreated();
            assertEquals(ITEM_DATA, rest.getBody());
            assertEquals("application/json; charset=UTF-8", rest.contentType());
            assertEquals("/items/1", rest.getHeader("Location"));
            assertEquals("new", rest.getCookie("session").getValue());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void buildsFromStatusAndBody() {
        RestHttpResponse rest = new RestHttpResponse(200, ITEM_DATA);
        assertEquals("application/json", rest.contentType());
        // The expected length is the UTF-8 byte count as a string, so é counts as two bytes and
        // the value is one more than the character count.
        assertEquals(String.valueOf(ITEM_DATA.getBytes(StandardCharsets.UTF_8).length), rest.contentLength());
        // Without a cookie map, an unknown cookie name gives null rather than an exception.
        assertEquals(null, rest.getCookie("session"));
        Map<String, Cookie> cookies = ImmutableMap.of("session", new Cookie("session", "s1"));
        assertEquals("s1", new RestHttpResponse(200, ITEM_DATA, cookies).getCookie("session").getValue());
    }

    @Test
    void readsJson() {
        RestHttpResponse rest = new RestHttpResponse(200, "{\"data\":\"abc\",\"n\":1}");
        assertEquals(1, rest.getBodyAsJsonObject().get("n").getAsInt());
        // A string 'data' comes back both as a JsonElement and as a plain string; for an object
        // 'data', getDataAsString gives its compact JSON text instead.
        assertEquals("abc", rest.getDataAsJsonElement().getAsString());
        assertEquals("abc", rest.getDataAsString());
        RestHttpResponse object = new RestHttpResponse(200, "{\"data\":{\"a\":\"b\"}}");
        assertEquals("b", object.getDataAsJsonObject().get("a").getAsString());
        assertEquals("{\"a\":\"b\"}", object.getDataAsString());
        // A top-level array is read whole; [1,2] has two elements.
        assertEquals(2, new RestHttpResponse(200, "[1,2]").getBodyAsJsonArray().size());
    }

    @Test
    void bodyWithoutDataFailsWithItsMessage() {
        RestHttpResponse rest = new RestHttpResponse(200, "{\"other\":1}");
        // The exact message is part of what is checked, and typed reads of a missing 'data' fail
        // the same way.
        assertEquals("Rest resource response body has no 'data'!", assertThrows(DebugRuntimeException.class, rest::getDataAsString).getMessage());
        assertThrows(DebugRuntimeException.class, () -> rest.getData(Item.class));
    }

    @Test
    void readsTypedObjects() {
        RestHttpResponse rest = new RestHttpResponse(200, ITEM_DATA);
        assertEquals(2, rest.getData(Item.class).count);
        // getData reads only the 'data' member, while getBody maps the whole body, so here name
        // comes from the top level.
        assertEquals("a b", new RestHttpResponse(200, "{\"data\":\"a b\"}").getData(String.class));
        assertEquals("a", new RestHttpResponse(200, "{\"name\":\"a\"}").getBody(Item.class).name);
        // The anonymous TypeToken subclass keeps the generic List<Item> type, which a Class object
        // cannot carry.
        List<Item> items = new RestHttpResponse(200, "{\"data\":[{\"name\":\"a\",\"count\":1}]}").getData(new TypeToken<List<Item>>() {}.getType());
        assertEquals("a", items.get(0).name);
        Map<String, Integer> counts = new RestHttpResponse(200, "{\"a\":1}").getBody(new TypeToken<Map<String, Integer>>() {}.getType());
        assertEquals(1, counts.get("a"));
    }

    @Test
    void typedReadsCheckContentTypeAndFormat() {
        // The test expects typed reads to be refused with IllegalStateException when the content
        // type is XML or absent, even though the body is valid JSON.
        RestHttpResponse xml = new RestHttpResponse(200, "<a/>", null, null, "application/xml", ImmutableMultimap.of(), ImmutableMap.of(), new JsonSerializerDeserializer());
        assertThrows(IllegalStateException.class, () -> xml.getBody(Item.class));
        RestHttpResponse noType = new RestHttpResponse(200, ITEM_DATA, null, null, null, ImmutableMultimap.of(), ImmutableMap.of(), new JsonSerializerDeserializer());
        assertThrows(IllegalStateException.class, () -> noType.getData(Item.class));
        // A string where count needs an int makes the JSON mapping fail, and the test expects the
        // DeserializationException as the cause of a DebugRuntimeException.
        DebugRuntimeException e = assertThrows(DebugRuntimeException.class, () -> new RestHttpResponse(200, "{\"count\":\"x\"}").getBody(Item.class));
        assertInstanceOf(IRestSerializerDeserializer.DeserializationException.class, e.getCause());
    }

    @Test
    void readsErrors() {
        RestHttpResponse one = new RestHttpResponse(400, "[{\"name\":\"bad\",\"description\":\"wrong\"}]");
        assertEquals("wrong", one.getError().description);
        RestHttpResponse two = new RestHttpResponse(400, "[{\"name\":\"a\"},{\"name\":\"b\"}]");
        assertEquals("b", two.getErrors().get(1).name);
        // getError expects exactly one error, so two errors make it fail, while getErrors lists
        // both; an object body that is not an array makes getErrors fail.
        assertThrows(IllegalStateException.class, two::getError);
        assertThrows(DebugRuntimeException.class, new RestHttpResponse(400, "{}")::getErrors);
    }

    @Test
    void assertsDataAndStatus() {
        // assertNoData accepts an empty body or a body without 'data', but an explicit "data":
        // null counts as present and fails.
        new RestHttpResponse(204, "").assertNoData();
        new RestHttpResponse(200, "{\"other\":1}").assertNoData();
        assertThrows(IllegalStateException.class, new RestHttpResponse(200, "{\"data\":null}")::assertNoData);
        RestHttpResponse notFound = new RestHttpResponse(404, "");
        notFound.assertNotFound();
        // A 404 passes assertNotFound and fails assertOK.
        assertThrows(IllegalStateException.class, notFound::assertOK);
    }
}
