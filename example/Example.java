import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.management.ObjectName;

import net.oblato.connectionpool.ConnectionPoolFacade;

/**
 * Borrows a connection for the database name "example" of connectionpool.properties, prints the
 * result of a query, then prints the traced connections through the MXBean.
 */
public class Example {

    /**
     * Needs the "example" url, user and password of connectionpool.properties and a PostgreSQL
     * server that can answer the query.
     */
    public static void main(String[] args) throws Exception {
        // Result, statement and connection close in reverse order before the MXBean is invoked.
        try (Connection connection = ConnectionPoolFacade.getInstance().getConnection("example");
                Statement statement = connection.createStatement();
                ResultSet result = statement.executeQuery("SELECT version()")) {
            result.next();
            System.out.println(result.getString(1));
        }
        // Null params and signature suit an operation without arguments.
        ManagementFactory.getPlatformMBeanServer().invoke(
                new ObjectName("package net.oblato.connectionpool.management:type=ConnectionPoolManagement"),
                "printCurrentConnections", null, null);
    }
}
