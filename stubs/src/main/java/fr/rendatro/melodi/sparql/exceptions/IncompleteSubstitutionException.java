// Replacement for the SPARQL-files library's IncompleteSubstitutionException: a placeholder left unfilled.
package fr.rendatro.melodi.sparql.exceptions;

public class IncompleteSubstitutionException extends Exception {
	private static final long serialVersionUID = 1L;

	public IncompleteSubstitutionException(String placeholder) {
		super("No value for placeholder " + placeholder);
	}
}
