// Stand-in for the outside XML parser's DOM element (oracle.xml.parser.v2.XMLElement), built on
// Apache Xerces: only the members the cache Configurator uses.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementImpl;

public class XMLElement extends ElementImpl {

    public XMLElement(CoreDocumentImpl owner, String name) {
        super(owner, name);
    }

    /** Appends a text node holding t. */
    public void addText(String t) {
        appendChild(getOwnerDocument().createTextNode(t));
    }
}
