package oracle.ord.media.metadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import oracle.ord.media.img.ImgException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata.ImageMetadataItem;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageParser;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;
import org.apache.commons.imaging.formats.tiff.TiffDirectory;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Reads and writes the metadata of a JPEG image; MetaAdapter turns its failures into codes. */
class MetaCore {

    /** A format other than JFIF or JPEG; MetaAdapter gives this code no meaning of its own. */
    private static final int UNSUPPORTED_FORMAT = 704;

    /**
     * The EXIF, XMP and IPTC metadata as three documents in that order, each its root alone
     * where the image has none of that kind.
     */
    static List<XMLDocument> getMetadata(InputStream is, String format) throws ImgException, IOException, SAXException {
        checkFormat(format);
        byte[] image = is.readAllBytes();
        XMLDocument exif = newDocument("exifMetadata");
        XMLDocument xmp = newDocument("xmpMetadata");
        XMLDocument iptc = newDocument("iptcMetadata");

        // The JPEG parser itself, so that bytes of another format fail as no JPEG.
        JpegImageMetadata jpeg = (JpegImageMetadata) new JpegImageParser().getMetadata(image);
        if (jpeg != null && jpeg.getExif() != null) {
            for (ImageMetadataItem item : jpeg.getExif().getDirectories()) {
                TiffImageMetadata.Directory dir = (TiffImageMetadata.Directory) item;
                for (TiffField field : dir.getAllFields()) {
                    Object value = field.getValue();
                    // The description quotes a string value, so a string is taken as it is.
                    Element e = append(exif, "field",
                            value instanceof String ? (String) value : field.getValueDescription());
                    e.setAttribute("directory", TiffDirectory.description(dir.type));
                    e.setAttribute("tag", String.valueOf(field.getTag()));
                    e.setAttribute("name", field.getTagName());
                }
            }
        }
        if (jpeg != null && jpeg.getPhotoshop() != null) {
            for (IptcRecord record : jpeg.getPhotoshop().photoshopApp13Data.getRecords()) {
                Element e = append(iptc, "dataset", record.getValue());
                e.setAttribute("number", String.valueOf(record.iptcType.getType()));
                e.setAttribute("name", record.iptcType.getName());
            }
        }

        String packet = Imaging.getXmpXml(image);
        if (packet != null) {
            // Set up as MetaAdapter sets up the parser for XMP from a CLOB: the packet comes from
            // the image, so its external entities must not open files or URLs either.
            DOMParser dp = new DOMParser();
            dp.setValidationMode(1);
            dp.setPreserveWhitespace(false);
            dp.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            dp.parse(new StringReader(packet));
            xmp.getDocumentElement().appendChild(xmp.importNode(dp.getDocument().getDocumentElement(), true));
        }
        return Arrays.asList(exif, xmp, iptc);
    }

    /**
     * Writes the image to os with the first element child of doc's root as its XMP packet,
     * replacing any it held; removeDup "TRUE" removes the IPTC data too, as the XMP now carries it.
     */
    static void putMetadata(InputStream is, OutputStream os, Document doc, String format,
            String removeDup) throws ImgException, IOException {
        checkFormat(format);
        Node packet = doc.getDocumentElement().getFirstChild();
        while (packet != null && packet.getNodeType() != Node.ELEMENT_NODE) {
            packet = packet.getNextSibling();
        }
        if (packet == null) {
            throw new ImgException(203, "the XMP document's root element has no element child");
        }
        LSSerializer serializer = ((DOMImplementationLS) doc.getImplementation()).createLSSerializer();
        serializer.getDomConfig().setParameter("xml-declaration", false);
        String xmp = serializer.writeToString(packet);

        byte[] image = is.readAllBytes();
        if ("TRUE".equalsIgnoreCase(removeDup)) {
            ByteArrayOutputStream withoutIptc = new ByteArrayOutputStream();
            new JpegIptcRewriter().removeIptc(image, withoutIptc);
            image = withoutIptc.toByteArray();
        }
        new JpegXmpRewriter().updateXmpXml(image, os, xmp);
        os.flush();
    }

    private static void checkFormat(String format) throws ImgException {
        if (!"JFIF".equalsIgnoreCase(format) && !"JPEG".equalsIgnoreCase(format)) {
            throw new ImgException(UNSUPPORTED_FORMAT, "unsupported image format: " + format);
        }
    }

    private static XMLDocument newDocument(String rootName) {
        XMLDocument doc = new XMLDocument();
        doc.appendChild(doc.createElement(rootName));
        return doc;
    }

    private static Element append(XMLDocument doc, String name, String text) {
        Element e = doc.createElement(name);
        e.setTextContent(text);
        doc.getDocumentElement().appendChild(e);
        return e;
    }
}
