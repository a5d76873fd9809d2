package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.soaas.common.connection.Endpoint;

/**
 * Gives the instance counts of a repository, for the optimizations that weigh query plans.
 * Implemented by the caller, which knows how to read the repository.
 */
public interface StatisticsCollectorManager {

    RepoStatistics getStatistics(Endpoint endpoint);
}
