package info.evvizo.aip.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;

import info.evvizo.aip.Vocabulary;

/** The data objects of the content, as the parts table reads them. */
public final class DataObjects {

    private DataObjects() {
    }

    /** For each content data object of ci, its components when it has any, else itself. */
    public static List<Resource> files(final Resource ci) {
        final Model m = ci.getModel();
        final Set<Resource> out = new LinkedHashSet<>();
        for (final Resource d : objects(ci, m.createProperty(Vocabulary.OAIS + "hasContentDataObject"))) {
            final List<Resource> parts = objects(d, m.createProperty(Vocabulary.OAIS + "hasComponent"));
            out.addAll(parts.isEmpty() ? List.of(d) : parts);
        }
        return new ArrayList<>(out);
    }

    /** The Content Information nodes holding d, directly or through the data object d is part of. */
    public static List<Resource> holdersOf(final Resource d) {
        final Model m = d.getModel();
        final Property holds = m.createProperty(Vocabulary.OAIS + "hasContentDataObject");
        final Set<Resource> out = new LinkedHashSet<>(m.listSubjectsWithProperty(holds, d).toList());
        for (final Resource whole : m.listSubjectsWithProperty(
                m.createProperty(Vocabulary.OAIS + "hasComponent"), d).toList()) {
            out.addAll(m.listSubjectsWithProperty(holds, whole).toList());
        }
        return new ArrayList<>(out);
    }

    /** The resource objects of r's p, first seen first, once each. */
    static List<Resource> objects(final Resource r, final Property p) {
        final Set<Resource> out = new LinkedHashSet<>();
        r.listProperties(p).forEachRemaining(s -> {
            if (s.getObject().isResource()) {
                out.add(s.getResource());
            }
        });
        return new ArrayList<>(out);
    }
}
