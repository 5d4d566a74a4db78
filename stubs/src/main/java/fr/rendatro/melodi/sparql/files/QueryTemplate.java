// Replacement for the SPARQL-files library's QueryTemplate: query text with ${name} placeholders.
package fr.rendatro.melodi.sparql.files;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fr.rendatro.melodi.sparql.exceptions.IncompleteSubstitutionException;

public class QueryTemplate {
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\}");

	private final String text;

	public QueryTemplate(String text) {
		this.text = text;
	}

	/**
	 * @return the query text with every placeholder replaced by its value
	 * @throws IncompleteSubstitutionException if a placeholder has no value
	 */
	public String substitute(Map<String, String> values) throws IncompleteSubstitutionException {
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String value = values.get(m.group(1));
			if (value == null) {
				throw new IncompleteSubstitutionException(m.group());
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
