/*
 * Calls MetaAdapter's getMetadata and putMetadata on photo.jpg, given as an in-memory BLOB or as a
 * BFILE, and checks the returned codes, errmsg and the EXIF, XMP and IPTC XML text. Put tests read
 * the written BLOB back through get to see what changed and what stayed. The OUT arrays are
 * instance fields, so JUnit's per-test instances give each test fresh CLOBs, which are reused
 * across calls inside one test.
 */
package oracle.ord.media.metadata;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.Clob;

import oracle.sql.BFILE;

import org.junit.jupiter.api.Test;
import org.mariadb.jdbc.MariaDbBlob;
import org.mariadb.jdbc.MariaDbClob;

/** photo.jpg was made with exiftool: EXIF Make, Model, DateTimeOriginal, IPTC, an XMP title. */
class MetaAdapterTest {

    /**
     * Absolute so that getParent yields the directory a BFILE needs.
     */
    private static final Path PHOTO = Path.of("src/test/resources/photo.jpg").toAbsolutePath();
    /**
     * A full XMP packet whose dc:title "New title" should replace the photo's "Old title".
     */
    private static final String XMP = "<x:xmpmeta xmlns:x='adobe:ns:meta/'>"
            + "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>"
            + "<rdf:Description rdf:about='' xmlns:dc='http://purl.org/dc/elements/1.1/'><dc:title>"
            + "<rdf:Alt><rdf:li xml:lang='x-default'>New title</rdf:li></rdf:Alt>"
            + "</dc:title></rdf:Description></rdf:RDF></x:xmpmeta>";

    private final Clob[] exif = {new MariaDbClob()};
    private final Clob[] xmp = {new MariaDbClob()};
    private final Clob[] iptc = {new MariaDbClob()};
    private final String[] errmsg = new String[1];

    private static Blob photoBlob() throws Exception {
        return new MariaDbBlob(Files.readAllBytes(PHOTO));
    }

    /**
     * Names resolve in the photo's directory, so "missing.jpg" names a file that cannot be opened.
     */
    private static BFILE bfile(String name) {
        return new BFILE(PHOTO.getParent().toString(), name);
    }

    private static Clob clob(String text) {
        return new MariaDbClob(text.getBytes(UTF_8));
    }

    private static String text(Clob clob) throws Exception {
        return clob.getSubString(1, (int) clob.length());
    }

    /** The EXIF, XMP and IPTC text of the image in blob. */
    private String[] get(Blob blob) throws Exception {
        // Any code other than 0 fails the calling test here, before the text is read.
        assertEquals(0, MetaAdapter.getMetadata(blob, "JFIF", exif, xmp, iptc, errmsg));
        return new String[] {text(exif[0]), text(xmp[0]), text(iptc[0])};
    }

    @Test
    void getMetadataFromBlob() throws Exception {
        String[] xml = get(photoBlob());
        // Make, tag 271 in the Root directory, serialized with its attributes.
        assertTrue(xml[0].contains("<field directory=\"Root\" name=\"Make\" tag=\"271\">TestCam</field>"), xml[0]);
        assertTrue(xml[0].contains(">Model X<") && xml[0].contains(">2024:05:06 07:08:09<"), xml[0]);
        assertTrue(xml[1].contains("<x:xmpmeta") && xml[1].contains(">Old title<"), xml[1]);
        // IPTC "Object Name" is dataset number 5.
        assertTrue(xml[2].contains("<dataset name=\"Object Name\" number=\"5\">Test photo</dataset>"), xml[2]);
        assertTrue(xml[2].contains(">alpha</dataset>") && xml[2].contains(">beta</dataset>"), xml[2]);
    }

    @Test
    void getMetadataFromBfile() throws Exception {
        // The format check ignores case, so "jpeg" is accepted like "JPEG".
        assertEquals(0, MetaAdapter.getMetadata(bfile("photo.jpg"), "jpeg", exif, xmp, iptc, errmsg));
        assertTrue(text(exif[0]).contains(">TestCam<"));
        assertTrue(text(xmp[0]).contains(">Old title<"));
        assertTrue(text(iptc[0]).contains(">Test photo<"));
    }

