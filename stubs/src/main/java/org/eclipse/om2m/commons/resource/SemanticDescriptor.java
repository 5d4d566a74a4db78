// Replacement for the oneM2M client library's SemanticDescriptor (resource type 24); the descriptor travels base64-encoded.
package org.eclipse.om2m.commons.resource;

import java.nio.charset.StandardCharsets;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * This stub has no getters for dcrp or dsp, unlike OM2M's SemanticDescriptor.
 */
@XmlRootElement(name = "smd")
public class SemanticDescriptor extends Resource {
	@XmlElement(name = "dcrp")
	private String descriptorRepresentation;
	@XmlElement(name = "dsp")
	private byte[] descriptor;

	public void setDescriptorRepresentation(String descriptorRepresentation) {
		this.descriptorRepresentation = descriptorRepresentation;
	}

	public void setDecodedDescriptor(String descriptor) {
		this.descriptor = descriptor.getBytes(StandardCharsets.UTF_8);
	}
}
