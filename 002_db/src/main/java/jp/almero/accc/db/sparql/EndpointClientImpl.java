/*
 * Sends SPARQL SELECT queries to one remote endpoint through Jena and turns the answers either
 * into arrays of URIs or into small in-memory RDF models, which it then renders as HTML tables.
 * getURIs, getInstanceTable and getInstanceWithClassURI each run their query with
 * QueryExecutionFactory.sparqlService against the stored endpoint URL. The two model-building
 * methods also replace the shared model field with a fresh empty model, which later methods use
 * only to create nodes for lookup patterns. So model2HTMLTable and the instance and label list
 * helpers need one of those two methods to have run first on the same object, as main and
 * makeClassTable arrange. Every query this class builds itself is printed to standard output
 * before it runs.
 */
package jp.almero.accc.db.sparql;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.io.File;
import java.io.FileWriter;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

/**
 * Implements EndpointClient.
 */
public class EndpointClientImpl implements EndpointClient {
	
	/* The URL of SPAQRL endpoint */
	private URL endpointURL = null;

	/* Jena Model interface*/
	private Model model;

	/**
	 * Instantiate a client for specified endpoint.
	 *
	 * @param endpointURL
	 */
	public EndpointClientImpl(URL endpointURL) {
		// No check is made here; a null URL only fails later, when a query method calls
		// endpointURL.toString().
		this.endpointURL = endpointURL;
	}

	// main method for test
	public static void main(String[] args) throws Exception {
		/* create endpoint client */
		EndpointClient impl = new EndpointClientImpl(new URL(args.length > 0 ? args[0] : "http://sparql-host.example:8890/sparql"));

		Model resultModel = null;
		String uri = "http://bio2rdf.org/pubmed:11290940";
		// This call must come before model2HTMLTable, because it sets the model field that the
		// renderer uses to create its lookup nodes; without it that field is still null.
		resultModel = impl.getInstanceTable(URI.create(uri));

		StringBuffer htmlStr = new StringBuffer();
		htmlStr.append("<html>\n");
		htmlStr.append("\t<head>\n");
		htmlStr.append("\t\t<title>");
		// The title is the text after the last slash and then after the last '#', so for this URI
		// it is "pubmed:11290940".
		htmlStr.append(impl.getFilenameWithURIString(uri));
		htmlStr.append("</title>\n");
		htmlStr.append("\t</head>\n");
		htmlStr.append("\t<body>\n");
		htmlStr.append(impl.model2HTMLTable(resultModel, URI.create(uri)));
		htmlStr.append("\t</body>\n");
		htmlStr.append("</html>");

		System.out.println(htmlStr.toString());
		
		System.out.println("\n\n\n\n-------------------------------------------------------------------------------\n\n\n\n");
		String classuri = "http://bio2rdf.org/pubmed_vocabulary:PubMedRecord";
		StringBuffer htmlStr2 = new StringBuffer();
		htmlStr2.append("<html>\n");
		htmlStr2.append("\t<head>\n");
		htmlStr2.append("\t\t<title>");
		htmlStr2.append(classuri);
		htmlStr2.append("</title>\n");
		htmlStr2.append("\t</head>\n");
		htmlStr2.append("\t<body>\n");
		// makeClassTable runs its own class query, which replaces the model field again, so the
		// first model's nodes are no longer the ones in that field.
		htmlStr2.append(impl.makeClassTable(URI.create(classuri)));
		htmlStr2.append("\t</body>\n");
		htmlStr2.append("</html>");

		File htmlfile = new File("C:\\Users\\someuser\\Desktop\\ClassInstanceTable.html");
		// createNewFile only returns false when the file already exists, and FileWriter then
		// truncates it, so each run overwrites the earlier page.
		htmlfile.createNewFile();
		FileWriter fr = new FileWriter(htmlfile);
		fr.write(htmlStr2.toString());
		fr.close();
	}

