/*
 * Parses an XML configuration file into an XMLDocument. The file is looked up at the classpath
 * root first and then as a path in the file system. Any failure is wrapped in
 * CacheConfigParsingException, with the file name as its message. The input stream is closed on
 * every path.
 */
package oracle.ias.cache;

import java.io.FileInputStream;
import java.io.InputStream;

import oracle.xml.parser.v2.XMLDocument;

import org.apache.xerces.parsers.DOMParser;
import org.xml.sax.InputSource;

/**
 * Parses an XML configuration file. The file is looked up on the classpath
 * first and then in the file system, as CacheAttributes does with
 * properties files.
 */
class ConfigReader {

    private static final String DOC_CLASS =
        "http://apache.org/xml/properties/dom/document-class-name";

    private XMLDocument doc;

    private ConfigReader(XMLDocument doc) {
        this.doc = doc;
    }

    static ConfigReader getReader(String file)
        throws CacheConfigParsingException {
        InputStream in = null;
        try {
            in = ConfigReader.class.getResourceAsStream("/" + file);
            if (in == null) {
                in = new FileInputStream(file);
            }
            DOMParser parser = new DOMParser();
            // This property makes the parser build XMLDocument nodes, so the cast below holds.
            parser.setProperty(DOC_CLASS, XMLDocument.class.getName());
            parser.parse(new InputSource(in));
            return new ConfigReader((XMLDocument) parser.getDocument());
        } catch (Exception e) {
            throw new CacheConfigParsingException(file, e);
        } finally {
            // Errors on close are ignored so they cannot replace the parse result or the exception
            // already thrown.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    XMLDocument getDocument() {
        return doc;
    }
}
