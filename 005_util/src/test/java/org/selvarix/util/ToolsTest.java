/*
 * Tests the util module's command-line tools and helpers. ParseRDF runs in this JVM with standard
 * out captured, except where it must exit. The static helpers of JenaModelWrapper are called
 * directly, JenaRules builds forward and backward rule reasoners, and XPathMathFunctions is
 * checked through a live query. Data and queries come from the web application's example folder.
 */
package org.selvarix.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.QueryParseException;
import org.apache.jena.query.QuerySolution;
import org.apache.jena.rdf.model.InfModel;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.reasoner.rulesys.LPBackwardRuleInfGraph;
import org.apache.jena.reasoner.rulesys.RETERuleInfGraph;
import org.apache.jena.sparql.function.FunctionRegistry;
import org.selvarix.util.jena.sparql.function.library.XPathMathFunctions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolsTest {
	static final String EX = "src/main/webapp/WEB-INF/examples/";

	/**
	 * Redirects System.out to a UTF-8 buffer for one ParseRDF.main call and restores it in
	 * finally. The printed output is the only result these tests inspect.
	 */
	static String parse(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			ParseRDF.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void parseRdfQueriesReasonsAndWrites(@TempDir Path dir) throws Exception {
		String select = parse("-if", "src/main/webapp/WEB-INF/mondial/mondial.n3", "-q", EX + "mondial-borders.rq");
		assertTrue(select.contains("| \"CH\" | \"D\" | 334    |"), select);
		String xml = parse("-if", "src/main/webapp/WEB-INF/mondial/mondial.n3", "-q", EX + "mondial-borders.rq", "-f", "xml");
		assertTrue(xml.replaceAll("\\s", "").contains("<bindingname=\"a\"><literal>CH</literal></binding><bindingname=\"b\"><literal>D</literal>"), xml);
		// Without a reasoner the ASK answer is false; with INTERNAL or PELLET the inferred triple
		// makes it true.
		assertTrue(parse("-if", EX + "family.n3", "-q", EX + "family-ask.rq").contains("Answer: False."));
		assertTrue(parse("-if", EX + "family.n3", "-r", "INTERNAL", "-q", EX + "family-ask.rq").contains("Answer: True."));
		// An input file that does not exist is passed over, and the query still runs on family.n3.
		assertTrue(parse("-if", EX + "missing.n3", "-if", EX + "family.n3", "-q", EX + "family-ask.rq").contains("Answer: False."));
		assertTrue(parse("-if", EX + "family.n3", "-r", "PELLET", "-q", EX + "family-ask.rq").contains("Answer: True."));
		String construct = parse("-if", EX + "family.n3", "-q", EX + "family-construct.rq", "-ol", "N-TRIPLE");
		assertTrue(construct.contains("<http://example.org/family#bert> <http://example.org/family#hasChild> <http://example.org/family#carl> ."), construct);
		// Both rule engines with family.rules derive carl's grandparent anna. The rules path set
		// by -rules stays in a static field for later calls in this JVM.
		for (String engine : new String[] {"fw", "bw"}) {
			String rules = parse("-if", EX + "family.n3", "-r", engine, "-rules", EX + "family.rules", "-q", EX + "family-grandparents.rq");
			assertTrue(rules.contains("| <http://example.org/family#carl> | <http://example.org/family#anna> |"), rules);
		}
		Path written = dir.resolve("out.nt");
		// -o writes the model to the file in the chosen language. This input already carries the
		// file: prefix and is kept as given.
		parse("-if", "file:" + EX + "animals.rdf", "-ol", "N-TRIPLE", "-o", written.toString());
		assertTrue(Files.readString(written).contains("<http://example.org/animals#rex> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://example.org/animals#Dog> ."));
		assertTrue(parse("-if", EX + "animals.rdf", "-classtree").contains("animals:Dog - (animals:rex)"));
		assertTrue(parse("-if", EX + "animals.rdf", "-r", "INTERNAL", "-classtree").contains("animals:Dog - (animals:rex)"));
	}

	@Test
	void parseRdfRefusesUnknownLanguageAndFormatter() throws Exception {
		// Each case holds a flag, a bad value and the list the tool must print. ParseRDF calls
		// System.exit(1), which would end the test JVM, so it runs in a child java process on the
		// same class path. stderr is merged into the captured output.
		for (String[] bad : new String[][] {{"-ol", "FOO", "N3-PP N3-TRIPLE N3 TURTLE"}, {"-f", "FOO", "PLAIN XML RDF"}}) {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), ParseRDF.class.getName(), bad[0], bad[1])
					.redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(1, p.waitFor());
			assertTrue(out.contains("Known are:\n" ) && out.contains(bad[2]), out);
		}
	}

	@Test
	void addMondialPrefixAndGuessLanguage() {
		String meta = "<http://www.selvarix.org/mondial/10/meta#>";
		// A query that uses the empty or mon: prefix without declaring it gets a prefix line for
		// the Mondial meta namespace prepended. One that declares mon: is returned unchanged, and
		// a query that fails to parse for other reasons raises QueryParseException.
		assertTrue(JenaModelWrapper.addMondialPrefix("SELECT ?n WHERE { ?c :name ?n }").startsWith("prefix : " + meta + "\n"));
		assertTrue(JenaModelWrapper.addMondialPrefix("SELECT ?n WHERE { ?c mon:name ?n }").startsWith("prefix mon: " + meta + "\n"));
		String defined = "prefix mon: <urn:x#>\nSELECT ?n\nWHERE { ?c mon:name ?n }";
		assertEquals(defined, JenaModelWrapper.addMondialPrefix(defined));
		assertThrows(QueryParseException.class, () -> JenaModelWrapper.addMondialPrefix("SELECT ?n\nWHERE { ?c ?n }"));
		// guessLanguage looks at the first non-blank characters. An XML declaration, an element or
		// an XML comment means RDF/XML, and a bracketed IRI or @prefix means N3. A # comment or
		// blank text gives null.
		assertEquals("RDF/XML", JenaModelWrapper.guessLanguage("  <?xml version=\"1.0\"?>"));
		assertEquals("RDF/XML", JenaModelWrapper.guessLanguage("<rdf:RDF xmlns:rdf=\"x\">"));
		assertEquals("RDF/XML", JenaModelWrapper.guessLanguage("<!-- comment -->"));
		assertEquals("N3", JenaModelWrapper.guessLanguage("<urn:a> <urn:b> <urn:c> ."));
		assertEquals("N3", JenaModelWrapper.guessLanguage("@prefix : <urn:x#> ."));
		assertNull(JenaModelWrapper.guessLanguage("# comment"));
		assertNull(JenaModelWrapper.guessLanguage("   "));
	}

	@Test
	void jenaRulesForwardBackwardAndRefused() {
		Model data = ModelFactory.createDefaultModel().read(EX + "family.n3", "N3");
		// Engine names are matched regardless of case: fw yields a RETE forward graph and BW a
		// backward LP graph. An unknown name or a missing rules file gives null.
		InfModel fw = new JenaRules().createRuleReasoner(EX + "family.rules", "fw", data);
		InfModel bw = new JenaRules().createRuleReasoner(EX + "family.rules", "BW", data);
		assertTrue(fw.getGraph() instanceof RETERuleInfGraph);
		assertTrue(bw.getGraph() instanceof LPBackwardRuleInfGraph);
		for (InfModel inf : new InfModel[] {fw, bw}) {
			assertTrue(inf.contains(inf.getResource("http://example.org/family#carl"),
					inf.getProperty("http://example.org/family#hasGrandparent"), inf.getResource("http://example.org/family#anna")));
		}
		assertNull(new JenaRules().createRuleReasoner(EX + "family.rules", "lp", data));
		assertNull(new JenaRules().createRuleReasoner(EX + "missing.rules", "fw", data));
	}

	@Test
	void xpathMathFunctionsAreRegistered() {
		String ns = "http://www.w3.org/2005/xpath-functions/math#";
		String[] names = {"pi", "exp", "exp10", "log", "log10", "pow", "sqrt", "sin", "cos", "tan", "asin", "acos", "atan", "atan2"};
		// Removing the entries first makes the test depend on register alone, not on bindings
		// installed elsewhere.
		for (String n : names) FunctionRegistry.get().remove(ns + n);
		XPathMathFunctions.register();
		for (String n : names) assertTrue(FunctionRegistry.get().isRegistered(ns + n), n);
		QuerySolution row = QueryExecutionFactory.create(QueryFactory.create("PREFIX math: <" + ns + "> SELECT"
				+ " (math:sqrt(16) AS ?s) (math:exp10(2) AS ?e) (math:atan2(0, 1) AS ?a) (math:acos(1) AS ?c) WHERE {}"),
				ModelFactory.createDefaultModel()).execSelect().next();
		// Worked values: sqrt(16)=4, exp10(2)=100, atan2(0, 1)=0 and acos(1)=0, all read back as
		// doubles.
		assertEquals(4.0, row.getLiteral("s").getDouble());
		assertEquals(100.0, row.getLiteral("e").getDouble());
		assertEquals(0.0, row.getLiteral("a").getDouble());
		assertEquals(0.0, row.getLiteral("c").getDouble());
	}
}
