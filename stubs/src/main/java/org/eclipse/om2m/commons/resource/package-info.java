// Replacement for the oneM2M client library's resources: XML names of the oneM2M protocol (m2m namespace, short names).
@XmlSchema(namespace = "http://www.onem2m.org/xml/protocols", xmlns = @XmlNs(prefix = "m2m", namespaceURI = "http://www.onem2m.org/xml/protocols"))
package org.eclipse.om2m.commons.resource;

import jakarta.xml.bind.annotation.XmlNs;
import jakarta.xml.bind.annotation.XmlSchema;
