/*
 * Supplies JDBC connections: a default one, or one chosen for a named stored procedure.
 */
package net.belsania.util.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface IDataSource {
    public Connection getConnection() throws SQLException;
    public Connection getConnection( String spName ) throws SQLException;
}
