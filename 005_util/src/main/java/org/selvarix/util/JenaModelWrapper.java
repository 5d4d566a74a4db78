/*
 * Loads RDF from local files, HTTP addresses and an in-memory string into one Jena model,
 * optionally wraps it with the Jena OWL reasoner, Pellet or a rule reasoner, and runs SPARQL
 * queries against it. The constructor calls prepareModel, which reads each entry of inputFiles
 * through readFileIntoModel, where guessLanguage picks the syntax from the first telling line, and
 * then wraps the model in the chosen reasoner. The model field is the state shared by every
 * method, and several of them replace it. executeSPARQLQuery may first run parseQuery, which moves
 * FROM targets into inputFiles and rebuilds the whole model through prepareModel. The setters only
 * affect later rebuilds, because the constructor has already built the model once.
 */
package org.selvarix.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import openllet.core.KnowledgeBase;
import openllet.jena.PelletInfGraph;
import openllet.jena.PelletReasonerFactory;

import org.apache.jena.ontology.OntModel;
import org.apache.jena.query.Query;
import org.apache.jena.query.QueryException;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.ResultSet;
import org.apache.jena.query.ResultSetFactory;
import org.apache.jena.query.ResultSetFormatter;
import org.apache.jena.query.ResultSetRewindable;
import org.apache.jena.query.Syntax;
import org.apache.jena.rdf.model.InfModel;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.reasoner.Reasoner;
import org.apache.jena.reasoner.ReasonerRegistry;
import org.apache.jena.reasoner.ValidityReport;
import org.apache.log4j.Logger;

public class JenaModelWrapper {
	
	private final static boolean DEBUG = false;
	private Vector<String> inputFiles = null;
	/**
	 * Holds System.currentTimeMillis() taken after a SELECT result has been copied and walked;
	 * zero until the first SELECT.
	 */
	public long timer = 0;
        private Boolean optimizeQuery = false;
	String outputFile = null;

	/**
	 * Rules source handed to JenaRules when the reasoner address is FW or BW; static, so all
	 * instances share it.
	 */
	static String ruleFile = "<none>";

	/**
	 * In web-service mode, prefix prepended to file: paths. An empty value makes
	 * isInsideFilesDirectory compare against the current directory.
	 */
	private String filesDirectory = "";

	boolean inferenceSupport = false;
	boolean asWebService = false;
	String modifiedDataFilename = null;
	/**
	 * When non-empty, these contents are parsed in place of the input file whose name equals
	 * modifiedDataFilename; prepareModel skips that file in its loop.
	 */
	String modifiedDataContents = null;
	/**
	 * Compared case-insensitively with INTERNAL, PELLET, FW and BW. With inference on, any other
	 * value sets model to null, so queries then run without a local model.
	 */
	String reasonerAddress;
	Model model;

	/**
	 * Created by the first constructor call and then shared by all instances and by the static
	 * helpers.
	 */
	static Logger logger;

	/**
	 * Placed inside the negated character classes below, so a keyword with a # anywhere between it
	 * and a preceding line start does not match.
	 */
	static String commentString = "#";

	static boolean classtree = false;

	/**
	 * Whitespace, FROM, then the shortest <...>. For example, "\nFROM <a.n3>" matches, leading
	 * line break included.
	 */
	static String from_regex = "\\sFROM\\s*<.*?>"; 
	static String not_commented_out_from_regex = "\\n[^"+commentString+"]*FROM\\s*<.*?>"; 
	/**
	 * Needs a line break followed by text without # and then FROM NAMED. Because [^#] also matches
	 * line breaks, the match can span lines, but never across a #.
	 */
	static String not_commented_out_from_named_regex = "\\n[^"+commentString+"]*FROM NAMED\\s*<.*?>";
	/**
	 * Detects use of the empty prefix: a space followed by ':' on text without a #, as in "?c
	 * :name ?n". A ':' right at line start with no space before it is not detected.
	 */
	static String useemptyprefix_regex = "(\\n|^)[^"+commentString+"]* :";
	/**
	 * Excludes line breaks as well, so "prefix :" counts only when it is written on one line with
	 * no # before it.
	 */
	static String defineemptyprefix_regex = "(\\n|^)[^"+commentString+
	"\\n]*prefix \\s*:"; 
	static String usemonprefix_regex = "(\\n|^)[^"+commentString+"]* mon:";
	static String definemonprefix_regex = "(\\n|^)[^"+commentString+
	"\\n]*prefix \\s*mon\\s*:"; 
	static String from_mondial_regex = "(\\\\n|^)[^"+commentString+
	"\\\\n]*FROM\\s*<.*mondial.*>"; 
	