	@Override
	public URI[] getGraphURIs() throws Exception {
		// SparQL Query
		StringBuffer queryStr = new StringBuffer();
		queryStr.append("PREFIX owl: <http://www.w3.org/2002/07/owl#>\n");
		queryStr.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n");
		queryStr.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");

		// Lists each named graph that holds at least one triple; triples that sit only in the
		// endpoint's default graph are not reflected here.
		queryStr.append("SELECT DISTINCT ?g\n");
		queryStr.append("WHERE {\n");
		queryStr.append("GRAPH ?g {\n");
		queryStr.append("?s ?p ?o }\n");
		queryStr.append("}");
		System.out.println(queryStr.toString());

		// get URIs
		return getURIs(queryStr.toString(), "g");
	}
	
	@Override
	public URI[] getClassURIs(URI[] graphURIs) throws Exception {
		//SparQL Query
		StringBuffer queryStr = new StringBuffer();
		queryStr.append("PREFIX owl: <http://www.w3.org/2002/07/owl#>\n");
		queryStr.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n");
		queryStr.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		queryStr.append("SELECT DISTINCT ?cls \n");
		// A null array and an empty array both add no FROM clause, so the query then runs over
		// whatever dataset the endpoint uses by default.
		if (graphURIs != null) {
			//FROM句追加
			for (URI graphURI : graphURIs) {
				queryStr.append("FROM <");
				queryStr.append(graphURI.toString());
				queryStr.append(">\n");
			}
		}
		queryStr.append("WHERE{\n");
		// The six UNION branches are the ways a node counts as a class here: declared as
		// rdfs:Class or owl:Class, used as some node's type, named as a property's domain or
		// range, or given a superclass.
		queryStr.append("	{ ?cls rdf:type rdfs:Class. }\n");
		queryStr.append("	UNION\n");
		queryStr.append("	{ ?cls rdf:type owl:Class. }\n");
		queryStr.append("	UNION\n");
		queryStr.append("	{ [] rdf:type ?cls. }\n");
		queryStr.append("	UNION\n");
		queryStr.append("	{ [] rdfs:domain ?cls. }\n");
		queryStr.append("	UNION\n");
		queryStr.append("	{ [] rdfs:range ?cls. }\n");
		queryStr.append("	UNION\n");
		queryStr.append("	{ ?cls rdfs:subClassOf []. }\n");
		// This pattern is joined with the whole UNION group, so only classes that also have an
		// rdfs:label are returned; DISTINCT keeps a class matched by several branches or labels to
		// one row.
		queryStr.append("	?cls rdfs:label ?pLabel.\n");
		queryStr.append("}");
		System.out.println(queryStr.toString());
		
		return getURIs(queryStr.toString(), "cls");
	}
	
	@Override
	public URI[] getClassURIs() throws Exception {
		// Passing null means no FROM clause is added, so no graph restriction applies.
		return getClassURIs(null);
	}
	
	@Override
	public URI[] getURIs(String sparqlQuery, String varName) throws Exception {
		// クエリの生成
		Query query = QueryFactory.create(sparqlQuery);
		// クエリ実行
		QueryExecution qexec = null;
		ResultSet results = null;
		// The timing covers only building the execution and the call to execSelect, not reading
		// the rows that follow.
		try {
			long start = System.currentTimeMillis();
			qexec = QueryExecutionFactory.sparqlService(
					endpointURL.toString(), query);
			results = qexec.execSelect();
			long end = System.currentTimeMillis();
			System.out.println("EXEC TIME: " + (end - start));
		} catch (Exception ex) {
			ex.printStackTrace();
			// The stack trace is printed and the same exception is rethrown, so callers still see
			// the failure.
			throw ex;
		}

		ArrayList<URI> uriList = new ArrayList<URI>();
		try {
			while (results.hasNext()) {
				QuerySolution sol = results.next();
				Resource res = sol.getResource(varName);
				// A row where varName is unbound gives a null resource and is skipped, so the
				// array can be shorter than the number of rows.
				if (res == null)
					continue;
				String uri = res.getURI();
				// URI.create throws IllegalArgumentException when the resource text is not a valid
				// URI, which aborts the whole call.
				uriList.add(URI.create(uri));
			}
		} finally {
			// The execution is closed only after every row has been read, because the result set
			// reads from it; with no rows an empty array is returned.
			qexec.close();
		}
		
		return uriList.toArray(new URI[0]);
	}

