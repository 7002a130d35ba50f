// Stand-in for the maker's RepositoryManagerOperations, which no registry serves: only the members the library calls.
package com.tenforce.sesame.repository;

import com.tenforce.exception.TenforceException;

import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.manager.RemoteRepositoryManager;
import org.openrdf.repository.manager.RepositoryManager;

public class RepositoryManagerOperations {

	private RepositoryManagerOperations() {
	}

	/**
	 * An initialised manager of the Sesame server at url, with those credentials.
	 */
	public static RepositoryManager remoteManager(String url, String user, String password) {
		try {
			return RemoteRepositoryManager.getInstance(url, user, password);
		} catch (RepositoryException e) {
			throw new TenforceException("Failed to connect to repository server " + url, e);
		}
	}

	/**
	 * Runs the action on the manager, and shuts the manager down afterwards when shutDown is set.
	 */
	public static <T> T execute(RepositoryManager repositoryManager, RepositoryManagerAction<T> action, boolean shutDown) {
		try {
			return action.executeAction(repositoryManager);
		} catch (Exception e) {
			throw TenforceException.rethrow(e);
		} finally {
			if (shutDown) {
				repositoryManager.shutDown();
			}
		}
	}
}
