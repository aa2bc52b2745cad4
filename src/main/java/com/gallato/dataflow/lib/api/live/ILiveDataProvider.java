package com.gallato.dataflow.lib.api.live;

import com.gallato.data.lib.api.dataserver.TypeDescriptor;

/**
 * A source of live data: listeners subscribe to descriptors and receive their values.
 */
public interface ILiveDataProvider {

    String getIdentifier();

    /**
     * The answer does not come back as a return value. It arrives through the callback, with the
     * server's time and its uncertainty.
     */
    void getTimeOfServer(ITimeOfServer callback);

    void addConnectionListener(IConnectionListener listener);

    void removeConnectionListener(IConnectionListener listener);

    void subscribe(TypeDescriptor descriptor, ILiveDataListener listener);

    /**
     * Pass the same descriptor and listener pair that was given to subscribe.
     */
    void unsubscribe(TypeDescriptor descriptor, ILiveDataListener listener);

    boolean isLiveConnected();

    void close();
}
