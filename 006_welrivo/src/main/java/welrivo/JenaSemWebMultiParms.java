/*
 * Runs a command-line pipeline over RDF data with Jena: it parses "-key value" arguments, loads a
 * data file, and wraps it in an OWL inference model (given -o) or an RDFS one. It can then stack a
 * hybrid rule reasoner from -r on top, print the statements whose subject uses the default ":"
 * prefix, and run a SPARQL SELECT from -s. Each stage takes the model left by the stage before it,
 * so reasoning, rules and the query must run in this order. Printing writes a model as N3 text and
 * filters it with regular expressions, after turning full OWL namespace URIs into owl: names. An
 * input error prints a message and ends the process.
 */
package welrivo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jena.query.Query;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.ResultSet;
import org.apache.jena.query.ResultSetFormatter;
import org.apache.jena.rdf.model.InfModel;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.NsIterator;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.reasoner.Reasoner;
import org.apache.jena.reasoner.ReasonerRegistry;
import org.apache.jena.reasoner.rulesys.GenericRuleReasonerFactory;
import org.apache.jena.util.FileManager;
import org.apache.jena.vocabulary.ReasonerVocabulary;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Main class to read and execute Jena Semantic Query Utility
 *
 */
public class JenaSemWebMultiParms {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Runs before any Jena call, so the loggers are already off when models are loaded.
        getRidOfLoggingWarning();
        
        boolean showAllTriples = false;
        // Only the first value after each key is read below; "-d a.n3 b.n3" loads only a.n3.
        Map<String, List<String>> paramMap = getParmsAndArgs(args);
        for (String key : paramMap.keySet()) {
            System.out.println( key + " : " + paramMap.get(key));
        }
 
        String dataFileName = null;
        String ontoFileName = null;
        String ruleFileName = null;
        Model schema = null;
        Model dataModel = null;
        System.out.println("Number of parameters = " + paramMap.size());
            
        //Load Data File
        if (paramMap.containsKey("d")) {
          try {
            // A -d with no value makes toArray()[0] throw, and that lands in the catch below.
            dataFileName = (String) paramMap.get("d").toArray()[0];
            // The parser is chosen by the file-name ending alone, case-sensitively: "people.rdf",
            // "people.RDF" and "people.xml" are read as RDF/XML, while "people.ttl", "people.XML"
            // or "people.rdf.txt" are read as N3.
            if (dataFileName.endsWith("rdf") || dataFileName.endsWith("RDF") || dataFileName.endsWith("xml") ) {
                dataModel =  FileManager.get().loadModel(dataFileName,"RDF"); 
            } else {
                dataModel =  FileManager.get().loadModel(dataFileName,"N3"); 
            }
          } catch (Exception ex) {
              System.out.println("Your data file has a syntax error. Check Exception trace below for line and column number");
              System.out.println(" -------------------  Exception Stack Trace ---------------------");
              // With 1, traceCaller keeps the first three trace lines: the exception text and two
              // frames.
              String traceShort = traceCaller(ex,1);
              System.out.println(traceShort);
              System.exit(0);
          } 
        } else {        
            System.out.println("Please specify data file with -d parameter.");
            System.out.println("Proper Usage is: java -jar semweb.jar -d <datafile> -o <rdfsOwlfile> -r <rulesfile> -s <sparqlfile>  ");
            System.exit(0);
        } 
        
        //Do inferencing if rdfs or owl
        InfModel infModel = null;
        if (paramMap.containsKey("o")) { 
            ontoFileName = (String) paramMap.get("o").toArray()[0]; 
            System.out.println("Your ontology file must contain '@prefix owl: <http://www.w3.org/2002/07/owl#> .' ");
            try {
                // The ontology is parsed as N3 whatever its extension; bindSchema yields an OWL
                // reasoner that applies these definitions to the data.
                schema = FileManager.get().loadModel(ontoFileName,"N3");     
                Reasoner reasoner = ReasonerRegistry.getOWLReasoner();
                reasoner = reasoner.bindSchema(schema);
                infModel = ModelFactory.createInfModel( reasoner, dataModel );  
                System.out.println("Success Loading Ontology File: ");     
            } catch (Exception e) {
              System.out.println("Err: There is a problem with your ontology file: " + ontoFileName);
              // Only a name ending in "owl" gets the extension hint; any other name prints the
              // exception message instead.
              if (ontoFileName.endsWith("owl")) {
                  System.out.println("Jena does not like ontology files ending in .owl  Use .txt extension");
              } else {
                  System.out.println(e.getMessage());
              }
              System.exit(0);
            }
            
        } else {
            System.out.println("If you want rdfs or owl inferencing, specify rdfs and owl in a separate file  -o parameter.");
            // Without -o, RDFS inference still runs over the data, so infModel is set on every
            // path that gets past this if/else.
            infModel = ModelFactory.createRDFSModel(dataModel);    
        } 
        System.out.println("--------------------------------------------------------------");
        System.out.println("---  Your Default Namespace Triples Data After Inferencing ---");
        System.out.println("--------------------------------------------------------------");
            // Printed before any rules run, so this list shows the inference result alone.
            List<String> tripleList = getFilteredTriplesFromModel(infModel);
            for (String s : tripleList) {
                System.out.println(s);
            }
            
