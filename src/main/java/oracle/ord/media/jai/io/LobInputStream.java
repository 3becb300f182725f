/*
 * Turns a LOB's length and getBytes calls into an InputStream. Each read asks for up to len bytes
 * at the running 1-based position and moves past what came back. A SQLException is rethrown as
 * IOException, and its message stays queryable.
 */
package oracle.ord.media.jai.io;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/** Reads a LOB piece by piece through its length and 1-based getBytes. */
class LobInputStream extends InputStream {

    interface GetBytes {
        byte[] call(long pos, int len) throws SQLException;
    }

    private final DBErrorMessage dbError = new DBErrorMessage();
    private final DBErrorMessage.SQLCall<Long> length;
    private final GetBytes getBytes;
    /**
     * The next 1-based LOB position to read.
     */
    private long pos = 1;
    /**
     * -1 means the length hasn't been fetched yet; the first non-empty read fetches it.
     */
    private long size = -1;

    LobInputStream(DBErrorMessage.SQLCall<Long> length, GetBytes getBytes) {
        this.length = length;
        this.getBytes = getBytes;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        // The mask maps the byte to 0..255, so a 0xFF byte reads as 255 rather than the
        // end-of-stream -1.
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        // The length is asked once, not per piece: the LOB doesn't change while it is read.
        byte[] piece = dbError.run(() -> {
            if (size < 0) {
                size = length.call();
            }
            // Past the end gives null, that is -1: with size 10, pos 11 ends the stream.
            return pos > size ? null : getBytes.call(pos, len);
        });
        if (piece == null) {
            return -1;
        }
        // The piece can be shorter than len near the end, so only its own length is copied and
        // counted.
        System.arraycopy(piece, 0, b, off, piece.length);
        pos += piece.length;
        return piece.length;
    }

    public boolean hasDBErrorMessage() {
        return dbError.has();
    }

    public String getDBErrorMessage() {
        return dbError.get();
    }
}
