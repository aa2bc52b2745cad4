package com.gallato.dataflow.lib.spi.authentication;

import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.util.lib.api.Pair;

/**
 * What one signed-in client may do.
 */
public interface IClientPermissions {

    /**
     * @return null if the client may connect, otherwise the reason and the severity (may be null)
     */
    Pair<String, Short> mayConnect();

    /**
     * @return null if the client may subscribe, otherwise the reason
     */
    String maySubscribeTo(TypeDescriptor descriptor, int serialNumber);

    /**
     * @return the priority of the client's socket
     */
    int getPriority();
}
