package beldetia.jchem.db.cache;

import beldetia.jchem.base.persist.impl.sql.search.NavelObserver;
import beldetia.jchem.base.persist.impl.sql.search.ObserverInsteadOfTestableCodeAntipattern;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registers this application's cache ID in the cache table and keeps the cache validity timestamp
 * in the property table. cacheID and permanent are static, so every instance in the JVM shares
 * them.
 */
public class PrivateCacheRegistrationUtil extends CacheRegistrationBase {
	private static final Logger logger = Logger.getLogger(PrivateCacheRegistrationUtil.class.getName());

	// property used to set behaviour of cache registration
	public static final String PROP_CACHE_REGISTRATION_SENSITIVITY = "cache.registration_sensitivity";

	// possible values for cache.registration_sensitivity

	// this causes an exception when the cache registration fails.
	// this is the default behaviour, also used when no registration_sensitivity property can be found
	public static final String CACHE_REGISTRATION_SENSITIVITY_EXCEPTION = "EXCEPTION";

	// no exception is thrown when the cache registration fails.
	public static final String CACHE_REGISTRATION_SENSITIVITY_LOG = "LOG";

	// no exception is thrown when the cache registration fails.
	public static final String CACHE_REGISTRATION_SENSITIVITY_NONE = "NONE";

	// this contains the actual cache ID for the application instance
	protected static String cacheID = generateRandomID();
	// is the currently registered cache ID permanent?
	protected static boolean permanent = false;

	// we need this reference to be able to use the commit methods of the Connectionhandler
	private ConnectionHandler conh = null;

	private final ObserverInsteadOfTestableCodeAntipattern antipattern;

	public PrivateCacheRegistrationUtil(ConnectionHandler conh) throws SQLException {
		this(conh, new NavelObserver());
	}

	public PrivateCacheRegistrationUtil(
			ConnectionHandler conh,
			ObserverInsteadOfTestableCodeAntipattern antipattern) throws SQLException {
		super(conh.getConnection(), conh.getPropertyTable());
		this.conh = conh;
		this.antipattern = antipattern;
	}

	/**
	 * Inserts a new Cache ID to the database which you can add and
	 * remove via methods of this class.
	 * The database connection must be in transaction or committable
	 * to use this method (JDBC autocommit is off, option is taken into account)
	 * @throws SQLException on JDBC database connection errors
	 */
	public void registerCache()
			throws SQLException {
		// The same Timestamp.toString value is used as both the registration time and the validity
		// timestamp.
		registerCache(cacheTable, cacheID, permanent, propertyTable, new Timestamp(System.currentTimeMillis()).toString(), true);
	}

	/*
	 * Registers permanent cache automatically, using the given Cache ID.
	 * It also sets the Cache ID for the session.
	 */
	public void registerPermanentCache(String cacheID)
			throws SQLException {
		// Only the session ID changes here. The static permanent flag is left as it is, and just
		// the inserted row is marked protected.
		PrivateCacheRegistrationUtil.cacheID = cacheID;
		registerCache(cacheTable, cacheID, true, propertyTable, new Timestamp(System.currentTimeMillis()).toString(), true);
	}

