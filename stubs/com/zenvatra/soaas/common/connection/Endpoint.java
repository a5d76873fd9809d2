// Stand-in: the connection to a SPARQL repository. This library only passes it through (to the
// filter optimizations and the statistics they ask for), so the stand-in is an empty type.
package com.zenvatra.soaas.common.connection;

public class Endpoint {
}
