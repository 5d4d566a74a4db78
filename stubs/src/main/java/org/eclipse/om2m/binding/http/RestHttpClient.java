// Replacement for the oneM2M HTTP binding's RestHttpClient: sends a request primitive to a CSE over HTTP.
package org.eclipse.om2m.binding.http;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.om2m.commons.resource.FilterCriteria;
import org.eclipse.om2m.commons.resource.RequestPrimitive;
import org.eclipse.om2m.commons.resource.ResponsePrimitive;

public class RestHttpClient {
	/** Address of the CSE that a target starting with "/" is relative to (system property om2m.cse.address). */
	private final String cseAddress = System.getProperty("om2m.cse.address", "http://localhost:8080/~");
	private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	public ResponsePrimitive sendRequest(RequestPrimitive rp) {
		String url = rp.getTo().startsWith("/") ? cseAddress + rp.getTo() : rp.getTo();
		FilterCriteria fc = rp.getFilterCriteria();
		if (fc != null) {
			url += "?fu=" + fc.getFilterUsage() + (fc.getResourceType() == null ? "" : "&ty=" + fc.getResourceType());
		}
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).header("X-M2M-Origin", rp.getFrom())
				.header("Accept", rp.getReturnContentType() == null ? "application/xml" : rp.getReturnContentType());
		// This stub handles only operation codes 1, 2 and 4 and throws on any other, unlike the
		// Eclipse OM2M HTTP binding, which also sends updates.
		switch (rp.getOperation().intValue()) {
		case 1:
			b.header("Content-Type", rp.getRequestContentType() + ";ty=" + rp.getResourceType())
					.POST(HttpRequest.BodyPublishers.ofString((String) rp.getContent()));
			break;
		case 2:
			b.GET();
			break;
		case 4:
			b.DELETE();
			break;
		default:
			throw new IllegalArgumentException("Operation not supported: " + rp.getOperation());
		}
		try {
			HttpResponse<String> resp = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
			return new ResponsePrimitive(new BigInteger(resp.headers().firstValue("X-M2M-RSC").orElseThrow()), resp.body());
		} catch (IOException e) {
			throw new UncheckedIOException("CSE not reachable at " + url, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}
}
