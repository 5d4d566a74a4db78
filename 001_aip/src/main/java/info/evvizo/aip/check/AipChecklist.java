/*
 * Builds a conformance report for a BagIt bag that claims to be an OAIS Archival Information
 * Package. It reads the bag once into a shared Read record and turns each finding into an Item.
 * The public check methods run the steps in a fixed order: bagit() reads the tag files and payload
 * and grades the bag's framing; model() parses data/aip.ttl into the same record and finds the
 * package's root; oais() grades the information model and stores the parts table; authenticity()
 * grades events, PREMIS, METS and an optional dissemination record. The Report then derives its
 * verdict from the results. The remaining public statics read references, version records, events
 * and dissemination sidecars, and the check also uses them.
 */
package info.evvizo.aip.check;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import info.evvizo.aip.Vocabulary;
import info.evvizo.aip.bagit.Bag;
import info.evvizo.aip.bagit.BagFiles;
import info.evvizo.aip.bagit.ExpansionLimits;
import info.evvizo.aip.model.AipParts;
import info.evvizo.aip.model.DataObjects;
import info.evvizo.aip.model.RepInfoLinks;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFParser;
import org.apache.jena.vocabulary.RDF;

/**
 * The conformance checklist: one report saying what an AIP satisfies.
 *
 * <p>It is derived, not stored: it reads the bag and says what it finds; {@code aip.ttl} keeps
 * the facts.
 *
 * <p>Items are kept in three sections: the package as a BagIt bag, as an OAIS Archival
 * Information Package, and the evidence of its authenticity. Each OAIS and authenticity item
 * records the conformance point it assesses.
 *
 * <p>The report lists the items its verdict was taken from, by the rule {@link Report#verdict}
 * applies.
 */
public final class AipChecklist {

    /** The base an AIP's Turtle sits at: a part names files inside the bag, not anywhere. */
    public static final String RELATIVE = "http://relative.invalid/";

    /**
     * There are no instances; every entry point is static and keeps its state in a Read that it
     * creates and then drops.
     */
    private AipChecklist() {
    }

    /** What one item came to. */
    public enum Result {
        /** Nothing wrong. */
        PASS,
        /** Not wrong, but a gap an archive would want filled. */
        WARNING,
        /** The bag does not support what it says it is, or cannot be read as one. */
        FAIL
    }

    /** The part of a measure an item assesses. */
    public enum Section {
        /** About the package as a BagIt bag: its framing and its wire format. */
        BAGIT,
        /** About the package as an OAIS Archival Information Package. */
        OAIS,
        /** About the authenticity of its content. */
        AUTHENTICITY
    }

    /** The verdict, with the exit code a script sees. A {@link Result#WARNING} is not a failure. */
    public enum Verdict {
        /**
         * The codes rise with severity, so a script can treat any code of 2 as a bag that is not
         * valid and a code of 1 as one that only has gaps.
         */
        COMPLETE(0),
        WARNINGS(1),
        NOT_VALID(2);

        private final int exitCode;

        Verdict(final int exitCode) {
            this.exitCode = exitCode;
        }

        /** The command's exit code: 0 complete, 1 present but with gaps, 2 not valid. */
        public int exitCode() {
            return exitCode;
        }
    }

    /** One point and how the bag stands on it. */
    public record Item(String id, Section section, String conformance, Result result,
            String why, List<String> args, List<String> evidence, List<String> details) { }

    /** The whole report: items about both standards, with the verdict as the rule stated above. */
    public record Report(String bag, String aip, String label, boolean collection,
            Instant checkedAt, String checkedBy, List<Item> items,
            /** What the package records of its own completeness, or null when its parts could
             *  not be read. */
            RecordedCompleteness recorded) {
        /** The verdict: not valid on any failure, warnings on any warning, else complete. */
        public Verdict verdict() {
            // One FAIL decides the verdict before any warning is looked at, so a report with two
            // failures and five warnings is NOT_VALID, not WARNINGS.
            if (items.stream().anyMatch(i -> i.result() == Result.FAIL)) {
                return Verdict.NOT_VALID;
            }
            return items.stream().anyMatch(i -> i.result() == Result.WARNING)
                ? Verdict.WARNINGS : Verdict.COMPLETE;
        }

        /**
         * The items the verdict was taken from.
         *
         * @return the failures of a not-valid report, or the warnings of one with warnings;
         *         empty when it is complete
         */
        public List<Item> reasons() {
            // For a report with one FAIL and three WARNINGs the verdict is NOT_VALID, so only the
            // FAIL item is returned; a report with warnings alone returns every warning.
            var worst = verdict() == Verdict.NOT_VALID ? Result.FAIL : Result.WARNING;
            return verdict() == Verdict.COMPLETE
                ? List.of() : items.stream().filter(i -> i.result() == worst).toList();
        }

        /** The items belonging to one part of the measure. */
        public List<Item> section(final Section s) {
            // Items keep the order the checks added them in, so a section lists its points in the
            // order they were run.
            return items.stream().filter(i -> i.section() == s).toList();
        }

        /** True when a BagIt item or the dissemination item failed. */
        public boolean integrityFailed() {
            // The dissemination item is the one AUTHENTICITY item counted here, because it
            // compares the bag file's own digest and size with its record, as the BagIt items
            // compare files with manifests.
            return items.stream().anyMatch(i -> i.result() == Result.FAIL
                && (i.section() == Section.BAGIT || i.id().equals("dissemination")));
        }
    }

    /**
     * What the checker knows that the bag cannot say.
     *
     * @param checkedBy          who or what ran the check
     * @param otherAips          identifiers of the other AIPs in the archive, by which a member
     *                           AIP is found in it and included by value
     * @param dissemination      the record beside the bag, or null
     */
    public record Options(String checkedBy, Set<String> otherAips,
        Dissemination dissemination) {
        /** Options with nothing but a checker: members are referred to, nothing is traced. */
        public static Options of(final String checkedBy) {
            // An empty otherAips means a collection's members can at best be referred to, never
            // included, and a null dissemination yields the dissemination.none pass.
            return new Options(checkedBy, Set.of(), null);
        }
    }

    /** A dissemination record: a sidecar file beside the bag. */
    public record Dissemination(String source, String aip, String sha256,
        long bytes, String when) {
    }

    /** Everything read from the bag, once. */
    private static final class Read {
        /**
         * Set by check before any other step reads it; every later step reads the bag through this
         * field.
         */
        Bag bag;
        /**
         * Starts empty, so a lookup made after a missing bag-info.txt returns null rather than
         * throwing.
         */
        Map<String, String> info = Map.of();
        String declarationText;
        /**
         * Keyed by algorithm name in the order BagFiles.ALGORITHMS lists them; each value maps a
         * bag path to the hex digest recorded for it.
         */
        Map<String, Map<String, String>> manifests = new LinkedHashMap<>();
        Map<String, Map<String, String>> tagManifests = new LinkedHashMap<>();
        /**
         * Empty unless fetch.txt exists; both the Payload-Oxum count and the presence checks treat
         * a fetched path as belonging to the bag.
         */
        List<BagFiles.Fetch> fetch = List.of();
        /** The SHA-256 computed for each payload file, by bag-relative path. */
        Map<String, String> sha256 = new LinkedHashMap<>();
        /** The declaration, read once; null and an explanation instead when it cannot be read. */
        Model model;
        /**
         * Holds the word "missing" when data/aip.ttl is absent, and otherwise the reader's or
         * parser's message; oais() tells the two cases apart by that word.
         */
        String turtleProblem;
        /**
         * The package IRI comes from External-Identifier, or else is found in the Turtle;
         * aipResource is set only when a model and an IRI both exist.
         */
        String aip;
        Resource aipResource;
        /**
         * True when the root is typed as an Archival Information Collection; it switches the
         * content, description, collection and PDI checks to their collection forms.
         */
        boolean collection;
        /** Bag-relative path of each resource stored in the bag, by IRI. */
        final Map<String, String> filesByIri = new LinkedHashMap<>();
        /** Payload paths that changed, are missing, or are not listed in any manifest. */
        final List<String> payloadMismatch = new ArrayList<>();
        /**
         * Paths listed in a manifest and absent from the bag, except those fetch.txt names, which
         * may still be fetched.
         */
        final List<String> payloadMissing = new ArrayList<>();
        /**
         * Payload entries that no manifest names; noExtraFiles reads this list as well as
         * payloadManifest.
         */
        final List<String> unlisted = new ArrayList<>();
        /** Parts of the OAIS information model, found once and used where they are named. */
        List<AipParts.Part> parts;
    }

    /** The declaration cap: far beyond any real one, short of exhausting a heap. */
    public static final long MAX_TURTLE = 512L * 1024 * 1024;

    /** The most read of one tag file. */
    private static final long MAX_TAG = 64L * 1024 * 1024;

    /** A SHA-256 or SHA-512 digest in hex, anywhere in a literal. */
    private static final Pattern HEX = Pattern.compile("\\b([0-9a-fA-F]{64}|[0-9a-fA-F]{128})\\b");

    /** Most lines a report shows of one finding; the rest are counted rather than listed. */
    private static final int SHOWN = 20;

    /**
     * Check the bag at a path, opening it within the given limits.
     *
     * @param file the bag, as {@link Bag#open} will take it
     */
    public static Report check(final Path file, final ExpansionLimits limits,
        final Options options) throws IOException {
        // The bag is closed on return and on any exception, so the Report holds only names and
        // strings taken from it, never the bag.
        try (var bag = Bag.open(file, limits)) {
            return check(bag, options);
        }
    }

    /**
     * Check an open bag.
     *
     * @param options what the checker knows that the bag cannot say — members are found by their
     *                external identifiers, and a dissemination record sits beside the bag, not in it
     */
    public static Report check(final Bag bag, final Options options) throws IOException {
        var read = new Read();
        read.bag = bag;
        final var items = new ArrayList<Item>();
        // The order matters: bagit fills read.info, whose External-Identifier model() reads, and
        // model() fills the model and filesByIri that oais and authenticity use.
        bagit(read, items);
        // The declaration is read once, and a part that cannot be read is a fact about the bag.
        model(read);
        // oais sets read.parts only when a model and a root were found; authenticity still adds
        // its PREMIS, METS and dissemination items when they were not.
        oais(read, items, options);
        authenticity(read, items, options);
        final String label = read.aipResource == null ? null : label(read.aipResource);
        // recorded stays null when oais returned early, because parts is only set once a model and
        // a root exist.
        final RecordedCompleteness recorded = read.parts == null ? null
            : RecordedCompleteness.read(read.model, read.aipResource,
            read.info.get("Bagging-Date"), read.parts);
        // checkedAt is the moment the report is built; copying the items keeps the report from
        // being changed through the working list.
        return new Report(bag.name(), read.aip, label, read.collection,
            Instant.now(), options.checkedBy(), List.copyOf(items), recorded);
    }

    // ---- the BagIt points: the package as a bag and on the wire --------------------------

    private static void bagit(final Read r, final List<Item> items) throws IOException {
        final Bag bag = r.bag;
        // bagit.txt is read through the same capped text reader as the other tag files; without it
        // nothing marks the package as a bag, so its absence is a FAIL.
        final Optional<String> declaration = bag.text("bagit.txt", MAX_TAG);
        if (declaration.isEmpty()) {
            items.add(item("bagit-txt", Section.BAGIT, null, Result.FAIL,
                "bagit-txt.missing", List.of(), List.of(), List.of()));
        } else {
            final Map<String, String> d = BagFiles.info(declaration.get());
            final String version = d.get("BagIt-Version");
            final String encoding = d.get("Tag-File-Character-Encoding");
            if (version == null) {
                items.add(item("bagit-txt", Section.BAGIT, null, Result.FAIL,
                    "bagit-txt.no-version", List.of(), List.of("bagit.txt"), List.of()));
            } else if (!version.matches("0\\.9[5-7]|1\\.0")) {
                items.add(item("bagit-txt", Section.BAGIT, null, Result.WARNING,
                    "bagit-txt.version", List.of(version), List.of("bagit.txt"), List.of()));
            } else if (encoding == null || !encoding.equalsIgnoreCase("UTF-8")) {
                items.add(item("bagit-txt", Section.BAGIT, null, Result.WARNING,
                    "bagit-txt.encoding", List.of(version, encoding == null ? "-" : encoding),
                    List.of("bagit.txt"), List.of()));
            } else {
                items.add(item("bagit-txt", Section.BAGIT, null, Result.PASS,
                    "bagit-txt.ok", List.of(version), List.of("bagit.txt"), List.of()));
            }
        }

        // Read before anything needs it: Payload-Oxum, Bagging-Date, External-Identifier and the
        // persistent identifiers are all looked up in this map.
        r.info = bag.text("bag-info.txt", MAX_TAG).map(BagFiles::info).orElse(Map.of());

        // The paths the opener refused to name are a finding about the package.
        if (bag.unsafe().isEmpty()) {
            items.add(item("safe-paths", Section.BAGIT, null, Result.PASS,
                "safe-paths.ok", List.of(), List.of(), List.of()));
        } else {
            final var lines = new ArrayList<String>();
            for (final Bag.Unsafe u : bag.unsafe()) {
                // Each refused name is shown with its reason constant's name in lower case, for
                // example "name (reason)".
                lines.add(u.name() + " (" + u.why().name().toLowerCase(Locale.ROOT) + ")");
            }
            items.add(item("safe-paths", Section.BAGIT, null, Result.FAIL,
                "safe-paths.fail", List.of(Integer.toString(bag.unsafe().size())),
                List.of(), shown(lines)));
        }

        // Every algorithm BagFiles.ALGORITHMS names is tried for both kinds of manifest; only
        // those present are kept, so an empty map means no manifest of that kind at all.
        for (final String alg : BagFiles.ALGORITHMS) {
            bag.text("manifest-" + alg + ".txt", MAX_TAG)
                .ifPresent(m -> r.manifests.put(alg, BagFiles.manifest(m)));
            bag.text("tagmanifest-" + alg + ".txt", MAX_TAG)
                .ifPresent(m -> r.tagManifests.put(alg, BagFiles.manifest(m)));
        }
        r.fetch = bag.text("fetch.txt", MAX_TAG).map(BagFiles::fetch).orElse(List.of());
        final Set<String> fetched = new LinkedHashSet<>();
        // Only the paths matter here, because a file listed in fetch.txt may lawfully be absent
        // from the bag.
        r.fetch.forEach(f -> fetched.add(f.path()));

        // payloadManifest must run before noExtraFiles, which reads the unlisted paths it
        // collects, and before pdi, which reads the SHA-256 digests it measures.
        payloadManifest(r, bag, items, fetched);
        tagManifest(r, bag, items);
        oxum(r, bag, items);
        noExtraFiles(r, bag, items);
        fetchItem(r, bag, items);
    }

