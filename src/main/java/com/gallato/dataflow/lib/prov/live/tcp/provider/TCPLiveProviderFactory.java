/*
 * Plugs the TCP live-data transport into the provider lookup under the name "live-tcp". accept
 * claims only URIs whose scheme is tcp, and create builds a provider aimed at that URI's host and
 * port. The socket type chooses between the simple TCP provider, which gets the service name, and
 * the IOService-based client, which gets the IO service, sign-in group and identifier and is
 * always built with reconnection on.
 */
package com.gallato.dataflow.lib.prov.live.tcp.provider;

import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.prov.live.tcp.provider.asio.LiveDataClientTCPASIO;
import com.gallato.dataflow.lib.prov.live.tcp.simple.LiveDataProviderTCP;
import com.gallato.dataflow.lib.spi.ILiveDataProviderFactory;

import java.net.InetSocketAddress;
import java.net.URI;

public class TCPLiveProviderFactory implements ILiveDataProviderFactory {

    private static final String NAME = "live-tcp";

    public TCPLiveProviderFactory() {
    }

    /* (non-Javadoc)
     * @see com.gallato.dataflow.lib.spi.ILiveDataProviderFactory#getProviderName()
     */
    @Override
    public String getProviderName() {
        return NAME;
    }

    /* (non-Javadoc)
     * @see com.gallato.dataflow.lib.spi.ILiveDataProviderFactory#accept(java.net.URI)
     */
    @Override
    public boolean accept(URI uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        // Scheme matching is exact and case-sensitive, and a URI without a scheme has a null
        // scheme, so both give false.
        return "tcp".equals(scheme);
    }

    /* (non-Javadoc)
     * @see com.gallato.dataflow.lib.spi.ILiveDataProviderFactory#create(java.lang.String, java.lang.String, java.net.URI, com.gallato.asio.lib.api.IOService, java.lang.String, java.lang.String)
     */
    @Override
    public ILiveDataProvider create(String socketType, String serviceName, URI uri, IOService io, String signInGroup,
            String signInIdentifier) throws ProviderCreationException {

        //We determine the type of ILiveDataProvider to return based on the socketType:
        // "simple" returns the simple TCP provider, any other type the ASIO client
        if (socketType.equals("simple")) {
            // A URI without an explicit port reports -1, which InetSocketAddress rejects with
            // IllegalArgumentException; a null socketType throws NullPointerException at the
            // equals call above.
            return new LiveDataProviderTCP(serviceName, new InetSocketAddress(
                    uri.getHost(), uri.getPort()));
        } else {

            return new LiveDataClientTCPASIO(io, new InetSocketAddress(
                    uri.getHost(), uri.getPort()), true, signInGroup, signInIdentifier);
        }
    }

}
