// Replacement for the oneM2M client library's URIList: the answer to a discovery.
package org.eclipse.om2m.commons.resource;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlList;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "uril")
@XmlAccessorType(XmlAccessType.FIELD)
public class URIList {
	@XmlValue
	@XmlList
	private List<String> listOfUri = new ArrayList<>();

	public List<String> getListOfUri() {
		return listOfUri;
	}
}