    private static void payloadManifest(final Read r, final Bag bag,
        final List<Item> items, final Set<String> fetched) throws IOException {
        // Without a payload manifest, unlisted and sha256 both stay empty, so noExtraFiles flags
        // no payload file and the PDI comparison has no measured digest.
        if (r.manifests.isEmpty()) {
            items.add(item("payload-manifest", Section.BAGIT, null, Result.FAIL,
                "payload-manifest.missing", List.of(), List.of(), List.of()));
            return;
        }
        // A TreeSet across all manifests, so a path listed in both manifest-sha256 and
        // manifest-sha512 counts once in the pass argument.
        final Set<String> listed = new TreeSet<>();
        final List<String> unsafeListed = new ArrayList<>();
        for (final var m : r.manifests.entrySet()) {
            for (final var e : m.getValue().entrySet()) {
                final String path = e.getKey();
                listed.add(path);
                // A listed path that is unsafe or outside data/ is still in listed, so it is not
                // also reported as unlisted.
                if (!BagFiles.safe(path) || !path.startsWith("data/")) {
                    // A listed path that is unsafe or outside data/ is not opened.
                    unsafeListed.add(path);
                    continue;
                }
                // A listed file absent from the bag is missing unless fetch.txt names it; a
                // fetched file that is absent is neither digested nor reported here.
                if (!bag.has(path)) {
                    if (!fetched.contains(path)) {
                        r.payloadMissing.add(path);
                    }
                    continue;
                }
                final String digest;
                // Each manifest digests the file afresh, so a file listed under two algorithms is
                // read twice.
                try (var in = bag.open(path)) {
                    digest = BagFiles.digest(in, m.getKey()).hex();
                }
                // Only the SHA-256 is kept, for the PDI fixity comparison; when no sha256 manifest
                // exists, the map stays empty and pdi can compare nothing.
                if (m.getKey().equals("sha256")) {
                    r.sha256.put(path, digest);
                }
                // Hex case is ignored; the mismatch line names the manifest that disagreed, so one
                // file can appear once per manifest.
                if (!digest.equalsIgnoreCase(e.getValue())) {
                    r.payloadMismatch.add(path + " (manifest-" + m.getKey() + ".txt)");
                }
            }
        }
        // Every payload entry not named by any manifest is unlisted, wherever it sits under data/.
        for (final var e : bag.payload()) {
            if (!listed.contains(e.path())) {
                r.unlisted.add(e.path());
            }
        }
        final List<String> manifestFiles = r.manifests.keySet().stream()
            .map(a -> "manifest-" + a + ".txt").toList();
        // Problem lines are ordered changed, missing, not listed, then outside data/; shown()
        // keeps the first twenty.
        final List<String> problems = new ArrayList<>();
        r.payloadMismatch.forEach(p -> problems.add("changed: " + p));
        r.payloadMissing.forEach(p -> problems.add("missing: " + p));
        r.unlisted.forEach(p -> problems.add("not listed: " + p));
        unsafeListed.forEach(p -> problems.add("outside data/: " + p));
        if (problems.isEmpty()) {
            items.add(item("payload-manifest", Section.BAGIT, null, Result.PASS,
                "payload-manifest.ok",
                List.of(Integer.toString(listed.size()), String.join(", ", manifestFiles)),
                manifestFiles, List.of()));
        } else {
            // The third count merges unlisted and unsafe listed paths: 2 changed, 0 missing, 1
            // unlisted and 1 outside data/ give the arguments 2, 0 and 2.
            items.add(item("payload-manifest", Section.BAGIT, null, Result.FAIL,
                "payload-manifest.fail",
                List.of(Integer.toString(r.payloadMismatch.size()),
                    Integer.toString(r.payloadMissing.size()),
                    Integer.toString(r.unlisted.size() + unsafeListed.size())),
                manifestFiles, shown(problems)));
        }
    }

    private static void tagManifest(final Read r, final Bag bag, final List<Item> items)
        throws IOException {
        if (r.tagManifests.isEmpty()) {
            // A tag manifest is optional in BagIt, so its absence is a warning.
            items.add(item("tag-manifest", Section.BAGIT, null, Result.WARNING,
                "tag-manifest.missing", List.of(), List.of(), List.of()));
            return;
        }
        final List<String> problems = new ArrayList<>();
        int checked = 0;
        for (final var m : r.tagManifests.entrySet()) {
            for (final var e : m.getValue().entrySet()) {
                final String path = e.getKey();
                // A tag-manifest entry under data/ or with an unsafe path is refused, the reverse
                // of the payload rule, and that file is never opened.
                if (!BagFiles.safe(path) || path.startsWith("data/")) {
                    problems.add("not a tag file: " + path);
                    continue;
                }
                if (!bag.has(path)) {
                    problems.add("missing: " + path);
                    continue;
                }
                final String digest;
                try (var in = bag.open(path)) {
                    digest = BagFiles.digest(in, m.getKey()).hex();
                }
                // Counts only the digests actually computed, across all algorithms, so a tag file
                // listed in two tag manifests counts twice.
                checked++;
                if (!digest.equalsIgnoreCase(e.getValue())) {
                    problems.add("changed: " + path + " (tagmanifest-" + m.getKey() + ".txt)");
                }
            }
        }
        final List<String> files = r.tagManifests.keySet().stream()
            .map(a -> "tagmanifest-" + a + ".txt").toList();
        // The fail argument is the number of problem lines, not of distinct files.
        items.add(problems.isEmpty()
            ? item("tag-manifest", Section.BAGIT, null, Result.PASS,
            "tag-manifest.ok", List.of(Integer.toString(checked)), files, List.of())
            : item("tag-manifest", Section.BAGIT, null, Result.FAIL,
            "tag-manifest.fail", List.of(Integer.toString(problems.size())),
            files, shown(problems)));
    }

    private static void oxum(final Read r, final Bag bag, final List<Item> items)
        throws IOException {
        final String oxum = r.info.get("Payload-Oxum");
        // bag-info.txt may omit Payload-Oxum, so its absence is a WARNING and nothing is measured.
        if (oxum == null) {
            items.add(item("payload-oxum", Section.BAGIT, null, Result.WARNING,
                "payload-oxum.missing", List.of(), List.of("bag-info.txt"), List.of()));
            return;
        }
        // The total is a long so that a large payload cannot overflow; the value built has the
        // form octets.count, so files of 100 and 250 bytes plus one absent fetched file of 50
        // bytes give 400.3.
        long octets = 0;
        int count = 0;
        for (final var e : bag.payload()) {
            octets += e.size();
            count++;
        }
        for (final BagFiles.Fetch f : r.fetch) {
            if (!bag.has(f.path())) {
                // A file still to be fetched counts with the length fetch.txt gives it.
                octets += Math.max(0, f.length());
                count++;
            }
        }
        final String actual = octets + "." + count;
        // The recorded value is stripped before comparing, so surrounding spaces do not fail it;
        // any other difference in form, such as a leading zero, does.
        final Result result = actual.equals(oxum.strip()) ? Result.PASS : Result.FAIL;
        items.add(item("payload-oxum", Section.BAGIT, null, result,
            result == Result.PASS ? "payload-oxum.ok" : "payload-oxum.fail",
            List.of(oxum.strip(), actual), List.of("bag-info.txt"), List.of()));
    }

    /** Everything in data/ has to be listed, and every tag file has to be in a tag manifest. */
    private static void noExtraFiles(final Read r, final Bag bag, final List<Item> items) {
        // A payload file that no manifest names is a FAIL here as well as in the payload item.
        final List<String> extras = new ArrayList<>(r.unlisted);
        final var tagListed = new LinkedHashSet<String>();
        r.tagManifests.values().forEach(m -> tagListed.addAll(m.keySet()));
        final var untaggedTags = new ArrayList<String>();
        for (final var e : bag.entries().values()) {
            final String p = e.path();
            // With no tag manifest, no tag file is flagged, since tag-manifest has already warned;
            // files starting with tagmanifest- are exempt because they cannot list themselves.
            if (p.startsWith("data/") || tagListed.isEmpty()
                || tagListed.contains(p) || p.startsWith("tagmanifest-")) {
                continue;
            }
            untaggedTags.add(p);
        }
        // Unlisted payload takes precedence: when it exists, untagged tag files and entries beside
        // the bag are not reported at all.
        if (!extras.isEmpty()) {
            items.add(item("no-extra-files", Section.BAGIT, null, Result.FAIL,
                "no-extra-files.fail", List.of(Integer.toString(extras.size())),
                List.of(), shown(extras)));
            return;
        }
        // Tag files no tag manifest names and entries beside the bag only warn, with one line per
        // path.
        if (!untaggedTags.isEmpty() || !bag.outside().isEmpty()) {
            final var lines = new ArrayList<String>();
            untaggedTags.forEach(p -> lines.add("tag file not in a tag manifest: " + p));
            bag.outside().forEach(p -> lines.add("beside the bag: " + p));
            items.add(item("no-extra-files", Section.BAGIT, null, Result.WARNING,
                "no-extra-files.warning", List.of(Integer.toString(lines.size())),
                List.of(), shown(lines)));
            return;
        }
        items.add(item("no-extra-files", Section.BAGIT, null, Result.PASS,
            "no-extra-files.ok", List.of(), List.of(), List.of()));
    }

    private static void fetchItem(final Read r, final Bag bag, final List<Item> items) {
        if (r.fetch.isEmpty()) {
            items.add(item("fetch", Section.BAGIT, null, Result.PASS,
                "fetch.none", List.of(), List.of(), List.of()));
            return;
        }
        final var lines = new ArrayList<String>();
        for (final BagFiles.Fetch f : r.fetch) {
            // A negative length means it is unknown and is left out of the line.
            lines.add(f.path() + " <- " + f.url()
                + (f.length() >= 0 ? " (" + f.length() + " bytes)" : ""));
        }
        // Fetched files already in the bag pass; any still absent are a warning.
        final long absent = r.fetch.stream().filter(f -> !bag.has(f.path())).count();
        items.add(item("fetch", Section.BAGIT, null, absent == 0 ? Result.PASS : Result.WARNING,
            absent == 0 ? "fetch.present" : "fetch.listed",
            List.of(Integer.toString(r.fetch.size()), Long.toString(absent)),
            List.of("fetch.txt"), shown(lines)));
    }

    // ---- the points: the package as an AIP -----------------------------------------------

    private static void model(final Read r) {
        // External-Identifier, when present, is used as the root IRI whatever the Turtle says.
        r.aip = r.info.get("External-Identifier");
        if (!r.bag.has("data/aip.ttl")) {
            r.turtleProblem = "missing";
            return;
        }
        final var m = ModelFactory.createDefaultModel();
        try {
            final byte[] bytes = r.bag.read("data/aip.ttl", MAX_TURTLE);
            // Relative IRIs resolve against RELATIVE, so a location written as files/a.pdf becomes
            // RELATIVE followed by files/a.pdf, which the scan below maps back to
            // data/files/a.pdf.
            RDFParser.source(new ByteArrayInputStream(bytes))
                .lang(Lang.TURTLE).base(RELATIVE).parse(m);
        } catch (final IOException | RuntimeException e) {
            // Some exceptions carry no message, so the exception's own string is kept instead;
            // model then stays null, and oais reports the text as aip.bad-turtle.
            r.turtleProblem = e.getMessage() == null ? e.toString() : e.getMessage();
            return;
        }
        r.model = m;
        if (r.aip == null) {
            // Without an External-Identifier: the first AIP in the Turtle, else the first AIC.
            r.aip = m.listSubjectsWithProperty(RDF.type,
                    m.createResource("http://ontology.oais.info/im/ArchivalInformationPackage"))
                .filterKeep(RDFNode::isURIResource).nextOptional().map(Resource::getURI).orElse(null);
            if (r.aip == null) {
                r.aip = m.listSubjectsWithProperty(RDF.type, m.createResource(
                        "https://evvizo.info/am#ArchivalInformationCollection"))
                    .filterKeep(RDFNode::isURIResource).nextOptional().map(Resource::getURI).orElse(null);
            }
        }
        // Jena's getResource returns a node for any IRI, so aipResource is set whenever an IRI is
        // known, even one with no statements in the model.
        if (r.aip != null) {
            r.aipResource = m.getResource(r.aip);
            r.collection = r.aipResource.hasProperty(RDF.type,
                m.createResource("https://evvizo.info/am#ArchivalInformationCollection"));
        }
        // Which file an IRI is, once, relative to the bag.
        m.listStatements(null, m.createProperty("http://ontology.oais.info/im/hasStorageLocation"), (RDFNode) null)
            .forEachRemaining(s -> {
                // Only URI subjects whose location lies under RELATIVE are mapped, since an
                // absolute location elsewhere is not a file in the bag; putIfAbsent keeps the
                // first location met for a subject.
                if (s.getObject().isURIResource()
                    && s.getResource().getURI().startsWith(RELATIVE)
                    && s.getSubject().isURIResource()) {
                    r.filesByIri.putIfAbsent(s.getSubject().getURI(),
                        "data/" + s.getResource().getURI().substring(RELATIVE.length()));
                }
            });
    }

