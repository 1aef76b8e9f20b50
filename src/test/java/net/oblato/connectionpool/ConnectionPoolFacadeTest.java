/*
 * Integration tests that borrow real connections from the shared facade, first copying the url,
 * user and password resolved for "example" into system properties keyed by each test's own
 * database name. Because system properties are JVM-wide, a test that sets a global key clears it
 * in a finally block so the other tests are not affected. Most tests borrow through the facade,
 * and a refusal is captured by the refused helper so its message or cause can be checked.
 */
package net.oblato.connectionpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

import net.oblato.connectionpool.management.ConnectionPoolManagement;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each job of the facade against the PostgreSQL that connectionpool.properties names for
 * "example"; each test uses a database name of its own.
 */
public class ConnectionPoolFacadeTest {

    /**
     * A singleton shared by every test; each database name gets its pool from this one instance.
     */
    private static ConnectionPoolFacade facade;

    @BeforeClass
    public static void loadSettings() {
        facade = ConnectionPoolFacade.getInstance();
    }

    /** Gives the database name the url, user and password of "example", but those left out. */
    private static void configure(String databaseName, Setting... leftOut) {
        // Only the three connection settings are copied; pool settings keep their defaults or
        // global keys unless a test sets them.
        for (Setting setting : new Setting[] {Setting.JDBC_URL, Setting.USER, Setting.PASSWORD}) {
            if (!List.of(leftOut).contains(setting)) {
                // If "example" resolves no value for a setting, System.setProperty throws
                // NullPointerException and the test fails here.
                System.setProperty(setting.getDatabaseKey(databaseName),
                        setting.getSystemProperty("example"));
            }
        }
    }

    /**
     * Returns the exception from a refused borrow; a successful borrow is closed and fails the
     * test, as does an SQLException from close.
     */
    private static ConnectionPoolException refused(String databaseName) {
        try {
            facade.getConnection(databaseName).close();
        } catch (ConnectionPoolException e) {
            return e;
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("connection for " + databaseName + " was not refused");
    }

    @Test
    public void borrowedConnectionAnswersQuery() throws Exception {
        configure("query");
        try (Connection connection = facade.getConnection("query");
                ResultSet result = connection.createStatement().executeQuery("SELECT 41 + 1")) {
            result.next();
            assertEquals(42, result.getInt(1));
        }
    }

    /**
     * Checks the lookup order: the default 30000, then the global key 1000, then the per-database
     * key 2000; the password ignores its global key and stays null.
     */
    @Test
    public void databaseKeyWinsOverGlobalKeyOverDefault() {
        assertEquals("30000", Setting.POOL_MAX_WAIT.getSystemProperty("fallback"));
        System.setProperty("db.pool.maxwait", "1000");
        System.setProperty("db.password", "global");
        try {
            assertEquals("1000", Setting.POOL_MAX_WAIT.getSystemProperty("fallback"));
            System.setProperty("db.pool.maxwait.fallback", "2000");
            assertEquals("2000", Setting.POOL_MAX_WAIT.getSystemProperty("fallback"));
            assertNull(Setting.PASSWORD.getSystemProperty("fallback"));
        } finally {
            System.clearProperty("db.pool.maxwait");
            System.clearProperty("db.password");
        }
    }

    @Test
    public void missingPasswordIsNamedAndSettingItLaterWorks() throws Exception {
        // The cause names the missing per-database key; the later successful borrow shows the
        // failure was not cached for that name.
        configure("nopassword", Setting.PASSWORD);
        Throwable cause = refused("nopassword").getCause();
        assertTrue(cause.getMessage(), cause.getMessage().contains("db.password.nopassword"));

        configure("nopassword");
        facade.getConnection("nopassword").close();
    }

    @Test
    public void hardMaximumRefusesAndGivesTheConnectionBack() throws Exception {
        configure("limited");
        System.setProperty("db.pool.initialsize.limited", "1");
        System.setProperty("db.pool.maxactive.limited", "2");
        System.setProperty("db.pool.maxwait.limited", "200");
        // A global key, so it is cleared in the finally block; the per-database keys affect only
        // "limited".
        System.setProperty("db.maxconnections", "1");
        try {
            // While this connection is held, a second borrow must be refused with this exact
            // message.
            try (Connection held = facade.getConnection("limited")) {
                assertEquals("Hard max connection limit reached 2", refused("limited").getMessage());
            }
            // the refused connection went back to the pool, and idle connections don't count
            facade.getConnection("limited").close();
        } finally {
            System.clearProperty("db.maxconnections");
        }
    }

    @Test
    public void tracedConnectionsArePrintedThroughTheMBean() throws Exception {
        configure("traced");
        StringWriter log = new StringWriter();
        // Raises the management logger to INFO and attaches an appender writing bare messages into
        // the StringWriter, so the printed lines can be searched.
        Configurator.setLevel(ConnectionPoolManagement.class.getName(), Level.INFO);
        WriterAppender appender = WriterAppender.createAppender(
                PatternLayout.newBuilder().withPattern("%m%n").build(), null, log, "test", false, true);
        appender.start();
        ((Logger) LogManager.getLogger(ConnectionPoolManagement.class)).addAppender(appender);

        List<Connection> held = new ArrayList<>();
        // Each connection is borrowed on its own named thread, joined before the next starts, and
        // each printed line is expected to end with " by " and that thread's name; the percent
        // sign checks the name is printed literally.
        for (String threadName : new String[] {"reader", "writer at 100%"}) {
            Thread thread = new Thread(() -> {
                try {
                    held.add(facade.getConnection("traced"));
                } catch (ConnectionPoolException e) {
                    // This error stays on the worker thread, so a failed borrow shows up only as a
                    // smaller list in the size check below.
                    throw new AssertionError(e);
                }
            }, threadName);
            thread.start();
            thread.join();
        }
        ManagementFactory.getPlatformMBeanServer().invoke(
                new ObjectName("package net.oblato.connectionpool.management:type=ConnectionPoolManagement"),
                "printCurrentConnections", null, null);
        // Closed only after printing, so both connections are still held when they are listed.
        for (Connection connection : held) {
            connection.close();
        }
        assertEquals(2, held.size());
        assertTrue(log.toString(), log.toString().contains(" by reader\n"));
        assertTrue(log.toString(), log.toString().contains(" by writer at 100%\n"));
    }

    @Test
    public void unreachableDatabaseFailsAfterRetries() {
        configure("unreachable");
        // Overrides the copied url with port 1 on localhost; the refusal's cause must be the
        // driver's SQLException.
        System.setProperty("db.jdbcurl.unreachable", "jdbc:postgresql://localhost:1/connectionpool");
        assertTrue(refused("unreachable").getCause() instanceof SQLException);
    }
}
