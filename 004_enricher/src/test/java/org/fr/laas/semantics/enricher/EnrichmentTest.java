/*
 * Drives the semantic enricher end to end against CseServer, a stub oneM2M CSE started on a free
 * port before each test and stopped after it. startCse points the enricher's system properties
 * (instance base, CSE address, query folder) at the stub, so EnrichmentController, Activator and
 * EnrichmentModel read them when they run. The shared static OM2MClient registers devices the way
 * users do. Tests then read back the semantic descriptors written into the CSE, or check that none
 * exist, and probe the client's create, discover and delete calls.
 */
package org.fr.laas.semantics.enricher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.ResourceFactory;
import org.eclipse.om2m.commons.constants.Operation;
import org.eclipse.om2m.commons.resource.AE;
import org.eclipse.om2m.commons.resource.ResponsePrimitive;
import org.fr.laas.semantics.enricher.model.EnrichmentModel;
import org.fr.laas.semantics.enricher.om2m.OM2MClient;
import org.fr.laas.semantics.enricher.om2m.ResourceExplorer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

import rdfparts.stubs.CseServer;

class EnrichmentTest {
	/**
	 * Name of the system property that gives EnrichmentModel its folder of SPARQL queries. Tests
	 * that change it must restore it.
	 */
	private static final String QUERY_FOLDER = "fr.laas.semantics.enricher.queryFolder";
	private static final Property IDENTIFIER = ResourceFactory.createProperty("http://example.org/opa-common#identifier");
	private static final File[] ONTOLOGIES = { new File("ontologies/opa-sample.owl"), new File("ontologies/opa-common.owl"),
			new File("ontologies/IoT-O.owl"), new File("ontologies/opa-appartment.owl") };

	private static CseServer cse;
	private static String base;
	private static OM2MClient client;

	@BeforeEach
	void startCse() {
		// Port 0 lets the stub take any free port. base is built from the port it reports after
		// start, and every resource path below is appended to it.
		cse = new CseServer(0);
		cse.start();
		base = "http://127.0.0.1:" + cse.getPort() + "/~";
		System.setProperty("fr.laas.semantics.enricher.instanceBase", base);
		System.setProperty("om2m.cse.address", base);
		System.setProperty(QUERY_FOLDER, "queries");
		client = new OM2MClient(base, "/in-cse", "/in-name");
	}

	@AfterEach
	void stopCse() {
		cse.stop();
	}

	/** Registers a device as its users do: an AE with a DESCRIPTOR container holding an oBIX content instance. */
	private static void register(String ae, String obix) {
		client.createDevice(ae);
		// '&' is escaped before '<' so that the &lt; entities added by the second replace are not
		// turned into &amp;lt;. The oBIX document therefore travels as text inside the con
		// element.
		String cin = "<m2m:cin xmlns:m2m=\"http://www.onem2m.org/xml/protocols\"><con>"
				+ obix.replace("&", "&amp;").replace("<", "&lt;") + "</con></m2m:cin>";
		// The content instance is posted into the DESCRIPTOR container that createDevice made. The
		// last argument is the resource type code sent with the request.
		client.sendRequest(client.createRP(base + "/in-cse/in-name/" + ae + "/DESCRIPTOR", cin, Operation.CREATE, "application/xml", 4));
	}

	private static String aeUri(String ae) {
		return base + "/in-cse/in-name/" + ae;
	}

