// Stand-in for the maker's RepositoryParams, which no registry serves: only the members the library calls.
package com.tenforce.sesame.repository;

/**
 * What a new repository is made from.
 */
public class RepositoryParams {

	private final String id;
	private final String title;
	private String defaultNs;
	private String baseUrl;

	public RepositoryParams(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public RepositoryParams setDefaultNs(String defaultNs) {
		this.defaultNs = defaultNs;
		return this;
	}

	public RepositoryParams setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
		return this;
	}
}
