// Replacement for the oneM2M client library's RequestPrimitive: what a request carries.
package org.eclipse.om2m.commons.resource;

import java.math.BigInteger;

/**
 * Holds only these parameters, while the library's RequestPrimitive carries more, such as the
 * request identifier.
 */
public class RequestPrimitive {
	private String from;
	private String to;
	private Object content;
	private BigInteger operation;
	private String requestContentType;
	private String returnContentType;
	private Integer resourceType;
	private FilterCriteria filterCriteria;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}

	public BigInteger getOperation() {
		return operation;
	}

	public void setOperation(BigInteger operation) {
		this.operation = operation;
	}

	public String getRequestContentType() {
		return requestContentType;
	}

	public void setRequestContentType(String requestContentType) {
		this.requestContentType = requestContentType;
	}

	public String getReturnContentType() {
		return returnContentType;
	}

	public void setReturnContentType(String returnContentType) {
		this.returnContentType = returnContentType;
	}

	public Integer getResourceType() {
		return resourceType;
	}

	public void setResourceType(Integer resourceType) {
		this.resourceType = resourceType;
	}

	public FilterCriteria getFilterCriteria() {
		return filterCriteria;
	}

	public void setFilterCriteria(FilterCriteria filterCriteria) {
		this.filterCriteria = filterCriteria;
	}
}
