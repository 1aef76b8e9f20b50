/*
 * Logs, for each DBCP pool in the map it shares with the facade, every recorded ConnectionInfo,
 * when printCurrentConnections is called through the MXBean.
 */
package net.oblato.connectionpool.management;

import java.util.Map;

import net.oblato.connectionpool.ConnectionInfo;
import net.oblato.connectionpool.ConnectionPool;
import net.oblato.connectionpool.ConnectionPoolDBCP;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Management class associated with a MBean Server that outputs the traced connections to the
 * database
 * 
 */
public class ConnectionPoolManagement implements ConnectionPoolManagementMXBean {

	private static final Logger LOG = LogManager.getLogger(ConnectionPoolManagement.class);
	/**
	 * Holds the facade's own map, so pools created after registration are printed too.
	 */
	private final Map<String, ConnectionPool> connectionPools;

	public ConnectionPoolManagement(final Map<String, ConnectionPool> connectionPools) {
		this.connectionPools = connectionPools;
	}

	@Override
	public void printCurrentConnections() {
		try {
			for (ConnectionPool cp : this.connectionPools.values()) {
				if (cp instanceof ConnectionPoolDBCP) {
					ConnectionPoolDBCP dbcp = (ConnectionPoolDBCP) cp;
					LOG.info("Outputting connection info for {}", dbcp.getDsname());
					// Numbering restarts at 1 for each pool.
					int i = 0;
					for (ConnectionInfo cI : dbcp.getConnectionInfos().values()) {
						i++;
						LOG.info("Connection No {}: {}", i, cI);
					}
				}
			}
		} catch (Exception ex) {
			LOG.error("Error printing current connection info", ex);
			// Rethrown after logging so the caller sees the failure; only unchecked exceptions can
			// reach here.
			throw ex;
		}
	}
}
