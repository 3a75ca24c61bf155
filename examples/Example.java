import com.renrilin.net.proxy.pac.PacScriptProxyAutoConfigEvaluator;
import com.renrilin.rest.RestHttpResponse;
import com.renrilin.rest.jackson.JsonSerializerDeserializer;

import javax.ws.rs.core.Cookie;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * With one argument, fetches that URL and prints its status, Content-Type, the "session" cookie
 * if the server set one, and its 'data'. With two, a PAC file or PAC URL and a target URL, prints
 * the proxies the script gives for the target.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Exactly two arguments select the PAC mode; any other count treats args[0] as the URL to
        // fetch.
        if (args.length == 2) {
            // The "http" scheme is used only when the target URL has none of its own.
            System.out.println("proxies: " + new PacScriptProxyAutoConfigEvaluator().getProxies(args[0], "http", args[1]));
            return;
        }
        // The client is closed when the try block ends, so the response is fully read inside it.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            RestHttpResponse response = new RestHttpResponse(client.execute(new HttpGet(args[0])), new JsonSerializerDeserializer());
            System.out.println("status: " + response.getStatus());
            System.out.println("Content-Type: " + response.contentType());
            Cookie session = response.getCookie("session");
            // getCookie gives null when the server set no cookie of that name.
            if (session != null) {
                System.out.println("cookie session: " + session.getValue());
            }
            System.out.println("data: " + response.getDataAsString());
        }
    }
}
