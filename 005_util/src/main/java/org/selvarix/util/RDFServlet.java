/*
 * Serves a web frontend for RDF data and SPARQL queries. init copies servlet init parameters into
 * static fields shared by every instance, and picks the public base URL myURL by local host name,
 * so it must run before any request. doGet looks at the Accept header and path info to send the
 * start page, run a SPARQL endpoint query, or describe a resource whose IRI it builds from the
 * path. doPost reads the form's action parameter and calls RDFFrontend.sparqlquery with a
 * different set of flags for each button. createHtml fills HTML templates by swapping marker tags
 * line by line.
 */
package org.selvarix.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.selvarix.util.jena.sparql.function.library.XPathMathFunctions;

public class RDFServlet extends HttpServlet {
  private static final boolean DEBUG = false;
  private static Logger logger = Logger.getLogger(RDFServlet.class);
  private static String indexhtmlfile = "index.html";
  private static String indexhtmlfilename;
  /**
   * Default start page location, replaced when the startPage init parameter is present; doGet
   * falls back to a remote copy when this file does not exist.
   */
  private static String startpagelocalpath = "/home/webuser/mondial-lod.html";
  private static String sparqlformfile = "sparqlformbody.html"; 
  /**
   * These static fields are set in init and stay null if their init parameters are missing; myURL
   * takes the value of either globalURL or localURL.
   */
  public static String sparqlformfilename; 
  public static String examplesdir; 
  public static String mondialrdfdir; 
  public static String myURL; 
  public static String localURL; 
  public static String globalURL; 
 
  /**
   * Marker strings that createHtml looks for in template lines and replaces with generated
   * content.
   */
  public static String N3SelectionTag = "<-- AutoReplace with N3 handling -->";
  public static String ExampleSelectionTag = "<-- AutoReplace with Example Table -->";
  public static String ReasonerSelectionTag = "/> <-- AutoReplace with ReasonerChoice -->";
  public static String ValuesSelectionTag = "/> <-- AutoReplace with ValuesChoice -->";
  public static String TimerTag = "<-- AutoReplace with Timer -->";
  public static String MessageTag = "<-- AutoReplace with Message -->";

  /**
   * Base IRI that doGet puts in front of the request path to form the IRI of the resource being
   * described.
   */
  public static String semWebURI = "http://www.selvarix.org/mondial/10";
  
	private static final long serialVersionUID = 1L;
       
    /* Registers the XPath math functions */
    public RDFServlet() {
      XPathMathFunctions.register();
    }

    @Override
    public void init(ServletConfig cfg) throws ServletException {
      logger.info("RDF Servlet Initialisation ... " );
      // Static fields are overwritten each time init runs, so every servlet instance shares the
      // values from the last one initialised.
      examplesdir = cfg.getInitParameter("examplesDir");
      mondialrdfdir = cfg.getInitParameter("mondialrdfDir");
	  indexhtmlfilename = cfg.getServletContext().getRealPath("/" + indexhtmlfile);
	  sparqlformfilename = cfg.getServletContext().getRealPath("/" + sparqlformfile);
	  if (cfg.getInitParameter("startPage") != null) startpagelocalpath = cfg.getInitParameter("startPage");
	  localURL = cfg.getInitParameter("localURL"); 	 
	  globalURL = cfg.getInitParameter("globalURL"); 	
	  // If the host lookup fails, hostname stays empty, so the check below falls through to
	  // localURL.
	  String hostname = "";
	  try {
		  InetAddress ip = InetAddress.getLocalHost();
		  hostname = ip.getHostName();
	  } catch (UnknownHostException e) {
		  e.printStackTrace();
	  }
	  // Only this exact host name selects globalURL; any other host, including a failed lookup,
	  // uses localURL.
	  if ("lodserver.example".equals(hostname)) {
		  myURL = globalURL;
	  } else {
		  myURL =localURL;
	  }
      // Logging is configured only at the end of init, so the earlier info message goes through
      // whatever log4j setup was already active.
      PropertyConfigurator.configure(cfg.getServletContext().getRealPath("/WEB-INF/log4j.properties"));
      
      logger.info("RDF Servlet Initialisation finished ... " );
    }