	/** @return the RDF held by the SEMANTIC_DESC of an AE */
	private static Model semanticDescriptor(String ae) {
		ResponsePrimitive rsp = client.sendRequest(client.createRP(aeUri(ae) + "/SEMANTIC_DESC", "", Operation.RETRIEVE, "application/xml", 24));
		// The regex takes everything between the first <dsp> and the last </dsp> on a single line,
		// since '.' does not cross newlines. The captured text is Base64, decoded as UTF-8 and
		// parsed as RDF/XML.
		Matcher m = Pattern.compile("<dsp>(.*)</dsp>").matcher((String) rsp.getContent());
		assertTrue(m.find(), (String) rsp.getContent());
		String rdf = new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8);
		return ModelFactory.createDefaultModel().read(new StringReader(rdf), null);
	}

	@Test
	void performEnrichmentDescribesKnownDevicesOnly() {
		// Only identifiers the ontologies describe get a descriptor. LAMP_1 gains one carrying its
		// identifier, while the THERMOSTAT_7 AE is left without SEMANTIC_DESC.
		register("AE_LAMP_1", "<obj><str name=\"appId\" val=\"LAMP_1\"/></obj>");
		register("AE_UNKNOWN", "<obj><str name=\"appId\" val=\"THERMOSTAT_7\"/></obj>");
		new EnrichmentController().performEnrichment(ONTOLOGIES);
		assertTrue(semanticDescriptor("AE_LAMP_1").contains(null, IDENTIFIER, "LAMP_1"));
		assertFalse(client.resourceExists(aeUri("AE_UNKNOWN") + "/SEMANTIC_DESC", 24));
	}

	@Test
	void activatorEnrichesOnStartAndClearsContextOnStop() throws Exception {
		register("AE_HUE_1", "<obj><str name=\"name\" val=\"PHL_LMP_01\"/></obj>");
		// A dynamic proxy stands in for the OSGi context. Every method on it returns null, so
		// start can store it and enrich without a running framework.
		BundleContext ctx = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BundleContext.class }, (p, m, a) -> null);
		Activator activator = new Activator();
		activator.start(ctx);
		assertSame(ctx, Activator.getContext());
		assertTrue(semanticDescriptor("AE_HUE_1").contains(null, IDENTIFIER, "PHL_LMP_01"));
		activator.stop(ctx);
		// stop clears the static context, so getContext returns a value again only after another
		// start.
		assertNull(Activator.getContext());
	}

	@Test
	void retrieveDeviceDescriptorBuildsTheKnownDeviceOnly() {
		EnrichmentModel m = new EnrichmentModel(ONTOLOGIES);
		// The descriptor comes from the loaded ontologies and includes related facts such as the
		// room, but only for the requested identifier. An identifier the ontologies lack gives
		// null.
		Model d = m.retrieveDeviceDescriptor("AEON_LED_BULB");
		assertTrue(d.contains(null, IDENTIFIER, "AEON_LED_BULB"));
		assertTrue(d.contains(null, null, "kitchen"), "the room is described");
		assertFalse(d.contains(null, IDENTIFIER, "LAMP_0"));
		assertNull(m.retrieveDeviceDescriptor("FIBARO_WALL_PLUG"));
	}

	@Test
	void queryFolderFaults() {
		// The original folder is put back in finally, so the property holds its normal value even
		// if an assertion fails.
		String folder = System.getProperty(QUERY_FOLDER);
		try {
			// a placeholder left unfilled gives no descriptor
			System.setProperty(QUERY_FOLDER, "src/test/resources/incomplete");
			assertNull(new EnrichmentModel(ONTOLOGIES).retrieveDeviceDescriptor("LAMP_0"));
			// a query folder that is not a folder, or none, is refused, the knowledge base still loads
			// and no descriptor is built
			System.setProperty(QUERY_FOLDER, "queries/device.rq");
			// With a file given as the folder, the ontologies still load into a model that knows
			// LAMP_0, yet no descriptor can be built.
			EnrichmentModel m = new EnrichmentModel(ONTOLOGIES);
			assertTrue(m.getModel().contains(null, IDENTIFIER, "LAMP_0"));
			assertNull(m.retrieveDeviceDescriptor("LAMP_0"));
			System.clearProperty(QUERY_FOLDER);
			assertNull(new EnrichmentModel(ONTOLOGIES).retrieveDeviceDescriptor("LAMP_0"));
		} finally {
			System.setProperty(QUERY_FOLDER, folder);
		}
	}

	@Test
	void om2mClientCreatesDiscoversAndDeletes() {
		// createDevice returns the AE id. The AE is reachable by that id under /in-cse and by its
		// name under /in-cse/in-name, with DESCRIPTOR and DATA containers beneath it.
		String aeid = client.createDevice("AE_DEVICE");
		assertTrue(client.resourceExists(base + "/in-cse/" + aeid, 2));
		assertTrue(client.resourceExists(aeUri("AE_DEVICE") + "/DESCRIPTOR", 3));
		assertTrue(client.resourceExists(aeUri("AE_DEVICE") + "/DATA", 3));
		assertFalse(client.resourceExists(aeUri("AE_DEVICE") + "/MISSING", 3));
		List<String> aes = client.discoverTypedChildResources(base + "/in-cse", 2);
		assertTrue(aes.contains("/in-cse/in-name/AE_DEVICE"));
		// Discovery returns CSE-relative paths of children with the given type code, here
		// DESCRIPTOR then DATA.
		assertEquals(List.of("/in-cse/in-name/AE_DEVICE/DESCRIPTOR", "/in-cse/in-name/AE_DEVICE/DATA"),
				client.discoverTypedChildResources(aeUri("AE_DEVICE"), 3));
		assertNotNull(client.createSemanticDescriptor(aeUri("AE_DEVICE"), "SD", "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"/>"));
		assertTrue(client.resourceExists(aeUri("AE_DEVICE") + "/SD", 24));

		AE ae = client.createAE("AE_GONE");
		assertNotNull(client.createContainer("DATA", ae.getAEID()));
		// Deleting the AE also removes its DATA container, which no longer shows up in discovery.
		client.deleteResource(ae);
		assertFalse(client.resourceExists(aeUri("AE_GONE"), 2));
		assertFalse(client.discoverTypedChildResources(base + "/in-cse", 3).contains("/in-cse/in-name/AE_GONE/DATA"));
		// Names under in-name are unique: a second createAE with a taken name returns null, and
		// createDevice then returns null as well.
		assertNull(client.createAE("AE_DEVICE"), "a taken name is refused");
		assertNull(client.createDevice("AE_DEVICE"), "a taken name gives no device");
	}

	@Test
	void firstIdentifyingObixFieldNamesTheDevice() {
		// The first field counted as an identifier is the str named name. The int appId is passed
		// over, kind does not identify a device, and the later str appId is ignored once
		// OBIX_FIRST is found.
		register("AE_OBIX", "<obj><int name=\"appId\" val=\"9\"/><str name=\"kind\" val=\"lamp\"/>"
				+ "<str name=\"name\" val=\"OBIX_FIRST\"/><str name=\"appId\" val=\"OBIX_SECOND\"/></obj>");
		register("AE_NO_ID", "<obj><str name=\"kind\" val=\"plug\"/></obj>");
		client.createAE("AE_NO_DESCRIPTOR");
		client.createDevice("AE_EMPTY_DESCRIPTOR");
		// exploreConvertibleResources maps each device identifier to its AE URI. AEs with no
		// identifying field, no DESCRIPTOR container or an empty one are left out.
		Map<String, String> found = new ResourceExplorer(base, "/in-cse", "/in-name").exploreConvertibleResources();
		assertEquals(aeUri("AE_OBIX"), found.get("OBIX_FIRST"));
		assertFalse(found.containsKey("OBIX_SECOND") || found.containsKey("9") || found.containsKey("lamp") || found.containsKey("plug"));
		assertFalse(found.containsValue(aeUri("AE_NO_DESCRIPTOR")) || found.containsValue(aeUri("AE_EMPTY_DESCRIPTOR")));
	}
}
