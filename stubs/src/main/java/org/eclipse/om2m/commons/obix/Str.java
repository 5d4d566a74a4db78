// Replacement for the oneM2M client library's oBIX Str: a named string field.
package org.eclipse.om2m.commons.obix;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "str")
@XmlAccessorType(XmlAccessType.FIELD)
public class Str {
	@XmlAttribute
	private String name;
	@XmlAttribute
	private String val;

	public String getName() {
		return name;
	}

	public String getVal() {
		return val;
	}
}
