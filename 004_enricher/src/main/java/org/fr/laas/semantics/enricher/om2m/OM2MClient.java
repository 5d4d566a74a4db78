package org.fr.laas.semantics.enricher.om2m;

import java.math.BigInteger;
import java.util.List;

import org.eclipse.om2m.binding.http.RestHttpClient;
import org.eclipse.om2m.commons.constants.FilterUsage;
import org.eclipse.om2m.commons.constants.Operation;
import org.eclipse.om2m.commons.constants.ResponseStatusCode;
import org.eclipse.om2m.commons.resource.AE;
import org.eclipse.om2m.commons.resource.Container;
import org.eclipse.om2m.commons.resource.FilterCriteria;
import org.eclipse.om2m.commons.resource.RequestPrimitive;
import org.eclipse.om2m.commons.resource.Resource;
import org.eclipse.om2m.commons.resource.ResponsePrimitive;
import org.eclipse.om2m.commons.resource.SemanticDescriptor;
import org.eclipse.om2m.commons.resource.URIList;
import org.eclipse.om2m.datamapping.jaxb.Mapper;

/**
 * Provides tools and shortcuts used to communicate with OM2M 2
 */
public class OM2MClient {
	
	// -------------------------------------------------------------------------
	// Constants
	// -------------------------------------------------------------------------
	/** Application ID */
	private static final String APP_ID  = "om2m-enricher";
	/** Identifier of the caller, used in the from field of request primitives */
	private static final String ORIGINATOR = "admin:admin";
	/**
	 * Instance hosting the target CSE
	 */
	private String instanceBase;
	/**
	 * Common name of target CSE, to build a relative URI from the CSEbase
	 * identifier
	 */
	private String cseBase = null;
	
	/**
	 * Name of the target CSE, to build a relative URI from the CSEbase
	 * identifier
	 */
	private String cseName = null;
	
	// -------------------------------------------------------------------------
	// Attributes
	// -------------------------------------------------------------------------
	/** HTTP Client to send requests */
	private RestHttpClient client;

	/** Mapper to convert resources to an XML string */
	public Mapper mapper;

	/**
	 * Client constructor, targeting the given CSE.
	 */
	public OM2MClient(String instanceBase, String cseBase, String cseName) {
		this.instanceBase = instanceBase;
		this.cseBase = cseBase;
		this.cseName = cseName;
		client = new RestHttpClient();
		mapper = new Mapper("application/xml");
	}

	public String getInstanceBase() {
		return this.instanceBase;
	}

	public String getCSEBase() {
		return this.cseBase;
	}

	public String getCSEName() {
		return this.cseName;
	}

	/**
	 * Generic request primitive building method
	 *
	 * @param target             Target URI for the request.
	 * @param content            Content of the RP. For creation operations, this is the
	 *                           creation XML string.
	 * @param op                 Operation: Create, Retrieve, Update, Delete
	 * @param requestContentType Content type of the request
	 * @param rt                 Resource type
	 * @return The created request primitive
	 */
	public RequestPrimitive createRP(String target, Object content, BigInteger op, String requestContentType,
			Integer rt) {
		RequestPrimitive rp = new RequestPrimitive();
		// Every request carries the same fixed originator credentials.
		rp.setFrom(ORIGINATOR);
		rp.setTo(target);
		rp.setContent(content);
		rp.setOperation(op);
		rp.setRequestContentType(requestContentType);
		rp.setResourceType(rt);
		return rp;
	}

	/**
	 * Generic request primitive building method, targeting the CSE built from the
	 * instance base, the CSE base and the CSE name.
	 *
	 * @param content            Content of the RP. For creation operations, this is the
	 *                           creation XML string.
	 * @param op                 Operation: Create, Retrieve, Update, Delete
	 * @param requestContentType Content type of the request
	 * @param rt                 Resource type
	 * @return The created request primitive
	 */
	public RequestPrimitive createSimpleRP(Object content, BigInteger op, String requestContentType, Integer rt) {
		return createRP(instanceBase + cseBase + cseName, content, op, requestContentType, rt);
	}

	/**
	 * Builds a discovery request primitive.
	 *
	 * @param target Target URI for the request
	 * @param fc     Filter criteria of the discovery
	 * @return The created request primitive
	 */
	public RequestPrimitive createDiscoveryRP(String target, FilterCriteria fc) {
		RequestPrimitive rp = new RequestPrimitive();
		rp.setFrom(ORIGINATOR);
		rp.setTo(target);
		rp.setFilterCriteria(fc);
		rp.setReturnContentType("application/xml");
		rp.setOperation(Operation.RETRIEVE);
		// Resource type 5 is placed on every discovery request; the type actually searched for
		// comes from the filter criteria.
		rp.setResourceType(5);
		return rp;
	}

	/**
	 * Retrieves the list of all child resources of type {@code resourceType} of the
	 * resource with identifier {@code target}
	 * 
	 * @param target       Resource identifier of the container whose transitive
	 *                     children will be explored
	 * @param resourceType Expected type of the children
	 * @return A list of resource identifiers for transitive children of the target,
	 *         null if the query could not be processed.
	 */
	public List<String> discoverTypedChildResources(String target, int resourceType) {
		List<String> result = null;
		FilterCriteria fc = new FilterCriteria();
		fc.setFilterUsage(FilterUsage.DISCOVERY_CRITERIA);
		fc.setResourceType(BigInteger.valueOf(resourceType));
		RequestPrimitive rp = createDiscoveryRP(target, fc);
		// Discovery with DISCOVERY_CRITERIA usage returns the URIs of matching resources rather
		// than the resources themselves.
		ResponsePrimitive resp = client.sendRequest(rp);
		// Any status other than OK gives null, so callers have to handle a null list.
		if (resp.getResponseStatusCode().equals(ResponseStatusCode.OK)) {
			URIList l = (URIList) mapper.stringToObj((String) resp.getContent());
			result = l.getListOfUri();
		}
		return result;
	}
	
