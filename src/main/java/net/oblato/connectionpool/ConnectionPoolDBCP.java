/*
 * Builds an Apache DBCP BasicDataSource for one database name from the system properties read
 * through Setting, then lends connections from it, retrying a failed borrow. initDataSource has to
 * succeed before getConnection or getCurrentSize is called, since both use dataSource, which stays
 * null until then. When the trace setting for the database is true, each borrowed connection is
 * recorded in connectionInfos with the borrowing thread and the time. Entries are never removed
 * here, so they outlive the connection's close. getConnectionInfos hands out that same table to
 * the management bean.
 */
package net.oblato.connectionpool;

import java.sql.Connection;
import java.util.Hashtable;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ConnectionPool implementation for Apache DBCP pooling
 */
public class ConnectionPoolDBCP implements ConnectionPool {
    private static final Logger LOG = LogManager.getLogger(ConnectionPoolDBCP.class);

    /**
     * Counts attempts, not retries: a value of 2 means one first try and one retry.
     */
    public static final int MAX_GET_CONNECTION_TRIES = 2;
    private BasicDataSource dataSource = null;
    /**
     * a storage to keep together all connections given to any thread, even after they have been
     * closed
     */
    private Hashtable<Connection, ConnectionInfo> connectionInfos = new Hashtable<>();
    /**
     * Stays empty until initDataSource passes its checks; getConnection uses it to look up the
     * trace setting for this database.
     */
    private String dsname = "";

    public ConnectionPoolDBCP() {}

    @Override
    public void initDataSource(String driverClass, String databaseName)
            throws ConnectionPoolException {
        LOG.trace("Initializing DBCP for connection pooling...{}", databaseName);
        try {
            // These three settings are database-mandatory, so an unset key comes back as null with
            // no default. The pool settings below fall back to the global key and then to the
            // built-in default.
            String url = Setting.JDBC_URL.getSystemProperty(databaseName);
            String user = Setting.USER.getSystemProperty(databaseName);
            String password = Setting.PASSWORD.getSystemProperty(databaseName);

            // A value that is not a number, such as db.pool.maxactive.x=abc, throws here and is
            // wrapped by the catch below.
            int initialSize =
                    Integer.parseInt(Setting.POOL_INITIAL_SIZE.getSystemProperty(databaseName));
            int maxActive =
                    Integer.parseInt(Setting.POOL_MAX_ACTIVE.getSystemProperty(databaseName));
            boolean testOnBorrow =
                    Boolean.parseBoolean(Setting.POOL_TEST_ON_BORROW.getSystemProperty(databaseName));
            String validationQuery =
                    Setting.POOL_VALIDATION_QUERY.getSystemProperty(databaseName);
            long maxWait = Long.parseLong(Setting.POOL_MAX_WAIT.getSystemProperty(databaseName));

            // The blank checks run after the parsing, so a bad number is reported before a missing
            // URL. A value of only spaces counts as unset.
            if (url == null || url.trim().length() < 1)
                throw new ConnectionPoolException("JDBC URL ("
                        + Setting.JDBC_URL.getDatabaseKey(databaseName) + ") not set");
            if (user == null || user.trim().length() < 1)
                throw new ConnectionPoolException("User ("
                        + Setting.USER.getDatabaseKey(databaseName) + ") not set");
            if (password == null || password.trim().length() < 1)
                throw new ConnectionPoolException("Password ("
                        + Setting.PASSWORD.getDatabaseKey(databaseName) + ") not set");

            dsname = databaseName;
            dataSource = new BasicDataSource();
            dataSource.setDriverClassName(driverClass);
            dataSource.setUrl(url);
            dataSource.setUsername(user);
            dataSource.setPassword(password);
            dataSource.setMaxActive(maxActive);
            dataSource.setValidationQuery(validationQuery);
            dataSource.setTestOnBorrow(testOnBorrow);
            dataSource.setMaxWait(maxWait);
            dataSource.setInitialSize(initialSize);
            // human check and useful log
            LOG.trace("DBCP - JDBC URL: " + url);
            LOG.trace("DBCP - user: " + user);
            LOG.trace("DBCP - initial size: " + dataSource.getInitialSize());
            LOG.trace("DBCP - max active: " + dataSource.getMaxActive());
            LOG.trace("DBCP - test on borrow: " + dataSource.getTestOnBorrow());
            LOG.trace("DBCP - validation query: " + dataSource.getValidationQuery());
            LOG.trace("DBCP - max wait: " + dataSource.getMaxWait());
            LOG.trace("DBCP - trace connections: "
                    + Setting.TRACE_CONNECTIONS.getSystemProperty(dsname));
            LOG.info("Datasource initialization was successful for '{}' with user '{}'.", url, user);
        } catch (Exception e) {
            // Every failure is wrapped again under this generic message, including the
            // ConnectionPoolExceptions thrown above, which end up as the cause.
            throw new ConnectionPoolException(
                    "Datasource for connection pooling could not be initialized", e);
        }
    }

    /**
     * based on the configuration, it'll start to keep a list of which thread got which connection
     * with the latest action's timestamp. This is very useful for debugging but should be avoided in
     * production.
     */
    @Override
    public synchronized Connection getConnection() throws ConnectionPoolException {
        // With two tries: the first failure sets tries to 2 and loops once more; a second failure
        // sets it to 3, leaves the loop, and the last exception is wrapped below.
        int tries = 1;
        Exception e = null;
        while (tries <= MAX_GET_CONNECTION_TRIES) {
            try {
                LOG.debug("DBCP - Connections - active: " + dataSource.getNumActive() + "; idle: "
                        + dataSource.getNumIdle());
                Connection connection = dataSource.getConnection();
                // The setting is read on every borrow, so changing the system property switches
                // tracing on or off without re-initializing.
                if (Boolean.parseBoolean(Setting.TRACE_CONNECTIONS.getSystemProperty(dsname))) {
                    ConnectionInfo connectionInfo;
                    // An entry is reused only when the returned object matches a stored key;
                    // either way it is overwritten with the latest thread and time.
                    if (this.connectionInfos.containsKey(connection)) {

                        connectionInfo = this.connectionInfos.get(connection);
                    } else {
                        connectionInfo = new ConnectionInfo();
                    }

                    connectionInfo.updateLastAccessed();
                    connectionInfo.setThreadName(Thread.currentThread().getName());
                    // Stores the JDBC URL, not the database name held in dsname.
                    connectionInfo.setDsname(dataSource.getUrl());
                    this.connectionInfos.put(connection, connectionInfo);
                }
                return connection;
            } catch (Exception ex) {
                LOG.error("Exception occurred: " + ex.getMessage() + "; Tries: " + tries + "/"
                        + MAX_GET_CONNECTION_TRIES);
                tries++;
                e = ex;
                continue;
            }
        }
        // e holds only the exception from the last attempt; earlier ones are just logged.
        throw new ConnectionPoolException(e);
    }

    /**
     * a list of database activities grouped by connection
     */
    public Hashtable<Connection, ConnectionInfo> getConnectionInfos() {
        // Returns the live table, so callers see later borrows as they happen.
        return connectionInfos;
    }

    /**
     * Counts the borrowed connections only: borrowing an idle connection adds none, and a refused
     * one given back stays idle, so idle ones don't count against the facade's total maximum.
     */
    public int getCurrentSize() {
        return dataSource.getNumActive();
    }

    public String getDsname() {
        return dsname;
    }
}
