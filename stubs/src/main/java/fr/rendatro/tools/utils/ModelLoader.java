// Replacement for the tools library's ModelLoader: one model holding every file read (syntax from the name).
package fr.rendatro.tools.utils;

import java.io.File;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.riot.RDFDataMgr;

public class ModelLoader {
	public static Model getLoadedModel(String... uris) {
		Model model = ModelFactory.createDefaultModel();
		for (String uri : uris) {
			RDFDataMgr.read(model, uri);
		}
		return model;
	}

	public static Model getLoadedModel(File... files) {
		Model model = ModelFactory.createDefaultModel();
		for (File f : files) {
			RDFDataMgr.read(model, f.getPath());
		}
		return model;
	}
}
