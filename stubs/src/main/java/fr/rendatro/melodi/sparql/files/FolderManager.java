// Replacement for the SPARQL-files library's FolderManager: loads the query templates of a folder.
package fr.rendatro.melodi.sparql.files;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import fr.rendatro.melodi.sparql.exceptions.NotAFolderException;

public class FolderManager {
	private final File folder;
	private final Map<String, QueryTemplate> templates = new HashMap<>();

	public FolderManager(String path) throws NotAFolderException {
		if (path == null || !new File(path).isDirectory()) {
			throw new NotAFolderException(path);
		}
		folder = new File(path);
	}

	/** Reads every file of the folder; a query is named by its file name less the extension. */
	public void loadQueries() {
		for (File f : folder.listFiles(File::isFile)) {
			String name = f.getName();
			int dot = name.lastIndexOf('.');
			try {
				templates.put(dot > 0 ? name.substring(0, dot) : name,
						new QueryTemplate(Files.readString(f.toPath(), StandardCharsets.UTF_8)));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public Map<String, QueryTemplate> getTemplateQueries() {
		return templates;
	}
}
