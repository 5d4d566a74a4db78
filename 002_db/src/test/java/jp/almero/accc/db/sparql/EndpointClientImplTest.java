/*
 * Runs EndpointClientImpl against an embedded Fuseki server on a free loopback port, loaded with
 * the TriG sample as dataset "ds", so every test sends real SPARQL over HTTP. The server starts
 * once before all tests and stops after them. Each test builds its own client from the shared
 * endpoint URL. Output the client prints to standard out is captured through printed, which lets
 * tests check the generated HTML and SPARQL text.
 */
package jp.almero.accc.db.sparql;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.hpl.jena.query.QueryParseException;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.sparql.engine.http.QueryExceptionHTTP;
import org.apache.jena.fuseki.EmbeddedFusekiServer;
import org.apache.jena.riot.RDFDataMgr;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

class EndpointClientImplTest {

	static final String REC = "http://bio2rdf.org/pubmed:11290940";
	static final String REC2 = "http://bio2rdf.org/pubmed:11290941";
	static final String PV = "http://bio2rdf.org/pubmed_vocabulary:";
	static EmbeddedFusekiServer server;
	static String endpoint;

	/**
	 * Binding port 0 lets the OS pick a free port. The socket is closed on return, so the port can
	 * be handed to the server, or left with nothing listening in the unreachable-endpoint test.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		int port = freePort();
		server = EmbeddedFusekiServer.create(port, RDFDataMgr.loadDataset("data/pubmed-sample.trig").asDatasetGraph(), "ds");
		server.start();
		endpoint = "http://127.0.0.1:" + port + "/ds/query";
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	static EndpointClientImpl client() throws Exception {
		return new EndpointClientImpl(new URL(endpoint));
	}

	interface Run {
		void run() throws Exception;
	}

	/**
	 * Swaps System.out for a UTF-8 buffer while r runs and restores it in finally, so a failing
	 * call cannot leave later tests writing into the buffer. The same charset decodes the captured
	 * bytes.
	 */
	static String printed(Run r) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			r.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	@Test
	void mainPrintsInstanceTableAndWritesClassTable() throws Exception {
		// main is expected to print the instance table of the sample record to standard out and to
		// write the class table to this fixed file. The finally block deletes the file whether or
		// not the assertions pass.
		File written = new File("C:\\Users\\someuser\\Desktop\\ClassInstanceTable.html");
		String printed = printed(() -> EndpointClientImpl.main(new String[] { endpoint }));
		try {
			assertTrue(printed.contains("<title>pubmed:11290940</title>"));
			assertTrue(printed.contains("<td>Sample record one</td>"));
			String html = new String(Files.readAllBytes(written.toPath()), "UTF-8");
			assertTrue(html.contains("<td>" + REC2 + "</td>"));
		} finally {
			written.delete();
		}
	}

	@Test
	void listsGraphClassAndVariableUris() throws Exception {
		EndpointClientImpl c = client();
		URI[] graphs = c.getGraphURIs();
		assertEquals(Arrays.asList(URI.create("http://bio2rdf.org/graph:pubmed-sample")), Arrays.asList(graphs));
		// pubmed_vocabulary:Journal is a class too, but carries no rdfs:label; Review is only used as a type,
		// Letter is only a subclass
		assertEquals(new HashSet<>(Arrays.asList(URI.create(PV + "PubMedRecord"), URI.create(PV + "Review"), URI.create(PV + "Letter"))),
				new HashSet<>(Arrays.asList(c.getClassURIs())));
		// getClassURIs with graphs prints the query it sends. The check shows each graph is added
		// as a FROM clause ahead of the WHERE block.
		assertTrue(printed(() -> c.getClassURIs(graphs)).contains("FROM <http://bio2rdf.org/graph:pubmed-sample>\nWHERE{"));
		// rows where ?x is unbound are skipped
		assertEquals(Collections.singletonList(URI.create(REC)), Arrays.asList(c.getURIs(
				"SELECT ?x WHERE { ?s a <" + PV + "PubMedRecord> OPTIONAL { ?s <" + PV + "cites> ?x } }", "x")));
	}

