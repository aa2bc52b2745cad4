/*
 * Maps a sign-in group to the permissions its clients receive.
 */
package com.gallato.dataflow.lib.spi.authentication;

public interface IClientPermissionsProvider {

    IClientPermissions getPermissions(String signInGroup);
}
