package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Reader;

import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Stand-in for the database's XML DOM parser, which the server's classpath provides. It hands on
 * to xerces, namespace-aware, and builds XMLDocument objects.
 */
public class DOMParser {

    private final org.apache.xerces.parsers.DOMParser parser = new org.apache.xerces.parsers.DOMParser();
    private boolean preserveWhitespace = true;

    public DOMParser() {
        try {
            parser.setFeature("http://xml.org/sax/features/namespaces", true);
            parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                    XMLDocument.class.getName());
        } catch (SAXException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 1 is the non-validating mode, the one a document without a DTD, such as XMP, needs. */
    public void setValidationMode(int mode) throws SAXException {
        parser.setFeature("http://xml.org/sax/features/validation", mode != 1);
    }

    public void setPreserveWhitespace(boolean preserve) {
        preserveWhitespace = preserve;
    }

    public void setEntityResolver(EntityResolver resolver) {
        parser.setEntityResolver(resolver);
    }

    public void parse(Reader in) throws SAXException, IOException {
        parser.parse(new InputSource(in));
        if (!preserveWhitespace) {
            dropWhitespace(parser.getDocument());
        }
    }

    public XMLDocument getDocument() {
        return (XMLDocument) parser.getDocument();
    }

    // Without a DTD no whitespace counts as ignorable to xerces, so the text nodes are removed here.
    private static void dropWhitespace(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                node.removeChild(child);
            } else {
                dropWhitespace(child);
            }
            child = next;
        }
    }
}
