/*
 * Runs a fixed pipeline over N3 data with Jena, driven by "-key value" arguments or, when testMode
 * is set in the code, by built-in paths. It loads and prints the data file (-d), and may wrap it
 * in an OWL inference model from an ontology file (-o). A hybrid rule reasoner from -r may then be
 * stacked on top, and a SPARQL SELECT from -q runs over the final model. dataModel is replaced at
 * each stage, so each step sees the data plus everything inferred before it. Argument parsing, log
 * silencing, trace trimming and the OWL prefix rewrite are taken from JenaSemWebMultiParms; an
 * input error prints a message and ends the process.
 */
package welrivo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jena.query.Query;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.QuerySolution;
import org.apache.jena.query.ResultSet;
import org.apache.jena.rdf.model.InfModel;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.reasoner.Reasoner;
import org.apache.jena.reasoner.ReasonerRegistry;
import org.apache.jena.reasoner.rulesys.GenericRuleReasonerFactory;
import org.apache.jena.util.FileManager;
import org.apache.jena.vocabulary.ReasonerVocabulary;

/**
 * Main class to read and execute Jena Semantic Query Utility
 */
public class TestOwlProduction {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {                 
    	//Turn off WARNING about logging
        JenaSemWebMultiParms.getRidOfLoggingWarning();
        
        //Set testMode = true to use the test files instead of command line parameters
        boolean testMode = false;
        
        // Keys arrive without their '-', so "-d data.n3" is stored under "d".
        Map<String, List<String>> paramMap = JenaSemWebMultiParms.getParmsAndArgs(args);        
        for (String key : paramMap.keySet()) {
            System.out.println( key + " : " + paramMap.get(key));
        }
 
        System.out.println("Number of parameters = " + paramMap.size());
        // Usage is printed only when no key was parsed at all; if keys are given but -d is not,
        // loadDataModelFromFile catches it later.
        if (!testMode && paramMap.size() == 0) {
            System.out.println("usage: java -jar semweb.jar -d <datafile.n3> -o <ontofile.txt> -r <rulefile.txt> -q <sparqlfile.txt>");
            System.out.println("       note: the parameters -o -r -q are optional");
            System.exit(0);
        }
            
        
        //DATA File Name
        String dataFileName = null;
        //ONTOLOGY File Name
        String ontoFileName = null;
        //RULES File Name
        String ruleFileName = null;
     
        //SPARQL QUERY File name
        String queryFileName = null;

        // In test mode the arguments are still parsed and printed above, but only these fixed
        // paths are used.
        if (testMode) {
            dataFileName = "src/data/rollo1.n3";
            ontoFileName = "src/data/rollo.owl.txt";
            ruleFileName = "src/data/rolloRules.txt";
            queryFileName = "src/data/rollo.query.txt";
        } else {
            // Load Data File Name
            if (paramMap.containsKey("d")) {            
                // Only the first value of each key is used, as in JenaSemWebMultiParms.
                dataFileName = (String) paramMap.get("d").toArray()[0];
            }
            //Load Ontology File Name
            if (paramMap.containsKey("o")) { 
                ontoFileName = (String) paramMap.get("o").toArray()[0]; 
                
                // The check is case-sensitive and looks only at the end of the name: "onto.owl"
                // ends the run with status 1, while "onto.OWL" and "onto.owl.txt" pass.
                if (ontoFileName.endsWith(".owl")) {
                    System.out.println("WARNING: Ontology filenames ending in .owl will not run correctly"); 
                    System.out.println("FIX: Change your ontology file extension to .txt"); 
                    System.exit(1);
                }               
            }
            // Load Rules File Name
            if (paramMap.containsKey("r")) { 
                ruleFileName = (String) paramMap.get("r").toArray()[0]; 
            }
            //Load the query file
            if (paramMap.containsKey("q")) { 
                // Here the query key is -q, whereas JenaSemWebMultiParms reads its query from -s.
                queryFileName = (String) paramMap.get("q").toArray()[0]; 
            }
        }

        // DATA Load of Model object (RDF and N3 data goes here)
        Model dataModel = loadDataModelFromFile(dataFileName);
        System.out.println("--------------------------------------------------------------");
        System.out.println("---  Your Default Namespace Triples                        ---");
        System.out.println("--------------------------------------------------------------");
        // The whole loaded model is written as N3, prefixes included, before any reasoning; later
        // outputs are filtered to ":" subjects.
        dataModel.write(System.out,"N3");
        
