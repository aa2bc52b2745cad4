/*
 * Registers a stored-data provider under the name "stored-tcp" that accepts only URIs whose scheme
 * is exactly "tcp". The create method builds either a simple TCP provider or an async-IO provider
 * for the URI's host and port, chosen by the socket type. The asynchronous variant cannot be built
 * here: createAsync always throws.
 */
package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.stored.IDataProviderCallback;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.IStoredDataProviderAsync;
import com.gallato.dataflow.lib.prov.stored.tcp.asio.TCPStoredDataProviderASIO;
import com.gallato.dataflow.lib.prov.stored.tcp.simple.StoredDataProviderTCP;
import com.gallato.dataflow.lib.spi.IStoredDataProviderFactory;

import java.net.InetSocketAddress;
import java.net.URI;

public class TCPStoredProviderFactory implements IStoredDataProviderFactory {
    private static final String NAME = "stored-tcp";

    public String getProviderName() {
        return NAME;
    }

    /**
     * Returns false for a null URI; the scheme comparison is case-sensitive, so a URI written with
     * "TCP" is rejected.
     */
    public boolean accept(URI uri) {
        if (null != uri) {
            String scheme = uri.getScheme();
            return "tcp".equals(scheme);
        }
        return false;
    }

    @Override
    public IStoredDataProvider create(String socketType, String serviceName, URI uri, IOService service, String group,
            String login) throws ProviderCreationException {
        // Only the exact string "simple" selects the plain provider, and any other value gets the
        // ASIO provider; a null socketType throws NullPointerException here. serviceName is used
        // only by the simple provider, and group and login only by the ASIO one.
        if (socketType.equals("simple"))
            return new StoredDataProviderTCP(serviceName, new InetSocketAddress(uri.getHost(), uri.getPort()));
        else
            return new TCPStoredDataProviderASIO(service, new InetSocketAddress(uri.getHost(), uri.getPort()), group,
                    login);
    }

    @Override
    public IStoredDataProviderAsync createAsync(URI uri, IOService service, String group, String login,
            IDataProviderCallback dataProviderCallback) throws ProviderCreationException {
        // Unconditional, so callers must go through create for this URI scheme.
        throw new ProviderCreationException("Impossible to create the provider");
    }
}
