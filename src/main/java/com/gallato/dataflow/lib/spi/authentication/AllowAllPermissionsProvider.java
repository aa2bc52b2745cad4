/*
 * Permissions provider that returns itself for every sign-in group and allows all connections and
 * subscriptions.
 */
package com.gallato.dataflow.lib.spi.authentication;

import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.util.lib.api.Pair;

/**
 * Lets every client connect and subscribe, whatever its sign-in group.
 */
public class AllowAllPermissionsProvider implements IClientPermissionsProvider, IClientPermissions {

    @Override
    public IClientPermissions getPermissions(String signInGroup) {
        // The same stateless instance serves as the permissions of every group.
        return this;
    }

    @Override
    public Pair<String, Short> mayConnect() {
        // null means the client may connect.
        return null;
    }

    @Override
    public String maySubscribeTo(TypeDescriptor descriptor, int serialNumber) {
        // null means the subscription is allowed, whatever the descriptor or serial number.
        return null;
    }

    @Override
    public int getPriority() {
        return 0;
    }
}
