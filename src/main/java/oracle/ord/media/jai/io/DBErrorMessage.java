package oracle.ord.media.jai.io;

import java.io.IOException;
import java.sql.SQLException;

/**
 * The message of the database error that a LOB stream met last. The stream API only throws
 * IOException, so the message is kept here for the stored procedure to return.
 */
class DBErrorMessage {

    interface SQLCall<T> {
        T call() throws SQLException;
    }

    private String message;

    <T> T run(SQLCall<T> call) throws IOException {
        try {
            return call.call();
        } catch (SQLException se) {
            message = se.getMessage();
            throw new IOException(message, se);
        }
    }

    boolean has() {
        return message != null;
    }

    String get() {
        return message;
    }
}
