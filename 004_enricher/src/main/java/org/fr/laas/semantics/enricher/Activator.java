package org.fr.laas.semantics.enricher;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Automatically launch the enrichment process on component activation.
 * TODO We need way to make this take a specific set of ontologies as a parameter, and to launch the process after being signaled to
 * avoid being activated by default
 */
public class Activator implements BundleActivator {
	/**
	 * Logger instance
	 */
	private static Log LOGGER = LogFactory.getLog(Activator.class);

	private static BundleContext context;

	static BundleContext getContext() {
		return context;
	}
	
	@Override
	public void start(BundleContext bundleContext) throws Exception {
		// The context is stored before enrichment runs, so getContext() already returns it while
		// start() is still working.
		Activator.context = bundleContext;
		LOGGER.info("Activating enrichment component...");
		EnrichmentController ec = new EnrichmentController();
		// Enrichment runs synchronously inside start(), so the bundle is not active until every
		// device has been processed; the files are resolved against the working directory.
		ec.performEnrichment(new File("ontologies/opa-sample.owl"), new File("ontologies/opa-common.owl"), new File("ontologies/IoT-O.owl"), new File("ontologies/opa-appartment.owl"));
		LOGGER.info("Enrichment component activated");
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		// Cleared so getContext() returns null once the bundle has stopped.
		Activator.context = null;
		System.out.println("Enrichment component deactivated");
	}

}
