package oracle.sql;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Stand-in for the database driver's BFILE, which the server's classpath provides: a read-only
 * file outside the database, named by a directory and a file name. The server maps the directory
 * from a directory object; here it is a plain path.
 */
public class BFILE {

    private final Path path;
    private byte[] data;

    public BFILE(String directory, String fileName) {
        path = Path.of(directory, fileName);
    }

    public void openFile() throws SQLException {
        try {
            data = Files.readAllBytes(path);
        } catch (IOException e) {
            throw new SQLException("cannot read BFILE " + path + ": " + e, e);
        }
    }

    public long length() throws SQLException {
        return openData().length;
    }

    /** Up to len bytes from the 1-based position pos on. */
    public byte[] getBytes(long pos, int len) throws SQLException {
        byte[] all = openData();
        int from = (int) Math.min(pos - 1, all.length);
        return Arrays.copyOfRange(all, from, (int) Math.min((long) from + len, all.length));
    }

    public void closeFile() {
        data = null;
    }

    private byte[] openData() throws SQLException {
        if (data == null) {
            throw new SQLException("BFILE " + path + " is not open");
        }
        return data;
    }
}
