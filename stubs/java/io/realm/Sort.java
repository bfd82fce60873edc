// Stand-in for the Realm database's Sort (io.realm): sort order of a query.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