	@Override
	public Model getInstanceTable(URI subjectURI) throws Exception {
		String subjectURIStr = subjectURI.toString();
		// SparQL Query
		String subjectStr = subjectURI.toString();
		// SELECT句のサブジェクト
		subjectStr = "<" + subjectStr + ">";
		// SPARQLクエリ文字列
		StringBuffer queryStr = new StringBuffer();
		queryStr.append("PREFIX owl: <http://www.w3.org/2002/07/owl#>\n");
		queryStr.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n");
		queryStr.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		// The forward-branch variables (p, pres and their type and label) and the reverse-branch
		// variables (q, qres and theirs) come from separate UNION arms, so one row binds only one
		// of the two sets.
		queryStr.append("SELECT DISTINCT ?p ?pres ?q ?qres ?pcls ?plabel ?rpcls ?rplabel ?rqcls ?rqlabel ?qcls ?qlabel \n");
		queryStr.append("WHERE{\n");
		// The forward arm matches triples with the subject in subject position, with optional
		// types and labels for the predicate and for the object.
		queryStr.append("	{ " + subjectStr + " ?p ?pres.\n");
		queryStr.append("		OPTIONAL{\n");
		queryStr.append("			?p rdf:type ?pcls.\n");
		queryStr.append("		}\n");
		queryStr.append("		OPTIONAL{\n");
		queryStr.append("			?p rdfs:label ?plabel.\n");
		queryStr.append("		}\n");
		queryStr.append("		OPTIONAL{\n");
		queryStr.append("			?pres rdf:type ?rpcls.\n");
		queryStr.append("		}\n");
		queryStr.append("		OPTIONAL{\n");
		queryStr.append("			?pres rdfs:label ?rplabel.\n");
		queryStr.append("		}\n");
		queryStr.append("	}\n");
		queryStr.append("\n");
		queryStr.append("	UNION\n");
		queryStr.append("\n");
		// The reverse arm matches triples pointing at the subject, with optional types and labels
		// for the pointing node and for the predicate.
		queryStr.append("	{ ?qres ?q " + subjectStr + ".\n");
		queryStr.append("		OPTIONAL{\n");
		queryStr.append("			?qres rdf:type ?rqcls.\n");
		queryStr.append("		}\n");
		queryStr.append("		OPTIONAL{\n");
		queryStr.append("			?qres rdfs:label ?rqlabel.\n");
		queryStr.append("		}\n");
		queryStr.append("		OPTIONAL{\n");
		queryStr.append("			?q rdf:type ?qcls.\n");
		queryStr.append("		}\n");
		queryStr.append("		OPTIONAL{\n");
		queryStr.append("			?q rdfs:label ?qlabel.\n");
		queryStr.append("		}\n");
		queryStr.append("	}\n");
		queryStr.append("}");
		System.out.println(queryStr.toString());

		// クエリの生成
		Query query = QueryFactory.create(queryStr.toString());
		// クエリ実行
		QueryExecution qexec = null;
		ResultSet results = null;
		try {
			long start = System.currentTimeMillis();
			qexec = QueryExecutionFactory.sparqlService(
					endpointURL.toString(), query);
			results = qexec.execSelect();
			long end = System.currentTimeMillis();
			System.out.println("EXEC TIME: " + (end - start));
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}

		// The shared field is replaced on every call; it serves only as a node factory, while the
		// returned statements are collected in queryResultModel.
		model = ModelFactory.createDefaultModel();

		Model queryResultModel = ModelFactory.createDefaultModel();

		Resource sub = model.createResource(subjectURIStr);
		Property proForward = null;
		Resource pres = null;
		Literal lpres = null;
		Resource pcls = null;
		Literal plabel = null;
		Resource rpcls = null;
		Literal rplabel = null;
		Property proReverse = null;
		Resource qres = null;
		Resource qcls = null;
		Literal qlabel = null;
		Resource rqcls = null;
		Literal rqlabel = null;
		// Each solution adds between zero and five statements; for example a forward row with p =
		// dc:title, pres = "Foo" and plabel = "title" adds sub dc:title "Foo" and dc:title
		// rdfs:label "title".
		while (results.hasNext()) {
			QuerySolution sol = results.next();
			Statement st = null;

			// The reset is required because the variables live outside the loop; otherwise a
			// reverse-arm row would reuse the previous row's forward values and re-add stale
			// statements.
			proForward = null;
			pres = null;
			lpres = null;
			pcls = null;
			plabel = null;
			rpcls = null;
			rplabel = null;
			proReverse = null;
			qres = null;
			qcls = null;
			qlabel = null;
			rqcls = null;
			rqlabel = null;

			// P
			if (sol.contains("p")) {
				proForward = model.createProperty(sol.getResource("p")
						.toString());
			}
			if (sol.contains("pres")) {
				// A literal object is rebuilt from its lexical form only, so any datatype or
				// language tag from the endpoint is not kept.
				if (sol.get("pres").isResource())
					pres = model.createResource(sol.getResource("pres")
							.toString());
				else
					lpres = model.createLiteral(sol.getLiteral("pres")
							.getLexicalForm());
			}
			if (sol.contains("q")) {
				proReverse = model.createProperty(sol.getResource("q")
						.toString());
			}
			if (sol.contains("qres")) {
				qres = model.createResource(sol.getResource("qres")
						.toString());
			}
			if (sol.contains("pcls")) {
				pcls = model.createResource(sol.getResource("pcls").toString());
			}
			if (sol.contains("plabel")) {
				plabel = model
						.createLiteral(sol.getLiteral("plabel").getLexicalForm());
			}
			if (sol.contains("rpcls")) {
				rpcls = model.createResource(sol.getResource("rpcls")
						.toString());
			}
			if (sol.contains("rplabel")) {
				rplabel = model.createLiteral(sol.getLiteral("rplabel")
						.getLexicalForm());
			}
			if (sol.contains("rqcls")) {
				rqcls = model.createResource(sol.getResource("rqcls")
						.toString());
			}
			if (sol.contains("rqlabel")) {
				rqlabel = model.createLiteral(sol.getLiteral("rqlabel")
						.getLexicalForm());
			}
			if (sol.contains("qcls")) {
				qcls = model.createResource(sol.getResource("qcls").toString());
			}
			if (sol.contains("qlabel")) {
				qlabel = model
						.createLiteral(sol.getLiteral("qlabel").getLexicalForm());
			}

			// ステートメント生成
			if (proForward != null) {
				// In the forward arm p and pres are bound together, so when pres is not a
				// resource, lpres holds the literal object instead.
				if (pres != null) {
					st = model.createStatement(sub, proForward, pres);
					queryResultModel.add(st);
				} else {
					st = model.createStatement(sub, proForward, lpres);
					queryResultModel.add(st);
				}
			}
			// Both parts are needed, because a row from the forward arm leaves them null.
			if (qres != null && proReverse != null) {
				st = model.createStatement(qres, proReverse, sub);
				queryResultModel.add(st);
			}
			if (pcls != null) {
				st = model
						.createStatement(
								proForward,
								model.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"),
								pcls);
				queryResultModel.add(st);
			}
			if (plabel != null) {
				st = model
						.createStatement(
								proForward,
								model.createProperty("http://www.w3.org/2000/01/rdf-schema#label"),
								plabel);
				queryResultModel.add(st);
			}
			// The object's type and label are only recorded when it is a resource, since a literal
			// cannot be a statement subject.
			if (rpcls != null && pres != null) {
				st = model
						.createStatement(
								pres,
								model.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"),
								rpcls);
				queryResultModel.add(st);
			}
			if (rplabel != null && pres != null) {
				st = model
						.createStatement(
								pres,
								model.createProperty("http://www.w3.org/2000/01/rdf-schema#label"),
								rplabel);
				queryResultModel.add(st);
			}

			// Q
			if (qcls != null) {
				// qcls and qlabel are only bound in reverse-arm rows, where q is also bound, so
				// proReverse is set when these statements are built.
				st = model
						.createStatement(
								proReverse,
								model.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"),
								qcls);
				queryResultModel.add(st);
			}
			if (qlabel != null) {
				st = model
						.createStatement(
								proReverse,
								model.createProperty("http://www.w3.org/2000/01/rdf-schema#label"),
								qlabel);
				queryResultModel.add(st);
			}
			if (rqcls != null) {
				st = model
						.createStatement(
								qres,
								model.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"),
								rqcls);
				queryResultModel.add(st);
			}
			if (rqlabel != null) {
				st = model
						.createStatement(
								qres,
								model.createProperty("http://www.w3.org/2000/01/rdf-schema#label"),
								rqlabel);
				queryResultModel.add(st);
			}

		}
		qexec.close();
		// A Model holds each statement once, so repeated rows produced by the OPTIONAL
		// combinations collapse into a single statement.
		return queryResultModel;
	}


