// Stand-in: the builder of SPARQL repository connections. This library only passes it through to
// the query traversal, so the stand-in is an empty type.
package com.zenvatra.soaas.common.connection;

public class EndpointBuilder {
}
