// Replacement for the oneM2M client library's ObixDecoder: oBIX XML to an Obj through JAXB.
package org.eclipse.om2m.commons.obix.io;

import java.io.StringReader;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import org.eclipse.om2m.commons.obix.Obj;

import rdfparts.stubs.Jaxb;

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
			context = Jaxb.newContext(Obj.class);
		}
		return context;
	}
}