	/**
	 * Deletes specified resource
	 */
	public void deleteResource(Resource r){
		// Resource IDs are appended directly to the instance base.
		RequestPrimitive rqp = createRP(instanceBase + r.getResourceID(),
				"", Operation.DELETE, "application/xml", r.getResourceType().intValue());
		ResponsePrimitive rsp = client.sendRequest(rqp);
		// A failed deletion is only reported on stderr; no exception is thrown.
		if (rsp.getResponseStatusCode().intValue() != ResponseStatusCode.DELETED.intValue()){
			System.err.println("Deletion failed, status code "+rsp.getResponseStatusCode());
		}
	}

	/**
	 * Checks if a resource exists.
	 * <p>
	 * 
	 * @param url          - the url used to check the existence of a resource.
	 * @param resourceType - the type of that resource.
	 * @return true if the resource exists.
	 */
	public boolean resourceExists(String url, int resourceType) {

		// create a retrieve RP.
		RequestPrimitive rqp = createRP(url, "", Operation.RETRIEVE, "application/xml", resourceType);

		// send the RP.
		ResponsePrimitive rsp = client.sendRequest(rqp);

		// Only NOT_FOUND counts as absent. Any other status, including other errors, is reported
		// as existing.
		if (rsp.getResponseStatusCode().equals(ResponseStatusCode.NOT_FOUND)) {
			return false;
		}
		return true;
	}

	/**
	 * Creates a simple container
	 * TODO create a signature to allow complete container description
	 * @param name     name of the container to be created
	 * @param parentId resource instance identifier of the parent
	 * @return Container instance
	 */
	public Container createContainer(String name, String parentId) {
		Container cnt = new Container();
		cnt.setName(name);
		// Type 3 is a container. createSimpleRP sets a default target that is replaced on the next
		// line.
		RequestPrimitive rp = createSimpleRP(mapper.objToString(cnt), Operation.CREATE, "application/xml", 3);
		// The target is built without the instance base, so it is relative to the CSE base.
		rp.setTo(cseBase+ "/" + parentId);
		ResponsePrimitive resp = client.sendRequest(rp);
		if (resp.getResponseStatusCode().equals(ResponseStatusCode.CREATED)) {
			return (Container) mapper.stringToObj((String) resp.getContent());
		} else {
			System.out.println("Creation failed: " + resp.getResponseStatusCode());
			return null;
		}
	}

	/**
	 * Creates an AE corresponding to a "device".
	 * 
	 * @param name name of the AE
	 * @return the created AE, null if the creation failed
	 */
	public AE createAE(String name) {
		// Create AE
		AE ae = new AE();
		// The AE is created as not request reachable.
		ae.setRequestReachability(false);
		ae.setAppID(APP_ID);
		ae.setName(name);
		// Type 2 is an AE, created directly under the CSE.
		RequestPrimitive rp = createSimpleRP(mapper.objToString(ae), Operation.CREATE, "application/xml", 2);
		ResponsePrimitive resp = client.sendRequest(rp);
		if (resp.getResponseStatusCode().equals(ResponseStatusCode.CREATED)) {
			return (AE) mapper.stringToObj((String) resp.getContent());
		} else {
			System.out.println("Creation failed: " + resp.getResponseStatusCode());
			return null;
		}
	}

	/**
	 * Creates a semanticDescriptor under the target resource.
	 * @param target       Target resource hosting the descriptor
	 * @param resourceName Name for the descriptor resource
	 * @param descContent  content of the descriptor
	 * @return A semantic descriptor
	 */
	public SemanticDescriptor createSemanticDescriptor(String target, String resourceName, String descContent) {
		SemanticDescriptor smd = new SemanticDescriptor();
		smd.setDecodedDescriptor(descContent);
		smd.setDescriptorRepresentation("RDF/XML");
		smd.setName(resourceName);
		// Type 24 is a semantic descriptor; its body is built before the default target is
		// overridden by target.
		RequestPrimitive rp = createSimpleRP(mapper.objToString(smd), Operation.CREATE, "application/xml", 24);
		rp.setTo(target);
		ResponsePrimitive resp = client.sendRequest(rp);
		System.out.println("Response: "+resp);
		if (resp.getResponseStatusCode().equals(ResponseStatusCode.CREATED)) {
			return (SemanticDescriptor) mapper.stringToObj((String) resp.getContent());
		} else {
			System.out.println("Creation failed: " + resp.getResponseStatusCode());
			return null;
		}
	}
	
	/**
	 * Creates a device AE, with a DESCRIPTOR and a DATA container inside it
	 * 
	 * @return resource instance ID of the underlying AE, null if the AE could not be created.
	 */
	public String createDevice(String name) {
		// createAE returns null when creation fails, and then no container is created.
		AE ae = createAE(name);
		if (ae == null) {
			return null;
		}
		// Both containers are created under the AE ID, and a failure is only printed to the
		// console.
		createContainer("DESCRIPTOR", ae.getAEID());
		createContainer("DATA", ae.getAEID());
		return ae.getAEID();
	}

	/**
	 * Sends a request through the underlying HTTP client
	 * 
	 * @param request Request to be sent
	 * @return The returned response primitive
	 */
	public ResponsePrimitive sendRequest(RequestPrimitive request) {
		return client.sendRequest(request);
	}
	

}