        //Load ONTOLOGY File and do reasoning if specified
        InfModel infModel = null;
        if (ontoFileName != null) {
            // doReasoning either returns an inference model or exits, so infModel is null only
            // when no ontology was named.
            infModel = doReasoning(ontoFileName, dataModel);
        }    
        if (infModel != null) {
            // From here on, the rules step and the query run over the inference model, not the raw
            // data.
            dataModel = infModel;
        }  
        
        // Execute RULES if they exist
        if (ruleFileName != null) 
             dataModel = processRules(ruleFileName, dataModel);
        
        //----------- SPARQL QUERY -----------
        if (queryFileName != null) {   
            // On a read error readAllBytesJava7 reports it and exits, so an empty string here
            // means an empty query file.
            String queryString =  readAllBytesJava7(queryFileName);
            // The query text is parsed here, before any execution object exists.
            Query query = QueryFactory.create(queryString) ;
            // run over the updated in-memory model
            QueryExecution qe = QueryExecutionFactory.create(query, dataModel);
            // execSelect handles only SELECT queries, so the query file must hold one.
            ResultSet results = qe.execSelect() ;

            // hasNext is checked before the loop so that an empty result prints a message instead
            // of nothing; the check does not use up a row.
            if (!results.hasNext()) {    
                System.out.println("\nYour SPARQL Query returned 0 matches.");
            } else {
            
                System.out.println("\nSPARQL Query Results:");
                while (results.hasNext()) {
                    QuerySolution sol = results.next() ;
                    // Each row is printed through its toString form, one line per solution, not as
                    // a table.
                    System.out.println(sol.toString());
                }
            }
            // Closed only after every row is read, since the ResultSet draws its rows from this
            // execution.
            qe.close();
        }
         
    }

    /**
     * Loads the data file as N3 whatever its extension; a null name (no -d) or a missing file
     * prints a message and exits with status 0 before any parsing.
     */
    public static Model loadDataModelFromFile(String dataFileName) {           
        Model dataModel = null;
        if (dataFileName == null) {
            System.out.println("Please specify data file with -d parameter.");
            System.out.println("Proper Usage is: java -jar semweb.jar -d <datafile> -o <rdfsOwlfile> -r <rulesfile> -q <sparqlfile>  ");
            System.exit(0);
        }
        
        //Check if file exists, print error and exit if not
        File f = new File(dataFileName);
        // Checking that the file exists first gives a plain not-found message instead of a parser
        // stack trace.
        if(!f.exists() ) {
            System.out.println("The data file " + dataFileName + " cannot be found. Check name and resubmit");
            System.exit(0);
        }
        
            try {
                    dataModel =  FileManager.get().loadModel(dataFileName,"N3"); 
            } catch (Exception ex) {
                System.out.println("Your data file has a syntax error. Check Exception trace below for line and column number");
                System.out.println(" -------------------  Exception Stack Trace ---------------------");
                // Keeps the first three trace lines: the exception text and two frames.
                String traceShort = JenaSemWebMultiParms.traceCaller(ex,1);
                System.out.println(traceShort);
                System.exit(0);
            } 
            
            return dataModel;
    }

    /**
     * Loads the ontology as N3, binds it as the schema of an OWL reasoner and returns an inference
     * model over dataModel, printing its ":"-subject statements first; if the ontology fails to
     * load, the method exits instead of returning.
     */
    public static InfModel doReasoning(String ontoFileName, Model dataModel) {
        Model schema = null;
        try {
            schema = FileManager.get().loadModel(ontoFileName,"N3");    
        } catch (Exception ex) {
            System.out.println("\nYour ontology file threw an Exception. \n");
            System.out.println("NOTE: the reason may be that your ontology file has a .owl extension");
            System.out.println("FIX: change file extension to .txt ");
            System.out.println(" -------------------  Exception Stack Trace ---------------------");
            String traceShort = JenaSemWebMultiParms.traceCaller(ex,1);
            System.out.println(traceShort);
            System.exit(0);
        }
        Reasoner reasoner = ReasonerRegistry.getOWLReasoner();
        reasoner = reasoner.bindSchema(schema);
        InfModel infModel = ModelFactory.createInfModel( reasoner, dataModel );  
        System.out.println("--------------------------------------------------------------");
        System.out.println("---  Your Default Namespace Triples Data After Inferencing ---");
        System.out.println("--------------------------------------------------------------");
            // Only statements whose subject uses the default ":" prefix are printed, with OWL URIs
            // shortened to owl: names.
            List<String> tripleList = getFilteredTriplesFromModel(infModel);
            for (String s : tripleList) {
                System.out.println(s);
            }
        return infModel;
    }
    
