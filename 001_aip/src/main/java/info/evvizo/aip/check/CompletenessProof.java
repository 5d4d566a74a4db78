package info.evvizo.aip.check;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;

import info.evvizo.aip.Vocabulary;

/**
 * The completeness proof: who the package was judged for, which objectives were in force, and
 * which of its own files the proof covers.
 *
 * @param ownFileGaps one line per gap in the package's own files
 */
public record CompletenessProof(Resource node, List<Resource> communities,
    List<Resource> objectives, List<String> ownFiles, List<String> ownFileGaps) {

    /** The proof the root records (its first am:hasCompletenessProof), or null. */
    public static CompletenessProof read(final Model m, final Resource aip) {
        final Resource node = aip.getPropertyResourceValue(
            m.createProperty(Vocabulary.AM + "hasCompletenessProof"));
        if (node == null) {
            return null;
        }
        final var covered = new ArrayList<String>();
        node.listProperties(m.createProperty(Vocabulary.AM + "coversOwnFile")).forEachRemaining(s -> {
            if (s.getObject().isLiteral()) {
                covered.add(s.getString());
            }
        });
        final var gaps = new TreeSet<String>();
        for (final Resource kind : uris(aip, Vocabulary.AM + "hasOwnFiles", true)) {
            final var files = new TreeSet<String>();
            kind.listProperties(m.createProperty(AipChecklist.OWN_FILE)).forEachRemaining(s -> {
                if (s.getObject().isLiteral()) {
                    files.add(s.getString());
                }
            });
            if (!kind.hasProperty(m.createProperty(AipChecklist.OWN_FILES_REPINFO))) {
                gaps.add(String.join(", ", files) + ": no Representation Information");
            }
            files.stream().filter(f -> !covered.contains(f))
                .forEach(f -> gaps.add(f + ": not covered by the completeness proof"));
        }
        return new CompletenessProof(node, uris(node, Vocabulary.AM + "judgedAgainst", false),
            uris(node, Vocabulary.AM + "objectiveInForce", false), List.copyOf(covered),
            List.copyOf(gaps));
    }

    /** The communities the package was judged against; empty without a proof. */
    public static List<Resource> judgedCommunities(final Model m, final Resource aip) {
        final CompletenessProof p = read(m, aip);
        return p == null ? List.of() : p.communities();
    }

    /** The preservation objectives in force; empty without a proof. */
    public static List<Resource> objectivesInForce(final Model m, final Resource aip) {
        final CompletenessProof p = read(m, aip);
        return p == null ? List.of() : p.objectives();
    }

    /** The IRI a judged resource stands for, or null when it has none. */
    public static String namedIri(final Resource r) {
        return r.isURIResource() ? r.getURI() : null;
    }

    /** The objects of r's property: URI nodes, or any resource when blank nodes count too. */
    private static List<Resource> uris(final Resource r, final String property, final boolean blank) {
        final var out = new ArrayList<Resource>();
        r.listProperties(r.getModel().createProperty(property)).forEachRemaining(s -> {
            if (s.getObject().isURIResource() || blank && s.getObject().isResource()) {
                out.add(s.getResource());
            }
        });
        return out;
    }
}
