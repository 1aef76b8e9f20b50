package net.oblato.connectionpool.management;

/**
 * MXBean interface for ConnectionPoolManagement
 */
public interface ConnectionPoolManagementMXBean {

    /**
     * prints all stored information about which connection has been given to which thread
     */
    void printCurrentConnections();
}
