/*
 * Serves a web front end over an RDF data set and a SPARQL query form, writing either HTML pages
 * or RDF/XML to a PrintWriter. A static initializer loads three N3 files, from a local directory
 * if it exists and otherwise from a remote base, into one shared JenaModelWrapper. getAllURIs,
 * sendmondialSPARQLQuery and getRDFData query that model and render rows through printResult or
 * createHTMLTriplesTable for HTML, or through createRDFXML and resolveRDFXMLBlanknode for RDF/XML.
 * Blank nodes get readable path names from resolveBlankNode, built with getType and getKey, and
 * getRDFData parses such names back into SPARQL patterns. Static fields such as usingmondial, the
 * form selections and previousn3id carry state from one request to the next.
 */
package org.selvarix.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jena.query.QuerySolution;
import org.apache.jena.query.ResultSet;
import org.apache.jena.query.ResultSetFactory;
import org.apache.jena.query.ResultSetFormatter;
import org.apache.jena.query.ResultSetRewindable;
import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.rdf.model.StmtIterator;
import org.apache.jena.rdf.model.impl.Util;
import org.apache.jena.shared.PrefixMapping;
import org.apache.jena.vocabulary.OWL;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;
import org.apache.jena.vocabulary.XSD;

// TODO catch exceptions and record the cause


public class RDFFrontend {
	
	private static final boolean DEBUG = false;

	/**
	 * Passed as the reasoner argument to every JenaModelWrapper that sparqlquery creates.
	 */
	private static String reasonerAddress = "INTERNAL";
	
	/**
	 * Closing fragment of the reasoner checkbox input. sparqlquery sets it to a checked variant
	 * when reasoning is requested and substitutes it for RDFServlet.ReasonerSelectionTag in the
	 * form template.
	 */
	private static String reasonerselection = "/>";
	
	/**
	 * Closing fragment of the optimize checkbox. sparqlquery rewrites it on each call to either
	 * the checked form or a plain "/>", so this initial value only shows before the first call.
	 */
	private static String optimizeselection = " />";
	
	/**
	 * Set by sparqlquery and setOptimizeQuery and returned by both getters. Because it is static,
	 * the last request's choice is what every later reader sees.
	 */
	private static boolean optimizeQuery = false ;
	
	/**
	 * Elapsed seconds shown on the query page: sparqlquery divides (wrapper.timer - timerStart) by
	 * 1000, so a difference of 2500 gives 2.5.
	 */
	private static double htmlTimer = 0;
	
	public static long start = 0;
	
        // Do not introduce too many static variables!
	// They will become multi-user variables unless you use
	// a mechanism like JSF request- or session-scoped variables. 
	
	private static String previousn3id = null;
	/**
	 * True when the local data directory existed at class-load time; it decides which base the
	 * input file URLs use.
	 */
	private static boolean mondialIsHere ;
	/**
	 * Set true by each path that queries mondialwrapper and reset to false at the start of
	 * sparqlquery. printResult reads it to decide whether blank nodes get resolved names built
	 * from the shared model or local _:bN numbers.
	 */
	private static boolean usingmondial = false;
	/**
	 * Namespace base of the data. getRDFData strips it from requested names, createURICellEntry
	 * strips it to build local links, and printResult swaps it for the caller's baseURI.
	 */
	private static String semWebURI = "http://www.selvarix.org/mondial/10/";
	// the prefixes that the RDF/XML answers declare in their header
	private static final PrefixMapping headerPrefixes = PrefixMapping.Factory.create()
		.setNsPrefix("rdf", RDF.getURI()).setNsPrefix("rdfs", RDFS.getURI()).setNsPrefix("xsd", XSD.getURI())
		.setNsPrefix("owl", OWL.getURI()).setNsPrefix("mon", "http://www.selvarix.org/mondial/10/meta#");

	/**
	 * Base that the three data file names are appended to. The static initializer replaces it with
	 * the file URL when the local directory exists.
	 */
	static String mondialURL = "http://www.dbis.informatik.uni-goettingen.de/Mondial/Mondial-RDF/";
	/**
	 * Read from RDFServlet.mondialrdfdir at class load. File names are appended to it directly, so
	 * it has to end with a path separator.
	 */
	static String mondialDirPath ;
	static String mondialFileURL ;
        /**
         * The three N3 files loaded into mondialwrapper; sendmondialSPARQLQuery builds its FROM
         * clauses from the same names.
         */
        static Vector<String> mondialinputfiles = null; 
        /**
         * Shared by every request. getType and getKey read its model directly, and printResult
         * does the same when usingmondial is set.
         */
        static JenaModelWrapper mondialwrapper = null;
        /**
         * Attribute inserted into the XML declaration of every RDF/XML answer.
         */
        private static String XMLEncoding = "encoding=\"utf-8\"";
	
	static{
	    // RDFServlet.mondialrdfdir must already hold its value when this class loads. For a
	    // directory "/data/m/" the file URL becomes "file:/data/m/".
	    mondialDirPath = RDFServlet.mondialrdfdir;
            mondialFileURL = "file:" + mondialDirPath;

            File mondialdir = new File(mondialDirPath);
            // Checked once at class load, so a directory created later is not noticed until the
            // class is loaded again.
            mondialIsHere = mondialdir.exists();
            if ( mondialIsHere ) {
                // use the local copy of Mondial instead of the remote one
                mondialURL = mondialFileURL;
            }
            // The order of these three files is the order in which they are handed to the wrapper.
            mondialinputfiles = new Vector<String>();
            mondialinputfiles.add(mondialURL + "mondial.n3");
            mondialinputfiles.add(mondialURL + "mondial-meta.n3");
            mondialinputfiles.add(mondialURL + "mondial-sameas.n3");
            // The shared wrapper reads the three files as N3.
            mondialwrapper = new JenaModelWrapper(mondialinputfiles, false, null,
                                          "N3", null,true);
            // Prepared once here, so every request that uses mondialwrapper works on the same
            // loaded model.
            mondialwrapper.prepareModel(null);
	}
	
	/**
	* Retrieve all typed resources that are not blank nodes
	* 
	* @param out PrintWriter to write result to
	* @param html Boolean determining if the output has to be in HTML (true) or in XML (false)
	*/
	public static void getAllURIs(PrintWriter out, boolean html, String baseURI){

                // Set before the query so that printResult names blank nodes from the shared model
                // instead of numbering them.
                usingmondial = true;
		// Lists each rdf:type triple whose subject is not a blank node, giving one row per typed
		// resource and type.
		String query = "SELECT DISTINCT ?S ?P ?O " +   
		"WHERE {?S ?P ?O; " +   
		"FILTER(!isBlank(?S) && ?P = <http://www.w3.org/1999/02/22-rdf-syntax-ns#type>).}";
		// In the HTML branch a null result is reported as an invalid query.
		Object result = mondialwrapper.executeSPARQLQuery(query);	 
		if  ( html ) {	
			StringBuffer htmlcontent = new StringBuffer(RDFServlet.createDocumentHeader("Mondial RDF data"));
			if (result != null){
				htmlcontent.append(printResult(result,baseURI));
			} else {
				//TODO return informative errormessage            			
				htmlcontent.append("This was not a valid query.");
				
			}				
			htmlcontent.append(RDFServlet.createDocumentFooter());
			out.println(htmlcontent);				
		} else {
			StringBuffer s = new StringBuffer();
			// The XML branch needs a ResultSet. copyResults makes a rewindable copy that
			// createRDFXML then walks from the first row.
			ResultSetRewindable resultSet = ResultSetFactory.copyResults((ResultSet)result);				
			// The namespace declarations here match headerPrefixes, which createRDFXML uses to
			// build qualified element names.
			s.append("<?xml version=\"1.0\" "+XMLEncoding+" ?>\n"
			    + "<rdf:RDF\n" 
			    + "\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n"
			    + "\txmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\"\n"
			    + "\txmlns:xsd=\"http://www.w3.org/2001/XMLSchema#\"\n"
			    + "\txmlns:owl=\"http://www.w3.org/2002/07/owl#\"\n"                            
                            + "\txmlns:mon=\"http://www.selvarix.org/mondial/10/meta#\""
			    + " >\n");
			// An empty uri is passed because no single resource was requested.
			createRDFXML(resultSet, s, "");
			s.append("</rdf:RDF>");
			out.print(s.toString());
		}	
	}
	
       /**
	* Query the Mondial database (RDF) with a SPARQL query
	* 
	* @param query Selection of the querys URI
	* @param out PrintWriter to write result to
	* @param html Boolean determining if the output has to be in HTML (true) or in XML (false)
	*/
	 public static void sendmondialSPARQLQuery(String query, PrintWriter out, boolean html, String baseURI){
        
                JenaModelWrapper wrapper = null;

                usingmondial = true;

                // The test is a case-insensitive substring match, so the word appearing anywhere
                // in the text sends the query down the FROM branch.
                if ( query.toLowerCase().contains("from") ) {
                    // Insert mondial file URLs into the query
                    int i = query.toLowerCase().indexOf( "where" );
                    // Inserts the three data files as FROM clauses in front of the first "where".
                    // substring(0, i-1) also drops the one character before it, normally a space
                    // or newline. The query must contain "where": with none, indexOf returns -1
                    // and substring throws.
                    query = query.substring( 0, i-1 )
                            + "\nFROM <" + mondialURL + "mondial.n3>"
                            + "\nFROM <" + mondialURL + "mondial-meta.n3>"
                            + "\nFROM  <" + mondialURL + "mondial-sameas.n3>\n"
                            + query.substring( i );
                    // A fresh wrapper with no input files, so the data comes only from the FROM
                    // clauses added above.
                    wrapper = new JenaModelWrapper(null, false, null, "RDF/XML", null,true);
                }
                else
                     wrapper = mondialwrapper;

		Object result = wrapper.executeSPARQLQuery(query);
                 // Only a ResultSet is copied into a rewindable form; any other result, such as a
                 // Model or null, leaves this null.
                 ResultSetRewindable resultSetRewindable = result instanceof ResultSet ? ResultSetFactory.copyResults((ResultSet)result) : null;
		
		if (html) {
			 StringBuffer htmlcontent = new StringBuffer(RDFServlet.createDocumentHeader("Mondial RDF data"));
			 htmlcontent.append("URLs enclosed in &lt;...&gt; are true resource identifiers, while those " +
                         "in [...] are actually blank nodes that get fake URLs just for HTML browsing and for " +
                         "accessing this single URL via HTTP GET.");
			 // A null result is turned into a message string, which printResult appends as it is.
			 htmlcontent.append(printResult(result != null ? result : "This was not a valid query.",baseURI));
			 htmlcontent.append(RDFServlet.createDocumentFooter());
			 out.println(htmlcontent);
		} else {
			// Rewinds to the first row before the whole set is serialised in the SPARQL XML
			// results format.
			resultSetRewindable.reset();
			out.println(ResultSetFormatter.asXMLString(resultSetRewindable));
		}
	}
	
