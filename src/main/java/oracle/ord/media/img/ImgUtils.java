package oracle.ord.media.img;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Blob;
import java.sql.SQLException;

import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.sql.BFILE;

public class ImgUtils {

    public static BlobInputStream getPrivilegedInputStream(final Blob blob) throws SQLException, IOException {
        return privileged(() -> new BlobInputStream(blob));
    }

    public static BfileInputStream getPrivilegedInputStream(final BFILE bfile) throws SQLException, IOException {
        return privileged(() -> new BfileInputStream(bfile));
    }

    public static void closePrivilegedStream(final InputStream is) throws SQLException, IOException {
        privileged(() -> {
            is.close();
            return null;
        });
    }

    // LOB access runs with this code's own permissions, not the caller's; the exception of a
    // failed action is rethrown as itself, so callers can tell a database error from an I/O one.
    private static <T> T privileged(PrivilegedExceptionAction<T> action) throws SQLException, IOException {
        try {
            return AccessController.doPrivileged(action);
        } catch (PrivilegedActionException pae) {
            if (pae.getException() instanceof IOException) {
                throw (IOException) pae.getException();
            }
            throw (SQLException) pae.getException();
        }
    }
}
