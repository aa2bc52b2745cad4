package com.gallato.dataflow.lib.spi;

import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;

import java.net.URI;

/**
 * Creates live data providers for the URIs it accepts. Implementations are found through
 * ServiceLoader, so they must be registered as a service provider.
 */
public interface ILiveDataProviderFactory {

    String getProviderName();

    /**
     * Decides whether this factory serves the URI. create is called only for accepted URIs.
     */
    boolean accept(URI uri);

    /**
     * Builds a live provider for an accepted URI.
     */
    ILiveDataProvider create(String socketType, String serviceName, URI uri, IOService io, String signInGroup,
            String signInIdentifier) throws ProviderCreationException;
}