	/**
	* Retrieve statements from Mondial that must be added to the HTML or RDF/XML content
	* for a given query, i.e. either the triple pattern or a selection from the list of dereferenceable URLs
	* 
	* @param out PrintWriter to write result to
	* @param uri Selection of the querys URI
	* @param html Boolean determining if the output has to be in HTML (true) or in XML (false)
	*/
	 public static void getRDFData(PrintWriter out, String uri, boolean html, String baseURI){
           
		// Set first so that the HTML tables resolve blank nodes through the shared model.
		usingmondial = true;
		 
		String query = "";
		String query2 = "";
		String query3 = "";
		Object result = null;
		Object result2 = null;
		Object result3 = null;
		// Names containing "__" are the synthetic blank-node names made by resolveBlankNode. They
		// are parsed here into graph patterns because a blank node has no URI to query by.
		if( uri.contains("__") ){
			uri = uri.replace("<","");
			if ( uri.contains("/>") ){
				uri = uri.replace("/>","");
			} else { 
				uri = uri.replace(">","");
			}				
			// Removes the namespace base together with a following slash. Angle brackets and a
			// trailing "/>" have already been removed.
			uri = uri.replace(semWebURI+"/","");	
			String[] uriArray = uri.split("__");
			// The last path segment before the first "__" is the blank node's class. For
			// "Border__Country_D__Country_F" the split gives ["Border", "Country_D", "Country_F"],
			// and the class is "Border".
			String blankNodeType = uriArray[0].split("/")[uriArray[0].split("/").length-1];
			// Checked before the other kinds. Each branch builds two queries: query returns the
			// blank node's own triples (it is ?S), and query2 returns the triples that point at it
			// (it is ?O).
			if(uri.contains("PopulationCount")){
				// PopulationCount is in following format: 
				// [..]PopulationCount__[Type]_[carCode](_[province name](_[city name]))__[year]
				String[] populationCountArray = uriArray[1].split("_");
				// Four parts mean type, carCode, province and city, as in
				// "City_D_Hesse_Frankfurt". Three parts mean a province count, anything else a
				// country count. "+" is turned back into a space and "$" into "/" before matching
				// names.
				if( populationCountArray.length == 4 ){
					query = "PREFIX : <" + semWebURI + "meta#> \n"
							+ "SELECT DISTINCT ?S ?P ?O "
							+ "WHERE {"
							+ "      ?country a :Country ."
							+ "      ?country :carCode \"" + populationCountArray[1] + "\" ."
							+ "      ?province a :Province ."
							+ "      ?province :name \"" + populationCountArray[2].replace("+"," ").replace("$", "/") + "\" ."
							+ "      ?country :hasProvince ?province."
							+ "      ?city a :" +populationCountArray[0] + " ."
							+ "      ?city :name \"" + populationCountArray[3].replace("+"," ").replace("$", "/") + "\" ."
							+ "      ?province :hasCity ?city."
							+ "      ?S a :" +blankNodeType+ "."
							+ "      ?S :year " + uriArray[2] + "."
							+ "      ?city :hadPopulation ?S."
							+ "      ?S ?P ?O}";	
					// Same constraints as query, with the population node bound to ?O, so the rows
					// are the incoming edges.
					query2 = "PREFIX : <" + semWebURI + "meta#> \n"
							+ "SELECT DISTINCT ?S ?P ?O "
							+ "WHERE {"
							+ "      ?country a :Country ."
							+ "      ?country :carCode \"" + populationCountArray[1] + "\" ."
							+ "      ?province a :Province ."
							+ "      ?province :name \"" + populationCountArray[2].replace("+"," ").replace("$", "/") + "\" ."
							+ "      ?country :hasProvince ?province."
							+ "      ?city a :" +populationCountArray[0] + " ."
							+ "      ?city :name \"" + populationCountArray[3].replace("+"," ").replace("$", "/") + "\" ."
							+ "      ?province :hasCity ?city."
							+ "      ?O a :" +blankNodeType+ "."
							+ "      ?O :year " + uriArray[2] + "."
							+ "      ?city :hadPopulation ?O."
							+ "      ?S ?P ?O}";	
				} else if (populationCountArray.length == 3) {
					// Province level: the second type part names the province class, and the count
					// hangs from the province through hadPopulation.
					query = "PREFIX : <" + semWebURI + "meta#> \n"
							+ "SELECT DISTINCT ?S ?P ?O "
							+ "WHERE {"
							+ "      ?country a :Country ."
							+ "      ?country :carCode \"" + populationCountArray[1] + "\" ."
							+ "      ?province a :" +populationCountArray[0] + " ."
							+ "      ?province :name \"" + populationCountArray[2].replace("+"," ").replace("$", "/") + "\" ."
							+ "      ?country :hasProvince ?province."
							+ "      ?S a :" +blankNodeType+ "."
							+ "      ?S :year " + uriArray[2] + "."
							+ "      ?province :hadPopulation ?S."
							+ "      ?S ?P ?O}";	
					query2 = "PREFIX : <" + semWebURI + "meta#> \n"
							+ "SELECT DISTINCT ?S ?P ?O "
							+ "WHERE {"
							+ "      ?country a :Country ."
							+ "      ?country :carCode \"" + populationCountArray[1] + "\" ."
							+ "      ?province a :" +populationCountArray[0] + " ."
							+ "      ?province :name \"" + populationCountArray[2].replace("+"," ").replace("$", "/") + "\" ."
							+ "      ?country :hasProvince ?province."
							+ "      ?O a :" +blankNodeType+ "."
							+ "      ?O :year " + uriArray[2] + "."
							+ "      ?province :hadPopulation ?O."
							+ "      ?S ?P ?O}";				
				} else {
					// Country level: only the type and carCode of the counted area are matched.
					query = "PREFIX : <" + semWebURI + "meta#> \n"
							+ "SELECT DISTINCT ?S ?P ?O "
							+ "WHERE {"
							+ "      ?country a :"+populationCountArray[0]+" ."
							+ "      ?country :carCode \"" + populationCountArray[1]+ "\" ."
							+ "      ?S a :" +blankNodeType+ "."
							+ "      ?S :year " + uriArray[2] + "."
							+ "      ?country :hadPopulation ?S."
							+ "      ?S ?P ?O}";	
					query2 = "PREFIX : <" + semWebURI + "meta#> \n"
							+ "SELECT DISTINCT ?S ?P ?O "
							+ "WHERE {"
							+ "      ?country a :"+populationCountArray[0]+" ."
							+ "      ?country :carCode \"" + populationCountArray[1]+ "\" ."
							+ "      ?O a :" +blankNodeType+ "."
							+ "      ?O :year " + uriArray[2] + "."
							+ "      ?country :hadPopulation ?O."
							+ "      ?S ?P ?O}";	
				}

			}else if(uri.contains("Membership")){				
				// Membership is in following format: 
				// __Membership__[Country_carCode]__[Organization_Abbrev]
				// e.g. __Membership__Country_D__Organization_EU
				String[] country = uriArray[1].split("_");
				// Each part is "Class_key". Index 0 is the class and index 1 the key, so a key
				// that contains "_" is cut at its first underscore.
				String[] organization = uriArray[2].split("_"); 
				query = "PREFIX : <" + semWebURI + "meta#> \n"
						+ "SELECT DISTINCT ?S ?P ?O "
						+ "WHERE {?S a :" +blankNodeType+ "."
						+ "		?country a :" + country[0] + "."
						+ "		?country :carCode \"" + country[1] + "\" ."
						+ "       ?S :ofMember ?country."
						+ "		?organization a :" + organization[0] + " ."
						+ "		?organization :abbrev \"" + organization[1] + "\" ."
						+ "       ?S :inOrganization ?organization ."
						+ "       ?S ?P ?O}";
				query2 = "PREFIX : <" + semWebURI + "meta#> \n"
						+ "SELECT DISTINCT ?S ?P ?O "
						+ "WHERE {?O a :" +blankNodeType+ "."
						+ "		?country a :" + country[0] + "."
						+ "		?country :carCode \"" + country[1] + "\" ."
						+ "       ?O :ofMember ?country."
						+ "		?organization a :" + organization[0] + " ."
						+ "		?organization :abbrev \"" + organization[1] + "\" ."
						+ "       ?O :inOrganization ?organization ."
						+ "       ?S ?P ?O}";
			
			} else if (uri.contains("Border")){
				// Border is in following format:
				// __Border__[Country_carCode]__[Country_carCode]
				// e.g. __Border__Country_D__Country_F
				String[] countryOne = uriArray[1].split("_");
				String[] countryTwo = uriArray[2].split("_");
				// Both borders are matched through isBorderOf. resolveBlankNode orders the two
				// keys, but this query matches them in either order.
				query = "PREFIX : <" + semWebURI + "meta#> \n"
						+ "SELECT DISTINCT ?S ?P ?O "
						+ "WHERE {?S a :" +blankNodeType+ "."
						+ "		?countryOne a :" + countryOne[0] + "."
						+ "		?countryOne :carCode \"" + countryOne[1] + "\" ."
						+ "       ?S :isBorderOf ?countryOne."
						+ "		?countryTwo a :" + countryTwo[0] + " ."
						+ "		?countryTwo :carCode \"" + countryTwo[1] + "\" ."
						+ "       ?S :isBorderOf ?countryTwo ."
						+ "       ?S ?P ?O}";
				query2 = "PREFIX : <" + semWebURI + "meta#> \n"
						+ "SELECT DISTINCT ?S ?P ?O "
						+ "WHERE {?O a :" +blankNodeType+ "."
						+ "		?countryOne a :" + countryOne[0] + "."
						+ "		?countryOne :carCode \"" + countryOne[1] + "\" ."
						+ "       ?O :isBorderOf ?countryOne."
						+ "		?countryTwo a :" + countryTwo[0] + " ."
						+ "		?countryTwo :carCode \"" + countryTwo[1] + "\" ."
						+ "       ?O :isBorderOf ?countryTwo ."
						+ "       ?S ?P ?O}";
			} else if (uri.contains("Encompassed")){
				// Encompassed is in following format:
				// __Encompassed__[Continent_name]__[Country_carCode]
				// e.g. __Encompassed__Continent_Europe__Country_D
				String[] encompassedBy = uriArray[1].split("_");
				String[] encompassedArea = uriArray[2].split("_");
				// encompassedBy is matched by name, after undoing the "+" encoding, while
				// encompassedArea is matched by carCode.
				query = "PREFIX : <" + semWebURI + "meta#> \n"
						+ "SELECT DISTINCT ?S ?P ?O "
						+ "WHERE {?S a :" +blankNodeType+ "."
						+ "		?encompassedBy a :" + encompassedBy[0] + "."
						+ "		?encompassedBy :name \"" + encompassedBy[1].replace("+"," ").replace("$", "/") + "\" ."
						+ "       ?S :encompassedBy ?encompassedBy."
						+ "		?encompassedArea a :" + encompassedArea[0] + " ."
						+ "		?encompassedArea :carCode \"" + encompassedArea[1] + "\" ."
						+ "       ?S :encompassedArea ?encompassedArea ."
						+ "       ?S ?P ?O}";
				query2 = "PREFIX : <" + semWebURI + "meta#> \n"
						+ "SELECT DISTINCT ?S ?P ?O "
						+ "WHERE {?O a :" +blankNodeType+ "."
						+ "		?encompassedBy a :" + encompassedBy[0] + "."
						+ "		?encompassedBy :name \"" + encompassedBy[1].replace("+"," ").replace("$", "/") + "\" ."
						+ "       ?O :encompassedBy ?encompassedBy."
						+ "		?encompassedArea a :" + encompassedArea[0] + " ."
						+ "		?encompassedArea :carCode \"" + encompassedArea[1] + "\" ."
						+ "       ?O :encompassedArea ?encompassedArea ."
						+ "       ?S ?P ?O}";
				
			} else if (uri.contains("EthnicProportion")){
				// EthnicProportion is in following format:
				// __EthnicProportion__[EthnicGroup_name]__[Country_carCode]
				String[] onEthnicGroup = uriArray[1].split("_");
				String[] ethnicInfoMinus = uriArray[2].split("_");
				// The ethnicInfo- property links the proportion node to the country given by
				// carCode.
				query = "PREFIX : <" + semWebURI + "meta#> \n"
						+ "SELECT DISTINCT ?S ?P ?O "
						+ "WHERE {?S a :" +blankNodeType+ "."
						+ "		?onEthnicGroup a :" + onEthnicGroup[0] + "."
						+ "		?onEthnicGroup :name \"" + onEthnicGroup[1].replace("+"," ").replace("$", "/") + "\" ."
						+ "       ?S :onEthnicGroup ?onEthnicGroup."
						+ "		?ethnicInfoMinus a :" + ethnicInfoMinus[0] + " ."
						+ "		?ethnicInfoMinus :carCode \"" + ethnicInfoMinus[1] + "\" ."
						+ "       ?S :ethnicInfo- ?ethnicInfoMinus ."
						+ "       ?S ?P ?O}";
				query2 = "PREFIX : <" + semWebURI + "meta#> \n"
						+ "SELECT DISTINCT ?S ?P ?O "
						+ "WHERE {?O a :" +blankNodeType+ "."
						+ "		?onEthnicGroup a :" + onEthnicGroup[0] + "."
						+ "		?onEthnicGroup :name \"" + onEthnicGroup[1].replace("+"," ").replace("$", "/") + "\" ."
						+ "       ?O :onEthnicGroup ?onEthnicGroup."
						+ "		?ethnicInfoMinus a :" + ethnicInfoMinus[0] + " ."
						+ "		?ethnicInfoMinus :carCode \"" + ethnicInfoMinus[1] + "\" ."
						+ "       ?O :ethnicInfo- ?ethnicInfoMinus ."
						+ "       ?S ?P ?O}";
			} else if (uri.contains("BelievedBy")){
				// BelievedBy is in following format:
				// __BelievedBy__[Religion_name]__[Country_carCode]
				String[] onReligion = uriArray[1].split("_");
				String[] religionInfoMinus = uriArray[2].split("_");
				// Same shape as the ethnic branch, with religion name and religionInfo-.
				query = "PREFIX : <" + semWebURI + "meta#> \n"
						+ "SELECT DISTINCT ?S ?P ?O "
						+ "WHERE {?S a :" +blankNodeType+ "."
						+ "		?onReligion a :" + onReligion[0] + "."
						+ "		?onReligion :name \"" + onReligion[1].replace("+"," ").replace("$", "/") + "\" ."
						+ "       ?S :onReligion ?onReligion."
						+ "		?religionInfoMinus a :" + religionInfoMinus[0] + " ."
						+ "		?religionInfoMinus :carCode \"" + religionInfoMinus[1] + "\" ."
						+ "       ?S :religionInfo- ?religionInfoMinus ."
						+ "       ?S ?P ?O}";
				query2 = "PREFIX : <" + semWebURI + "meta#> \n"
						+ "SELECT DISTINCT ?S ?P ?O "
						+ "WHERE {?O a :" +blankNodeType+ "."
						+ "		?onReligion a :" + onReligion[0] + "."
						+ "		?onReligion :name \"" + onReligion[1].replace("+"," ").replace("$", "/") + "\" ."
						+ "       ?O :onReligion ?onReligion."
						+ "		?religionInfoMinus a :" + religionInfoMinus[0] + " ."
						+ "		?religionInfoMinus :carCode \"" + religionInfoMinus[1] + "\" ."
						+ "       ?O :religionInfo- ?religionInfoMinus ."
						+ "       ?S ?P ?O}";
			} else if (uri.contains("SpokenBy")){
				// SpokenBy is in following format:
				// __SpokenBy__[Language_name]__[Country_carCode]
				String[] onLanguage = uriArray[1].split("_");
				String[] languageInfoMinus = uriArray[2].split("_");
				// Same shape as the ethnic branch, with language name and languageInfo-.
				query = "PREFIX : <" + semWebURI + "meta#> \n"
						+ "SELECT DISTINCT ?S ?P ?O "
						+ "WHERE {?S a :" +blankNodeType+ "."
						+ "		?onLanguage a :" + onLanguage[0] + "."
						+ "		?onLanguage :name \"" + onLanguage[1].replace("+"," ").replace("$", "/") + "\" ."
						+ "       ?S :onLanguage ?onLanguage."
						+ "		?languageInfoMinus a :" + languageInfoMinus[0] + " ."
						+ "		?languageInfoMinus :carCode \"" + languageInfoMinus[1] + "\" ."
						+ "       ?S :languageInfo- ?languageInfoMinus ."
						+ "       ?S ?P ?O}";
						
				query2 = "PREFIX : <" + semWebURI + "meta#> \n"
						+ "SELECT DISTINCT ?S ?P ?O "
						+ "WHERE {?O a :" +blankNodeType+ "."
						+ "		?onLanguage a :" + onLanguage[0] + "."
						+ "		?onLanguage :name \"" + onLanguage[1].replace("+"," ").replace("$", "/") + "\" ."
						+ "       ?O :onLanguage ?onLanguage."
						+ "		?languageInfoMinus a :" + languageInfoMinus[0] + " ."
						+ "		?languageInfoMinus :carCode \"" + languageInfoMinus[1] + "\" ."
						+ "       ?O :languageInfo- ?languageInfoMinus ."
						+ "       ?S ?P ?O}";
			}
	
			// Only the subject and object queries run for blank-node names, so result3 stays null.
			// A kind matching no branch leaves both query strings empty.
			result = mondialwrapper.executeSPARQLQuery(query);
			result2 = mondialwrapper.executeSPARQLQuery(query2);
		} else {
                    // For a real resource, uri is spliced into the query as is, so it must already
                    // be a SPARQL term such as <...>. This query returns the triples where it is
                    // the subject.
                    query = "SELECT DISTINCT ?S ?P ?O "
						+ "WHERE {"
						+ uri +" ?P ?O. "
						+ "?S ?P ?O "
						+ "FILTER( ?S = " + uri + ")" 
						+ "}";
			result = mondialwrapper.executeSPARQLQuery(query);
			// Triples where the resource is the object.
			query2 = "SELECT DISTINCT ?S ?P ?O "
					+ "WHERE { ?S ?P " +  uri +", ?O "  
					+ "FILTER(?O=" +  uri + ")" 
					+ "}";
			result2 = mondialwrapper.executeSPARQLQuery(query2);	
			// A URI in the meta# namespace is a vocabulary term, so its uses as a predicate are
			// listed as well.
			if (uri.contains("meta#")){
				query3 = "SELECT DISTINCT ?S ?P ?O "
						+ "WHERE { ?S " + uri +" ?O. "
						+ "?S ?P ?O "
						+ "FILTER( ?P = " +uri + ")"    
						+ "}";
				result3 = mondialwrapper.executeSPARQLQuery(query3);
			}
		}
			
		 if ( html ) {
		     StringBuffer htmlcontent = new StringBuffer(RDFServlet.createDocumentHeader("Mondial RDF data"));
		     if (result != null){
		    	 // toList consumes the copy to count its rows, and reset rewinds it so that
		    	 // createHTMLTriplesTable still sees every row.
		    	 ResultSetRewindable copyOfResultSet = ResultSetFactory.copyResults((ResultSet)result);
		    	 int numberOfResults = ResultSetFormatter.toList(copyOfResultSet).size();
		    	 copyOfResultSet.reset();	    	 
		    	 if (numberOfResults > 0) {
		    		// Real resources arrive wrapped in <...>, and the brackets are cut for the
		    		// heading. Blank-node names have already had theirs removed and are shown as
		    		// they are.
		    		if(!uri.contains("<")){
		    			htmlcontent.append("<h3>&lt;" + uri + "&gt; is subject in " + numberOfResults + " entries.</h3>");
		    		    htmlcontent.append("URLs enclosed in &lt;...&gt; are true resource identifiers, while those " +
                                        "in [...] are actually blank nodes that get fake URLs just for HTML browsing and for " +
                                        "accessing this single URL via HTTP GET.");
		    		}else{
		    			htmlcontent.append("<h3>&lt;" + uri.substring(1,uri.length()-1) + "&gt; is subject in " + numberOfResults + " entries.</h3>");
		    			htmlcontent.append("URLs enclosed in &lt;...&gt; are true resource identifiers, while those " +
                                        "in [...] are actually blank nodes that get fake URLs just for HTML browsing and for " +
                                        "accessing this single URL via HTTP GET.");
		    		}
		    		htmlcontent.append(createHTMLTriplesTable(copyOfResultSet,uri,baseURI)); 
		    	 }	    	 
		     } else {
		            // Only a null result prints this message; a valid query with zero rows adds
		            // nothing.
		            htmlcontent.append("Subjectquery was not valid.");            			
		     }
		     if (result2 != null){
		    	 ResultSetRewindable copyOfResultSet = ResultSetFactory.copyResults((ResultSet)result2);
		    	 int numberOfResults = ResultSetFormatter.toList(copyOfResultSet).size();
		    	 copyOfResultSet.reset();	    	 
		    	 if (numberOfResults > 0) {
		    		 if(!uri.contains("<")){
		    			 htmlcontent.append("<h3>&lt;" + uri + "&gt; is object in " + numberOfResults + " entries.</h3>");
		    			 htmlcontent.append("URLs enclosed in &lt;...&gt; are true resource identifiers, while those " +
                                        "in [...] are actually blank nodes that get fake URLs just for HTML browsing and for " +
                                        "accessing this single URL via HTTP GET.");
		    		 } else{
		    			 htmlcontent.append("<h3>&lt;" + uri.substring(1,uri.length()-1) + "&gt; is object in " + numberOfResults + " entries.</h3>");
		    			 htmlcontent.append("URLs enclosed in &lt;...&gt; are true resource identifiers, while those " +
                                         "in [...] are actually blank nodes that get fake URLs just for HTML browsing and for " +
                                         "accessing this single URL via HTTP GET.");
		    		 }
		    		 htmlcontent.append(createHTMLTriplesTable(copyOfResultSet,uri,baseURI)); 
		    	 }	    	 
		     } else {
		    	 // For blank-node names a null object result is not reported.
		    	 if ( ! uri.contains("__") ) {
		            htmlcontent.append("Objectquery was not valid.");
		    	 }
		     }
		     // result3 is non-null only when the meta# predicate query ran.
		     if (result3 != null){
		    	 ResultSetRewindable copyOfResultSet = ResultSetFactory.copyResults((ResultSet)result3);
		    	 int numberOfResults = ResultSetFormatter.toList(copyOfResultSet).size();
		    	 copyOfResultSet.reset();	    	 
		    	 if (numberOfResults > 0) {
		    		 if(!uri.contains("<")){
		    			 htmlcontent.append("<h3>&lt;" + uri + "&gt; is predicate " + numberOfResults + " entries.</h3>");
		    			 htmlcontent.append("URLs enclosed in &lt;...&gt; are true resource identifiers, while those " +
                                         "in [...] are actually blank nodes that get fake URLs just for HTML browsing and for " +
                                         "accessing this single URL via HTTP GET.");
		    		 } else{
		    			 htmlcontent.append("<h3>&lt;" + uri.substring(1,uri.length()-1) + "&gt; is predicate in " + numberOfResults +  " entries.</h3>");
		    			 htmlcontent.append("URLs enclosed in &lt;...&gt; are true resource identifiers, while those " +
                                         "in [...] are actually blank nodes that get fake URLs just for HTML browsing and for " +
                                         "accessing this single URL via HTTP GET.");
		    		 }
		    		 htmlcontent.append(createHTMLTriplesTable(copyOfResultSet,uri,baseURI)); 
		    	 }	    	 
		     } 
		     htmlcontent.append(RDFServlet.createDocumentFooter());
		     out.println(htmlcontent);				
		} else {
			// RDF/XML is written only for real resources. For a blank-node name nothing goes to
			// out, and only a console line is printed.
			if(! uri.contains("__")){
	           ResultSetRewindable resultSet = null;
	           // Each non-null result is copied and rewound separately. The three copies are then
	           // written one after another into a single rdf:RDF element.
	           if(result != null){
	               resultSet = ResultSetFactory.copyResults((ResultSet)result);
	               resultSet.reset();
	           }
	           ResultSetRewindable resultSet2 = null;
	           if(result2 != null){
	               resultSet2 = ResultSetFactory.copyResults((ResultSet)result2);
	               resultSet2.reset();
	           }
	           ResultSetRewindable resultSet3 = null;
	           if(result3 != null){
	        	   resultSet3 = ResultSetFactory.copyResults((ResultSet)result3);
		           resultSet3.reset();
	           }
	           StringBuffer s = new StringBuffer();	           	
	           s.append("<?xml version=\"1.0\" "+XMLEncoding+" ?>\n"
								    + "<rdf:RDF\n" 
								    + "\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n"
								    + "\txmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\"\n"
								    + "\txmlns:xsd=\"http://www.w3.org/2001/XMLSchema#\"\n"
								    + "\txmlns:owl=\"http://www.w3.org/2002/07/owl#\"\n"                            
                                                                    + "\txmlns:mon=\"http://www.selvarix.org/mondial/10/meta#\""
								    + " >\n");
	               if(resultSet != null)
	               createRDFXML(resultSet, s, uri);
	               if(resultSet2 != null)
	            	   createRDFXML(resultSet2, s, uri);
	               if(resultSet3 != null)
		               createRDFXML(resultSet3, s, uri);
	               s.append("</rdf:RDF>");
	               out.print(s.toString());
			} else{
                            // The response stays empty on this path.
                            System.out.println("Blank node URIs like " + uri + " are not used vs. RDF clients.");
			}
		}

	}
	 
