/*
 * Builds a Jena inference model from a base model and rules loaded from a URL, running the rules
 * forward with RETE or backward. The three-argument createRuleReasoner validates and stores the
 * engine type through setRuleEngineType, then delegates to the two-argument form. That form loads
 * the rules, prints each one and wraps the model. The stored type persists on the instance and
 * starts as "fw", and failures return null instead of throwing.
 */
package org.selvarix.util;

import java.util.Iterator;
import java.util.List;

import org.apache.jena.rdf.model.InfModel;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.reasoner.rulesys.GenericRuleReasoner;
import org.apache.jena.reasoner.rulesys.Rule;
import org.apache.log4j.Logger;

public class JenaRules {
	
	private String rulesFileName; 
	private Logger logger;

    private String ruleEngineType="fw";
  
    public JenaRules() {
    	super();
    	logger = Logger.getLogger("org.selvarix.util.JenaRules");
    }

    public InfModel createRuleReasoner(
    		String inputRulesName, 
    		String ruleEngineType, 
    		Model model
    ) {
    	if (setRuleEngineType(ruleEngineType)) { return 
    		createRuleReasoner(inputRulesName, model); 
    	} else {return null;}
    }

    public InfModel createRuleReasoner(String inputRulesName, Model model) {
    	rulesFileName = inputRulesName;
    	
        try{
        	List rules = Rule.rulesFromURL(rulesFileName);
        	logger.debug("Rules loaded:");
        	System.out.println("Rules loaded:");
        	Iterator iter = rules.iterator();
        	while (iter.hasNext()) {
        		Object rule = iter.next();
        		logger.debug("Rule  : "+rule.toString());
        		System.out.println("Rule  : "+rule.toString());
        	}
        	// Create a Jena reasoner that uses the specified rules 
        	// and operates in backward or forward chaining mode. 
        	GenericRuleReasoner reasoner = new GenericRuleReasoner(rules);
        	// Any type other than "bw", compared case-insensitively, selects forward RETE, so the
        	// default "fw" does too.
        	if (ruleEngineType.equalsIgnoreCase("bw")) {
        		reasoner.setMode(GenericRuleReasoner.BACKWARD);
        	} else {
        		reasoner.setMode(GenericRuleReasoner.FORWARD_RETE);
        	} 
        	        	
        	// Create an inference model built with the model model and the selected reasoner 
        	return ModelFactory.createInfModel(reasoner, model);
        }
        catch (Exception e) { 
        	// Any failure, such as an unreadable rules source or a rule parse error, is printed
        	// and logged, and null is returned. JenaModelWrapper exits the process when it gets
        	// null.
        	System.out.println("... some error occured: "+e.toString());
        	logger.error("Error building inference Model with rulereasoner: "+e.toString());
           	return null;
        }
    }

    /**
     * Accepts "bw" or "fw" in any case and stores the value as given, which is why the mode check
     * uses equalsIgnoreCase. A null type throws NullPointerException.
     */
    public boolean setRuleEngineType(String type) {   
    	// [bw|fw]
    	if (!type.toUpperCase().equals("BW") && !type.toUpperCase().equals("FW")) {
        	System.out.println("Allowed parameters are [bw|fw] for the " +
        			"type of theruleengine !");
        	logger.debug("Allowed parameters are [bw|fw] for the type " +
        			"of theruleengine !"); 
        	return false;
        }
        ruleEngineType=type;
    	return true;
    }
}
