// Stand-in for the maker's RepositoryConfigurationFactory, which no registry serves: only the members the library calls.
package com.tenforce.sesame.repository;

import org.openrdf.repository.config.RepositoryConfig;
import org.openrdf.repository.sail.config.SailRepositoryConfig;
import org.openrdf.sail.nativerdf.config.NativeStoreConfig;

/**
 * Builds the Sesame configuration of a repository of each sail type.
 */
public class RepositoryConfigurationFactory implements SailType.Visitor<RepositoryConfig> {

	@Override
	public RepositoryConfig visitSesameNativeStore(RepositoryParams params) {
		return new RepositoryConfig(params.getId(), params.getTitle(), new SailRepositoryConfig(new NativeStoreConfig()));
	}
}