	/**
	 * guessLanguage only ever yields RDF/XML or N3, but callers of checkInputLanguage may name any
	 * of these.
	 */
	static final String [] knownInputLanguages = {"RDF/XML", "RDF/XML-ABBREV", "N-TRIPLE", "N3", "TURTLE"};
	static final String [] knownOutputLanguages = {"RDF/XML", "RDF/XML-ABBREV", "N-TRIPLE", "N3-PLAIN", "N3-PP",
                                                       "N3-TRIPLE", "N3", "TURTLE" };
	
	static final String [] allowedOutputFormatters = {"PLAIN", "XML", "RDF"};

	
	/**
	 * Stores the settings and builds the model right away, so every listed source is read during
	 * construction; http entries mean network access here.
	 */
	public JenaModelWrapper(
			Vector<String> inputfiles, 
			boolean inferenceSupport, 
			String reasoneraddress,
			String outputlanguage,
			String outputfile,
			boolean asWebService
	) {
		this.inferenceSupport = inferenceSupport;
		this.inputFiles = inputfiles;
		this.outputFile = outputfile;
		this.reasonerAddress = reasoneraddress;
		this.asWebService = asWebService;
		
		// Only the first instance creates the logger; later instances reuse it.
		if (logger == null) {logger = Logger.getLogger("org.selvarix.util.ParseRDF");}
		prepareModel(reasoneraddress);
	}

	public void setFilesDirectory(String filesdir) {
		this.filesDirectory = filesdir;
	}
	
	public void setModifiedN3File(String filename) {
		this.modifiedDataFilename = filename;
	}

	public void setModifiedN3Contents(String text) {
		this.modifiedDataContents = text;
	}

	/**
	 * Always starts from a fresh empty default model, so a second call (as parseQuery makes) drops
	 * earlier data and reasoner wrapping and rereads every inputFiles entry. The parameter shadows
	 * the field of the same name.
	 */
	public void prepareModel(String reasonerAddress) {
		logger.debug("### Prepare the Model");

		model = ModelFactory.createDefaultModel();

		if (inputFiles != null && !inputFiles.isEmpty()) {
			for (int i = 0; i < inputFiles.size(); i++) {
				String filename = inputFiles.get(i);
				
				// the modified file is read from its contents below
				if (this.modifiedDataFilename != null) {
					// Matches either the whole entry or the part after its first colon. For
					// example, entry "file:data.n3" with modifiedDataFilename "data.n3" is
					// skipped.
					if (
							this.modifiedDataFilename.equals(filename.substring(filename.indexOf(':') + 1))
							|| this.modifiedDataFilename.equals(filename)
					) {
						continue;
					}
				}
				
				// In web-service mode, file: entries resolve under filesDirectory. For example,
				// directory "/srv/f/" turns "file:a.n3" into "file:/srv/f/a.n3".
				if (asWebService) {
					if (filename.contains("file:")) {
						String localPath = this.filesDirectory +
						filename.substring(filename.indexOf(':') + 1);
						// An entry whose canonical path leaves the directory, for example through
						// "../", is reported and skipped rather than read.
						if (!isInsideFilesDirectory(localPath)) {
							System.out.println("Error accessing file: " + filename +
									"\n file is outside of the files directory.");
							continue;
						}
						filename = "file:" + localPath;
					}
				}
				// readFileIntoModel reads into this.model itself and returns that same model.
				this.model.add(this.readFileIntoModel(filename));
			}
		}
		
		// The modified contents go into the base model before any reasoner wraps it, so inference
		// sees them like the file data.
		if (this.modifiedDataContents != null && !"".equals(this.modifiedDataContents)) {
			this.readStringIntoModel(this.modifiedDataFilename, this.modifiedDataContents);
		}

		// FW and BW build a JenaRules reasoner from the static ruleFile. If that fails, the whole
		// process exits with status 1.
		if (inferenceSupport) {
			logger.debug("### Inference support");
			if (reasonerAddress.toUpperCase().equals("INTERNAL")) {
				Reasoner reasoner = ReasonerRegistry.getOWLReasoner();
				model = ModelFactory.createInfModel(reasoner, model);
			} else if (reasonerAddress.toUpperCase().equals("PELLET")) {
				addPelletToModel();

			} else if (reasonerAddress.toUpperCase().equals("FW") || reasonerAddress.toUpperCase().equals("BW")) {
				// Using the built-in (Jena) rule-reasoner.
				JenaRules jenarules = new JenaRules();
				InfModel infmodel = jenarules.createRuleReasoner(ruleFile, reasonerAddress, model);

				if (infmodel == null) {
					System.out.println("Couldn't Build the model with internal ruleengine support. Exit.");
					logger.debug("Couldn't build infmodel with ruleenginesupport.");
					System.exit(1);
				}
				model = infmodel;
			} else {
				// With no model, executeSPARQLQuery creates the execution without a dataset, so
				// only the query's own dataset description supplies data.
				model = null;
			}
		}
	}

