package com.gallato.dataflow.lib.api;

/**
 * Thrown when no data provider can be created for a URI.
 */
public class ProviderCreationException extends Exception {

    /**
     * DataProviderFactory fills the message with the factory type and the URI that no factory
     * accepted.
     */
    public ProviderCreationException(String message) {
        super(message);
    }
}
