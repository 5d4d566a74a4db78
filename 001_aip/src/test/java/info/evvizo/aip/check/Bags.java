/*
 * Test helpers that build variants of the sample bag and run the checklist on them. A test usually
 * copies the sample into a fresh directory, edits a file, and then either rebags so digests and
 * Payload-Oxum agree again or leaves the mismatch in place. It can then zip the bag, check it, and
 * read single items by id. Walks are sorted and relative paths use forward slashes, so manifest
 * lines and zip entries come out the same on every platform.
 */
package info.evvizo.aip.check;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import info.evvizo.aip.bagit.BagFiles;
import info.evvizo.aip.bagit.ExpansionLimits;

final class Bags {

    static final Path SAMPLE = Path.of("sample/hello-aip");

    private Bags() {
    }

    /** A copy of the sample bag in dir/name. */
    static Path copy(final Path dir, final String name) throws IOException {
        final Path to = dir.resolve(name);
        for (final Path p : files(SAMPLE)) {
            // Parent folders are created first because Files.copy does not make them, and
            // Files.copy fails on an existing target, so name must be new under dir.
            Files.createDirectories(to.resolve(rel(SAMPLE, p)).getParent());
            Files.copy(p, to.resolve(rel(SAMPLE, p)));
        }
        return to;
    }

    /** Replace a text in a file of the bag. */
    static void edit(final Path bag, final String file, final String from, final String to)
        throws IOException {
        final String text = Files.readString(bag.resolve(file));
        // Failing here stops a test from passing on a bag its edit never changed; replace changes
        // every occurrence, not only the first.
        if (!text.contains(from)) {
            throw new IllegalArgumentException(from);
        }
        Files.writeString(bag.resolve(file), text.replace(from, to));
    }

    /** Make Payload-Oxum, manifest-sha256.txt and tagmanifest-sha256.txt agree with the files. */
    static Path rebag(final Path bag) throws IOException {
        // Payload-Oxum is total payload bytes, a dot, then the file count, so payload files of 10
        // and 5 bytes give "15.2".
        long octets = 0;
        final var manifest = new StringBuilder();
        final List<Path> data = files(bag.resolve("data"));
        for (final Path p : data) {
            octets += Files.size(p);
            manifest.append(sha256(p)).append("  ").append(rel(bag, p)).append('\n');
        }
        Files.writeString(bag.resolve("manifest-sha256.txt"), manifest);
        // In this regex ".*" stops at the line end, so only the value of that line is replaced; a
        // bag-info.txt without the line is written back unchanged.
        Files.writeString(bag.resolve("bag-info.txt"), Files.readString(bag.resolve("bag-info.txt"))
            .replaceAll("Payload-Oxum: .*", "Payload-Oxum: " + octets + "." + data.size()));
        // Built after the manifest and bag-info.txt are rewritten, so their new digests are the
        // ones listed; payload files and the tag manifest itself are left out.
        final var tags = new StringBuilder();
        for (final Path p : files(bag)) {
            final String r = rel(bag, p);
            if (!r.startsWith("data/") && !r.startsWith("tagmanifest-")) {
                tags.append(sha256(p)).append("  ").append(r).append('\n');
            }
        }
        Files.writeString(bag.resolve("tagmanifest-sha256.txt"), tags);
        return bag;
    }

    /** Zip a bag under a top folder (or none when prefix is ""), with extra entries name, text. */
    static Path zip(final Path bag, final Path zip, final String prefix, final String... extra)
        throws IOException {
        try (var z = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (final Path p : files(bag)) {
                // The prefix is put in front as it stands, so a top folder needs its trailing
                // slash, as in "bag/".
                z.putNextEntry(new ZipEntry(prefix + rel(bag, p)));
                Files.copy(p, z);
            }
            // extra is read as name, text pairs; an odd count fails with an index error on the
            // last name.
            for (int i = 0; i < extra.length; i += 2) {
                z.putNextEntry(new ZipEntry(extra[i]));
                z.write(extra[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    static AipChecklist.Report check(final Path bag) throws IOException {
        // Runs the checklist with the default expansion limits and options made from "test", an
        // empty set and disseminationBeside for this bag.
        return AipChecklist.check(bag, ExpansionLimits.DEFAULT,
            new AipChecklist.Options("test", Set.of(), AipChecklist.disseminationBeside(bag)));
    }

    static AipChecklist.Item item(final AipChecklist.Report r, final String id) {
        // The first item with the id wins, and a missing id throws NoSuchElementException, which
        // fails the test.
        return r.items().stream().filter(i -> i.id().equals(id)).findFirst().orElseThrow();
    }

    /** An item as "why [args]". */
    static String said(final AipChecklist.Report r, final String id) {
        final var i = item(r, id);
        return i.why() + " " + i.args();
    }

    static String sha256(final Path p) throws IOException {
        try (InputStream in = Files.newInputStream(p)) {
            return BagFiles.digest(in, "sha256").hex();
        }
    }

    private static List<Path> files(final Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // Only regular files are kept, and sorting gives a fixed order for manifests, copies
            // and zip entries.
            return s.filter(Files::isRegularFile).sorted().toList();
        }
    }

    private static String rel(final Path base, final Path p) {
        // Backslashes become slashes, so paths on Windows match the form that manifests and zip
        // entries use.
        return base.relativize(p).toString().replace('\\', '/');
    }
}
