/*
 * Reads an image from disk, passes it to MetaAdapter's stored procedures as an in-memory BLOB or
 * as a BFILE, and prints the returned code and any errmsg. With get, MetaAdapter fills three
 * CLOBs, and their EXIF, XMP and IPTC text is printed. With put, XMP text read from a file becomes
 * the image's new packet, and the result is written to OUTFILE only when the code is 0.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.Clob;

import oracle.ord.media.metadata.MetaAdapter;
import oracle.sql.BFILE;

import org.mariadb.jdbc.MariaDbBlob;
import org.mariadb.jdbc.MariaDbClob;

/**
 * Plays the database server's part: hands in LOB locators and calls MetaAdapter's stored
 * procedures. MariaDbBlob and MariaDbClob are in-memory LOBs; BFILE is the stand-in in stubs/.
 */
public class MetaExample {

    public static void main(String[] args) throws Exception {
        // get needs four arguments and put needs seven; any first argument other than get takes
        // the put branch.
        if (args.length < 4 || (args[0].equals("put") && args.length < 7)) {
            System.err.println("usage: get blob|bfile IMAGE FORMAT");
            System.err.println("       put blob|bfile IMAGE FORMAT XMPFILE REMOVEDUP OUTFILE");
            System.exit(1);
        }
        // Made absolute so that getParent is never null for a bare name: "photo.jpg" gets the
        // working directory as its parent.
        Path image = Path.of(args[2]).toAbsolutePath();
        // Exactly one of bfile and blob is non-null; any second argument other than "bfile" reads
        // the whole image into a BLOB.
        BFILE bfile = args[1].equals("bfile") ? new BFILE(image.getParent().toString(), image.getFileName().toString()) : null;
        Blob blob = bfile == null ? new MariaDbBlob(Files.readAllBytes(image)) : null;
        // A one-element array acts as the procedure's OUT parameter, and element 0 is filled only
        // when there is a message.
        String[] errmsg = new String[1];

        if (args[0].equals("get")) {
            // Each array holds an empty CLOB that MetaAdapter writes into, so element 0 must not
            // be null; a null element returns code 719.
            Clob[] exif = {new MariaDbClob()};
            Clob[] xmp = {new MariaDbClob()};
            Clob[] iptc = {new MariaDbClob()};
            int code = bfile != null ? MetaAdapter.getMetadata(bfile, args[3], exif, xmp, iptc, errmsg)
                    : MetaAdapter.getMetadata(blob, args[3], exif, xmp, iptc, errmsg);
            report(code, errmsg);
            print("EXIF", exif[0]);
            print("XMP", xmp[0]);
            print("IPTC", iptc[0]);
        } else {
            Clob xmpData = new MariaDbClob(Files.readAllBytes(Path.of(args[4])));
            Blob[] out = {new MariaDbBlob()};
            int code = bfile != null ? MetaAdapter.putMetadata(bfile, out, xmpData, args[3], args[5], errmsg)
                    : MetaAdapter.putMetadata(blob, out, xmpData, args[3], args[5], errmsg);
            report(code, errmsg);
            // On a failure code the output BLOB holds nothing useful, so no file is written.
            if (code == 0) {
                // LOB positions start at 1, and the int cast limits the copy to images under 2 GB.
                Files.write(Path.of(args[6]), out[0].getBytes(1, (int) out[0].length()));
            }
        }
    }

    private static void report(int code, String[] errmsg) {
        System.out.println("code: " + code);
        if (errmsg[0] != null) {
            System.out.println("errmsg: " + errmsg[0]);
        }
    }

    private static void print(String heading, Clob clob) throws Exception {
        System.out.println(heading + ":");
        System.out.println(clob.getSubString(1, (int) clob.length()));
    }
}