    /**
     * Appends one rdf:Description per row to s. Columns are read by position as subject, predicate
     * and object, whatever the variables are named.
     */
    public static void createRDFXML(ResultSetRewindable resultSet, StringBuffer s, String uri){		
        while (resultSet.hasNext()) {
			 QuerySolution sol = resultSet.nextSolution();
		     // All rows are of the form (subject, predicate, object)
		     List<String> varNames = resultSet.getResultVars();
		     Resource subject = sol.get(varNames.get(0)).asResource();
		     Resource predicate = sol.get(varNames.get(1)).asResource();
		     RDFNode object = sol.get(varNames.get(2));
		     s.append("\t<rdf:Description");
		     // A blank subject gets a Description with no rdf:about. Its body lists the blank
		     // node's own statements, because the third argument of resolveRDFXMLBlanknode is the
		     // node whose properties are written.
		     if (subject.isAnon()){
		    	 s.append(">\n");
	        	 s.append(resolveRDFXMLBlanknode(object.asResource(), predicate, subject));
		    	 s.append("\t</rdf:Description>\n");		    	 
			 } else { 
				 // Assuming no RDF/XML *encoding* problems ...
				 s.append(" rdf:about=\"" + subject.toString() );
				 // Create RDF/XML entry for Forms 1 and 3 
				 if( object != null ) {
					 // The element name is the qualified name from headerPrefixes for the
					 // predicate's namespace.
					 if(object.isLiteral()){
						 s.append("\">\n");
						 s.append("\t\t<");
						 s.append(headerPrefixes.qnameFor(predicate.getURI()));
						 // A "^" in Jena's literal text marks a typed literal, written as
						 // lexical^^datatypeURI. For "1990^^<xsd namespace>int" this branch writes
						 // rdf:datatype="xsd:int" and the content 1990.
						 if (object.toString().contains("^")){
							s.append(" rdf:datatype=\"");
						 }
						 // The datatype is shortened to one of the four declared prefixes plus the
						 // part after '#'; a datatype from another namespace writes an empty
						 // datatype value.
						 if (object.toString().contains("http://www.w3.org/2001/XMLSchema#")){
							s.append("xsd:");
							s.append(object.toString().substring(object.toString().indexOf('#')+1));
 						 } else if(object.toString().contains("http://www.w3.org/1999/02/22-rdf-syntax-ns#")){
  							s.append("rdf:");
  							s.append(object.toString().substring(object.toString().indexOf('#')+1));
  						 } else if (object.toString().contains("http://www.w3.org/2000/01/rdf-schema#")){
							s.append("rdfs:");
							s.append(object.toString().substring(object.toString().indexOf('#')+1));
 						 } else if (object.toString().contains("http://www.w3.org/2002/07/owl#")){
							s.append("owl:");
							s.append(object.toString().substring(object.toString().indexOf('#')+1));
						 }
						 if (object.toString().contains("^")){
								s.append("\"");
						 }
						 s.append(">");
						 if (object.toString().contains("^")){
							 // The content is the lexical part before the first '^', with XML
							 // entities substituted.
							 s.append(Util.substituteEntitiesInElementContent(object.toString().substring(0,object.toString().indexOf('^'))));
						 }else{
								s.append(Util.substituteEntitiesInElementContent(object.toString()));
						 }
						 s.append("</");
						 s.append(headerPrefixes.qnameFor(predicate.getURI()));
						 s.append(">\n");
					 } else if(object.isURIResource()){
						 s.append("\">\n");
						 s.append("\t\t<");
						 if (predicate.toString().contains("http://www.selvarix.org/mondial/10/meta#")){
							 s.append("mon:");
							 s.append(predicate.toString().substring(predicate.toString().indexOf('#')+1));
						 } else if(predicate.toString().contains("http://www.w3.org/2001/XMLSchema#")){
							s.append("xsd:");
							s.append(predicate.toString().substring(predicate.toString().indexOf('#')+1));
						 } else if(predicate.toString().contains("http://www.w3.org/1999/02/22-rdf-syntax-ns#")){
							s.append("rdf:");
							s.append(predicate.toString().substring(predicate.toString().indexOf('#')+1));
						 } else if (predicate.toString().contains("http://www.w3.org/2000/01/rdf-schema#")){
							s.append("rdfs:");
							s.append(predicate.toString().substring(predicate.toString().indexOf('#')+1));
						 } else if (predicate.toString().contains("http://www.w3.org/2002/07/owl#")){
							 s.append("owl:");
							 s.append(predicate.toString().substring(predicate.toString().indexOf('#')+1));
						 }
						 s.append(" rdf:resource=\"");
						 s.append(object.toString());
						 s.append("\"/>\n");
					} else if(object.isAnon()){
						// This is Form 2
						 s.append("\">\n");
						 s.append("\t\t<mon:");
						 s.append(predicate.toString().substring(predicate.toString().indexOf("#")+1));
						 s.append(" rdf:parseType=\"Resource\">\n");
						 s.append(resolveRDFXMLBlanknode(subject, predicate, object.asResource()));
						 s.append("\t\t</mon:");
						 s.append(predicate.toString().substring(predicate.toString().indexOf("#")+1));
						 s.append(">\n");
					}
				 }	
					// Closes the Description opened for this row on both the literal and the URI
					// path.
					s.append("\t</rdf:Description>\n");						
		     }

		} //End while    
	}
	
