/*
 * Runs SPARQL SELECT queries over a Sesame RepositoryConnection to read deployment versions and
 * their parts, returning raw rows as lists of variable-name-to-Value maps. Each public method
 * builds a query text, then getQuery passes it through QueryHelper.prefix, prepares it and fixes
 * the given URIs or literals as variable bindings before SesameQuery evaluates it. Because
 * distributions and part properties are OPTIONAL and may be multi-valued, one version can span
 * several rows, so callers must group rows by the uri variable.
 */
package eu.fentenex.configuration.deployment;

import com.tenforce.sesame.SesameQuery;

import eu.fentenex.query.QueryHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.repository.RepositoryConnection;

public class DeploymentVersionHelper {

    /**
     * Keeps the connection for every later query; this class never opens or closes it, so its
     * lifetime belongs to the caller.
     */
    public DeploymentVersionHelper(RepositoryConnection connection) {
        this.connection = connection;
        this.valueFactory = connection.getValueFactory();
    }

    /**
     * Binds ?uri to the given string as a URI, so the result holds only rows for that subject, and
     * is empty if it is not typed deploy:DeploymentVersion. Each part's suffix, build and gitId
     * sit in nested OPTIONALs, so a part with none of them still returns its ?rdfRepository,
     * ?sparqlEndpoint or ?solr value.
     */
    public List<Map<String, Value>> selectByUri(String uri) {
        String select = 
                  "SELECT * WHERE {"
                + "?uri rdf:type deploy:DeploymentVersion. "
                + "OPTIONAL {?uri deploy:status ?status}. "
                + "OPTIONAL {?uri deploy:created ?created}. "
                + "OPTIONAL {?uri deploy:profile ?profile}. "
                + "OPTIONAL {?uri deploy:ingestProcessId ?ingestProcessId}. "
                + "OPTIONAL {?uri deploy:deploymentVersionOf ?dataset}. "
                + "OPTIONAL {?uri deploy:hasDistribution ?distributions}. "
                + "OPTIONAL {?uri deploy:hasRdfRepository ?rdfRepository. "
                + "          OPTIONAL {?rdfRepository deploy:suffix ?rdfSuffix}. "
                + "          OPTIONAL {?rdfRepository deploy:build ?rdfBuild}. "
                + "          OPTIONAL {?rdfRepository deploy:gitId ?rdfGitId}. "
                + "}. "
                + "OPTIONAL {?uri deploy:hasSparqlEndpoint ?sparqlEndpoint. "
                + "          OPTIONAL {?sparqlEndpoint deploy:suffix ?sparqlSuffix}. "
                + "          OPTIONAL {?sparqlEndpoint deploy:build ?sparqlBuild}. "
                + "          OPTIONAL {?sparqlEndpoint deploy:gitId ?sparqlGitId}. "
                + "}. "
                + "OPTIONAL {?uri deploy:hasSolr ?solr. "
                + "          OPTIONAL {?solr deploy:suffix ?solrSuffix}. "
                + "          OPTIONAL {?solr deploy:build ?solrBuild}. "
                + "          OPTIONAL {?solr deploy:gitId ?solrGitId}. "
                + "}. "
                + "} ";
        
        return getResultSet(
                select,
                Collections.singletonMap("uri", connection.getValueFactory().createURI(uri)));
    }
    
