package info.evvizo.aip.check;

import java.util.ArrayList;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;

import info.evvizo.aip.model.AipParts;

/**
 * The package's own account of its completeness, kept as plain strings and lists.
 *
 * @param recordedOn    the Bagging-Date, or null
 * @param present       names of the parts found
 * @param missing       "name: status" of the parts missing
 * @param proofRecorded whether the package records a completeness proof
 */
public record RecordedCompleteness(String recordedOn, List<String> present, List<String> missing,
    boolean proofRecorded) {

    /** Read from the parts table of a package's root. */
    public static RecordedCompleteness read(final Model m, final Resource aip,
        final String baggingDate, final List<AipParts.Part> parts) {
        final var present = new ArrayList<String>();
        final var missing = new ArrayList<String>();
        for (final AipParts.Part p : parts) {
            if (p.missing()) {
                missing.add(p.name() + ": " + p.status().text());
            } else {
                present.add(p.name());
            }
        }
        return new RecordedCompleteness(baggingDate, List.copyOf(present), List.copyOf(missing),
            CompletenessProof.read(m, aip) != null);
    }
}