	/**
	 * Registers a cache with a specified registration table, cache ID and validity timestamp
	 * Prefer using registerCache() without arguments.
	 * @throws SQLException on JDBC database connection errors
	 */
	public void registerCache(String registerTablename, String cacheID, boolean permanent, String propertyTableName, String timestamp, boolean updateTimestamp)
			throws SQLException {
		// isProtected is written into the SQL as 1 or 0. Only the cache ID and the timestamp are
		// bound.
		String sql = getCacheRegisterer(registerTablename, permanent);

		Connection c = null;
		boolean ownConnection = false;

		// We are not going to use the client connection, so maybe we have to open a new one to commit it
		if(con.getAutoCommit() || conh.isCommitable()) {
			// The client connection is used directly only if it autocommits or the handler can
			// commit it.
			c = con;
		} else {
			// Otherwise a separate connection is opened from the handler's URL, so the
			// registration commits on its own, apart from the client's open transaction. MySQL
			// never takes this path and gets the exception.
			if(conh.getUrl() != null && DatabaseOptions.getDBMSType(con) != DatabaseOptions.MYSQL) { // if we know the URL for making a new connection and using it instead of the client connection
				ownConnection = true;
				c = DriverManager.getConnection(conh.getUrl(), conh.getLoginName(), conh.getPassword());
			} else
				throw new CacheRegistrationException(CacheRegistrationException.Reason.CONNECTION_MUST_BE_INTRANSACTION_OR_COMMITTABLE);
		}

		PreparedStatement stmt = c.prepareStatement(sql);

		if (logger.isLoggable(Level.FINER))
			logger.log(Level.FINER, "\nSQL for cache registration:\n  " + sql);

		try {
			stmt.setString(1, cacheID);
			stmt.setString(2, timestamp);
			stmt.execute();

			if(updateTimestamp)
				updateValidityTimestamp(timestamp, c);

			// commit manually when autocommit is off
			if (!c.getAutoCommit())
				c.commit();

		} catch(SQLException ex) {
			// A missing property or EXCEPTION rethrows the failure. Any other value, LOG and NONE
			// included, ends here without rethrowing (LOG logs it), and the observer call below still
			// runs.
			DatabaseProperties dp = new DatabaseProperties(conh, false);
			String sensitivity = dp.getProperty(PROP_CACHE_REGISTRATION_SENSITIVITY);
			if(sensitivity == null || sensitivity.equalsIgnoreCase(CACHE_REGISTRATION_SENSITIVITY_EXCEPTION))
				throw ex;
			if(sensitivity.equalsIgnoreCase(CACHE_REGISTRATION_SENSITIVITY_LOG))
				logger.log(Level.WARNING, "Cache registration failed", ex);
			// otherwise: NONE, or LOG ==> Do not throw any exception
		} finally {
			stmt.close();
			if(ownConnection == true && c != null)
				c.close();
		}

		// Reached only after success or a failure that was not rethrown.
		antipattern.lockStateAfterRegisteringCache(registerTablename, conh);
	}

	/**
	 * Removes a Cache ID from the database that you can add and
	 * remove via methods of this class. You can remove an ID registration using
	 * the same cache ID you used previously for calling registerCache()
	 * The database connection must be in transaction or committable
	 * to use this method (JDBC autocommit is off, option is taken into account)
	 * @throws SQLException on JDBC database connection errors
	 */
	public void unRegisterCache() throws SQLException {
		// Unregisters whatever ID is current in the static cacheID.
		unRegisterCache(cacheTable, cacheID, propertyTable);
	}

	public void unRegisterCache(String cacheID) throws SQLException {
		unRegisterCache(cacheTable, cacheID, propertyTable);
	}

	public void unRegisterCache(String registerTablename, String cacheID, String propertyTablename) throws SQLException {
		String sql = getCacheUnregisterer(registerTablename);

		CommitablePreparedStatement stmt = CommitablePreparedStatement.create(conh, sql);

		if (logger.isLoggable(Level.FINER))
			logger.log(Level.FINER, "\nSQL for cache unregistration:\n  " + sql);

		try {
			stmt.setString(1, cacheID);
			stmt.executeUpdate();

		} finally {
			stmt.close();
		}

		antipattern.lockStateAfterUnregistring(registerTablename, conh);

		// This runs an UPDATE only, so if no timestamp row exists it changes nothing.
		updateTimestamp(new Timestamp(System.currentTimeMillis()).toString(), con);

		// removes the logs of the unregistered cache
		ArrayList<String> del_id = new ArrayList<String>();
		del_id.add(cacheID);
		// Logs are removed once with each value of the boolean flag.
		CachePool.removeLogsForExpiredCaches(conh, del_id, false, antipattern);
		CachePool.removeLogsForExpiredCaches(conh, del_id, true, antipattern);
	}

	/**
	 * Updates the validity timestamp.
	 * @throws SQLException on JDBC database connection errors
	 */
	public void updateValidityTimestamp(String timestamp) throws SQLException {
		updateValidityTimestamp(timestamp, con);
	}

	/**
	 * Updates the validity timestamp using the provided connection object.
	 * @throws SQLException on JDBC database connection errors
	 */
	public void updateValidityTimestamp(String timestamp, Connection c) throws SQLException {
		// Inserts the timestamp row when none exists and updates it otherwise. Nothing between the
		// check and the write prevents another session from doing the same.
		if(timestampExists(c) == false)
			addTimestamp(timestamp, c);
		else
			updateTimestamp(timestamp, c);
	}

