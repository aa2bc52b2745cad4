/*
 * Unchecked exception that carries another throwable as its cause.
 */
package io.vertx.ext.eventbus.client;

public class ClientException extends RuntimeException {

    public ClientException(Throwable cause) {
        super(cause);
    }
}