        // Starts as the inference model, so the output and the query below use it unchanged when
        // no -r is given.
        Model postRuleModel = infModel;   
        
        //Do rules if present
        if (paramMap.containsKey("r")) {
            ruleFileName = (String) paramMap.get("r").toArray()[0];
            System.out.println("Parsing rules file: " + ruleFileName);
            // find out more about the current directory
            String currentUsersHomeDir = System.getProperty("user.home");
            String currentWorkingDir = System.getProperty("user.dir");
            // Both directories are only printed; neither is passed to processRules.
            System.out.println("DEBUG:current user.home = " +  currentUsersHomeDir);
            System.out.println("DEBUG:current user.dir = " +  currentWorkingDir);
            // The rule reasoner wraps infModel, so the rules see the OWL or RDFS inferred triples
            // as well as the raw data.
            postRuleModel = processRules(ruleFileName, infModel);            
        }    
        
        //Stream so filtering can be applied
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // Same steps as getFilteredTriplesFromModel: serialise to N3 text, then keep the
        // statements whose subject starts with ":".
        postRuleModel.write(outStream,"N3");
        String modelStr = outStream.toString();
        List<String> filteredN3 = filterForNamespace(":",modelStr);
        
       System.out.println("-------------------------------------------------------");
       System.out.println("---  Your Triples Data After Inferencing and Rules  ---");
       System.out.println("-------------------------------------------------------");
       // showAllTriples is set to false at the top of main; when true, the whole N3 model,
       // prefixes included, is printed instead of the filtered list.
       if (showAllTriples) {
           System.out.println("Showing all triples");
           postRuleModel.write(System.out,"N3");
       } else {
            for (String line : filteredN3) {
                System.out.println(line);
            }
       }

