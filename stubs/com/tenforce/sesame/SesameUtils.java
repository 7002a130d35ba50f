// Stand-in for the maker's SesameUtils, which no registry serves: only the members the library calls.
package com.tenforce.sesame;

import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;

public class SesameUtils {

	private SesameUtils() {
	}

	public static String stringValue(Value value) {
		return (value == null) ? null : value.stringValue();
	}

	/**
	 * Adds the model's statements to the repository in the given context.
	 */
	public static void copyInto(final Model model, Repository repository, final Resource context) {
		RepositoryAction.call(new RepositoryAction<Void>(repository) {
			@Override
			public Void run(RepositoryConnection connection) throws Exception {
				connection.add(model, context);
				return null;
			}
		});
	}
}
