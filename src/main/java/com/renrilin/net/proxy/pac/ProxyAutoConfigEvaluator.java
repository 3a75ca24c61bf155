/*
 * Declares how to find the ordered list of proxies, or direct connections, for a URL and protocol,
 * using a proxy auto-config script given as a local path or a URL.
 */
package com.renrilin.net.proxy.pac;

import com.renrilin.net.proxy.ProxyAddressOrDirect;

import java.nio.file.Path;
import java.util.List;

public interface ProxyAutoConfigEvaluator {

    public List<ProxyAddressOrDirect> getProxies(Path pacFile, String protocol, String url);

    public List<ProxyAddressOrDirect> getProxies(String pacFileUrl, String protocol, String url);

}
