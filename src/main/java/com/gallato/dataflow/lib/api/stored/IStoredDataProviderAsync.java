package com.gallato.dataflow.lib.api.stored;

/**
 * A stored data provider created through IStoredDataProviderFactory.createAsync.
 */
public interface IStoredDataProviderAsync {
}
