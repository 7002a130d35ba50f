package eu.fentenex.query;

/**
 * Puts the prefix declarations that the deployment queries use before a SPARQL query.
 */
public class QueryHelper {

	private static final String prefixes =
			  "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"
			+ "PREFIX deploy: <http://data.europa.eu/esco/deploy#>\n";

	private QueryHelper() {
	}

	public static String prefix(String query) {
		return prefixes + query;
	}
}
