// Replacement for the oneM2M client library's ContentInstance (resource type 4).
package org.eclipse.om2m.commons.resource;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "cin")
public class ContentInstance extends Resource {
	@XmlElement(name = "con")
	private String content;

	public String getContent() {
		return content;
	}
}