    /**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    try { 
        req.setCharacterEncoding("UTF-8");
	    String action = req.getParameter("action");
	    String n3id = req.getParameter("n3exampleid");
	    String n3text = req.getParameter("n3text");
	    Boolean showN3 = false;
	    // Data is shown when a real example id is chosen or data text was typed; for example
	    // n3exampleid "None-x" with empty n3text leaves showN3 false.
	    if ((n3id != null && !"".equals(n3id) && !n3id.startsWith("None-")) || (n3text != null && !"".equals(n3text))) {
	    	showN3 = true;
	    }
	    // get SPARQL query input text
	    String querytext = req.getParameter("query-text");  // SPARQL query input text
	    req.getParameter("q");
	    String query = req.getParameter("query");
	    String sparqlexampleid = req.getParameter("sparqlexampleid");  
	    String previousqueryid = req.getParameter("previousqueryid");
	    // A missing Accept header becomes "" so the contains checks below cannot fail on null.
	    String accept = req.getHeader("Accept") == null ? "" : req.getHeader("Accept");
	    System.out.println("RDFServlet.doPost - Accept Header: " + req.getHeader("Accept"));
	    System.out.println("RDFServlet.doPost - query: \n" + query);
	    if (querytext != null && !"".equals(querytext)) {
	      // The Mondial prefix is added only to non-empty query text.
	      querytext = JenaModelWrapper.addMondialPrefix(querytext);
	    }
	    Boolean reasoning = false;
	    if (req.getParameterValues("reasoning") != null) {
          reasoning = true;
        } else {
          reasoning = false;
        }

        Boolean optimizeQuery = false;
        // optimizeQuery is false only when the optimize box is absent and either query text was
        // sent or the Accept header lacks the browser-style string. For example, a browser post
        // with no optimize box and no query-text still gives true.
        if (req.getParameterValues("optimize") == null && (querytext != null || !accept.contains("text/html,application/xhtml+xml"))) {
          optimizeQuery = false;
        } else {
          optimizeQuery = true;
        }


	    long start = System.currentTimeMillis();
	    resp.setContentType("text/html");
	    resp.setCharacterEncoding("UTF-8");
	    PrintWriter out = resp.getWriter();

	    // A browser request with no action gets the index page; setting action to "default" keeps
	    // the non-browser branch below from also running.
	    if ((action == null) && (accept.contains("text/html,application/xhtml+xml"))) {
	      action = "default";
	        
	      out.println(createDocumentHeader("RDF Examples Form")
	          + createIndexHtml());
	    } 
	    
	    // A non-browser client asking for SPARQL XML results with no action gets the query run
	    // straight away, with the results written to the response.
	    if ((action == null) && (accept.contains("application/sparql-results+xml"))) {
	    	resp.setContentType("application/sparql-results+xml");
	    	RDFFrontend.sendmondialSPARQLQuery(query, out, false, myURL);
	    	   
	    }
	    
	    
	    // Each action branch sets action to "default", which matches no later label, so at most
	    // one branch runs per request. Here a "None-" placeholder id is replaced by the query's
	    // first input file, with everything up to the first colon cut off, for example
	    // "file:data.n3" becomes "data.n3".
	    if ((action != null) && (action.equals("Get Data Example"))) {
	      action = "default";
	      if (n3id != null && n3id.startsWith("None-") && querytext != null) {
	        n3id = JenaModelWrapper.getFirstInputFile(querytext);
	        if (n3id != null && n3id.contains("file:")) {
	          n3id = n3id.substring(n3id.indexOf(':')+1);
	        }
	      }
	      RDFFrontend.sparqlquery(out, true, n3id, null, sparqlexampleid, previousqueryid, querytext, true, false, reasoning, myURL, optimizeQuery, start);
	    } 
	    
	    // Removes the five-character "None-" prefix before the branches below, so "None-abc"
	    // becomes "abc".
	    if (n3id != null && (n3id != null) && n3id.startsWith("None-")) {
	      n3id=n3id.substring(5);
	    } 
	    // Opens an empty query form, passing no example ids and no query text.
	    if ((action != null) && (action.equals("SPARQL query"))) {
	      action = "default";
	      RDFFrontend.sparqlquery(out, false, null, null, null, null, null, false, false, false, myURL, optimizeQuery, start);
	    } 
	    
	    if ((action != null) && (action.equals("reset SPARQL query"))) {
	      action = "default";
	      // Passes the literal "reset" as query text while keeping the data fields from the
	      // request.
	      RDFFrontend.sparqlquery(out, showN3, n3id, n3text, null, null, "reset", false, false, false, myURL, optimizeQuery, start);
	    } 
  	    if ((action != null) && (action.equals("expand data input field"))) {
          action = "default";
          RDFFrontend.sparqlquery(out, true, null,  null, sparqlexampleid, previousqueryid, querytext, true, false, reasoning, myURL, optimizeQuery, start);
        } 
        if ((action != null) && (action.equals("close data input field"))) {
          action = "default";
          RDFFrontend.sparqlquery(out, false, null,  null,sparqlexampleid, previousqueryid, querytext, true, false, reasoning, myURL, optimizeQuery, start);
        } 
	    if ((action != null) && (action.equals("Get Query"))) {
	      action = "default";
	      RDFFrontend.sparqlquery(out, showN3, n3id, n3text, sparqlexampleid, previousqueryid, null, true, false, reasoning, myURL, optimizeQuery, start);
	    } 

	    if ((action != null) && (action.equals("Get Query and Data"))) {
	      action = "default";
	      RDFFrontend.sparqlquery(out, true, null, null, sparqlexampleid, previousqueryid, null, true, false, reasoning, myURL, optimizeQuery, start);
	    } 

	    if ((action != null) && (action.equals("Get Query"))) {
	      action = "default";
	      RDFFrontend.sparqlquery(out, showN3, n3id, n3text, sparqlexampleid, previousqueryid, null, true, false, reasoning, myURL, optimizeQuery, start);
	    } 
        // This is the only action that passes true as the ninth argument, together with the user's
        // query text.
        if ((action != null) && (action.equals("send SPARQL query"))) {
          action = "default";
          RDFFrontend.sparqlquery(out, showN3, n3id, n3text, sparqlexampleid, previousqueryid, querytext, true, true, reasoning, myURL, optimizeQuery, start);
        } 
	    
	    return;
	  } catch (IOException ie) {
		 logger.error("An IOException occured: ", ie);
		 ie.printStackTrace();
		 throw ie;
	  } 
      catch (Throwable t) {
        logger.error(t.getMessage(), t);
        t.printStackTrace();
        throw new ServletException(t);
      }
  }

  /**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
     try { 
        req.setCharacterEncoding("UTF-8");
	    String action = req.getParameter("action");
	
        resp.setContentType("text/html");
        resp.setCharacterEncoding("UTF-8");
        PrintWriter out = resp.getWriter();
	    // Output is written only when no action parameter is present; a GET with an action gets an
	    // empty text/html response.
	    if (action == null) {
	      action = "default";
	      // Path info is percent-encoded so it can be placed between angle brackets as an IRI.
	      String pathInfo = encodeIriChars(req.getPathInfo()); 
	      req.getParameter("q"); 
	      req.getParameter("uri"); 
	      String query = req.getParameter("query"); 
	      req.getParameter("queryString"); 
	      String queryString = req.getQueryString(); 
	      String uri =""; 
	      String uri_parameter = encodeIriChars(req.getParameter("uri")); 
	      if (uri_parameter == null) {
		      uri_parameter = "";
	      } 

	      // Dispatch order matters: the browser HTML type is checked first, then RDF/XML, then
	      // SPARQL XML results; other Accept values get an empty response.
	      if ((req.getHeader("Accept").contains("text/html,application/xhtml+xml"))) {
	            if (pathInfo == null || pathInfo.equals("/")) {
	            // start page: local copy if present, otherwise the online one
	            InputStream in = null;
	            // The start page is read one character at a time as ISO-8859-1 and sent unchanged.
	            if (new File(startpagelocalpath).exists()) {
	              in = new FileInputStream(new File(startpagelocalpath));
	            } else {
	              in = new URL("https://mondial.example/Mondial/mondial-lod.html").openStream();
	            }  
	              StringBuilder builder = new StringBuilder();
	              try (Reader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"))) {
	                  int c = 0;
	                  while ((c = reader.read()) != -1) {
	                      builder.append((char) c);
	                  }
	              }
	              in.close();  
	              out.println(builder.toString());
	             } else if (pathInfo.contains("/sparql")) {
	                 // A /sparql request with no query string is redirected to myURL; otherwise
	                 // the query parameter is run.
	                 if (queryString == null) {
	                   resp.sendRedirect(myURL);
	                 } else {
	                   RDFFrontend.sendmondialSPARQLQuery(query, out, true, myURL);
	                 } 
		      } else { 
		        // These three vocabulary IRIs, given through the uri parameter, are matched
		        // exactly and used as they are instead of being built from the path.
		        if (uri_parameter.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns%23type")) {
			      uri = "<" + uri_parameter + ">"; 
		        } else if (uri_parameter.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns%23Property")) {
	 	          uri = "<" + uri_parameter + ">"; 
	            } else if (uri_parameter.equals("http://www.w3.org/2001/XMLSchema#date")) {
	 	          uri = "<" + uri_parameter + ">"; 
		        } else if (pathInfo.contains("#") || pathInfo.contains("%23")) {
		          pathInfo = pathInfo.replace("%23", "#");
		          uri = "<" + RDFServlet.semWebURI + pathInfo;
		          if (uri.endsWith("/")) uri = uri.substring(0, uri.length()-1);
		          uri = uri + ">";
		        } else if (pathInfo.contains("__")) {
		          	uri = "<" + RDFServlet.semWebURI + "/" + pathInfo;
		          	if (uri.endsWith("/")) uri = uri.substring(0, uri.length()-1);
		          	uri = uri + ">";
		        } else {
		          uri = "<" + RDFServlet.semWebURI + pathInfo;
                  if (!uri.endsWith("/")) {
                      uri += "/>";
                  }else {
                      uri += ">";
                  }
	            }
		        // The third argument is true for the HTML view and false in the RDF/XML branch
		        // below.
		        RDFFrontend.getRDFData(out, uri, true, myURL);
		      }
	    	  
	      } else if (req.getHeader("Accept").contains("application/rdf+xml")) {
		      resp.setContentType("application/rdf+xml");
		      // An RDF/XML request for the root lists all URIs instead of describing a single
		      // resource.
		      if (pathInfo == null || pathInfo.equals("/")) {
		         RDFFrontend.getAllURIs(out, false, "");
		      } else if (pathInfo.contains("/sparql")) {
                 RDFFrontend.sendmondialSPARQLQuery(query, out, false, myURL);
		      } else if (req.getRequestURL().toString().contains("meta%23") || req.getRequestURL().toString().contains("meta#")) {
		        InputStream in = new URL(RDFFrontend.mondialURL + "mondial-meta.rdf").openStream();
              	StringBuilder builder = new StringBuilder();
               	try (Reader reader = new BufferedReader(new InputStreamReader(in))) {
                   	int c = 0;
                    while ((c = reader.read()) != -1) {
                       	builder.append((char) c);
                 	}
            	}
            	in.close();
		        out.println(builder.toString());
		      } else { 
		        if (pathInfo.contains("#") || pathInfo.contains("%23")) {
	              pathInfo = pathInfo.replace("%23", "#");
	              uri = "<" + RDFServlet.semWebURI + pathInfo;
		          if (uri.endsWith("/")) uri = uri.substring(0, uri.length()-1);
		          uri = uri + ">";
		        } else if (pathInfo.contains("/blanknode")) {
                     	uri = "<" + RDFServlet.semWebURI + "/" + uri_parameter;
                     	if (uri.endsWith("/")) uri = uri.substring(0, uri.length()-1);
                     	uri = uri + ">";
                } else {
                	uri = "<" + RDFServlet.semWebURI + pathInfo;
                    if (!uri.endsWith("/")) {
                       	uri += "/>";
                    }else {
                       	uri +=  ">";
                    }
		        }
		        RDFFrontend.getRDFData(out, uri, false, myURL);
		      } 
		  } else if (req.getHeader("Accept").contains("application/sparql-results+xml")) {
			  resp.setContentType("application/sparql-results+xml");
			  System.out.println("doGet sparql query: content type set to " + resp.getContentType());
			  RDFFrontend.sendmondialSPARQLQuery(query, out, false, myURL);
		  }		  
	    } 
      return;
      } catch (IOException ie) {
   		 logger.error("An IOException occured: ", ie);
   		 ie.printStackTrace();
   		 throw ie;
   	  } 
      catch (Throwable t) {
        logger.error(t.getMessage(), t);
        t.printStackTrace();
        throw new ServletException(t);
      }
}

  /* percent-encodes characters that may not appear inside an IRI reference */
  private static String encodeIriChars(String s) {
	  if (s == null) return null;
	  StringBuilder sb = new StringBuilder(s.length());
	  for (int i = 0; i < s.length(); i++) {
		  char c = s.charAt(i);
		  if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
			  sb.append('%').append(String.format("%02X", (int) c));
		  } else {
			  sb.append(c);
		  }
	  }
	  return sb.toString();
  }

  /**
   * Builds the index page from its template, replacing MessageTag with a fixed string.
   */
  private String createIndexHtml() {
	  List<String[]> replacements = new ArrayList<String[]>();
	  replacements.add(new String[]{MessageTag, "foo"});
	  return RDFServlet.createHtml(indexhtmlfilename, replacements).toString();
}
  
  /**
   * Each line read has every replacement pair applied in list order, and a later pair can rewrite
   * text put in by an earlier one. A null replacement value leaves its tag in place. readLine
   * removes line breaks and none are added back. If reading fails, an error page is appended after
   * whatever was already collected.
   */
  public static StringBuffer createHtml(String htmlfilename, List<String[]> replacements) {
	  StringBuffer html = new StringBuffer(); 
	  try {
	    	File inputfile = new File(htmlfilename);
	    	FileReader fr = new FileReader(inputfile);
	    	BufferedReader br = new BufferedReader(fr);
	    	String buffer;
	    	while ((buffer = br.readLine()) != null) {
	    		if (replacements != null) {
	    			for (String[] replacement: replacements) {
	    			   if (buffer.contains(replacement[0])) {
	    				   // the replacement string may be null ...
	    				   if (replacement[1] != null) buffer = buffer.replace(replacement[0], replacement[1]);
	    			   }
	    			}
	    			html.append(buffer);
	    		}
	    	}
	    	br.close();
	      } catch (Exception e) {
	  		e.printStackTrace();
	    	html.append(createDocumentHeader("Error") +
	    			"<p>" + e.toString() + "</p>" + RDFServlet.createDocumentFooter());
	      }  
	      return html; 
  }
	  

  /**
   * Gives the opening markup up to and including the BODY tag; callers add the page content and,
   * where used, createDocumentFooter.
   */
  public static String createDocumentHeader(String title) {
	  return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2//EN\"Transitional//EN\">\n<HTML>\n<HEAD>\n<TITLE>"
		+ title
		+ "</TITLE>\n"
		+ "</HEAD>\n"
		+ "<BODY TEXT=\"#000000\" BGCOLOR=\"#FFFFFF\" "
		+ " LINK=\"#0000EE\" VLINK=\"#551A8B\" ALINK=\"#FF0000\" BACKGROUND=\"\">\n";
}
  
  /**
   * The manual link points to myURL, so it is "null" if init has not run.
   */
  public static String createDocumentFooter() {
	  return "<P><a href=" + myURL + " target='_blank'>Quick Manual</a></P></BODY></HTML>\n";
}
}