	/**
	 * Returns the XML lines for every statement whose subject is object, listed from that node's
	 * own model. Literal and URI values are written as elements. The subject and predicate
	 * arguments appear in the output only through what is passed on to the recursive call.
	 */
	public static String resolveRDFXMLBlanknode(Resource subject, Resource predicate, Resource object){
		StringBuffer s = new StringBuffer();		
		Property property ;
		RDFNode obj ;
		//determine more properties if object refers another blank node
       	StmtIterator iterator = object.listProperties();
		while( iterator.hasNext()){
			//output all predicate-object pairs that have the blank node as their subject
			Statement statement = iterator.nextStatement();
			property = statement.getPredicate();
			obj = statement.getObject();
			if (obj!=null){
				s.append("\t\t<");
				// A nested blank value is expanded by a recursive call on that node, with the
				// current property passed along as its predicate.
				if(obj.isAnon()){
					//recursive call
					s.append(resolveRDFXMLBlanknode(subject, property, obj.asResource()));
				}else if(obj.isLiteral()){
					 // Literal values are written the same way as in createRDFXML: datatype
					 // prefix, then the lexical part before '^', with entities substituted.
					 s.append(headerPrefixes.qnameFor(property.getURI()));
					 if (obj.toString().contains("^")){
						s.append(" rdf:datatype=\"");
					 }
					 if (obj.toString().contains("http://www.w3.org/2001/XMLSchema#")){
						s.append("xsd:");
						s.append(obj.toString().substring(obj.toString().indexOf('#')+1));
					 } else if(obj.toString().contains("http://www.w3.org/1999/02/22-rdf-syntax-ns#")){
						s.append("rdf:");
						s.append(obj.toString().substring(obj.toString().indexOf('#')+1));
					 } else if (obj.toString().contains("http://www.w3.org/2000/01/rdf-schema#")){
						s.append("rdfs:");
						s.append(obj.toString().substring(obj.toString().indexOf('#')+1));
					 } else if (obj.toString().contains("http://www.w3.org/2002/07/owl#")){
						s.append("owl:");
						s.append(obj.toString().substring(obj.toString().indexOf('#')+1));
					}
					if (obj.toString().contains("^")){
						s.append("\"");
					}
				    s.append(">");
				    if (obj.toString().contains("^")){
				    	s.append(Util.substituteEntitiesInElementContent(obj.toString().substring(0,obj.toString().indexOf('^'))));
				    	}else{
				    		s.append(Util.substituteEntitiesInElementContent(obj.toString()));
				    	}
				    s.append("</");
				    s.append(headerPrefixes.qnameFor(property.getURI()));
				    s.append(">\n");
				}else if(obj.isURIResource()){
					 // URI values become rdf:resource elements, named from the property's
					 // namespace in the same order as in createRDFXML.
					 if (property.toString().contains("http://www.selvarix.org/mondial/10/meta#")){
						s.append("mon:");
						s.append(property.toString().substring(property.toString().indexOf('#')+1));
					 } else if(property.toString().contains("http://www.w3.org/2001/XMLSchema#")){
						s.append("xsd:");
						s.append(property.toString().substring(property.toString().indexOf('#')+1));
					 } else if(property.toString().contains("http://www.w3.org/1999/02/22-rdf-syntax-ns#")){
						s.append("rdf:");
						s.append(property.toString().substring(property.toString().indexOf('#')+1));
					 } else if (property.toString().contains("http://www.w3.org/2000/01/rdf-schema#")){
						s.append("rdfs:");
						s.append(property.toString().substring(property.toString().indexOf('#')+1));
					} else if (property.toString().contains("http://www.w3.org/2002/07/owl#")){
						s.append("owl:");
						s.append(property.toString().substring(property.toString().indexOf('#')+1));
					 }
					 s.append(" rdf:resource=\"");
					 s.append(obj.toString());
					 s.append("\"/>\n");
				}
			}					
		}

		return s.toString();
	}

	
	/**
	* Create query and process it. 
	* 
	* @param out PrintWriter to write result to
	* @param showN3 Boolean determining if the set of RDF files has to be shown in the HTML document or not
	* @param n3id Selection of the RDF file
	* @param n3text RDF files content
	* @param queryid Selection of the querys URI
	* @param previousqueryid URI of the previous query
	* @param querytext Query itself
	* @param show Boolean determining if the query has to be shown in the HTML document or not
	* @param eval Boolean determining if the query has to be sent to the server
	* @param reasoning Boolean determining if reasoning should be applied to the RDF file set
	*/
	public static void sparqlquery(PrintWriter out, Boolean showN3, 
			String n3id, String n3text, String queryid, String previousqueryid, 
			String querytext, Boolean show, Boolean eval, Boolean reasoning,
                        String baseURI,
                        Boolean optimizeQuery, long timerStart) {

		// Stays null unless the request carries query text or an example file is loaded; later
		// steps treat null as "no query".
		String sparqlquerystring = null;
		JenaModelWrapper wrapper = null;
		
		// The checkbox fragments are stored in static fields, so they apply to the page built in
		// this call and remain until the next call sets them.
		if(reasoning){
			reasonerselection = " checked=\"true\"/>";
		} else{
			reasonerselection = "/>";
		}
		RDFFrontend.optimizeQuery = optimizeQuery ;
		if(optimizeQuery){
			optimizeselection = " checked=\"true\"/>";
		} else{
			optimizeselection = "/>";
		} 
		
        // Reset for every call and set back to true only when the shared wrapper is chosen, so a
        // query over its own data gets numbered blank nodes in printResult.
        usingmondial = false;
        // With no query text a fresh wrapper is created that reads files from the examples
        // directory.
        if(null==querytext || "".equals(querytext)){
    	    wrapper = new JenaModelWrapper(null, reasoning, reasonerAddress, "N3", null,true);
    		wrapper.setFilesDirectory(RDFServlet.examplesdir);
    		
        } else {
        	// Nonempty querytext means some query was sent to us. 
        	// A query with a FROM clause uses its own data, otherwise mondial is queried.
        	String regExpression = JenaModelWrapper.not_commented_out_from_regex ;
        	// A query matching JenaModelWrapper's FROM pattern gets its own wrapper over the
        	// examples directory; any other query runs against the shared model.
        	Pattern regexPattern = Pattern.compile(regExpression, Pattern.CASE_INSENSITIVE);
            // If the regular expression can be found in the query string
        	Matcher regexMatcher = regexPattern.matcher(querytext);
            if (regexMatcher.find()) {		        	
        	    wrapper = new JenaModelWrapper(null, reasoning, reasonerAddress, "N3", null, true);
        		wrapper.setFilesDirectory(RDFServlet.examplesdir);
        	}else{
        		usingmondial = true;
                        wrapper = mondialwrapper;
            }
        }

    	// The literal "sparql query" is the form's placeholder text and counts as no query.
    	if(null!=querytext && !querytext.equals("sparql query")){
       		sparqlquerystring = querytext;
    	}
    	
    	
        // An example query file is loaded only when showing or evaluating, when an example other
        // than "None" is picked, and when it differs from the one loaded last time or no text was
        // sent. previousqueryid comes back from the hidden form field.
        if ( ( show || eval )
             && ! (queryid.equals("None") ) &&
             (!queryid.equals(previousqueryid) || querytext ==null ) ) {
			//if an example was requested that is different from the one in the textarea overwrite the textarea 
	    	previousqueryid = queryid;
	    	// The file is read only when its canonical path lies under the examples directory;
	    	// otherwise sparqlquerystring keeps its current value.
	    	if (isInExamplesDir(queryid)) {
	    		sparqlquerystring = JenaModelWrapper.readFileIntoString(RDFServlet.examplesdir + queryid);
	    	}
		} 

		// previousn3id is static, so it is cleared whenever the data field is closed, and the next
		// opening reloads the file.
		if (!showN3){
			//reset the flag value because we may otherwise be trying to use a deleted file
			previousn3id = null;
		}		
		String n3part = null;
		if(showN3){
			// "None-null" is the value of the data menu's placeholder option when no file was
			// selected. In that case the data file is taken from the first input file named in the
			// query.
			if((null==n3id || "None-null".equals(n3id)) && null!=sparqlquerystring){
				//infer from query
				n3id = JenaModelWrapper.getFirstInputFile(sparqlquerystring);
				if((null!=n3id && n3id.contains("file:"))){
					// Drops everything up to the first ':', so "file:ex.n3" becomes "ex.n3".
					n3id = n3id.substring(n3id.indexOf(':')+1);
				}
				System.out.println("RDFFrontend.sparqlquery set n3id to " + n3id);
			}
			// The file is reloaded when the choice changed or no text came with the request;
			// otherwise the user's edited text is kept.
			if(null != n3id && !"None-null".equals(n3id)  && 
					(!n3id.equals(previousn3id)|| n3text == null ) ){
				previousn3id = n3id;
			//if an example was requested that is different from the one in the textarea overwrite the textarea 
	        	System.out.println("RDFFrontend: read n3 file from " + n3id);
	        	String filename = n3id;
	        	// Names that are not http: URLs are taken relative to the examples directory.
	        	if(!n3id.startsWith("http:")) {
	        		filename = RDFServlet.examplesdir + filename;
	        	}
	        	System.out.println("RDFFrontend.loadsparqlquery: " + filename);
	        	// Local names are read only when they pass isInExamplesDir; otherwise n3text keeps
	        	// what the request sent.
	        	if (n3id.startsWith("http:") || isInExamplesDir(n3id)) {
	        		n3text = JenaModelWrapper.readFileIntoString(filename);
	        	}
	        	System.out.println("RDFFrontend.sparqlquery loaded n3text: " + n3id + "\n" + n3text);
			}	    	
			
			// With no file and no query, or a "reset" query, the data field starts from a small N3
			// template that declares one thing.
			if (null == n3id  && (null==sparqlquerystring || "reset".equals(sparqlquerystring))) 
			{
				//init basic n3pattern
				n3text="@prefix : <foo://bla/names#>. \n@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> . \n@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> . \n@prefix owl: <http://www.w3.org/2002/07/owl#> . \n:x a owl:Thing .";
				System.out.println("RDFFrontend.sparqlquery init basic n3pattern");
			}  
		
		}
                // This wrapper may or may NOT be the mondialwrapper.
		if(null != n3id && !"None-null".equals(n3id)){ 
         	wrapper.setModifiedN3File(n3id); 
         }
         // n3text may still be null here when the field is closed and nothing was sent.
         wrapper.setModifiedN3Contents(n3text);
		    
		String datachoicesmenu = null;
		if(showN3){
			// The placeholder option's value carries the current n3id, which yields the
			// "None-null" value tested above when none is set.
			datachoicesmenu = "<div align='left'>\nExample Inputs:\n<select name='n3exampleid'>\n<option value='None-"+escapeHtml(String.valueOf(n3id))+"'>Select Example Input</option>";
			File f = new File(RDFServlet.examplesdir);
	        	// list() returns null when the directory is missing or unreadable, and the menu
	        	// then holds only the placeholder.
	        	String[] fileNames = f.list();
	        	List<String> names = new LinkedList<String>();
	        	if(null!=fileNames){
	        		for(int i=0; i < fileNames.length; i++)
	       			if (fileNames[i].endsWith(".n3") || fileNames[i].endsWith(".rdf")) {
	        			names.add(fileNames[i]);
	        		}
	        	}
	        	// Sorted so that the menu order does not depend on the file system's listing
	        	// order.
	        	Collections.sort(names);
			for(String name: names) {
				datachoicesmenu += "\n<option value='"+name+"'";
				if (null!=n3id &&  n3id.equals(name)) {
					datachoicesmenu += " selected='selected'";
				}
				datachoicesmenu += ">"+name+"</option>";
			}
			datachoicesmenu += "\n<input type='submit' name='action' value='Get Data Example'/></select>"
					+ "<input type=\"submit\" name=\"action\" value=\"close data input field\"/>";
		}
		
		String n3contents = "" ; 
		if (null != n3text )  {
			n3contents = n3text;
		}
		// When closed, the data area is just a button that reopens it; the text itself is not sent
		// back in the page.
		if(!showN3){
			n3part =  "<input type=\"submit\" name=\"action\" value=\"expand data input field\"/>";
		}else{
			n3part = datachoicesmenu + "<TABLE width=\"80%\" border=\"0\"> <TR>" +
					"<TD><textarea name=\"n3text\" rows=\"18\" cols=\"100\">"+escapeHtml(n3contents)+"</textarea></TD></TR></TABLE>";
		}
			
		// The hidden field returns the last loaded query id with the next request, for the
		// comparison made before loading an example.
		String sparqlchoicesmenu = "<input type='hidden' name='previousqueryid' value='"+escapeHtml(String.valueOf(previousqueryid))+"'/>"
				+ "<div align='left'>\nExample Queries:\n<select name='sparqlexampleid'>\n<option value='None'>Select Example Query</option>";
		
		File f = new File(RDFServlet.examplesdir);
        	String[] fileNames = f.list();
        	List<String> names = new LinkedList<String>();
        	if(null!=fileNames){
               		for(int i=0; i < fileNames.length; i++)
               			if (fileNames[i].endsWith(".sparql")) 
               				names.add(fileNames[i]);
             		// The query examples and their buttons appear only when the directory can be
             		// listed.
             		Collections.sort(names);
        	    	for(String name: names) {
        	   		sparqlchoicesmenu+="\n<option value='"+name+"'";
    	   			if (null!=queryid &&  queryid.equals(name)) {
    	   				sparqlchoicesmenu += " selected='selected'";
    	   			}
        	   		// Labels drop the ".sparql" suffix, while the option values keep the full file
        	   		// name.
        	   		sparqlchoicesmenu += ">"+name.replace(".sparql", "")+"</option>";
        	    	}
        	    	sparqlchoicesmenu += "\n&nbsp;&nbsp;<input type='submit' name='action' value='Get Query'/>" 
        	    			+ "\n<input type='submit' name='action' value='Get Query and Data'/></select>";
        	    }
        	    
		// Add missing prefixes to the query as needed. 
		if(null != sparqlquerystring ) {
			Pattern p = null;
			Matcher m = null;
			// A prefix declaration is prepended when the query uses the prefix after a space and
			// does not declare it yet. For "SELECT ?t WHERE { ?x rdf:type ?t }" an rdf line is
			// added at the top, and each later check sees the lines added before it.
			p = Pattern.compile("prefix \\s*rdf:", Pattern.CASE_INSENSITIVE);
			m = p.matcher(sparqlquerystring);
			if ((sparqlquerystring.contains(" rdf:")) && (!m.find() ) ) {
				sparqlquerystring = "prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"+sparqlquerystring;
			}
			
			p = Pattern.compile("prefix \\s*rdfs:", Pattern.CASE_INSENSITIVE);
			m = p.matcher(sparqlquerystring);
			if ((sparqlquerystring.contains(" rdfs:")) && (!m.find() ) ) {
				sparqlquerystring = "prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n"+sparqlquerystring;
			}
			
			p = Pattern.compile("prefix \\s*owl:", Pattern.CASE_INSENSITIVE);
			m = p.matcher(sparqlquerystring);
			if ((sparqlquerystring.contains(" owl:")) && (!m.find() ) )
				sparqlquerystring = "prefix owl: <http://www.w3.org/2002/07/owl#>\n"+sparqlquerystring;
			
			// Both xs: and xsd: map to the same XML Schema namespace.
			p = Pattern.compile("prefix \\s*xs:", Pattern.CASE_INSENSITIVE);
			m = p.matcher(sparqlquerystring);
			if ((sparqlquerystring.contains(" xs:")) && (!m.find() ) )
				sparqlquerystring = "prefix xs: <http://www.w3.org/2001/XMLSchema#>\n"+sparqlquerystring;
				
			p = Pattern.compile("prefix \\s*xsd:", Pattern.CASE_INSENSITIVE);
				m = p.matcher(sparqlquerystring);
				if ((sparqlquerystring.contains(" xsd:")) && (!m.find() ) )
					sparqlquerystring = "prefix xsd: <http://www.w3.org/2001/XMLSchema#>\n"+sparqlquerystring;
		}

		StringBuffer htmlcontent = new StringBuffer(RDFServlet.createDocumentHeader("SPARQL Query"));
                // Each pair is a template tag and its value; createHtml fills them into the form
                // file.
                List<String[]> replacements = new ArrayList<String[]>();
                replacements.add(new String[] {RDFServlet.N3SelectionTag, n3part});
                replacements.add(new String[] {RDFServlet.ExampleSelectionTag, sparqlchoicesmenu});
                replacements.add(new String[] {RDFServlet.ReasonerSelectionTag, reasonerselection});
                replacements.add(new String[] {RDFServlet.ValuesSelectionTag, optimizeselection});
		
                // IN BETWEEN HERE IS THE MAIN FORM FIELD SETUP, ACCORDING TO TEMPLATE.
                if ( show ) {
                   // See that the query itself is re-filled into the query field.
                   replacements.add(new String[] {"sparql query", sparqlquerystring == null ? null : escapeHtml(sparqlquerystring)});
                } else if( null==sparqlquerystring || "reset".equals(sparqlquerystring) ) {
                   // Without show, the field is cleared only when there is no query or it is
                   // "reset"; otherwise no replacement is added for it.
                   replacements.add(new String[] {"sparql query", ""});
                }
		htmlcontent.append(RDFServlet.createHtml(RDFServlet.sparqlformfilename, replacements));

		// evaluate query
		if(eval){

                    Object result = null;
                    // The two-argument overload is used only when optimization is requested.
                    if (optimizeQuery){
                       result = wrapper.executeSPARQLQuery(sparqlquerystring, optimizeQuery);
                    } else {
                       result = wrapper.executeSPARQLQuery(sparqlquerystring);
                    }
                    if (result != null){
                        // Uses the wrapper's timer field, set by the query call, against the
                        // request's start time.
                        htmlTimer = (double) (wrapper.timer - timerStart)/1000  ;
			htmlcontent.append(printResult(result, baseURI));
                        // Replaces the first TimerTag in the page. The template has to contain the
                        // tag, since indexOf returns -1 otherwise and the replace call throws.
                        htmlcontent.replace(htmlcontent.indexOf(RDFServlet.TimerTag),
                                       htmlcontent.indexOf(RDFServlet.TimerTag)
				       +RDFServlet.TimerTag.length(), htmlTimer+"");
		    } else {
			// On this path the timer tag is not replaced.
			htmlcontent.append("This was not a valid query.");            			
		    }
                 } else{
                   // Without evaluation the timer is shown as 0.
                   htmlcontent.replace(htmlcontent.indexOf(RDFServlet.TimerTag),
		htmlcontent.indexOf(RDFServlet.TimerTag)+RDFServlet.TimerTag.length(),"0");
                 } // end if eval or not
		htmlcontent.append(RDFServlet.createDocumentFooter());
		out.println(htmlcontent);
	}

