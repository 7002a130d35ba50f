// Stand-in for the maker's SesameQuery, which no registry serves: only the members the library calls.
package com.tenforce.sesame;

import com.tenforce.exception.TenforceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Value;
import org.openrdf.query.Binding;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.RepositoryConnection;

public class SesameQuery {

	private SesameQuery() {
	}

	public static TupleQuery prepareTupleQuery(RepositoryConnection connection, String sparql) {
		return prepareTupleQuery(connection, QueryLanguage.SPARQL, sparql);
	}

	private static TupleQuery prepareTupleQuery(RepositoryConnection connection, QueryLanguage language, String query) {
		try {
			return connection.prepareTupleQuery(language, query);
		} catch (Exception e) {
			throw TenforceException.rethrow(e);
		}
	}

	public static List<Map<String, Value>> getResultSet(RepositoryConnection connection, QueryLanguage language,
			String query) {
		return getResultSet(prepareTupleQuery(connection, language, query));
	}

	/**
	 * One map a result row, from variable name to value; unbound variables are absent.
	 */
	public static List<Map<String, Value>> getResultSet(TupleQuery tupleQuery) {
		List<Map<String, Value>> rows = new ArrayList<>();
		try {
			TupleQueryResult result = tupleQuery.evaluate();
			try {
				while (result.hasNext()) {
					BindingSet bindingSet = result.next();
					Map<String, Value> row = new HashMap<>();
					for (Binding binding : bindingSet) {
						row.put(binding.getName(), binding.getValue());
					}
					rows.add(row);
				}
			} finally {
				result.close();
			}
		} catch (Exception e) {
			throw TenforceException.rethrow(e);
		}
		return rows;
	}
}
