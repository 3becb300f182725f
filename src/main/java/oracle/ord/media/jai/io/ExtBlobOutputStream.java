/*
 * Appends each write at a running 1-based position through Blob.setBytes. A SQLException becomes
 * an IOException, and its message is kept for hasDBErrorMessage and getDBErrorMessage.
 */
package oracle.ord.media.jai.io;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/** Writes into a BLOB from its first byte on, replacing what it held. */
public class ExtBlobOutputStream extends OutputStream {

    private final DBErrorMessage dbError = new DBErrorMessage();
    private final Blob blob;
    /**
     * Blob positions are 1-based, so the first write lands on byte 1.
     */
    private long pos = 1;

    public ExtBlobOutputStream(Blob blob) throws SQLException {
        if (blob == null) {
            throw new SQLException("the output BLOB is null");
        }
        // Truncating first keeps an older, longer content from trailing the new bytes; for
        // example, a 100000-byte BLOB shrinks to the image's length.
        blob.truncate(0);
        this.blob = blob;
    }

    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // Advances by the count setBytes reports: 10 bytes written at 1 move pos to 11.
        pos += dbError.run(() -> blob.setBytes(pos, b, off, len));
    }

    public Blob getBlob() {
        return blob;
    }

    public boolean hasDBErrorMessage() {
        return dbError.has();
    }

    public String getDBErrorMessage() {
        return dbError.get();
    }
}
