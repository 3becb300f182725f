package oracle.xml.parser.v2;

import java.io.Writer;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Stand-in for the database's XML parser document, which the server's classpath provides: a
 * xerces DOM document that prints itself as XML text.
 */
public class XMLDocument extends DocumentImpl {

    public void print(Writer out) {
        DOMImplementationLS ls = (DOMImplementationLS) getImplementation();
        LSSerializer serializer = ls.createLSSerializer();
        // Whitespace is dropped when XMP is parsed, so indenting is what keeps the text readable.
        serializer.getDomConfig().setParameter("format-pretty-print", true);
        LSOutput output = ls.createLSOutput();
        output.setCharacterStream(out);
        serializer.write(this, output);
    }
}
