/*
 * Stand-in for the maker's utility library: holds a JDBC connection together with the data it
 * was opened from (driver, URL, login) and the name of the property table.
 */
package beldetia.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionHandler {

    private final String driver;
    private final String url;
    private final String loginName;
    private final String password;
    private String propertyTable = "JChemProperties";
    private boolean commitable = false;
    private Connection connection;

    public ConnectionHandler(String driver, String url, String loginName, String password) {
        this.driver = driver;
        this.url = url;
        this.loginName = loginName;
        this.password = password;
    }

    /** Loads the driver class and opens the connection. */
    public void connect() throws SQLException, ClassNotFoundException {
        if (driver != null) {
            Class.forName(driver);
        }
        connection = DriverManager.getConnection(url, loginName, password);
    }

    /** Closes the connection, if open. */
    public void close() throws SQLException {
        if (connection != null) {
            try {
                connection.close();
            } finally {
                connection = null;
            }
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean isConnected() throws SQLException {
        return connection != null && !connection.isClosed();
    }

    public String getUrl() {
        return url;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getPassword() {
        return password;
    }

    public String getPropertyTable() {
        return propertyTable;
    }

    public void setPropertyTable(String propertyTable) {
        this.propertyTable = propertyTable;
    }

    /**
     * Whether the library may commit the caller's connection (e.g. after a cache registration)
     * even when auto-commit is off. False unless set.
     */
    public boolean isCommitable() {
        return commitable;
    }

    public void setCommitable(boolean commitable) {
        this.commitable = commitable;
    }
}