    /** The bag path a resource is stored at, or null when it has no storage location in the bag. */
    public static String fileOf(final Resource r) {
        // Unlike the filesByIri map built once in model(), this reads one resource's own
        // statements and returns the first location under RELATIVE.
        for (final var s : r.listProperties(r.getModel()
                .createProperty("http://ontology.oais.info/im/hasStorageLocation")).toList()) {
            if (s.getObject().isURIResource()
                && s.getResource().getURI().startsWith(RELATIVE)) {
                return "data/" + s.getResource().getURI().substring(RELATIVE.length());
            }
        }
        return null;
    }

    private static void oais(final Read r, final List<Item> items, final Options options)
        throws IOException {
        if (r.model == null || r.aipResource == null) {
            // turtleProblem null means the Turtle parsed but no root was found, giving aip.no-aip;
            // "missing" gives aip.no-turtle; any other text gives aip.bad-turtle with the message
            // as its argument.
            final String why = r.turtleProblem == null ? "aip.no-aip"
                : r.turtleProblem.equals("missing") ? "aip.no-turtle" : "aip.bad-turtle";
            items.add(item("aip-description", Section.OAIS, "information-model", Result.FAIL, why,
                r.turtleProblem != null && !r.turtleProblem.equals("missing")
                    ? List.of(r.turtleProblem) : List.of(),
                List.of("data/aip.ttl"), List.of()));
            return;
        }
        final Model m = r.model;
        final Resource aip = r.aipResource;

        // The parts table is computed once from the model, the root IRI, the file map and the
        // Representation Information held in other AIPs, and is kept on r for the later items and
        // for RecordedCompleteness.
        final List<AipParts.Part> parts = AipParts.check(m, r.aip,
            r.filesByIri, null, referredRepInfo(m));
        r.parts = parts;

        // A collection's content-information item only checks that the content part and its member
        // part were found; unit checks on files and Representation Information are skipped.
        if (r.collection) {
            final var ci = part(parts, "Content Information");
            final var members = part(parts, "Member AIPs");
            // A collection's content is its member AIPs, graded by the parts table.
            final boolean ok = ci != null && !ci.missing()
                && members != null && members.status() != AipParts.Status.MISSING;
            items.add(item("content-information", Section.OAIS, "content-information",
                ok ? Result.PASS : Result.FAIL,
                ok ? "content-information.aic" : "content-information.aic-missing",
                List.of(Integer.toString(members == null ? 0 : members.iris().size())),
                evidence(ci), List.of()));
        } else {
            final var ci = part(parts, "Content Information");
            final var dataObject = part(parts, "Content Data Object");
            final var bits = part(parts, "Bits of the Content Data Object");
            final var repInfo = part(parts, "Representation Information");
            final var problems = new ArrayList<String>();
            // A part absent from the table is skipped rather than counted; only a part that is
            // present but has a missing status adds a problem line.
            for (final var p : List.of(ci, dataObject, bits, repInfo)) {
                if (p == null) {
                    continue;
                }
                if (p.missing()) {
                    problems.add(p.name() + ": " + p.status().text());
                }
            }
            // A file listed in fetch.txt counts as in the bag.
            final var fetched = new LinkedHashSet<String>();
            r.fetch.forEach(f -> fetched.add(f.path()));
            final var files = new ArrayList<String>();
            if (dataObject != null) {
                // fileIris gives the component files when the content is composite, else the data
                // object itself.
                for (final String d : fileIris(parts)) {
                    final String file = r.filesByIri.get(d);
                    final boolean physical = m.getResource(d).hasProperty(
                        RDF.type, m.createResource("http://ontology.oais.info/im/PhysicalObject"));
                    // A data object with no storage location in the bag fails unless it is typed
                    // as a physical object.
                    if (file == null) {
                        // A physical object has no bits to be in the bag.
                        if (!physical) {
                            problems.add("bits not in the bag: " + d);
                        }
                        continue;
                    }
                    files.add(file);
                    // A mapped file counts when the bag has it or fetch.txt lists it.
                    if (!r.bag.has(file) && !fetched.contains(file)) {
                        problems.add("bits not in the bag: " + file);
                    }
                }
            }
            final var evidence = new ArrayList<>(evidence(ci));
            evidence.addAll(files);
            // A composite package has a Data Objects part; its first count is then the number of
            // component files rather than of data objects.
            final var composite = part(parts, "Data Objects it is made of") != null;
            items.add(item("content-information", Section.OAIS, "content-information",
                problems.isEmpty() ? Result.PASS : Result.FAIL,
                !problems.isEmpty() ? "content-information.fail"
                    : composite ? "content-information.ok-composite" : "content-information.ok",
                List.of(Integer.toString(composite
                        ? fileIris(parts).size()
                        : dataObject == null ? 0 : dataObject.iris().size()),
                    Integer.toString(repInfo == null ? 0 : repInfo.iris().size())),
                evidence, shown(problems)));
            // These unit items are added in this order after content-information; repinfo-versions
            // and own-files are left out when they return null.
            items.add(repInfoNetwork(m, repInfo));
            items.add(repInfoLoops(m, repInfo, fileIris(parts)));
            items.add(repInfoSources(m, aip, fileIris(parts)));
            final var versions = repInfoVersions(r, m);
            if (versions != null) {
                items.add(versions);
            }
            items.add(validation(m, fileIris(parts)));
            items.add(sensitivePatterns(m, fileIris(parts)));
            // Only a package that declares its own files gets this item.
            final var own = ownFiles(m, aip);
            if (own != null) {
                items.add(own);
            }
        }

        // pdi is added for units and collections alike, after the content items.
        items.add(pdi(r, m, parts));

        final var packaging = part(parts, "Packaging Information");
        final boolean componentsFile = r.bag.has("oais-aip-components.txt");
        // Packaging needs a present part with at least one IRI; oais-aip-components.txt then lifts
        // it from WARNING to PASS.
        final boolean packagingOk = packaging != null && !packaging.missing()
            && !packaging.iris().isEmpty();
        final var packagingEvidence = new ArrayList<>(evidence(packaging));
        packagingEvidence.add("bagit.txt");
        if (componentsFile) {
            packagingEvidence.add("oais-aip-components.txt");
        }
        items.add(item("packaging", Section.OAIS, "packaging", !packagingOk ? Result.FAIL
            : componentsFile ? Result.PASS : Result.WARNING,
            !packagingOk ? "packaging.missing"
                : componentsFile ? "packaging.ok" : "packaging.no-components",
            List.of(), packagingEvidence, List.of()));

        // The Package Description, and the description of the unit or collection itself.
        final var description = part(parts,
            r.collection ? "Collection Description" : "Package Description");
        final var specific = part(parts,
            r.collection ? "Collection Description" : "Unit Description");
        final var described = description == null || description.missing() ? Result.FAIL
            : specific == null || specific.missing() ? Result.WARNING : Result.PASS;
        final var descriptionEvidence = new ArrayList<>(evidence(description));
        descriptionEvidence.addAll(evidence(specific));
        items.add(item("package-description", Section.OAIS, "descriptive",
            described,
            described == Result.FAIL ? "package-description.missing"
                : described == Result.WARNING
                    ? (r.collection ? "package-description.no-collection" : "package-description.no-unit")
                    : (r.collection ? "package-description.collection" : "package-description.unit"),
            List.of(), descriptionEvidence, List.of()));

        if (r.collection) {
            items.add(collection(r, m, aip, parts, options));
        }
        // listed() merges the communities the package names with those CompletenessProof says it
        // is judged against.
        items.add(listed(m, aip, "communities", "community",
            "http://ontology.oais.info/im/hasDesignatedCommunity",
            CompletenessProof.judgedCommunities(m, aip)));
        items.add(listed(m, aip, "objectives", "preservation-objectives",
            "http://ontology.oais.info/im/hasObjective", CompletenessProof.objectivesInForce(m, aip)));

        // Null means the package names no such properties, and then no item is added.
        final Item properties = properties(m, aip);
        if (properties != null) {
            items.add(properties);
        }
        final Item checks = propertyChecks(m, aip);
        if (checks != null) {
            items.add(checks);
        }
        final var agreements = agreements(m, aip);
        // Agreements are every Submission Agreement in the model; having none is a WARNING, and
        // the details give their labels.
        items.add(agreements.isEmpty() ? item("agreements", Section.OAIS, "negotiate",
            Result.WARNING, "agreements.none", List.of(), List.of(), List.of())
            : item("agreements", Section.OAIS, "negotiate",
                Result.PASS, "agreements.ok",
                List.of(Integer.toString(agreements.size())), iris(agreements), labels(agreements)));
    }

    // ---- the representation-information network ------------------------------------------

    /**
     * The Representation Information held in another AIP: subjects linked by rdfs:seeAlso to an
     * AIP, carrying no specification text of their own.
     */
    private static Set<String> referredRepInfo(final Model m) {
        final var out = new LinkedHashSet<String>();
        m.listStatements(null, m.createProperty("http://www.w3.org/2000/01/rdf-schema#seeAlso"), (RDFNode) null)
            .forEachRemaining(s -> {
                // Only a URI subject whose rdfs:seeAlso points at a node typed as an AIP, and that
                // carries no specification text of its own, is taken as held elsewhere.
                if (s.getSubject().isURIResource() && s.getObject().isURIResource()
                    && m.contains(s.getResource(), RDF.type,
                        m.createResource("http://ontology.oais.info/im/ArchivalInformationPackage"))
                    && !s.getSubject().hasProperty(
                        m.createProperty("http://ontology.oais.info/im/specificationText"))) {
                    out.add(s.getSubject().getURI());
                }
            });
        return out;
    }

    /**
     * Local names under the OAIS information model namespace; each is followed from a
     * Representation Information node to the next node when walking the network.
     */
    private static final List<String> REPINFO_LINKS = List.of(
            "hasGroupMember",
            "hasStructureRepresentationInformation",
            "hasSemanticRepresentationInformation",
            "hasOtherRepresentationInformation",
            "interpretedUsingRecurse",
            "interpretedUsing",
            "hasRepresentationInformation");

    /** The most loops reported. */
    private static final int MOST_LOOPS = 50;
    /** The property saying where a Representation Information came from. */
    private static final String SOURCE = "https://evvizo.info/am#repInfoSource";
    /** The tag file recording the versions of the Representation Information. */
    public static final String VERSIONS_FILE = "oais-repinfo-versions.txt";
    /** Each kind of file the package declares as its own, with the files and the Representation
     *  Information that goes with them. */
    public static final String HAS_OWN_FILES = "https://evvizo.info/am#hasOwnFiles";
    public static final String OWN_FILE = "https://evvizo.info/am#ownFile";
    public static final String OWN_FILES_REPINFO = "https://evvizo.info/am#ownFilesRepInfo";
    /** The tag file listing the Representation Information the package refers to rather than
     *  holds. */
    public static final String REFERENCES_FILE = "oais-referenced-repinfo.txt";

    /**
     * Follows the Representation Information network and says what of it is referred to, held in
     * an AIP of its own, or neither in the bag nor referred to.
     */
    private static Item repInfoNetwork(final Model m, final AipParts.Part repInfo) {
        // With no Representation Information part, or one with no IRIs, there is nothing to walk,
        // so the item fails outright.
        if (repInfo == null || repInfo.iris().isEmpty()) {
            return item("repinfo-network", Section.OAIS, "repinfo-networks", Result.FAIL,
                "repinfo-network.none", List.of(), List.of(), List.of());
        }
        final Set<String> reached = new LinkedHashSet<>();
        final Set<String> referred = new TreeSet<>();
        final Set<String> missing = new TreeSet<>();
        final Set<String> elsewhere = new TreeSet<>();
        final Set<String> own = Vocabulary.archiveBases(m);
        final Deque<Resource> todo = new ArrayDeque<>();
        repInfo.iris().forEach(i -> todo.add(m.getResource(i)));
        while (!todo.isEmpty()) {
            final Resource ri = todo.pop();
            // Blank nodes are skipped, and so are not followed further.
            if (!ri.isURIResource() || !reached.add(ri.getURI())) {
                continue;
            }
            if (!described(ri)) {
                // A node in the archive's own namespace is the archive's to describe and was
                // not; one outside it is an external reference.
                if (Vocabulary.archiveOwn(own, ri.getURI())) {
                    missing.add(ri.getURI());
                } else {
                    referred.add(ri.getURI());
                }
                continue;
            }
            // A described node with a reference and no specification text is listed as referred
            // to, yet its links are still followed below.
            final String reference = reference(m, ri);
            if (reference != null && !ri.hasProperty(
                    m.createProperty("http://ontology.oais.info/im/specificationText"))) {
                referred.add(reference + " (" + ri.getURI() + ")");
            }
            // Held in an AIP of its own: not followed further here.
            final Resource seeAlso = ri.getPropertyResourceValue(
                m.createProperty("http://www.w3.org/2000/01/rdf-schema#seeAlso"));
            // A node pointing at an AIP and carrying no text is recorded as held elsewhere and not
            // followed, so nodes reached only through it are not counted.
            if (seeAlso != null && m.contains(seeAlso, RDF.type,
                    m.createResource("http://ontology.oais.info/im/ArchivalInformationPackage"))
                && !ri.hasProperty(m.createProperty("http://ontology.oais.info/im/specificationText"))) {
                elsewhere.add(ri.getURI() + " (in " + seeAlso.getURI() + ")");
                continue;
            }
            for (final String p : REPINFO_LINKS) {
                ri.listProperties(m.createProperty(Vocabulary.OAIS + p))
                    .forEachRemaining(s -> {
                        if (s.getObject().isURIResource()) {
                            todo.add(s.getResource());
                        }
                    });
            }
        }
        final var lines = new ArrayList<String>();
        missing.forEach(e -> lines.add("neither in the bag nor referred to: " + e));
        referred.forEach(e -> lines.add("referred to: " + e));
        elsewhere.forEach(e -> lines.add("in an AIP of its own: " + e));
        // No referred, elsewhere or missing node: a plain pass whose argument is the number of
        // nodes reached.
        if (referred.isEmpty() && elsewhere.isEmpty() && missing.isEmpty()) {
            return item("repinfo-network", Section.OAIS, "repinfo-networks", Result.PASS,
                "repinfo-network.ok", List.of(Integer.toString(reached.size())),
                List.copyOf(repInfo.iris()), List.of());
        }
        final var args = List.of(Integer.toString(reached.size()),
            Integer.toString(referred.size()), Integer.toString(elsewhere.size()),
            Integer.toString(missing.size()));
        // A reference is allowed; what is neither in the bag nor referred to is the gap.
        if (!missing.isEmpty()) {
            return item("repinfo-network", Section.OAIS, "repinfo-networks", Result.WARNING,
                "repinfo-network.missing", args, List.copyOf(repInfo.iris()), shown(lines));
        }
        // With nothing missing, references and nodes held in other AIPs still pass; the why only
        // tells which of the two was found.
        return item("repinfo-network", Section.OAIS, "repinfo-networks", Result.PASS,
            referred.isEmpty() ? "repinfo-network.elsewhere" : "repinfo-network.referenced",
            args, List.copyOf(repInfo.iris()), shown(lines));
    }

