/*
 * Builds the table of a package's parts from an RDF model: check starts at the root resource,
 * follows OAIS properties from node to node, and turns each set of nodes found into a Part row
 * through part. Each row carries the IRIs of its URI nodes and, through filesByIri, their bag
 * paths. Whether the root is typed am:ArchivalInformationCollection picks the rows: a collection
 * gets description and member rows instead of the content data, bits, component and representation
 * rows. Statuses come only from whether nodes were found, except for the bits row, which also
 * needs a bag path and, when inBag is given, a file in the bag.
 */
package info.evvizo.aip.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;

import info.evvizo.aip.Vocabulary;

/** One row per part of the information model, in an order where a name is found by its prefix. */
public final class AipParts {

    /** How a part stands. */
    public enum Status {
        PRESENT("present"),
        /**
         * Only the Representation Information row is given this status, and only when every IRI it
         * found is held in other AIPs.
         */
        REFERRED("held in another AIP"),
        MISSING("missing");

        private final String text;

        Status(final String text) {
            this.text = text;
        }

        /** The status as a reader sees it. */
        public String text() {
            return text;
        }
    }

    /** One part: its name, status, URI nodes, the bag paths of those nodes, and a note. */
    public record Part(String name, Status status, List<String> iris, List<String> files,
        String note) {
        /** A part that is there but missing. */
        public boolean missing() {
            // True only for MISSING, so a REFERRED part does not count as missing.
            return status == Status.MISSING;
        }
    }

    private AipParts() {
    }

    /**
     * The parts of the package rooted at aip.
     *
     * @param filesByIri    the bag path of each resource stored in the bag
     * @param inBag         which bag paths exist, or null not to judge presence
     * @param heldElsewhere Representation Information held in other AIPs
     */
    public static List<Part> check(final Model m, final String aip,
        final Map<String, String> filesByIri, final Predicate<String> inBag,
        final Set<String> heldElsewhere) {
        final Resource root = m.getResource(aip);
        // An explicit rdf:type decides the kind; a root without it is treated as a single package.
        final boolean collection = root.hasProperty(RDF.type,
            m.createResource(Vocabulary.AM + "ArchivalInformationCollection"));
        final var rows = new ArrayList<Part>();
        final List<Resource> cis = objects(List.of(root), "hasContentInformation");
        rows.add(part("Content Information", cis, filesByIri));
        if (!collection) {
            final List<Resource> dataObjects = objects(cis, "hasContentDataObject");
            rows.add(part("Content Data Object", dataObjects, filesByIri));
            final var contentFiles = new LinkedHashSet<Resource>();
            cis.forEach(ci -> contentFiles.addAll(DataObjects.files(ci)));
            final var bits = new ArrayList<Resource>();
            // Starts true when no content files were found, so an empty content is reported
            // missing rather than present with no bits.
            boolean absent = contentFiles.isEmpty();
            for (final Resource f : contentFiles) {
                // Physical objects have no bits to look for: they neither add a row entry nor make
                // the bits absent, so content made only of physical objects comes out present with
                // empty lists.
                if (f.hasProperty(RDF.type, m.createResource(Vocabulary.OAIS + "PhysicalObject"))) {
                    continue;
                }
                final String path = f.isURIResource() ? filesByIri.get(f.getURI()) : null;
                // With inBag null a mapped path is enough; otherwise a file whose path is not in
                // the bag marks the bits missing, while the files that are there are still listed.
                if (path == null || inBag != null && !inBag.test(path)) {
                    absent = true;
                } else {
                    bits.add(f);
                }
            }
            final Part found = part("Bits of the Content Data Object", bits, filesByIri);
            // The status from part would only say whether any bits were found; this replaces it
            // with the absent flag, so one unmapped file makes the row missing even when others
            // are present.
            rows.add(new Part(found.name(), absent ? Status.MISSING : Status.PRESENT,
                found.iris(), found.files(), ""));
            final List<Resource> components = objects(dataObjects, "hasComponent");
            if (!components.isEmpty()) {
                rows.add(part("Data Objects it is made of", components, filesByIri));
            }
            final var repInfo = new LinkedHashSet<>(objects(cis, "hasRepresentationInformation"));
            // Representation Information joins what the Content Information names and what each
            // content file is interpreted with, without duplicates.
            repInfo.addAll(objects(new ArrayList<>(contentFiles), "interpretedUsing"));
            final Part ri = part("Representation Information", new ArrayList<>(repInfo), filesByIri);
            // Example: IRIs [a, b] with heldElsewhere {a, b, c} gives REFERRED; with {a} alone the
            // row stays PRESENT. Blank nodes have no IRI, so they play no part in this test.
            rows.add(!ri.missing() && !ri.iris().isEmpty() && heldElsewhere.containsAll(ri.iris())
                ? new Part(ri.name(), Status.REFERRED, ri.iris(), ri.files(), "") : ri);
        }
        final List<Resource> pdi = objects(List.of(root), "hasPreservationDescriptiveInformation");
        rows.add(part("Preservation Description Information", pdi, filesByIri));
        rows.add(part("Reference Information", objects(pdi, "hasReferenceInformation"), filesByIri));
        rows.add(part("Provenance Information", objects(pdi, "hasProvenanceInformation"), filesByIri));
        rows.add(part("Context Information", objects(pdi, "hasContextInformation"), filesByIri));
        rows.add(part("Fixity Information", objects(pdi, "hasFixityInformation"), filesByIri));
        if (!collection) {
            // One row per component that records its own fixity, after the package's own.
            for (final Resource c : objects(objects(cis, "hasContentDataObject"), "hasComponent")) {
                final List<Resource> fixity = objects(List.of(c), "hasFixityInformation");
                if (!fixity.isEmpty()) {
                    final Part p = part("Fixity Information of a Data Object it is made of",
                        fixity, filesByIri);
                    // The note names the component by its bag path when it has one, else by its
                    // IRI.
                    final String of = c.isURIResource() && filesByIri.containsKey(c.getURI())
                        ? filesByIri.get(c.getURI()) : String.valueOf(c.getURI());
                    rows.add(new Part(p.name(), p.status(), p.iris(), p.files(), "of " + of));
                }
            }
        }
        rows.add(part("Access Rights Information", objects(pdi, "hasAccessRightsInformation"),
            filesByIri));
        rows.add(part("Packaging Information", objects(List.of(root), "hasPackagingInformation"),
            filesByIri));
        final List<Resource> descriptions = objects(List.of(root), "describedBy");
        if (collection) {
            rows.add(part("Collection Description",
                typed(descriptions, Vocabulary.AM + "CollectionDescription"), filesByIri));
            rows.add(part("Overview Description",
                typed(descriptions, Vocabulary.AM + "OverviewDescription"), filesByIri));
            final var members = new ArrayList<Resource>();
            root.listProperties(m.createProperty(Vocabulary.AM + "hasMemberAip"))
                .forEachRemaining(s -> {
                    if (s.getObject().isURIResource()) {
                        members.add(s.getResource());
                    }
                });
            rows.add(part("Member AIPs", members, filesByIri));
        } else {
            rows.add(part("Package Description",
                typed(descriptions, Vocabulary.OAIS + "PackageDescription"), filesByIri));
            rows.add(part("Unit Description",
                typed(descriptions, Vocabulary.AM + "UnitDescription"), filesByIri));
        }
        // The caller gets an unmodifiable list in the row order built above.
        return List.copyOf(rows);
    }

