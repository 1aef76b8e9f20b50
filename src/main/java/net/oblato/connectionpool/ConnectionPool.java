package net.oblato.connectionpool;

import java.sql.Connection;

/**
 * Contract for one pool per database name; the facade creates, initializes and caches
 * implementations of it.
 */
public interface ConnectionPool {

    /**
     * This method is called to initialize the Connection Pool if it has not already been done See:
     * {@link ConnectionPoolDBCP#initDataSource}
     * 
     * @param driverClass The JDBC driver class name
     * @param databaseName The name of the database/schema to Connect
     * @throws ConnectionPoolException
     */
    void initDataSource(String driverClass, String databaseName) throws ConnectionPoolException;

    /**
     * See: {@link ConnectionPoolDBCP#getConnection}
     * 
     * @return A free database connection from the pool
     * @throws ConnectionPoolException
     */
    Connection getConnection() throws ConnectionPoolException;

}
