// Stand-in for the outside XML parser's DOM document (oracle.xml.parser.v2.XMLDocument), built on
// Apache Xerces: only the members the cache Configurator uses.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;

public class XMLDocument extends DocumentImpl {

    /** Public, because the parser creates the document by class name. */
    public XMLDocument() {
        super();
    }

    public Element createElement(String tagName) {
        return new XMLElement(this, tagName);
    }

    /** Writes the document as XML text. */
    public void print(OutputStream out) throws IOException {
        try {
            TransformerFactory.newInstance().newTransformer().transform(
                new DOMSource(this), new StreamResult(out));
        } catch (TransformerException e) {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }
}