    /**
     * Reads the whole file into one string; new String(byte[]) decodes it with the platform
     * default charset.
     */
    private static String readAllBytesJava7(String filePath) 
    {
        String content = "";

        try
        {
            content = new String ( Files.readAllBytes( Paths.get(filePath) ) );
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.out.println("The query file " + filePath + " cannot be read. Check name and resubmit");
            System.exit(1);
        }

        return content;
    }    

   /**
     * Applies the rules file to the given model in hybrid mode.
     * @param fileloc: the location of the rules file.
     * @return Model the inference model with the rules applied
     */
    public static Model processRules(String fileloc, Model modelIn) {    	 
    	// m only holds the configuration resource that gives the reasoner its rule mode and the
    	// location of the rule file.
    	Model m = ModelFactory.createDefaultModel();
        InfModel infmodel = null;
        Resource configuration =  m.createResource();
        configuration.addProperty(ReasonerVocabulary.PROPruleMode, "hybrid");
        configuration.addProperty(ReasonerVocabulary.PROPruleSet, fileloc);
        // Creating the reasoner and printing the rule output both sit inside this try, so a
        // failure in reading the rules or in applying them is reported as a rules-file error.
        try {
            Reasoner reasoner = GenericRuleReasonerFactory.theInstance().create(configuration);
            infmodel = ModelFactory.createInfModel(reasoner, modelIn);
            System.out.println("--------------------------------------------------------------");
            System.out.println("---  Triples Data After Rule Processing ---");
            System.out.println("--------------------------------------------------------------");
                List<String> tripleList = getFilteredTriplesFromModel(infmodel);
                for (String s : tripleList) {
                    System.out.println(s);
                }
        } catch (Exception  ex) {
                System.out.println("Your rules file has a syntax error. Check Exception trace below for line and column number");
                System.out.println(" -------------------  Exception Stack Trace ---------------------");
                String traceShort = JenaSemWebMultiParms.traceCaller(ex,1);
                System.out.println(traceShort);
                System.exit(0);
        }
        
        // Reached only when the try completed, because the catch ends the process; the returned
        // model stacks the rules on modelIn.
        return infmodel;
    }

    /**
     * Serialises myModel as N3 and keeps the ":"-subject statements, each starting with the
     * newline the pattern matched; the same steps as the method of this name in
     * JenaSemWebMultiParms.
     */
    public static List<String> getFilteredTriplesFromModel(Model myModel){
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        myModel.write(outStream,"N3");
        String modelStr = outStream.toString();
        return filterForNamespace(":",modelStr);
    }
    
    /**
     * Prepends a newline so a statement on the first line can match, turns OWL URIs into owl:
     * names, then collects each run from a newline plus prefix to the first period that ends a
     * line.
     */
    public static List<String> filterForNamespace(String prefix, String n3Str) {
        
        n3Str = "\n" + n3Str;
        //Replace full owl namespace URIs with the owl: prefix
        String owlNS = "http://www.w3.org/2002/07/owl#";
        n3Str = JenaSemWebMultiParms.replaceNamespaceWithPrefix(owlNS, "owl:", n3Str);
        
        //Collect the statements that start with the given prefix (using regex); a statement ends
        //at the period that closes its line, not at one inside a number, literal or URI
        String regexStr =  "\n" + prefix + ".*?\\.(?=\\s*$)";
        // Example: in "\n:marla a foaf:Person ;\n  :livesIn :california ;\n  foaf:age 20 .\n" one
        // match runs from ":marla" to "20 ."; the indented lines start with spaces, so with prefix
        // ":" they cannot begin a match of their own.
        Matcher m = Pattern.compile(regexStr, Pattern.DOTALL | Pattern.MULTILINE).matcher(n3Str);
        List<String> matches = new ArrayList<String>();
        while (m.find())
        {
            // The match keeps its leading newline, so each printed entry is preceded by a blank
            // line.
            matches.add(m.group());
        }    
        return matches;
    }
    
}