	/**
	 * Create name for blank nodes
	 */
	public static String resolveBlankNode(Resource blankNode, Resource identifyingNode){
		// Builds a name "Kind__Class_key__Class_key" from the blank node's own properties.
		// getRDFData parses these names back into queries, so the two formats have to stay in
		// step.
		String blankURI = "";
		String blankType = "";
		String blankYear = "";
		String blankHadPopulation_Inv = "";
		RDFNode blankOfMember = null;
		RDFNode blankInOrganization = null;
		RDFNode blankEncompassedArea = null;
		RDFNode blankEncompassedBy = null;
		RDFNode blankOnEthnicGroup = null;
		RDFNode blankEthnicInfoMinus = null;
		RDFNode blankReligionInfoMinus = null;
		RDFNode blankOnReligion = null;
		RDFNode blankLanguageInfoMinus = null;
		RDFNode blankOnLanguage = null;
		RDFNode blankIsBorderOfOne = null;
		RDFNode blankIsBorderOfTwo = null;
		boolean borderOneSet = false;
		
		
		// Statements are read from the blank node's own model, while getType and getKey look up
		// related nodes in the shared model.
		StmtIterator iterator = blankNode.listProperties();
		while( iterator.hasNext()){
			Statement blankSolution  = iterator.nextStatement();
			Property prop = blankSolution.getPredicate();
			RDFNode obj = blankSolution.getObject();
			// Predicates are matched by substring and the first matching test wins, so the order
			// of these tests matters.
			if(prop.toString().contains("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")){
				blankType = obj.toString();
				continue;
			}	
			if(prop.toString().contains("ofMember")){
				blankOfMember = obj;
				continue;
			}	
			if(prop.toString().contains("inOrganization")){
				blankInOrganization = obj;
				continue;
			}	
			if(prop.toString().contains("year")){
				blankYear = obj.toString();
				continue;
			}
			if(prop.toString().contains("encompassedArea")){
				blankEncompassedArea = obj;
				continue;
			}
			if(prop.toString().contains("encompassedBy")){
				blankEncompassedBy = obj;
				continue;
			}
			if(prop.toString().contains("onEthnicGroup")){
				blankOnEthnicGroup = obj;
				continue;
			}
			if(prop.toString().contains("ethnicInfo")){
				blankEthnicInfoMinus = obj;
				continue;
			}
			if(prop.toString().contains("religionInfo")){
				blankReligionInfoMinus = obj;
				continue;
			}
			if(prop.toString().contains("onReligion")){
				blankOnReligion = obj;
				continue;
			}
			if(prop.toString().contains("languageInfo")){
				blankLanguageInfoMinus = obj;
				continue;
			}
			if(prop.toString().contains("onLanguage")){
				blankOnLanguage = obj;
				continue;
			}
			// The first isBorderOf value fills slot one and later ones fill slot two, so with more
			// than two values the last one is kept.
			if(prop.toString().contains("isBorderOf")){
				if(!borderOneSet){
					borderOneSet = true;
					blankIsBorderOfOne = obj;
				} else {
					blankIsBorderOfTwo = obj;
				}
				continue;
			}
		}//End while	
		// The kind comes from the rdf:type text. Membership is tested first and Border last, and a
		// type matching none of the kinds yields an empty name.
		if (blankType.contains("Membership")){
			String ofMemberType = getType(blankOfMember);
			String member = getKey(blankOfMember);
			String organizationType = getType(blankInOrganization);
			String organization = getKey(blankInOrganization);
			// For instance "Membership__Country_D__Organization_EU".
			blankURI += "Membership__" + ofMemberType + "_" + member + "__"+ organizationType + "_" + organization;
		} else if (blankType.contains("PopulationCount")){
			// The population kind names the counted area from the identifying node's URI, split on
			// "/", because the area is not a property of the blank node.
			blankHadPopulation_Inv = identifyingNode.toString();
			String[] hadPopulation_invArray = blankHadPopulation_Inv.split("/");
			String hadPopulation_inv = "";
			String otherNodeType = getType(identifyingNode);
			// With 11 parts, parts 6, 8 and 10 are used, giving for instance
			// "City_D_Hesse_Frankfurt". With 9 parts, parts 6 and 8 are used, and with 7 parts
			// only part 6. Any other count leaves the area part empty.
			if ( hadPopulation_invArray.length	== 11 ){
				hadPopulation_inv = otherNodeType 
						+ "_" +hadPopulation_invArray[hadPopulation_invArray.length -5] 
						+ "_" +hadPopulation_invArray[hadPopulation_invArray.length -3]
						+ "_" +hadPopulation_invArray[hadPopulation_invArray.length -1];
			} else if (hadPopulation_invArray.length == 9){
				hadPopulation_inv = otherNodeType 
						+ "_" +hadPopulation_invArray[hadPopulation_invArray.length -3]
						+ "_" +hadPopulation_invArray[hadPopulation_invArray.length -1];
			} else if (hadPopulation_invArray.length == 7){
				hadPopulation_inv = otherNodeType 
						+ "_" +hadPopulation_invArray[hadPopulation_invArray.length -1];
			}
			
			// Keeps the year's lexical form before "^", so "1990^^...int" gives "1990". The year
			// has to be a typed literal for indexOf to find the "^".
			blankURI += "PopulationCount__" + hadPopulation_inv + "__" +blankYear.substring(0,blankYear.indexOf("^")) ;
		} else if (blankType.contains("Encompassed")){
			String encompassedAreaType = getType(blankEncompassedArea);
			String encompassedArea = getKey(blankEncompassedArea);
			String encompassedByType = getType(blankEncompassedBy);
			String encompassedBy = getKey(blankEncompassedBy);
			blankURI += "Encompassed__" + encompassedByType + "_" + encompassedBy + "__" + encompassedAreaType + "_" + encompassedArea ;
		} else if (blankType.contains("EthnicProportion")){
			String onEthnicGroup = getKey(blankOnEthnicGroup);
			String onEthnicGroupType = getType(blankOnEthnicGroup);
			String ethnicInfoMinus = getKey(blankEthnicInfoMinus);
			String ethnicInfoMinusType = getType(blankEthnicInfoMinus);
			blankURI += "EthnicProportion__" + onEthnicGroupType + "_" + onEthnicGroup + "__" + ethnicInfoMinusType +  "_" + ethnicInfoMinus;
		} else if (blankType.contains("BelievedBy")){
			String onReligion = getKey(blankOnReligion);
			String onReligionType = getType(blankOnReligion);
			String religionInfoMinus = getKey(blankReligionInfoMinus);
			String religionInfoMinusType = getType(blankReligionInfoMinus);
			blankURI += "BelievedBy__" + onReligionType + "_" + onReligion + "__" + religionInfoMinusType +  "_" + religionInfoMinus;
		} else if (blankType.contains("SpokenBy")){
			String onLanguage = getKey(blankOnLanguage);
			String onLanguageType = getType(blankOnLanguage);
			String languageInfoMinus = getKey(blankLanguageInfoMinus);
			String languageInfoMinusType = getType(blankLanguageInfoMinus);
			blankURI += "SpokenBy__" + onLanguageType + "_" + onLanguage + "__" + languageInfoMinusType +  "_" + languageInfoMinus;
		}else if (blankType.contains("Border")){
			String isBorderOfOne = getKey(blankIsBorderOfOne);
			String isBorderOfOneType = getType(blankIsBorderOfOne);
			String isBorderOfTwo = getKey(blankIsBorderOfTwo);
			String isBorderOfTwoType = getType(blankIsBorderOfTwo);
			// The two keys are ordered lexicographically, so both directions give one name: keys
			// "F" and "D" yield "Border__Country_D__Country_F".
			if (isBorderOfOne.compareTo(isBorderOfTwo) < 0 ){
				blankURI += "Border__" + isBorderOfOneType + "_" + isBorderOfOne + "__" + isBorderOfTwoType +  "_" + isBorderOfTwo;	
			} else {
				blankURI += "Border__" + isBorderOfTwoType + "_" + isBorderOfTwo + "__" + isBorderOfOneType +  "_" + isBorderOfOne;	
			}
			
		}
		
		// Spaces become "+", which getRDFData turns back into spaces when matching names.
		if (blankURI.contains(" ")){
			blankURI = blankURI.replace(" ", "+");
		}
		
		return blankURI;
	}
	