	/**
	 * Renders the heading and the outgoing statements of subjectURI as a Property/Object table; it
	 * relies on the model field having been set by an earlier fetch on this object.
	 */
	public String model2HTMLTable(Model modelGraph, URI subjectURI) throws Exception {
		StringBuffer tableStr = new StringBuffer();
		
		
		//サブジェクトについて
		String append = "";
		Resource selectSubject = model.createResource(subjectURI.toString());
		Property selectProperty = model.createProperty("http://www.w3.org/2000/01/rdf-schema#label");
		Resource selectObject = null;
		// A null predicate or object in listStatements acts as a wildcard; only the first label
		// found is used for the heading.
		StmtIterator selectInstanceLabel = modelGraph.listStatements(selectSubject, selectProperty, selectObject);
		//ラベル
		if(selectInstanceLabel.hasNext()){
			//label
			append = "		<h1><a href=\"" + escapeHTML(subjectURI.toString()) + "\">" + escapeHTML(selectInstanceLabel.nextStatement().getObject().toString()) + "</a></h1>\n";
		}else{
			//instance
			append = "		<h1><a href=\"" + escapeHTML(subjectURI.toString()) + "\">" + escapeHTML(subjectURI.toString()) + "</a></h1>\n";
		}
		tableStr.append(append);
		
		//表の枠とカラム部分
		tableStr.append("		<table border=\"2\">\n");
		tableStr.append("			<th>Property</th><th>Object</th>\n");
		
		//サブジェクトについて全ステートメント
		selectProperty = null; //すべてのPropertyについて
		// Only statements with the chosen node as subject are listed, so the incoming statements
		// that getInstanceTable also collected do not appear in the table.
		StmtIterator selectBySubject = modelGraph.listStatements(selectSubject, selectProperty, selectObject);
		while(selectBySubject.hasNext()){
			Statement st = selectBySubject.nextStatement();
			
			//rdfs:labelの行を除く
			if(st.getPredicate().toString().equals("http://www.w3.org/2000/01/rdf-schema#label")){
				// Label statements are left out of the rows because the heading and link texts
				// already use them.
				continue;
			}else{
				tableStr.append("			<tr><td>");
			}
			
			//Predicate部分
			append = "";
			// Reassigning selectSubject here does not affect the outer loop, whose iterator was
			// created before the loop began.
			selectSubject = model.createResource(st.getPredicate().toString());
			selectProperty = model.createProperty("http://www.w3.org/2000/01/rdf-schema#label");
			selectObject = null;
			// Even a label goes through getFilenameWithURIString, so a label containing '/' or '#'
			// is shortened to its last segment.
			StmtIterator selectPredicateLabel = modelGraph.listStatements(selectSubject, selectProperty, selectObject);
			//ラベルがあれば追加
			if(selectPredicateLabel.hasNext()){
				//label(and URI)
				append = "<a href=\"" + escapeHTML(st.getPredicate().toString()) + "\">" +
							escapeHTML(getFilenameWithURIString(selectPredicateLabel.nextStatement().getObject().toString())) + "</a>";
			}else{
				//URI only
				append = "<a href=\"" + escapeHTML(st.getPredicate().toString()) + "\">" + escapeHTML(getFilenameWithURIString(st.getPredicate().toString())) + "</a>";
			}
			
			//クラスがあれば追加
			selectProperty = model.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
			StmtIterator selectPredicateClass = modelGraph.listStatements(selectSubject, selectProperty, selectObject);
			if(selectPredicateClass.hasNext()){
				// Only the first rdf:type is shown when a node has several.
				String classURI = selectPredicateClass.nextStatement().getObject().toString();
				append += "<br>Class:<a href=\"" + escapeHTML(classURI) + "\">" + escapeHTML(getFilenameWithURIString(classURI)) + "</a>";
			}
			tableStr.append(append + "</td><td>");
			
			//Object部分
			append = "";
			//ObjectがリソースかLiteralか
			if(st.getObject().isResource()){
				//リソース時
				selectSubject = model.createResource(st.getObject().toString());
				// The object node gets the same label-then-URI link text and optional first class
				// as the predicate cell.
				selectProperty = model.createProperty("http://www.w3.org/2000/01/rdf-schema#label");
				selectObject = null;
				StmtIterator selectObjectLabel = modelGraph.listStatements(selectSubject, selectProperty, selectObject);
				//ラベルがあれば追加
				if(selectObjectLabel.hasNext()){
					//label(and URI)
					append = "<a href=\"" + escapeHTML(st.getObject().toString()) + "\">" +
								escapeHTML(getFilenameWithURIString(selectObjectLabel.nextStatement().getObject().toString())) + "</a>";
				}else{
					//URI only
					append = "<a href=\"" + escapeHTML(st.getObject().toString()) + "\">" +
								escapeHTML(getFilenameWithURIString(st.getObject().toString())) + "</a>";
				}
				
				//クラスがあれば追加
				selectProperty = model.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
				StmtIterator selectObjectClass = modelGraph.listStatements(selectSubject, selectProperty, selectObject);
				if(selectObjectClass.hasNext()){
					String classURI = selectObjectClass.nextStatement().getObject().toString();
					append += "<br>Class:<a href=\"" + escapeHTML(classURI) + "\">" + escapeHTML(getFilenameWithURIString(classURI)) + "</a>";
				}
			}else{
				//リテラル時
				append = escapeHTML(st.getObject().toString());
			}
			// A literal object is printed through its toString, escaped, without a link.
			tableStr.append(append + "</td></tr>\n");
			
		}
		
		tableStr.append("		</table>\n");
		
		return tableStr.toString();
	}
	
