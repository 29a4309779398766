/*
 * Work run against one JDBC connection that may throw SQLException.
 */
package org.elnovan.basisERA.core.storage;

import java.sql.Connection;
import java.sql.SQLException;

@FunctionalInterface
public interface SqlFunction<T> {
    T apply(Connection connection) throws SQLException;
}