	/**
	* Returns the type of a node
	* 
	* @param node Node to get its type from. 
	*/	
	public static String getType(RDFNode node){
		// Returns the part after '#' of the node's rdf:type. It looks in the shared model, and if
		// the node has several types the last one listed wins. With no type it returns an empty
		// string.
		String type = "";
		StmtIterator iterator = mondialwrapper.model.listStatements(node.asResource(), (Property)null, (RDFNode)null);
		while(iterator.hasNext()){
			Statement blankSolution  = iterator.nextStatement();
			Property prop = blankSolution.getPredicate();
			RDFNode obj = blankSolution.getObject();
			if (prop.toString().contains("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")){
				type = obj.toString();
				type = type.substring(type.indexOf('#')+1,type.length());
			}
		}
		return type;
	}
	
	/**
	* Returns the "name" (=key) of a node
	* 
	* @param node Node to get its key from. 
	*/	
	public static String getKey(RDFNode node){
		// A carCode, abbrev or iatacode value is returned at once, the first one found. A name
		// value is only remembered and can be replaced by a later name. Spaces become "+" in each
		// case, and an empty string means none was found.
		String key = "";
		StmtIterator iterator = mondialwrapper.model.listStatements(node.asResource(), (Property)null, (RDFNode)null);
		while(iterator.hasNext()){
			Statement blankSolution  = iterator.nextStatement();
			Property prop = blankSolution.getPredicate();
			RDFNode obj = blankSolution.getObject();
			if(prop.toString().contains("carCode")){
				if(obj.toString().contains(" ")){
					return obj.toString().replace(" ", "+");
				} else {
					return obj.toString();
				}
			} else if(prop.toString().contains("abbrev")){
				if(obj.toString().contains(" ")){
					return obj.toString().replace(" ", "+");
				} else {
					return obj.toString();
				}
			} else if(prop.toString().contains("iatacode")){
				if(obj.toString().contains(" ")){
					return obj.toString().replace(" ", "+");
				} else {
					return obj.toString();
				}
			} else if (prop.toString().contains("name")){
				// The space test uses the literal's string value, while the returned key is the
				// literal's full text.
				if(obj.asLiteral().getString().contains(" ")){
					key = obj.toString().replace(" ", "+");		
				} else {
					key = obj.toString();
				}
			}
		}
		return key;
	}
	
