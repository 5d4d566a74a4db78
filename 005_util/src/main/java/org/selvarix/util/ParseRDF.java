/*
 * Command-line front end over JenaModelWrapper. main reads the flags and checks the output
 * language and result formatter. It then loads the inputs, with a reasoner when -r is given.
 * Finally it prints the class tree, validates, runs a SPARQL query and writes the model, in that
 * order. -rules and -classtree are stored in static fields of JenaModelWrapper, so they persist
 * across calls within one JVM.
 */
package org.selvarix.util;

import java.util.Vector;

import org.apache.jena.query.ResultSet;
import org.apache.jena.query.ResultSetFormatter;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.sparql.resultset.RDFOutput;

public class ParseRDF {

	public static String arrayToString(String [] array, String separator) {
		return String.join(separator, array);
	}

	public static void main(String [] args) {
		Vector<String> inputFiles = new Vector<String>();
		String queryFile = null;
		String reasoner = null;
		String outputLanguage = "N3";
		String outputFile = null;
		String formatter = "PLAIN";
		boolean validate = false;

		// Each value flag takes the next argument through ++i, so a flag given last without a
		// value throws ArrayIndexOutOfBoundsException. Unknown arguments are skipped.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-if")) {
				String f = args[++i];
				// Bare paths become file: URLs, so data.n3 turns into file:data.n3. Locations
				// starting with file: or http pass unchanged.
				inputFiles.add(f.startsWith("file:") || f.startsWith("http") ? f : "file:" + f);
			} else if (args[i].equals("-q")) {
				queryFile = args[++i];
			} else if (args[i].equals("-r")) {
				reasoner = args[++i];
			} else if (args[i].equals("-rules")) {
				JenaModelWrapper.ruleFile = args[++i];
			} else if (args[i].equals("-ol")) {
				outputLanguage = args[++i];
			} else if (args[i].equals("-o")) {
				outputFile = args[++i];
			} else if (args[i].equals("-f")) {
				// Upper-cased so that -f xml matches XML.
				formatter = args[++i].toUpperCase();
			} else if (args[i].equals("-classtree")) {
				JenaModelWrapper.classtree = true;
			} else if (args[i].equals("-validate")) {
				validate = true;
			}
		}

		// Both checks run before any input is read, and each exits with status 1 after listing the
		// allowed values.
		if (!JenaModelWrapper.checkOutputLanguage(outputLanguage)) {
			System.out.println("Unknown Output-Language " + outputLanguage + ". Known are:\n"
					+ arrayToString(JenaModelWrapper.knownOutputLanguages, " "));
			System.exit(1);
		}
		if (!JenaModelWrapper.checkOutputFormatter(formatter)) {
			System.out.println("Unknown Output-Formatter " + formatter + ". Known are:\n"
					+ arrayToString(JenaModelWrapper.allowedOutputFormatters, " "));
			System.exit(1);
		}

		JenaModelWrapper wrapper = new JenaModelWrapper(inputFiles, reasoner != null, reasoner,
				outputLanguage, outputFile, false);

		if (JenaModelWrapper.classtree) {
			wrapper.printClassTree();
		}
		if (validate) {
			wrapper.validateModel();
		}
		if (queryFile != null) {
			Object result = wrapper.executeSPARQLQuery(JenaModelWrapper.readFileIntoString(queryFile));
			// A ResultSet is printed as SPARQL XML, as RDF in the output language, or as a plain
			// text table. A Model is written in the output language, and any other non-null result
			// is printed with toString.
			if (result instanceof ResultSet) {
				if (formatter.equals("XML")) {
					ResultSetFormatter.outputAsXML(System.out, (ResultSet) result);
				} else if (formatter.equals("RDF")) {
					RDFOutput.outputAsRDF(System.out, outputLanguage, (ResultSet) result);
				} else {
					ResultSetFormatter.out(System.out, (ResultSet) result);
				}
			} else if (result instanceof Model) {
				((Model) result).write(System.out, outputLanguage);
			} else if (result != null) {
				System.out.println(result);
			}
		}
		if (outputFile != null) {
			wrapper.outputModel(outputLanguage);
		}
	}
}