    /**
     * Loops in the Representation Information network, followed from the content's files and the
     * Representation Information.
     *
     * @param files the IRIs of the package's content data objects
     */
    private static Item repInfoLoops(final Model m, final AipParts.Part repInfo,
        final List<String> files) {
        // The search starts from every content file and every Representation Information node,
        // with RepInfoLinks.next as the step and MOST_LOOPS as the cap.
        final var from = new ArrayList<Resource>();
        files.forEach(f -> from.add(m.getResource(f)));
        if (repInfo != null) {
            repInfo.iris().forEach(i -> from.add(m.getResource(i)));
        }
        final var loops = RepInfoLinks.loops(from, RepInfoLinks::next, MOST_LOOPS);
        if (loops.isEmpty()) {
            return item("repinfo-loops", Section.OAIS, "repinfo-networks", Result.PASS,
                "repinfo-loops.ok", List.of(), List.of(), List.of());
        }
        final var lines = new ArrayList<String>();
        for (final var route : loops) {
            // Each loop is shown as its names joined by arrows, using nameOf for every node on the
            // route.
            lines.add(String.join(" → ", route.stream().map(AipChecklist::nameOf).toList()));
        }
        return item("repinfo-loops", Section.OAIS, "repinfo-networks", Result.WARNING,
            "repinfo-loops.found", List.of(Integer.toString(loops.size())),
            List.of("data/aip.ttl"), shown(lines));
    }

    private static String nameOf(final Resource r) {
        final var label = r.getProperty(r.getModel()
            .createProperty("http://www.w3.org/2000/01/rdf-schema#label"));
        if (label != null && label.getObject().isLiteral()) {
            return label.getString();
        }
        final String iri = r.getURI() == null ? "" : r.getURI();
        // With no literal label, the text after the last slash or hash is shown, so an IRI ending
        // in #Schema shows as Schema; a blank node shows as an empty string.
        return iri.replaceAll("^.*[/#]", "");
    }

    // ---- validation of the files ----------------------------------------------------------

    /**
     * The latest recorded validation of each file, and how many were valid, failed, or neither.
     */
    private static Item validation(final Model m, final List<String> files) {
        final var lines = new ArrayList<String>();
        int valid = 0;
        int failed = 0;
        int other = 0;
        // Each file is reported by its latest recorded validation only; earlier validations are
        // not counted.
        for (final String f : files) {
            final Resource file = m.getResource(f);
            String latest = null;
            String outcome = null;
            String by = null;
            for (final var s : file.listProperties(
                    m.createProperty("https://evvizo.info/am#hasValidation")).toList()) {
                if (!s.getObject().isResource()) {
                    continue;
                }
                final Resource v = s.getResource();
                final var when = v.getProperty(m.createProperty("http://purl.org/dc/elements/1.1/date"));
                // An undated validation compares as the empty string, so any dated one replaces
                // it, and ties keep the first seen because the comparison is strict; dates are
                // compared as text, so ISO forms of the same shape order by time.
                final String at = when == null ? "" : when.getObject().toString();
                if (latest == null || at.compareTo(latest) > 0) {
                    latest = at;
                    final var o = v.getProperty(m.createProperty("https://evvizo.info/am#validationOutcome"));
                    outcome = o == null ? null : o.getString();
                    final var t = v.getProperty(m.createProperty("https://evvizo.info/am#validator"));
                    by = t == null ? null : t.getString();
                }
            }
            // The outcome is shown with hyphens as spaces, so not-well-formed reads "not well
            // formed"; no outcome reads "not validated".
            final String said = outcome == null ? "not validated" : outcome.replace('-', ' ');
            if ("valid".equals(outcome)) {
                valid++;
            } else if ("not-valid".equals(outcome) || "not-well-formed".equals(outcome)) {
                failed++;
            } else {
                other++;
            }
            lines.add(labelOf(file) + ": " + said + (by == null ? "" : " (" + by + ")"));
        }
        final var args = List.of(Integer.toString(files.size()), Integer.toString(valid),
            Integer.toString(failed), Integer.toString(other));
        // Any failed file makes the item a WARNING, not a FAIL; with no files at all it passes as
        // validation.some, with no evidence.
        if (failed > 0) {
            return item("validation", Section.OAIS, "content-information",
                Result.WARNING, "validation.failed", args, List.of("data/aip.ttl"), shown(lines));
        }
        return item("validation", Section.OAIS, "content-information", Result.PASS,
            other == 0 && valid > 0 ? "validation.ok" : "validation.some",
            args, valid + failed > 0 ? List.of("data/aip.ttl") : List.of(), shown(lines));
    }

    // ---- content examinations and their unconfirmed findings ------------------------------

    private static Item sensitivePatterns(final Model m, final List<String> files) {
        int examined = 0;
        int waiting = 0;
        final var lines = new ArrayList<String>();
        for (final var f : files) {
            final Resource file = m.getResource(f);
            final boolean done = file.hasProperty(
                m.createProperty("https://evvizo.info/am#hasContentExamination"));
            // Counts this file's annotations found by a tool whose name starts with
            // examine-contents that are still Suggested; other annotations are ignored.
            int open = 0;
            for (final var a : m.listSubjectsWithProperty(
                    m.createProperty("https://evvizo.info/am#annotates"), file).toList()) {
                final var by = a.getProperty(m.createProperty("https://evvizo.info/am#foundBy"));
                if (by != null && by.getObject().isLiteral()
                    && by.getString().startsWith("examine-contents")
                    && a.hasProperty(m.createProperty("https://evvizo.info/am#iipStatus"),
                        m.createResource("https://evvizo.info/am#Suggested"))) {
                    open++;
                }
            }
            if (done) {
                examined++;
            }
            waiting += open;
            lines.add(labelOf(file) + ": " + (done ? "examined" : "not examined")
                + (open > 0 ? ", " + open + " not yet confirmed or rejected" : ""));
        }
        final var args = List.of(Integer.toString(files.size()), Integer.toString(examined),
            Integer.toString(waiting));
        // Unconfirmed findings only warn; a package with no file examined still passes, as
        // sensitivePatterns.none.
        if (waiting > 0) {
            return item("sensitive-patterns", Section.OAIS, "content-information",
                Result.WARNING, "sensitivePatterns.waiting", args, List.of("data/aip.ttl"),
                shown(lines));
        }
        return item("sensitive-patterns", Section.OAIS, "content-information", Result.PASS,
            examined == 0 ? "sensitivePatterns.none" : "sensitivePatterns.ok",
            args, examined > 0 ? List.of("data/aip.ttl") : List.of(), shown(lines));
    }

    /** One line of the version record, with the files it lists. */
    public record VersionLine(String lid, String title, String latest, String digest, String atIngest,
        String since, List<String> files) {
        /** True when the definition was corrected since the package was made. */
        public boolean correctedSince() {
            // Compares the sixth column exactly, so any other wording in that column means not
            // corrected.
            return "corrected since".equals(since);
        }
    }

    /** Read the record back, one {@link VersionLine} per table row. */
    public static List<VersionLine> versionLines(final String text) {
        final var out = new ArrayList<VersionLine>();
        boolean table = false;
        // Lines split on LF or CRLF; every line up to and including the one starting "LID" and a
        // tab is skipped as prose and header.
        for (final String line : text.split("\r?\n")) {
            // The table starts after its header line; anything before it is prose.
            if (!table) {
                table = line.startsWith("LID\t");
                continue;
            }
            // The -1 limit keeps trailing empty columns, so a row whose last columns are blank
            // still has seven; a row with fewer columns is dropped without notice.
            final var c = line.split("\t", -1);
            if (c.length >= 7) {
                final var files = new ArrayList<String>();
                // The seventh column is a space-separated file list: "a.nt  b.txt" gives a.nt and
                // b.txt, and empty pieces are dropped.
                for (final String f : c[6].strip().split(" +")) {
                    if (!f.isBlank()) {
                        files.add(f);
                    }
                }
                out.add(new VersionLine(c[0], c[1], c[2], c[3], c[4], c[5], List.copyOf(files)));
            }
        }
        return out;
    }

    /**
     * The version record, checked against its own claims: the files it lists must be in the bag,
     * and a corrected version's recorded digest must match the snapshot kept of it.
     */
    private static Item repInfoVersions(final Read r, final Model m) throws IOException {
        // With no version record there is nothing to check, and no item is added.
        if (!r.bag.has(VERSIONS_FILE)) {
            return null;
        }
        // An absent text reads as empty, which gives no rows, so the item passes with zero lines.
        final var lines = versionLines(r.bag.text(VERSIONS_FILE, MAX_TAG).orElse(""));
        final var missing = new ArrayList<String>();
        final var wrong = new ArrayList<String>();
        final var corrected = new ArrayList<String>();
        for (final var l : lines) {
            for (final String f : l.files()) {
                // The bare name aip.ttl is exempt from the presence check; every other name is
                // looked up as a bag path exactly as written.
                if (!f.equals("aip.ttl") && !r.bag.has(f)) {
                    missing.add(f);
                }
            }
            if (!l.correctedSince()) {
                continue;
            }
            corrected.add(l.title() + ": " + l.atIngest() + " at ingest, " + l.latest() + " now");
            // A recorded digest is only as good as the files it is a digest of: check it against them.
            String nt = null;
            String text = null;
            for (final String f : l.files()) {
                // Only snapshot files under descriptions/as-made/ that the bag holds feed the
                // digest; a .nt file gives the statements and any other file the text, the last of
                // each kind winning.
                if (f.contains("descriptions/as-made/") && r.bag.has(f)) {
                    final String content = new String(r.bag.read(f, MAX_TAG), StandardCharsets.UTF_8);
                    if (f.endsWith(".nt")) {
                        nt = content;
                    } else {
                        text = content;
                    }
                }
            }
            // Compared only when both the statements and a recorded digest are there.
            final String recorded = m == null ? null
                : text(m.getResource(l.atIngest()), "https://evvizo.info/am#versionDigest");
            // A corrected row with no .nt snapshot or no recorded digest is listed as corrected
            // but is never marked wrong.
            if (nt != null && recorded != null
                && !recorded.equalsIgnoreCase(versionDigest(nt, text))) {
                wrong.add(l.title() + " (" + l.atIngest() + ")");
            }
        }
        // Passes when every listed file exists and every comparable digest matches; corrected rows
        // then appear only as details.
        if (missing.isEmpty() && wrong.isEmpty()) {
            return item("repinfo-versions", Section.OAIS, "repinfo-networks", Result.PASS,
                corrected.isEmpty() ? "repinfo-versions.ok" : "repinfo-versions.corrected",
                List.of(Integer.toString(lines.size()), Integer.toString(corrected.size())),
                List.of(VERSIONS_FILE, "data/aip.ttl"), shown(corrected));
        }
        final var details = new ArrayList<String>();
        missing.forEach(f -> details.add("missing: " + f));
        wrong.forEach(w -> details.add("not the version it says: " + w));
        return item("repinfo-versions", Section.OAIS, "repinfo-networks", Result.FAIL,
            "repinfo-versions.fail",
            List.of(Integer.toString(missing.size()), Integer.toString(wrong.size())),
            List.of(VERSIONS_FILE), shown(details));
    }

