/*
 * Creates live and stored providers by searching the ServiceLoader-registered factories of the
 * matching SPI type for one that accepts the URI. The first factory that accepts gets every
 * creation argument. If none accepts, the caller gets a ProviderCreationException naming the
 * factory type and the URI.
 */
package com.gallato.dataflow.lib.api;

import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.spi.ILiveDataProviderFactory;
import com.gallato.dataflow.lib.spi.IStoredDataProviderFactory;

import java.net.URI;
import java.util.ServiceLoader;
import java.util.function.Predicate;

/**
 * Creates data providers through the factories registered for ServiceLoader: the first one that
 * accepts the URI creates the provider.
 */
public class DataProviderFactory {

    public ILiveDataProvider createLiveDataProvider(String socketType, String serviceName, URI uri, IOService io,
            String group, String login) throws ProviderCreationException {
        // The socket type, service name, IO service and sign-in values are not used to choose the
        // factory, only to create the provider.
        return find(ILiveDataProviderFactory.class, f -> f.accept(uri), uri).create(socketType, serviceName, uri, io,
                group, login);
    }

    public IStoredDataProvider createStoredDataProvider(String socketType, String serviceName, URI uri, IOService io,
            String group, String login) throws ProviderCreationException {
        return find(IStoredDataProviderFactory.class, f -> f.accept(uri), uri).create(socketType, serviceName, uri, io,
                group, login);
    }

    /**
     * Each call builds a new ServiceLoader, so the factories are loaded and instantiated again on
     * every lookup. They are tried in the loader's iteration order, and the first factory whose
     * predicate is true wins, even if later ones would also accept. No registered factory, or no
     * accepting one, ends at the throw.
     */
    private static <F> F find(Class<F> type, Predicate<F> accepts, URI uri) throws ProviderCreationException {
        for (F factory : ServiceLoader.load(type)) {
            if (accepts.test(factory)) {
                return factory;
            }
        }
        throw new ProviderCreationException("No " + type.getSimpleName() + " accepts " + uri);
    }
}