    /**
     * Same projection as selectByUri, but deploymentVersionOf is a required pattern here and
     * binding ?dataset selects every version of that dataset; a version with two distributions and
     * one of each part yields two rows, one per ?distributions value.
     */
    public List<Map<String, Value>> selectByDataset(String datasetUri) {
        String select = 
                  "SELECT * WHERE {"
                + "?uri rdf:type deploy:DeploymentVersion. "
                + "?uri deploy:deploymentVersionOf ?dataset. "
                + "OPTIONAL {?uri deploy:status ?status}. "
                + "OPTIONAL {?uri deploy:created ?created}. "
                + "OPTIONAL {?uri deploy:profile ?profile}. "
                + "OPTIONAL {?uri deploy:ingestProcessId ?ingestProcessId}. "
                + "OPTIONAL {?uri deploy:hasDistribution ?distributions}. "
                + "OPTIONAL {?uri deploy:hasRdfRepository ?rdfRepository. "
                + "          OPTIONAL {?rdfRepository deploy:suffix ?rdfSuffix}. "
                + "          OPTIONAL {?rdfRepository deploy:build ?rdfBuild}. "
                + "          OPTIONAL {?rdfRepository deploy:gitId ?rdfGitId}. "
                + "}. "
                + "OPTIONAL {?uri deploy:hasSparqlEndpoint ?sparqlEndpoint. "
                + "          OPTIONAL {?sparqlEndpoint deploy:suffix ?sparqlSuffix}. "
                + "          OPTIONAL {?sparqlEndpoint deploy:build ?sparqlBuild}. "
                + "          OPTIONAL {?sparqlEndpoint deploy:gitId ?sparqlGitId}. "
                + "}. "
                + "OPTIONAL {?uri deploy:hasSolr ?solr. "
                + "          OPTIONAL {?solr deploy:suffix ?solrSuffix}. "
                + "          OPTIONAL {?solr deploy:build ?solrBuild}. "
                + "          OPTIONAL {?solr deploy:gitId ?solrGitId}. "
                + "}. "
                + "} ";
        return getResultSet(select, Collections.singletonMap("dataset", connection.getValueFactory().createURI(datasetUri)));
    }
    
    
    public List<Map<String, Value>> selectByDatasetAndStatus(final String datasetUri, final String status) {
        String select = 
                  "SELECT * WHERE {"
                + "?uri rdf:type deploy:DeploymentVersion. "
                + "?uri deploy:deploymentVersionOf ?dataset. "
                + "?uri deploy:status ?status. "
                + "OPTIONAL {?uri deploy:created ?created}. "
                + "OPTIONAL {?uri deploy:profile ?profile}. "
                + "OPTIONAL {?uri deploy:ingestProcessId ?ingestProcessId}. "
                + "OPTIONAL {?uri deploy:hasDistribution ?distributions}. "
                + "OPTIONAL {?uri deploy:hasRdfRepository ?rdfRepository. "
                + "          OPTIONAL {?rdfRepository deploy:suffix ?rdfSuffix}. "
                + "          OPTIONAL {?rdfRepository deploy:build ?rdfBuild}. "
                + "          OPTIONAL {?rdfRepository deploy:gitId ?rdfGitId}. "
                + "}. "
                + "OPTIONAL {?uri deploy:hasSparqlEndpoint ?sparqlEndpoint. "
                + "          OPTIONAL {?sparqlEndpoint deploy:suffix ?sparqlSuffix}. "
                + "          OPTIONAL {?sparqlEndpoint deploy:build ?sparqlBuild}. "
                + "          OPTIONAL {?sparqlEndpoint deploy:gitId ?sparqlGitId}. "
                + "}. "
                + "OPTIONAL {?uri deploy:hasSolr ?solr. "
                + "          OPTIONAL {?solr deploy:suffix ?solrSuffix}. "
                + "          OPTIONAL {?solr deploy:build ?solrBuild}. "
                + "          OPTIONAL {?solr deploy:gitId ?solrGitId}. "
                + "}. "
                + "} ";
        
        // Double-brace initialisation creates an anonymous HashMap subclass whose initialiser
        // block captures datasetUri and status, which is why they are declared final; connection
        // is read through the enclosing instance.
        Map<String, Value> bindings = new HashMap<String, Value>(){{
            put("dataset", connection.getValueFactory().createURI(datasetUri));
            put("status", connection.getValueFactory().createLiteral(status));
        }};
        
        return getResultSet(
                select,
                bindings);
    }
    
    
    /**
     * Runs a query with no bindings, naming SPARQL as the language explicitly.
     */
    private List<Map<String, Value>> getResultSet(String query) {
        return SesameQuery.getResultSet(connection, QueryLanguage.SPARQL, QueryHelper.prefix(query));
    }
    
    /**
     * Prepares the query with its bindings via getQuery, then evaluates it into rows.
     */
    private List<Map<String, Value>> getResultSet(String select, Map<String, Value> bindings) {
        return SesameQuery.getResultSet(getQuery(select, bindings));   
    }
    
    private TupleQuery getQuery(String select) {
        return SesameQuery.prepareTupleQuery(connection, QueryHelper.prefix(select));    
    }
    
    /**
     * Setting each variable as a binding instead of splicing it into the query text keeps the URI
     * or literal out of the SPARQL string, so characters in it cannot change the query's
     * structure.
     */
    private TupleQuery getQuery(String select, Map<String, Value> bindings) {
        TupleQuery tupleQuery = SesameQuery.prepareTupleQuery(connection, QueryHelper.prefix(select));
        for (Map.Entry<String, Value> binding : bindings.entrySet()) {
            tupleQuery.setBinding(binding.getKey(), binding.getValue());    
        }
        return tupleQuery;        
    }


    private RepositoryConnection connection;
    private ValueFactory valueFactory;
    
    
}
