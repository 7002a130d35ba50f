// Stand-in for the maker's RepositoryManagerAction, which no registry serves: only the members the library calls.
package com.tenforce.sesame.repository;

import org.openrdf.repository.manager.RepositoryManager;

public interface RepositoryManagerAction<T> {

	T executeAction(RepositoryManager repositoryManager) throws Exception;
}
