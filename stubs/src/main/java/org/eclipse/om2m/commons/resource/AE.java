// Replacement for the oneM2M client library's AE (application entity, resource type 2).
package org.eclipse.om2m.commons.resource;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Only the AE-ID can be read back here, while the library's AE also has getters for its other
 * attributes.
 */
@XmlRootElement(name = "ae")
public class AE extends Resource {
	@XmlElement(name = "api")
	private String appID;
	@XmlElement(name = "aei")
	private String aeid;
	@XmlElement(name = "rr")
	private Boolean requestReachability;

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getAEID() {
		return aeid;
	}

	public void setAEID(String aeid) {
		this.aeid = aeid;
	}

	public void setRequestReachability(Boolean requestReachability) {
		this.requestReachability = requestReachability;
	}
}
