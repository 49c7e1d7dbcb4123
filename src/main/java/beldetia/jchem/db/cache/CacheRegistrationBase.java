/*
 * Reads the cache registration entries kept in a per-property-table registration table and returns
 * them as CacheRegistrationInfo objects. The constructor only stores the connection and derives
 * the table name. getCacheRegistrationInfos runs one query on that table and maps each row to one
 * info object. The connection belongs to the caller and is never closed here.
 */
package beldetia.jchem.db.cache;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for accessing cache registration entries
 */
public class CacheRegistrationBase {
  
  // Field names in cache-registration table 
  public static final String CACHE_ID_FIELD_NAME = "cache_id";
  public static final String CACHE_TIME_FIELD_NAME = "registration_time";
  public static final String CACHE_PROTECTED_FIELD_NAME = "is_protected";

  public static final int CACHE_ID_LENGTH = 32;

  // Field names in log-table 
  public static final String CACHE_UPDATE_ID_FIELD_NAME = "update_id";
  public static final String CACHE_UPDATE_INFO_FIELD_NAME = "update_info";
  
  // Properties
  public static final String PROP_CACHE_REGISTRATION_TABLE_NAME = "cache.registration_table";
  public static final String PROP_CACHE_VALIDITY_TIMESTAMP = "cache.validity_timestamp";

  protected Connection con;
  protected String propertyTable;
  protected String cacheTable;

  public CacheRegistrationBase(Connection con, String propertyTable) throws SQLException
  {
    this.con = con;
    this.propertyTable = propertyTable;
    // The registration table name is the property table name with "_CR" appended; for example, a
    // property table "props" gives "props_CR".
    this.cacheTable = propertyTable + "_CR";
  }

  /**
   * Get information about all caches registered in this database.
   *
   * @return array with registration details of each cache
   * @throws SQLException if the caches cannot be read
   */
  public CacheRegistrationInfo[] getCacheRegistrationInfos() throws SQLException
  {
    List ret = new ArrayList();

    Statement stmt = con.createStatement();
    try
    {
      String sqlCaches = "SELECT " +
				CacheRegistrationBase.CACHE_ID_FIELD_NAME + ", " +
				CacheRegistrationBase.CACHE_PROTECTED_FIELD_NAME + ", " +
				CacheRegistrationBase.CACHE_TIME_FIELD_NAME +
				" FROM " + this.cacheTable;
      ResultSet rs = stmt.executeQuery(sqlCaches);
      try
      {
        while (rs.next())
        {
          // Columns come back in the SELECT order: id, protected flag, time. Any nonzero
          // is_protected value marks the cache as permanent. The time is kept as text.
          ret.add(new CacheRegistrationInfo(rs.getString(1),
                                            rs.getInt(2) != 0,
                                            rs.getString(3)));
        }
      }
      finally
      {
        // Closing in finally blocks releases the result set and statement even if reading a row
        // throws.
        rs.close();
      }
    }
    finally
    {
      stmt.close();
    }

    // With no registered caches this returns a zero-length array, never null.
    CacheRegistrationInfo[] cri = new CacheRegistrationInfo[ret.size()];
    ret.toArray(cri);
    return cri;
  }

}
