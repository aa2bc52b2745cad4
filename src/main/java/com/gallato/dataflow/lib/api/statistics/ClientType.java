/*
 * Server client kinds whose connection counts the statistics service keeps.
 */
package com.gallato.dataflow.lib.api.statistics;

public enum ClientType {
    TCP_Live,
    TCP_Stored
}
