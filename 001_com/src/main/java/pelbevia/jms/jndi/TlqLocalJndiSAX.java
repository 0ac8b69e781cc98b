package pelbevia.jms.jndi;

import java.io.File;
import java.io.IOException;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the XML file of the local JNDI ({@link TlqLocalJndi}) into a DOM document whose elements
 * carry the line they start on in the attribute lineNumber, for the error messages.
 */
public class TlqLocalJndiSAX extends DefaultHandler {

    private final Document doc;
    private final Stack elements = new Stack();
    private final StringBuffer text = new StringBuffer();
    private Locator locator;

    private TlqLocalJndiSAX(Document doc) {
        this.doc = doc;
    }

    /**
     * @param path the path of the XML file
     * @return the document, each element with its line number
     */
    public static Document readXml(String path) throws IOException, SAXException, ParserConfigurationException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        SAXParserFactory.newInstance().newSAXParser().parse(new File(path), new TlqLocalJndiSAX(doc));
        return doc;
    }

    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        addText();
        Element e = doc.createElement(qName);
        for (int i = 0; i < attributes.getLength(); i++) {
            e.setAttribute(attributes.getQName(i), attributes.getValue(i));
        }
        e.setAttribute(TlqLocalJndiConstant.xml_line_no, String.valueOf(locator.getLineNumber()));
        parent().appendChild(e);
        elements.push(e);
    }

    public void endElement(String uri, String localName, String qName) {
        addText();
        elements.pop();
    }

    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    private Node parent() {
        return elements.isEmpty() ? (Node) doc : (Node) elements.peek();
    }

    private void addText() {
        if (text.length() > 0) {
            if (!elements.isEmpty()) {
                parent().appendChild(doc.createTextNode(text.toString()));
            }
            text.setLength(0);
        }
    }
}
