/*
 * Loads the given ontology files into an EnrichmentModel, then asks a ResourceExplorer to discover
 * devices on the CSE whose OBIX descriptor carries an identifying name. The discovery map goes
 * from that identifier to the device's hosting resource URI: the identifier selects the enrichment
 * query, and the URI is where the result is posted as a semantic descriptor. main repeats the same
 * steps with a fixed set of four ontology files and without the debug log.
 */
package org.fr.laas.semantics.enricher;

import java.io.File;
import java.io.StringWriter;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jena.rdf.model.Model;
import org.fr.laas.semantics.enricher.model.EnrichmentModel;
import org.fr.laas.semantics.enricher.om2m.ResourceExplorer;

public class EnrichmentController {
	private static Log LOGGER = LogFactory.getLog(EnrichmentController.class);

	public void performEnrichment(File ... files){
		EnrichmentModel m = new EnrichmentModel(files);
		// Targets a local CSE (system property fr.laas.semantics.enricher.instanceBase, by default
		// http://localhost:8080/~); discovery and descriptor creation both go through this explorer.
		ResourceExplorer r = new ResourceExplorer(System.getProperty("fr.laas.semantics.enricher.instanceBase", "http://localhost:8080/~"), "/in-cse", "/in-name");
		Map<String, String> convertibleResources = r.exploreConvertibleResources();
		for (String name : convertibleResources.keySet()){
			Model descriptor = m.retrieveDeviceDescriptor(name);
			// A null descriptor means the device has no query, no query folder was loaded, or
			// substitution failed; such devices are silently skipped.
			if(descriptor != null){
				StringWriter descriptorWriter = new StringWriter();
				// Jena's write(Writer) without a language serializes as RDF/XML, which matches the
				// representation OM2MClient declares for the descriptor.
				descriptor.write(descriptorWriter);
				System.out.println(convertibleResources.get(name));
				LOGGER.debug("Enriching "+convertibleResources.get(name));
				r.createSemanticDescriptor(convertibleResources.get(name), descriptorWriter.toString());
			}
		}
	}

	public static void main(String[] args) {
		
		EnrichmentModel m = new EnrichmentModel(new File("ontologies/opa-sample.owl"), new File("ontologies/opa-common.owl"), new File("ontologies/IoT-O.owl"), new File("ontologies/opa-appartment.owl"));
		ResourceExplorer r = new ResourceExplorer(System.getProperty("fr.laas.semantics.enricher.instanceBase", "http://localhost:8080/~"), "/in-cse", "/in-name");
		Map<String, String> convertibleResources = r.exploreConvertibleResources();
		for (String name : convertibleResources.keySet()){
			Model descriptor = m.retrieveDeviceDescriptor(name);
			if(descriptor != null){
				StringWriter descriptorWriter = new StringWriter();
				descriptor.write(descriptorWriter);
				System.out.println(convertibleResources.get(name));
				r.createSemanticDescriptor(convertibleResources.get(name), descriptorWriter.toString());
			}
		}
	}

}
