package info.evvizo.aip.check;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import info.evvizo.aip.bagit.BagFiles;

/**
 * The files a METS document lists and the number of PREMIS events inside it.
 *
 * @param eventCount the PREMIS event elements inside the METS
 */
public record MetsDocument(List<MetsDocument.File> files, int eventCount) {

    /** One mets:file: its ID, first FLocat href, checksum type and checksum, and size (-1 when absent). */
    public record File(String id, String href, String checksumType, String checksum, long size) { }

    private static final String METS = "http://www.loc.gov/METS/";
    private static final String XLINK = "http://www.w3.org/1999/xlink";

    /** Read a METS document; one that is not well-formed, has a DOCTYPE or is not METS is an
     *  IllegalArgumentException. */
    public static MetsDocument read(final byte[] xml) {
        final Element root = PremisEvents.parse(xml).getDocumentElement();
        if (!"mets".equals(root.getLocalName()) || !METS.equals(root.getNamespaceURI())) {
            throw new IllegalArgumentException("not a METS document: the root is {"
                + root.getNamespaceURI() + "}" + root.getLocalName());
        }
        final var files = new ArrayList<File>();
        final NodeList found = root.getElementsByTagNameNS(METS, "file");
        for (int i = 0; i < found.getLength(); i++) {
            final Element f = (Element) found.item(i);
            final NodeList locations = f.getElementsByTagNameNS(METS, "FLocat");
            final String href = locations.getLength() == 0 ? null
                : attribute((Element) locations.item(0), XLINK, "href");
            long size = -1;
            try {
                size = Long.parseLong(f.getAttribute("SIZE").strip());
            } catch (final NumberFormatException e) {
                // No size, or none that reads as a number.
            }
            files.add(new File(attribute(f, null, "ID"), href, attribute(f, null, "CHECKSUMTYPE"),
                attribute(f, null, "CHECKSUM"), size));
        }
        int events = 0;
        final NodeList all = root.getElementsByTagNameNS("*", "event");
        for (int i = 0; i < all.getLength(); i++) {
            final String ns = all.item(i).getNamespaceURI();
            if (ns != null && (ns.startsWith("http://www.loc.gov/premis/")
                || ns.startsWith("info:lc/xmlns/premis"))) {
                events++;
            }
        }
        return new MetsDocument(List.copyOf(files), events);
    }

    private static String attribute(final Element e, final String ns, final String name) {
        return e.hasAttributeNS(ns, name) ? e.getAttributeNS(ns, name) : null;
    }

    /**
     * The problems of the files against the bag, one line each; empty when there are none.
     *
     * @param base      the bag-path prefix the hrefs are relative to
     * @param digests   the manifests' digests by bag path
     * @param algorithm the algorithm of those digests
     * @param present   which bag paths the bag holds
     */
    public List<String> problems(final String base, final Map<String, String> digests,
        final String algorithm, final Predicate<String> present) {
        final var out = new ArrayList<String>();
        for (final File f : files) {
            if (f.href() == null || f.href().isBlank()) {
                out.add("no location: " + f.id());
                continue;
            }
            String href = decode(f.href());
            if (href.startsWith("./")) {
                href = href.substring(2);
            }
            if (f.href().matches("[A-Za-z][A-Za-z0-9+.-]*:.*") || !BagFiles.safe(href)) {
                out.add("outside the bag: " + f.href());
                continue;
            }
            final String path = base + href;
            if (!present.test(path)) {
                out.add("missing: " + path);
                continue;
            }
            final String recorded = digests.get(path);
            if (f.checksumType() != null && f.checksum() != null && recorded != null
                && plain(f.checksumType()).equals(plain(algorithm))
                && !recorded.equalsIgnoreCase(f.checksum().strip())) {
                out.add("checksum differs: " + path);
            }
        }
        return out;
    }

    private static String plain(final String algorithm) {
        return algorithm.replace("-", "").toLowerCase(Locale.ROOT);
    }

    /** Percent-decoding as UTF-8; a % not followed by two hex digits stays as it is. */
    private static String decode(final String s) {
        final var out = new ByteArrayOutputStream();
        final byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '%' && i + 2 < b.length && Character.digit(b[i + 1], 16) >= 0
                && Character.digit(b[i + 2], 16) >= 0) {
                out.write(Character.digit(b[i + 1], 16) * 16 + Character.digit(b[i + 2], 16));
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
