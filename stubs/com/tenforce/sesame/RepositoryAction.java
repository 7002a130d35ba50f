// Stand-in for the maker's RepositoryAction, which no registry serves: only the members the library calls.
package com.tenforce.sesame;

import com.tenforce.exception.TenforceException;

import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;

/**
 * Work on one connection of a repository; call opens the connection and always closes it.
 */
public abstract class RepositoryAction<T> {

	private final Repository repository;

	public RepositoryAction(Repository repository) {
		this.repository = repository;
	}

	public abstract T run(RepositoryConnection connection) throws Exception;

	public static <T> T call(RepositoryAction<T> action) {
		try {
			RepositoryConnection connection = action.repository.getConnection();
			try {
				return action.run(connection);
			} finally {
				connection.close();
			}
		} catch (Exception e) {
			throw TenforceException.rethrow(e);
		}
	}
}
