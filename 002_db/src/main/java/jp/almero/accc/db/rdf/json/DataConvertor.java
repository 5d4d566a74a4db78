package jp.almero.accc.db.rdf.json;

import java.io.InputStream;

/**
 * Converts between RDF and JSON; each method consumes the stream and returns a String.
 */
public interface DataConvertor {

    /**
     *
     * @param is : RDF data to convert.
     * @return JSON String.
     */
    public String rdf2json(InputStream is) throws Exception;

    /**
     *
     * @param is : JSON data to convert.
     * @return RDF String.
     */
    public String json2rdf(InputStream is) throws Exception;

}
