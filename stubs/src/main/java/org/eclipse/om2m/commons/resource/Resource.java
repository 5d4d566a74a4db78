// Replacement for the oneM2M client library's Resource: the attributes every resource carries.
package org.eclipse.om2m.commons.resource;

import java.math.BigInteger;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * Only rn, ty, ri and pi are mapped in this stub, whereas the OM2M Resource also carries creation
 * and modification times and labels.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Resource {
	@XmlAttribute(name = "rn")
	private String name;
	@XmlElement(name = "ty")
	private BigInteger resourceType;
	@XmlElement(name = "ri")
	private String resourceID;
	@XmlElement(name = "pi")
	private String parentID;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BigInteger getResourceType() {
		return resourceType;
	}

	public void setResourceType(BigInteger resourceType) {
		this.resourceType = resourceType;
	}

	public String getResourceID() {
		return resourceID;
	}

	public void setResourceID(String resourceID) {
		this.resourceID = resourceID;
	}

	public void setParentID(String parentID) {
		this.parentID = parentID;
	}
}
