// Replacement for the oneM2M client library's ObixDecoder: oBIX XML to an Obj through JAXB.
package org.eclipse.om2m.commons.obix.io;

import java.io.StringReader;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import org.eclipse.om2m.commons.obix.Obj;

public class ObixDecoder {
	private static JAXBContext context;

	public static Obj fromString(String obix) {
		try {
			return (Obj) context().createUnmarshaller().unmarshal(new StringReader(obix));
		} catch (JAXBException e) {
			throw new IllegalArgumentException("Not an oBIX object: " + obix, e);
		}
	}

	private static synchronized JAXBContext context() throws JAXBException {
		if (context == null) {
			// JAXB finds its implementation through the context class loader: inside an OSGi bundle
			// that loader must be the bundle's own.
			Thread t = Thread.currentThread();
			ClassLoader old = t.getContextClassLoader();
			t.setContextClassLoader(ObixDecoder.class.getClassLoader());
			try {
				context = JAXBContext.newInstance(Obj.class);
			} finally {
				t.setContextClassLoader(old);
			}
		}
		return context;
	}
}
