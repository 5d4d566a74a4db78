package org.selvarix.util;

import org.apache.jena.query.Query;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.ResultSet;
import org.apache.jena.query.ResultSetFormatter;
import org.apache.jena.sparql.engine.http.QueryEngineHTTP;

public class JenaBasic {
    
    public static void main (String [] args) {

        // Define an endpoint (the first argument, if given)
        String endpoint = args.length > 0 ? args[0] : "http://www.selvarix.org/mondial/10/sparql";
        
        // create a query
        String queryString = 
            "prefix mon: <http://www.selvarix.org/mondial/10/meta#> " +
            "prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> " +
            "SELECT ?CN WHERE {?C a mon:Country . ?C mon:name ?CN } " +
            "ORDER BY ?CN ";
        
         // parse the query
        Query query = QueryFactory.create(queryString);
        
        // create an execution object
        QueryEngineHTTP remoteQE = (QueryEngineHTTP)QueryExecutionFactory.sparqlService(endpoint,query);

        // call the SPARQL service at the remote SPARQL 
        // end point for the query execution
        ResultSet remoteResults = remoteQE.execSelect();
            // print out the results
        ResultSetFormatter.out(System.out, remoteResults, query);
        System.out.println("blablabla");
        remoteQE.close();
    
    }


}
