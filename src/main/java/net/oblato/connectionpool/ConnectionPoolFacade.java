package net.oblato.connectionpool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.oblato.connectionpool.management.ConnectionPoolManagement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Connection Pool for multiple databases / schemas
 * 
 */
public class ConnectionPoolFacade {
    private static final Logger LOG = LogManager.getLogger(ConnectionPoolFacade.class);
    /**
     * connection pool properties filename, relative to the working directory
     */
    private static final String PROPERTIES_FILE = "connectionpool.properties";

    /**
     * Eager singleton: properties are loaded and the MBean is registered once, when the class is
     * initialized.
     */
    private static final ConnectionPoolFacade instance = new ConnectionPoolFacade();

    private final Map<String, ConnectionPool> connectionPools =
            new ConcurrentHashMap<String, ConnectionPool>();

    private ConnectionPoolManagement cpm;

    private ConnectionPoolFacade() {
        // Must run before any Setting is read, because settings are looked up in the system
        // properties this replaces.
        loadPropertiesFile();
        this.registerMBeans();
        LOG.debug("Total max connections: {}", Setting.TOTAL_MAX_CONNECTIONS.getSystemProperty());
    }

    public static ConnectionPoolFacade getInstance() {
        return instance;
    }

    private void registerMBeans() {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            // Register the connection pool management MBean
            LOG.debug("Registering ConnectionPoolManagementMbean");
            ObjectName cpmName =
                    new ObjectName(
                            "package net.oblato.connectionpool.management:type=ConnectionPoolManagement");
            this.cpm = new ConnectionPoolManagement(this.connectionPools);
            // A registration failure is only logged; cpm may still be set and pools keep working
            // without the MBean.
            mbs.registerMBean(this.cpm, cpmName);

        } catch (Exception ex) {
            LOG.error("Error registering MBeans", ex);
        }
    }

    private void loadPropertiesFile() {
        File propFile = new File(PROPERTIES_FILE);
        // Read Properties with try-with-resources statement
        try (FileInputStream propFileInputStream = new FileInputStream(propFile)) {

            // The old system properties become defaults, so keys in the file override them and
            // other keys remain readable.
            Properties p = new Properties(System.getProperties());
            p.load(propFileInputStream);
            System.setProperties(p);
        } catch (FileNotFoundException e) {
            LOG.warn("File for connection pool settings not found: " + propFile.getAbsolutePath());
        } catch (IOException e) {
            LOG.warn("Exception occurred while loading properties from : "
                    + propFile.getAbsolutePath(), e);
        }
    }

    /**
     * The check and the put are not atomic on their own; callers hold the facade lock through the
     * synchronized getConnection.
     */
    private ConnectionPool getConnectionPool(String databaseName) throws ConnectionPoolException {
        ConnectionPool pool;
        if (this.connectionPools.containsKey(databaseName)) {
            pool = this.connectionPools.get(databaseName);
        } else {
            pool = new ConnectionPoolDBCP();
            // The pool is put into the map only after init succeeds, so a failed init is retried
            // on the next request.
            pool.initDataSource(Setting.DRIVER.getSystemProperty(databaseName), databaseName);
            this.connectionPools.put(databaseName, pool);
        }
        return pool;
    }

    /**
     * Borrows a connection for the given database. Fails once the total number of borrowed
     * connections over all pools exceeds the configured hard maximum.
     * 
     * @param databaseName
     * @return a free or new, ready to use connection for the requested database
     * @throws ConnectionPoolException
     */
    public synchronized Connection getConnection(String databaseName) throws ConnectionPoolException {
        // The connection is borrowed first and the limit checked afterward, so the count already
        // includes this connection.
        Connection connection = getConnectionPool(databaseName).getConnection();

        int maximum = Integer.parseInt(Setting.TOTAL_MAX_CONNECTIONS.getSystemProperty());
        int current = this.countCurrentConnections();
        // With the default of 500 and 499 connections before this borrow, current reaches 500 and
        // the request is allowed; the 501st is refused.
        if (current > maximum) {
            // give the borrowed connection back so it isn't lost to the pool
            try {
                connection.close();
            } catch (SQLException e) {
                LOG.warn("Could not return connection to the pool", e);
            }
            throw new ConnectionPoolException("Hard max connection limit reached " + current);
        }
        return connection;
    }

    private int countCurrentConnections() {
        int counter = 0;
        for (ConnectionPool cp : this.connectionPools.values()) {
            if (cp instanceof ConnectionPoolDBCP) {
                counter += ((ConnectionPoolDBCP) cp).getCurrentSize();
            }
        }
        return counter;
    }

    public ConnectionPoolManagement getCpm() {
        return this.cpm;
    }
}