	/**
	 * Checks if the cache validity timestamp exists in the database.
	 * @throws SQLException on JDBC database connection errors
	 */
	public boolean timestampExists(Connection c) throws SQLException {
		return getTimestamp(c) != null;
	}

	/**
	 * Returns the registered cache IDs
	 * @throws SQLException on JDBC database connection errors
	 */
	public ArrayList<String> getRegisteredCacheIDs() throws SQLException {
		if (logger.isLoggable(Level.FINER))
			logger.log(Level.FINER, "\nCall to CacheRegistrationBase.getCacheRegistrationInfos()");

		CacheRegistrationInfo[] cri = getCacheRegistrationInfos();
		ArrayList<String> ret = new ArrayList<String>();
		for(int i = 0; i < cri.length; ++i) {
			ret.add(cri[i].getCacheId());
		}
		return ret;
	}

	/**
	 * Checks if the specified cache ID exists in the registration table.
	 * @throws SQLException on JDBC database connection errors
	 */
	public boolean isCacheIDRegistered(String cacheID) throws SQLException {
		String sql = "SELECT cache_id FROM " + cacheTable + " WHERE " + "cache_id" + " = ?";

		if (logger.isLoggable(Level.FINER))
			logger.log(Level.FINER, "\nSQL for checking existence of registered cache ID " + cacheID + ":\n" + sql);

		CommitablePreparedStatement pstmt = CommitablePreparedStatement.create(conh, sql);

		try {
			pstmt.setString(1, cacheID);
			ResultSet rs = pstmt.executeQuery();

			try {
				// True when at least one registration row matches the ID.
				boolean ret = rs.next();
				antipattern.lockStateAfterIsCacheIDRegistered(cacheTable, conh);
				return ret;
			} finally {
				rs.close();
			}   
		} finally {
			pstmt.close();
		}   
	}

