/*
 * Checks the PAC evaluator against one script, read from a temporary file, from a local HTTP
 * server and from a path that does not exist. The script answers by host and by URL scheme, and
 * its first answer holds an empty entry, stray spaces and mixed keywords, so the splitting of the
 * answer into entries is exercised as well.
 */
package com.renrilin.net.proxy.pac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PacScriptProxyAutoConfigEvaluatorTest {

    /**
     * For example.com hosts this parses to three entries: the empty entry between ';;' is skipped
     * and the space before ';' is trimmed away. Other hosts get HTTPS only when the URL itself
     * starts with 'https:'.
     */
    private static final String SCRIPT = "function FindProxyForURL(url, host) {\n"
        + "  if (dnsDomainIs(host, '.example.com')) return 'PROXY a.example.com:3128;; SOCKS5 b:1080 ; DIRECT';\n"
        + "  if (url.substring(0, 6) == 'https:') return 'HTTPS secure:443';\n"
        + "  return 'DIRECT';\n"
        + "}\n";

    private final ProxyAutoConfigEvaluator evaluator = new PacScriptProxyAutoConfigEvaluator();

    @Test
    void resolvesFromPacFile(@TempDir Path dir) throws Exception {
        Path pacFile = Files.writeString(dir.resolve("proxy.pac"), SCRIPT);
        List<ProxyAddressOrDirect> proxies = evaluator.getProxies(pacFile, "http", "http://www.example.com/a");
        assertEquals("[PROXY a.example.com:3128, SOCKS5 b:1080, DIRECT]", proxies.toString());
        assertEquals("b", proxies.get(1).getHost());
        assertEquals(1080, proxies.get(1).getPort());
        assertEquals(true, proxies.get(2).isDirect());
        // The protocol argument 'http' plays no part here, because the URL already carries its own
        // 'https' scheme.
        assertEquals("[HTTPS secure:443]", evaluator.getProxies(pacFile, "http", "https://other.org/").toString());
        assertEquals("[DIRECT]", evaluator.getProxies(pacFile, "http", "http://other.org/").toString());
        // the protocol is put before a URL without a scheme
        assertEquals("[HTTPS secure:443]", evaluator.getProxies(pacFile, "https", "other.org/x").toString());
    }

    @Test
    void resolvesFromPacUrl() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the PAC URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/proxy.pac", exchange -> {
            byte[] body = SCRIPT.getBytes(StandardCharsets.UTF_8);
            // The content type marks the body as a PAC file; the body is the same script as in the
            // file test, so the answer must match too.
            exchange.getResponseHeaders().add("Content-Type", "application/x-ns-proxy-autoconfig");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String pacUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/proxy.pac";
            assertEquals("[PROXY a.example.com:3128, SOCKS5 b:1080, DIRECT]", evaluator.getProxies(pacUrl, "http", "http://www.example.com/a").toString());
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    void missingPacFileFails(@TempDir Path dir) {
        // A path with no file behind it is expected to come out as DebugRuntimeException, not as
        // an exception type of the PAC engine.
        assertThrows(DebugRuntimeException.class, () -> evaluator.getProxies(dir.resolve("missing.pac"), "http", "http://www.example.com/"));
    }
}
