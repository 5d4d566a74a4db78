// Replacement for the oneM2M client library's oBIX Obj: an object and its fields in document order.
package org.eclipse.om2m.commons.obix;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "obj")
@XmlAccessorType(XmlAccessType.FIELD)
public class Obj {
	/** str fields as Str, any other field as a DOM element */
	@XmlElementRef(type = Str.class)
	@XmlAnyElement
	private List<Object> objGroup = new ArrayList<>();

	public List<Object> getObjGroup() {
		return objGroup;
	}
}
