/*
 * Callback interface whose single method receives one event of type T.
 */
package io.vertx.ext.eventbus.client;

public interface Handler<T> {
    void handle(T event);
}
