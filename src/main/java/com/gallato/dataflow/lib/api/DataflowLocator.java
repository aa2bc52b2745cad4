/*
 * Static holder of one shared statistics service and one shared provider factory for every caller
 * in the process.
 */
package com.gallato.dataflow.lib.api;

import com.gallato.dataflow.lib.api.statistics.IStatisticsService;
import com.gallato.dataflow.lib.api.statistics.StatisticsService;

public class DataflowLocator {

    /**
     * Both fields are created when the class initialises and never replaced, so all callers share
     * the same counts.
     */
    private static final IStatisticsService statisticsService = new StatisticsService();
    private static final DataProviderFactory dataProviderFactory = new DataProviderFactory();

    public static IStatisticsService getStatisticsService() {
        return statisticsService;
    }

    public static DataProviderFactory getDataProviderFactory() {
        return dataProviderFactory;
    }
}
