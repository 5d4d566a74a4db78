// Replacement for the oneM2M client library's JAXB Mapper: resources to oneM2M XML and back.
package org.eclipse.om2m.datamapping.jaxb;

import java.io.StringReader;
import java.io.StringWriter;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import org.eclipse.om2m.commons.resource.AE;
import org.eclipse.om2m.commons.resource.Container;
import org.eclipse.om2m.commons.resource.ContentInstance;
import org.eclipse.om2m.commons.resource.SemanticDescriptor;
import org.eclipse.om2m.commons.resource.URIList;

import rdfparts.stubs.Jaxb;

/**
 * This stub ignores the media type given to the constructor and always reads and writes XML,
 * whereas OM2M's Mapper also handles JSON.
 */
public class Mapper {
	private static JAXBContext context;

	/** Only "application/xml" is mapped. */
	public Mapper(String mediaType) {
	}

	public String objToString(Object obj) {
		try {
			StringWriter w = new StringWriter();
			context().createMarshaller().marshal(obj, w);
			return w.toString();
		} catch (JAXBException e) {
			throw new IllegalArgumentException("Cannot map " + obj, e);
		}
	}

	public Object stringToObj(String xml) {
		try {
			return context().createUnmarshaller().unmarshal(new StringReader(xml));
		} catch (JAXBException e) {
			throw new IllegalArgumentException("Not a oneM2M resource: " + xml, e);
		}
	}

	private static synchronized JAXBContext context() throws JAXBException {
		if (context == null) {
			context = Jaxb.newContext(AE.class, Container.class, ContentInstance.class, SemanticDescriptor.class, URIList.class);
		}
		return context;
	}
}
