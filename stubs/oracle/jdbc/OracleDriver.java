package oracle.jdbc;

import java.sql.Connection;

/**
 * Stand-in for the database driver's OracleDriver, which the server's classpath provides.
 * defaultConnection() gives the connection of the server session that runs the stored procedure;
 * outside the server there is no such session, so it is null.
 */
public class OracleDriver {

    public Connection defaultConnection() {
        return null;
    }
}