	public String getFilenameWithURIString(String baseURI) throws Exception{
		String[] splitStr;
		String filename;
		splitStr = baseURI.split("/", 0); //0指定で全部の正規表現にヒットする文字列を返す
		filename = splitStr[splitStr.length - 1];
		splitStr = filename.split("#", 0); //0指定で全部の正規表現にヒットする文字列を返す
		filename = splitStr[splitStr.length - 1];
		return filename;
	}
	
	/**
	 * Each character is replaced on its own, so "&" inside an entity already written is escaped
	 * again: "&lt;" becomes "&amp;lt;". A null text throws.
	 */
	private static String escapeHTML(String text) {
		// The capacity is only a starting size; each escaped character makes the result longer
		// than the input.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	@Override
	public String makeClassTable(URI classURI) throws Exception {
		// This fetch replaces the model field, which the list helpers below then use to create
		// their lookup nodes.
		Model classModel = getInstanceWithClassURI(classURI);
		
		//インスタンス一覧の取得
		ArrayList<String> instanceList = getInstanceList(classModel);
		//URIのプロパティ一覧の取得
		ArrayList<String> propertyList = getInstancePropertyList(classModel);
		//URIのプロパティのラベル一覧の取得
		ArrayList<String> labelList = getInstancePropertyLabelList(classModel, propertyList);
		
		StringBuffer tableStr = new StringBuffer();
		tableStr.append("<table border=\"2\">");
		//カラム行
		tableStr.append("<tr>");
		tableStr.append("<th>Instance</th>");
		for(int i = 0; i < propertyList.size(); i++){
			// propertyList and labelList are parallel, with one label produced per property at the
			// same index, so each header links a property URI with its display text.
			tableStr.append("<th>" + "<a href=\"" + escapeHTML(propertyList.get(i)) + "\">" + escapeHTML(labelList.get(i)) + "</a>" + "</th>");
		}
		tableStr.append("</tr>");
		
		//内容
		Resource selectSubject;
		Property selectProperty;
		Resource selectObject = null;
		
		// Rows follow the order in which getInstanceList first met each subject, and columns
		// follow the order of getInstancePropertyList.
		for(int i = 0; i < instanceList.size(); i++){
			String instance = instanceList.get(i);
			tableStr.append("<tr>");
			tableStr.append("<td>" + escapeHTML(instance) + "</td>");
			for(int j = 0; j < propertyList.size(); j++){
				selectSubject = model.createResource(instance);
				selectProperty = model.createProperty(propertyList.get(j));
				tableStr.append("<td>");
				// Only the first matching value fills a cell; further values for the same instance
				// and property are not shown, and a missing value leaves the cell empty.
				StmtIterator selectInstance = classModel.listStatements(selectSubject, selectProperty, selectObject);
				//値があれば最初の1つを追加
				if(selectInstance.hasNext()){
					tableStr.append(escapeHTML(selectInstance.next().getObject().toString()));
				}
				tableStr.append("</td>");
			}
			tableStr.append("</tr>");
		}
		
		tableStr.append("</table>");
		
		return tableStr.toString();
	}
	
	@Override
	public Model getInstanceWithClassURI(URI classURI) throws Exception {
		String classStr = classURI.toString();
		// SELECT句のクラス
		classStr = "<" + classStr + ">";
		// SPARQLクエリ文字列
		StringBuffer queryStr = new StringBuffer();
		queryStr.append("PREFIX owl: <http://www.w3.org/2002/07/owl#>\n");
		queryStr.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n");
		queryStr.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		// The query returns one row per instance, property and value, plus the property's label
		// when it has one.
		queryStr.append("SELECT DISTINCT ?ins ?insp ?inso ?insl \n");
		queryStr.append("WHERE{\n");
		// The class URI is placed between angle brackets as given, so it must be text the query
		// parser accepts as an IRI.
		queryStr.append("	{ ?ins rdf:type " + classStr + ".\n");
		queryStr.append("		OPTIONAL{\n");
		// This OPTIONAL keeps an instance that has no other triples, so it still yields a row with
		// only ins bound.
		queryStr.append("			?ins ?insp ?inso.\n");
		queryStr.append("		}\n");
		queryStr.append("		OPTIONAL{\n");
		queryStr.append("			?insp rdfs:label ?insl.\n");
		queryStr.append("		}\n");
		queryStr.append("	}\n");
		queryStr.append("}");
		System.out.println(queryStr.toString());

		// クエリの生成
		Query query = QueryFactory.create(queryStr.toString());
		// クエリ実行
		QueryExecution qexec = null;
		ResultSet results = null;
		try {
			long start = System.currentTimeMillis();
			qexec = QueryExecutionFactory.sparqlService(
					endpointURL.toString(), query);
			results = qexec.execSelect();
			long end = System.currentTimeMillis();
			System.out.println("EXEC TIME: " + (end - start));
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}

		// Like getInstanceTable, this replaces the shared field that later helpers use as their
		// node factory.
		model = ModelFactory.createDefaultModel();

		Model queryResultModel = ModelFactory.createDefaultModel();

		Resource ins = null;
		Property insp = null;
		Resource rinso = null;
		Literal linso = null;
		Literal insl = null;
		// Every row with an instance re-adds "ins rdf:type class"; the model keeps one copy, so
		// the loop does not need to check for repeats.
		while (results.hasNext()) {
			QuerySolution sol = results.next();
			Statement st;

			ins = null;
			insp = null;
			rinso = null;
			linso = null;
			insl = null;

			// 変数の代入
			if (sol.contains("ins"))
				ins = model.createResource(sol.getResource("ins").toString());
			if (sol.contains("insp"))
				insp = model.createProperty(sol.getResource("insp").toString());
			// The else belongs to the inner if, so a bound inso is stored as either a resource or
			// a literal, never both.
			if (sol.contains("inso"))
				if (sol.get("inso").isResource())
					rinso = model.createResource(sol.getResource("inso")
							.toString());
				else
					linso = model
							.createLiteral(sol.getLiteral("inso").getLexicalForm());
			if (sol.contains("insl"))
				insl = model.createLiteral(sol.getLiteral("insl").getLexicalForm());

			// ステートメント生成
			if (ins != null) {
				st = model
						.createStatement(
								ins,
								model.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"),
								model.createResource(classURI.toString()));
				queryResultModel.add(st);
				// The triple is only built when the row bound both a property and a value of one
				// kind or the other.
				if (insp != null) {
					if (rinso != null) {
						st = model.createStatement(ins, insp, rinso);
						queryResultModel.add(st);
					}
					if (linso != null) {
						st = model.createLiteralStatement(ins, insp, linso);
						queryResultModel.add(st);
					}
				}
				// The label statement describes the row's property, so it reuses insp from the
				// same row.
				if (insl != null) {
					st = model
							.createLiteralStatement(
									insp,
									model.createProperty("http://www.w3.org/2000/01/rdf-schema#label"),
									insl);
					queryResultModel.add(st);
				}
			}
		}
		qexec.close();
		return queryResultModel;
	}
	
	public ArrayList<String> getInstanceList(Model modelGraph) throws Exception {
		ArrayList<String> insList = new ArrayList<String>();
		
		//サブジェクトについてrdf:typeを持つ全ステートメント
		Resource selectSubject = null;
		// Only the predicate is fixed; both nulls make subject and object wildcards, so every
		// rdf:type statement is visited.
		Property selectProperty = model.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
		Resource selectObject = null;
		StmtIterator selectInstance = modelGraph.listStatements(selectSubject, selectProperty, selectObject);
		String next = "";
		while(selectInstance.hasNext()){
			next = selectInstance.nextStatement().getSubject().toString();
			// indexOf keeps the first-seen order and drops repeats, at the cost of a linear scan
			// per statement.
			if(insList.indexOf(next) == -1){
				//まだ登録されていないインスタンスなら登録
				insList.add(next);
			}
		}
		
		return insList;
	}
	
	public ArrayList<String> getInstancePropertyList(Model modelGraph) throws Exception {
		ArrayList<String> proList = new ArrayList<String>();
		
		// Every statement is scanned, so rdfs:label, which the class query adds for property
		// labels, becomes a column too; only rdf:type is excluded.
		StmtIterator selectInstanceProperty = modelGraph.listStatements();
		String next = "";
		while(selectInstanceProperty.hasNext()){
			next = selectInstanceProperty.nextStatement().getPredicate().toString();
			// For example, predicates met as dc:title, rdf:type, dc:title give the list
			// [dc:title].
			if(proList.indexOf(next) == -1){
				//まだ登録されていないプロパティなら登録
				if(!next.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"))
				proList.add(next);
			}
		}
		
		return proList;
	}
	
	public ArrayList<String> getInstancePropertyLabelList(Model modelGraph, ArrayList<String> proList) throws Exception {
		ArrayList<String> labelList = new ArrayList<String>();
		
		Resource selectSubject = null;
		// The label property is created once and reused for every lookup in the loop.
		Property selectProperty = model.createProperty("http://www.w3.org/2000/01/rdf-schema#label");
		Resource selectObject = null;
		// Exactly one entry is added per property, which keeps labelList aligned by index with
		// proList.
		for(int i = 0; i < proList.size(); i++){
			selectSubject = model.createResource(proList.get(i));
			StmtIterator selectLabel = modelGraph.listStatements(selectSubject, selectProperty, selectObject);
			// When a property has several labels, only the first found is used; with none, the
			// text after the last slash and then the last '#' stands in.
			if(selectLabel.hasNext()){
				//ラベルあり
				labelList.add(selectLabel.nextStatement().getObject().toString());
			}else{
				//ラベルなし(最後の「#」か「/」以降の文字列で代替する)
				labelList.add(getFilenameWithURIString(proList.get(i)));
			}
		}
		
		return labelList;
	}
	
}