	/**
	 * Canonicalizing both paths resolves ".." and links before the comparison. Path.startsWith
	 * compares whole name elements, so "/srv/f2/x" is not inside "/srv/f". Any IOException counts
	 * as outside.
	 */
	private boolean isInsideFilesDirectory(String path) {
		try {
			String dir = (this.filesDirectory == null || this.filesDirectory.isEmpty()) ? "." : this.filesDirectory;
			File base = new File(dir).getCanonicalFile();
			File target = new File(path).getCanonicalFile();
			return target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies the current model's statements into a new Pellet ontology model; prepare() makes
	 * Pellet process them at once rather than on first query. Setting inferenceSupport makes later
	 * queries pass through parseQuery.
	 */
	public void addPelletToModel() {
		System.out.println(" Using Pellet-Plugin.");

		inferenceSupport = true;
		OntModel pelletmodel = ModelFactory.createOntologyModel(PelletReasonerFactory.THE_SPEC);
		pelletmodel.add(model);
		pelletmodel.prepare();
		model = pelletmodel;
		
	}

	/**
	 * Only the exact text "STDOUT" writes to the console. Any other value is a file path that
	 * FileWriter overwrites. Write errors are printed, not thrown.
	 */
	public void outputModel(String outputLanguage) {
		// Output the model
		if (outputFile.equals("STDOUT")) {
			model.write(System.out, outputLanguage);

		} else {
			try (FileWriter writer = new FileWriter(outputFile)) {
				model.write(writer, outputLanguage);
			} catch (Exception e) {
				System.out.println("Error writing model to " 
						+ outputFile
						+ ":");
				System.out.println(e.toString());
			}
		}
	}
	
	/**
	 * When the graph is not Pellet's, an InfModel is first unwrapped to its raw data so Pellet
	 * starts from the asserted statements only. The model field keeps the Pellet model afterwards,
	 * so later queries also use Pellet.
	 */
	public void printClassTree() {
		if (!(model.getGraph() instanceof PelletInfGraph)) {
			System.out.println("No reasoner specified, using pellet as default for ClassTree ...");
			if (model instanceof InfModel) model = ((InfModel) model).getRawModel();
			addPelletToModel();
		}
    	
		System.out.println("\n------------- Class Tree ---------------");
		KnowledgeBase kb = ((PelletInfGraph) model.getGraph()).getKB();
	   // Realization computes the most specific classes of each individual before the tree is
	   // printed.
	   kb.realize();
	   kb.printClassTree();
	   System.out.println("----------------------------------------\n");
    }

	/**
	 * Pellet is attached when inference is off, because the cast below needs an InfModel. A valid
	 * model prints nothing; an invalid one prints one description per report.
	 */
	public void validateModel() {
		if (!inferenceSupport) {
			System.out.println("No reasoner specified, using pellet as default for ClassTree ...");
			addPelletToModel();
		}
		
		ValidityReport report = ((InfModel) model).validate();
		
		if (!report.isValid()) {
			System.out.println("Model is not valid: ");
			for (Iterator<ValidityReport.Report> it = report.getReports(); it.hasNext(); ) {
				ValidityReport.Report entry = it.next();
				System.out.println(entry.getDescription());
			}
		}
	}

	
	public static boolean checkInputLanguage(String givenLanguage) {
		return checkLanguage(givenLanguage, knownInputLanguages);
	}

	public static boolean checkOutputLanguage(String givenLanguage) {
		return checkLanguage(givenLanguage, knownOutputLanguages);
	}
	
	public static boolean checkOutputFormatter(String givenLanguage) {
		return checkLanguage(givenLanguage, allowedOutputFormatters);
	}
	
	
	
	/**
	 * Compares both sides upper-cased and scans the whole array without stopping early. A null
	 * language throws NullPointerException from toUpperCase.
	 */
	private static boolean checkLanguage(String givenLanguage, String [] knownLanguages) {
		boolean formatKnown;
		givenLanguage = givenLanguage.toUpperCase();
		formatKnown = false;
		for (int i = 0; i < knownLanguages.length; i++) {
			if (givenLanguage.equals(knownLanguages[i].toUpperCase())) {
				formatKnown = true;
			}
		}
		
		return formatKnown;
	}
	
	private Model readFileIntoModel(String inputFileName) {

		BufferedReader br;
		String language = null; 

		if (inputFileName.equals("<none>")) { return model; }

		logger.debug("### Read Model from File");

		try{
			// identify language based on the first lines of the files

			if (inputFileName.startsWith("file:")) {
				br = new BufferedReader(new FileReader(inputFileName.substring("file:".length())));
				language = guessLanguage(br);
				br.close();
				
			} else if (inputFileName.startsWith("http")) {
				br = getHTTPReaderWithNegotiation(inputFileName);
				language = guessLanguage(br);
				br.close();
				
			} else {
				System.out.println("Protocol not supported. Cannot guess language.");
			}
			
			language = language.toUpperCase();
			if (!checkLanguage(language, knownInputLanguages)) {
				System.out.println("Unknown Input-Language "+language+". Known are:\n"+ParseRDF.arrayToString(knownInputLanguages, " "));
				System.exit(1);
			}
			
			// read model
			if (inputFileName.startsWith("file:")) {
                            // For file: entries Jena opens the URI itself, so the reader above is
                            // used only for guessing.
                            model.read(inputFileName, language);
			} else if (inputFileName.startsWith("http")) {
				br = getHTTPReaderWithNegotiation(inputFileName);
				model.read(br, inputFileName, language);
				br.close();
			}
		} catch (Exception e) {
			System.out.println("Error accessing file: "+ inputFileName +"\n" +
					  e.toString());
			e.printStackTrace();
			return model;
		}
		return model;
	}
	
	/**
	 * get a reader to read a document that is returned from a http connection
	 * uses content negotiation
	 * 
	 * @param inputFileName
	 * @return BufferedReader
	 */
	private static BufferedReader getHTTPReaderWithNegotiation(String inputFileName) {
        // The Accept header ranks RDF/XML first, with the N3 types at lower q-values; the response
        // is decoded as UTF-8. Any failure prints the error and returns null instead of throwing.
        BufferedReader in = null;
        try {
                URL inputURL = new URL(inputFileName);
                HttpURLConnection con = (HttpURLConnection) inputURL.openConnection();
                con.setRequestMethod("GET");
                con.setRequestProperty("Accept", "application/rdf+xml, text/rdf;q=0.6, text/n3;q=0.3, text/rdf+n3;q=0.3, application/rdf+n3;q=0.3");
                con.connect();
                in = 
                        new BufferedReader(new InputStreamReader(con.getInputStream(),"UTF-8"));
        } catch (Exception e) {
        	System.out.println("Error accessing file: "+ inputFileName +"\n" +
					  e.toString());
			e.printStackTrace();
			return null;
        }
        
        return in;
	}
	
	
	/**
	 * The filename becomes the base URI only when it starts with "http:"; otherwise relative IRIs
	 * resolve against an empty base. Returns null after a parse error and this.model otherwise.
	 */
	private Model readStringIntoModel(String filename, String inputString) {
		
		String language = "";

		if (inputString.equals("")) { return this.model;	}

		logger.debug("### Read Model from String");
		
		try {
			// identify language based on the first lines of the string
			BufferedReader br = new BufferedReader(new StringReader(inputString));
			language = guessLanguage(br);
			br.close();
			language = language.toUpperCase();
			if (!checkLanguage(language, knownInputLanguages)) {
				System.out.println("Unknown Input-Language "+language+". Known are:\n"+ParseRDF.arrayToString(knownInputLanguages, " "));
				System.exit(1);
			}

			// read model
			String urlbase = "";

			// use the filename as urlbase for http addresses
			if (filename.startsWith("http:")) {
				urlbase = filename;
			}

			this.model.read(
					 new ByteArrayInputStream(inputString.getBytes(StandardCharsets.UTF_8)),
					 urlbase,
					 language
			);

		} catch (Exception e) {
			System.out.println("Error reading model from string.\n"+e.toString() + "\n input was: " + inputString);
			e.printStackTrace();
			return null;
		}
		return this.model;
	}

	
	/**
	 * Non-http names are opened as plain local paths, with no "file:" stripping. Each line is
	 * re-joined with "\n", so CRLF input comes back with LF and the text ends in a newline.
	 * Returns null on any error.
	 */
	public static String readFileIntoString(String filename) {
    	StringBuffer s = new StringBuffer();
    	try {
    		BufferedReader br;
    		if (!filename.startsWith("http")) {
    			FileReader fr = new FileReader(new File(filename));
    			br = new BufferedReader(fr);
    		} else {
    			br = getHTTPReaderWithNegotiation(filename);
    		}

			String buffer;

			while ((buffer = br.readLine()) != null) {
				s.append(buffer + "\n");
			}
			br.close();
		} catch (Exception e) {
			System.out.println("Error accessing file: "+ filename +"\n" +
							    e.toString());
			e.printStackTrace();
			return null;
		}
		return s.toString();
    }
    
	public void setOptimizeQuery(Boolean optimizeQuery) {
	    this.optimizeQuery = optimizeQuery;
	}
	
	
	/**
	 * Stores the flag on the instance, so it also holds for later calls of the one-argument form.
	 */
	public Object executeSPARQLQuery(String querystring, Boolean optimizeQuery) {
		this.optimizeQuery = optimizeQuery;
		return executeSPARQLQuery(querystring);
	}

	
	/**
	 * The query kind is chosen from its text, not its parse: ASK after a line break, then
	 * CONSTRUCT after a line break, otherwise SELECT. Returns a String for ASK, a Model for
	 * CONSTRUCT and a ResultSetRewindable for SELECT. Returns null on a query error and for
	 * "sparql query" or an empty query.
	 */
	public Object executeSPARQLQuery(String querystring) {
        
		// parseQuery may rebuild the model and reserializes the query through normalize, which
		// changes the layout the patterns below inspect.
		if (inferenceSupport || asWebService) {
			querystring = parseQuery(querystring);
		}
                
                // the ASK pattern below expects a preceding line break
                if (querystring.toUpperCase().startsWith("ASK")) {
                   querystring = "\n"+querystring;
                }
		
		// For example, "PREFIX x: <..>\nASK { ... }" matches, while "SELECT ?ask" does not, since
		// the keyword must follow a line break.
		Pattern askPattern = Pattern.compile("\\n\\s*ASK\\s", Pattern.CASE_INSENSITIVE);
		Matcher askMatcher = askPattern.matcher(querystring);
		
		Pattern constructPattern = Pattern.compile("\\n\\s*CONSTRUCT\\s", Pattern.CASE_INSENSITIVE);
                Matcher constructMatcher = constructPattern.matcher(querystring);

                // Parsing sits outside every try block, so a QueryParseException goes straight to
                // the caller.
                Query qu = QueryFactory.create(querystring, Syntax.syntaxARQ);

		QueryExecution qexec = null;
                
		if(model==null || model.isEmpty()) {
			qexec = QueryExecutionFactory.create(qu);
		} else {
			qexec = QueryExecutionFactory.create(qu, model);
		}
		
		// On a QueryException the error is printed and control falls through to the final return
		// null, after finally has closed qexec.
		if (askMatcher.find()) {
			logger.debug("### Executing ASK-query");
			try {
				if (qexec.execAsk()) {
					return "Answer: True.";
				} else {
					return "Answer: False.";
				}
			} catch (QueryException qe) {
				System.out.println("Error.");
				qe.printStackTrace();
			} finally {
				qexec.close();
			}
                   
	 	} else if(constructMatcher.find()) {
		    logger.debug("### Executing CONSTRUCT-query");
                    try {
                    	return qexec.execConstruct();
                   } catch (QueryException qe) {
                            System.out.println("Error: "+qe.toString());
                            qe.printStackTrace();
                    } finally {
                            qexec.close();
                    }
		} else if ("sparql query".equals(querystring) || "".equals(querystring)) {
			return null;
		} else {
			logger.debug("### Executing SELECT-query");
		    try {
				ResultSetRewindable copyOfResultSet = null;
                ResultSet results = qexec.execSelect();
                // Copying pulls every row into memory, so the result outlives qexec.close() in
                // finally. consume walks it to the end, and reset rewinds it so the caller sees
                // all rows again.
                copyOfResultSet = ResultSetFactory.copyResults(results);
				long numResults = ResultSetFormatter.consume(copyOfResultSet);
                timer = System.currentTimeMillis();
                copyOfResultSet.reset();
                  	return copyOfResultSet;
             } catch (Exception e) {
                   	System.out.println("Query failure: "+e.toString());
                   	e.printStackTrace();
             } finally {
                   	qexec.close();
             }
		}

		return null;
	  
	    
	}


	// parses a querystring and checks whether all modules are
	// sufficiently imported and loaded correctly.

	private String parseQuery(String queryString) {

		if (queryString == null) { return null; } 

		String regExpression;

		// 1. remove from-clauses from the query, 
		// 2. try to load the remote file into the modelpool

		// Check for "FROM NAMED"-clauses that might already be used.
		// If found, do not add any other input files given in the command line,
		// because this will break the query!
		regExpression = not_commented_out_from_named_regex; 
		Pattern regexPattern = Pattern.compile(regExpression, Pattern.CASE_INSENSITIVE);

		Matcher regexMatcher = regexPattern.matcher(queryString);
		if (regexMatcher.find()) {
			if (inputFiles != null && !inputFiles.isEmpty()) {
				System.out.println(
						  "WARNING: If you use FROM NAMED in the query, do not\n"
						+ "         add any other ontology files by use of the\n"
						+ "         -if command line switch. Rather, use the\n"
						+ "         FROM-clause in the query to load additional data."
				);
			}
			return queryString;
		}

		if (inputFiles == null) { inputFiles = new Vector<String>(); }

		queryString = normalize(queryString);

		regExpression = from_regex; 
		regexPattern = Pattern.compile(regExpression, Pattern.CASE_INSENSITIVE);
		regexMatcher = regexPattern.matcher(queryString);

		boolean found = false;

		while (regexMatcher.find())	{
			found = true;
			String filename = getFileName(regexMatcher);

			// add this files to inputFiles.
			inputFiles.addElement(filename);
		}

		if (found) {
			// Delete		
			queryString = regexMatcher.replaceAll("");        		
			prepareModel(reasonerAddress);
		}
        
		return queryString;
	}


	/**
	 * Parses the query and reserializes it with Jena's formatter, which gives each FROM clause the
	 * leading whitespace that from_regex needs. Throws on text that does not parse.
	 */
	public static String normalize(String queryString){
		Query query = QueryFactory.create(queryString);
		return query.serialize();
	}
	/**
	 * Looks only at the first FROM clause of the normalized query. Returns null when there is
	 * none.
	 */
	public static String getFirstInputFile(String queryString
	) {
		String filename = null;

		// we are looking for the first FROM-clause
		String regExpression = from_regex;
		Pattern regexPattern = Pattern.compile(regExpression, Pattern.CASE_INSENSITIVE);

		Matcher regexMatcher = regexPattern.matcher(normalize(queryString));
		if (regexMatcher.find()) {
			filename = getFileName(regexMatcher);
		}
	
		return filename;
	}

	/**
	 * Takes the text between the first '<' and the last '>' of the match. A bare path is prefixed,
	 * so "\nFROM <data/a.n3>" yields "file:data/a.n3"; http: and https: IRIs stay as they are.
	 */
	private static String getFileName(Matcher regexMatcher) {
		String match = regexMatcher.group();
		logger.debug("### parseQuery: Found match: " + match);

		int startpos = match.indexOf("<");
		int endpos = match.lastIndexOf(">"); // allow < inside the file-urls somewhere..

		String fileName = match.substring(startpos + 1, endpos);

		// if this is neither a file: nor an http(s) url, treat it as a local file
		if (!fileName.startsWith("file:")  && !fileName.startsWith("http:")&& !fileName.startsWith("https:")) {
			fileName = "file:" + fileName;
		}

		return fileName;
	}

	/**
	 * Runs four regex checks, then prepends a mon or empty-prefix declaration for each prefix that
	 * is used but not declared; both are bound to the same namespace. Example: "SELECT ?n WHERE {
	 * ?c mon:name ?n }" gains a mon declaration. The final parse throws if the result is still
	 * invalid.
	 */
	public static String addMondialPrefix(String querystring) {
		// checks whether certain prefixes (mon and empty) are used in a query and defined.
		// If they are used, but not defined, we add the the definition of prefix mon to an empty prefix
		// as used in the default mondial results..

		boolean useemptyprefix = false;
		boolean usemonprefix = false;
		boolean defineemptyprefix = false;
		boolean definemonprefix = false;

		String regExpression = useemptyprefix_regex; 
		Pattern regexPattern = Pattern.compile(regExpression, Pattern.CASE_INSENSITIVE);
		Matcher regexMatcher = regexPattern.matcher(querystring);
		if (regexMatcher.find()) { useemptyprefix = true; }

		regExpression = usemonprefix_regex; 
		regexPattern = Pattern.compile(regExpression, Pattern.CASE_INSENSITIVE);
		regexMatcher = regexPattern.matcher(querystring);
		if (regexMatcher.find()) { usemonprefix = true; }

		regExpression = defineemptyprefix_regex; 
		regexPattern = Pattern.compile(regExpression, Pattern.CASE_INSENSITIVE);
		regexMatcher = regexPattern.matcher(querystring);
		if (regexMatcher.find()) { defineemptyprefix = true; }

		regExpression = definemonprefix_regex; 
		regexPattern = Pattern.compile(regExpression, Pattern.CASE_INSENSITIVE);
		regexMatcher = regexPattern.matcher(querystring);
		if (regexMatcher.find()) { definemonprefix = true; }

		if (usemonprefix && !definemonprefix) {
			querystring = "prefix mon: <http://www.selvarix.org/mondial/10/meta#>\n"
				+ querystring;
		}

		if (useemptyprefix && !defineemptyprefix) {
			querystring = "prefix : <http://www.selvarix.org/mondial/10/meta#>\n" +
			querystring;
		}
                // test if query can be parsed
                QueryFactory.create(querystring);

		return querystring;

	}
	
	public static String guessLanguage(String modelString) {
		// precondition: modelString is not null
		int offset = 0;
		
		String language = null;
		
		while (offset < modelString.length() && Character.isWhitespace(modelString.charAt(offset))) {
			offset++;
		}
		if (offset >= modelString.length()) {return null;}


		if (modelString.startsWith("#")) {
			// We are in one of the comments
			return null;
		} else {
			// regionMatches returns false when the region runs past the end, so a short line such
			// as "<a" ends up as N3.
			if (modelString.charAt(offset) == '<' && modelString.length() >= 4) {
				if (modelString.regionMatches(true, offset + 1, "!--", 0, 3)) {
					language = "RDF/XML";
				} else if (modelString.regionMatches(true, offset + 1, "?XML", 0, 4)) {
					language = "RDF/XML"; 
				} else if (modelString.regionMatches(true, offset + 1, "RDF:RDF", 0, 7)) {
					language = "RDF/XML";
				} else if (modelString.regionMatches(true, offset + 1, "!DOCTYPE", 0, 8)) {
					language = "RDF/XML";
				} else {
	            	language = "N3"; // TODO: or N-TRIPLE?
				}
			} else {
				language = "N3";
			}
		}

		return language;
	}
	
	
	/**
	 * Feeds lines to the string version until one gives a verdict; the reader is consumed, so
	 * callers must reopen the source to parse it. Returns null at end of input, or after a read
	 * error, which prints a message.
	 */
	public static String guessLanguage(BufferedReader br) {
		try {
			String line = "";
			boolean endOfFile = false;
			String language;
			while(!endOfFile) {
				line = br.readLine();
				if (line != null) {
					language= guessLanguage(line);
					if (language!=null) { return(language); }
				} else {
					endOfFile = true;
					return null;
				}
			}
		} catch (Exception e) {
			System.out.println("Couldn't read from address");
		}
		return null;
	}
	

}
