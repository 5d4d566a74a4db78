package jp.almero.accc.db.rdf.crawler.dataStructure.sparql;

/**
 * Read-only view of the RDF Schema terms in a data source; every method may throw, so callers
 * handle failure.
 */
public interface RDFsCrawler {

    /**
     * Return rdfs:Class's array declared in the data.
     * @return array of declared rdfs:Class URIs
     */
    public String[] getDeclaredRDFsClasses() throws Exception;

    /**
     * Return rdfs:Class's array inferred from the instances.
     * @return array of inferred rdfs:Class URIs
     * @throws Exception
     */
    public String[] getInferedRDFsClassesFromInstances() throws Exception;

    /**
     * Return rdf:Property's array.
     * @return array of rdf:Property URIs
     */
    public String[] getRDFProperties() throws Exception;

    /**
     * Return rdf:Property's array which have domain and range declarations.
     * @return array of rdf:Property URIs, which have *Domain and *Range declaration.
     */
    public String[] getDomainRangeDeclaredRDFProperties() throws Exception;

}