    /** The digest of one version: its statements and, where the archive has the words, its text. */
    public static String versionDigest(final String statements, final String text) {
        // Any text is appended after a NUL, the word text and another NUL, so statements S with
        // text T hash S\0text\0T while S alone hashes just S; HexFormat.of() gives lower-case hex.
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest((statements + (text == null ? "" : "\0text\0" + text))
                    .getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Where each Representation Information of the content came from, and which was only assumed
     * by the archive's default.
     */
    private static Item repInfoSources(final Model m, final Resource aip, final List<String> files) {
        // A sorted set, so identical lines merge and the count argument is of distinct lines, not
        // of nodes.
        final var lines = new TreeSet<String>();
        final var seen = new LinkedHashSet<Resource>();
        for (final String f : files) {
            for (final var s : m.getResource(f).listProperties(
                    m.createProperty("http://ontology.oais.info/im/interpretedUsing")).toList()) {
                // seen stops a Representation Information shared by several files being listed
                // twice.
                if (s.getObject().isURIResource() && seen.add(s.getResource())) {
                    lines.add(labelOf(s.getResource()) + ": " + sourceOf(m, s.getResource()));
                }
            }
        }
        // The Representation Information the archive wrote for its own text.
        for (final var s : aip.listProperties(
                m.createProperty("https://evvizo.info/am#archiveTextRepInfo")).toList()) {
            if (s.getObject().isURIResource()) {
                lines.add(labelOf(s.getResource())
                    + ": written by the archive, for its own text (the Package Description,"
                    + " the PDI it records, the tag files)");
            }
        }
        // What the archive's earlier default assumed, counted apart from anything confirmed.
        int assumed = 0;
        // Walks the root's Content Information nodes and counts each archive default they carry as
        // assumed, one per statement.
        for (final var c : aip.listProperties(
                m.createProperty("http://ontology.oais.info/im/hasContentInformation")).toList()) {
            if (!c.getObject().isResource()) {
                continue;
            }
            for (final var s : c.getResource().listProperties(
                    m.createProperty("https://evvizo.info/am#hasArchiveDefault")).toList()) {
                if (s.getObject().isURIResource()) {
                    assumed++;
                    lines.add(labelOf(s.getResource())
                        + ": assumed by the archive's earlier default, not confirmed");
                }
            }
        }
        final var args = List.of(Integer.toString(lines.size()),
            Integer.toString(assumed));
        if (lines.isEmpty()) {
            return item("repinfo-sources", Section.OAIS, "repinfo-networks", Result.PASS,
                "repinfo-sources.none", args, List.of(), List.of());
        }
        // Anything assumed rather than confirmed is a warning.
        return item("repinfo-sources", Section.OAIS, "repinfo-networks",
            assumed > 0 ? Result.WARNING : Result.PASS,
            assumed > 0 ? "repinfo-sources.assumed" : "repinfo-sources.ok",
            args, List.of("data/aip.ttl"), shown(new ArrayList<>(lines)));
    }

    /**
     * The kinds of file the package declares as its own, with the Representation Information of
     * each, and the gaps the completeness proof finds in them; null when none are declared.
     */
    private static Item ownFiles(final Model m, final Resource aip) {
        // Each kind is a node carrying the file names as literals and its Representation
        // Information as URIs.
        final var kinds = new ArrayList<Resource>();
        for (final var s : aip.listProperties(
                m.createProperty(HAS_OWN_FILES)).toList()) {
            if (s.getObject().isResource()) {
                kinds.add(s.getResource());
            }
        }
        if (kinds.isEmpty()) {
            return null;
        }
        final var lines = new TreeSet<String>();
        for (final var k : kinds) {
            final var files = new TreeSet<String>();
            k.listProperties(m.createProperty(OWN_FILE))
                .forEachRemaining(st -> {
                    if (st.getObject().isLiteral()) {
                        files.add(st.getString());
                    }
                });
            final var used = new TreeSet<String>();
            k.listProperties(m.createProperty(OWN_FILES_REPINFO))
                .forEachRemaining(st -> {
                    if (st.getObject().isURIResource()) {
                        used.add(labelOf(st.getResource()));
                    }
                });
            // One line per kind, such as "a.xml, b.xml: Schema; Style", or "none" after the colon
            // when no Representation Information is linked.
            lines.add(String.join(", ", files) + ": " + (used.isEmpty()
                ? "none" : String.join("; ", used)));
        }
        // The gaps are listed first, ahead of the declared files.
        final var proof = CompletenessProof.read(m, aip);
        final var details = new ArrayList<>(lines);
        final String count = Integer.toString(kinds.size());
        if (proof != null && !proof.ownFiles().isEmpty()) {
            final var gaps = proof.ownFileGaps();
            if (gaps.isEmpty()) {
                return item("own-files", Section.OAIS, "repinfo-networks", Result.PASS,
                    "own-files.ok", List.of(count), List.of("data/aip.ttl"), shown(details));
            }
            final var shownGaps = new ArrayList<>(gaps);
            shownGaps.addAll(details);
            return item("own-files", Section.OAIS, "repinfo-networks", Result.WARNING,
                "own-files.gaps",
                List.of(count, Integer.toString(gaps.size())),
                List.of("data/aip.ttl"), shown(shownGaps));
        }
        // Without a proof covering own files, the declared kinds are simply reported as recorded,
        // as a pass.
        return item("own-files", Section.OAIS, "repinfo-networks", Result.PASS,
            "own-files.recorded", List.of(count), List.of("data/aip.ttl"), shown(details));
    }

    /** Where a Representation Information record came from: written by the archive, declared by
     *  the Producer, from the Submission Agreement, confirmed by a person, from a format, or
     *  entered by hand. */
    public static String sourceOf(final Model m, final Resource ri) {
        final var src = ri.getProperty(m.createProperty(SOURCE));
        // The source is the local name of the repInfoSource object; a literal or blank source
        // counts as none.
        final String kind = src != null && src.getObject().isURIResource()
            ? src.getResource().getLocalName() : null;
        // A part of the archive's default was written by the archive.
        if (kind == null && ri.hasProperty(RDF.type,
                m.createResource("https://evvizo.info/am#ArchiveDefaultRepInfoPart"))) {
            return "written by the archive";
        }
        if (kind == null) {
            // Without a recorded source, a format's Representation Information is still known as one.
            final boolean format = ri.hasProperty(RDF.type,
                    m.createResource("http://ontology.oais.info/im/FormatProfile"))
                || ri.hasProperty(m.createProperty("http://ontology.oais.info/im/forFormat"));
            return format ? "the Representation Information of a format" : "entered by hand";
        }
        // For example, ConfirmedByPerson with confirmedBy A and confirmedOn B reads "confirmed by
        // A on B"; a kind not listed here reads as entered by hand.
        return switch (kind) {
            case "DeclaredByProducer" -> "declared by the Producer"
                + text(ri, "https://evvizo.info/am#declaredIn", ", in ");
            case "ConfirmedByPerson" -> "confirmed by "
                + text(ri, "https://evvizo.info/am#confirmedBy", "")
                + text(ri, "https://evvizo.info/am#confirmedOn", " on ");
            case "FromFormat" -> "the Representation Information of a format";
            case "FromSubmissionAgreement" -> "from the Submission Agreement"
                + text(ri, "https://evvizo.info/am#confirmedOn", ", stated on ");
            case "WrittenByArchive" -> "written by the archive";
            default -> "entered by hand";
        };
    }

    /** A literal's text, with a prefix, or nothing when it is not there. */
    private static String text(final Resource r, final String prop, final String before) {
        final var s = r.getProperty(r.getModel().createProperty(prop));
        // Returns the empty string, never null, when the literal is absent, so it can be
        // concatenated straight into a sentence.
        return s != null && s.getObject().isLiteral() ? before + s.getLiteral().getLexicalForm() : "";
    }

    /** The rdfs:label of a resource, or its IRI when it has none. */
    private static String labelOf(final Resource r) {
        final var s = r.getProperty(r.getModel().createProperty("http://www.w3.org/2000/01/rdf-schema#label"));
        // Falls back to the IRI, which is null for a blank node.
        return s != null && s.getObject().isLiteral() ? s.getString() : r.getURI();
    }

    /** The reference a Representation Information part bears: an external link that is not an
     *  AIP, else the standard's identifier. Null when it names nothing. */
    public static String reference(final Model m, final Resource ri) {
        // externalReference is tried before rdfs:seeAlso, and within each the first URI object not
        // typed as an AIP wins.
        for (final String p : List.of(
                "http://ontology.oais.info/im/externalReference",
                "http://www.w3.org/2000/01/rdf-schema#seeAlso")) {
            for (final var s : ri.listProperties(m.createProperty(p)).toList()) {
                if (s.getObject().isURIResource() && !m.contains(s.getResource(), RDF.type,
                        m.createResource("http://ontology.oais.info/im/ArchivalInformationPackage"))) {
                    return s.getResource().getURI();
                }
            }
        }
        final String identifier = text(ri, "http://ontology.oais.info/im/specificationIdentifier");
        // The identifier is stripped, and a blank one counts as naming nothing.
        return identifier != null && !identifier.isBlank() ? identifier.strip() : null;
    }

    /** One Representation Information this package refers to rather than holds. */
    public record Reference(String reference, String node, String label, boolean inBag) {
    }

    /** Whether the package says anything of this node: a type, a label, a specification text or
     *  a specification identifier. */
    public static boolean described(final Resource r) {
        final var m = r.getModel();
        // Any one of the four properties is enough; a node with only links to others is not
        // described.
        return r.hasProperty(RDF.type)
            || r.hasProperty(m.createProperty("http://www.w3.org/2000/01/rdf-schema#label"))
            || r.hasProperty(m.createProperty("http://ontology.oais.info/im/specificationText"))
            || r.hasProperty(m.createProperty(
                "http://ontology.oais.info/im/specificationIdentifier"));
    }

    /** The reference list as a bag file: one line each, tab-separated — reference, whether the copy
     *  is in the bag, the name of what it names, and the node in the model. */
    public static String referencesText(final List<Reference> references) {
        final var s = new StringBuilder();
        // The three header lines start with #, and the table follows with four tab-separated
        // columns per reference.
        s.append("# The Representation Information this AIP refers to by a link or a standard's identifier, rather\n")
            .append("# than holding it all: enough for the AIP, as OAIS 4.3.2.3.3 allows. One line each, tab-separated:\n")
            .append("# reference, copy in the bag (yes/no), name, Representation Information (in data/aip.ttl).\n");
        for (final var r : references) {
            // Every field passes through clean, so model text can never add a column or a line.
            s.append(clean(r.reference())).append('\t')
                .append(r.inBag() ? "yes" : "no").append('\t')
                .append(clean(r.label())).append('\t')
                .append(clean(r.node())).append('\n');
        }
        return s.toString();
    }

    /** None of the model's text may break the tabs and lines this file is cut by. */
    private static String clean(final String s) {
        // A run of tabs and line breaks becomes one space, so a tab followed by a newline between
        // a and b gives "a b"; null becomes empty.
        return s == null ? "" : s.replaceAll("[\\t\\r\\n]+", " ").strip();
    }

    /**
     * The Representation Information the package refers to by link or identifier rather than
     * holds, walked from the content's files through the whole network.
     *
     * @param aip the package's root, whose namespace counts as the archive's own
     */
    public static List<Reference> references(final Model m, final Resource aip) {
        // The archive's bases, plus below the root's own namespace, decide whether a bare node is
        // the archive's to describe or is an outside reference.
        final Set<String> own = Vocabulary.archiveBases(m);
        // The package's own namespace too.
        if (aip != null && aip.isURIResource()) {
            final String ns = Vocabulary.namespace(aip.getURI());
            if (ns != null) {
                own.add(ns);
            }
        }
        final var seen = new LinkedHashSet<String>();
        final Deque<Resource> todo = new ArrayDeque<>();
        for (final var ci : aip.listProperties(
                m.createProperty("http://ontology.oais.info/im/hasContentInformation")).toList()) {
            if (!ci.getObject().isResource()) {
                continue;
            }
            // The walk starts from the Representation Information each content file is interpreted
            // using.
            for (final Resource d : DataObjects.files(ci.getResource())) {
                d.listProperties(m.createProperty("http://ontology.oais.info/im/interpretedUsing"))
                    .forEachRemaining(s -> {
                        if (s.getObject().isResource()) {
                            todo.add(s.getResource());
                        }
                    });
            }
        }
        // Keyed by the reference, so two parts naming one standard are one line.
        final var out = new TreeMap<String, Reference>();
        // Bounded, so a runaway network cannot exhaust the heap.
        while (!todo.isEmpty() && seen.size() < 10_000) {
            final Resource ri = todo.pop();
            if (!ri.isURIResource() || !seen.add(ri.getURI())) {
                continue;
            }
            if (!described(ri)) {
                // A bare node outside the archive's namespace is itself the reference.
                if (!Vocabulary.archiveOwn(own, ri.getURI())) {
                    // A bare outside node is its own reference, node and label, with no copy in
                    // the bag.
                    out.putIfAbsent(ri.getURI(), new Reference(ri.getURI(), ri.getURI(), ri.getURI(), false));
                }
                continue;
            }
            final String reference = reference(m, ri);
            if (reference != null) {
                final var l = label(ri);
                // inBag is true when the node carries specification text; putIfAbsent keeps the
                // first node met for a reference.
                out.putIfAbsent(reference, new Reference(reference, ri.getURI(),
                    l == null ? ri.getURI() : l,
                    ri.hasProperty(m.createProperty("http://ontology.oais.info/im/specificationText"))));
            }
            for (final String p : REPINFO_LINKS) {
                ri.listProperties(m.createProperty(Vocabulary.OAIS + p))
                    .forEachRemaining(s -> {
                        if (s.getObject().isURIResource()) {
                            todo.add(s.getResource());
                        }
                    });
            }
        }
        // The TreeMap returns the references sorted by their text.
        return List.copyOf(out.values());
    }

    // ---- PDI: what the package says about itself -----------------------------------------

    private static Item pdi(final Read r, final Model m, final List<AipParts.Part> parts) {
        final var missing = new ArrayList<String>();
        final var evidence = new ArrayList<String>();
        // All six parts must be present and not missing; each missing one adds a line, with its
        // status when the part exists.
        for (final String name : List.of(
            "Preservation Description Information", "Reference Information",
            "Provenance Information", "Context Information",
            "Fixity Information", "Access Rights Information")) {
            final var p = part(parts, name);
            if (p == null || p.missing()) {
                missing.add(name + (p == null ? "" : ": " + p.status().text()));
            } else {
                evidence.addAll(p.iris());
            }
        }
        // Persistent identifiers from bag-info.txt count as evidence too.
        for (final String f : List.of("Persistent-Identifier", "DOI")) {
            final String v = r.info == null ? null : r.info.get(f);
            if (v != null && !v.isBlank()) {
                evidence.add(f + ": " + v.strip());
            }
        }
        if (!missing.isEmpty()) {
            return item("pdi", Section.OAIS, "pdi", Result.FAIL,
                "pdi.missing", List.of(Integer.toString(missing.size())), evidence, missing);
        }
        // Does what is recorded about a bit match the bits?
        final AipParts.Part fixity = part(parts, "Fixity Information");
        final Set<String> recorded = new LinkedHashSet<>();
        // The Fixity part cannot be null here, since the loop above would already have returned.
        for (final String f : fixity.iris()) {
            for (final var s : m.getResource(f).listProperties().toList()) {
                if (s.getObject().isLiteral()) {
                    // Every 64- or 128-digit hex run in any literal of a fixity node is collected,
                    // in lower case, into one set that all files share.
                    final var h = HEX.matcher(s.getString());
                    while (h.find()) {
                        recorded.add(h.group(1).toLowerCase(Locale.ROOT));
                    }
                }
            }
        }
        // A collection passes once its PDI parts are present; there are no content files to
        // measure.
        if (r.collection) {
            return item("pdi", Section.OAIS, "pdi", Result.PASS, "pdi.ok-collection",
                List.of(), evidence, List.of());
        }
        // Each file's measured SHA-256 against the digests in the Fixity Information and those
        // recorded on the data object itself.
        final var dataObject = part(parts, "Content Data Object");
        final var mismatched = new ArrayList<String>();
        int matched = 0;
        if (dataObject != null) {
            for (final String d : fileIris(parts)) {
                final String file = r.filesByIri.get(d);
                // A measured digest exists only when the file has a location in the bag and a
                // sha256 manifest digested it.
                final String actual = file == null ? null : r.sha256.get(file);
                // Each file is checked against the shared digests plus any sha256 recorded on its
                // own data object.
                final var claimed = new LinkedHashSet<>(recorded);
                final Resource dr = m.getResource(d);
                for (final var h : dr.listProperties(m.createProperty("https://evvizo.info/am#sha256")).toList()) {
                    if (h.getObject().isLiteral()) {
                        claimed.add(h.getString().toLowerCase(Locale.ROOT).strip());
                    }
                }
                // A file with no measured digest or no claimed digest is skipped, neither matched
                // nor mismatched.
                if (actual == null || claimed.isEmpty()) {
                    continue;
                }
                // A match means the measured digest appears anywhere among the claimed ones.
                if (claimed.contains(actual)) {
                    matched++;
                } else {
                    mismatched.add(file + ": " + actual);
                }
            }
        }
        if (!mismatched.isEmpty()) {
            return item("pdi", Section.OAIS, "pdi", Result.FAIL,
                "pdi.fixity-mismatch", List.of(Integer.toString(mismatched.size())),
                evidence, shown(mismatched));
        }
        // For example, a bag with only a SHA-512 manifest measures no SHA-256, so matched stays
        // zero and the item warns.
        if (matched == 0) {
            // No recorded digest could be compared with a SHA-256 measured from the bag.
            return item("pdi", Section.OAIS, "pdi", Result.WARNING,
                "pdi.fixity-unchecked", List.of(), evidence, List.of());
        }
        // The pass details list the fixity parts recorded for the components of a composite.
        return item("pdi", Section.OAIS, "pdi", Result.PASS,
            "pdi.ok", List.of(Integer.toString(matched)), evidence,
            shown(partsFixity(parts)));
    }

    /** Declared-part fixity lines carried to the Fixity Information item's detail. */
    private static List<String> partsFixity(final List<AipParts.Part> parts) {
        final var out = new ArrayList<String>();
        for (final var p : parts) {
            // One line per component fixity part, with the part's note and its IRIs.
            if (p.name().equals("Fixity Information of a Data Object it is made of")) {
                out.add("Fixity Information " + p.note() + ": " + String.join(", ", p.iris()));
            }
        }
        return out;
    }

    // ---- the collection, and what it is still accountable for ----------------------------

    private static Item collection(final Read r, final Model m, final Resource aip,
        final List<AipParts.Part> parts, final Options options) throws IOException {
        final var problems = new ArrayList<String>();
        final var pdi = part(parts, "Preservation Description Information");
        final var description = part(parts, "Collection Description");
        final var overview = part(parts, "Overview Description");
        // Each missing part of the collection's own description adds a problem, and any problem
        // fails the item.
        if (pdi == null || pdi.missing()) {
            problems.add("its own Preservation Description Information is missing");
        }
        if (description == null || description.missing()) {
            problems.add("its Collection Description is missing");
        }
        if (overview == null || overview.missing()) {
            problems.add("its Overview Description is missing");
        }

        final var members = new TreeSet<String>();
        aip.listProperties(m.createProperty("https://evvizo.info/am#hasMemberAip"))
            .forEachRemaining(s -> {
                if (s.getObject().isURIResource()) {
                    members.add(s.getResource().getURI());
                }
            });
        final var listed = new TreeSet<String>();
        final var file = r.bag.text("oais-aic-members.txt", MAX_TAG);
        // A member's identifier is the first field of its line; the AIC's own line is skipped.
        file.ifPresent(t -> {
            for (final String line : t.split("\\r?\\n")) {
                final String first = line.split("\t", 2)[0].strip();
                // A member line begins with an IRI-like token made of a scheme, a colon and
                // non-space text; header, comment and AIC: lines do not count.
                if (first.matches("[a-zA-Z][a-zA-Z0-9+.-]*:\\S+") && !line.startsWith("AIC:")) {
                    listed.add(first);
                }
            }
        });
        // Without the members file, every member named only in aip.ttl is also a problem below.
        if (file.isEmpty()) {
            problems.add("oais-aic-members.txt is missing");
        }
        final var lines = new ArrayList<String>();
        // A member the archive holds is included; one named both in aip.ttl and in the members
        // file is referred to; anything else is a problem.
        int included = 0;
        int referred = 0;
        final var all = new TreeSet<String>(members);
        all.addAll(listed);
        // For example, a member named in both places but not held is referred to; one held and
        // named only in aip.ttl counts as included and also adds a problem.
        for (final var member : all) {
            final boolean inArchive = options.otherAips().contains(member);
            final boolean inTurtle = members.contains(member);
            final boolean inFile = listed.contains(member);
            if (inArchive) {
                included++;
                lines.add("included: " + member);
            } else if (inTurtle && inFile) {
                referred++;
                lines.add("referred to: " + member);
            } else {
                problems.add(member + (inTurtle ? " isn't in oais-aic-members.txt"
                    : " isn't a member in aip.ttl"));
            }
            // A member the archive holds must still be named in both places.
            if (inArchive && (!inTurtle || !inFile)) {
                problems.add(member + (inTurtle ? " isn't in oais-aic-members.txt"
                    : " isn't a member in aip.ttl"));
            }
        }
        // An empty union of both sources fails, however complete the rest is.
        if (all.isEmpty()) {
            problems.add("it has no member AIPs");
        }
        final var evidence = new ArrayList<>(evidence(pdi));
        evidence.addAll(evidence(description));
        if (file.isPresent()) {
            evidence.add("oais-aic-members.txt");
        }
        // Problems are listed before the member lines, so the reasons come first in the details.
        if (!problems.isEmpty()) {
            final var details = new ArrayList<>(problems);
            details.addAll(lines);
            return item("aic", Section.OAIS, "units-collections", Result.FAIL,
                "aic.fail", List.of(Integer.toString(problems.size())), evidence, shown(details));
        }
        return item("aic", Section.OAIS, "units-collections", Result.PASS,
            "aic.ok", List.of(Integer.toString(all.size()), Integer.toString(included),
                Integer.toString(referred)),
            evidence, shown(lines));
    }

    // ---- the short ones ------------------------------------------------------------------

    /**
     * A list of the things the package operates within, each named and defined well enough to use.
     */
    private static Item listed(final Model m, final Resource aip, final String id,
        final String conformance, final String property, final List<Resource> judged) {
        // What the package names, plus what it is judged against that it does not name itself.
        final var found = new ArrayList<Resource>();
        final var named = new LinkedHashSet<String>();
        aip.listProperties(m.createProperty(property)).forEachRemaining(s -> {
            if (s.getObject().isURIResource()) {
                found.add(s.getResource());
                named.add(s.getResource().getURI());
            }
        });
        for (final Resource j : judged) {
            final String iri = CompletenessProof.namedIri(j);
            // A judged resource with no named IRI is always added; one whose named IRI the package
            // already names is dropped as a duplicate.
            if (j.isURIResource() && (iri == null || named.add(iri))) {
                found.add(j);
            }
        }
        if (found.isEmpty()) {
            return item(id, Section.OAIS, conformance, Result.WARNING,
                id + ".none", List.of(), List.of(), List.of());
        }
        final var undefined = new ArrayList<String>();
        final var lines = new ArrayList<String>();
        for (final Resource r : found) {
            final String label = text(r, "http://www.w3.org/2000/01/rdf-schema#label");
            final String definition = text(r, "http://www.w3.org/2000/01/rdf-schema#comment");
            // Both an rdfs:label and an rdfs:comment are needed; a missing one makes the entry
            // undefined.
            if (label == null || definition == null) {
                undefined.add(r.getURI());
            } else {
                lines.add(label);
            }
        }
        // Labels sort ignoring case, and undefined entries come before them in the details.
        lines.sort(String.CASE_INSENSITIVE_ORDER);
        if (!undefined.isEmpty()) {
            final var details = new ArrayList<String>();
            undefined.forEach(u -> details.add("without its definition: " + u));
            details.addAll(lines);
            return item(id, Section.OAIS, conformance, Result.WARNING,
                id + ".undefined", List.of(Integer.toString(found.size()),
                    Integer.toString(undefined.size())),
                iris(found), shown(details));
        }
        return item(id, Section.OAIS, conformance, Result.PASS, id + ".ok",
            List.of(Integer.toString(found.size())), iris(found), shown(lines));
    }

    /**
     * The transformational information properties, each with a label and the Representation
     * Information it depends on; null when there are none.
     */
    private static Item properties(final Model m, final Resource aip) {
        final var found = new ArrayList<Resource>();
        aip.listProperties(m.createProperty(
            "http://ontology.oais.info/im/hasTransformationalInformationProperty"))
            .forEachRemaining(s -> {
                if (s.getObject().isURIResource()) {
                    found.add(s.getResource());
                }
            });
        if (found.isEmpty()) {
            return null;
        }
        final var lacking = new ArrayList<String>();
        final var lines = new ArrayList<String>();
        for (final Resource r : found) {
            final String label = text(r, "http://www.w3.org/2000/01/rdf-schema#label");
            final boolean dependsOn = r.hasProperty(m.createProperty(
                "http://ontology.oais.info/im/dependsOnRepresentationInformation"));
            // A missing label is reported before a missing dependency, so a property lacking both
            // reads "without its definition".
            if (label == null || !dependsOn) {
                lacking.add((label == null ? "without its definition" : "depending on no Representation Information")
                    + ": " + r.getURI());
            } else {
                lines.add(label);
            }
        }
        lines.sort(String.CASE_INSENSITIVE_ORDER);
        if (!lacking.isEmpty()) {
            final var details = new ArrayList<>(lacking);
            details.addAll(lines);
            return item("properties", Section.OAIS, "supplementary", Result.WARNING,
                "properties.incomplete", List.of(Integer.toString(found.size()),
                    Integer.toString(lacking.size())),
                iris(found), shown(details));
        }
        return item("properties", Section.OAIS, "supplementary", Result.PASS,
            "properties.ok", List.of(Integer.toString(found.size())), iris(found), shown(lines));
    }

    /** The property checks recorded on the transformations in the Provenance Information;
     *  null when there are none. */
    private static Item propertyChecks(final Model m, final Resource aip) {
        final var checks = new ArrayList<Resource>();
        final var transformations = new LinkedHashSet<Resource>();
        // The walk runs PDI, then Provenance, then the transformations recorded there; a set
        // removes transformations reached twice.
        for (final var pdi : aip.listProperties(
                m.createProperty("http://ontology.oais.info/im/hasPreservationDescriptiveInformation")).toList()) {
            if (!pdi.getObject().isResource()) {
                continue;
            }
            for (final var prov : pdi.getResource().listProperties(
                    m.createProperty("http://ontology.oais.info/im/hasProvenanceInformation")).toList()) {
                if (prov.getObject().isResource()) {
                    prov.getResource().listProperties(
                            m.createProperty("http://ontology.oais.info/im/recordsTransformation"))
                        .forEachRemaining(t -> {
                            if (t.getObject().isResource()) {
                                transformations.add(t.getResource());
                            }
                        });
                }
            }
        }
        for (final Resource t : transformations) {
            t.listProperties(m.createProperty("http://ontology.oais.info/im/hasPropertyCheck"))
                .forEachRemaining(s -> {
                    if (s.getObject().isResource()) {
                        checks.add(s.getResource());
                    }
                });
        }
        if (checks.isEmpty()) {
            return null;
        }
        final var flagged = new ArrayList<String>();
        final var lines = new ArrayList<String>();
        for (final Resource c : checks) {
            final String outcome = text(c, "http://ontology.oais.info/im/checkOutcome");
            final Resource property = c.getPropertyResourceValue(
                m.createProperty("http://ontology.oais.info/im/checksProperty"));
            // The name is the checked property's label, else the check's own; String.valueOf turns
            // a missing label into "null".
            final String name = property == null ? String.valueOf(label(c)) : String.valueOf(label(property));
            final String before = text(c, "https://evvizo.info/am#valueBefore");
            final String after = text(c, "https://evvizo.info/am#valueAfter");
            // A line reads like "Width: changed (10 -> 12)"; a side with no value shows "-", and
            // with neither side there is no bracket at all.
            final String line = name + ": " + (outcome == null ? "no outcome" : outcome)
                + (before == null && after == null ? ""
                    : " (" + (before == null ? "-" : before) + " -> " + (after == null ? "-" : after) + ")");
            // Only the exact outcome "preserved" is taken as fine; any other outcome, or none, is
            // flagged and sorts first.
            if ("preserved".equals(outcome)) {
                lines.add(line);
            } else {
                flagged.add(line);
            }
        }
        flagged.sort(String.CASE_INSENSITIVE_ORDER);
        lines.sort(String.CASE_INSENSITIVE_ORDER);
        final var details = new ArrayList<>(flagged);
        details.addAll(lines);
        return flagged.isEmpty()
            ? item("property-checks", Section.OAIS, "versions", Result.PASS,
                "property-checks.ok", List.of(Integer.toString(checks.size())), iris(checks), shown(details))
            : item("property-checks", Section.OAIS, "versions", Result.WARNING,
                "property-checks.flagged", List.of(Integer.toString(checks.size()),
                    Integer.toString(flagged.size())),
                iris(checks), shown(details));
    }

    /** The Submission Agreements in the model, sorted by label. */
    public static List<Resource> agreements(final Model m, final Resource aip) {
        final var out = new ArrayList<Resource>();
        m.listSubjectsWithProperty(RDF.type,
                m.createResource("https://evvizo.info/am#SubmissionAgreement"))
            .forEachRemaining(a -> {
                if (a.isURIResource()) {
                    out.add(a);
                }
            });
        // Sorted by label ignoring case; an unlabelled agreement sorts as the text "null".
        out.sort((a, b) -> String.valueOf(label(a)).compareToIgnoreCase(String.valueOf(label(b))));
        return out;
    }

    // ---- OAIS authenticity -----------------------------------------------------------------

    /** The kinds of event that happen to an AIP over its life. */
    public static final Set<String> EVENTS = Set.of(
        "http://www.w3.org/ns/prov#Activity",
        "https://www.ica.org/standards/RiC/ontology#Activity",
        "https://evvizo.info/am#HarvestRun",
        "https://evvizo.info/am#WorkflowStepEvent", "https://evvizo.info/am#Disposal",
        "http://ontology.oais.info/im/Transformation",
        "http://ontology.oais.info/im/NonReversibleTransformation",
        "http://ontology.oais.info/im/FormatIdentification",
        "http://ontology.oais.info/im/GapAnalysis",
        "http://ontology.oais.info/im/FixityCheck",
        "http://ontology.oais.info/im/DigestCalculation");
    /** The properties an event's date may be filed under, in the order they are tried. */
    public static final List<String> WHEN = List.of(
        "http://www.w3.org/ns/prov#endedAtTime", "http://www.w3.org/ns/prov#startedAtTime",
        "https://evvizo.info/am#harvestedOn", "https://evvizo.info/am#disposedOn",
        "http://ontology.oais.info/im/identifiedOn",
        "https://www.ica.org/standards/RiC/ontology#date",
        "https://evvizo.info/am#checkedOn", "http://purl.org/dc/elements/1.1/date");

    /** The kind of event in which the archive checked a fixity it received. */
    public static final String FIXITY_ON_RECEIPT = "https://evvizo.info/am#FixityOnReceipt";

    /** The events the declaration has filed, whatever their kind. */
    public static List<Resource> events(final Model m) {
        final var out = new ArrayList<Resource>();
        final var seen = new LinkedHashSet<Resource>();
        // Set.of has no set iteration order, so the final sort gives the order, and equal dates
        // keep whatever order the types were read in.
        for (final String type : EVENTS) {
            m.listSubjectsWithProperty(RDF.type, m.createResource(type))
                .forEachRemaining(e -> {
                    // seen keeps an event typed with two kinds from being listed twice.
                    if (e.isURIResource() && seen.add(e)) {
                        out.add(e);
                    }
                });
        }
        // Sorted by date as text; an undated event sorts as "null".
        out.sort((a, b) -> String.valueOf(when(a)).compareTo(String.valueOf(when(b))));
        return out;
    }

    /** The date an event is filed under, in whatever kind of claim holds it. */
    public static String when(final Resource e) {
        // The first non-blank literal wins, in the order WHEN lists the properties, so an end time
        // is preferred to a start time.
        for (final String p : WHEN) {
            final String t = text(e, p);
            if (t != null && !t.isBlank()) {
                return t;
            }
        }
        return null;
    }

    /**
     * Whether the fixity the archive checked on receipt was stated by the producer and matched,
     * or only computed by the archive; empty when no such event is recorded.
     */
    private static List<Item> fixityFromProducer(final Model m) {
        final List<Resource> events = m.listSubjectsWithProperty(
            RDF.type, m.createResource(FIXITY_ON_RECEIPT)).toList();
        if (events.isEmpty()) {
            return List.of();
        }
        final var producer = new TreeSet<String>();
        final var archiveOnly = new LinkedHashSet<String>();
        final var matchedFiles = new LinkedHashSet<String>();
        final var notMatched = new ArrayList<String>();
        final var lines = new ArrayList<String>();
        final var evidence = new ArrayList<String>();
        // Each event names its file by label, else its IRI, else "?", and adds a line only when it
        // has a label of its own.
        for (final Resource e : events) {
            final String source = text(e, "https://evvizo.info/am#fixitySource");
            final String sourceLabel = text(e, "https://evvizo.info/am#fixitySourceLabel");
            final String matched = text(e, "https://evvizo.info/am#matchedOnArrival");
            // The file the event is about: its label, else its IRI.
            final Resource used = e.getPropertyResourceValue(
                m.createProperty("http://www.w3.org/ns/prov#used"));
            final String file = used == null ? "?"
                : label(used) != null ? label(used)
                : used.isURIResource() ? used.getURI() : "?";
            // Evidence is capped at twenty event IRIs.
            if (e.isURIResource() && evidence.size() < SHOWN) {
                evidence.add(e.getURI());
            }
            if (label(e) != null) {
                lines.add(file + ": " + label(e));
            }
            // A digest stated by anyone but the archive:
            if (source != null && !"archive".equals(source)) {
                // Only the exact text "false" is a mismatch; any other value, or none, counts the
                // file as matched.
                if ("false".equals(matched)) {
                    notMatched.add(file + " (" + (sourceLabel == null ? source : sourceLabel) + ")");
                } else {
                    producer.add(sourceLabel == null ? source : sourceLabel);
                    matchedFiles.add(file);
                }
            } else {
                archiveOnly.add(file);
            }
        }
        // A file confirmed by a producer is not counted as checked by the archive alone.
        archiveOnly.removeAll(matchedFiles);
        final var out = new ArrayList<Item>();
        // Any mismatch warns, whatever else matched; matches alone pass, with the producers, the
        // matched count and the count checked by the archive alone.
        if (!notMatched.isEmpty()) {
            out.add(item("fixity-from-producer", Section.AUTHENTICITY, "authenticity",
                Result.WARNING, "fixity-from-producer.not-matched",
                List.of(String.join(", ", notMatched)), evidence, shown(lines)));
        } else if (!producer.isEmpty()) {
            out.add(item("fixity-from-producer", Section.AUTHENTICITY, "authenticity",
                Result.PASS,
                archiveOnly.isEmpty() ? "fixity-from-producer.matched"
                    : "fixity-from-producer.some",
                List.of(String.join(", ", producer),
                    Integer.toString(matchedFiles.size()),
                    Integer.toString(archiveOnly.size())),
                evidence, shown(lines)));
        } else {
            // No file carries a producer's confirmation; that is reported, not failed.
            out.add(item("fixity-from-producer", Section.AUTHENTICITY, "authenticity",
                Result.PASS, "fixity-from-producer.archive-only",
                List.of(Integer.toString(archiveOnly.size())), evidence, shown(lines)));
        }
        return out;
    }

    /** Whether what the bag claims about each event is consistent, then the PREMIS and METS
     *  records and the dissemination record, when there is one. */
    private static void authenticity(final Read r, final List<Item> items,
        final Options options) throws IOException {
        // Every model-based item needs a model and a root; the PREMIS, METS and dissemination
        // items below run in any case.
        if (r.model != null && r.aipResource != null) {
            final Model m = r.model;
            final List<Resource> events = events(m);
            Resource provenance = null;
            // The Provenance comes from the last PDI listed by IRI, even when that one has none.
            for (final var s : r.aipResource.listProperties(m.createProperty(
                "http://ontology.oais.info/im/hasPreservationDescriptiveInformation")).toList()) {
                if (s.getObject().isURIResource()) {
                    provenance = s.getResource().getPropertyResourceValue(
                        m.createProperty("http://ontology.oais.info/im/hasProvenanceInformation"));
                }
            }
            final var problems = new ArrayList<String>();
            // Each event must be dated, and not after the bag was made.
            final var bagged = date(r.info.get("Bagging-Date"));
            final var lines = new ArrayList<String>();
            for (final Resource e : events) {
                final var when = when(e);
                // Each event line gives the date, or "?", then the label, the general description,
                // or the IRI's local name.
                lines.add((when == null ? "?" : when) + "  "
                    + (label(e) != null ? label(e) : text(e,
                    "https://www.ica.org/standards/RiC/ontology#generalDescription") != null
                    ? text(e, "https://www.ica.org/standards/RiC/ontology#generalDescription")
                    : Vocabulary.localName(e.getURI())));
                if (when == null) {
                    problems.add("no date: " + e.getURI());
                } else {
                    final LocalDate d = date(when);
                    if (d == null) {
                        problems.add("not a date (" + when + "): " + e.getURI());
                    } else if (bagged != null && d.isAfter(bagged.plusDays(1))) {
                        problems.add("after the bag was made (" + when + "): " + e.getURI());
                    }
                }
            }
            final var evidence = new ArrayList<String>();
            if (provenance != null && provenance.isURIResource()) {
                evidence.add(provenance.getURI());
            }
            // Evidence holds the Provenance node, the first twenty events and the authenticity tag
            // file when there is one.
            events.stream().limit(SHOWN).forEach(e -> evidence.add(e.getURI()));
            if (r.bag.has("oais-authenticity.txt")) {
                evidence.add("oais-authenticity.txt");
            }
            // No Provenance fails before anything else is weighed; date problems come next, then
            // the absence of any event.
            if (provenance == null) {
                items.add(item("authenticity-evidence", Section.AUTHENTICITY, "authenticity",
                    Result.FAIL, "authenticity-evidence.no-provenance", List.of(), evidence, List.of()));
            } else if (!problems.isEmpty()) {
                final var details = new ArrayList<>(problems);
                details.addAll(lines);
                items.add(item("authenticity-evidence", Section.AUTHENTICITY, "authenticity",
                    Result.WARNING, "authenticity-evidence.inconsistent",
                    List.of(Integer.toString(problems.size())), evidence, shown(details)));
            } else if (events.isEmpty() && !r.bag.has("oais-authenticity.txt")) {
                items.add(item("authenticity-evidence", Section.AUTHENTICITY, "authenticity",
                    Result.WARNING, "authenticity-evidence.no-events", List.of(), evidence, List.of()));
            } else {
                items.add(item("authenticity-evidence", Section.AUTHENTICITY, "authenticity",
                    Result.PASS, "authenticity-evidence.ok",
                    List.of(Integer.toString(events.size())), evidence, shown(lines)));
            }
            // Virus checks that skipped a file for its size.
            final var notChecked = new ArrayList<Resource>();
            // Only outcomes containing "too large to scan" are reported; virus-check events with
            // any other outcome add no item.
            for (final var e : m.listSubjectsWithProperty(RDF.type,
                    m.createResource("https://evvizo.info/am#VirusCheckEvent")).toList()) {
                final String outcome = text(e, "https://evvizo.info/am#virusCheckOutcome");
                if (outcome != null && outcome.contains("too large to scan")) {
                    notChecked.add(e);
                }
            }
            if (!notChecked.isEmpty()) {
                final var said = new ArrayList<String>();
                // An event without a label is named by its IRI, else "?".
                notChecked.forEach(e -> said.add(label(e) != null ? label(e)
                    : e.isURIResource() ? e.getURI() : "?"));
                items.add(item("virus-checks", Section.AUTHENTICITY, "authenticity",
                    Result.WARNING, "virus-checks.too-large",
                    List.of(Integer.toString(notChecked.size())),
                    notChecked.stream().filter(RDFNode::isURIResource)
                        .map(Resource::getURI).limit(SHOWN).toList(),
                    shown(said)));
            }
            // Adds nothing when no fixity-on-receipt event is recorded.
            items.addAll(fixityFromProducer(m));
        }
        items.add(premis(r));
        items.add(mets(r));

        final Dissemination d = options.dissemination();
        if (d == null) {
            // Nothing to trace the bag against.
            items.add(item("dissemination", Section.AUTHENTICITY, "traceable",
                Result.PASS, "dissemination.none", List.of(), List.of(), List.of()));
            return;
        }
        final var problems = new ArrayList<String>();
        // The bag's own SHA-256, when it was given as a file.
        final Path source = r.bag.source();
        String actual = null;
        if (Files.isRegularFile(source)) {
            try (var in = Files.newInputStream(source)) {
                actual = BagFiles.digest(in, "sha256").hex();
            }
        }
        if (actual == null) {
            // It may not have been compared at all, and it must not read as if it were.
            problems.add("the bag is a folder, not the file that was sent,"
                + " so its SHA-256 can't be compared");
        } else if (d.sha256() == null || !actual.equalsIgnoreCase(d.sha256().strip())) {
            problems.add("the bag's SHA-256 is " + actual + ", the record's " + d.sha256());
        }
        // A negative byte count in the record means it is unknown, and the size is not compared.
        if (d.bytes() >= 0 && Files.isRegularFile(source)
            && Files.size(source) != d.bytes()) {
            problems.add("the bag is " + Files.size(source)
                + " bytes, the record says " + d.bytes());
        }
        // The identifiers are compared only when both are known.
        if (d.aip() != null && r.aip != null && !d.aip().equals(r.aip)) {
            problems.add("the record is of " + d.aip() + ", the bag of " + r.aip);
        }
        // When the bag's digest could not be measured the item is a WARNING even if other problems
        // exist; otherwise any problem fails it, and a pass always has a non-null record digest.
        items.add(problems.isEmpty()
            ? item("dissemination", Section.AUTHENTICITY, "traceable", Result.PASS,
                "dissemination.ok", List.of(d.sha256(), d.when() == null ? "-" : d.when()),
                List.of(d.source()), List.of())
            : item("dissemination", Section.AUTHENTICITY, "traceable",
                actual == null ? Result.WARNING : Result.FAIL, "dissemination.fail",
                List.of(Integer.toString(problems.size())), List.of(d.source()), problems));
    }

    /** The record beside a bag file: {@code <name>.dissemination.json}, else {@code <name>.sha256};
     *  null for a folder or when there is neither. */
    public static Dissemination disseminationBeside(final Path bagFile) {
        // A folder has no file to sit beside, and a path with no file name has nothing to build a
        // sidecar name from.
        if (bagFile == null || bagFile.getFileName() == null || Files.isDirectory(bagFile)) {
            return null;
        }
        final Path json = bagFile.resolveSibling(bagFile.getFileName() + ".dissemination.json");
        final Path sum = bagFile.resolveSibling(bagFile.getFileName() + ".sha256");
        try {
            // The JSON record is preferred; it must be a regular file, not a link, and under a
            // million bytes.
            if (Files.isRegularFile(json) && !Files.isSymbolicLink(json)
                && Files.size(json) < 1_000_000) {
                final JsonNode n = new ObjectMapper().readTree(
                    Files.readString(json, StandardCharsets.UTF_8));
                return new Dissemination(json.getFileName().toString(), textOf(n, "aip"),
                    textOf(n, "sha256"),
                    n.has("bytes") ? n.get("bytes").asLong(-1) : -1L,
                    textOf(n, "when"));
            }
            // A checksum file: its first token is the digest.
            if (!Files.isRegularFile(sum) || Files.isSymbolicLink(sum) || Files.size(sum) >= 10_000) {
                return null;
            }
            // For example, a file holding a digest, two spaces and the bag's name yields just the
            // digest.
            final String first = Files.readString(sum, StandardCharsets.UTF_8).strip().split("\\s+")[0];
            return new Dissemination(sum.getFileName().toString(), null, first, -1L, null);
        } catch (final IOException | RuntimeException e) {
            // An unreadable record is a named finding, not a reason to forget the bag.
            return new Dissemination(json.getFileName().toString(), null, null, -1L, null);
        }
    }

    /** The record beside {@code bagFile}, or — when there is none — a {@code *.dissemination.json}
     *  in the same folder whose {@code aip} is this package, preferring one whose digest matches
     *  the bag file. Only the first 500 entries of the folder are looked at. */
    public static Dissemination disseminationFor(final Path bagFile, final String aip) {
        final Dissemination d = disseminationBeside(bagFile);
        // A sidecar beside the bag always wins; a folder, an unknown AIP or a path with no parent
        // stops the search.
        if (d != null || aip == null || bagFile == null || bagFile.getParent() == null
            || !Files.isRegularFile(bagFile)) {
            return d;
        }
        // Collect every record naming this package, then prefer the one matching the bag's digest.
        final List<Dissemination> found = new ArrayList<>();
        try (var s = Files.newDirectoryStream(
                bagFile.getParent(), "*.dissemination.json")) {
            int seen = 0;
            for (final Path p : s) {
                // At most 500 matches of the glob are examined, in whatever order the directory
                // gives them.
                if (++seen > 500) {
                    break;
                }
                if (!Files.isRegularFile(p) || Files.isSymbolicLink(p)
                    || Files.size(p) > 1_000_000) {
                    continue;
                }
                final JsonNode n;
                try {
                    n = new ObjectMapper().readTree(Files.readString(p, StandardCharsets.UTF_8));
                } catch (final IOException | RuntimeException e) {
                    // A malformed record is passed over; the others are still looked at.
                    continue;
                }
                // Only records whose aip field equals the package identifier exactly are kept.
                if (aip.equals(textOf(n, "aip"))) {
                    found.add(new Dissemination(p.getFileName().toString(), aip,
                        textOf(n, "sha256"),
                        n.has("bytes") ? n.get("bytes").asLong(-1) : -1L,
                        textOf(n, "when")));
                }
            }
        } catch (final IOException | RuntimeException e) {
            return null;
        }
        if (found.isEmpty()) {
            return null;
        }
        // The bag is hashed once, and the first record whose digest matches, ignoring case, is
        // returned.
        try (var in = Files.newInputStream(bagFile)) {
            final String sha = BagFiles.digest(in, "sha256").hex();
            for (final Dissemination f : found) {
                if (sha.equalsIgnoreCase(f.sha256())) {
                    return f;
                }
            }
        } catch (final IOException e) {
            // The bag cannot be read: fall back to the first record naming this package.
        }
        // With no matching digest, the first record found in directory order is returned.
        return found.get(0);
    }

    private static String textOf(final JsonNode n, final String field) {
        // A JSON null gives null, as does a missing field; a number gives its text.
        return n.hasNonNull(field) ? n.get(field).asText() : null;
    }

    /** The date part of an ISO 8601 date or datetime, or null. */
    private static LocalDate date(final String text) {
        // Only the first ten characters are parsed, so the time and zone of a datetime are
        // ignored; a shorter or unparsable text gives null.
        if (text == null || text.length() < 10) {
            return null;
        }
        try {
            return LocalDate.parse(text.substring(0, 10));
        } catch (final DateTimeParseException e) {
            return null;
        }
    }

    /** The PREMIS provenance record, if the bag has one: its events listed, or a warning when it
     *  cannot be read. */
    private static Item premis(final Read r) {
        if (!r.bag.has("metadata/provenance.premis.xml")) {
            return item("provenance-premis", Section.AUTHENTICITY, "authenticity",
                Result.PASS, "provenance-premis.none", List.of(), List.of(), List.of());
        }
        try {
            // Read under the same cap as the Turtle; a reading failure or an
            // IllegalArgumentException becomes a WARNING, not a FAIL.
            final var p = PremisEvents.read(r.bag.read("metadata/provenance.premis.xml", MAX_TURTLE));
            final var lines = new ArrayList<String>();
            for (final var e : p.events()) {
                lines.add((e.when() == null ? "?" : e.when()) + "  " + e.type()
                    + (e.outcome() == null ? "" : " (" + e.outcome() + ")")
                    + (e.detail() == null ? "" : ": " + e.detail()));
            }
            return item("provenance-premis", Section.AUTHENTICITY, "authenticity",
                Result.PASS, "provenance-premis.ok",
                List.of(Integer.toString(p.events().size()), Integer.toString(p.agents())),
                List.of("metadata/provenance.premis.xml"), shown(lines));
        } catch (final IOException | IllegalArgumentException e) {
            return item("provenance-premis", Section.AUTHENTICITY, "authenticity",
                Result.WARNING, "provenance-premis.unreadable",
                List.of(String.valueOf(e.getMessage())), List.of("metadata/provenance.premis.xml"), List.of());
        }
    }

    /** The METS file, if the bag has one, checked against the files and digests the bag holds. */
    private static Item mets(final Read r) {
        if (!r.bag.has("metadata/mets.xml")) {
            return item("mets", Section.AUTHENTICITY, "authenticity",
                Result.PASS, "mets.none", List.of(), List.of(), List.of());
        }
        try {
            // 256L << 20 is 268,435,456 bytes, the cap on the METS file.
            final var m = MetsDocument.read(r.bag.read("metadata/mets.xml", 256L << 20));
            // The SHA-256 digests the manifests record, payload and tag files alike.
            final Map<String, String> digests = new LinkedHashMap<>();
            // Payload and tag digests merge into one map, so METS can be checked against either
            // kind of file.
            digests.putAll(r.manifests.getOrDefault("sha256", Map.of()));
            digests.putAll(r.tagManifests.getOrDefault("sha256", Map.of()));
            final Set<String> fetched = new HashSet<>();
            r.fetch.forEach(f -> fetched.add(f.path()));
            // A file counts as present when the bag has it or fetch.txt lists it.
            final var problems = m.problems("", digests, "sha256",
                p -> r.bag.has(p) || fetched.contains(p));
            if (!problems.isEmpty()) {
                return item("mets", Section.AUTHENTICITY, "authenticity",
                    Result.WARNING, "mets.invalid",
                    List.of(Integer.toString(problems.size())), List.of("metadata/mets.xml"),
                    shown(problems));
            }
            return item("mets", Section.AUTHENTICITY, "authenticity",
                Result.PASS, "mets.ok",
                List.of(Integer.toString(m.files().size()), Integer.toString(m.eventCount())),
                List.of("metadata/mets.xml"), List.of());
        } catch (final IOException | IllegalArgumentException e) {
            return item("mets", Section.AUTHENTICITY, "authenticity", Result.WARNING,
                "mets.unreadable", List.of(String.valueOf(e.getMessage())),
                List.of("metadata/mets.xml"), List.of());
        }
    }

    // ---- helpers -------------------------------------------------------------------------

    private static Item item(final String id, final Section section, final String conformance,
        final Result result, final String why, final List<String> args,
        final List<String> evidence, final List<String> details) {
        // Lists are copied so an Item cannot change afterwards; List.copyOf rejects null elements,
        // so no list passed in may hold one.
        return new Item(id, section, conformance, result, why,
            List.copyOf(args), List.copyOf(evidence), List.copyOf(details));
    }

    /** The files an AIP's content is made of: its parts when composite, else its data object. */
    private static List<String> fileIris(final List<AipParts.Part> parts) {
        // A composite's component files take the place of its single data object.
        final var made = part(parts, "Data Objects it is made of");
        if (made != null) {
            return made.iris();
        }
        final var dataObject = part(parts, "Content Data Object");
        return dataObject == null ? List.of() : dataObject.iris();
    }

    private static AipParts.Part part(final List<AipParts.Part> parts, final String prefix) {
        // The first part in list order whose name starts with the prefix wins, so a longer name
        // beginning with the same words is found if it comes first.
        for (final var p : parts) {
            if (p.name().startsWith(prefix)) {
                return p;
            }
        }
        return null;
    }

    private static List<String> evidence(final AipParts.Part p) {
        if (p == null) {
            return List.of();
        }
        // The part's IRIs come first, then its files.
        final var out = new ArrayList<String>(p.iris());
        out.addAll(p.files());
        return out;
    }

    private static List<String> shown(final List<String> lines) {
        // Twenty lines or fewer pass unchanged; 25 lines give the first 20 and "... 5 more".
        if (lines.size() <= SHOWN) {
            return List.copyOf(lines);
        }
        final var out = new ArrayList<>(lines.subList(0, SHOWN));
        out.add("... " + (lines.size() - SHOWN) + " more");
        return out;
    }

    private static List<String> iris(final Collection<Resource> rs) {
        // Blank nodes are dropped and repeated IRIs kept once, in first-seen order.
        return rs.stream().filter(RDFNode::isURIResource)
            .map(Resource::getURI).distinct().toList();
    }

    private static List<String> labels(final Collection<Resource> rs) {
        // An unlabelled resource shows as the text "null".
        return rs.stream().map(r -> String.valueOf(label(r))).toList();
    }

    /** A name a reader will recognise, or null; never an identifier pretending to be one. */
    public static String label(final Resource r) {
        // The properties are tried in order, and the first non-blank text wins; the IRI is never
        // used.
        for (final String p : List.of(
            "http://www.w3.org/2000/01/rdf-schema#label",
            "https://www.ica.org/standards/RiC/ontology#title",
            "https://www.ica.org/standards/RiC/ontology#name",
            "http://purl.org/dc/elements/1.1/title",
            "http://www.w3.org/2004/02/skos/core#prefLabel")) {
            final String t = text(r, p);
            if (t != null && !t.isBlank()) {
                return t;
            }
        }
        return null;
    }

    /** The first untagged or English literal, else the first in any other language, else null. */
    public static String text(final Resource r, final String p) {
        String any = null;
        for (final var s : r.listProperties(r.getModel().createProperty(p)).toList()) {
            if (!s.getObject().isLiteral()) {
                continue;
            }
            final String lang = s.getLiteral().getLanguage();
            // An untagged or English-tagged literal returns at once; otherwise the first literal
            // in another language is kept as the fallback.
            if (lang.isEmpty() || lang.startsWith("en")) {
                return s.getString();
            }
            if (any == null) {
                any = s.getString();
            }
        }
        return any;
    }

    /** The items of a report that pass a filter. */
    public static List<Item> only(final Report report, final Predicate<Item> keep) {
        // Keeps the report's order, so filtering one section gives its items in the order they
        // were checked.
        return report.items().stream().filter(keep).toList();
    }
}
