package info.evvizo.aip.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.jena.rdf.model.Resource;

import info.evvizo.aip.Vocabulary;

/** Steps through the Representation Information network and finds its loops. */
public final class RepInfoLinks {

    /** The links followed; interpretedUsingRecurse is a declared recursion, not a loop. */
    private static final List<String> LINKS = List.of("hasRepresentationInformation",
        "interpretedUsing", "hasStructureRepresentationInformation",
        "hasSemanticRepresentationInformation", "hasOtherRepresentationInformation",
        "hasGroupMember");

    private RepInfoLinks() {
    }

    /** The URI nodes one link away from r. */
    public static List<Resource> next(final Resource r) {
        final Set<Resource> out = new LinkedHashSet<>();
        for (final String p : LINKS) {
            r.listProperties(r.getModel().createProperty(Vocabulary.OAIS + p)).forEachRemaining(s -> {
                if (s.getObject().isURIResource()) {
                    out.add(s.getResource());
                }
            });
        }
        return new ArrayList<>(out);
    }

    /**
     * The loops reached from the starts, each closed by the node it starts from, each cycle once
     * whatever node it was entered by; at most {@code most}.
     */
    public static List<List<Resource>> loops(final Collection<Resource> from,
        final Function<Resource, ? extends Collection<Resource>> next, final int most) {
        final List<List<Resource>> out = new ArrayList<>();
        final Set<List<String>> seen = new HashSet<>();
        for (final Resource start : from) {
            search(start, next, new ArrayList<>(), new HashSet<>(), seen, out, most);
        }
        return out;
    }

    private static void search(final Resource r,
        final Function<Resource, ? extends Collection<Resource>> next, final List<Resource> path,
        final Set<Resource> visited, final Set<List<String>> seen, final List<List<Resource>> out,
        final int most) {
        path.add(r);
        visited.add(r);
        for (final Resource n : next.apply(r)) {
            if (out.size() >= most) {
                break;
            }
            final int at = path.indexOf(n);
            if (at >= 0) {
                final List<Resource> route = new ArrayList<>(path.subList(at, path.size()));
                // The same cycle entered by another node is a rotation: it is known by the
                // rotation that starts at its least node.
                final List<String> names = route.stream().map(Resource::toString).toList();
                final int least = names.indexOf(names.stream().min(String::compareTo).get());
                final List<String> key = new ArrayList<>(names.subList(least, names.size()));
                key.addAll(names.subList(0, least));
                if (seen.add(key)) {
                    route.add(n);
                    out.add(List.copyOf(route));
                }
            } else if (!visited.contains(n)) {
                search(n, next, path, visited, seen, out, most);
            }
        }
        path.remove(path.size() - 1);
    }
}
