/*
 * Tests the AIP checklist on a sample bag and on edited copies or zips of it in a temporary
 * folder: each test changes one thing, runs the check and compares the verdict, details, or the
 * reason code and argument list of chosen items with expected strings. It also covers the HTML,
 * JSON and PDF reports, the English and German message bundles, the command's exit codes and
 * report files, opening bags with expansion limits and unsafe entry names, and readers shared with
 * the viewer for RDF descriptions, dissemination records, vocabulary names and BagIt tag files.
 * The expected strings depend on the sample's exact contents.
 */
package info.evvizo.aip.check;

import static info.evvizo.aip.check.Bags.check;
import static info.evvizo.aip.check.Bags.copy;
import static info.evvizo.aip.check.Bags.edit;
import static info.evvizo.aip.check.Bags.item;
import static info.evvizo.aip.check.Bags.rebag;
import static info.evvizo.aip.check.Bags.said;
import static info.evvizo.aip.check.Bags.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import info.evvizo.aip.bagit.Bag;
import info.evvizo.aip.bagit.ExpansionLimits;

class AipChecklistTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so copies, zips and records
     * never touch the sample.
     */
    @TempDir
    Path dir;

    /**
     * The exact items of the sample in report order, each as all() formats it; adding, removing or
     * reordering a check changes this list. In the Payload-Oxum item, 2340.2 means 2340 bytes in 2
     * payload files, as declared and as counted.
     */
    private static final List<String> COMPLETE = List.of("bagit-txt.ok [1.0]", "safe-paths.ok []",
        "payload-manifest.ok [2, manifest-sha256.txt]", "tag-manifest.ok [6]",
        "payload-oxum.ok [2340.2, 2340.2]", "no-extra-files.ok []", "fetch.none []",
        "content-information.ok [1, 1]", "repinfo-network.ok [1]", "repinfo-loops.ok []",
        "repinfo-sources.ok [1, 0]", "validation.some [1, 0, 0, 1]",
        "sensitivePatterns.none [1, 0, 0]", "pdi.ok [1]", "packaging.ok []",
        "package-description.unit []", "communities.ok [1]", "objectives.ok [1]",
        "agreements.ok [1]", "authenticity-evidence.ok [1]", "provenance-premis.ok [1, 1]",
        "mets.ok [1, 1]", "dissemination.none []");

    /**
     * List.toString brackets the arguments and separates them with a comma and a space, so an item
     * with reason pdi.ok and argument 1 becomes "pdi.ok [1]".
     */
    private static List<String> all(final AipChecklist.Report r) {
        return r.items().stream().map(i -> i.why() + " " + i.args()).toList();
    }

    @Test
    void sampleFolderAndItsZipsAreComplete() throws IOException {
        final var folder = check(Bags.SAMPLE);
        assertEquals(COMPLETE, all(folder));
        assertEquals(AipChecklist.Verdict.COMPLETE, folder.verdict());
        assertEquals("https://archive.example.org/aip/1/aip", folder.aip());
        assertEquals("Hello AIP", folder.label());
        // The first four recorded parts must appear in this order.
        assertEquals(List.of("Content Information", "Content Data Object",
            "Bits of the Content Data Object", "Representation Information"),
            folder.recorded().present().subList(0, 4));
        // Under a top folder, and at the zip's top.
        for (final String prefix : List.of("hello-aip/", "")) {
            final var z = check(zip(Bags.SAMPLE, dir.resolve("hello-" + prefix.length() + ".zip"),
                prefix));
            assertEquals(COMPLETE, all(z));
            assertEquals("hello-" + prefix.length(), z.bag());
        }
    }

    /**
     * For English and German the JSON items match the report's items one to one and in order, and
     * each item's title appears in both the HTML and the text extracted from the PDF.
     */
    @Test
    void reportAsHtmlJsonAndPdfShowTheSameItems() throws IOException {
        final var report = check(Bags.SAMPLE);
        for (final Locale l : List.of(Locale.ENGLISH, Locale.GERMAN)) {
            final var text = new ChecklistText(l);
            final String html = ChecklistReport.html(report, text);
            final var json = new com.fasterxml.jackson.databind.ObjectMapper()
                .readTree(ChecklistReport.json(report, text));
            final String pdf;
            try (var doc = org.apache.pdfbox.Loader.loadPDF(ChecklistReport.pdf(report, text))) {
                pdf = new org.apache.pdfbox.text.PDFTextStripper().getText(doc);
            }
            assertEquals("COMPLETE", json.get("verdict").asText());
            assertEquals(report.items().size(), json.get("items").size());
            for (int n = 0; n < report.items().size(); n++) {
                final var i = report.items().get(n);
                assertEquals(i.id(), json.get("items").get(n).get("id").asText());
                assertEquals(text.why(i), json.get("items").get(n).get("text").asText());
                assertTrue(html.contains(text.title(i)), i.id());
                assertTrue(pdf.contains(text.title(i)), i.id());
            }
            assertTrue(html.contains("<h1>" + text.verdict(report.verdict()) + "</h1>"));
            assertFalse(html.contains("<script") || html.contains("http://www.w3"));
        }
        assertTrue(ChecklistReport.html(report, new ChecklistText(Locale.GERMAN))
            .contains("Vollständig"));
    }

    @Test
    void everyReasonHasASentenceInEnglishAndGerman() throws IOException {
        final var en = new Properties();
        final var de = new Properties();
        en.load(new InputStreamReader(getClass().getResourceAsStream("checklist_en.properties"),
            StandardCharsets.UTF_8));
        de.load(new InputStreamReader(getClass().getResourceAsStream("checklist_de.properties"),
            StandardCharsets.UTF_8));
        // Both bundles must have the same keys, so a sentence added in only one language fails
        // here.
        assertEquals(en.keySet(), de.keySet());
        // Every reason the checklist writes as a literal, and those built from an id.
        final String code = Files.readString(Path.of(
            "src/main/java/info/evvizo/aip/check/AipChecklist.java"));
        // Picks every string literal in the checklist's source shaped like word.word, e.g.
        // "pdi.missing"; digits cannot match, so "manifest-sha256.txt" is never picked up.
        final var m = Pattern.compile("\"([a-zA-Z-]+\\.[a-z-]+)\"").matcher(code);
        // Reasons composed at run time from an item id are not literals, so they are listed here
        // by hand.
        final var whys = new TreeSet<String>(List.of("communities.none",
            "communities.undefined", "communities.ok", "objectives.none", "objectives.undefined",
            "objectives.ok"));
        while (m.find()) {
            // Drops file names such as "aip.ttl" and any literal starting with rdf.
            if (!m.group(1).matches(".*\\.(txt|ttl|xml|json|sha256)|rdf.*")) {
                whys.add(m.group(1));
            }
        }
        for (final String w : whys) {
            for (final var bundle : List.of(en, de)) {
                final String pattern = bundle.getProperty("why." + w);
                // Once doubled quotes are removed, any single quote left fails, since
                // MessageFormat would take it as the start of quoted text and stop its
                // placeholders from being replaced.
                assertTrue(pattern != null && !pattern.replace("''", "").contains("'"), w);
                // A malformed pattern makes MessageFormat throw; four arguments cover placeholders
                // 0 to 3.
                new MessageFormat(pattern).format(new Object[] {"1", "2", "3", "4"});
            }
        }
        // A language without a bundle gets English; an unknown code its code and arguments.
        final var fr = new ChecklistText(Locale.FRENCH);
        assertEquals("Complete", fr.verdict(AipChecklist.Verdict.COMPLETE));
        assertEquals("x.y 1, 2", fr.why(new AipChecklist.Item("x", AipChecklist.Section.OAIS, null,
            AipChecklist.Result.PASS, "x.y", List.of("1", "2"), List.of(), List.of())));
    }

    @Test
    void commandExitsWithTheWorstVerdictAndWritesTheReports() throws IOException {
        // The payload file changes while the manifests stay as they were, so this copy is not
        // valid.
        final Path changed = copy(dir, "changed");
        Files.writeString(changed.resolve("data/files/hello.txt"), "Hello, changed.\n");
        // After renaming the digest property and altering the digest in the comment, the copy is
        // rebagged, so its manifests match and only the missing recorded digest remains, as a
        // warning.
        final Path unrecorded = rebag(copy(dir, "unrecorded"));
        edit(unrecorded, "data/aip.ttl", "am:sha256", "am:note");
        edit(unrecorded, "data/aip.ttl", "comment \"sha256 568c", "comment \"sha256 x568c");
        rebag(unrecorded);
        final var out = new ByteArrayOutputStream();
        final var err = new ByteArrayOutputStream();
        // With -o the three reports are written as <bag>-checklist.<ext>; each must exceed 1000
        // bytes.
        assertEquals(0, run(out, err, "-o", dir.resolve("out").toString(), Bags.SAMPLE.toString()));
        assertTrue(out.toString(StandardCharsets.UTF_8).startsWith("hello-aip: Complete\n"));
        for (final String ext : List.of("html", "json", "pdf")) {
            assertTrue(Files.size(dir.resolve("out/hello-aip-checklist." + ext)) > 1000, ext);
        }
        // Exit code 1 for warnings only, 0 for complete.
        assertEquals(1, run(out, err, unrecorded.toString()));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains(
            "[warning] Preservation Description Information: No recorded digest"));
        // With one complete and one not valid bag the worst verdict sets the exit code, 2.
        assertEquals(2, run(out, err, Bags.SAMPLE.toString(), changed.toString()));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("changed: data/files/hello.txt"));
        // An unreadable path and no argument at all also exit with 2, the path named on the error
        // stream.
        assertEquals(2, run(out, err, dir.resolve("nothing.zip").toString()));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("nothing.zip"));
        assertEquals(2, run(out, err));
    }

    private static int run(final ByteArrayOutputStream out, final ByteArrayOutputStream err,
        final String... args) {
        // Only out is reset, so err gathers all error output of the test and the check after the
        // call collects everything written so far.
        out.reset();
        return Check.run(List.of(args), Locale.ENGLISH, new PrintStream(out, true, StandardCharsets.UTF_8),
            new PrintStream(err, true, StandardCharsets.UTF_8));
    }

    @Test
    void unsafeNamesAreRefusedAndEntriesBesideTheBagWarn() throws IOException {
        // The zip holds the sample under hello-aip/ plus entries whose names leave the bag,
        // contain a backslash, or lie beside the top folder.
        final Path z = zip(Bags.SAMPLE, dir.resolve("evil.zip"), "hello-aip/", "../x", "evil",
            "hello-aip/data/a\\b", "x", "README.txt", "read me");
        try (Bag bag = Bag.open(z, ExpansionLimits.DEFAULT)) {
            // Unsafe names are never opened as bag files, so has is false for each.
            assertFalse(bag.has("../x") || bag.has("x") || bag.has("data/a\\b"));
            // Only README.txt is reported as lying beside the bag.
            assertEquals(List.of("README.txt"), bag.outside());
            assertEquals("evil", bag.name());
            assertEquals("Hello, archive.\n", bag.text("data/files/hello.txt", 100).orElseThrow());
            // The limit is a byte count: hello.txt is 16 bytes ("Hello, archive.\n"), so 100
            // succeeds and 15 throws; a missing file throws too.
            assertThrows(IOException.class, () -> bag.read("data/files/hello.txt", 15));
            assertThrows(IOException.class, () -> bag.read("data/none", 15));
        }
        final var r = check(z);
        // Unsafe entries are listed with their reason in parentheses, and two of them make
        // safe-paths fail with [2], so the verdict is NOT_VALID.
        assertEquals(List.of("../x (parent)", "hello-aip/data/a\\b (backslash)"),
            item(r, "safe-paths").details());
        assertEquals("safe-paths.fail [2]", said(r, "safe-paths"));
        assertEquals("no-extra-files.warning [1]", said(r, "no-extra-files"));
        assertEquals(AipChecklist.Verdict.NOT_VALID, r.verdict());
        // Limits set too low, in the first value or in both, make open throw.
        assertThrows(IOException.class, () -> Bag.open(z, new ExpansionLimits(5, 1L << 30)));
        assertThrows(IOException.class, () -> Bag.open(z, new ExpansionLimits(100, 100)));
        // bag.tar is never created in this test, and opening it throws IOException.
        assertThrows(IOException.class, () -> Bag.open(dir.resolve("bag.tar"), ExpansionLimits.DEFAULT));
        // A link in a folder bag is refused too.
        final Path linked = copy(dir, "linked");
        // A symbolic link inside a folder bag is reported as "(link)".
        Files.createSymbolicLink(linked.resolve("data/link"), linked.resolve("bagit.txt"));
        assertEquals(List.of("data/link (link)"), item(check(linked), "safe-paths").details());
    }

    @Test
    void payloadChangedMissingAndUnlisted() throws IOException {
        final Path b = copy(dir, "b");
        // The new text has the same length, 16 bytes, so only the digest changes.
        Files.writeString(b.resolve("data/files/hello.txt"), "Hello, archivE.\n");
        Files.writeString(b.resolve("data/extra.txt"), "extra");
        var r = check(b);
        // The three numbers are changed, missing and not listed: 1 changed, 0 missing, 1 unlisted
        // here, and 0, 1, 0 after the deletions below.
        assertEquals("payload-manifest.fail [1, 0, 1]", said(r, "payload-manifest"));
        assertEquals(List.of("changed: data/files/hello.txt (manifest-sha256.txt)",
            "not listed: data/extra.txt"), item(r, "payload-manifest").details());
        assertEquals("no-extra-files.fail [1]", said(r, "no-extra-files"));
        // Declared 2340.2 against counted 2345.3: data/extra.txt adds 5 bytes ("extra") and one
        // file, 2340+5 and 2+1.
        assertEquals("payload-oxum.fail [2340.2, 2345.3]", said(r, "payload-oxum"));
        assertEquals("pdi.fixity-mismatch [1]", said(r, "pdi"));
        // reasons lists the items that did not pass, in report order.
        assertEquals(List.of("payload-manifest", "payload-oxum", "no-extra-files", "pdi"),
            r.reasons().stream().map(AipChecklist.Item::id).toList());
        Files.delete(b.resolve("data/extra.txt"));
        Files.delete(b.resolve("data/files/hello.txt"));
        r = check(b);
        assertEquals("payload-manifest.fail [0, 1, 0]", said(r, "payload-manifest"));
        assertEquals("content-information.fail [1, 1]", said(r, "content-information"));
        // A file still to be fetched is neither missing nor uncounted.
        Files.writeString(b.resolve("fetch.txt"), "https://example.org/hello.txt 16 data/files/hello.txt\n");
        r = check(b);
        assertEquals("payload-manifest.ok [2, manifest-sha256.txt]", said(r, "payload-manifest"));
        assertEquals("payload-oxum.ok [2340.2, 2340.2]", said(r, "payload-oxum"));
        assertEquals("fetch.listed [1, 1]", said(r, "fetch"));
        assertEquals("no-extra-files.warning [1]", said(r, "no-extra-files"));
        Files.delete(b.resolve("manifest-sha256.txt"));
        assertEquals("payload-manifest.missing []", said(check(b), "payload-manifest"));
    }

    @Test
    void tagManifestAndBagDeclaration() throws IOException {
        final Path b = copy(dir, "b");
        // A lower BagIt version triggers the version reason, and since bagit.txt changes, its line
        // in the tag manifest no longer matches.
        Files.writeString(b.resolve("bagit.txt"), "BagIt-Version: 0.93\n");
        // The appended line names a payload file, which the tag manifest reports as not a tag
        // file.
        Files.writeString(b.resolve("tagmanifest-sha256.txt"), "00  data/aip.ttl\n",
            StandardOpenOption.APPEND);
        var r = check(b);
        assertEquals("bagit-txt.version [0.93]", said(r, "bagit-txt"));
        assertEquals(List.of("changed: bagit.txt (tagmanifest-sha256.txt)",
            "not a tag file: data/aip.ttl"), item(r, "tag-manifest").details());
        Files.writeString(b.resolve("bagit.txt"), "BagIt-Version: 1.0\n");
        Files.delete(b.resolve("tagmanifest-sha256.txt"));
        r = check(b);
        // The encoding line is absent, shown as "-"; together with the missing tag manifest this
        // is only WARNINGS.
        assertEquals("bagit-txt.encoding [1.0, -]", said(r, "bagit-txt"));
        assertEquals("tag-manifest.missing []", said(r, "tag-manifest"));
        assertEquals(AipChecklist.Verdict.WARNINGS, r.verdict());
        Files.delete(b.resolve("bagit.txt"));
        assertEquals("bagit-txt.missing []", said(check(b), "bagit-txt"));
    }

    @Test
    void turtleUnreadableOrMissingStopsTheOaisItems() throws IOException {
        final Path b = copy(dir, "b");
        // The file is replaced by a single line with undeclared prefixes, which Turtle cannot
        // parse.
        Files.writeString(b.resolve("data/aip.ttl"), "ex:aip a oais:Nothing .");
        rebag(b);
        var r = check(b);
        assertTrue(said(r, "aip-description").startsWith("aip.bad-turtle"));
        // Without a readable description, only four items outside the BagIt section are still
        // made, and no recorded parts are given.
        assertEquals(List.of("aip-description", "provenance-premis", "mets", "dissemination"),
            r.items().stream().filter(i -> i.section() != AipChecklist.Section.BAGIT)
                .map(AipChecklist.Item::id).toList());
        assertEquals(null, r.recorded());
        Files.delete(b.resolve("data/aip.ttl"));
        assertEquals("aip.no-turtle []", said(check(b), "aip-description"));
    }

    @Test
    void missingOaisPartsAndRepresentationInformationLoops() throws IOException {
        final Path b = copy(dir, "b");
        // Removes the fixity link, renames the packaging property and drops the unit description
        // type, so PDI, packaging and package description each report their gap.
        edit(b, "data/aip.ttl", "    oais:hasFixityInformation ex:fixity ;\n", "");
        edit(b, "data/aip.ttl", "oais:hasPackagingInformation", "am:was");
        edit(b, "data/aip.ttl", ", am:UnitDescription", "");
        // Gives plain text a structure RI ex:utf8 whose semantic RI points back at plain text, a
        // loop of two nodes; the network count rises from 1 to 2.
        edit(b, "data/aip.ttl", "oais:specificationText", "oais:hasStructureRepresentationInformation"
            + " ex:utf8 ; oais:specificationText");
        Files.writeString(b.resolve("data/aip.ttl"), "ex:utf8 rdfs:label \"UTF-8\" ;"
            + " oais:hasSemanticRepresentationInformation ex:plainText .\n",
            StandardOpenOption.APPEND);
        rebag(b);
        final var r = check(b);
        assertEquals("pdi.missing [1]", said(r, "pdi"));
        assertEquals(List.of("Fixity Information: missing"), item(r, "pdi").details());
        assertEquals("packaging.missing []", said(r, "packaging"));
        assertEquals("package-description.no-unit []", said(r, "package-description"));
        assertEquals("repinfo-network.ok [2]", said(r, "repinfo-network"));
        assertEquals("repinfo-loops.found [1]", said(r, "repinfo-loops"));
        assertEquals(List.of("Plain text in UTF-8 → UTF-8 → Plain text in UTF-8"),
            item(r, "repinfo-loops").details());
        assertTrue(r.recorded().missing().contains("Packaging Information: missing"));
    }

    @Test
    void versionLinesAreCheckedAgainstTheBag() throws IOException {
        final Path b = copy(dir, "b");
        // A title line, a header line, then ri-1 with seven tab-separated columns whose files
        // column holds two paths separated by two spaces, and ri-2 with only two columns.
        Files.writeString(b.resolve(AipChecklist.VERSIONS_FILE), "Versions of the RI\n"
            + "LID\ttitle\tlatest\tdigest\tat ingest\tsince\tfiles\n"
            + "ri-1\tPlain text\tv2\t-\tv1\tcorrected since\tdata/aip.ttl  data/gone.nt\n"
            + "ri-2\tShort\n");
        rebag(b);
        final var lines = AipChecklist.versionLines(Files.readString(b.resolve(AipChecklist.VERSIONS_FILE)));
        // Only the complete line is parsed; "corrected since" in the sixth column sets
        // correctedSince.
        assertEquals(1, lines.size());
        assertEquals(List.of("data/aip.ttl", "data/gone.nt"), lines.get(0).files());
        assertTrue(lines.get(0).correctedSince());
        final var r = check(b);
        // data/gone.nt is not in the bag, so the check fails and names it.
        assertEquals("repinfo-versions.fail [1, 0]", said(r, "repinfo-versions"));
        assertEquals(List.of("missing: data/gone.nt"), item(r, "repinfo-versions").details());
    }

    @Test
    void metsAndPremisUnreadableOrDisagreeing() throws IOException {
        final Path b = copy(dir, "b");
        // The METS checksum of hello.txt is altered, and three files are added: one outside the
        // bag, one missing, one with no location, giving four problems in document order.
        edit(b, "metadata/mets.xml", "CHECKSUM=\"568c", "CHECKSUM=\"000c");
        edit(b, "metadata/mets.xml", "</fileGrp>", "<file ID=\"f2\"><FLocat xlink:href=\"../x\"/></file>"
            + "<file ID=\"f3\"><FLocat xlink:href=\"data/files/gone.txt\"/></file><file ID=\"f4\"/></fileGrp>");
        // A PREMIS file with a DOCTYPE is refused as unreadable, which is a warning.
        Files.writeString(b.resolve("metadata/provenance.premis.xml"),
            "<!DOCTYPE premis [<!ENTITY x \"y\">]><premis xmlns=\"http://www.loc.gov/premis/v3\"/>");
        rebag(b);
        var r = check(b);
        assertEquals("mets.invalid [4]", said(r, "mets"));
        assertEquals(List.of("checksum differs: data/files/hello.txt", "outside the bag: ../x",
            "missing: data/files/gone.txt", "no location: f4"), item(r, "mets").details());
        assertEquals("provenance-premis.unreadable", item(r, "provenance-premis").why());
        assertEquals(AipChecklist.Result.WARNING, item(r, "provenance-premis").result());
        // A mets root in another namespace is "not a METS document", and a truncated PREMIS is
        // unreadable; the verdict stays WARNINGS.
        Files.writeString(b.resolve("metadata/mets.xml"), "<mets xmlns=\"http://example.org/\"/>");
        Files.writeString(b.resolve("metadata/provenance.premis.xml"), "<premis");
        rebag(b);
        r = check(b);
        assertEquals("mets.unreadable", item(r, "mets").why());
        assertTrue(item(r, "mets").args().get(0).contains("not a METS document"));
        assertEquals("provenance-premis.unreadable", item(r, "provenance-premis").why());
        assertEquals(AipChecklist.Verdict.WARNINGS, r.verdict());
    }

    @Test
    void virusCheckSkippedWithoutALabel() throws IOException {
        final Path b = copy(dir, "b");
        // A virus check event with this outcome and no label gives too-large, its IRI in the
        // details.
        Files.writeString(b.resolve("data/aip.ttl"), "ex:scan a am:VirusCheckEvent ;"
            + " am:virusCheckOutcome \"too large to scan\" .\n", StandardOpenOption.APPEND);
        final var r = check(rebag(b));
        assertEquals("virus-checks.too-large [1]", said(r, "virus-checks"));
        assertEquals(List.of("https://archive.example.org/aip/1/scan"), item(r, "virus-checks").details());
    }

    @Test
    void disseminationRecordBesideAZip() throws IOException {
        final Path z = zip(Bags.SAMPLE, dir.resolve("hello-aip.zip"), "hello-aip/");
        final Path record = dir.resolve("hello-aip.zip.dissemination.json");
        final String sha = Bags.sha256(z);
        // A record named after the zip plus ".dissemination.json" that names the AIP and matches
        // the zip's digest and size passes, its digest and time as arguments.
        Files.writeString(record, "{\"aip\":\"https://archive.example.org/aip/1/aip\",\"sha256\":\""
            + sha + "\",\"bytes\":" + Files.size(z) + ",\"when\":\"2024-05-02T09:00:00Z\"}");
        assertEquals("dissemination.ok [" + sha + ", 2024-05-02T09:00:00Z]", said(check(z), "dissemination"));
        // A record naming another AIP with a wrong digest and size fails, which counts as a failed
        // integrity check.
        Files.writeString(record, "{\"aip\":\"https://archive.example.org/aip/2/aip\",\"sha256\":\"ab\","
            + "\"bytes\":3}");
        final var r = check(z);
        assertEquals("dissemination.fail [3]", said(r, "dissemination"));
        assertEquals(AipChecklist.Result.FAIL, item(r, "dissemination").result());
        assertTrue(r.integrityFailed());
        // A folder has no record beside it; one found by its AIP cannot be compared.
        assertEquals(null, AipChecklist.disseminationBeside(Bags.SAMPLE));
        // Without a JSON record, a .sha256 file beside the zip supplies the digest, the first
        // field of its line, "abc".
        Files.writeString(dir.resolve("sha.txt"), "abc  x.zip\n");
        Files.move(dir.resolve("sha.txt"), dir.resolve("hello-aip.zip.sha256"));
        Files.delete(record);
        assertEquals("abc", AipChecklist.disseminationBeside(z).sha256());
    }

    @Test
    void collectionWithAMemberReferredTo() throws IOException {
        final Path b = copy(dir, "aic");
        // The AIP becomes a collection with one member, its description retyped, and the members
        // file lists an AIC header line and one member IRI with its name after a tab.
        edit(b, "data/aip.ttl", "ex:aip a oais:ArchivalInformationPackage ;",
            "ex:aip a am:ArchivalInformationCollection ; am:hasMemberAip ex:member ;");
        edit(b, "data/aip.ttl", "a oais:PackageDescription , am:UnitDescription",
            "a am:CollectionDescription , am:OverviewDescription");
        Files.writeString(b.resolve("oais-aic-members.txt"),
            "AIC: https://archive.example.org/aip/1/aip\nhttps://archive.example.org/aip/1/member\tOne\n");
        final var r = check(rebag(b));
        assertEquals(List.of("content-information.aic [1]", "pdi.ok-collection []",
            "package-description.collection []", "aic.ok [1, 0, 1]"), List.of(
            said(r, "content-information"), said(r, "pdi"), said(r, "package-description"),
            said(r, "aic")));
        assertTrue(r.collection());
        assertEquals(AipChecklist.Verdict.COMPLETE, r.verdict());
    }

    @Test
    void readersTheViewerShares() throws IOException {
        final var m = org.apache.jena.rdf.model.ModelFactory.createDefaultModel();
        org.apache.jena.riot.RDFParser.fromString("""
            @prefix oais: <http://ontology.oais.info/im/> . @prefix am: <https://evvizo.info/am#> .
            @prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> . @prefix prov: <http://www.w3.org/ns/prov#> .
            @prefix ex: <https://archive.example.org/aip/1/> .
            ex:aip a oais:ArchivalInformationPackage ; oais:hasContentInformation ex:ci .
            ex:ci oais:hasContentDataObject ex:d . ex:d oais:interpretedUsing ex:pdf , <https://w3id.org/x> , ex:bare .
            ex:pdf rdfs:label "PDF"@de , "PDF 1.7"@en ; oais:externalReference <https://iso.org/32000> ;
              oais:hasStructureRepresentationInformation ex:pdf .
            ex:late a prov:Activity ; prov:startedAtTime "2024-06-01" .
            ex:early a oais:FixityCheck ; am:checkedOn "2024-01-01" ; prov:endedAtTime "2023-12-31" .
            ex:b a am:SubmissionAgreement ; rdfs:label "b" . ex:a a am:SubmissionAgreement ; rdfs:label "A" .
            """, org.apache.jena.riot.Lang.TURTLE).parse(m);
        final var aip = m.getResource("https://archive.example.org/aip/1/aip");
        // References come from externalReference, paired with the RI and its English label "PDF
        // 1.7" among the two, and from the IRI of an RI not described here; ex:bare gives none.
        assertEquals(List.of(new AipChecklist.Reference("https://iso.org/32000",
                "https://archive.example.org/aip/1/pdf", "PDF 1.7", false),
            new AipChecklist.Reference("https://w3id.org/x", "https://w3id.org/x", "https://w3id.org/x", false)),
            AipChecklist.references(m, aip));
        // Events are ordered by time; for ex:early the end time 2023-12-31 is used, not the
        // checkedOn value.
        assertEquals(List.of("2023-12-31", "2024-06-01"),
            AipChecklist.events(m).stream().map(AipChecklist::when).toList());
        // Agreements come ordered by label, "A" before "b", though ex:b is written first.
        assertEquals(List.of("A", "b"), AipChecklist.agreements(m, aip).stream().map(AipChecklist::label).toList());
        // The AIP has no label of its own, so null.
        assertEquals(null, AipChecklist.label(aip));
        // A dissemination record found in the folder by the AIP it names, past a malformed one.
        final Path z = zip(Bags.SAMPLE, dir.resolve("copy.zip"), "");
        // A malformed record is skipped while the folder is searched for one naming the AIP; none
        // naming aip/2 gives null.
        Files.writeString(dir.resolve("bad.dissemination.json"), "{\"aip\":");
        Files.writeString(dir.resolve("sent.dissemination.json"), "{\"aip\":\"" + aip.getURI()
            + "\",\"sha256\":\"" + Bags.sha256(z) + "\",\"bytes\":-1}");
        assertEquals("sent.dissemination.json", AipChecklist.disseminationFor(z, aip.getURI()).source());
        assertEquals(null, AipChecklist.disseminationFor(z, "https://archive.example.org/aip/2/aip"));
        // namespace keeps the IRI up to its last slash and localName the rest; a null IRI gives ""
        // and an IRI with no path gives null.
        assertEquals(List.of("https://archive.example.org/aip/1/", "", "x"), Arrays.asList(
            info.evvizo.aip.Vocabulary.namespace(aip.getURI()), info.evvizo.aip.Vocabulary.localName(null),
            info.evvizo.aip.Vocabulary.localName("https://e.org/x")));
        assertEquals(null, info.evvizo.aip.Vocabulary.namespace("https://e.org"));
    }

    @Test
    void tagFilesAsRfc8493WritesThem() {
        // Indented lines continue the previous value, joined by a space; CR, LF and CRLF each end
        // a line; space before the colon is trimmed; a line without a colon is dropped; a repeated
        // label keeps its first value.
        assertEquals(Map.of("A", "one two", "B", "x"),
            info.evvizo.aip.bagit.BagFiles.info("A: one\r\n  two\rB : x\nno colon\nB: y\n"));
        // Paths are percent-decoded (%0A and %25), a leading "*" and "./" are dropped and blank
        // lines skipped; a later line for data/c does not replace the first.
        assertEquals(Map.of("data/a b\n%", "ab", "data/c", "CD"),
            info.evvizo.aip.bagit.BagFiles.manifest("ab  data/a b%0A%25\n\nCD *./data/c\nab data/c\n"));
        // A "-" size becomes -1, and a path with a space is kept whole.
        assertEquals(List.of(new info.evvizo.aip.bagit.BagFiles.Fetch("http://x/a", -1, "data/a"),
            new info.evvizo.aip.bagit.BagFiles.Fetch("http://x/b", 7, "data/b c")),
            info.evvizo.aip.bagit.BagFiles.fetch("http://x/a - data/a\nhttp://x/b 7 data/b c\n"));
        // Empty, absolute, drive, parent, backslash, tab, empty-segment and "./" paths are unsafe;
        // ".." and "." count only as whole segments, so "data/a..b/.c" passes.
        for (final String bad : List.of("", "/a", "C:/a", "a/../b", "a\\b", "a\tb", "a//b", "./a")) {
            assertFalse(info.evvizo.aip.bagit.BagFiles.safe(bad), bad);
        }
        assertTrue(info.evvizo.aip.bagit.BagFiles.safe("data/a..b/.c"));
    }

    @Test
    void verdictAndReasons() {
        final var fail = made("a", AipChecklist.Result.FAIL);
        final var warn = made("b", AipChecklist.Result.WARNING);
        final var pass = made("c", AipChecklist.Result.PASS);
        // Any FAIL makes NOT_VALID and the reasons are just the failures; warnings alone make
        // WARNINGS with every warning listed, duplicates kept; passes alone make COMPLETE with no
        // reasons.
        assertEquals(AipChecklist.Verdict.NOT_VALID, report(pass, warn, fail).verdict());
        assertEquals(List.of(fail), report(pass, warn, fail, warn).reasons().subList(0, 1));
        assertEquals(1, report(pass, warn, fail, warn).reasons().size());
        assertEquals(AipChecklist.Verdict.WARNINGS, report(warn, pass, warn).verdict());
        assertEquals(List.of(warn, warn), report(warn, pass, warn).reasons());
        assertEquals(AipChecklist.Verdict.COMPLETE, report(pass).verdict());
        assertEquals(List.of(), report(pass).reasons());
    }

    private static AipChecklist.Item made(final String id, final AipChecklist.Result r) {
        // An item with the given result and the reason id plus ".x", in the OAIS section.
        return new AipChecklist.Item(id, AipChecklist.Section.OAIS, null, r, id + ".x", List.of(),
            List.of(), List.of());
    }

    private static AipChecklist.Report report(final AipChecklist.Item... items) {
        // A report of bag "b" over the given items, other fields null or false.
        return new AipChecklist.Report("b", null, null, false, Instant.now(), null, List.of(items), null);
    }
}
