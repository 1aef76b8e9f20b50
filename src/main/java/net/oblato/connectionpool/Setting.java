package net.oblato.connectionpool;

/**
 * Possible Settings for the Connection Pool
 */
public enum Setting {
	/*
	 * <p>Each database key must be suffixed (appended to) with the string ".[singleton]" <br> Eg:
	 * db.jdbcurl.singleton=....<br> db.password.singleton<br> db.user.singleton<br> etc.
	 */
	/**
	 * JDBC connection URL
	 */
	JDBC_URL("db.jdbcurl", "", true),
	/**
	 * username
	 */
	USER("db.user", "", true),
	/**
	 * password
	 */
	PASSWORD("db.password", "", true),
	/**
	 * initial pool size
	 */
	POOL_INITIAL_SIZE("db.pool.initialsize", "3", false),
	/**
	 * maximum active connections of a pool
	 */
	POOL_MAX_ACTIVE("db.pool.maxactive", "30", false),
	/**
	 * validate a connection when it is borrowed from the pool
	 */
	POOL_TEST_ON_BORROW("db.pool.testonborrow", "true", false),
	/**
	 * query used to validate a connection
	 */
	POOL_VALIDATION_QUERY("db.pool.validationquery", "SELECT 1", false),
	/**
	 * miliseconds to wait before timeout
	 */
	POOL_MAX_WAIT("db.pool.maxwait", "30000", false),
	/**
	 * Driver class name for the JDBC connection
	 */
	DRIVER("db.driverclass", "org.postgresql.Driver", false),
	/**
	 * traces all connections given to threads with the latest action's timestamp and responsible
	 * thread
	 */
	TRACE_CONNECTIONS("db.traceconnections", "false", false),
	/**
	 * the maximum number of connections over all pools at a time
	 */
	TOTAL_MAX_CONNECTIONS("db.maxconnections", "500", false);

	private final String key;
	private final String defaultValue;
	private final boolean databaseMandatory;

	/**
	 * databaseMandatory settings have no global fallback; the others fall back to the unsuffixed
	 * key and then to the default.
	 */
	private Setting(final String key, final String defaultValue, final boolean databaseMandatory) {
		this.key = key;
		this.defaultValue = defaultValue;
		this.databaseMandatory = databaseMandatory;
	}

	public String getKey() {
		return this.key;
	}

	public String getDatabaseKey(final String databaseName) {
		// For example, JDBC_URL with database "singleton" gives "db.jdbcurl.singleton".
		return this.key + "." + databaseName;
	}

	public String getSystemProperty(final String databaseName) {
		String databaseKey = this.getDatabaseKey(databaseName);
		String databaseProperty = System.getProperty(databaseKey);
		if (this.databaseMandatory) {
			// May return null or blank; the caller must check mandatory values itself.
			return databaseProperty;
		} else {
			// Fallback to Default setting
			if (databaseProperty != null && databaseProperty.trim().length() > 0) {
				return databaseProperty;
			} else {
				return this.getSystemProperty();
			}
		}
	}

	public String getSystemProperty() {
		return System.getProperty(this.key, this.defaultValue);
	}

}
