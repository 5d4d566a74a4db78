// Replacement for the tools library's QueryEngine: runs SPARQL queries over a model with ARQ.
package fr.rendatro.tools.queries;

import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.rdf.model.Model;

public class QueryEngine {
	public static Model constructQuery(String query, Model model) {
		try (QueryExecution qe = QueryExecutionFactory.create(query, model)) {
			return qe.execConstruct();
		}
	}
}
