// Stand-in for the maker's HttpClientFactoryConfiguration, which no registry serves: only the members the library calls.
package com.tenforce.core.net;

import org.apache.http.HttpRequest;

public interface HttpClientFactoryConfiguration {

	/**
	 * Called on every request that the factory's client sends.
	 */
	void setDefaultHeaders(HttpRequest request);
}