	/**
	 * Creates HTML table containing triples
	 * @param rslt result set of (subject, predicate, object) rows
	 * @param uri URI the triples were queried for
	 * @param baseURI base for the generated links
	 */
	public static String createHTMLTriplesTable(Object rslt,String uri, String baseURI){	
		// Works on its own rewindable copy, so the caller's rewound set keeps its position.
		ResultSetRewindable resultSet = ResultSetFactory.copyResults((ResultSet)rslt);
		StringBuffer s = new StringBuffer();
        s.append("<table border=\"1\"><tr>");
        for (String var : resultSet.getResultVars()) {
            s.append("<th>" + var + "</th>");
        }
        s.append("</tr>");
        if(resultSet.hasNext()==false){
			System.out.println("leer");
		}
        while (resultSet.hasNext()) {
			 QuerySolution sol = resultSet.nextSolution();
		     // All rows are of the form (subject, predicate, object)
		     List<String> varNames = resultSet.getResultVars();
		     // Only rows with exactly three columns are rendered; other rows produce no cells.
		     if(varNames.size() == 3){
		     Resource subject = sol.get(varNames.get(0)).asResource();
		     Resource predicate = sol.get(varNames.get(1)).asResource();
		     RDFNode object = sol.get(varNames.get(2));
		     s.append("<tr>");
		     // With no blank node, all three cells are links built by createURICellEntry, except a
		     // literal object, which is formatted by formatLiteral.
		     if (!subject.isAnon() && !object.isAnon()){
		    	 s.append(createURICellEntry(subject, baseURI));		    	 
		    	 s.append(createURICellEntry(predicate, baseURI));		    	 
		    	 if (object.isURIResource()){		    	
		    		 s.append(createURICellEntry(object, baseURI));			    	 
		    	 } else{
		    		 s.append("<td>");
		    		 if (object.isLiteral()){
		    			 s.append(formatLiteral(object.asLiteral()));
		    		 } else{
		    			 s.append( object );
		    		 }
		    		 s.append( "</td>" );
		    	 }	    	 
		     } else {
		    	 // we have a blank node subject or object 
		    	 String blankURI = "";
		    	 // A blank subject is linked by the requested name when that name is already
		    	 // synthetic or the object is a literal. Otherwise its name is rebuilt with the
		    	 // object as the identifying node, which the population kind needs.
		    	 if (subject.isAnon()){
		    		 if(uri.contains("__")){
		    			 s.append("<td>[<a href=\"" + baseURI + uri + "\">"+semWebURI+uri+"</a>]</td>");
		    		 } else if (object.isLiteral()){
		    			 s.append("<td>[<a href=\"" + baseURI + uri + "\">"+semWebURI+uri+"</a>]</td>");
		    		 } else{
		    			// Here the object is a resource and serves as the identifying node.
		    			blankURI = resolveBlankNode(subject, object.asResource());
			    		s.append("<td>[<a href=\"" + baseURI + blankURI + "\">"+semWebURI+blankURI+"</a>]</td>");
		    		 }
		    		 s.append(createURICellEntry(predicate, baseURI));
		    		 if (object.isURIResource()){		    	
			    		 s.append(createURICellEntry(object, baseURI));			    	 
			    	 } else if(object.isLiteral()){ 	    		 
			    		 s.append("<td>"+formatLiteral(object.asLiteral())+"</td>"); 		    		 
			    	 }
		    	 } else {
		    		 // A blank object is named with the subject as its identifying node.
		    		 s.append(createURICellEntry(subject, baseURI));	
		    		 s.append(createURICellEntry(predicate, baseURI));
		    		 blankURI = resolveBlankNode(object.asResource(), subject);
		    		 s.append("<td>[<a href=\"" + baseURI + blankURI + "\">"+semWebURI+blankURI+"</a>]</td>"); 		    	 
		    	 }    	 	 
		     }
			 s.append("</tr>");
		} //End if varNames.size == 3
		}//End while
        s.append("</table>");
		return s.toString();
	}
	
