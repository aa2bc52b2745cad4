/*
 * Lists three proxy protocol kinds: HTTP, SOCKS4 and SOCKS5.
 */
package io.vertx.ext.eventbus.client;

public enum ProxyType {
    HTTP,
    SOCKS4,
    SOCKS5,
}
