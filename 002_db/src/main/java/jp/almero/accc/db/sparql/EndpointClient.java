/*
 * Contract for a SPARQL endpoint client that lists graph and class URIs, fetches instance data as
 * Jena models, turns a model into string lists and renders it as an HTML table. The model-taking
 * methods accept the models returned by the fetch methods.
 */
package jp.almero.accc.db.sparql;

import com.hp.hpl.jena.rdf.model.Model;

import java.net.URI;
import java.util.ArrayList;

public interface EndpointClient {

    /**グラフURIの配列を返す関数*/
    public URI[] getGraphURIs() throws Exception;
    /**クラス情報を取得し、配列で返す関数*/
    public URI[] getClassURIs(URI[] graphURIs) throws Exception;
    /**
     * Overload of getClassURIs that takes no graph URI array, unlike the one above.
     */
    public URI[] getClassURIs() throws Exception;
    /**
     * The query and the variable name are plain strings here, not URI values.
     */
    public URI[] getURIs(String sparqlQuery, String varName) throws Exception;

    public Model getInstanceTable(URI subjectURI) throws Exception;
    public String makeClassTable(URI classURI) throws Exception;
    public Model getInstanceWithClassURI(URI classURI) throws Exception;

    public ArrayList<String> getInstanceList(Model model) throws Exception;

    public ArrayList<String> getInstancePropertyList(Model model) throws Exception;

    /**
     * The property list it takes has the same ArrayList<String> type that getInstancePropertyList
     * returns, so that result can be passed straight in.
     */
    public ArrayList<String> getInstancePropertyLabelList(Model model, ArrayList<String> propertyList) throws Exception;

    public String model2HTMLTable(Model model, URI subjectURI) throws Exception;

    public String getFilenameWithURIString(String uri) throws Exception;

}
