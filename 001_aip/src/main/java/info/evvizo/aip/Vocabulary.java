package info.evvizo.aip;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.vocabulary.RDF;

/** The OAIS information model and the archive's own terms. */
public final class Vocabulary {

    /** The OAIS information model. */
    public static final String OAIS = "http://ontology.oais.info/im/";
    /** The archive's own terms. */
    public static final String AM = "https://evvizo.info/am#";

    private Vocabulary() {
    }

    /** The IRI bases under which the archive mints its own nodes; a new set the caller may grow. */
    public static Set<String> archiveBases(final Model m) {
        final Set<String> out = new LinkedHashSet<>();
        out.add("https://evvizo.info/");
        for (final String type : new String[] {OAIS + "ArchivalInformationPackage",
            AM + "ArchivalInformationCollection"}) {
            m.listSubjectsWithProperty(RDF.type, m.createResource(type)).forEachRemaining(s -> {
                final String ns = s.isURIResource() ? namespace(s.getURI()) : null;
                if (ns != null) {
                    out.add(ns);
                }
            });
        }
        return out;
    }

    /** Whether an IRI lies under one of the bases. */
    public static boolean archiveOwn(final Set<String> bases, final String iri) {
        return iri != null && bases.stream().anyMatch(iri::startsWith);
    }

    /** The IRI up to its last # or /; null when that is nothing but a scheme. */
    public static String namespace(final String iri) {
        if (iri == null) {
            return null;
        }
        final int end = Math.max(iri.lastIndexOf('#'), iri.lastIndexOf('/'));
        if (end < 0) {
            return null;
        }
        final String ns = iri.substring(0, end + 1);
        return ns.matches("[A-Za-z][A-Za-z0-9+.-]*:/*") ? null : ns;
    }

    /** The text after the last # or /; the whole IRI when that is empty; "" for null. */
    public static String localName(final String iri) {
        if (iri == null) {
            return "";
        }
        final String local = iri.substring(Math.max(iri.lastIndexOf('#'), iri.lastIndexOf('/')) + 1);
        return local.isEmpty() ? iri : local;
    }
}