    @Test
    void getMetadataErrors() throws Exception {
        // Unknown formats fail before any bytes are read, with the message in errmsg.
        assertEquals(704, MetaAdapter.getMetadata(photoBlob(), "GIF", exif, xmp, iptc, errmsg));
        assertEquals("unsupported image format: GIF", errmsg[0]);
        // Three bytes that are not a JPEG give code 2.
        assertEquals(2, MetaAdapter.getMetadata(new MariaDbBlob(new byte[] {1, 2, 3}), "JFIF", exif, xmp, iptc, errmsg));
        // An unreadable BFILE gives 703, with the path in the message.
        assertEquals(703, MetaAdapter.getMetadata(bfile("missing.jpg"), "JFIF", exif, xmp, iptc, errmsg));
        assertTrue(errmsg[0].contains("missing.jpg"), errmsg[0]);
        // A null CLOB slot gives 719 and its own message.
        assertEquals(719, MetaAdapter.getMetadata(photoBlob(), "JFIF", new Clob[] {null}, xmp, iptc, errmsg));
        assertEquals("clob is null when trying to write xml document", errmsg[0]);
    }

    @Test
    void putMetadataFromBlobRemovesIptc() throws Exception {
        Blob[] out = {new MariaDbBlob()};
        // Lower-case "true" still removes IPTC, because the flag is compared ignoring case.
        assertEquals(0, MetaAdapter.putMetadata(photoBlob(), out, clob(XMP), "JFIF", "true", errmsg));
        String[] xml = get(out[0]);
        assertTrue(xml[1].contains(">New title<") && !xml[1].contains("Old title"), xml[1]);
        assertTrue(xml[0].contains(">TestCam<"), xml[0]);
        // No dataset element means the IPTC document is its root alone.
        assertFalse(xml[2].contains("<dataset"), xml[2]);
    }

    @Test
    void putMetadataFromBfileKeepsIptc() throws Exception {
        // The output BLOB held more than the new image: what it held must not trail the image.
        Blob[] out = {new MariaDbBlob(new byte[100000])};
        // The wrapped form that get produces: putMetadata skips the whitespace text and takes the
        // first element child as the packet.
        String getMetadataForm = "<xmpMetadata>\n  " + XMP + "\n</xmpMetadata>";
        assertEquals(0, MetaAdapter.putMetadata(bfile("photo.jpg"), out, clob(getMetadataForm), "JPEG", "FALSE", errmsg));
        // Truncation removed the 100000 zero bytes that the BLOB held before.
        assertTrue(out[0].length() < 100000);
        String[] xml = get(out[0]);
        assertTrue(xml[1].contains(">New title<") && !xml[1].contains("Old title"), xml[1]);
        // "FALSE" keeps the IPTC datasets, so "alpha" survives.
        assertTrue(xml[2].contains(">alpha<"), xml[2]);
    }

    @Test
    void putMetadataErrors() throws Exception {
        Blob original = new MariaDbBlob();
        Blob[] out = {original};
        // Unclosed XML fails with 203, and the OUT slot keeps the same BLOB object.
        assertEquals(203, MetaAdapter.putMetadata(photoBlob(), out, clob("<x:xmpmeta>"), "JFIF", "FALSE", errmsg));
        assertSame(original, out[0]);
        // A root holding only whitespace has no element child, which gives 203 with that message.
        assertEquals(203, MetaAdapter.putMetadata(photoBlob(), out, clob("<xmpMetadata> </xmpMetadata>"), "JFIF", "FALSE", errmsg));
        assertEquals("the XMP document's root element has no element child", errmsg[0]);
        // A null output BLOB gives 710.
        assertEquals(710, MetaAdapter.putMetadata(photoBlob(), new Blob[] {null}, clob(XMP), "JFIF", "FALSE", errmsg));
    }
}
