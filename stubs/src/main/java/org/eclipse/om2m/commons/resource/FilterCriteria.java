// Replacement for the oneM2M client library's FilterCriteria (filter usage and resource type).
package org.eclipse.om2m.commons.resource;

import java.math.BigInteger;

public class FilterCriteria {
	private BigInteger filterUsage;
	private BigInteger resourceType;

	public BigInteger getFilterUsage() {
		return filterUsage;
	}

	public void setFilterUsage(BigInteger filterUsage) {
		this.filterUsage = filterUsage;
	}

	public BigInteger getResourceType() {
		return resourceType;
	}

	public void setResourceType(BigInteger resourceType) {
		this.resourceType = resourceType;
	}
}