	/**
	 * Returns the validity timestamp from the database.
	 * @throws SQLException on JDBC database connection errors
	 */
	public String getTimestamp(Connection c) throws SQLException {
		String ret = null;
		CommitableStatement stmt = CommitableStatement.create(conh, c);

		try {
			String sql = getTimestampReader();

			if (logger.isLoggable(Level.FINER))
				logger.log(Level.FINER, "\nSQL for checking existence of timestamp:\n" + sql);

			ResultSet rs = stmt.executeQuery(sql);
			try {
				// Only the first row's value is used. The result is null when the property row is
				// absent.
				if (rs.next()) {
					ret = rs.getString(1);
				}
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}

		antipattern.lockStateAfterGettingTimestamp(propertyTable, conh);
		return ret;
	}

	/**
	 * Adds the specified timestamp to the database.
	 * @throws SQLException on JDBC database connection errors
	 */
	public void addTimestamp(String timestamp, Connection c) throws SQLException {
		String sql = getTimestampInserter();

		CommitablePreparedStatement stmt = CommitablePreparedStatement.create(conh, c, sql);

		if (logger.isLoggable(Level.FINER))
			logger.log(Level.FINER, "\nSQL for adding timestamp:\n" + sql);

		try {
			stmt.setString(1, timestamp);
			stmt.executeUpdate();

		} finally {
			stmt.close();
		}

		antipattern.lockStateAfterAddingTimestamp(propertyTable, conh);
	}

	/**
	 * Updates the validity timestamp stored in the database.
	 * @throws SQLException on JDBC database connection errors
	 */
	public void updateTimestamp(String timestamp, Connection c) throws SQLException {
		String sql = getTimestampUpdater();

		CommitablePreparedStatement stmt = CommitablePreparedStatement.create(conh, c, sql);

		if (logger.isLoggable(Level.FINER))
			logger.log(Level.FINER, "\nSQL for updating timestamp:\n" + sql);

		try {
			stmt.setString(1, timestamp);
			stmt.executeUpdate();
		} finally {
			stmt.close();
		}

		antipattern.lockStateAfterUpdatingTimestamp(propertyTable, conh);
	}


	// ------------------------------  PRIVATE METHODS ------------------------------------------

	/**
	 * Returns the SQL statement to insert a cache ID into the database.
	 * The cache ID and the timestamp are bound as the first and second parameter.
	 * @return	A String containing the corresponding SQL statement
	 */
	private String getCacheRegisterer(String registerTablename, boolean isProtected) {
		String sql = "INSERT INTO " + registerTablename + " (" +
				"cache_id" + ", " +
				"registration_time" + ", " +
				"is_protected" +
				") " +
				" VALUES (?, ?, " + (isProtected?1:0) + ")";

		return sql;
	}

	/**
	 * Returns the SQL statement to delete a cache ID from the database.
	 * The cache ID is bound as the first parameter.
	 * @return	A String containing the corresponding SQL statement
	 */
	private String getCacheUnregisterer(String registerTablename) {
		String sql = "DELETE FROM " + registerTablename +
				" WHERE " + "cache_id" + " = ?";
		return sql;
	}

	/**
	 * Returns the SQL statement for checking the existence of the cache validity timestamp in the database.
	 * @return	A String containing the corresponding SQL statement
	 */
	private String getTimestampReader() {
		// The property name is part of the SQL text and not bound. The inserter and updater below
		// use the same name.
		String sql = "SELECT prop_value FROM " + propertyTable
				+ " WHERE " + "prop_name" + " = '" + "cache.validity_timestamp" + "'";

		return sql;
	}

	/**
	 * Returns the SQL statement for adding the timestamp to the database.
	 * The timestamp is bound as the first parameter.
	 * @return	A String containing the corresponding SQL statement
	 */
	private String getTimestampInserter() {
		String sql = "INSERT INTO " + propertyTable + " (prop_name, prop_value) VALUES ("
				+ "'" + "cache.validity_timestamp" + "', "
				+ "?)";

		return sql;
	}

	/**
	 * Returns the SQL statement for updating the timestamp.
	 * The timestamp is bound as the first parameter.
	 * @return	A String containing the corresponding SQL statement
	 */
	private String getTimestampUpdater() {
		String sql = "UPDATE " + propertyTable + " SET prop_value = ?" +
				" WHERE " + "prop_name" + "='" + "cache.validity_timestamp" + "'";

		return sql;
	}

	public static String generateRandomID() {
		// A UUID string is 36 characters, and removing its 4 dashes leaves 32 hex characters. That
		// is exactly the length limit in setPermanentCacheID.
		return UUID.randomUUID().toString().replaceAll("-","");
	}

	/**
	 * Sets a permanent cache ID for this session.
	 * @param cacheIdentifier the cache ID to use
	 * @throws IllegalArgumentException
	 */
	public static void setPermanentCacheID(String cacheIdentifier)
			throws IllegalArgumentException {
		// The null check has to come before the length checks, because length() on null would
		// throw a NullPointerException.
		if (cacheIdentifier == null)
			throw new IllegalArgumentException("Cache ID cannot be null!");
		if (cacheIdentifier.length() == 0)
			throw new IllegalArgumentException("Cache ID cannot be empty!");
		if (cacheIdentifier.length() > CACHE_ID_LENGTH)
			throw new IllegalArgumentException("Cache ID cannot be longer than 32 characters!");

		if (logger.isLoggable(Level.FINER))
			logger.log(Level.FINER, "\nPermanent cache ID set to " + cacheIdentifier);

		// if ok then set it
		PrivateCacheRegistrationUtil.cacheID = cacheIdentifier;
		// The flag stays true until resetCacheID replaces the ID with a random one.
		PrivateCacheRegistrationUtil.permanent = true;
	}

	public static String getCacheID() {
		return cacheID;
	}

	/**
	 * Returns true if current cache ID was added using the
	 * setPermanentCacheID() method
	 */
	public static boolean isPermanent() {
		return permanent;
	}

	public static void resetCacheID() {
		// A new random 32-character ID, which is not permanent.
		PrivateCacheRegistrationUtil.cacheID = generateRandomID();
		PrivateCacheRegistrationUtil.permanent = false;
		if (logger.isLoggable(Level.FINER))
			logger.log(Level.FINER, "\nCache ID set to " + cacheID);
	}
}
