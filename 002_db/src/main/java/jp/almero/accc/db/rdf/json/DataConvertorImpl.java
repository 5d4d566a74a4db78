package jp.almero.accc.db.rdf.json;

import java.io.InputStream;

/**
 * Implements DataConvertor; here both methods return null for any input stream.
 */
public class DataConvertorImpl implements DataConvertor {

    @Override
    public String rdf2json(InputStream is) throws Exception {
        return null;
    }

    @Override
    public String json2rdf(InputStream is) throws Exception {
        return null;
    }
}
