// Part of the stand-ins: makes the JAXB contexts of the oneM2M replacements, inside OSGi or not.
package rdfparts.stubs;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

public final class Jaxb {
	private Jaxb() {
	}

	/** A context for the classes, made with the class loader of the stand-ins. */
	public static JAXBContext newContext(Class<?>... classes) throws JAXBException {
		// JAXB finds its implementation through the context class loader: inside an OSGi bundle
		// that loader must be the bundle's own.
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		t.setContextClassLoader(Jaxb.class.getClassLoader());
		try {
			return JAXBContext.newInstance(classes);
		} finally {
			t.setContextClassLoader(old);
		}
	}
}
