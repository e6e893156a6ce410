/* Stand-in for the maker's query framework: a query that the relational engine runs. */
package com.adventnet.ds.query;

public interface Query {
}
