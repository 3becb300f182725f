/*
 * Reads a BFILE as a stream; the file is opened when the stream is built and is released by
 * close().
 */
package oracle.ord.media.jai.io;

import java.sql.SQLException;

import oracle.sql.BFILE;

public class BfileInputStream extends LobInputStream {

    private final BFILE bfile;

    public BfileInputStream(BFILE bfile) throws SQLException {
        super(bfile::length, bfile::getBytes);
        bfile.openFile();
        this.bfile = bfile;
    }

    public void close() {
        bfile.closeFile();
    }
}
