/*
 * Converts RDF text to RDF/JSON and back by parsing the input stream into a new in-memory Jena
 * model and writing that model into a string; each call builds its own model, so calls share no
 * state.
 */
package jp.almero.accc.db.rdf.json;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;

import java.io.InputStream;
import java.io.StringWriter;

/**
 * Implements DataConvertor with Jena's readers and writers: rdf2json reads RDF/XML and returns
 * RDF/JSON, json2rdf reads RDF/JSON and returns RDF/XML.
 */
public class DataConvertorImpl implements DataConvertor {

    @Override
    public String rdf2json(InputStream is) throws Exception {
        Model model = ModelFactory.createDefaultModel();
        // No language is given here, so Jena parses the stream as RDF/XML, with a null base URI.
        model.read(is, null);
        StringWriter out = new StringWriter();
        RDFDataMgr.write(out, model, Lang.RDFJSON);
        return out.toString();
    }

    @Override
    public String json2rdf(InputStream is) throws Exception {
        Model model = ModelFactory.createDefaultModel();
        RDFDataMgr.read(model, is, Lang.RDFJSON);
        StringWriter out = new StringWriter();
        // Calling write without a language makes Jena serialize the model as RDF/XML.
        model.write(out);
        return out.toString();
    }
}
