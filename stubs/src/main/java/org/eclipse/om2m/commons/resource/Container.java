// Replacement for the oneM2M client library's Container (resource type 3).
package org.eclipse.om2m.commons.resource;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "cnt")
public class Container extends Resource {
}
