package com.renrilin.net.proxy;

/**
 * One entry of a PAC script's answer: DIRECT, or a proxy with the keyword the script wrote for it
 * (PROXY, HTTP, HTTPS, SOCKS, SOCKS4 or SOCKS5), its host and its port.
 */
public class ProxyAddressOrDirect {

    private final String type;
    private final String host;
    private final int port;

    public ProxyAddressOrDirect(String type, String host, int port) {
        this.type = type;
        this.host = host;
        this.port = port;
    }

    /**
     * Matches regardless of case, so "direct" counts too.
     */
    public boolean isDirect() {
        return "DIRECT".equalsIgnoreCase(type);
    }

    public String getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        // DIRECT prints its keyword alone; others print as "SOCKS5 b:1080".
        return isDirect() ? type : type + " " + host + ":" + port;
    }
}