       // Execute Query
       if (paramMap.containsKey("s")) {  
           String filenameSparql = (String) paramMap.get("s").toArray()[0];
           // The whole query file becomes one string; a missing file ends the process inside
           // fileToString.
           String sparqlStr = fileToString(filenameSparql);
           executeSparql(sparqlStr, postRuleModel);
       } else {  
            System.out.println("-------------------------------------------------------------------");
        	System.out.println("To run a SPARQL query over your data add parameters: -s <filename> ");
        }    
      
    }
    
    /**
     * Gives the same ":"-subject statement list that main prints, for any model; each entry begins
     * with the newline the filter matched on.
     */
    public static List<String> getFilteredTriplesFromModel(Model myModel){
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        myModel.write(outStream,"N3");
        String modelStr = outStream.toString();
        return filterForNamespace(":",modelStr);
    }
    
    /*
    Parses arguments of the form "-key value1 value2 ..." into a map
    from each key (without the leading '-') to its list of values.
     */
    public static Map<String, List<String>> getParmsAndArgs(String[] args) {
        // Example: {"-d","a.n3","-s","q.txt","x.txt"} gives {d=[a.n3], s=[q.txt, x.txt]}; a
        // repeated key, as in "-d a -d b", replaces the first list and gives d=[b].
        final Map<String, List<String>> params = new HashMap<String, List<String>>();
        List<String> options = null;
        for (int i = 0; i < args.length; i++) {
            final String arg = args[i];
        
            // Any argument that starts with '-' opens a new key, so a value cannot begin with '-'.
            if (arg.charAt(0) == '-') {
                // A lone "-" stops parsing, and the keys gathered so far are returned.
                if (arg.length() < 2) {
                    System.err.println("Error at argument " + arg);
                    return params;
                }
                options = new ArrayList<String>();
                params.put(arg.substring(1), options);        
            } else if (options != null) {
                options.add(arg);
            } else {
                // Reached when a value comes before any key, as in "a.n3 -d b.n3"; the map is
                // still empty then, so main reports that -d is missing.
                System.err.println("Illegal parameter usage");
                return params;
            }
        }
        return params;
    }  
    
    
    /**
     * Parses sparqlStr, runs it as a SELECT over myModel and prints the result table as text; over
     * an inference model, the query also matches inferred triples.
     */
    public static void executeSparql(String sparqlStr, Model myModel){
    	
    	Query query = QueryFactory.create(sparqlStr) ;
    	//create a query execution object where the query will be applied to the current model
    	QueryExecution qe = QueryExecutionFactory.create(query, myModel);
    	//Execute the query and obtain the results in the form of the ResultSet object
    	ResultSet results = qe.execSelect();
    	// Output query results	
        String resString = ResultSetFormatter.asText(results);
        // asText reads the results from this execution, so it has to run before close().
        qe.close();
        System.out.println("\n---------------RESULTS of SPARQL QUERY");
        System.out.println(resString);
           		
    }
    
    /**
     * Applies the rules file to the given model in hybrid mode.
     * @param fileloc: the location of the rules file.
     * @return Model the inference model with the rules applied
     */
    public static Model processRules(String fileloc, InfModel modelIn) {    	 
    	// m only holds the configuration resource, from which the reasoner reads its rule mode and
    	// the location of the rule file.
    	Model m = ModelFactory.createDefaultModel();
         
        Resource configuration =  m.createResource();
        // Hybrid mode lets the rule file hold both forward and backward rules.
        configuration.addProperty(ReasonerVocabulary.PROPruleMode, "hybrid");
        configuration.addProperty(ReasonerVocabulary.PROPruleSet, fileloc);
        Reasoner reasoner = GenericRuleReasonerFactory.theInstance().create(configuration);
        
    	// Returns a new inference model stacked on modelIn, holding modelIn's raw and inferred
    	// triples plus those the rules derive.
    	return ModelFactory.createInfModel(reasoner, modelIn);
    }
    
    public static List<String> filterForNamespace(String prefix, String n3Str) {
        
        // The leading newline lets a statement on the first line match the "\n" that begins the
        // pattern.
        n3Str = "\n" + n3Str;
        //Replace full owl namespace URIs with the owl: prefix
        String owlNS = "http://www.w3.org/2002/07/owl#";
        // After this step, OWL terms show as owl:Thing and the like, not as full URIs in angle
        // brackets.
        n3Str = replaceNamespaceWithPrefix(owlNS, "owl:", n3Str);
        
        //Collect the statements that start with the given prefix (using regex); a statement ends
        //at the period that closes its line, not at one inside a number, literal or URI
        String regexStr =  "\n" + prefix + ".*?\\.(?=\\s*$)";
        // DOTALL lets ".*?" run across the lines of one statement, and MULTILINE makes "$" match
        // at each line end. Example: "\n:rollo a foaf:Person ;\n  foaf:age 22 .\n" gives one match
        // ending at "22 .", while a line "rdf:freddy foaf:age 16 ." is skipped because ":" does
        // not follow its newline.
        Matcher m = Pattern.compile(regexStr, Pattern.DOTALL | Pattern.MULTILINE).matcher(n3Str);
        List<String> matches = new ArrayList<String>();
        while (m.find())
        {
            // Each match keeps its leading newline, so a printed entry is preceded by a blank
            // line.
            matches.add(m.group());
        }    
        return matches;
    }
    
    public static String replaceNamespaceWithPrefix(String ns, String prefix, String n3Str) {          
        // Example: the OWL namespace followed by "Thing", in angle brackets, becomes "owl:Thing";
        // the lazy group stops at the first '>', so two URIs on one line are rewritten one by one.
        String regexStr = "<" + ns + "(.*?)>";
        return  n3Str.replaceAll(regexStr,  prefix + "$1");
    }      
    
    /**
     * Reads the whole file into one string for the SPARQL parser; an empty file gives "".
     */
    public static String fileToString(String filename) {     
        File initialFile = new File(filename);
        InputStream inStream = null;
        try {
            // A missing file ends the process with status 1 here, before the scanner is built.
            inStream = new FileInputStream(initialFile);
        } catch (FileNotFoundException e) {
            System.out.println("Check the spelling of your file name. See messages below");
            System.out.println(e.toString());
            System.out.println(e.getMessage());
            System.exit(1);
        }
        // The "\A" delimiter matches only at the start of the input, so next() returns all the
        // text as one token; closing the Scanner also closes the file stream.
        try (Scanner s = new Scanner(inStream).useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }    
          
    /**
     * Returns true as soon as one namespace from listNameSpaces contains nsString as a substring,
     * so "owl" matches the full OWL namespace URI; a model that yields no namespaces gives false.
     */
    public static boolean modelContainsNS(Model model, String nsString){
        NsIterator iter = model.listNameSpaces();
        while (iter.hasNext()){
            if (iter.nextNs().contains(nsString)) {
                return true;
            }
        }
        return false;
    }    

    public static void getRidOfLoggingWarning(){
        // Turn off all log4j loggers, including the root logger
        List<Logger> loggers = Collections.<Logger>list(LogManager.getCurrentLoggers());
        loggers.add(LogManager.getRootLogger());
        for ( Logger logger : loggers ) {
            // With the root OFF, loggers created later that inherit their level from it are
            // silenced as well.
            logger.setLevel(Level.OFF);
        }   
    }
    
    /**
     * Returns the first i+2 lines of the exception's stack trace.
     * @param ex
     * @param i
     * @return 
     */
    public static String traceCaller(Exception ex, int i) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        StringBuilder sb = new StringBuilder();
        ex.printStackTrace(pw);
        // Splitting on "\n" gives one entry per trace line; trim below also removes a trailing
        // '\r' left by Windows line endings.
        String[] splitted = sw.toString().split("\n");
        sb.append("\n");
        // With i = 1 the trace needs at least four lines, and the first three are kept: the
        // exception text and two frames.
        if (splitted.length > 2+i) {
            for (int x = 0; x < i+2; x++) {
                sb.append(splitted[x].trim());
                sb.append("\n");
            }
            return sb.toString();
        } else {
            // A trace of i+2 lines or fewer gives this text and no trace lines.
            return "Trace too Short.";
        }
        
    }
    
}
