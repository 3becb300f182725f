/*
 * Reads a Blob as a stream; close() leaves the Blob untouched.
 */
package oracle.ord.media.jai.io;

import java.sql.Blob;

public class BlobInputStream extends LobInputStream {

    public BlobInputStream(Blob blob) {
        super(blob::length, blob::getBytes);
    }
}
