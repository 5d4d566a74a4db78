/*
 * Runs the util web application in an embedded Jetty server on a free loopback port and exercises
 * it over HTTP. It covers content-negotiated GETs of resource pages, the SPARQL endpoint, and the
 * POST actions of the query form. The server starts once for the class. Every request goes through
 * the shared HttpClient with an explicit Accept header, because the application picks HTML,
 * RDF/XML or SPARQL XML results from it. Helpers build form bodies, and send fills in the fields
 * the query form posts with each query.
 */
package org.selvarix.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.ResultSetFactory;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.vocabulary.RDFS;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebAppTest {
	/**
	 * A browser-like Accept header, which makes the server answer with HTML pages.
	 */
	static final String HTML = "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8";
	static final String RDF = "application/rdf+xml";
	static final String XML = "application/sparql-results+xml";
	static final String EX = "src/main/webapp/WEB-INF/examples/";
	static Server server;
	static String base;
	static HttpClient client = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		// The application is served straight from its source folder at the root path. Parent-first
		// class loading makes it use the classes on the test class path.
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		// The connector knows its port only after start, so base is built afterwards.
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	static HttpResponse<String> get(String path, String accept) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).header("Accept", accept).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * params alternate name and value. Values are URL-encoded and names are sent as given, so an
	 * odd count throws ArrayIndexOutOfBoundsException. With no pairs the form body is empty.
	 */
	static HttpResponse<String> post(String accept, String... params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(enc(params[i + 1]));
		}
		return client.send(HttpRequest.newBuilder(URI.create(base)).header("Accept", accept)
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	static String send(String query, String... more) throws Exception {
		// Fixed fields of the form's send action, with no example selected. Extra pairs are
		// appended after them to add reasoning or inline data.
		String[] params = {"action", "send SPARQL query", "sparqlexampleid", "None", "previousqueryid", "None", "query-text", query};
		String[] all = new String[params.length + more.length];
		System.arraycopy(params, 0, all, 0, params.length);
		System.arraycopy(more, 0, all, params.length, more.length);
		return post(HTML, all).body();
	}

	@Test
	void getStartPageResourcesAndSparql() throws Exception {
		assertTrue(get("", HTML).body().contains("Mondial linked data"));
		String country = get("countries/D/", HTML).body();
		// Germany's HTML page counts the triples it is the subject of and shows each value in a
		// table cell.
		assertTrue(country.contains("is subject in 8 entries") && country.contains("<td>Germany</td>"), country);
		HttpResponse<String> rdfAnswer = get("countries/D/", RDF);
		// The same path with the RDF Accept header returns RDF/XML about the country, with nested
		// blank nodes written using parseType Resource.
		assertTrue(rdfAnswer.headers().firstValue("Content-Type").get().startsWith(RDF));
		String rdf = rdfAnswer.body();
		assertTrue(rdf.contains("rdf:about=\"http://www.selvarix.org/mondial/10/countries/D/\"")
				&& rdf.contains("<mon:name>Germany</mon:name>") && rdf.contains("rdf:parseType=\"Resource\""), rdf);
		// %23 keeps the '#' in the path instead of starting a fragment, so the class IRI itself is
		// looked up and shown as the object of 12 triples.
		assertTrue(get("meta%23Country", HTML).body().contains("&lt;http://www.selvarix.org/mondial/10/meta#Country&gt; is object in 12 entries"));
		assertTrue(get("meta%23Country", RDF).body().contains("<owl:Class rdf:about=\"http://www.selvarix.org/mondial/10/meta#Country\">"));
		assertTrue(get("", RDF).body().contains("<rdf:type rdf:resource=\"http://www.selvarix.org/mondial/10/meta#Organization\"/>"));
		String q = enc("SELECT ?n WHERE { ?c <http://www.selvarix.org/mondial/10/meta#carCode> ?n } ORDER BY ?n");
		HttpResponse<String> xml = get("sparql?query=" + q, XML);
		assertTrue(xml.headers().firstValue("Content-Type").get().startsWith(XML));
		assertTrue(xml.body().replaceAll("\\s", "").contains("<literal>CH</literal></binding></result><result><bindingname=\"n\"><literal>D</literal>"), xml.body());
		// The HTML form of the same query reports the row count.
		assertTrue(get("sparql?query=" + q, HTML).body().contains("<h3>Results:  3</h3>"));
		String construct = get("sparql?query=" + enc("PREFIX mon: <http://www.selvarix.org/mondial/10/meta#> CONSTRUCT { ?c ?p ?n } WHERE { ?c ?p ?n FILTER(?n = \"CH\") }"), HTML).body();
		assertTrue(construct.contains("&lt;http://www.selvarix.org/mondial/10/countries/CH/&gt;"), construct);
		Model m = ModelFactory.createDefaultModel().add(ResourceFactory.createResource("urn:s"), RDFS.label, "A & B")
				.add(ResourceFactory.createResource("urn:s"), ResourceFactory.createProperty("http://www.selvarix.org/mondial/10/meta#name"), "C<D");
		StringBuffer s = new StringBuffer();
		// createRDFXML escapes & and < in literal text and writes the predicates with the rdfs and
		// mon prefixes.
		RDFFrontend.createRDFXML(ResultSetFactory.copyResults(QueryExecutionFactory.create("SELECT ?S ?P ?O WHERE { ?S ?P ?O }", m).execSelect()), s, "");
		assertTrue(s.toString().contains("<rdfs:label>A &amp; B</rdfs:label>") && s.toString().contains("<mon:name>C&lt;D</mon:name>"), s.toString());
	}

	@Test
	void blankNodeLinksAreBuiltAndResolved() throws Exception {
		Set<String> links = new TreeSet<String>();
		for (String page : new String[] {"countries/D/", "countries/D/provinces/Bayern/", "countries/D/provinces/Bayern/cities/Munich/"}) {
			// Pages write their links with a fixed host and port that differ from the test
			// server's. Only the path after them is captured, and it is later requested against
			// base. Names joined by double underscores, such as Border__Country_CH__Country_D,
			// stand for blank nodes.
			Matcher m = Pattern.compile("href=\"http://127.0.0.1:8080/(\\w*__[^\"]*)\"").matcher(get(page, HTML).body());
			while (m.find()) links.add(m.group(1));
		}
		assertEquals(Set.of("Border__Country_CH__Country_D", "Border__Country_D__Country_F",
				"Membership__Country_D__Organization_EU", "Encompassed__Continent_Europe__Country_D",
				"EthnicProportion__EthnicGroup_German__Country_D", "BelievedBy__Religion_Roman+Catholic__Country_D",
				"SpokenBy__Language_German__Country_D", "PopulationCount__Country_D__2011",
				"PopulationCount__Province_D_Bayern__2011", "PopulationCount__City_D_Bayern_Munich__2011"), links);
		for (String link : links) {
			String page = get(link, HTML).body();
			// Each generated name must resolve to a page for the same node, with three or four
			// triples.
			assertTrue(page.matches("(?s).*&lt;" + Pattern.quote(link) + "&gt; is subject in [34] entries.*"), link + ": " + page);
		}
		assertTrue(get("PopulationCount__City_D_Bayern_Munich__2011", HTML).body().contains("<td>1348335</td>"));
	}

	@Test
	void postFormActions() throws Exception {
		String index = post(HTML).body();
		assertTrue(index.contains("value=\"SPARQL query\""), index);
		String form = post(HTML, "action", "SPARQL query").body();
		// The empty query form offers the bundled examples, a blank query box and a zero timer.
		assertTrue(form.contains("<option value='family.sparql'>family</option>")
				&& form.contains("<textarea name=\"query-text\" rows=\"18\" cols=\"100\"></textarea>")
				&& form.contains("Time: 0 s"), form);
		String family = Files.readString(Path.of(EX + "family.sparql"));
		assertTrue(post(HTML, "action", "Get Query", "sparqlexampleid", "family.sparql", "previousqueryid", "None")
				.body().contains(family.replace("<", "&lt;").replace(">", "&gt;")));
		String data = post(HTML, "action", "Get Query and Data", "sparqlexampleid", "family.sparql", "previousqueryid", "None").body();
		// Get Query and Data also selects the example's data file and shows its text.
		assertTrue(data.contains("<option value='family.n3' selected='selected'>") && data.contains(":carl a :Person"), data);
		assertTrue(post(HTML, "action", "expand data input field", "sparqlexampleid", "None").body().contains("name=\"n3text\""));
		assertTrue(post(HTML, "action", "reset SPARQL query", "query-text", "SELECT * WHERE {}").body().contains("cols=\"100\"></textarea>"));

		String mondial = send(Files.readString(Path.of(EX + "mondial-countries.sparql")));
		assertTrue(mondial.contains("<h3>Results:  3</h3>") && mondial.contains("<td>Germany</td><td>356910</td><td>597.4194506374897</td>"), mondial);
		assertTrue(send("SELECT ?n WHERE { ?c mon:carCode ?n }").contains("<td>CH</td>"));
		// Echoed query text is escaped, so a literal </textarea> cannot close the text area early.
		assertTrue(send("SELECT ?c WHERE { ?c mon:name \"</textarea>\" }").contains("?c mon:name &quot;&lt;/textarea&gt;&quot; }</textarea>"));
		assertTrue(send(family).contains("<tr><td>Bert</td><td>Anna</td></tr><tr><td>Carl</td><td>Bert</td></tr>"));
		String animals = Files.readString(Path.of(EX + "animals-reasoning.sparql"));
		assertTrue(send(animals).contains("<h3>Results:  0</h3>"));
		// The reasoning field turns inference on; without it the animals query finds nothing.
		assertTrue(send(animals, "reasoning", "on").contains("animals#rex</a>"));
		String n3 = Files.readString(Path.of(EX + "family.n3")) + ":dora :hasParent :carl .\n";
		String children = "prefix : <http://example.org/family#>\nSELECT ?c\nFROM <file:family.n3>\nWHERE { :carl :hasChild ?c }";
		assertTrue(post(HTML, "action", "Get Data Example", "n3exampleid", "family.n3", "sparqlexampleid", "None")
				.body().contains(":carl a :Person"));
		assertTrue(post(HTML, "action", "Get Data Example", "n3exampleid", "None-null", "sparqlexampleid", "None", "query-text", children)
				.body().contains(":carl a :Person"));
		// Data posted in n3text is used for the query's FROM of the example file. With reasoning
		// on, the added dora triple makes dora a child of carl.
		assertTrue(send(children, "reasoning", "on", "n3exampleid", "family.n3", "n3text", n3).contains("family#dora</a>"));
		String parents = children.replace(":carl :hasChild ?c", ":erik :hasParent ?c");
		// A blank node in the results is printed with its _:b label.
		assertTrue(send(parents, "n3exampleid", "family.n3", "n3text", n3 + ":erik :hasParent [ a :Person ] .\n").contains("<td>_:b"));

		// A post with only a query field and the SPARQL XML Accept header is answered as an
		// endpoint call.
		String results = post(XML, "query", "SELECT ?n WHERE { ?o <http://www.selvarix.org/mondial/10/meta#abbrev> ?n } ORDER BY ?n").body();
		assertTrue(results.contains("<literal>EU</literal>") && results.contains("<literal>UN</literal>"), results);
	}

	@Test
	void fromFilesOutsideTheWorkingDirectoryAreRefused() throws Exception {
		Path outside = Files.createTempFile("outside", ".n3");
		Path inside = Files.createTempFile(Path.of("target"), "inside", ".n3");
		for (Path p : new Path[] {outside, inside}) {
			Files.writeString(p, "<urn:x> <urn:p> \"secret\" .\n");
			String q = "SELECT ?o FROM <file://" + p.toAbsolutePath() + "> WHERE { <urn:x> <urn:p> ?o }";
			// A FROM file under the working directory (here target) is read and its literal
			// returned. One in the system temp folder is refused, so its literal never appears.
			assertEquals(p == inside, get("sparql?query=" + enc(q), XML).body().contains("secret"), p.toString());
			Files.delete(p);
		}
	}

	@Test
	void invalidQueryReportsTheParseError() throws Exception {
		HttpResponse<String> r = post(HTML, "action", "send SPARQL query", "sparqlexampleid", "None", "query-text", "SELECT ?x WHERE {\n ?x mon:name }");
		// A parse error returns status 500 with the exception message in the body.
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("QueryParseException: Encountered"), r.body());
	}

	@Test
	void mathFunctionInQuery() throws Exception {
		String q = "PREFIX math: <http://www.w3.org/2005/xpath-functions/math#> SELECT (math:pow(2, 10) AS ?p) (math:log10(1000) AS ?l) WHERE {}";
		String body = get("sparql?query=" + enc(q), XML).body();
		// pow(2, 10) gives the integer 1024, and log10(1000) gives the double 3.0e0.
		assertTrue(body.contains(">1024<") && body.contains(">3.0e0<"), body);
	}

	@Test
	void jenaBasicQueriesTheGivenEndpoint() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			JenaBasic.main(new String[] {base + "sparql"});
		} finally {
			System.setOut(old);
		}
		// Spaces are stripped from the printed table so the check depends only on cell contents.
		// JenaBasic queries the endpoint passed as its argument and lists the three country names
		// in the order shown.
		assertTrue(out.toString(StandardCharsets.UTF_8).replaceAll(" ", "").contains("|\"France\"|\n|\"Germany\"|\n|\"Switzerland\"|"), out.toString());
	}
}
