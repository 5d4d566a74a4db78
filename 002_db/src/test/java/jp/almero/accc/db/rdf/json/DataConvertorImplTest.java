/*
 * Round-trips a dataset through DataConvertorImpl. The TriG sample is loaded into a model and
 * written with Model.write, which gives RDF/XML by default. That text is converted to JSON keyed
 * by subject URI, then back to RDF/XML, and re-parsed. The test passes only if all 19 triples
 * survive and the result is isomorphic to the source, so blank-node labels may differ.
 */
package jp.almero.accc.db.rdf.json;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import org.apache.jena.riot.RDFDataMgr;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

class DataConvertorImplTest {

    @Test
    void rdf2jsonAndBackKeepsEveryTriple() throws Exception {
        Model m = RDFDataMgr.loadModel("data/pubmed-sample.trig");
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        m.write(xml);
        DataConvertorImpl c = new DataConvertorImpl();
        String json = c.rdf2json(new ByteArrayInputStream(xml.toByteArray()));
        assertTrue(json.contains("\"http://bio2rdf.org/pubmed:11290940\" : {"), json);
        String rdf = c.json2rdf(new ByteArrayInputStream(json.getBytes("UTF-8")));
        assertTrue(rdf.contains("<rdf:RDF"));
        Model back = ModelFactory.createDefaultModel().read(new StringReader(rdf), null);
        assertEquals(19, back.size());
        assertTrue(back.isIsomorphicWith(m));
    }
}
