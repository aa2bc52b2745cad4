package com.gallato.dataflow.lib.spi;

import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.stored.IDataProviderCallback;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.IStoredDataProviderAsync;

import java.net.URI;

/**
 * Creates stored data providers for the URIs it accepts. Implementations are found through
 * ServiceLoader, so they must be registered as a service provider.
 */
public interface IStoredDataProviderFactory {

    String getProviderName();

    boolean accept(URI uri);

    /**
     * Builds a provider for an accepted URI.
     */
    IStoredDataProvider create(String socketType, String serviceName, URI uri, IOService io, String signInGroup,
            String signInIdentifier) throws ProviderCreationException;

    /**
     * The asynchronous form takes no socket type or service name and reports through the given
     * callback.
     */
    IStoredDataProviderAsync createAsync(URI uri, IOService io, String signInGroup, String signInIdentifier,
            IDataProviderCallback dataProviderCallback) throws ProviderCreationException;
}
