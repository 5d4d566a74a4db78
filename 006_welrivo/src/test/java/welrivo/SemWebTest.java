/*
 * Exercises the command-line programs JenaSemWebMultiParms, TestOwlProduction and TestRegex, along
 * with the static helpers of the first two. Successful runs go through inProcess, which captures
 * System.out. The tests then cut the printed report into sections by searching for heading
 * strings, and look for expected triples or query rows in each section. Refusal cases go through
 * process, which starts a child JVM so that an exit there ends only the child; the first line of
 * its result is the exit code. Data paths are built from D, so the tests must run from the project
 * root.
 */
package welrivo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SemWebTest {

    static final String D = "src/data/";

    /** Runs a main in this JVM and returns what it printed. */
    static String inProcess(Runnable main) {
        // The old stream is saved so that the finally block restores it even if main throws;
        // otherwise later tests would print into this discarded buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once, and UTF-8 here matches the
        // decoding in the return line.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs a main in its own JVM (the programs call System.exit); returns "exit code\noutput". */
    static String process(Class<?> main, String... args) throws Exception {
        // The command uses java.home and java.class.path so the child runs on the same JDK with
        // the same compiled main and test classes.
        List<String> cmd = new java.util.ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(List.of(args));
        // Merging stderr into stdout lets the checks match messages whether a program prints them
        // to System.out or System.err.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot stall on a full pipe while the
        // parent waits for it to exit.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // For example, a run that exits with 1 gives "1\n" followed by its output, which the
        // startsWith checks below rely on.
        return p.waitFor() + "\n" + out;
    }

    @Test
    void multiParmsRunsDataOntologyRulesAndQuery() {
        String out = inProcess(() -> JenaSemWebMultiParms.main(new String[] {
            "-d", D + "rollo1.n3", "-o", D + "rollo.owl.txt", "-r", D + "rolloRules.txt", "-s", D + "rollo.query.txt"}));
        // If a heading is missing, indexOf returns -1 and substring throws, so the test fails with
        // an exception rather than an assertion message.
        String inferred = out.substring(out.indexOf("After Inferencing ---"), out.indexOf("Parsing rules file"));
        assertTrue(inferred.contains(":california  a  owl:Thing , :Place , <http://www.w3.org/2000/01/rdf-schema#Resource> ;"), inferred);
        // Ontology inference alone must not classify anyone as Adult; that type appears only once
        // the rules file has been applied.
        assertFalse(inferred.contains(":Adult"));
        String ruled = out.substring(out.indexOf("After Inferencing and Rules"), out.indexOf("RESULTS of SPARQL QUERY"));
        assertTrue(ruled.contains(":rollo  a         :Adult"), ruled);
        String result = out.substring(out.indexOf("RESULTS of SPARQL QUERY"));
        // The query rows must list marla with 20 and rollo with 22 and must leave freddy out.
        assertTrue(result.contains("#marla> | 20") && result.contains("#rollo> | 22"), result);
        assertFalse(result.contains("freddy"));
    }

    @Test
    void multiParmsRefusesMissingDataBadSyntaxAndOwlOntology(@TempDir Path dir) throws Exception {
        // Giving only -s, without -d, must produce the usage line.
        assertTrue(process(JenaSemWebMultiParms.class, "-s", "q.txt")
                .contains("Proper Usage is: java -jar semweb.jar -d <datafile> -o <rdfsOwlfile> -r <rulesfile> -s <sparqlfile>"));
        File bad = dir.resolve("bad.n3").toFile();
        // ":a :b ." has only two terms, so it is not a complete triple, and the error message must
        // name a line.
        Files.writeString(bad.toPath(), ":a :b .\n");
        String out = process(JenaSemWebMultiParms.class, "-d", bad.getPath());
        assertTrue(out.contains("Your data file has a syntax error") && out.contains("line"), out);
        // x.owl is never created, so the refusal has to come from the file name alone, before any
        // reading.
        out = process(JenaSemWebMultiParms.class, "-d", D + "rollo1.n3", "-o", dir.resolve("x.owl").toString());
        assertTrue(out.contains("Jena does not like ontology files ending in .owl"), out);
    }

    @Test
    void owlProductionRunsItsPipeline() {
        String out = inProcess(() -> TestOwlProduction.main(new String[] {
            "-d", D + "rollo1.n3", "-o", D + "rollo.owl.txt", "-r", D + "rolloRules.txt", "-q", D + "rollo.query.txt"}));
        assertTrue(out.contains("foaf:age  16"), out);
        String ruled = out.substring(out.indexOf("After Rule Processing"));
        assertTrue(ruled.contains(":marla  a         :Adult"), ruled);
        assertTrue(out.contains("( ?who = <http://www.sample-data.example/#rollo> ) ( ?age = 22 )"), out);
        assertFalse(out.substring(out.indexOf("SPARQL Query Results")).contains("freddy"));
    }

    @Test
    void owlProductionRefusesNoArgsMissingDataAndOwlOntology() throws Exception {
        // With no arguments the program exits with 0 after printing usage, while the .owl case
        // below must exit with 1.
        String out = process(TestOwlProduction.class);
        assertTrue(out.startsWith("0\n") && out.contains("usage: java -jar semweb.jar -d <datafile.n3>"), out);
        out = process(TestOwlProduction.class, "-o", D + "rollo.owl.txt");
        assertTrue(out.contains("Please specify data file with -d parameter."), out);
        out = process(TestOwlProduction.class, "-d", "missing.n3");
        assertTrue(out.contains("The data file missing.n3 cannot be found."), out);
        out = process(TestOwlProduction.class, "-d", D + "rollo1.n3", "-o", "onto.owl");
        assertTrue(out.startsWith("1\n") && out.contains("Ontology filenames ending in .owl will not run correctly"), out);
    }

    @Test
    void regexSampleGetsOwlPrefix() {
        String out = inProcess(() -> TestRegex.main(new String[0]));
        String after = out.substring(out.indexOf("AFTER -------"));
        // After the rewrite, the owl namespace must appear only as the owl: prefix, with no full
        // IRI left.
        assertTrue(after.contains(":california  a  owl:FOOBAR ."), after);
        assertFalse(after.contains("<http://www.w3.org/2002/07/owl#"));
    }

    @Test
    void parmsAndArgs() {
        // A repeated flag keeps only the arguments of its last occurrence, so d ends as [e] and
        // not [a, b] or [a, b, e].
        Map<String, List<String>> m = JenaSemWebMultiParms.getParmsAndArgs(new String[] {"-d", "a", "b", "-o", "c", "-d", "e"});
        assertEquals(Map.of("d", List.of("e"), "o", List.of("c")), m);
        // An argument before the first flag yields an empty map, so nothing after it is parsed.
        assertEquals(Map.of(), JenaSemWebMultiParms.getParmsAndArgs(new String[] {"x", "-d", "a"}));
        // A bare "-" stops parsing, so -o and b are dropped.
        assertEquals(Map.of("d", List.of("a")), JenaSemWebMultiParms.getParmsAndArgs(new String[] {"-d", "a", "-", "-o", "b"}));
        // A flag with no following arguments maps to an empty list.
        assertEquals(Map.of("r", List.of()), JenaSemWebMultiParms.getParmsAndArgs(new String[] {"-r"}));
    }

    @Test
    void namespaceFilterAndPrefix() {
        // Each block kept by the filter begins with "\n" and ends at " .", and the full owl IRI is
        // shortened to owl:.
        String n3 = ":a  a  <http://www.w3.org/2002/07/owl#Class> .\n\nfoaf:b  foaf:age  3 .\n:c  :p  :d ;\n    :q  :e .\n";
        assertEquals(List.of("\n:a  a  owl:Class .", "\n:c  :p  :d ;\n    :q  :e ."), JenaSemWebMultiParms.filterForNamespace(":", n3));
        assertEquals(List.of("\nfoaf:b  foaf:age  3 ."), TestOwlProduction.filterForNamespace("foaf:", n3));
        // The dots in 1.85, "v1.2" and the IRI must not end a statement; all three filter versions
        // must keep the block whole.
        String dotted = ":r  :h  1.85 ;\n    :v  \"v1.2\" ;\n    :w  <http://r.example.org/> .\n:t  a  :S .\n";
        List<String> whole = List.of("\n:r  :h  1.85 ;\n    :v  \"v1.2\" ;\n    :w  <http://r.example.org/> .", "\n:t  a  :S .");
        assertEquals(whole, JenaSemWebMultiParms.filterForNamespace(":", dotted));
        assertEquals(whole, TestOwlProduction.filterForNamespace(":", dotted));
        assertEquals(whole, TestRegex.filterForNamespace(":", dotted));
        // Only IRIs in the given namespace lose their angle brackets and gain the prefix; the
        // other IRI stays as it is.
        assertEquals("x owl:A owl:B <http://other#C>",
                JenaSemWebMultiParms.replaceNamespaceWithPrefix("http://www.w3.org/2002/07/owl#", "owl:",
                        "x <http://www.w3.org/2002/07/owl#A> <http://www.w3.org/2002/07/owl#B> <http://other#C>"));
    }

    @Test
    void traceCallerKeepsTheFirstLines() {
        // With depth 1 the trace is four newline-separated lines: the exception's toString is
        // second and this test method is the first frame, third.
        String t = JenaSemWebMultiParms.traceCaller(new IllegalStateException("boom"), 1);
        String[] lines = t.split("\n");
        assertEquals(4, lines.length);
        assertEquals("java.lang.IllegalStateException: boom", lines[1]);
        assertTrue(lines[2].startsWith("at welrivo.SemWebTest.traceCallerKeepsTheFirstLines"), t);
        Exception shallow = new Exception("x");
        // An empty stack trace gives the fixed "Trace too Short." text instead of any lines.
        shallow.setStackTrace(new StackTraceElement[0]);
        assertEquals("Trace too Short.", JenaSemWebMultiParms.traceCaller(shallow, 1));
    }
}
