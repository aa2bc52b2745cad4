package com.gallato.dataflow.lib.api.stored;

/**
 * Given to IStoredDataProviderFactory.createAsync for the provider it creates.
 */
public interface IDataProviderCallback {
}
