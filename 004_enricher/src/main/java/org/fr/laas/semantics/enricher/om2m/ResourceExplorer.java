package org.fr.laas.semantics.enricher.om2m;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.om2m.commons.constants.Operation;
import org.eclipse.om2m.commons.constants.ResponseStatusCode;
import org.eclipse.om2m.commons.obix.Obj;
import org.eclipse.om2m.commons.obix.Str;
import org.eclipse.om2m.commons.obix.io.ObixDecoder;
import org.eclipse.om2m.commons.resource.ContentInstance;
import org.eclipse.om2m.commons.resource.RequestPrimitive;
import org.eclipse.om2m.commons.resource.ResponsePrimitive;
import org.fr.laas.semantics.enricher.model.Constants;

/**
 * Implements basic discovery and basic requests in a tree structure.
 * Retrieves the OBIX descriptions of resources and extracts their identifying fields.
 *
 */
public class ResourceExplorer {
	
	private OM2MClient client;
	
	/**
	 * 
	 * @param instanceBase Instance hosting the target CSE
	 * @param cseBase Common name of target CSE, to build a relative URI from the CSEbase		identifier
	 * @param cseName Name of the target CSE, to build a relative URI from the CSEbase identifier
	 */
	public ResourceExplorer(String instanceBase, String cseBase, String cseName){
		client = new OM2MClient(instanceBase, cseBase, cseName);
	}

	/**
	 * Explore the resource tree to lists all resource corresponding to physical entities (devices in OM2M)
	 * that carry an identifiable descriptor
	 * @return A map of enrichable entities identifiers, associated to their hosting resource
	 */
	public Map<String, String> exploreConvertibleResources(){
		Map<String, String> results = new HashMap<>();
		// Discovers every AE (type 2) under the CSE base; a failed discovery returns null, and
		// then nothing is found.
		List<String> aeUris = client.discoverTypedChildResources(client.getInstanceBase()+client.getCSEBase(), 2);
		if(aeUris == null){
			return results;
		}
		
		for (String uri: aeUris){
			// Only AEs that have a DESCRIPTOR container (type 3) are treated as described devices.
			if(client.resourceExists(client.getInstanceBase()+uri+"/DESCRIPTOR", 3)){
				//Entity is described, check descriptor
				//Retrieve descriptor instance
				List<String> descInstance = client.discoverTypedChildResources(client.getInstanceBase()+uri+"/DESCRIPTOR", 4);
				if(descInstance == null || descInstance.isEmpty()){
					//No descriptor instance yet, or the discovery failed: skip this entity
					continue;
				}
				//retrieve the instance content
				RequestPrimitive rqp = client.createRP(client.getInstanceBase()+ descInstance.get(0),
						"", Operation.RETRIEVE, "application/xml", 4);
				ResponsePrimitive rsp = client.sendRequest(rqp);
				if (rsp.getResponseStatusCode().equals(ResponseStatusCode.OK)){
					ContentInstance desc = (ContentInstance) client.mapper.stringToObj((String)rsp.getContent());
					String id = extractIdFromObix(desc.getContent());
					if(id != null){
						// If two devices report the same identifier, the later one replaces the
						// earlier entry.
						results.put(id, client.getInstanceBase()+uri);
					}
				} else {
					System.out.println("Could not retrieve descriptor, response code "+rsp.getResponseStatusCode());
				}
			}
		}
		
		return results;

	}
	
	public void createSemanticDescriptor(String target, String desc){
		// Every descriptor gets the same name, SEMANTIC_DESC, under its target.
		client.createSemanticDescriptor(target, "SEMANTIC_DESC", desc);
	}
	
	/**
	 * Parses an OBIX XML description to check if it matches any identifying attribute.
	 * @param obixStr String representation of the obix description
	 * @return not null if one of the attribute identifying a device is found
	 */
	private String extractIdFromObix(String obixStr){
		Obj obixDesc = ObixDecoder.fromString(obixStr);
		// Only the top-level fields of the decoded object are checked, in their own order. The
		// first string field with an identifying name wins, so a device that has both appId and
		// name is keyed by whichever comes first.
		for(Object obixField: obixDesc.getObjGroup()){
			if (obixField instanceof Str){
				if(Constants.IDENTIFYING_OBIX_PROPERTIES.contains(((Str) obixField).getName())){
					return ((Str) obixField).getVal();
				}
			}
		}
		return null;
	}

}