	@Test
	void instanceTableHasForwardAndReverseRows() throws Exception {
		EndpointClientImpl c = client();
		Model m = c.getInstanceTable(URI.create(REC));
		Resource rec = m.createResource(REC);
		// getInstanceTable returns both directions: the record's own properties and the triples in
		// which another resource points at it, here REC2 citing REC.
		assertTrue(m.contains(m.createResource(REC2), m.createProperty(PV + "cites"), rec));
		assertTrue(m.contains(rec, m.createProperty(PV + "year"), "2001"));
		String html = c.model2HTMLTable(m, URI.create(REC));
		// Predicates and objects are shown by their rdfs:label with a Class line beneath. A
		// predicate without a label, such as year, falls back to its prefixed name.
		assertTrue(html.contains(">Title</a><br>Class:<a href=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#Property\">Property</a></td><td>Sample record one</td>"));
		assertTrue(html.contains("<td><a href=\"http://bio2rdf.org/pubmed_journal:sample#j1\">Journal of Samples</a><br>Class:"));
		assertTrue(html.contains(">pubmed_vocabulary:year</a></td><td>2001</td>"));
		// REC2 is in the model only as the subject of a reverse triple, and the HTML table leaves
		// such rows out.
		assertFalse(html.contains(REC2));
	}

	@Test
	void classTableHeadsColumnsWithPropertyLabels() throws Exception {
		EndpointClientImpl c = client();
		String html = c.makeClassTable(URI.create(PV + "PubMedRecord"));
		assertTrue(html.contains("<a href=\"" + PV + "title\">Title</a></th>"));
		assertTrue(html.contains("<a href=\"" + PV + "year\">pubmed_vocabulary:year</a></th>"));
		assertTrue(html.contains("<a href=\"" + PV + "cites\">pubmed_vocabulary:cites</a></th>"));
		assertTrue(html.contains("<tr><td>" + REC + "</td>"));
		assertTrue(html.contains("<td>http://bio2rdf.org/pubmed_journal:sample#j1</td>"));
		assertTrue(html.contains("<td>Sample record two: A &amp; B &lt;ok&gt;</td>"));
		// As the two cases show, the file name is the part after the last slash, or after the '#'
		// when there is one: pubmed_journal:sample#j1 gives j1.
		assertEquals("pubmed:11290940", c.getFilenameWithURIString(REC));
		assertEquals("j1", c.getFilenameWithURIString("http://bio2rdf.org/pubmed_journal:sample#j1"));
	}

	@Test
	void httpsUrisAreQueriedInBrackets() throws Exception {
		// The sample uses http URIs, so the https forms match nothing. The instance table comes
		// back empty and the class table holds only its header row, which shows the URIs are sent
		// as bracketed IRIs without an error.
		EndpointClientImpl c = client();
		assertTrue(c.getInstanceTable(URI.create("https://bio2rdf.org/pubmed:11290940")).isEmpty());
		assertEquals("<table border=\"2\"><tr><th>Instance</th></tr></table>", c.makeClassTable(URI.create("https://bio2rdf.org/pubmed_vocabulary:PubMedRecord")));
	}

	@Test
	void malformedQueryAndUnreachableEndpointThrow() throws Exception {
		// A syntax error is raised while parsing, before any request is sent. A freed port with no
		// listener makes the HTTP query itself fail.
		assertThrows(QueryParseException.class, () -> client().getURIs("SELECT ?x WHERE {", "x"));
		EndpointClientImpl dead = new EndpointClientImpl(new URL("http://127.0.0.1:" + freePort() + "/ds/query"));
		assertThrows(QueryExceptionHTTP.class, () -> dead.getInstanceTable(URI.create(REC)));
	}
}
