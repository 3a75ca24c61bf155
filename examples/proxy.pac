function FindProxyForURL(url, host) {
  if (dnsDomainIs(host, ".example.com")) return "PROXY proxy.example.com:3128; SOCKS5 socks.example.com:1080; DIRECT";
  return "DIRECT";
}
