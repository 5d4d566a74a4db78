package info.evvizo.aip.check;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A PREMIS record: its events in document order and the number of its agents.
 *
 * @param agents the number of PREMIS agent elements
 */
public record PremisEvents(List<PremisEvents.Event> events, int agents) {

    /** One event; type is "" when absent, the others null. */
    public record Event(String type, String when, String outcome, String detail) { }

    /** The namespaces a PREMIS root may have. */
    private static final Set<String> NAMESPACES = Set.of("http://www.loc.gov/premis/v3",
        "http://www.loc.gov/premis/v2", "info:lc/xmlns/premis-v2");

    /** Read a PREMIS document; one that is not well-formed, has a DOCTYPE or is not PREMIS is an
     *  IllegalArgumentException. */
    public static PremisEvents read(final byte[] xml) {
        final Element root = parse(xml).getDocumentElement();
        final String ns = root.getNamespaceURI();
        if (!"premis".equals(root.getLocalName()) || !NAMESPACES.contains(ns)) {
            throw new IllegalArgumentException("not a PREMIS document: the root is {"
                + ns + "}" + root.getLocalName());
        }
        final var events = new ArrayList<Event>();
        final NodeList found = root.getElementsByTagNameNS(ns, "event");
        for (int i = 0; i < found.getLength(); i++) {
            final Element e = (Element) found.item(i);
            final String type = first(e, ns, "eventType");
            // eventDetail sits in eventDetailInformation in PREMIS 3 and in the event in PREMIS 2.
            events.add(new Event(type == null ? "" : type, first(e, ns, "eventDateTime"),
                first(e, ns, "eventOutcome"), first(e, ns, "eventDetail")));
        }
        return new PremisEvents(List.copyOf(events),
            root.getElementsByTagNameNS(ns, "agent").getLength());
    }

    /** The stripped text of the first such element inside e; null when absent or blank. */
    static String first(final Element e, final String ns, final String local) {
        final NodeList l = e.getElementsByTagNameNS(ns, local);
        final String t = l.getLength() == 0 ? null : l.item(0).getTextContent().strip();
        return t == null || t.isEmpty() ? null : t;
    }

    /** Parse namespace-aware, with DOCTYPEs refused and secure processing on. */
    static Document parse(final byte[] xml) {
        try {
            final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setXIncludeAware(false);
            f.setExpandEntityReferences(false);
            final DocumentBuilder b = f.newDocumentBuilder();
            // Errors are thrown, not printed.
            b.setErrorHandler(new ErrorHandler() {
                @Override
                public void warning(final SAXParseException e) {
                }

                @Override
                public void error(final SAXParseException e) throws SAXException {
                    throw e;
                }

                @Override
                public void fatalError(final SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            return b.parse(new ByteArrayInputStream(xml));
        } catch (final SAXException | IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (final ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
