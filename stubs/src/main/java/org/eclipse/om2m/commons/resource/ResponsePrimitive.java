// Replacement for the oneM2M client library's ResponsePrimitive: status code and content of an answer.
package org.eclipse.om2m.commons.resource;

import java.math.BigInteger;

public class ResponsePrimitive {
	private final BigInteger responseStatusCode;
	private final Object content;

	public ResponsePrimitive(BigInteger responseStatusCode, Object content) {
		this.responseStatusCode = responseStatusCode;
		this.content = content;
	}

	public BigInteger getResponseStatusCode() {
		return responseStatusCode;
	}

	public Object getContent() {
		return content;
	}

	@Override
	public String toString() {
		return "ResponsePrimitive [rsc=" + responseStatusCode + ", content=" + content + "]";
	}
}
