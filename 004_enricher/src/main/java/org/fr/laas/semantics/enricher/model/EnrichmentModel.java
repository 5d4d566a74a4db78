package org.fr.laas.semantics.enricher.model;

import fr.rendatro.melodi.sparql.exceptions.IncompleteSubstitutionException;
import fr.rendatro.melodi.sparql.exceptions.NotAFolderException;
import fr.rendatro.melodi.sparql.files.FolderManager;
import fr.rendatro.melodi.sparql.files.QueryTemplate;
import fr.rendatro.tools.queries.QueryEngine;
import fr.rendatro.tools.utils.ModelLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.jena.rdf.model.Model;

public class EnrichmentModel {
	/**
	 * Map devices to enrichment queries to perform.
	 * Only the first query of each list is currently executed.
	 */
	private static Map<String, List<String>> devicesEnrichmentQueries = new HashMap<>();
	static {
		// Each key must equal the identifier read from a device's OBIX descriptor; any other
		// device gets no descriptor.
		devicesEnrichmentQueries.put(Constants.ADREAM_HUE_01, new ArrayList<>());
		devicesEnrichmentQueries.get(Constants.ADREAM_HUE_01).add("device");
		devicesEnrichmentQueries.put(Constants.ADREAM_HUE_02, new ArrayList<>());
		devicesEnrichmentQueries.get(Constants.ADREAM_HUE_02).add("device");
		devicesEnrichmentQueries.put(Constants.ADREAM_SAMPLE_LAMP_0, new ArrayList<>());
		devicesEnrichmentQueries.get(Constants.ADREAM_SAMPLE_LAMP_0).add("device");	
		devicesEnrichmentQueries.put(Constants.ADREAM_SAMPLE_LAMP_1, new ArrayList<>());
		devicesEnrichmentQueries.get(Constants.ADREAM_SAMPLE_LAMP_1).add("device");
		devicesEnrichmentQueries.put(Constants.ADREAM_LED_BULB_01, new ArrayList<>());
		devicesEnrichmentQueries.get(Constants.ADREAM_LED_BULB_01).add("device");
	}
	
	private Model knowledgeBase;
	private FolderManager queryFolder;
	
	/**
	 * The query folder path comes from the fr.laas.semantics.enricher.queryFolder system property.
	 * If the folder is rejected, only the stack trace is printed and queryFolder stays unloaded,
	 * so no device gets a descriptor.
	 */
	public EnrichmentModel(){
		//init the query folder
		try {
			queryFolder = new FolderManager(System.getProperty("fr.laas.semantics.enricher.queryFolder"));
			queryFolder.loadQueries();
		} catch (NotAFolderException e) {
			e.printStackTrace();
		}
	}
	
	
	public EnrichmentModel(String...uris){
		// Query templates are loaded before the knowledge base.
		this();
		this.knowledgeBase = ModelLoader.getLoadedModel(uris);
	}

	public EnrichmentModel(File ... files){
		this();
		this.knowledgeBase = ModelLoader.getLoadedModel(files);
	}
	
	public Model getModel(){
		return this.knowledgeBase;
	}
	
	/**
	 * Builds the descriptor of a device by running its enrichment query on the knowledge base.
	 * @param deviceName name of the device
	 * @return the constructed descriptor, null if the device has no enrichment query or the query failed
	 */
	public Model retrieveDeviceDescriptor(String deviceName){
		// Devices without an entry, or all devices when no query folder was loaded, are skipped
		// here, before any query is built.
		if(queryFolder == null || !devicesEnrichmentQueries.containsKey(deviceName)){
			return null;
		}
		Map<String, String> substitution = new HashMap<>();
		// Fills the name placeholder of the template with the device identifier.
		substitution.put("name", deviceName);
		//Execute construct query and return result
		try {
			// Only the first query name of the device's list is used; it is looked up among the
			// loaded templates (none of that name gives null) and its CONSTRUCT result is returned.
			QueryTemplate template = this.queryFolder.getTemplateQueries().get(devicesEnrichmentQueries.get(deviceName).get(0));
			if(template == null){
				return null;
			}
			return QueryEngine.constructQuery(template.substitute(substitution), knowledgeBase);
		} catch (IncompleteSubstitutionException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
}