    /** A row of the nodes found: present when there are any, missing when none. */
    private static Part part(final String name, final List<Resource> nodes,
        final Map<String, String> filesByIri) {
        // Sets drop a repeated IRI or path while keeping first-seen order.
        final var iris = new LinkedHashSet<String>();
        final var files = new LinkedHashSet<String>();
        for (final Resource r : nodes) {
            if (r.isURIResource()) {
                iris.add(r.getURI());
                if (filesByIri.containsKey(r.getURI())) {
                    files.add(filesByIri.get(r.getURI()));
                }
            }
        }
        // Presence counts nodes, not IRIs, so a part found only as blank nodes is present with
        // empty lists.
        return new Part(name, nodes.isEmpty() ? Status.MISSING : Status.PRESENT,
            List.copyOf(iris), List.copyOf(files), "");
    }

    /** The resource objects of an OAIS property on each subject, first seen first. */
    private static List<Resource> objects(final Collection<Resource> subjects, final String local) {
        // Union over all subjects, with a node reached from two subjects kept once, at its first
        // position.
        final var out = new LinkedHashSet<Resource>();
        for (final Resource s : subjects) {
            out.addAll(DataObjects.objects(s, s.getModel().createProperty(Vocabulary.OAIS + local)));
        }
        return new ArrayList<>(out);
    }

    /**
     * Keeps only the nodes with the given rdf:type, in their order; untyped descriptions match no
     * row.
     */
    private static List<Resource> typed(final List<Resource> nodes, final String type) {
        return nodes.stream().filter(r -> r.hasProperty(RDF.type, r.getModel().createResource(type)))
            .toList();
    }
}