	/**
	 * An Integer value is printed as it is. Any other value that getDouble accepts prints as a
	 * double, so a Long value of 1000 shows as 1000.0. When getDouble throws, the literal text is
	 * shown as "lex"^^&lt;datatype&gt;.
	 */
	public static String formatLiteral(Literal lit) {
		Object o = lit.getValue();
		if (o instanceof Integer)
			return o.toString();
		try {
			double fl = lit.getDouble();
			return "" + fl;
		}
		catch(Exception exc) {
			String text = lit.toString();
			if(text.contains("^^")) {
				int pos = text.indexOf("^^");
				// For "2011-05-01^^<xsd namespace>date" this gives the quoted date followed by ^^
				// and the escaped datatype URI.
				text = '"' + text.substring(0,pos) + '"' + "^^&lt;" + text.substring(pos+2,text.length()) + "&gt;";
			}
			return text;
		}
	}
	
	/**
	 * Creates one table cell for a given node
	 * @param node
	 */
	public static String createURICellEntry(RDFNode node, String baseURI) {
		// Builds one table cell. A few external or standard vocabulary URIs keep their absolute
		// link; any other URI has the namespace base removed and links relative to baseURI, with
		// '#' escaped as %23 so the fragment reaches the server.
		StringBuffer s = new StringBuffer();
		s.append("<td>&lt;");
		String link = node.toString();
		if ( link.contains("http://www.wikidata.org/")) {
			s.append( "<a href=\"" + link + "\">" + link + "</a>&gt;</td>");
			return s.toString();
		}
		if ( link.contains("http://www.w3.org/2002/07/owl#sameAs")) {
			s.append( "<a href=\"" + link + "\">" + link + "</a>&gt;</td>");
			return s.toString();
		}
		if ( link.contains("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")) {
			s.append( "<a href=\"" + link + "\">" + link + "</a>&gt;</td>");
			return s.toString();
		}
		if ( link.contains("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")) {
			s.append( "<a href=\"" + link + "\">" + link + "</a>&gt;</td>");
			return s.toString();
		}
		if ( link.contains("http://www.w3.org/1999/02/22-rdf-syntax-ns#Property")) {
			s.append( "<a href=\"" + link + "\">" + link + "</a>&gt;</td>");
			return s.toString();
		}
		if ( link.contains("http://www.w3.org/2001/XMLSchema#date")) {
                        s.append( "<a href=\"" + link + "\">" + link + "</a>&gt;</td>");
                        return s.toString();
                }
		// For a term in the meta# namespace the link becomes baseURI plus "meta%23" and the local
		// name, while the visible text stays the full URI.
		link = link.replace( semWebURI, "" );
		if(link.contains("#")){
			link = link.replace("#", "%23");
		}
		s.append("<a href=\"" + baseURI + link + "\">");
		s.append(node);
		s.append("</a>");
		s.append( "&gt;" );
		s.append( "</td>");
		return s.toString();
	}
	
	/**
	* Create HTML table that will contain the results of a SPARQL query. 
	* 
	* @param result Results of a SPARQL query
	*/
	public static String printResult(Object result, String baseURI) {
		// Dispatches on the result type: a String is appended as it is, a ResultSet becomes a
		// table, a Model becomes escaped N3 text, and any other type gets a fixed message.
		boolean error = false;
		int resultcount = 0;
		String errMsg = null;
	
		StringBuffer s = new StringBuffer();
		
		//generate output
		if (result instanceof String) {
	
			//we output the n3 input aka debuginfo
			s.append(result);
			
		} else if (result instanceof ResultSet) {
			
			// The copy is counted with toList and then rewound, so the table loop that follows
			// sees every row.
			ResultSetRewindable copyOfResultSet = ResultSetFactory.copyResults((ResultSet)result);
	    	copyOfResultSet.reset();
	    	int numberOfResults = ResultSetFormatter.toList(copyOfResultSet).size();
	    	s.append("<h3>Results:  " + numberOfResults + "</h3>");
	    	copyOfResultSet.reset();
	    	copyOfResultSet.reset();
	        
                s.append("<table border=\"1\"><tr>");
	        for (String var : copyOfResultSet.getResultVars()) {
	            s.append("<th>" + var + "</th>");
	        }
	        s.append("</tr>");
	        
	        if(copyOfResultSet.hasNext()==false){
    			System.out.println("leer");
    		}

	        //mapping blank nodes to sequence values
	        HashMap<RDFNode,Integer> blanknodes = new HashMap<RDFNode,Integer>();	      
	        
	        int blanknodecount = 0;
	        
	        String height = "";
	        
	        while (copyOfResultSet.hasNext()) {
	        	//format depends on content (literal vs. URI vs. blank node)
	        	
	            QuerySolution sol = copyOfResultSet.nextSolution();
	            s.append("<tr>");
				//this has to be overridden for results with no vars because the table cells won't be created otherwise
	            	if(!sol.varNames().hasNext()) {
	            		height = " height='16'";
	            	} else {
	            		height = "";
	            	}
	            for (String var : copyOfResultSet.getResultVars()) {
	                s.append("<td" + height +">");
	                RDFNode n = sol.get(var);
					if (n!= null) {
						//test the type of the node
						if (n.isLiteral()) {
							s.append(formatLiteral(n.asLiteral()));
						
						} else if (n.isURIResource()) {
							s.append("&lt;");
							String link = n.toString();
							// Links into the data namespace are rewritten to point at this front
							// end's baseURI.
							link = link.replace(semWebURI, baseURI);
							if (link.contains("#")){
								link = link.replace("#", "%23");
							}
					                s.append("<a href=\"");
							s.append(link);
							s.append("\">");
							s.append(n);
							s.append("</a>");
							s.append("&gt;");
							
						} else if (n.isAnon()) {
							
							// With the shared data, a blank node is named once for each statement
							// that points at it, so a node with two incoming edges shows two links
							// in one cell. With no incoming edge it is named without an
							// identifying node.
							if (usingmondial){
								StmtIterator iterator = mondialwrapper.model.listStatements(null, null, n.asResource());
								if (iterator.hasNext()){
									while(iterator.hasNext()){
										Statement statement = iterator.nextStatement();
										String uri = resolveBlankNode(n.asResource(), statement.getSubject().asResource());
										s.append("[<a href=\"" + baseURI + uri + "\">"+semWebURI+uri+"</a>]");
									}
								} else {
									String uri = resolveBlankNode(n.asResource(), null);
									s.append("[<a href=\"" + baseURI + uri + "\">"+semWebURI+uri+"</a>]");
								}								
							} else {
								// For other data, each distinct blank node gets a number in order
								// of first appearance within this call: the first is _:b0, the
								// next _:b1, and a repeated node reuses its number.
								if(blanknodes.get(n)!=null) {
				                   s.append("_:b" + blanknodes.get(n).toString());
								}
								else {
									blanknodes.put(n, new Integer(blanknodecount));
									s.append("_:b" + blanknodecount++);
								}
							}
							
						}
	                }
	                s.append("</td>");
	            }
	            s.append("</tr>");
	        }
	        s.append("</table>");

		} else if (result instanceof Model) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				((Model) result).write(baos, "N3");
				s.append("<pre>");
				String res = new String(baos.toByteArray(),StandardCharsets.UTF_8);
				res = res.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
				s.append(res);
				s.append("</pre>");
			}
			catch(Exception e) {
				System.out.println("Error writing model");
				s.append("Error writing model: " + e.toString());
			}
		} else{
	    	s.append("no output routine for result type ...");
		}

		if (error) {
			s.append("<br/><br/>");
			s.append("<font color=\"red\">A database error occured: "+errMsg+"</font>");
			s.append("<br/><br/>");
		}
	    String resultText = s.toString();
	    resultText = resultText.replace("$results-QQQ", Integer.toString(resultcount));
	    return resultText;
	}
	
	private static String escapeHtml(String text) {
		// "&" is replaced first so that the entities added afterwards are not escaped again; "a<b"
		// becomes "a&lt;b". text must not be null.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Returns the static flag last set by sparqlquery or setOptimizeQuery.
	 */
	public static boolean getOptimize(){
		return optimizeQuery;
	}
	
	/**
	 * True when examplesdir plus name resolves, after canonicalisation, to a path inside the
	 * examples directory ("." when none is configured). The name is appended to the directory
	 * string directly, so "../x" resolves outside and gives false. Path.startsWith compares whole
	 * path components, and any IOException also gives false.
	 */
	private static boolean isInExamplesDir(String name) {
		String dir = RDFServlet.examplesdir;
		try {
			File base = new File(dir == null || dir.isEmpty() ? "." : dir).getCanonicalFile();
			File target = new File(dir + name).getCanonicalFile();
			return target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}
	
	public static void setOptimizeQuery(Boolean optimizeQuery) {
		// Unboxing a null argument throws here.
		RDFFrontend.optimizeQuery = optimizeQuery ;
	}
	
	/**
	 * Object getter 
	 */
	public static Boolean getOptimizeQuery() {
		// The same flag as getOptimize, boxed.
		return optimizeQuery;
	}
}
