// Replacement for the SPARQL-files library's NotAFolderException: a path that is not a folder.
package fr.rendatro.melodi.sparql.exceptions;

public class NotAFolderException extends Exception {
	private static final long serialVersionUID = 1L;

	public NotAFolderException(String path) {
		super("Not a folder: " + path);
	}
}
