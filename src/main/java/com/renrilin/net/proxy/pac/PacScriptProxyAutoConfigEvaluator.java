package com.renrilin.net.proxy.pac;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.github.markusbernhardt.proxy.selector.pac.JavaxPacScriptParser;
import com.github.markusbernhardt.proxy.selector.pac.ProxyEvaluationException;
import com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the PAC script on proxy-vole's engine, which reads it from a plain path or a file: or http:
 * URL and gives it the standard PAC helper functions.
 */
public class PacScriptProxyAutoConfigEvaluator implements ProxyAutoConfigEvaluator {

    @Override
    public List<ProxyAddressOrDirect> getProxies(Path pacFile, String protocol, String url) {
        // The path text goes to the same reader as a PAC URL string.
        return getProxies(pacFile.toString(), protocol, url);
    }

    @Override
    public List<ProxyAddressOrDirect> getProxies(String pacFileUrl, String protocol, String url) {
        // The protocol is the scheme of the request, put in front of a URL that has none.
        String requestUrl = url.contains("://") ? url : protocol + "://" + url;
        String answer;
        try {
            // A fresh source and parser on each call, so no script is kept between calls. The host
            // argument comes from the request URL.
            answer = new JavaxPacScriptParser(new UrlPacScriptSource(pacFileUrl)).evaluate(requestUrl, URI.create(requestUrl).getHost());
        } catch (ProxyEvaluationException e) {
            // A missing or failing script surfaces here as an unchecked exception.
            throw new DebugRuntimeException("Unable to evaluate PAC script " + pacFileUrl, e);
        }
        // An answer such as "PROXY a:1; SOCKS b:2; DIRECT" gives one entry each, in its order.
        List<ProxyAddressOrDirect> proxies = new ArrayList<>();
        for (String entry : answer.split(";")) {
            String[] typeAndAddress = entry.trim().split("\\s+");
            // Empty pieces, as between ";;" or after a trailing ";", are skipped.
            if (typeAndAddress[0].isEmpty()) {
                continue;
            }
            // A bare keyword such as DIRECT has no address: host null, port -1.
            if (typeAndAddress.length == 1) {
                proxies.add(new ProxyAddressOrDirect(typeAndAddress[0], null, -1));
            } else {
                // Splits at the last colon: "a.example.com:3128" gives host a.example.com and port
                // 3128. A non-numeric port throws NumberFormatException.
                int colon = typeAndAddress[1].lastIndexOf(':');
                proxies.add(new ProxyAddressOrDirect(typeAndAddress[0], typeAndAddress[1].substring(0, colon), Integer.parseInt(typeAndAddress[1].substring(colon + 1))));
            }
        }
        return proxies;
    }
}
